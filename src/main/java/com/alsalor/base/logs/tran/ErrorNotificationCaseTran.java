package com.alsalor.base.logs.tran;

import com.alsalor.base.logs.entities.ErrorNotificationCase;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

public class ErrorNotificationCaseTran extends GenericTran<ErrorNotificationCase> {

    private String name;
    private String regexp;

    /**
     * Copies name and regexp, nulls included. An update edits the entity loaded by
     * ErrorNotificationCaseCont.assign; any other op starts a new case.
     */
    @Override
    public ErrorNotificationCase build(Op op) {
        ErrorNotificationCase retorno;
        if (Op.UPDATE.equals(op)) {
            retorno = getMe();
        } else {
            retorno = new ErrorNotificationCase();
        }
        retorno.setName(name);
        retorno.setRegexp(regexp);
        return retorno;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegexp() {
        return regexp;
    }

    public void setRegexp(String regexp) {
        this.regexp = regexp;
    }

}
