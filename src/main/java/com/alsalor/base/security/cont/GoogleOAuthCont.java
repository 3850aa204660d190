/*
 * Exchanges a Google authorization code for an access token at the OAuth2 token endpoint, then
 * reads the user's profile from the userinfo endpoint and maps it into an OAuthUserInfoTran.
 * userInfo calls token first, so each userInfo call sends two HTTP requests. The client secret is
 * read from the server's "sistem" configuration rather than from the tran. Unlike the Facebook
 * mapping, the name is split into given and family parts, and gender is normalised to a single
 * letter before mapping.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.rrhh.entities.Sexo;
import com.alsalor.base.security.tran.OAuthTran;
import com.alsalor.base.security.tran.OAuthUserInfoTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.http.HttpRequest;
import com.alsalor.core.http.HttpRequestManagement;
import com.alsalor.core.http.HttpResponse;
import com.google.gson.JsonObject;

public class GoogleOAuthCont implements IOAuthCont {

    private static final String apiUrl = "https://accounts.google.com/o/oauth2/token";
    private static final String profileApiUrl = "https://www.googleapis.com/oauth2/v1/userinfo";

    @Override
    public String token(OAuthTran tran) throws Exception {

        // Config is read on every call, so the secret in use is whatever the "sistem" entry holds
        // at that moment.
        SistemConfig serverConfig = ServerConfigCont.read("sistem", SistemConfig.class);
        HttpRequest httpRequest = new HttpRequest(apiUrl, HttpRequest.HttpMethod.GET);
        httpRequest.addHeaderParam("Content-Type", "application/x-www-form-urlencoded");

        httpRequest.addContentParam("code", tran.getCode())
                .addContentParam("client_secret", serverConfig.getGoogle_secret());

        httpRequest.addContentParam("redirect_uri", tran.getRedirectUri());
        // The standard OAuth2 authorization code grant, telling the endpoint to redeem the
        // supplied code.
        httpRequest.addContentParam("grant_type", "authorization_code");
        httpRequest.addContentParam("client_id", tran.getClientId());

        HttpResponse response = HttpRequestManagement.send(httpRequest);
        String jsonIdentity = response.getResponse();
        JsonObject json = CoreGlobal.gson.fromJson(jsonIdentity, JsonObject.class);

        // A reply without access_token makes get return null, so this throws a
        // NullPointerException instead of returning null.
        return json.get("access_token").getAsString();
    }

    @Override
    public OAuthUserInfoTran userInfo(OAuthTran tran) throws Exception {
        String token = token(tran);
        HttpRequest httpRequest = new HttpRequest(profileApiUrl, HttpRequest.HttpMethod.GET);
        // Requests a JSON body, which is parsed into a JsonObject below.
        httpRequest.addQueryParam("alt", "json");
        httpRequest.addQueryParam("access_token", token);

        httpRequest.addHeaderParam("Content-Type", "application/json");
        HttpResponse response = HttpRequestManagement.send(httpRequest);
        String jsonIdentity = response.getResponse();
        JsonObject responseInfo = CoreGlobal.gson.fromJson(jsonIdentity, JsonObject.class);

        OAuthUserInfoTran info = new OAuthUserInfoTran();
        info.setProvider(tran.getProvider());
        // id, given_name and family_name are read unconditionally; a profile missing any of them
        // throws a NullPointerException.
        info.setOauthId(responseInfo.get("id").getAsString());
        info.setNombre(responseInfo.get("given_name").getAsString());
        info.setApellido(responseInfo.get("family_name").getAsString());
        if (responseInfo.has("gender")) {
            // Only the exact string "male" gives "M"; any other value, e.g. "female" or "other",
            // gives "F", so Sexo must declare both M and F.
            String gender = ("male".equals(responseInfo.get("gender").getAsString())) ? "M" : "F";

            info.setSexo(Sexo.valueOf(gender));
        }
        if (responseInfo.has("email")) {
            info.setEmail(responseInfo.get("email").getAsString());
        }
        if (responseInfo.has("picture")) {
            // Here picture is a plain URL string, not the nested object the Facebook profile uses.
            info.setPicture(responseInfo.get("picture").getAsString());
        }
        return info;
    }

}
