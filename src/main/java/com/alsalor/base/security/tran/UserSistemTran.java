/*
 * Holds the four text fields of a registration form, each set and read through its own accessors
 * with no checks here; any of them is null when the request leaves it out.
 */
package com.alsalor.base.security.tran;

/**
 * Self registration with the basic form (POST security/session/register); name defaults to the
 * correo.
 */
public class UserSistemTran {

    private String name;
    private String correo;
    /**
     * Kept exactly as received; nothing in this class hashes or trims it.
     */
    private String pass;
    private String cuit;

    public UserSistemTran() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

}
