/*
 * Serves REST requests on direccion/pais by passing each call to the inherited cont and turning
 * the result into the response. GET checks PAIS_LIST and then uses the generic query handling from
 * GenericServ. Create, update and remove hand their transfer objects to cont and label the outcome
 * with the matching Op through genSms.
 */
package com.alsalor.base.direccion.serv;

import com.alsalor.base.direccion.cont.PaisCont;
import com.alsalor.base.direccion.entities.Pais;
import com.alsalor.base.direccion.tran.PaisTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTranList;
import com.alsalor.core.security.SecurityM;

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

@RequestScoped
@Path("direccion/pais")
public class PaisServ extends GenericServ<PaisCont> {

    /**
     * Overrides the inherited GET only to test PAIS_LIST before delegating.
     */
    @Override
    @GET
    public String get(@BeanParam GetTran tran) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        SecurityM.testPermitted("PAIS_LIST");
        // The same GetTran goes to the inherited handler unchanged, so paging and jconf behave as
        // in GenericServ.
        return super.get(tran);
    }

    /**
     * The writes here return genSms strings, not Response objects.
     */
    @POST
    @Consumes("application/json")
    @Produces("application/json")
    public String create(PaisTran dt) throws Exception {
        Pais pais = cont.create(dt);
        // The Op value tells genSms which operation to report for the Pais returned by cont.
        String res = genSms(pais, Op.CREATE);
        return res;
    }

    @PUT
    @Consumes("application/json")
    @Produces("application/json")
    public String update(PaisTran dt) throws Exception {
        Pais pais = cont.update(dt);
        String res = genSms(pais, Op.UPDATE);
        return res;
    }

    @DELETE
    @Produces("application/json")
    public String remove(RemoveTranList removeTran) throws Exception {
        // RemoveTranList has no annotation, so JAX-RS reads it from the request body. The whole
        // list of removed entities goes to genSms, where create and update pass a single Pais.
        List<Pais> removidos = cont.remove(removeTran);
        String res = genSms(removidos, Op.DELETE);
        return res;
    }
}
