package com.alsalor.base.security.tran;

import java.util.Set;

/**
 * A ciudadano user (POST/PUT security/user/ciudadano, import/users.json). Its name is
 * the cuit; roles are role names. id selects the user on update (else the cuit does).
 */
public class UserCMTran {

    private Long id;
    private String cuit;
    private String correo;
    private String password;
    private Set<String> roles;

    public UserCMTran() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Set<String> getRoles() {
        return roles;
    }

    public void setRoles(Set<String> roles) {
        this.roles = roles;
    }

}
