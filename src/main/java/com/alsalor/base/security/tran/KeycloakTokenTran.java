/*
 * Holds the fields of one token answer as plain values with getters and setters. The only derived
 * value is getBearerToken, which joins the scheme word with access_token.
 */
package com.alsalor.base.security.tran;

import com.google.gson.annotations.SerializedName;

/**
 * Token answer of the identity server (read with Gson, field names as sent).
 */
public class KeycloakTokenTran {

    private String access_token;
    /**
     * expires_in and refresh_expires_in are boxed, so a key missing from the answer leaves null,
     * not 0.
     */
    private Long expires_in;
    private Long refresh_expires_in;
    private String refresh_token;
    private String token_type;
    private String session_state;
    private String scope;
    /**
     * The JSON key contains hyphens, which a Java field name cannot, so SerializedName maps it to
     * this field.
     */
    @SerializedName("not-before-policy")
    private Long not_before_policy;

    public KeycloakTokenTran() {
    }

    /**
     * Value of the Authorization header.
     */
    public String getBearerToken() {
        // String concatenation turns a null access_token into "Bearer null".
        return "Bearer " + access_token;
    }

    public String getAccess_token() {
        return access_token;
    }

    public void setAccess_token(String access_token) {
        this.access_token = access_token;
    }

    public Long getExpires_in() {
        return expires_in;
    }

    public void setExpires_in(Long expires_in) {
        this.expires_in = expires_in;
    }

    public Long getRefresh_expires_in() {
        return refresh_expires_in;
    }

    public void setRefresh_expires_in(Long refresh_expires_in) {
        this.refresh_expires_in = refresh_expires_in;
    }

    public String getRefresh_token() {
        return refresh_token;
    }

    public void setRefresh_token(String refresh_token) {
        this.refresh_token = refresh_token;
    }

    public String getToken_type() {
        return token_type;
    }

    public void setToken_type(String token_type) {
        this.token_type = token_type;
    }

    public String getSession_state() {
        return session_state;
    }

    public void setSession_state(String session_state) {
        this.session_state = session_state;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }

    public Long getNot_before_policy() {
        return not_before_policy;
    }

    public void setNot_before_policy(Long not_before_policy) {
        this.not_before_policy = not_before_policy;
    }

}
