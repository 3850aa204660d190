/*
 * Stateless session bean that creates, updates and removes error-log notification cases. create
 * and update first call assign, which on update loads the stored case into the transfer. Then
 * validate checks the name, and the entity from tran.build is persisted. When another case already
 * holds the name, validate looks it up by name and passes it to existDisabledEx. remove refuses to
 * delete a case while ErrorJavaLogNotificationAccountCont counts any account linked to it.
 */
package com.alsalor.base.logs.cont;

import com.alsalor.base.logs.entities.ErrorJavaLogNotificationCase;
import com.alsalor.base.logs.tran.ErrorJavaLogNotificationCaseTran;
import com.alsalor.core.cont.GenericCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.tran.RemoveTran;
import com.alsalor.methodname.MethodName;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@LocalBean
@Stateless
public class ErrorJavaLogNotificationCaseCont
        extends GenericCont<ErrorJavaLogNotificationCase> {

    /**
     * Supplies remove with the number of accounts using a case; the two controllers inject each
     * other.
     */
    @EJB
    ErrorJavaLogNotificationAccountCont accountCont;

    public ErrorJavaLogNotificationCaseCont() {
        super(ErrorJavaLogNotificationCase.class,
                "No se recibió el identificador del error seleccionado",
                "No se encontró el error especificado");
    }

    @MethodName(name = "NOTIFICATION_ERROR_CASE_ADD")
    public ErrorJavaLogNotificationCase create(ErrorJavaLogNotificationCaseTran tran)
            throws Exception {
        // assign runs first because validate on update reads tran.getMe().
        assign(tran, Op.CREATE);

        validate(tran, Op.CREATE);

        ErrorJavaLogNotificationCase
                retorno = tran.build(Op.CREATE);

        em.persist(retorno);

        return retorno;
    }

    @MethodName(name = "NOTIFICATION_ERROR_CASE_UPD")
    public ErrorJavaLogNotificationCase update(ErrorJavaLogNotificationCaseTran tran)
            throws Exception {
        assign(tran, Op.UPDATE);

        validate(tran, Op.UPDATE);

        ErrorJavaLogNotificationCase
                retorno = tran.build(Op.UPDATE);

        em.persist(retorno);

        return retorno;
    }

    @MethodName(name = "NOTIFICATION_ERROR_CASE_REM")
    public ErrorJavaLogNotificationCase remove(RemoveTran tran)
            throws Exception {
        ErrorJavaLogNotificationCase
                retorno = (ErrorJavaLogNotificationCase) findEx(tran.getId());
        // Any linked account blocks deletion: a count of 1 or more throws before removal.
        long countByCase = accountCont.countByCase(retorno);
        if (countByCase > 0) {
            throw new Ex("No se puede borrar porque esta siendo utilizado.");
        }
        em.remove(retorno);

        return retorno;
    }

    public void assign(ErrorJavaLogNotificationCaseTran tran, Op op) throws Exception {
        // Only update needs the stored case; on create getMe is left unset.
        if (Op.UPDATE.equals(op)) {
            tran.setMe((ErrorJavaLogNotificationCase) findEx(tran.getId()));
        }
    }

    public void validate(ErrorJavaLogNotificationCaseTran tran,
            Op op) throws Exception {
        emptyExc(tran.getName(), "No se recibio el nombre");
        // On create, a name already counted triggers a lookup by name. On update, the lookup
        // happens only when the stored name is non-null and differs from the new one, so keeping
        // the same name is not treated as a clash.
        if (Op.CREATE.equals(op)
                && this.countByName(tran.getName()) > 0) {
            ErrorJavaLogNotificationCase
                    findByName = this.findByName(tran.getName());

            // What follows for the found case is decided by existDisabledEx; validate throws
            // nothing of its own here.
            existDisabledEx(findByName);

        } else if (Op.UPDATE.equals(op)
                && tran.getMe().getName() != null
                && !tran.getMe().getName().equals(
                        tran.getName())
                && this.countByName(tran.getName()) > 0) {
            ErrorJavaLogNotificationCase
                    findByName = this.findByName(tran.getName());

            existDisabledEx(findByName);

        }
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countByName(String name) throws Exception {
        Query q = em.createNamedQuery("ErrorJavaLogNotificationCase.count.name");
        q.setParameter("name", name);
        return (Long) q.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ErrorJavaLogNotificationCase findByName(String name) throws Exception {
        Query q = em.createNamedQuery("ErrorJavaLogNotificationCase.find.name");
        q.setParameter("name", name);
        // getSingleResult expects one matching row; validate calls this only after countByName has
        // found at least one.
        return (ErrorJavaLogNotificationCase) q.getSingleResult();
    }

}
