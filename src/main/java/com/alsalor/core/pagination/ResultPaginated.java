package com.alsalor.core.pagination;

import java.util.List;

/**
 * One page of a listing: its rows, the number of pages and the total number of rows.
 */
public class ResultPaginated {

    private List list;
    private int pages;
    private long count;

    public ResultPaginated() {
    }

    public List getList() {
        return list;
    }

    public void setList(List list) {
        this.list = list;
    }

    public int getPages() {
        return pages;
    }

    public void setPages(int pages) {
        this.pages = pages;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
