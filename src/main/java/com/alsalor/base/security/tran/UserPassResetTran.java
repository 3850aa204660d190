/*
 * Mutable holder for a password reset request: it carries the reset code, the cuit value and the
 * new password through plain getters and setters, with no validation.
 */
package com.alsalor.base.security.tran;

public class UserPassResetTran {

    private String passResetCode;

    private String cuit;

    private String newPass;

    /**
     * The no-argument constructor leaves all three fields null until the setters fill them.
     */
    public UserPassResetTran() {
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public String getPassResetCode() {
        return passResetCode;
    }

    public void setPassResetCode(String passResetCode) {
        this.passResetCode = passResetCode;
    }

    public String getNewPass() {
        return newPass;
    }

    public void setNewPass(String newPass) {
        this.newPass = newPass;
    }
}
