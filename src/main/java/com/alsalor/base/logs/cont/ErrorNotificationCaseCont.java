/*
 * Manages error notification cases as stateless EJB operations. Create and update run assign, then
 * validate, then build the entity from the transfer object and persist it. Remove deletes a case
 * only when no account still refers to it. For updates, assign loads the stored entity into the
 * transfer object, and validate reads it back to tell whether the name changed; name lookups go
 * through two named queries.
 */
package com.alsalor.base.logs.cont;

import com.alsalor.base.logs.entities.ErrorNotificationCase;
import com.alsalor.base.logs.tran.ErrorNotificationCaseTran;
import com.alsalor.core.GenericCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@Stateless
@LocalBean
public class ErrorNotificationCaseCont extends GenericCont<ErrorNotificationCase> {

    @EJB
    ErrorNotificationAccountCont accountCont;

    @MethodName(name = "NOTIFICATION_ERROR_CASE_ADD")
    public ErrorNotificationCase create(ErrorNotificationCaseTran tran) throws Exception {
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        ErrorNotificationCase retorno = tran.build(Op.CREATE);
        em.persist(retorno);
        return retorno;
    }

    @MethodName(name = "NOTIFICATION_ERROR_CASE_UPD")
    public ErrorNotificationCase update(ErrorNotificationCaseTran tran) throws Exception {
        // assign must run before validate, because for UPDATE validate reads tran.getMe(), which
        // only assign sets.
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        ErrorNotificationCase retorno = tran.build(Op.UPDATE);
        em.persist(retorno);
        return retorno;
    }

    @MethodName(name = "NOTIFICATION_ERROR_CASE_REM")
    public ErrorNotificationCase remove(RemoveTran tran) throws Exception {
        ErrorNotificationCase retorno = findEx(tran.getId());
        // countByCase reports how many accounts use this case, and any use blocks the delete with
        // an Ex.
        if (accountCont.countByCase(retorno) > 0) {
            throw new Ex("No se puede borrar porque esta siendo utilizado.");
        }
        em.remove(retorno);
        return retorno;
    }

    public void assign(ErrorNotificationCaseTran tran, Op op) throws Exception {
        if (Op.UPDATE.equals(op)) {
            tran.setMe(findEx(tran.getId()));
        }
    }

    public void validate(ErrorNotificationCaseTran tran, Op op) throws Exception {

        emptyExc(tran.getName(), "No se recibio el nombre");
        // On create, any existing record with the same name is passed to existDisabledEx. On
        // update the check runs only when the name differs from the stored one, so saving a case
        // again under its own name does not collide with itself.
        if (Op.CREATE.equals(op) && countByName(tran.getName()) > 0) {
            existDisabledEx(findByName(tran.getName()));
        } else if (Op.UPDATE.equals(op) && tran.getMe().getName() != null && !tran.getMe().getName().equals(tran.getName())) {
            if (countByName(tran.getName()) > 0) {
                existDisabledEx(findByName(tran.getName()));
            }
        }

    }

    /**
     * When invoked through the container, each lookup runs in a new transaction of its own.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countByName(String name) throws Exception {
        Query q = em.createNamedQuery("ErrorNotificationCase.count.name");
        q.setParameter("name", name);
        // The COUNT result is cast to the primitive long, so the query must yield a Long.
        return (long) q.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ErrorNotificationCase findByName(String name) throws Exception {
        Query q = em.createNamedQuery("ErrorNotificationCase.find.name");
        q.setParameter("name", name);
        return singleResult(q);
    }

}
