package com.alsalor.core.logicalremove;

import com.alsalor.core.AuditableEntity;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.session.SessionUser;

import java.util.Date;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

/**
 * Trash ("papelera") of the auditable entities: deletedAt not null means removed logically.
 */
@Stateless
@LocalBean
public class LogicalRemoveCont {

    @PersistenceContext
    private EntityManager em;

    /**
     * Sends the entity to the trash: sets deletedAt (now) and deletedBy (session user) and merges.
     */
    public <E> E disableNative(E entity) throws Ex {
        AuditableEntity ae = auditable(entity);
        SessionUser user = SessionManager.getUser();
        ae.setDeletedAt(new Date());
        ae.setDeletedBy(user == null ? null : user.getId());
        return em.merge(entity);
    }

    /**
     * Restores the entity from the trash: clears deletedAt and deletedBy and merges.
     */
    public <E> E enableNative(E entity) throws Ex {
        AuditableEntity ae = auditable(entity);
        ae.setDeletedAt(null);
        ae.setDeletedBy(null);
        return em.merge(entity);
    }

    private static AuditableEntity auditable(Object entity) throws Ex {
        if (!(entity instanceof AuditableEntity)) {
            throw new Ex("El registro no admite la papelera");
        }
        return (AuditableEntity) entity;
    }
}
