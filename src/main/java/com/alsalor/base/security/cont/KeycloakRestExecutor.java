/*
 * Mirrors local user records into a Keycloak realm through its admin REST API, and does nothing
 * remote while the stored "keycloak" config is inactive. createUser, updateUser and removeUser
 * each read that config, get a fresh client-credentials token from getToken, send one
 * authenticated JSON request and then pass the same token to endSession so the session is logged
 * out. createUser also calls getId to find the new account's id by username, reusing the
 * still-open token. Non-2xx responses are logged and turned into Ex carrying a user-facing Spanish
 * message.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.security.config.KeycloakConfig;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.tran.KeycloakTokenTran;
import com.alsalor.base.security.tran.KeycloakUserRepresentation;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.http.HttpRequest;
import com.alsalor.core.http.HttpRequestManagement;
import com.alsalor.core.http.HttpResponse;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.logging.Level;
import java.util.logging.Logger;

public class KeycloakRestExecutor {

    /**
     * Shared by all methods; only the error responses of create, update and remove are logged.
     */
    private static Logger logger = Logger.getLogger(KeycloakRestExecutor.class.getName());

    /**
     * Returns the remote id of the created account, or "" when the integration is inactive; the id
     * is read from a username search made after the POST succeeds.
     */
    public static String createUser(User user) throws Ex, Exception {

        KeycloakConfig config = ServerConfigCont.readOrSave("keycloak", KeycloakConfig.class, KeycloakConfig.DEFAULT);
        if (config.getActive()) {
            // The token is fetched only after the active check, so an inactive config makes no
            // network calls at all.
            final KeycloakTokenTran token = getToken();
            final String endpoint = String.format("%s/admin/realms/%s/users", config.getBase_path(), config.getRealm());

            HttpRequest httpRequest = new HttpRequest(endpoint, HttpRequest.HttpMethod.POST);
            httpRequest.addHeaderParam("Authorization", token.getBearerToken());
            httpRequest.addHeaderParam("Content-Type", "application/json");

            httpRequest.addContent(new KeycloakUserRepresentation(user, "misiones-digital"));

            HttpResponse response = HttpRequestManagement.send(httpRequest);

            // Any status from 200 to 299 counts as success, for example 201.
            if (response.getCode() >= 200 && response.getCode() < 300) {
                // Must run before endSession, since the lookup authenticates with the same token.
                final String id = getId(user.getName(), token);
                endSession(token);
                return id;
            } else {
                logger.log(Level.SEVERE, String.format("Error %s : %s", response.getCode(), response.getResponse()));
                endSession(token);

                // The server's message text is matched as a substring to tell a duplicate username
                // apart from other failures; any other error body, including a conflict worded
                // differently, gets the generic retry message.
                if (response.getResponse().contains("User exists with same username")) {
                    throw new Ex("Ya existe un usuario con el nr CUIL ingresado, si no recuerda su contraseña le recomendamos ir a la opcion recuperar contraseña, si no fue usted quien se registro, escribanos a soporte@identidad.example");
                } else {
                    throw new Ex("En este momento no nos pudimos conectar con el proveedor de identidad digital, por favor inténtelo nuevamente luego de unos minutos.");
                }
            }
        } else {
            // An empty string stands for "no remote id", the same value updateUser returns.
            return "";
        }
    }

    public static String updateUser(User user) throws Ex, Exception {

        KeycloakConfig config = ServerConfigCont.readOrSave("keycloak", KeycloakConfig.class, KeycloakConfig.DEFAULT);

        // Nothing is sent unless eltebex holds a non-empty value; the method returns an empty
        // string either way.
        if (config.getActive() && user.getEltebex() != null && !user.getEltebex().isEmpty()) {
            // The remote id kept in eltebex goes into the path, so the update addresses the
            // account directly instead of searching by username.
            final String endpoint = String.format("%s/admin/realms/%s/users/%s", config.getBase_path(), config.getRealm(), user.getEltebex());
            final KeycloakTokenTran token = getToken();
            HttpRequest httpRequest = new HttpRequest(endpoint, HttpRequest.HttpMethod.PUT);
            httpRequest.addHeaderParam("Authorization", token.getBearerToken());
            httpRequest.addHeaderParam("Content-Type", "application/json");

            httpRequest.addContent(new KeycloakUserRepresentation(user, "misiones-digital"));

            HttpResponse response = HttpRequestManagement.send(httpRequest);

            // Only the status code is checked; the body of a 2xx answer is not read. endSession
            // runs on both paths, so the token's session is closed before the method returns or
            // throws.
            if (response.getCode() < 200 || response.getCode() >= 300) {
                logger.log(Level.SEVERE, String.format("Error %s : %s", response.getCode(), response.getResponse()));
                endSession(token);
                throw new Ex("En este momento no nos pudimos conectar con el proveedor de identidad digital, por favor inténtelo nuevamente luego de unos minutos.");
            }
            endSession(token);
        }
        return "";
    }

    public static User removeUser(User user) throws Ex, Exception {

        KeycloakConfig config = ServerConfigCont.readOrSave("keycloak", KeycloakConfig.class, KeycloakConfig.DEFAULT);
        // Without a non-empty eltebex there is nothing to delete remotely, and the user is
        // returned as it came in.
        if (config.getActive() && user.getEltebex() != null && !user.getEltebex().isEmpty()) {

            final KeycloakTokenTran token = getToken();

            final String endpoint = String.format("%s/admin/realms/%s/users/%s", config.getBase_path(), config.getRealm(), user.getEltebex());
            HttpRequest httpRequest = new HttpRequest(endpoint, HttpRequest.HttpMethod.DELETE);
            httpRequest.addHeaderParam("Authorization", token.getBearerToken());
            httpRequest.addHeaderParam("Content-Type", "application/json");

            HttpResponse response = HttpRequestManagement.send(httpRequest);

            // a missing user (404) counts as already removed
            if ((response.getCode() < 200 || response.getCode() >= 300) && response.getCode() != 404) {
                logger.log(Level.SEVERE, String.format("Error %s : %s", response.getCode(), response.getResponse()));
                endSession(token);
                throw new Ex("En este momento no nos pudimos conectar con el proveedor de identidad digital, por favor inténtelo nuevamente luego de unos minutos.");
            }
            endSession(token);
        }
        // The same user object is returned, with eltebex left as it was.
        return user;
    }

    /**
     * Sends a GET with a username query parameter and returns the "id" of the first element of the
     * JSON array in the answer. The status code is not checked. With an empty array, get(0) throws
     * IndexOutOfBoundsException, so the caller gets an exception rather than an empty id. The
     * token must still be valid, so callers use this before endSession.
     */
    public static String getId(String username, final KeycloakTokenTran token) throws Exception {
        final KeycloakConfig config = ServerConfigCont.readOrSave("keycloak", KeycloakConfig.class, KeycloakConfig.DEFAULT);
        final String get_user_endpoint = String.format("%s/admin/realms/%s/users", config.getBase_path(), config.getRealm());
        HttpRequest httpRequest = new HttpRequest(get_user_endpoint, HttpRequest.HttpMethod.GET);
        httpRequest.addHeaderParam("Authorization", token.getBearerToken());
        httpRequest.addHeaderParam("Content-Type", "application/json");
        httpRequest.addQueryParam("username", username);
        final HttpResponse response = HttpRequestManagement.send(httpRequest);
        final JsonArray users = CoreGlobal.gson.fromJson(response.getResponse(), JsonArray.class);
        final JsonObject user = users.get(0).getAsJsonObject();
        return user.get("id").getAsString();
    }

    /**
     * Uses the OAuth2 client_credentials grant: the configured client id and secret go as form
     * parameters to the realm's OpenID Connect token endpoint. The JSON answer is parsed first
     * into a JsonObject and then mapped onto KeycloakTokenTran by Gson field names, which is how
     * refresh_token reaches endSession.
     */
    public static KeycloakTokenTran getToken() throws Ex, Exception {
        KeycloakConfig config = ServerConfigCont.readOrSave("keycloak", KeycloakConfig.class, KeycloakConfig.DEFAULT);

        String token_endpoint = String.format("%s/realms/%s/protocol/openid-connect/token", config.getBase_path(), config.getRealm());

        HttpRequest hr = new HttpRequest(token_endpoint, HttpRequest.HttpMethod.POST);
        hr.addHeaderParam("Content-Type", "application/x-www-form-urlencoded");
        hr.getContentParams().put("client_id", config.getClientid());
        hr.getContentParams().put("client_secret", config.getSecret());
        hr.getContentParams().put("grant_type", "client_credentials");
        final HttpResponse response = HttpRequestManagement.send(hr);
        final JsonObject json = CoreGlobal.gson.fromJson(response.getResponse(), JsonObject.class);
        return CoreGlobal.gson.fromJson(json, KeycloakTokenTran.class);
    }

    /**
     * Posts the token's refresh_token with the client credentials to the realm's logout endpoint;
     * the response is not read, so its status has no effect on the calling method.
     */
    public static void endSession(final KeycloakTokenTran token) throws Ex, Exception {
        KeycloakConfig config = ServerConfigCont.readOrSave("keycloak", KeycloakConfig.class, KeycloakConfig.DEFAULT);

        String logout_endpoint = String.format("%s/realms/%s/protocol/openid-connect/logout", config.getBase_path(), config.getRealm());

        HttpRequest hr = new HttpRequest(logout_endpoint, HttpRequest.HttpMethod.POST);
        hr.addHeaderParam("Authorization", token.getBearerToken());
        hr.addHeaderParam("Content-Type", "application/x-www-form-urlencoded");
        hr.getContentParams().put("client_id", config.getClientid());
        hr.getContentParams().put("client_secret", config.getSecret());
        hr.getContentParams().put("refresh_token", token.getRefresh_token());
        HttpRequestManagement.send(hr);

    }
}
