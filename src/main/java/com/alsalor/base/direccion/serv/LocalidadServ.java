/*
 * Exposes localities as a request-scoped REST resource at direccion/localidad, handing every
 * operation to the controller held in the inherited cont field. GET either lists the localities of
 * one department or falls back to the generic listing, serializing through JConfUtils. POST, PUT
 * and DELETE pass the body or removal parameters to cont and answer with a Spanish success message
 * that names the affected entity.
 */
package com.alsalor.base.direccion.serv;

import com.alsalor.base.direccion.cont.LocalidadCont;
import com.alsalor.base.direccion.entities.Localidad;
import com.alsalor.base.direccion.tran.LocalidadTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.ResponseParser;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;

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
import javax.ws.rs.core.Response;

@RequestScoped
@Path("direccion/localidad")
public class LocalidadServ extends GenericServ<LocalidadCont> {

    @GET
    @Produces("application/json")
    public String get(
            @BeanParam GetTran tran,
            @QueryParam("departamentoId") Long departamentoId
    ) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        // Runs before either branch, so no lookup is reached unless this check returns normally.
        SecurityM.testPermitted("LOCALIDAD_LIST");
        String res = null;
        // A departamentoId narrows the list to that department; without it the inherited get
        // handles the request with the same tran.
        if (departamentoId != null) {
            // Only the jconf from tran is used in this branch; its other fields have no effect on
            // the department lookup.
            res = JConfUtils.gen(cont.findByDepartamento(departamentoId), tran.getJconf());
        } else {
            res = super.get(tran);
        }
        return res;
    }

    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public Response create(LocalidadTran dt) throws Exception {
        Localidad loc = cont.create(dt);
        // The name comes from the entity returned by cont.create, not from dt as sent.
        Response res = ResponseParser.genOk("Se agregó el localidad :<b>" + loc.getNombre() + "</b> correctamente");
        return res;
    }

    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    public Response update(LocalidadTran dt) throws Exception {
        Localidad loc = cont.update(dt);
        Response res = ResponseParser.genOk("Se modificó el localidad: <b>" + loc.getNombre() + "</b> correctamente");
        return res;
    }

    @DELETE
    @Produces("application/json")
    public Response remove(@BeanParam RemoveTran removeTran) throws Exception {
        Response res = null;
        // cont.remove returns the removed Localidad, which lets its name still appear in the
        // reply.
        Localidad loc = cont.remove(removeTran);
        res = ResponseParser.genOk("Se quitó el localidad: <b>" + loc.getNombre() + "</b> correctamente");
        return res;
    }
}
