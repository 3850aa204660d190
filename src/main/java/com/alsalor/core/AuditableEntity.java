/*
 * Fills audit timestamps and user ids through JPA lifecycle callbacks: creation data once before
 * the first insert, update data before each update. The user id comes from SessionManager for the
 * current thread, and it is stored as null when there is no session user. The deletion fields are
 * never set by a callback, only through their setters.
 */
package com.alsalor.core;

import com.alsalor.core.session.SessionManager;
import com.alsalor.core.session.SessionUser;

import java.util.Date;

import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Entity with audit data: when and by whom it was created, last updated and sent to the trash
 * ("papelera", deletedAt not null). The user is the session user of the current thread, if any.
 */
@MappedSuperclass
public abstract class AuditableEntity extends PersistableEntity {

    private static final long serialVersionUID = 1L;

    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;

    @Temporal(TemporalType.TIMESTAMP)
    private Date deletedAt;

    private Long createdBy;

    private Long updatedBy;

    private Long deletedBy;

    @PrePersist
    protected void auditPrePersist() {
        // Only filled while still null, so a creation date or user set before persisting is kept
        // rather than overwritten.
        if (createdAt == null) {
            createdAt = new Date();
        }
        if (createdBy == null) {
            createdBy = sessionUserId();
        }
    }

    @PreUpdate
    protected void auditPreUpdate() {
        // Always overwritten, unlike the creation fields, so a value set through setUpdatedAt
        // before saving is replaced by the current time.
        updatedAt = new Date();
        updatedBy = sessionUserId();
    }

    private static Long sessionUserId() {
        // When there is no session user, null is returned instead of failing.
        SessionUser user = SessionManager.getUser();
        return user == null ? null : user.getId();
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        this.updatedAt = updatedAt;
    }

    public Date getDeletedAt() {
        return deletedAt;
    }

    public void setDeletedAt(Date deletedAt) {
        this.deletedAt = deletedAt;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }

    public Long getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(Long updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Long getDeletedBy() {
        return deletedBy;
    }

    public void setDeletedBy(Long deletedBy) {
        this.deletedBy = deletedBy;
    }
}
