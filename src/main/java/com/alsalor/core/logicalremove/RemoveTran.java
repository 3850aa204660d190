package com.alsalor.core.logicalremove;

import javax.ws.rs.QueryParam;

/**
 * Id of the row to remove (query parameter "id").
 */
public class RemoveTran {

    @QueryParam("id")
    private Long id;

    public RemoveTran() {
    }

    public RemoveTran(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
