package com.alsalor.base.security.tran;

/**
 * Changes of the session user's own data; blank values leave the stored ones.
 */
public class UserChangeProfileTran {

    private String name;
    private String correo;

    public UserChangeProfileTran() {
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

}
