package com.alsalor.core;

import com.alsalor.core.pagination.PaginateTran;

import javax.ws.rs.QueryParam;

/**
 * Parameters of a text search: texto, the paging of PaginateTran and jconf for the answer.
 */
public class SearchDTO extends PaginateTran {

    @QueryParam("jconf")
    private String jconf;

    @QueryParam("texto")
    private String texto;

    public SearchDTO() {
    }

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
