/*
 * Plain holder of the correo, pass and jconf values with no checks or defaults; a key absent from
 * the JSON leaves its field null.
 */
package com.alsalor.base.security.tran;

/**
 * Optional JSON body of the sign-in requests.
 */
public class LoginTran {

    private String correo;
    private String pass;
    private String jconf;

    public LoginTran() {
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

    public String getJconf() {
        return jconf;
    }

    public void setJconf(String jconf) {
        this.jconf = jconf;
    }

}
