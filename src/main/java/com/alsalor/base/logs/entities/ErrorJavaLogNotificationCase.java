/*
 * A JPA entity in the logs schema that pairs a case name with a regular-expression string. Named
 * queries count or fetch cases by exact name.
 */
package com.alsalor.base.logs.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.entities.Gender;
import com.alsalor.core.entities.PersistableEntity;

import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@Table(name = "error_java_log_notification_case", schema = "logs")
@NamedQueries({
    // Counting by name lets a caller test whether a name is taken before it uses the find query
    // that returns matches.
    @NamedQuery(name = "ErrorJavaLogNotificationCase.count.name", query = "Select count(e) FROM ErrorJavaLogNotificationCase as e WHERE e.name=:name"),
    @NamedQuery(name = "ErrorJavaLogNotificationCase.find.name", query = "Select e FROM ErrorJavaLogNotificationCase as e WHERE e.name=:name")})
@EntityInfo(name = "caso", namePlural = "casos", gender = Gender.MALE)
public class ErrorJavaLogNotificationCase extends PersistableEntity {

    private String name;
    // Kept as plain text; nothing in this entity compiles or checks it.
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

    // Returns the case name as the name PersistableEntity asks for.
    @Override
    public String myName() {
        return name;
    }

}
