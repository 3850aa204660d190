/*
 * Carries a provider's account data as independent fields with no logic. Nothing here derives
 * nombre or apellido from name or checks any field, so a caller fills each one it has and leaves
 * the others null.
 */
package com.alsalor.base.security.tran;

import com.alsalor.base.rrhh.entities.Sexo;

/**
 * The user as told by a sign-in provider; oauthId is its id there ("sub").
 */
public class OAuthUserInfoTran {

    private String provider;
    private String oauthId;
    private String name;
    private String nombre;
    private String apellido;
    private String email;
    private String phone;
    /**
     * A plain string taken as given; unlike User.cuit, nothing here keeps it to digits only.
     */
    private String cuit;
    private String token;
    private String picture;
    /**
     * Typed with the Sexo enum, so only its constants or null can be held.
     */
    private Sexo sexo;

    public OAuthUserInfoTran() {
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getOauthId() {
        return oauthId;
    }

    public void setOauthId(String oauthId) {
        this.oauthId = oauthId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getApellido() {
        return apellido;
    }

    public void setApellido(String apellido) {
        this.apellido = apellido;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCuit() {
        return cuit;
    }

    public void setCuit(String cuit) {
        this.cuit = cuit;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public Sexo getSexo() {
        return sexo;
    }

    public void setSexo(Sexo sexo) {
        this.sexo = sexo;
    }

}
