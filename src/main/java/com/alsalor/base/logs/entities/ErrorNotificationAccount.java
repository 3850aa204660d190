/*
 * A JPA entity in the "logs" schema for an account that receives error notifications. It holds a
 * flag for errors raised by requests from localhost, and a set of cases linked through a join
 * table. The named queries count entities by account value or by case. myName returns the account.
 */
package com.alsalor.base.logs.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.core.PersistableEntity;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * Define una cuenta que recibira los logs.
 *
 */
@Entity
@Table(name = "error_notification_account", schema = "logs")
@NamedQueries({
    // The count is 0 when no entity has the given account value.
    @NamedQuery(name = "ErrorNotificationAccount.count.account", query = "Select count(e) FROM ErrorNotificationAccount as e WHERE e.account=:account"),
    @NamedQuery(name = "ErrorNotificationAccount.count.case", query = "Select count(e) FROM ErrorNotificationAccount as e WHERE e.cases = :case")
})
@EntityInfo(gender = Gender.FEMALE, name = "cuenta", namePlural = "cuentas")
public class ErrorNotificationAccount extends PersistableEntity {

    /**
     * Cuenta a la que seran enviadas las notificaciones.
     */
    private String account;

    /**
     * Cuando el error este en una operación hecha desde localhost, recibirá
     * notificación.
     */
    private boolean onLocalRequest;

    // Cases are linked through a separate join table in the "logs" schema, under exactly the name
    // written here, not by a column in the case table.
    @OneToMany

    @JoinTable(schema = "logs", name = "error_notificaion_account_cases")
    private Set<ErrorNotificationCase> cases;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Set<ErrorNotificationCase> getCases() {
        return cases;
    }

    public void setCases(Set<ErrorNotificationCase> cases) {
        this.cases = cases;
    }

    public boolean isOnLocalRequest() {
        return onLocalRequest;
    }

    public void setOnLocalRequest(boolean onLocalRequest) {
        this.onLocalRequest = onLocalRequest;
    }

    // This returns the account string, which is null until it is set.
    @Override
    public String myName() {
        return account;
    }

}
