/*
 * Exposes departments over REST under direccion/departamento and hands every read and write to an
 * injected DepartamentoCont. Reads choose one of three lookups and serialize the result through
 * JConfUtils.gen with the caller's jconf. Writes wrap the affected entity in a ResponseParser
 * message tagged with the operation.
 */
package com.alsalor.base.direccion.serv;

import com.alsalor.base.direccion.cont.DepartamentoCont;
import com.alsalor.base.direccion.entities.Departamento;
import com.alsalor.base.direccion.tran.DepartamentoTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.extras.ResponseParser;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.security.SecurityM;
import com.alsalor.jconf.JConfUtils;

import java.util.List;

import javax.ejb.EJB;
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

import ru.savvy.jpafilterbuilder.alsalor.FilterC;

@RequestScoped
@Path("direccion/departamento")
public class DepartamentoServ {

    /**
     * Container-injected controller that does all data access; the resource has no other fields.
     */
    @EJB
    DepartamentoCont dCont;

    @GET
    public String get(
            @QueryParam("jconf") String jconf,
            @QueryParam("query") String query,
            @QueryParam("id") Long id,
            @QueryParam("provinciaId") Long provinciaId
    ) throws Exception {
        // The permission check comes before any lookup and covers all three read paths.
        SecurityM.testPermitted("DEPARTAMENTO_LIST");
        String res;
        // Parameters are tried in a fixed order: id wins over provinciaId, which wins over query.
        // A request with id=5 and provinciaId=3 therefore returns only department 5 and ignores
        // the province.
        if (id != null) {
            Departamento departamento = dCont.find(id);
            res = JConfUtils.gen(departamento, jconf);
        } else {
            if (provinciaId != null) {
                List<Departamento> departamentos = dCont.findByProv(provinciaId);
                res = JConfUtils.gen(departamentos, jconf);
            } else {
                FilterC filterC = new FilterC(query, Departamento.class);
                // The filter parsed from the query string decides the shape of the result. If
                // pagination is set, the paged query is used; otherwise the plain list query is
                // used.
                if (filterC.getPagination() != null) {
                    res = JConfUtils.gen(dCont.queryPaginate(filterC), jconf);
                } else {
                    res = JConfUtils.gen(dCont.query(filterC), jconf);
                }
            }
        }
        return res;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String create(DepartamentoTran dt) throws Exception {
        // The message describes the entity the controller returns, not the incoming transfer
        // object.
        Departamento departamento = dCont.create(dt);
        return ResponseParser.genSms(departamento, Op.CREATE);
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public String update(DepartamentoTran dt) throws Exception {
        Departamento departamento = dCont.update(dt);
        return ResponseParser.genSms(departamento, Op.UPDATE);
    }

    @DELETE
    @Produces("application/json")
    public String remove(@BeanParam RemoveTran removeTran) throws Exception {
        Departamento departamento = dCont.remove(removeTran);
        return ResponseParser.genSms(departamento, Op.DELETE);
    }

}
