/*
 * Holds values for one account and turns them into an ErrorNotificationAccount through build. For
 * an update, build starts from the entity that getMe returns. For any other operation it starts
 * from a new entity with an empty case set. In both cases build then copies only the account and
 * the local-request flag onto it.
 */
package com.alsalor.base.logs.tran;

import com.alsalor.base.logs.entities.ErrorNotificationAccount;
import com.alsalor.base.logs.entities.ErrorNotificationCase;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.HashSet;
import java.util.Set;

public class ErrorNotificationAccountTran extends GenericTran<ErrorNotificationAccount> {

    private String account;
    /**
     * This starts null, while the case set below starts as an empty HashSet.
     */
    private Set<Long> errorJavaLogNotificationCaseIds;
    private boolean onLocalRequest;
    private Set<ErrorNotificationCase> errorJavaLogNotificationCases = new HashSet<>();

    @Override
    public ErrorNotificationAccount build(Op op) {
        ErrorNotificationAccount retorno;
        // Comparing from the constant side means a null op falls into the else branch and creates
        // a new entity.
        if (Op.UPDATE.equals(op)) {
            // The existing entity keeps whatever case set it already has.
            retorno = getMe();
        } else {
            retorno = new ErrorNotificationAccount();
            // This gives a new entity a non-null, empty case set.
            retorno.setCases(new HashSet<>());
        }
        retorno.setAccount(account);
        retorno.setOnLocalRequest(onLocalRequest);
        return retorno;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public Set<Long> getErrorJavaLogNotificationCaseIds() {
        return errorJavaLogNotificationCaseIds;
    }

    public void setErrorJavaLogNotificationCaseIds(Set<Long> errorJavaLogNotificationCaseIds) {
        this.errorJavaLogNotificationCaseIds = errorJavaLogNotificationCaseIds;
    }

    public Set<ErrorNotificationCase> getErrorJavaLogNotificationCases() {
        return errorJavaLogNotificationCases;
    }

    public void setErrorJavaLogNotificationCases(Set<ErrorNotificationCase> errorJavaLogNotificationCases) {
        this.errorJavaLogNotificationCases = errorJavaLogNotificationCases;
    }

    public boolean isOnLocalRequest() {
        return onLocalRequest;
    }

    public void setOnLocalRequest(boolean onLocalRequest) {
        this.onLocalRequest = onLocalRequest;
    }

}
