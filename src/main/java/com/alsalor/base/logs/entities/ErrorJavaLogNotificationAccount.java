/*
 * A JPA entity in the logs schema that ties an account string to a set of notification cases. Each
 * instance also carries an onLocalRequest flag. Two named queries count rows by account or by
 * case, so callers can check for existing uses.
 */
package com.alsalor.base.logs.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.entities.Gender;
import com.alsalor.core.entities.PersistableEntity;

import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.JoinTable;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;

@Entity
@Table(name = "error_java_log_notification_account", schema = "logs")
@NamedQueries({
    // Counts rows whose account equals the :account parameter, for example to see whether an
    // account string is already stored.
    @NamedQuery(name = "ErrorJavaLogNotificationAccount.count.account", query = "Select count(e) FROM ErrorJavaLogNotificationAccount as e WHERE e.account=:account"),
    @NamedQuery(name = "ErrorJavaLogNotificationAccount.count.case", query = "Select count(e) FROM ErrorJavaLogNotificationAccount as e WHERE e.errorJavaLogNotificationCases = :case")})
@EntityInfo(name = "cuenta", namePlural = "cuentas", gender = Gender.FEMALE)
public class ErrorJavaLogNotificationAccount extends PersistableEntity {

    // This string is also what myName returns.
    private String account;
    private boolean onLocalRequest;

    // The link to cases is one-to-many through a join table placed in the logs schema, with no
    // name given, so JPA uses its default join table name.
    @OneToMany
    @JoinTable(schema = "logs")
    private Set<ErrorJavaLogNotificationCase> errorJavaLogNotificationCases;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Set<ErrorJavaLogNotificationCase> getErrorJavaLogNotificationCases() {
        return errorJavaLogNotificationCases;
    }

    public void setErrorJavaLogNotificationCases(Set<ErrorJavaLogNotificationCase> ErrorJavaLogCases) {
        this.errorJavaLogNotificationCases = ErrorJavaLogCases;
    }

    public boolean isOnLocalRequest() {
        return onLocalRequest;
    }

    public void setOnLocalRequest(boolean onLocalRequest) {
        this.onLocalRequest = onLocalRequest;
    }

    // Returns the account string as the name PersistableEntity asks for.
    @Override
    public String myName() {
        return account;
    }

}
