/*
 * A transfer object for ErrorJavaLogNotificationAccount. It holds account, onLocalRequest, case
 * ids and case entities, and build turns it into an entity for a given operation. An update edits
 * the instance from getMe, and any other operation makes a new one. In both cases build copies
 * only account and onLocalRequest.
 */
package com.alsalor.base.logs.tran;

import com.alsalor.base.logs.entities.ErrorJavaLogNotificationAccount;
import com.alsalor.base.logs.entities.ErrorJavaLogNotificationCase;
import com.alsalor.core.extras.Op;
import com.alsalor.core.tran.GenericTran;

import java.util.HashSet;
import java.util.Set;

public class ErrorJavaLogNotificationAccountTran extends GenericTran<ErrorJavaLogNotificationAccount> {

    private String account;
    private Set<Long> errorJavaLogNotificationCaseIds;
    private boolean onLocalRequest;

    /**
     * This starts as an empty HashSet, so the getter returns null only if the setter was given
     * null.
     */
    private Set<ErrorJavaLogNotificationCase> errorJavaLogNotificationCases = new HashSet<>();

    @Override
    public ErrorJavaLogNotificationAccount build(Op op) {
        ErrorJavaLogNotificationAccount retorno;
        // Only Op.UPDATE reuses the current entity. Every other Op value, for example an insert,
        // gets a fresh instance.
        if (Op.UPDATE.equals(op)) {
            retorno = (ErrorJavaLogNotificationAccount) getMe();
        } else {
            retorno = new ErrorJavaLogNotificationAccount();
            // Gives a new account an empty case set rather than null. Build never fills it, so on
            // update the existing cases stay as they were.
            retorno.setErrorJavaLogNotificationCases(new HashSet<>());
        }

        // Overwrites the entity's account even when this field is null.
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

    public void setErrorJavaLogNotificationCaseIds(Set<Long> definedResourceIds) {
        this.errorJavaLogNotificationCaseIds = definedResourceIds;
    }

    public Set<ErrorJavaLogNotificationCase> getErrorJavaLogNotificationCases() {
        return errorJavaLogNotificationCases;
    }

    public void setErrorJavaLogNotificationCases(Set<ErrorJavaLogNotificationCase> errorJavaLogCases) {
        this.errorJavaLogNotificationCases = errorJavaLogCases;
    }

    public boolean isOnLocalRequest() {
        return onLocalRequest;
    }

    public void setOnLocalRequest(boolean onLocalRequest) {
        this.onLocalRequest = onLocalRequest;
    }

}
