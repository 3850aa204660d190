/*
 * Pushes a user's role names to an external citizen service configured under "ciudadano". Both
 * methods read that config and act only when its sync flag is on. They build a JSON body with the
 * config's secret and client id, the user's CUIT and an array of role names, then POST it to the
 * service URL. syncRoles logs every failure and returns normally, while syncRolesEx lets config,
 * transport and non-2xx errors reach the caller.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.security.entities.User;
import com.alsalor.core.GenericCont;
import com.alsalor.core.config.CiudadanoConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.http.HttpRequest;
import com.alsalor.core.http.HttpRequestManagement;
import com.alsalor.core.http.HttpResponse;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;

@Stateless
@LocalBean
public class CiudadanoCont extends GenericCont<User> {

    private static Logger logger = Logger.getLogger(CiudadanoCont.class.getName());

    /**
     * Best-effort variant. A config read failure is logged and ends the call before any request is
     * built, and send errors or non-2xx codes are only logged, so the caller never sees an
     * exception.
     */
    public void syncRoles(User user) {
        CiudadanoConfig config = null;
        try {
            config = ServerConfigCont.readEx("ciudadano", CiudadanoConfig.class);
        } catch (Ex | IOException ex) {
            logger.log(Level.SEVERE, "Error al leer configuracion de ciudadano: " + ex.getMessage());
            return;
        }

        if (config.isSyncRoles()) {
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            // Only role names are sent; a user with no roles yields an empty "roles" array.
            user.getRoles().forEach(rol -> arrayBuilder.add(rol.getName()));
            JsonObject content = Json.createObjectBuilder().add("secret", config.getCiudadano_secret())
                    .add("client_id", config.getClient_id())
                    .add("cuit", user.getCuit())
                    .add("roles", arrayBuilder)
                    .build();

            // The service URL is prefixed directly to "ciudadano/roles", so it must end with a
            // slash for the path to be well formed.
            String url = String.format("%sciudadano/roles", config.getCiudadano_service_url());
            logger.log(Level.INFO, "Roles update, send to " + url);
            HttpRequest httpRequest = new HttpRequest(url, HttpRequest.HttpMethod.POST);
            httpRequest.addHeaderParam("Content-Type", "application/json");
            httpRequest.addContent(content);
            try {
                HttpResponse response = HttpRequestManagement.send(httpRequest);
                // The accepted range is 200 to 299. For example, 199 or 300 is logged as an error
                // together with the response body.
                if (response.getCode() < 200 || response.getCode() >= 300) {
                    logger.log(Level.SEVERE, String.format("Error %s : %s", response.getCode(), response.getResponse()));
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, ex.getMessage());
            }
        }
    }

    /**
     * Sends the same request as syncRoles, but every failure propagates: config read errors as
     * thrown, and a status outside 200 to 299 as an Ex carrying the code and body. When the sync
     * flag is off it returns without contacting the service.
     */
    public void syncRolesEx(User user) throws Ex, IOException, Exception {
        CiudadanoConfig config = ServerConfigCont.readEx("ciudadano", CiudadanoConfig.class);
        if (config.isSyncRoles()) {
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            user.getRoles().forEach(rol -> arrayBuilder.add(rol.getName()));
            JsonObject content = Json.createObjectBuilder().add("secret", config.getCiudadano_secret())
                    .add("client_id", config.getClient_id())
                    .add("cuit", user.getCuit())
                    .add("roles", arrayBuilder)
                    .build();

            String url = String.format("%sciudadano/roles", config.getCiudadano_service_url());
            logger.log(Level.INFO, "Roles update, send to " + url);
            HttpRequest httpRequest = new HttpRequest(url, HttpRequest.HttpMethod.POST);
            httpRequest.addHeaderParam("Content-Type", "application/json");
            httpRequest.addContent(content);

            HttpResponse response = HttpRequestManagement.send(httpRequest);
            if (response.getCode() < 200 || response.getCode() >= 300) {
                throw new Ex(String.format("Error %s : %s", response.getCode(), response.getResponse()));
            }

        }
    }

}
