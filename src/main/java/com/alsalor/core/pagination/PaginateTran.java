package com.alsalor.core.pagination;

import javax.ws.rs.QueryParam;

/**
 * Paging parameters: pageNumber is 1-based; unsent parameters stay null.
 */
public class PaginateTran {

    @QueryParam("pageNumber")
    private Integer pageNumber;

    @QueryParam("pageSize")
    private Integer pageSize;

    public PaginateTran() {
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * Index of the first row of the page: (pageNumber - 1) * pageSize, never below 0 (defaults
     * 1 and 10).
     */
    public int getFirstResult() {
        int page = pageNumber == null ? 1 : pageNumber;
        int size = pageSize == null ? 10 : pageSize;
        return Math.max(0, (page - 1) * size);
    }
}
