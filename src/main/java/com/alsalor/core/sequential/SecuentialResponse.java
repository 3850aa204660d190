package com.alsalor.core.sequential;

import com.alsalor.core.ex.ErrorImportar;
import com.alsalor.core.extras.ResponseImportar;

/**
 * Result of one window of a sequential job. next is the "from" of the following window, null
 * when this window reached the end.
 */
public class SecuentialResponse extends ResponseImportar {

    private Integer from;
    private Integer limit;
    private long total;
    private Integer next;

    public SecuentialResponse(SecuentialTran tran, int pageSize, long total) {
        this.from = tran.getFrom() == null ? 0 : tran.getFrom();
        this.limit = tran.getLimit();
        this.total = total;
        long end = (long) from + pageSize;
        this.next = pageSize > 0 && end < total ? (int) end : null;
    }

    public void addError(Exception ex, Object item) {
        getErrores().add(new ErrorImportar(item, ex.getMessage()));
    }

    public Integer getFrom() {
        return from;
    }

    public Integer getLimit() {
        return limit;
    }

    public long getTotal() {
        return total;
    }

    public Integer getNext() {
        return next;
    }
}
