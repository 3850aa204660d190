package com.alsalor.core.log;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
@LocalBean
public class RequestLogCont {

    @PersistenceContext
    private EntityManager em;

    /**
     * Null for a null or unknown id.
     */
    public RequestLog find(Long id) {
        if (id == null) {
            return null;
        }
        return em.find(RequestLog.class, id);
    }

    /**
     * Stores the entry in its own transaction, so it stays even if the request fails.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public RequestLog createRN(RequestLog requestLog) {
        em.persist(requestLog);
        return requestLog;
    }
}
