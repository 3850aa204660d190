/*
 * Serves provinces under direccion/provincia on top of GenericServ, which supplies the inherited
 * cont field and the genSms helper. Only GET adds its own branch, a lookup by country id; other
 * reads fall through to the generic handler. The create, update and delete endpoints pass a
 * ProvinciaTran or RemoveTran to the controller and report the result with the matching Op.
 */
package com.alsalor.base.direccion.serv;

import com.alsalor.base.direccion.cont.ProvinciaCont;
import com.alsalor.base.direccion.entities.Provincia;
import com.alsalor.base.direccion.tran.ProvinciaTran;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;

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
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@RequestScoped
@Path("direccion/provincia")
public class ProvinciaServ extends GenericServ<ProvinciaCont> {

    @GET
    public String get(
            @BeanParam GetTran tran,
            @QueryParam("paisId") Long paisId
    ) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, Exception {
        // Runs before either branch, so the paisId lookup and the generic read are gated by the
        // same permission.
        SecurityM.testPermitted("PROVINCIA_LIST");
        String res;
        // A non-null paisId bypasses the generic filters carried in tran. Only the jconf from tran
        // is still used to shape the output.
        if (paisId != null) {
            List<Provincia> provincias = cont.findByPais(paisId);
            res = JConfUtils.gen(provincias, tran.getJconf());
        } else {
            res = super.get(tran);
        }
        return res;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String create(ProvinciaTran dt) throws Exception {
        Provincia provincia = cont.create(dt);
        return genSms(provincia, Op.CREATE);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String update(ProvinciaTran dt) throws Exception {
        Provincia provincia = cont.update(dt);
        return genSms(provincia, Op.UPDATE);
    }

    @DELETE
    @Produces("application/json")
    public String remove(@BeanParam RemoveTran removeTran) throws Exception {
        Provincia provincia = cont.remove(removeTran);
        return genSms(provincia, Op.DELETE);
    }
}
