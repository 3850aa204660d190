/*
 * Stateless session bean that creates, updates and removes the accounts that receive error-log
 * notifications, each linked to a set of notification cases. create and update follow the same
 * order. First, assign resolves the case ids (and, on update, the stored account). Then validate
 * checks the account with emptyExc and refuses an account value already counted. Finally
 * tran.build produces the entity, whose case set is filled from the transfer. countByCase is
 * called by ErrorJavaLogNotificationCaseCont to block deleting a case that is still in use.
 */
package com.alsalor.base.logs.cont;

import com.alsalor.base.logs.entities.ErrorJavaLogNotificationAccount;
import com.alsalor.base.logs.entities.ErrorJavaLogNotificationCase;
import com.alsalor.base.logs.tran.ErrorJavaLogNotificationAccountTran;
import com.alsalor.core.cont.GenericCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.tran.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@LocalBean
@Stateless
public class ErrorJavaLogNotificationAccountCont
        extends GenericCont<ErrorJavaLogNotificationAccount> {

    /**
     * Used by assign to turn incoming case ids into entities; the case controller in turn injects
     * this bean to count accounts per case.
     */
    @EJB
    ErrorJavaLogNotificationCaseCont errorJavaLogNotificationCaseCont;

    /**
     * Gives the base class the entity class and two messages, one for a missing identifier and one
     * for an entity not found.
     */
    public ErrorJavaLogNotificationAccountCont() {
        super(ErrorJavaLogNotificationAccount.class,
                "No se recibió el identificador del error seleccionado",
                "No se encontró el error especificado");
    }

    @MethodName(name = "NOTIFICATION_ERROR_ACCOUNT_ADD")
    public ErrorJavaLogNotificationAccount create(ErrorJavaLogNotificationAccountTran tran)
            throws Exception {
        // assign must run before validate, because on update validate reads tran.getMe(), which
        // assign sets.
        assign(tran, Op.CREATE);

        validate(tran, Op.CREATE);

        ErrorJavaLogNotificationAccount
                retorno = tran.build(Op.CREATE);

        // The cases resolved by assign are added to the built entity before it is persisted.
        retorno.getErrorJavaLogNotificationCases().addAll(tran.getErrorJavaLogNotificationCases());
        em.persist(retorno);

        return retorno;
    }

    @MethodName(name = "NOTIFICATION_ERROR_ACCOUNT_UPD")
    public ErrorJavaLogNotificationAccount update(ErrorJavaLogNotificationAccountTran tran)
            throws Exception {
        assign(tran, Op.UPDATE);

        validate(tran, Op.UPDATE);

        ErrorJavaLogNotificationAccount
                retorno = tran.build(Op.UPDATE);

        // Cases absent from the requested set are dropped through the iterator so the set can be
        // changed while iterating, then the requested ones are added; stored {A,B} with request
        // {B,C} ends as {B,C}.
        Set<ErrorJavaLogNotificationCase> ejlncs = retorno.getErrorJavaLogNotificationCases();
        Iterator<ErrorJavaLogNotificationCase> it = ejlncs.iterator();
        while (it.hasNext()) {
            ErrorJavaLogNotificationCase errorJavaLogNotificationCase
                    = it.next();
            if (!tran.getErrorJavaLogNotificationCases().
                    contains(errorJavaLogNotificationCase)) {
                it.remove();
            }
        }
        retorno.getErrorJavaLogNotificationCases().addAll(tran.getErrorJavaLogNotificationCases());
        em.merge(retorno);

        return retorno;
    }

    @MethodName(name = "NOTIFICATION_ERROR_ACCOUNT_REM")
    public ErrorJavaLogNotificationAccount remove(RemoveTran tran)
            throws Exception {
        // Fetches the account by the id in the RemoveTran; unlike case removal, no usage count is
        // checked here.
        ErrorJavaLogNotificationAccount
                retorno = (ErrorJavaLogNotificationAccount) findEx(tran.getId());

        em.remove(retorno);

        return retorno;
    }

    public void assign(ErrorJavaLogNotificationAccountTran tran, Op op) throws Exception {
        // The ids are resolved on both create and update, so build receives case entities rather
        // than ids.
        tran.setErrorJavaLogNotificationCases(errorJavaLogNotificationCaseCont.
                findAsSet(tran.getErrorJavaLogNotificationCaseIds()));
        if (Op.UPDATE.equals(op)) {
            tran.setMe((ErrorJavaLogNotificationAccount) findEx(tran.getId()));
        }
    }

    public void validate(ErrorJavaLogNotificationAccountTran tran,
            Op op) throws Exception {
        emptyExc(tran.getAccount(), "No se recibio el email");
        // On create, any existing row with this account is a conflict; on update, only a changed
        // account is checked, so saving an account unchanged does not count against itself.
        if (Op.CREATE.equals(op)
                && this.countByName(tran.getAccount()) > 0) {
            throw new Ex("La cuenta '" + tran.getAccount()
                    + "' ya recibe notifiaciones");
        } else if (Op.UPDATE.equals(op)
                && !tran.getMe().getAccount().equals(
                        tran.getAccount())
                && this.countByName(tran.getAccount()) > 0) {
            throw new Ex("La cuenta '" + tran.getAccount()
                    + "' ya recibe notifiaciones");
        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countByName(String account) throws Exception {
        Query q = em.createNamedQuery("ErrorJavaLogNotificationAccount.count.account");
        q.setParameter("account", account);
        // The named query yields a single count, cast to Long and unboxed to the long return
        // value.
        return (Long) q.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countByCase(ErrorJavaLogNotificationCase errorJavaLogNotificationCase)
            throws Exception {
        // Counts accounts linked to the given case; ErrorJavaLogNotificationCaseCont.remove uses
        // this to refuse deletion.
        Query q = em.createNamedQuery("ErrorJavaLogNotificationAccount.count.case");
        q.setParameter("case", errorJavaLogNotificationCase);
        return (Long) q.getSingleResult();
    }

}
