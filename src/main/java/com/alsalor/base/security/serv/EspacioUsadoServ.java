/*
 * Serves one GET that asks the inherited controller for used-space records and renders them as a
 * list shaped by the request's jconf.
 */
package com.alsalor.base.security.serv;

import com.alsalor.base.contenido.cont.EspacioUsadoCont;
import com.alsalor.core.GenericServ;
import com.alsalor.core.GetTran;

import javax.enterprise.context.RequestScoped;
import javax.ws.rs.BeanParam;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

@RequestScoped
@Path("security/espaciousado")
public class EspacioUsadoServ extends GenericServ<EspacioUsadoCont> {

    @GET
    public String get(@BeanParam GetTran tran, @QueryParam("filter") String filter, @QueryParam("user") Long user) throws Exception {     
        // filter and user go through unchanged and are null when the query omits them.
        return genList(cont.getEspacioUsados(tran, filter, user), tran.getJconf());        
    }

    
}
