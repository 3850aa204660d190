/*
 * A JPA entity in the "logs" schema that records one action: the user id, the object id, an action
 * code, a message of up to 500 characters, a timestamp and a class name. The named queries count
 * or list entries whose action code is in a caller-supplied collection. The lists are sorted
 * newest first and can be narrowed to one object id or to a class-name pattern. Both toString and
 * myName return the message.
 */
package com.alsalor.base.logs.entities;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.core.MyName;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
@Table(schema = "logs")

@EntityInfo(gender = Gender.FEMALE,
        name = "acción",
        namePlural = "acciones")
@NamedQueries({
    // Every query binds :permissions as a collection, so only entries whose actionCode is in it
    // are counted or returned. The clazz query upper-cases the stored name before LIKE, so callers
    // must pass an upper-case pattern with their own wildcards: "%USER%" matches a stored
    // "com.app.User".
    @NamedQuery(name = "ActionLog.countBy.permissions",
            query = "SELECT count(a) FROM ActionLog AS a WHERE a.actionCode IN :permissions"),
    @NamedQuery(name = "ActionLog.findIn.permissions",
            query = "SELECT a FROM ActionLog AS a WHERE a.actionCode IN :permissions ORDER BY a.time DESC"),
    @NamedQuery(name = "ActionLog.find.objId",
            query = "SELECT a FROM ActionLog AS a WHERE a.objId = :id AND (a.actionCode IN :permissions) ORDER BY a.time DESC"),
    @NamedQuery(name = "ActionLog.find.clazz",
            query = "SELECT a FROM ActionLog AS a WHERE UPPER(a.clazz) LIKE :clazz AND (a.actionCode IN :permissions) ORDER BY a.time DESC")
})

public class ActionLog implements Serializable, MyName {

    // The persistence provider picks the generation strategy, so the id stays null until the
    // entity is persisted.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    @Basic(optional = false)

    private Long id;

    private Long userId;

    private Long objId;

    private String actionCode;

    // The message column holds at most 500 characters.
    @Column(length = 500)
    private String sms;

    // The value is stored in column "dtime" as a full timestamp, and the list queries sort on it
    // in descending order.
    @Column(name = "dtime")
    @Temporal(TemporalType.TIMESTAMP)
    private Date time;

    // This is the value the clazz query upper-cases and matches against its pattern.
    private String clazz;

    public String getActionCode() {
        return actionCode;
    }

    public void setActionCode(String actionCode) {
        this.actionCode = actionCode;
    }

    public String getClazz() {
        return clazz;
    }

    public void setClazz(String clazz) {
        this.clazz = clazz;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Long getObjId() {
        return objId;
    }

    public void setObjId(Long objId) {
        this.objId = objId;
    }

    // This returns the message, so it is null when no message was set.
    @Override
    public String toString() {
        return sms;
    }

    @Override
    public String myName() {
        return sms;
    }

}
