package com.alsalor.base.error;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Settings of the error report form, file "errorreport.json": the accounts that receive the
 * reports and the session attributes appended to each one.
 */
public class ErrorReportConfig {

    public static final String FILENAME = "errorreport";

    private List<String> accounts = new LinkedList<>();

    private Set<ErrorReportSessionMessage> messages = new HashSet<>();

    /**
     * Shared instance written by InitBase when the file is missing: the same example account that
     * InitBase registers for error notifications, and no session messages.
     */
    public static final ErrorReportConfig DEFAULT = new ErrorReportConfig();

    static {
        DEFAULT.getAccounts().add("errores@notificaciones.example");
    }

    public List<String> getAccounts() {
        return accounts;
    }

    public void setAccounts(List<String> accounts) {
        this.accounts = accounts;
    }

    public Set<ErrorReportSessionMessage> getMessages() {
        return messages;
    }

    public void setMessages(Set<ErrorReportSessionMessage> messages) {
        this.messages = messages;
    }

}
