/*
 * Holds the subject and description of a reported problem plus the reporter's optional name and
 * e-mail; the class does no checking of its own, so any field may arrive null or empty.
 */
package com.alsalor.base.error;

/**
 * JSON body of POST error/report.
 */
public class ErrorReportTran {

    private String subject;

    private String description;

    // Reporter's name, optional.
    private String name;

    // Reporter's e-mail, optional; copied on the mail when given.
    private String account;

    /**
     * Leaves every field null until it is set.
     */
    public ErrorReportTran() {
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

}
