/*
 * Manages error notification cases under logs/errorlog/notification/case, built the same way as
 * the account resource. It extends GenericServ, carries the NotRequestLog marker and routes each
 * verb to the inherited controller. GET is gated by its own permission and then delegates to the
 * generic read. The write endpoints return a genSms message built from the entity the controller
 * hands back.
 */
package com.alsalor.base.logs;

import com.alsalor.base.logs.cont.ErrorNotificationCaseCont;
import com.alsalor.base.logs.entities.ErrorNotificationCase;
import com.alsalor.base.logs.tran.ErrorNotificationCaseTran;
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
@Path("logs/errorlog/notification/case")
@NotRequestLog
public class ErrorNotificationCaseServ extends GenericServ<ErrorNotificationCaseCont> {
    
    
    /**
     * Kept as an override only to place the NOTIFICATION_ERROR_CASE_LIST check in front of the
     * shared read logic.
     */
    @GET
    @Override
    public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        SecurityM.testPermitted("NOTIFICATION_ERROR_CASE_LIST");
        return super.get(tran);
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String create(ErrorNotificationCaseTran dt) throws Exception {
        // The CREATE message is built from the entity the controller returns, not from the
        // submitted ErrorNotificationCaseTran.
        ErrorNotificationCase create = cont.create(dt);
        return genSms(create, Op.CREATE);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String update(ErrorNotificationCaseTran dt) throws Exception {
        ErrorNotificationCase update = cont.update(dt);
        return genSms(update, Op.UPDATE);
    }
    
    @DELETE
    @Produces("application/json")
    public String remove(@BeanParam RemoveTran removeTran) throws Exception {
        ErrorNotificationCase remove = cont.remove(removeTran);
        return genSms(remove, Op.DELETE);
    }
}
