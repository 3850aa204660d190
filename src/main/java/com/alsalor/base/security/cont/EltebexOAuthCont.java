/*
 * Talks to the eltebex identity provider over HTTP to exchange a login grant for an access token,
 * fetch the user's profile and end the session. userInfo calls token first, then uses the returned
 * access token as a Bearer credential on the userinfo endpoint and copies the known claims into an
 * OAuthUserInfoTran. Each call re-reads the "ciudadano" config, so endpoint changes take effect on
 * the next request. token detects provider errors from the JSON body, not from the HTTP status
 * code.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.rrhh.entities.Sexo;
import com.alsalor.base.security.tran.OAuthTran;
import com.alsalor.base.security.tran.OAuthUserInfoTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.CiudadanoConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.http.HttpRequest;
import com.alsalor.core.http.HttpRequestManagement;
import com.alsalor.core.http.HttpResponse;
import com.alsalor.core.session.SessionManager;
import com.google.gson.JsonObject;

import java.util.logging.Logger;

/**
 * Identity-provider client for "eltebex". Endpoints and the client secret come from the
 * "ciudadano" config, which is saved with defaults if absent.
 */
public class EltebexOAuthCont implements IOAuthCont {

    private static Logger logger = Logger.getLogger(EltebexOAuthCont.class.getName());

    /**
     * Builds a form-encoded POST to the token endpoint. client_id and redirect_uri come from the
     * caller, and the client secret comes from config.
     */
    @Override
    public String token(OAuthTran tran) throws Exception {

        CiudadanoConfig ciudadanoConfig = ServerConfigCont.readOrSave("ciudadano", CiudadanoConfig.class, CiudadanoConfig.DEFAULT);

        String token_endpoint = ciudadanoConfig.getToken_endpoint();

        // Defaults to the authorization-code flow; a non-empty grant type on tran replaces it, for
        // example "password".
        String grant_type = "authorization_code";

        if (tran.getGrantType() != null && !tran.getGrantType().isEmpty()) {
            grant_type = tran.getGrantType();
        }

        HttpRequest httpRequest = new HttpRequest(token_endpoint, HttpRequest.HttpMethod.POST);
        httpRequest.addHeaderParam("Content-Type", "application/x-www-form-urlencoded");
        httpRequest.addContentParam("client_id", tran.getClientId());
        httpRequest.addContentParam("redirect_uri", tran.getRedirectUri());
        httpRequest.addContentParam("client_secret", ciudadanoConfig.getClient_secret());
        httpRequest.addContentParam("grant_type", grant_type);

        // "password" needs a non-blank password and username, checked in that order. Every other
        // grant type, including unknown ones, falls to the default branch and needs a non-blank
        // code.
        switch (grant_type) {
            case "password":
                if (tran.getPassword() == null || tran.getPassword().trim().isEmpty()) {
                    throw new Ex("No se recibio el password");
                }
                if (tran.getUsername() == null || tran.getUsername().trim().isEmpty()) {
                    throw new Ex("No se recibio el username");
                }
                httpRequest.addContentParam("username", tran.getUsername());
                httpRequest.addContentParam("password", tran.getPassword());
                break;
            case "authorization_code":
            default:
                if (tran.getCode() == null || tran.getCode().trim().isEmpty()) {
                    throw new Ex("No se recibio el código de authorización");
                }
                httpRequest.addContentParam("code", tran.getCode());
        }

        HttpResponse response = HttpRequestManagement.send(httpRequest);

        String jsonIdentity = response.getResponse();

        JsonObject json = CoreGlobal.gson.fromJson(jsonIdentity, JsonObject.class);

        // A body containing "error" becomes an Ex, preferring "error_description" over the bare
        // "error" value; the request and response are logged first.
        if (json.has("error")) {
            logger.info("SSO request" + httpRequest.toString());
            logger.info("Error SSO response" + jsonIdentity);
            throw new Ex(json.has("error_description") ? json.get("error_description").getAsString() : json.get("error").getAsString());
        }

        // A body with no error but also no "access_token" is rejected too, so the method never
        // returns null.
        if (!json.has("access_token")) {
            logger.info("SSO request" + httpRequest.toString());
            logger.info("Error SSO response" + jsonIdentity);
            throw new Ex("No se recibio el token de acceso");
        }

        return json.get("access_token").getAsString();
    }

    @Override
    public OAuthUserInfoTran userInfo(OAuthTran tran) throws Exception {

        CiudadanoConfig ciudadanoConfig = ServerConfigCont.readOrSave("ciudadano", CiudadanoConfig.class, CiudadanoConfig.DEFAULT);

        String userinfo_endpoint = ciudadanoConfig.getUserinfo_endpoint();

        // Checked before token is called, so a missing endpoint fails before any request reaches
        // the provider.
        if (userinfo_endpoint == null || userinfo_endpoint.isEmpty()) {
            throw new Ex("No se encuentra definida la variable sistem.json: userinfo_endpoint para hacer login con ciudadano");
        }

        String token = token(tran);

        HttpRequest httpRequest = new HttpRequest(userinfo_endpoint, HttpRequest.HttpMethod.GET);
        httpRequest.addHeaderParam("Authorization", "Bearer " + token);
        httpRequest.addHeaderParam("Content-Type", "application/x-www-form-urlencoded");

        HttpResponse response = HttpRequestManagement.send(httpRequest);
        String jsonIdentity = response.getResponse();

        JsonObject responseInfo = CoreGlobal.gson.fromJson(jsonIdentity, JsonObject.class);

        logger.info("Eltebex SSO response" + jsonIdentity);

        OAuthUserInfoTran info = new OAuthUserInfoTran();
        info.setProvider(tran.getProvider());
        // "sub" becomes the provider-side user id; each claim below is copied only when present in
        // the response.
        info.setOauthId(responseInfo.get("sub").getAsString());

        if (responseInfo.has("preferred_username")) {
            info.setName(responseInfo.get("preferred_username").getAsString());
        }

        if (responseInfo.has("given_name")) {
            info.setNombre(responseInfo.get("given_name").getAsString());
        }

        if (responseInfo.has("family_name")) {
            info.setApellido(responseInfo.get("family_name").getAsString());
        }

        if (responseInfo.has("gender")) {
            // The gender claim must match a Sexo constant name exactly; otherwise Enum.valueOf
            // throws IllegalArgumentException and the whole call fails.
            info.setSexo(Sexo.valueOf(responseInfo.get("gender").getAsString()));
        }

        if (responseInfo.has("email")) {
            info.setEmail(responseInfo.get("email").getAsString());
        }

        if (responseInfo.has("phone")) {
            info.setPhone(responseInfo.get("phone").getAsString());
        }

        if (responseInfo.has("cuit")) {
            // Keeps only digits, so "12-345-6" becomes "123456".
            info.setCuit(responseInfo.get("cuit").getAsString().replaceAll("[^\\d]", ""));
        }

        info.setToken(token);

        return info;
    }

    /**
     * Notifies the end-session endpoint for the current session. The "jwt" value held in session
     * data is sent as the raw Authorization header, with the configured client id in the form
     * body. The response is not inspected.
     */
    public static void logout() throws Exception {
        CiudadanoConfig ciudadanoConfig = ServerConfigCont.readOrSave("ciudadano", CiudadanoConfig.class, CiudadanoConfig.DEFAULT);

        String endpoint = ciudadanoConfig.getEndsession_endpoint();
        HttpRequest httpRequest = new HttpRequest(endpoint, HttpRequest.HttpMethod.POST);
        httpRequest.addHeaderParam("Authorization", (String) SessionManager.getSessionData().getData().get("jwt"));
        httpRequest.addHeaderParam("Content-Type", "application/x-www-form-urlencoded");
        httpRequest.addContentParam("client_id", ciudadanoConfig.getClient_id());

        HttpRequestManagement.send(httpRequest);
    }

}
