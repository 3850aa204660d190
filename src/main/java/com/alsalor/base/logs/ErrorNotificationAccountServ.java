/*
 * Handles accounts tied to error notifications under logs/errorlog/notification/account; the class
 * extends GenericServ and is marked with NotRequestLog. The overridden GET adds a permission check
 * ahead of the inherited read. Create, update and remove pass the transfer object or RemoveTran
 * straight to the inherited controller and return the genSms message for the affected entity.
 */
package com.alsalor.base.logs;

import com.alsalor.base.logs.cont.ErrorNotificationAccountCont;
import com.alsalor.base.logs.entities.ErrorNotificationAccount;
import com.alsalor.base.logs.tran.ErrorNotificationAccountTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.log.NotRequestLog;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.security.SecurityM;

import java.lang.reflect.InvocationTargetException;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.BeanParam;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@RequestScoped
@Path("logs/errorlog/notification/account")
@NotRequestLog
public class ErrorNotificationAccountServ extends GenericServ<ErrorNotificationAccountCont> {

    /**
     * Overridden only so the NOTIFICATION_ERROR_ACCOUNT_LIST check runs before delegating; the
     * superclass handles the query itself.
     */
    @GET
    @Override
    public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        SecurityM.testPermitted("NOTIFICATION_ERROR_ACCOUNT_LIST");
        return super.get(tran);
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String create(ErrorNotificationAccountTran dt) throws Exception {
        ErrorNotificationAccount create = cont.create(dt);
        return genSms(create, Op.CREATE);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String update(ErrorNotificationAccountTran dt) throws Exception {
        ErrorNotificationAccount update = cont.update(dt);
        return genSms(update, Op.UPDATE);
    }
    
    /**
     * Unlike create and update, this endpoint receives its arguments through RemoveTran as a bean
     * parameter rather than as a JSON body.
     */
    @DELETE
    @Produces("application/json")
    public String remove(@BeanParam RemoveTran removeTran) throws Exception {
        ErrorNotificationAccount remove = cont.remove(removeTran);
        return genSms(remove, Op.DELETE);
    }
}
