/*
 * JPA entity for the error_java_log table in the logs schema, one row per stored failure. The row
 * points to its request and its user through plain id columns, not mapped relations, so reading an
 * error loads neither the RequestLog nor any user.
 */
package com.alsalor.core.log;

import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * One unexpected exception: its message, its stack trace (lines joined with <br>) and the
 * request it happened in.
 */
@Entity
@Table(name = "error_java_log", schema = "logs")
@EntityInfo(gender = Gender.MALE,
        name = "error",
        namePlural = "errores")
public class ErrorJavaLog implements Serializable {

    /**
     * The provider assigns this key on persist under the AUTO strategy; it stays null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    /**
     * Kept with time of day (TIMESTAMP). This class never fills it, so the code that builds the
     * row must set it before persisting.
     */
    @Column(name = "created_at")
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    /**
     * A text column, so the stored content has no fixed length cap, unlike the bounded method and
     * ip columns of RequestLog.
     */
    @Column(name = "sms", columnDefinition = "text")
    private String sms;

    @Column(name = "resumen", columnDefinition = "text")
    private String resumen;

    /**
     * Holds only the id, not an association; it may be null, and RequestLogCont.find answers null
     * both for null and for an unknown id.
     */
    @Column(name = "request_log_id")
    private Long requestLogId;

    /**
     * Plain id with no mapped relation to a user entity; null is allowed.
     */
    @Column(name = "user_id")
    private Long userId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getSms() {
        return sms;
    }

    public void setSms(String sms) {
        this.sms = sms;
    }

    public String getResumen() {
        return resumen;
    }

    public void setResumen(String resumen) {
        this.resumen = resumen;
    }

    public Long getRequestLogId() {
        return requestLogId;
    }

    public void setRequestLogId(Long requestLogId) {
        this.requestLogId = requestLogId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
