package com.alsalor.base.security.tran;

/**
 * The email and code of the link emailconfirmation?email=...&code=... sent by
 * UserConfirmationEmailCont.
 */
public class UserConfirmationEmailTran {

    private String email;
    private String code;

    public UserConfirmationEmailTran() {
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

}
