/*
 * Integration tests of the security/session endpoints: password login, login through the external
 * OpenID Connect server named in config/keycloak.json, session init and logout, self-registration
 * with its confirmation mail, and approval of registrations. The signin helper talks to that
 * server directly, and ssoUser uses it to create an account the application has not seen. The
 * tests then check that the first SSO login creates the local user and that later logins find the
 * same one. Mail checks go through AccountTest helpers over Api.outbox().
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Sessions: login with own password and through the SSO stand-in, init, logout, registration, verification. */
public class SessionTest {

    /**
     * The tests expect this one message for a wrong password, an unknown correo and an empty
     * password alike.
     */
    static final String BAD_LOGIN = "Ha ingresado mal el correo o la contraseña";
    static final String JCONF = "{attrs:['token'],user:{attrs:['id','name','correo','cuit','eltebex']}}";

    /** POSTs to the sign-in stand-in, at the address the keycloak setting names. */
    static JsonObject signin(String path, String type, String body, String bearer) throws Exception {
        // The server address comes from base_path in config/keycloak.json under Api.HOME, with the
        // /keycloak segment removed. The path argument is appended to that base, so callers pass
        // full paths such as /keycloak/realms/... or /oidc/code.
        JsonObject kc = new JsonObject(Files.readString(new File(Api.HOME, "config/keycloak.json").toPath()));
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(kc.getString("base_path").replace("/keycloak", "") + path))
                .header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null) {
            b.header("Authorization", "Bearer " + bearer);
        }
        HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
        // A status of 300 or above fails the test, showing the status and body. An empty body
        // becomes an empty JsonObject, so callers can read fields from it directly.
        assertTrue(r.statusCode() < 300, r.statusCode() + " " + r.body());
        return r.body().isEmpty() ? new JsonObject() : new JsonObject(r.body());
    }

    /** Creates a user at the SSO stand-in only (unknown here); answers {username, password, correo, cuit}. */
    static JsonObject ssoUser() throws Exception {
        String k = Api.uniq();
        // The cuit is 23 followed by System.nanoTime() modulo 10^9, zero-padded to nine digits.
        // For example, a remainder of 42 gives 23000000042.
        String cuit = "23" + String.format("%09d", System.nanoTime() % 1_000_000_000L);
        // A client_credentials grant supplies the bearer token that the account creation below is
        // sent with.
        String admin = signin("/keycloak/realms/alsalor/protocol/openid-connect/token", "application/x-www-form-urlencoded",
                "grant_type=client_credentials&client_id=alsalor&client_secret=alsalor-secret", null).getString("access_token");
        JsonObject rep = new JsonObject().put("username", "sso" + k).put("email", "sso" + k + "@example.com")
                .put("firstName", "Sol").put("lastName", "Ortiz").put("enabled", true)
                .put("attributes", new JsonObject().put("cuit", new JsonArray().add(cuit)))
                .put("credentials", new JsonArray().add(new JsonObject().put("type", "password").put("value", "s" + k)));
        signin("/keycloak/admin/realms/alsalor/users", "application/json", rep.encode(), admin);
        return new JsonObject().put("username", "sso" + k).put("password", "s" + k).put("correo", "sso" + k + "@example.com").put("cuit", cuit);
    }

    static Api.Res sso(String correo, String pass) {
        // Correo, password and jconf travel in the query string, and no token is sent.
        return Api.call("POST", "security/session/login/sso?correo=" + Api.q(correo) + "&pass=" + Api.q(pass)
                + "&jconf=" + Api.q(JCONF), null, null, null);
    }

    static Api.Res register(JsonObject tran) {
        return Api.post("security/session/register", null, tran);
    }

    @Test
    public void loginWithCorreoAndPassword() {
        Api.Res r = Api.call("POST", "security/session/login/sistem?correo=root@localhost&pass=root&jconf="
                + Api.q("{attrs:['token'],user:{attrs:['name']}}"), null, null, null);
        assertEquals(200, r.status, r.body);
        assertEquals("root", r.json().getJsonObject("user").getString("name"));
        // The issued token is expected to be 32 characters long.
        assertEquals(32, r.json().getString("token").length());

        // This repeats the login as a JSON body with the correo upper-cased, so the correo must
        // match without regard to case. A jconf asking only for token yields a one-key answer.
        JsonObject body = new JsonObject().put("correo", "ROOT@localhost").put("pass", "root").put("jconf", "{attrs:['token']}");
        r = Api.post("security/session/login/sistem", null, body);
        assertEquals(200, r.status, r.body);
        assertEquals(1, r.json().size());

        // body.put changes the same object, so this sends password Root. Its refusal shows that
        // the password comparison is case-sensitive.
        assertEquals(BAD_LOGIN, Api.post("security/session/login/sistem", null, body.put("pass", "Root")).sms());
        assertEquals(BAD_LOGIN, Api.login("nadie@localhost", "root").sms());
        assertEquals(BAD_LOGIN, Api.login("root@localhost", "").sms());
    }

    @Test
    public void ssoPasswordGrantCreatesTheUnknownUserOnce() throws Exception {
        JsonObject s = ssoUser();
        Api.Res r = sso(s.getString("username"), s.getString("password"));
        assertEquals(200, r.status, r.body);
        JsonObject user = r.json().getJsonObject("user");
        assertEquals(s.getString("username"), user.getString("name"));
        assertEquals(s.getString("correo"), user.getString("correo"));
        assertEquals(s.getString("cuit"), user.getString("cuit"));
        assertNotNull(user.getString("eltebex"));
        String token = r.json().getString("token");
        assertEquals(s.getString("correo"), Api.get("security/user/me?jconf=" + Api.q("{attrs:['correo']}"), token).json().getString("correo"));

        // The first login used the username and this one uses the correo. Both must land on the
        // same local id, so the user is created only once.
        r = sso(s.getString("correo"), s.getString("password"));
        assertEquals(user.getLong("id"), r.json().getJsonObject("user").getLong("id"), "second login finds the same user");
        assertEquals(BAD_LOGIN, sso(s.getString("username"), "mal").sms());
        assertEquals(BAD_LOGIN, sso(s.getString("username"), "").sms());
    }

    @Test
    public void ssoAuthorizationCodeLogin() throws Exception {
        JsonObject s = ssoUser();
        // The authorization code comes from posting the username and password to the /oidc/code
        // path. The redirect URI used there is then sent to the application together with the
        // code.
        String code = signin("/oidc/code", "application/x-www-form-urlencoded", "client_id=alsalor&redirect_uri=http%3A%2F%2Ffront%2Fcb&username="
                + s.getString("username") + "&password=" + s.getString("password"), null).getString("code");
        JsonObject tran = new JsonObject().put("code", code).put("redirectUri", "http://front/cb");
        Api.Res r = Api.post("security/session/login/eltebex", null, tran);
        assertEquals(200, r.status, r.body);
        JsonObject res = r.json();
        assertEquals(s.getString("username"), res.getJsonObject("user").getString("name"));
        JsonObject data = res.getJsonObject("data");
        assertEquals("alsalor", data.getString("client_id"));
        for (String key : new String[]{"oauth_url", "register_url", "uri_to_ciudadano", "oauth_logout_url", "md_app_id"}) {
            assertNotNull(data.getValue(key), key);
        }
        assertEquals(200, Api.get("security/user/me", res.getString("token")).status);

        // Reusing the same code is refused. A body without any code gets its own message.
        assertEquals("Código de autorización inválido o vencido", Api.post("security/session/login/eltebex", null, tran).sms(), "code used once");
        assertEquals("No se recibio el código de authorización", Api.post("security/session/login/eltebex", null, new JsonObject()).sms());
    }

    @Test
    public void initLogoutAndToken() {
        JsonObject anon = Api.get("security/session/init", null).json();
        // An anonymous init has no token but still carries the client data. The logged-in init
        // below must repeat the same logout URL.
        assertFalse(anon.containsKey("token"));
        assertEquals("alsalor", anon.getJsonObject("data").getString("client_id"));

        String token = Api.token("root@localhost", "root");
        JsonObject init = Api.get("security/session/init?jconf=" + Api.q("{attrs:['token'],user:{attrs:['name']}}"), token).json();
        assertEquals(token, init.getString("token"));
        assertEquals("root", init.getJsonObject("user").getString("name"));
        assertEquals(anon.getJsonObject("data").getString("oauth_logout_url"), init.getJsonObject("data").getString("oauth_logout_url"));

        // Logout answers 204. Afterwards the same token gets an init without token, an empty
        // user/me object and a 401 on a protected POST.
        assertEquals(204, Api.call("POST", "security/session/logout", token, null, null).status);
        assertFalse(Api.get("security/session/init", token).json().containsKey("token"));
        assertEquals("{}", Api.get("security/user/me", token).body);
        assertEquals(401, Api.post("security/user/changeprofile", token, new JsonObject()).status);

        Api.Res t = Api.get("security/session/token", null);
        // The token endpoint answers 204 here. The assertion message states that the server is
        // expected not to be in debug mode.
        assertEquals(204, t.status, "not in debug mode: " + t.body);
    }

    @Test
    public void registerAnswersTheSessionAndMails() {
        String k = Api.uniq();
        JsonObject tran = new JsonObject().put("correo", "reg" + k + "@example.com").put("pass", "r" + k);
        // The outbox size is taken before registering, and mailAfter receives it as the starting
        // point for the mail search.
        int before = Api.outbox().size();
        Api.Res r = register(tran);
        assertEquals(200, r.status, r.body);
        JsonObject res = r.json();
        assertEquals("reg" + k + "@example.com", res.getJsonObject("user").getString("name"), "name defaults to the correo");
        assertEquals(200, Api.get("security/user/me", res.getString("token")).status);
        JsonObject mail = AccountTest.mailAfter(before, "reg" + k + "@example.com", "Nuevo registro");
        // The confirmation link carries the correo URL-encoded: @ as %40, and, in the second
        // registration, + as %2B.
        assertTrue(mail.getString("html").contains("emailconfirmation?email=reg" + k + "%40example.com&code="), mail.getString("html"));
        AccountTest.awaitEmailStatus("reg" + k + "@example.com", "SENDED");
        assertEquals(200, Api.login("reg" + k + "@example.com", "r" + k).status);
        // a plus sign in the address survives the link's query string
        before = Api.outbox().size();
        assertEquals(200, register(new JsonObject().put("correo", "reg+" + k + "@example.com").put("pass", "r" + k)).status);
        mail = AccountTest.mailAfter(before, "reg+" + k + "@example.com", "Nuevo registro");
        assertTrue(mail.getString("html").contains("emailconfirmation?email=reg%2B" + k + "%40example.com&code="), mail.getString("html"));

        // An upper-cased copy of an existing correo is refused, so correos are compared without
        // case. The message echoes the correo as it was sent.
        assertEquals("Ya existe un usuario con el correo <b>REG" + k + "@example.com</b>",
                register(tran.copy().put("correo", "REG" + k + "@example.com").put("name", "n" + k)).sms());
        assertEquals("El correo <b>reg" + k + "</b> no es válido", register(tran.copy().put("correo", "reg" + k)).sms());
        assertEquals("Debe ingresar la contraseña", register(new JsonObject().put("correo", "o" + k + "@example.com")).sms());
    }

    @Test
    public void registrationWaitsForApproval() {
        String k = Api.uniq();
        String correo = "ver" + k + "@example.com";
        // A plain account from AccountTest.user(), which the test expects to get 403 on verify.
        String plain = AccountTest.user().token;
        // withSistem sets userNeedVerication only while the lambda runs. Inside it, registration
        // answers no token, and login fails until root approves the account.
        AccountTest.withSistem("userNeedVerication", true, () -> {
            Api.Res r = register(new JsonObject().put("correo", correo).put("pass", "v" + k));
            assertEquals(200, r.status, r.body);
            assertFalse(r.json().containsKey("token"));
            assertTrue(r.sms().startsWith("Hemos recibido tu solicitud de registro"), r.body);
            assertEquals(BAD_LOGIN, Api.login(correo, "v" + k).sms());

            long id = AccountTest.find("security/user/admin", "correo", correo).getLong("id");
            JsonObject verify = new JsonObject().put("userId", id).put("verify", "APPROVED");
            assertEquals(403, Api.post("security/user/verify", plain, verify).status);
            int before = Api.outbox().size();
            r = Api.post("security/user/verify", Api.root(), verify);
            assertEquals(200, r.status, r.body);
            JsonObject mail = AccountTest.mailAfter(before, correo, "Verificación de cuenta");
            assertTrue(mail.getString("html").contains("<b>Aprobado</b>"), mail.getString("html"));
            assertEquals(200, Api.login(correo, "v" + k).status);
            // Approving an account that is already approved answers 400. Switching to REJECTED
            // then blocks login again. Verify without a token asks the caller to log in.
            assertEquals(400, Api.post("security/user/verify", Api.root(), verify).status, "same state twice");

            assertEquals(200, Api.post("security/user/verify", Api.root(), verify.put("verify", "REJECTED")).status);
            assertEquals(BAD_LOGIN, Api.login(correo, "v" + k).sms());
            assertEquals("Debe iniciar sesión", Api.post("security/user/verify", null, verify).sms());
        });
    }
}
