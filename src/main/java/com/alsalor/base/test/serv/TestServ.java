/*
 * Exposes REST operations on the "test" path that read, create, update and remove Test records.
 * Each handler hands its input to the inherited cont and passes the result, tagged with an Op
 * value, to genSms, which builds the returned string. Being request-scoped, a fresh instance
 * serves each HTTP request.
 */
package com.alsalor.base.test.serv;

import com.alsalor.base.test.cont.TestCont;
import com.alsalor.base.test.entities.Test;
import com.alsalor.base.test.tran.TestTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTranList;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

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

@Path("test")
@RequestScoped
public class TestServ extends GenericServ<TestCont> {
  
  @GET
  @Override
  public String get(@BeanParam GetTran tran)
          throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
    // Query and path parameters are bound into GetTran through @BeanParam, and the lookup is left
    // entirely to the superclass.
    return super.get(tran); 
  }
  
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String create(TestTran dt) throws Exception {
    // The JSON body arrives already deserialized into TestTran, and the created entity feeds the
    // reply.
    Test retorno = cont.create(dt);
    String res = genSms(retorno, Op.CREATE);
    return res;
  }
   
  @PUT
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public String update(TestTran dt) throws Exception {
    Test retorno = cont.update(dt);
    String res = genSms(retorno, Op.UPDATE);
    return res;
  }

  @DELETE
  @Produces(MediaType.APPLICATION_JSON)
  public String remove(RemoveTranList removeTran) throws Exception {
    // A single request may remove several entities, so genSms receives the whole list.
    List<Test> removidos = cont.remove(removeTran);
    String res = genSms(removidos, Op.DELETE);
    return res;
  }
}
