/*
 * A JPA entity in the "logs" schema naming one error case and holding a regular expression. The
 * named queries count and find cases by exact name. myName returns the name.
 */
package com.alsalor.base.logs.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.core.PersistableEntity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "error_notification_case", schema = "logs")
@NamedQueries({
    // find.name can return several rows, because nothing in this entity makes the name unique.
    // count.name is 0 when none match.
    @NamedQuery(name = "ErrorNotificationCase.count.name", query = "Select count(e) FROM ErrorNotificationCase as e WHERE e.name=:name"),
    @NamedQuery(name = "ErrorNotificationCase.find.name", query = "Select e FROM ErrorNotificationCase as e WHERE e.name=:name")
})
@EntityInfo(gender = Gender.MALE, name = "caso", namePlural = "casos")
public class ErrorNotificationCase extends PersistableEntity {

    // The named queries match this field by exact equality.
    private String name;

    /**
     * REGEXP para hacer match
     */
    private String regexp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

    @Override
    public String myName() {
        return name;
    }

}
