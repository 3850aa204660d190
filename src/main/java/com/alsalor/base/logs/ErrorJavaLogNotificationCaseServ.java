/*
 * Serves REST operations for error log notification case records under the
 * logs/errorlog/notification/case path. It follows the same pattern as the account service: each
 * call goes to the inherited cont bean, typed here as the case container. Create, update and
 * remove turn the resulting entity into a reply through genSms, tagged with the matching Op value.
 */
package com.alsalor.base.logs;

import com.alsalor.base.logs.cont.ErrorJavaLogNotificationCaseCont;
import com.alsalor.base.logs.entities.ErrorJavaLogNotificationCase;
import com.alsalor.base.logs.tran.ErrorJavaLogNotificationCaseTran;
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

@Path("logs/errorlog/notification/case")
@RequestScoped
@NotRequestLog
public class ErrorJavaLogNotificationCaseServ
    extends GenericServ<ErrorJavaLogNotificationCaseCont>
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
    // The check happens before super.get, so when it throws, the base query never runs and nothing
    // is returned.
    SecurityM.testPermitted("NOTIFICATION_ERROR_CASE_LIST");
    return super.get(jconf,
                     query,
                     id);
  }

  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String create(ErrorJavaLogNotificationCaseTran dt) throws Exception
  {

    // The body arrives already converted from JSON to the transfer object, and the entity returned
    // by the container is what genSms reports on.
    ErrorJavaLogNotificationCase create = cont.create(dt);
    return genSms(create,
                  Op.CREATE);
  }

  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String update(ErrorJavaLogNotificationCaseTran dt) throws Exception
  {
    ErrorJavaLogNotificationCase update = cont.update(dt);
    return genSms(update,
                  Op.UPDATE);
  }

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public String remove(@BeanParam RemoveTran removeTran) throws Exception
  {
    // RemoveTran is assembled by JAX-RS from the request's annotated parameters via @BeanParam,
    // since this DELETE reads no JSON body.
    ErrorJavaLogNotificationCase remove = cont.remove(removeTran);
    return genSms(remove,
                  Op.DELETE);
  }

}
