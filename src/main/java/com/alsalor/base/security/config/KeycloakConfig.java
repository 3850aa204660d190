package com.alsalor.base.security.config;

/**
 * Settings of the identity-server admin API (file "keycloak"), read by KeycloakRestExecutor.
 * While active is false no request is made.
 */
public class KeycloakConfig {

    /**
     * Written by readOrSave when the file is missing: inactive.
     */
    public static KeycloakConfig DEFAULT = new KeycloakConfig();

    static {
        DEFAULT.setActive(false);
        DEFAULT.setBase_path("");
        DEFAULT.setRealm("");
        DEFAULT.setClientid("");
        DEFAULT.setSecret("");
    }

    // A file without "active" reads as inactive.
    private Boolean active = false;
    /**
     * Base URL of the server, without a trailing "/", e.g. "http://127.0.0.1:8090/auth".
     */
    private String base_path;
    private String realm;
    private String clientid;
    private String secret;

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public String getBase_path() {
        return base_path;
    }

    public void setBase_path(String base_path) {
        this.base_path = base_path;
    }

    public String getRealm() {
        return realm;
    }

    public void setRealm(String realm) {
        this.realm = realm;
    }

    public String getClientid() {
        return clientid;
    }

    public void setClientid(String clientid) {
        this.clientid = clientid;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

}
