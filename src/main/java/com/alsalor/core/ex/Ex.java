package com.alsalor.core.ex;

/**
 * Checked exception whose message is shown to the user (HTML allowed). The code is the HTTP
 * status the exception mapper answers with: 400 unless given.
 */
public class Ex extends Exception {

    public static final int EX_NOT_PERMISSION = 403;
    public static final int EX_NOT_LOGGED_IN = 401;

    private int code = 400;

    public Ex(String message) {
        super(message);
    }

    public Ex(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The flag says whether the stack trace is recorded.
     */
    public Ex(String message, Throwable cause, boolean writableStackTrace) {
        super(message, cause, true, writableStackTrace);
    }

    public Ex(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Throws any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Throwable> void sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
