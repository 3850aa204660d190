/*
 * Plain holder of the values for one provider request, with no validation or defaults; each field
 * stays null until set. Which fields a caller fills depends on grantType, and this class itself
 * never reads any of them.
 */
package com.alsalor.base.security.tran;

/**
 * Request to a sign-in provider (IOAuthCont): an authorization code, or username and password with
 * grantType "password".
 */
public class OAuthTran {

    private String provider;
    private String grantType;
    private String clientId;
    private String redirectUri;
    private String code;
    private String username;
    /**
     * Kept exactly as given, with no hashing or clearing here.
     */
    private String password;

    public OAuthTran() {
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getGrantType() {
        return grantType;
    }

    public void setGrantType(String grantType) {
        this.grantType = grantType;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
