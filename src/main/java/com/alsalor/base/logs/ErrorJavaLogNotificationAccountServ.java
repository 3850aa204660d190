/*
 * Serves REST operations for error log notification account records under the
 * logs/errorlog/notification/account path. Each operation delegates to the cont bean inherited
 * from GenericServ, whose type is fixed here by the generic parameter. Create, update and remove
 * pass the entity they get back to genSms together with an Op value naming the operation.
 */
package com.alsalor.base.logs;

import com.alsalor.base.logs.cont.ErrorJavaLogNotificationAccountCont;
import com.alsalor.base.logs.entities.ErrorJavaLogNotificationAccount;
import com.alsalor.base.logs.tran.ErrorJavaLogNotificationAccountTran;
import com.alsalor.core.NotRequestLog;
import com.alsalor.core.extras.Op;
import com.alsalor.core.security.SecurityM;
import com.alsalor.core.serv.GenericServ;
import com.alsalor.core.tran.RemoveTran;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("logs/errorlog/notification/account")
@RequestScoped
@NotRequestLog
public class ErrorJavaLogNotificationAccountServ
    extends GenericServ<ErrorJavaLogNotificationAccountCont>
{

  @Override
  @GET
  public String get(
      @QueryParam("jconf")
      String jconf,
      @QueryParam("query")
      String query,
      @QueryParam("id")
      Long id)
      throws
      IllegalAccessException,
      IllegalArgumentException,
      InvocationTargetException,
      Exception
  {
    // The permission check runs first, so if it throws, super.get is never reached and no listing
    // is produced.
    SecurityM.testPermitted("NOTIFICATION_ERROR_ACCOUNT_LIST");
    return super.get(jconf,
                     query,
                     id);
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String create(ErrorJavaLogNotificationAccountTran dt) throws Exception
  {

    // JAX-RS binds the JSON body to the transfer object before this call, and the created entity
    // is handed on so genSms can build the reply.
    ErrorJavaLogNotificationAccount create = cont.create(dt);
    return genSms(create,
                  Op.CREATE);
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String update(ErrorJavaLogNotificationAccountTran dt) throws Exception
  {
    ErrorJavaLogNotificationAccount update = cont.update(dt);
    return genSms(update,
                  Op.UPDATE);
  }

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public String remove(@BeanParam RemoveTran removeTran) throws Exception
  {
    // With @BeanParam, JAX-RS fills RemoveTran from the request's annotated parameters rather than
    // from a JSON body, and this method declares no @Consumes.
    ErrorJavaLogNotificationAccount remove = cont.remove(removeTran);
    return genSms(remove,
                  Op.DELETE);
  }

}
