package com.alsalor.core.sequential;

/**
 * Window of a job that goes over the rows in parts: rows [from, from + limit).
 */
public class SecuentialTran {

    private Integer from;
    private Integer limit;

    public SecuentialTran() {
    }

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }
}
