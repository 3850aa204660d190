package com.alsalor.core;

import javax.ws.rs.QueryParam;

/**
 * Parameters of the generic GET: one row by id, else the rows selected by the filter in query;
 * jconf shapes the JSON answer.
 */
public class GetTran {

    @QueryParam("jconf")
    private String jconf;

    @QueryParam("query")
    private String query;

    @QueryParam("id")
    private Long id;

    public GetTran() {
    }

    public String getJconf() {
        return jconf;
    }

    public void setJconf(String jconf) {
        this.jconf = jconf;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
