/*
 * Holds the settings of the sign-in provider and of the ciudadano web service as a plain bean,
 * with a getter and a setter for each private field. The static block fills DEFAULT when the class
 * loads, so it is complete before any reader sees it. Because DEFAULT is public, not final and
 * shared, changing it or its fields changes the defaults that every later reader gets.
 */
package com.alsalor.core.config;

/**
 * Settings of the sign-in provider and the ciudadano web service, file "ciudadano".
 */
public class CiudadanoConfig {

    /**
     * Shared default instance: readOrSave returns it itself when the file is missing.
     */
    public static CiudadanoConfig DEFAULT = new CiudadanoConfig();

    static {
        // Each string setting starts as the empty string rather than null, and syncRoles starts as
        // false. ciudadano_app_id gets no value, so it stays null in DEFAULT.
        DEFAULT.setSyncRoles(false);
        DEFAULT.setClient_id("");
        DEFAULT.setClient_secret("");
        DEFAULT.setCiudadano_secret("");
        DEFAULT.setCiudadano_service_url("");
        DEFAULT.setToken_endpoint("");
        DEFAULT.setUserinfo_endpoint("");
        DEFAULT.setEndsession_endpoint("");
    }

    private boolean syncRoles;
    /**
     * Field names keep their underscores, and each getter and setter repeats the name as it is,
     * e.g. getClient_id for client_id.
     */
    private String client_id;
    private String client_secret;
    private String ciudadano_secret;
    /**
     * Base URL of the ciudadano web service, ending in "/".
     */
    private String ciudadano_service_url;
    /**
     * This is a Long rather than a long, so an absent app id is null instead of 0.
     */
    private Long ciudadano_app_id;
    private String token_endpoint;
    private String userinfo_endpoint;
    private String endsession_endpoint;

    public boolean isSyncRoles() {
        return syncRoles;
    }

    public void setSyncRoles(boolean syncRoles) {
        this.syncRoles = syncRoles;
    }

    public String getClient_id() {
        return client_id;
    }

    public void setClient_id(String client_id) {
        this.client_id = client_id;
    }

    public String getClient_secret() {
        return client_secret;
    }

    public void setClient_secret(String client_secret) {
        this.client_secret = client_secret;
    }

    public String getCiudadano_secret() {
        return ciudadano_secret;
    }

    public void setCiudadano_secret(String ciudadano_secret) {
        this.ciudadano_secret = ciudadano_secret;
    }

    public String getCiudadano_service_url() {
        return ciudadano_service_url;
    }

    public void setCiudadano_service_url(String ciudadano_service_url) {
        this.ciudadano_service_url = ciudadano_service_url;
    }

    public Long getCiudadano_app_id() {
        return ciudadano_app_id;
    }

    public void setCiudadano_app_id(Long ciudadano_app_id) {
        this.ciudadano_app_id = ciudadano_app_id;
    }

    public String getToken_endpoint() {
        return token_endpoint;
    }

    public void setToken_endpoint(String token_endpoint) {
        this.token_endpoint = token_endpoint;
    }

    public String getUserinfo_endpoint() {
        return userinfo_endpoint;
    }

    public void setUserinfo_endpoint(String userinfo_endpoint) {
        this.userinfo_endpoint = userinfo_endpoint;
    }

    public String getEndsession_endpoint() {
        return endsession_endpoint;
    }

    public void setEndsession_endpoint(String endsession_endpoint) {
        this.endsession_endpoint = endsession_endpoint;
    }
}
