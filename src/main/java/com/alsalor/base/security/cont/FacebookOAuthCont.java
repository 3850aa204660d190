/*
 * Exchanges a Facebook login authorization code for an access token, then uses that token to fetch
 * the user's Graph API profile and map it into an OAuthUserInfoTran. userInfo always calls token
 * first, so each userInfo call sends two HTTP requests. The app secret is read from the server's
 * "sistem" configuration on every token call. Both responses are parsed as JSON objects with the
 * shared CoreGlobal Gson instance.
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

public class FacebookOAuthCont implements IOAuthCont {

    /**
     * Token endpoint; the profile endpoint below targets a different Graph API version.
     */
    private static final String apiUrl = "https://graph.facebook.com/v2.5/oauth/access_token";
    private static final String profileApiUrl = "https://graph.facebook.com/v2.11/me";
    private static final String profileFields = "id,name,gender,link,picture.width(100).height(100),email";
    /**
     * Sent as the fields query in userInfo, so the profile request asks for id, name and email.
     */
    private static final String profileFieldsMin = "id,name,email";

    @Override
    public String token(OAuthTran tran) throws Exception {

        // The client secret comes from server-side config, not from the tran, so callers supply
        // only the client id, redirect URI and code.
        SistemConfig serverConfig = ServerConfigCont.read("sistem", SistemConfig.class);

        HttpRequest httpRequest = new HttpRequest(apiUrl, HttpRequest.HttpMethod.GET);
        httpRequest.addHeaderParam("Content-Type", "application/json");
        httpRequest.addContentParam("client_id", tran.getClientId());
        httpRequest.addContentParam("redirect_uri", tran.getRedirectUri());
        httpRequest.addContentParam("client_secret", serverConfig.getFacebook_secret());
        httpRequest.addContentParam("code", tran.getCode());
        HttpResponse response = HttpRequestManagement.send(httpRequest);

        String jsonIdentity = response.getResponse();
        JsonObject json = CoreGlobal.gson.fromJson(jsonIdentity, JsonObject.class);

        // JsonObject.get returns null for a missing key, so a reply without access_token (such as
        // an error body) ends in a NullPointerException that propagates to the caller.
        return json.get("access_token").getAsString();

    }

    @Override
    public OAuthUserInfoTran userInfo(OAuthTran tran) throws Exception {
        // A fresh token is requested on each call; nothing is cached between calls.
        String token = token(tran);

        HttpRequest httpRequest = new HttpRequest(profileApiUrl, HttpRequest.HttpMethod.GET);

        httpRequest.addQueryParam("fields", profileFieldsMin);
        httpRequest.addQueryParam("access_token", token);
        httpRequest.addHeaderParam("Content-Type", "application/x-www-form-urlencoded");

        HttpResponse response = HttpRequestManagement.send(httpRequest);
        String jsonIdentity = response.getResponse();
        JsonObject responseInfo = CoreGlobal.gson.fromJson(jsonIdentity, JsonObject.class);

        OAuthUserInfoTran info = new OAuthUserInfoTran();
        info.setProvider(tran.getProvider());
        // name and id are read without a has check, so a profile lacking either throws a
        // NullPointerException.
        info.setNombre(responseInfo.get("name").getAsString());
        info.setOauthId(responseInfo.get("id").getAsString());

        // Optional keys are checked with has, so an absent gender, email or picture leaves that
        // field unset.
        if (responseInfo.has("gender")) {
            // valueOf needs the gender text to equal a Sexo constant name exactly, or it throws
            // IllegalArgumentException.
            info.setSexo(Sexo.valueOf(responseInfo.get("gender").getAsString()));
        }
        if (responseInfo.has("email")) {
            info.setEmail(responseInfo.get("email").getAsString());
        }
        if (responseInfo.has("picture")) {
            // The URL is nested two objects deep, e.g. {"picture":{"data":{"url":"..."}}} yields
            // the inner url string.
            String picture = responseInfo.get("picture")
                    .getAsJsonObject()
                    .get("data").getAsJsonObject().get("url").getAsString();
            info.setPicture(picture);
        }
        return info;
    }

}
