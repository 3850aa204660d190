/*
 * Exposes ContenidoTest records under contenidotest by passing each HTTP verb to the inherited
 * cont, a ContenidoTestCont. Create, update and delete take the entity the controller returns and
 * turn it into a message with genSms and the matching Op value. GET reuses GenericServ.get
 * unchanged.
 */
package com.alsalor.base.contenido.serv;

import com.alsalor.base.contenido.cont.ContenidoTestCont;
import com.alsalor.base.contenido.entities.ContenidoTest;
import com.alsalor.base.contenido.tran.ContenidoTestTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;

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
@Path("contenidotest")
public class ContenidoTestServ extends GenericServ<ContenidoTestCont> {

    @Override
    @GET
    public String get(
            @BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        // Overridden to declare the GET mapping here; the lookup itself is done by GenericServ.
        return super.get(tran);
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public String create(
            ContenidoTestTran dt) throws Exception {

        // genSms reports on the entity the controller returns, not on the incoming transfer
        // object.
        ContenidoTest contenidoTest = cont.create(dt);

        String res = genSms(contenidoTest, Op.CREATE);

        return res;
    }

    @PUT
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    public String update(
            ContenidoTestTran dt) throws Exception {

        // As in create, the returned entity, now with the changes applied by the controller, feeds
        // the message.
        ContenidoTest contenidoTest = cont.update(dt);

        String res = genSms(contenidoTest, Op.UPDATE);

        return res;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public String remove(
            @BeanParam RemoveTran removeTran) throws Exception {

        ContenidoTest contenidoTest = cont.remove(removeTran);

        // Op.DELETE marks the message as a removal of the entity that remove returned.
        String res = genSms(contenidoTest, Op.DELETE);
        return res;

    }

}
