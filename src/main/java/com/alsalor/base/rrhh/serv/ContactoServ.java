/*
 * Exposes contacto records under rrhh/contacto. GET checks the CONTACTO_LIST permission and then
 * hands the request to the inherited generic listing. POST, PUT and DELETE each pass their input
 * to the controller held in cont, then wrap a Spanish confirmation naming the returned entity's
 * correo in an OK response built by ResponseParser.genOk. The class is request scoped and keeps no
 * state of its own between calls.
 */
package com.alsalor.base.rrhh.serv;

import com.alsalor.base.rrhh.cont.ContactoCont;
import com.alsalor.base.rrhh.entities.Contacto;
import com.alsalor.base.rrhh.tran.ContactoTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.ResponseParser;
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
import javax.ws.rs.core.Response;

/**
 * JAX-RS (REST) service to handle contacto entity.
 */
@RequestScoped
@Path("rrhh/contacto")
public class ContactoServ extends GenericServ<ContactoCont> {

    @Override
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        // The permission check runs first, so if testPermitted throws, super.get is never reached.
        SecurityM.testPermitted("CONTACTO_LIST");
        return super.get(tran);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response create(ContactoTran pt) throws Exception {

        // The returned Contacto is used only to name its correo in the message; any exception from
        // the controller propagates out unchanged.
        Contacto contacto = cont.create(pt);

        Response res = ResponseParser.genOk("Se agregó el contacto " + contacto.getCorreo() + " correctamente");
        return res;
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response update(ContactoTran pt) throws Exception {

        Contacto contacto = cont.update(pt);

        Response res = ResponseParser.genOk("Se modificó el correo: " + contacto.getCorreo() + " correctamente");
        return res;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response remove(@BeanParam RemoveTran removeTran) throws Exception {
        Response res = null;

        // The entity the controller returns as removed supplies the correo shown in the
        // confirmation.
        Contacto contacto = cont.remove(removeTran);
        res = ResponseParser.genOk("Se quitó el contacto: " + contacto.getCorreo() + " correctamente");

        return res;
    }

}
