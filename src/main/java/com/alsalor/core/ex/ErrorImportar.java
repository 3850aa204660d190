package com.alsalor.core.ex;

/**
 * One failed row of an import: the row as it was read and the reason.
 */
public class ErrorImportar {

    private Object tran;
    private String message;

    public ErrorImportar(Object tran, String message) {
        this.tran = tran;
        this.message = message;
    }

    public Object getTran() {
        return tran;
    }

    public String getMessage() {
        return message;
    }
}
