/*
 * Handles the session endpoints: system or SSO login, registration, logout, and an init call that
 * reports the session together with login settings. Logins and registration call UserCont first
 * and only then read SessionData from SessionManager. That data is serialized with JConfUtils,
 * using a jconf taken from the query, the body, a request attribute or the JCONF_DEFAULT fallback.
 * init and the eltebex login add OAuth and portal settings from the ciudadano server config into a
 * data object. Logout drops the session keyed by the Authorization header.
 */
package com.alsalor.base.security.serv;

import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.tran.LoginTran;
import com.alsalor.base.security.tran.OAuthTran;
import com.alsalor.base.security.tran.UserSistemTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.CiudadanoConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.config.SistemConfig;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.session.SessionData;
import com.alsalor.core.session.SessionManager;
import com.alsalor.jconf.JConfUtils;

import io.vertx.core.json.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@RequestScoped
@Path("security/session")
public class SessionServ {

    @Deprecated
    private static final String JCONF_DEFAULT = "{attrs:['token'],user:{attrs:['name','root','profileImg'], roles: {attrs: ['name', 'permissions']}}}";

    @EJB
    private UserCont cont;

    @GET
    @Path("/token")
    public String token() throws Ex, IllegalArgumentException, InvocationTargetException, Exception {
        // Outside debug mode, or when no sessions are stored, the method answers null; the loop
        // body returns on its first pass, so the map's iteration order decides which token comes
        // back.
        if (CoreGlobal.vars.isDebugMode) {
            Map<String, SessionData> data = SessionManager.getData();
            // solo para testing: devuelve el token de la primera sesion
            for (Iterator<Map.Entry<String, SessionData>> iterator = data.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<String, SessionData> entry = iterator.next();
                return entry.getValue().getToken();
            }
        }
        return null;
    }

    @GET
    @Path("/init")
    public String init(@QueryParam("jconf") String jconf) throws Ex, IllegalArgumentException, InvocationTargetException, Exception {
        User user = SessionManager.getUser();
        String oauth_url = "https://sso.example/auth/realms/Portal/protocol/openid-connect/auth";
        String register_url = "https://portal-ciudadano.example/#/registro-digital";
        String oauth_logout_url = "https://sso.example/auth/realms/Portal/protocol/openid-connect/logout";
        // Read before the user check because both branches need the client and app ids.
        CiudadanoConfig cc = ServerConfigCont.readEx("ciudadano", CiudadanoConfig.class);
        
        if (user != null) {
            SessionData sd = SessionManager.getSessionData();
            JsonObject jsonObject = new JsonObject(JConfUtils.gen(sd, jconf));
            JsonObject data;
            // The jconf may or may not produce a data member; when it is missing, one is created
            // so the settings below always have a place.
            if (jsonObject.containsKey("data")) {
                data = jsonObject.getJsonObject("data");              
            } else {
                data = new JsonObject();
                jsonObject.put("data", data);
            }
            data.put("client_id", cc.getClient_id());
            data.put("oauth_url", oauth_url);
            data.put("register_url", register_url);
            data.put("uri_to_ciudadano", "https://portal-ciudadano.example/#/");
            data.put("oauth_logout_url", oauth_logout_url);
            data.put("md_app_id", cc.getCiudadano_app_id());
            return jsonObject.toString();
        } else {
            // genera solo data
            String response =  "{\"data\":{\"client_id\": \"%s\", \"oauth_url\":\"%s\", \"register_url\":\"%s\", \"uri_to_ciudadano\": \"%s\", \"md_app_id\": \"%s\", \"oauth_logout_url\": \"%s\"}}";
            // Arguments must follow the placeholder order client_id, oauth_url, register_url,
            // uri_to_ciudadano, md_app_id, oauth_logout_url, in which the last two are swapped
            // relative to the put order of the logged-in branch.
            return String.format(response, cc.getClient_id(), oauth_url, register_url, "https://portal-ciudadano.example/#/", cc.getCiudadano_app_id(), oauth_logout_url);
        }
    }

    @POST
    @Path("/logout")
    public void logout(@HeaderParam("Authorization") String tokenAuth) {
        // A request without the header is ignored; otherwise the raw header value is used as the
        // session key.
        if (tokenAuth != null) {
            SessionManager.remove(tokenAuth);
        }
    }

    @POST
    @Path("/login/sistem")
    public String login(@QueryParam("correo") String correo, @QueryParam("pass") String pass, @QueryParam("jconf") String jconf, LoginTran tran) throws Exception {
        User user = null;
        // A body with a non-blank correo wins, and its jconf then replaces the query's; for
        // example, a body correo of "  " trims to empty, so the query correo, pass and jconf are
        // used.
        if (tran != null && tran.getCorreo() != null && !tran.getCorreo().trim().isEmpty()) {
            user = cont.login(tran.getCorreo(), tran.getPass());
            jconf = tran.getJconf();
        } else {
            user = cont.login(correo, pass);
        }
        // A null result is reported with one generic message that does not say whether correo or
        // pass was wrong.
        if (user == null) {
            throw new Ex("Ha ingresado mal el correo o la contraseña");
        } else {
            SessionData sd = SessionManager.getSessionData();
            return JConfUtils.gen(sd, jconf);
        }

    }

    @POST
    @Path("/login/sso")
    public String loginEltebex(@QueryParam("correo") String correo, @QueryParam("pass") String pass, @QueryParam("jconf") String jconf, LoginTran tran) throws Exception {
        User user = null;
        if (tran != null && tran.getCorreo() != null && !tran.getCorreo().trim().isEmpty()) {
            user = cont.loginEltebex(tran.getCorreo(), tran.getPass());
            jconf = tran.getJconf();
        } else {
            user = cont.loginEltebex(correo, pass);
        }
        if (user == null) {
            throw new Ex("Ha ingresado mal el correo o la contraseña");
        } else {
            SessionData sd = SessionManager.getSessionData();
            return JConfUtils.gen(sd, jconf);
        }

    }

    // crear usuario por medio del formulario basico
    @POST
    @Path("/register")
    @Consumes(MediaType.APPLICATION_JSON)
    public String register(UserSistemTran ut) throws Exception {
        User user = cont.register(ut);
        // Logs in with the values stored on the returned User; the session data is read only after
        // this call.
        cont.login(user.getCorreo(), user.getPassword());

        SessionData sd = SessionManager.getSessionData();
        // Here jconf comes from a request attribute, not a query parameter, and falls back to
        // JCONF_DEFAULT when absent.
        String jconf = (String) RequestContext.getAttribute("jconf");
        
        SistemConfig sc = ServerConfigCont.readOrSave("sistem", SistemConfig.class, SistemConfig.DEFAULT);
        String res;
        //if user need a manual verification, because the user cant be log
        if (sc.isUserNeedVerication()) {
            // When manual verification is required, only a message object is returned, even if a
            // jconf was supplied.
            res = genSms("Hemos recibido tu solicitud de registro. Recibirás un email cuando tu solicitud haya sido aprobada.");
        } else if (jconf != null) {
            res = JConfUtils.gen(sd, jconf);
        } else {
            res = JConfUtils.gen(sd, JCONF_DEFAULT);
        }
        return res;
    }

    public String genSms(String sms) throws Ex {
        // Builds the one-field object by string concatenation; the only caller here passes fixed
        // text.
        return "{\"sms\":\"" + sms + "\"}";
    }

    @POST
    @Path("/login/eltebex")
    @Consumes(MediaType.APPLICATION_JSON)
    public String loginRegisterEltebex(OAuthTran tran) throws Exception {
        // The returned User is not used; the response comes from the session data read after this
        // call.
        cont.loginEltebex(tran);
        String oauth_url = "https://sso.example/auth/realms/Portal/protocol/openid-connect/auth";
        String register_url = "https://portal-ciudadano.example/#/registro-digital";
        String oauth_logout_url = "https://sso.example/auth/realms/Portal/protocol/openid-connect/logout";
        CiudadanoConfig cc = ServerConfigCont.read("ciudadano", CiudadanoConfig.class);
        SessionData sd = SessionManager.getSessionData();
        String jconf = (String) RequestContext.getAttribute("jconf");
        String res;
        if (jconf != null) {
            res = JConfUtils.gen(sd, jconf);
        } else {
            res = JConfUtils.gen(sd, JCONF_DEFAULT);
        }
        JsonObject jsonObject = new JsonObject(res);
        // getJsonObject yields null when data is absent, so a new object is attached before the
        // settings are added.
        JsonObject data = jsonObject.getJsonObject("data");
        if(data == null) {
            data = new JsonObject();
            jsonObject.put("data", data);
        }
        data.put("client_id", cc.getClient_id());
        data.put("oauth_url", oauth_url);
        data.put("register_url", register_url);
        data.put("uri_to_ciudadano", "https://portal-ciudadano.example/#/");
        data.put("oauth_logout_url", oauth_logout_url);
        data.put("md_app_id", cc.getCiudadano_app_id());
        return jsonObject.toString();
    }

}
