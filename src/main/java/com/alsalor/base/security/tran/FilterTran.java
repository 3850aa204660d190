/*
 * Request-bound filter parameters added to the inherited pagination parameters.
 */
package com.alsalor.base.security.tran;

import com.alsalor.core.pagination.PaginateTran;

import javax.ws.rs.QueryParam;

public class FilterTran extends PaginateTran {
    
    /**
     * Both fields are filled from the query string by JAX-RS. They stay null when the parameter is
     * absent.
     */
    @QueryParam("jconf")
    private String jconf;
    
    @QueryParam("texto")
    private String texto;
    
    public String getJconf() {
        return jconf;
    }
    
    public void setJconf(String jconf) {
        this.jconf = jconf;
    }
    
    public String getTexto() {
        return texto;
    }
    
    public void setTexto(String texto) {
        this.texto = texto;
    }
}
