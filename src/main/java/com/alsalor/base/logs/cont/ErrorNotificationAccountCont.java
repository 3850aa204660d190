/*
 * Manages the email accounts that receive error notifications and the cases each account is linked
 * to. create and update both run assign, then validate, then build. assign resolves the case ids
 * into entities and, on update, loads the stored account, which validate then reads to compare
 * emails. An account email must be non-empty and not already registered.
 */
package com.alsalor.base.logs.cont;

import com.alsalor.base.logs.entities.ErrorNotificationAccount;
import com.alsalor.base.logs.entities.ErrorNotificationCase;
import com.alsalor.base.logs.tran.ErrorNotificationAccountTran;
import com.alsalor.core.GenericCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@Stateless
@LocalBean
public class ErrorNotificationAccountCont extends GenericCont<ErrorNotificationAccount> {

	@EJB
	ErrorNotificationCaseCont caseCont;

	@MethodName(name = "NOTIFICATION_ERROR_ACCOUNT_ADD")
	public ErrorNotificationAccount create(ErrorNotificationAccountTran tran) throws Exception {
		assign(tran,Op.CREATE);
		validate(tran, Op.CREATE);
		ErrorNotificationAccount retorno = tran.build(Op.CREATE);
		retorno.getCases().addAll(tran.getErrorJavaLogNotificationCases());
		em.persist(retorno);
		return retorno;
	}

	@MethodName(name = "NOTIFICATION_ERROR_ACCOUNT_UPD")
	public ErrorNotificationAccount update(ErrorNotificationAccountTran tran) throws Exception {
		assign(tran,Op.UPDATE);
		validate(tran, Op.UPDATE);

		ErrorNotificationAccount retorno = tran.build(Op.UPDATE);

		Set<ErrorNotificationCase> cases = retorno.getCases();

		// Cases missing from the request are removed and the requested ones are then added, so the
		// stored set ends equal to the requested set under ErrorNotificationCase equality. For
		// example, stored {1,2} and requested {2,3}: 1 is dropped and 3 is added, giving {2,3}.
		Iterator<ErrorNotificationCase> it = cases.iterator();
		while (it.hasNext()) {
			ErrorNotificationCase aCase = it.next();
			if (!tran.getErrorJavaLogNotificationCases().contains(aCase)) {
				it.remove();
			}
		}

		retorno.getCases().addAll(tran.getErrorJavaLogNotificationCases());

		em.merge(retorno);
		return retorno;

	}

	@MethodName(name = "NOTIFICATION_ERROR_ACCOUNT_REM")
	public ErrorNotificationAccount remove(RemoveTran tran) throws Exception {
		ErrorNotificationAccount retorno = findEx(tran.getId());
		em.remove(retorno);
		return retorno;
	}

	/**
	 * Replaces the tran's cases with those found for its ids. On UPDATE it also loads the stored
	 * account through findEx, and validate depends on that account being loaded.
	 */
	public void assign(ErrorNotificationAccountTran tran, Op op) throws Exception {		
		tran.setErrorJavaLogNotificationCases( 
				caseCont.findAsSet(tran.getErrorJavaLogNotificationCaseIds()) );	

		if (Op.UPDATE.equals(op)) {
			tran.setMe(findEx(tran.getId()));
		}
	}

	public void validate(ErrorNotificationAccountTran tran, Op op) throws Exception {
		emptyExc(tran.getAccount(),"No se recibio el email");
		
		if (Op.CREATE.equals(op)) {
			if (countByName(tran.getAccount()) > 0) {
				throw new Ex("La cuenta '" + tran.getAccount() + "' ya recibe notifiaciones");
			}
		}

		// On update the uniqueness check runs only when the email changes, so saving an account
		// under its own email does not clash with itself.
		if (Op.UPDATE.equals(op)) {
			if (!tran.getMe().getAccount().equals(tran.getAccount())) {
				if (countByName(tran.getAccount()) > 0) {
					throw new Ex("La cuenta '" + tran.getAccount() + "' ya recibe notifiaciones");
				}

			}
		}
	}

	/**
	 * Counts the accounts with the given email through a named query; validate treats any count
	 * above zero as a duplicate.
	 */
	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public long countByName(String account) throws Exception {
		Query q = em.createNamedQuery("ErrorNotificationAccount.count.account");
		q.setParameter("account", account);
		return (long) q.getSingleResult();

	}

	@TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
	public long countByCase(ErrorNotificationCase aCase) throws Exception {
		Query q = em.createNamedQuery("ErrorNotificationAccount.count.case");
		q.setParameter("case", aCase);
		return (long) q.getSingleResult();

	}
}
