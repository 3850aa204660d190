// Stand-in for the outside sign-in and identity services: the OpenID provider (token, code,
// userinfo, logout), the identity-server admin REST API (Keycloak-style paths), the ciudadano web
// service (find persona, sync roles) and the reCAPTCHA verification. One plain HTTP server on
// 127.0.0.1, users from the classpath file signin-users.json plus those created through the admin
// API, all kept in memory.
//
// Start: java -cp <classes:libs> com.alsalor.stubs.SignInServer [port [recaptchaSecret]]
// Port 8090 by default. Environment: SIGNIN_CLIENT_ID (default "app"), SIGNIN_CLIENT_SECRET
// (default "app-secret", also the secret of the ciudadano service), SIGNIN_REALM (default "app"),
// SIGNIN_RECAPTCHA_SECRET (default "captcha-secret", used when not given on the command line).
//
// Routes:
//   POST /oidc/token          form grant_type=password (username, password) | authorization_code
//                             (code[, redirect_uri]) | refresh_token (refresh_token), with
//                             client_id and client_secret
//   POST /oidc/code           form username, password[, client_id, redirect_uri] -> {"code"}
//   GET  /oidc/userinfo       Authorization: Bearer <access_token>
//   POST /oidc/logout         Authorization: [Bearer ]<access_token>, form client_id[, refresh_token]
//   POST /keycloak/realms/{realm}/protocol/openid-connect/token   client_credentials
//   POST /keycloak/realms/{realm}/protocol/openid-connect/logout  refresh_token
//   POST /keycloak/admin/realms/{realm}/users                     create
//   GET  /keycloak/admin/realms/{realm}/users?username=<name>     find (exact, case-insensitive)
//   PUT|DELETE /keycloak/admin/realms/{realm}/users/{id}          update / delete
//   POST /ciudadano/ciudadano        {appId, secret, <user id>, jconf} -> persona JSON
//   POST /ciudadano/ciudadano/roles  {secret, client_id, cuit, roles}
//   POST /recaptcha/siteverify       form secret, response
// A user signs in with its username or its email.
package com.alsalor.stubs;

import com.alsalor.base.rrhh.entities.Sexo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public class SignInServer {

    private static final long ACCESS_SECONDS = 3600;
    private static final long REFRESH_SECONDS = 8 * 3600;
    private static final long ADMIN_ACCESS_SECONDS = 300;
    private static final long CODE_SECONDS = 600;

    private final String clientId;
    private final String clientSecret;
    private final String realm;
    private final String recaptchaSecret;

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();

    // users by id (the OpenID "sub")
    private final Map<String, SignUser> users = new LinkedHashMap<>();
    /**
     * Users added through the admin API, and all tokens and codes, live only in these in-memory
     * maps and are lost when the process stops, whereas Keycloak keeps its users in its database.
     */
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    private final Map<String, Grant> codes = new HashMap<>();
    // roles last synchronised, by cuit
    private final Map<String, List<String>> roles = new HashMap<>();

    private SignInServer(String clientId, String clientSecret, String realm, String recaptchaSecret) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.realm = realm;
        this.recaptchaSecret = recaptchaSecret;
        try (InputStream in = SignInServer.class.getClassLoader().getResourceAsStream("signin-users.json")) {
            if (in == null) {
                throw new IOException("No se encontró signin-users.json en el classpath");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                for (JsonElement el : JsonParser.parseReader(reader).getAsJsonArray()) {
                    JsonObject o = el.getAsJsonObject();
                    SignUser u = new SignUser();
                    u.id = str(o, "sub");
                    u.username = str(o, "username").toLowerCase();
                    u.password = str(o, "password");
                    u.givenName = str(o, "given_name");
                    u.familyName = str(o, "family_name");
                    u.gender = str(o, "gender");
                    u.email = str(o, "email");
                    u.phone = str(o, "phone");
                    u.cuit = str(o, "cuit");
                    users.put(u.id, u);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String captcha = args.length > 1 ? args[1] : env("SIGNIN_RECAPTCHA_SECRET", "captcha-secret");
        SignInServer s = new SignInServer(env("SIGNIN_CLIENT_ID", "app"), env("SIGNIN_CLIENT_SECRET", "app-secret"),
                env("SIGNIN_REALM", "app"), captcha);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", s::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("SignInServer escuchando en http://127.0.0.1:" + port + " (" + s.users.size() + " usuarios)");
    }

    private static String env(String name, String def) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? def : v;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Req req = new Req(ex);
            synchronized (this) {
                r = route(req);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = error(500, "server_error", String.valueOf(e));
        }
        byte[] body = r.body == null ? new byte[0] : r.body.getBytes(StandardCharsets.UTF_8);
        if (r.body != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        if (r.location != null) {
            ex.getResponseHeaders().set("Location", r.location);
        }
        ex.sendResponseHeaders(r.code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + r.code);
    }

    private Reply route(Req req) {
        String p = req.path;
        if (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        String[] s = p.substring(1).split("/");
        switch (s[0]) {
            case "oidc":
                if (s.length == 2) {
                    switch (s[1]) {
                        case "token":
                            return req.is("POST") ? oidcToken(req) : notAllowed();
                        case "code":
                            return req.is("POST") ? oidcCode(req) : notAllowed();
                        case "userinfo":
                            return req.is("GET") || req.is("POST") ? userinfo(req) : notAllowed();
                        case "logout":
                            return req.is("POST") ? oidcLogout(req) : notAllowed();
                        default:
                    }
                }
                break;
            case "keycloak":
                // realms/{realm}/protocol/openid-connect/{token|logout}
                if (s.length == 6 && s[1].equals("realms") && s[3].equals("protocol") && s[4].equals("openid-connect")) {
                    if (!realm.equals(s[2])) {
                        return json(404, obj("error", "Realm not found."));
                    }
                    if (s[5].equals("token")) {
                        return req.is("POST") ? adminToken(req) : notAllowed();
                    }
                    if (s[5].equals("logout")) {
                        return req.is("POST") ? adminLogout(req) : notAllowed();
                    }
                }
                // admin/realms/{realm}/users[/{id}]
                if ((s.length == 5 || s.length == 6) && s[1].equals("admin") && s[2].equals("realms") && s[4].equals("users")) {
                    if (!realm.equals(s[3])) {
                        return json(404, obj("error", "Realm not found."));
                    }
                    // Any unexpired admin token from the client_credentials route opens every
                    // admin call in this stub; Keycloak also checks the realm-management roles of
                    // the client's service account and answers 403 when they are missing.
                    if (!adminAuthorized(req)) {
                        return json(401, obj("error", "HTTP 401 Unauthorized"));
                    }
                    if (s.length == 5) {
                        if (req.is("POST")) {
                            return createUser(req);
                        }
                        return req.is("GET") ? findUsers(req) : notAllowed();
                    }
                    if (req.is("PUT")) {
                        return updateUser(req, s[5]);
                    }
                    return req.is("DELETE") ? deleteUser(s[5]) : notAllowed();
                }
                break;
            case "ciudadano":
                if (s.length == 2 && s[1].equals("ciudadano")) {
                    return req.is("POST") ? findCiudadano(req) : notAllowed();
                }
                if (s.length == 3 && s[1].equals("ciudadano") && s[2].equals("roles")) {
                    return req.is("POST") ? syncRoles(req) : notAllowed();
                }
                break;
            case "recaptcha":
                if (s.length == 2 && s[1].equals("siteverify")) {
                    return req.is("POST") ? siteverify(req) : notAllowed();
                }
                break;
            default:
        }
        return error(404, "not_found", "Ruta desconocida: " + req.path);
    }

    // ---------------------------------------------------------------- OpenID provider

    private Reply oidcToken(Req req) {
        if (!clientId.equals(req.param("client_id")) || !clientSecret.equals(req.param("client_secret"))) {
            return error(401, "invalid_client", "Cliente o clave secreta inválidos");
        }
        String grantType = req.param("grant_type");
        if (grantType == null) {
            return error(400, "invalid_request", "Falta grant_type");
        }
        switch (grantType) {
            case "password": {
                SignUser u = login(req.param("username"), req.param("password"));
                if (u == null) {
                    return error(401, "invalid_grant", "Usuario o contraseña inválidos");
                }
                return json(200, issue(u.id, false));
            }
            case "authorization_code": {
                String code = req.param("code");
                Grant g = code == null ? null : codes.remove(code);
                if (g == null || g.expired() || !users.containsKey(g.userId)) {
                    return error(401, "invalid_grant", "Código de autorización inválido o vencido");
                }
                if (g.redirectUri != null && !g.redirectUri.equals(req.param("redirect_uri"))) {
                    return error(401, "invalid_grant", "redirect_uri no coincide con el del código");
                }
                return json(200, issue(g.userId, false));
            }
            case "refresh_token": {
                String token = req.param("refresh_token");
                Grant g = token == null ? null : refreshTokens.remove(token);
                if (g == null || g.expired() || g.admin || !users.containsKey(g.userId)) {
                    return error(401, "invalid_grant", "Token de refresco inválido o vencido");
                }
                accessTokens.remove(g.pair);
                return json(200, issue(g.userId, false));
            }
            default:
                return error(400, "unsupported_grant_type", "grant_type no admitido: " + grantType);
        }
    }

    private Reply oidcCode(Req req) {
        String cid = req.param("client_id");
        if (cid != null && !clientId.equals(cid)) {
            return error(401, "invalid_client", "Cliente inválido");
        }
        SignUser u = login(req.param("username"), req.param("password"));
        if (u == null) {
            return error(401, "invalid_grant", "Usuario o contraseña inválidos");
        }
        Grant g = new Grant(u.id, false, CODE_SECONDS);
        g.redirectUri = req.param("redirect_uri");
        String code = newToken();
        codes.put(code, g);
        return json(200, obj("code", code));
    }

    private Reply userinfo(Req req) {
        String token = bearer(req.header("Authorization"));
        Grant g = token == null ? null : accessTokens.get(token);
        if (g == null || g.expired() || g.admin) {
            return error(401, "invalid_token", "Token de acceso inválido o vencido");
        }
        SignUser u = users.get(g.userId);
        if (u == null) {
            return error(401, "invalid_token", "El usuario del token ya no existe");
        }
        JsonObject o = new JsonObject();
        o.addProperty("sub", u.id);
        o.addProperty("preferred_username", u.username);
        o.addProperty("given_name", u.givenName);
        o.addProperty("family_name", u.familyName);
        o.addProperty("gender", sexo(u.gender));
        o.addProperty("email", u.email);
        o.addProperty("phone", u.phone);
        o.addProperty("cuit", u.cuit);
        return json(200, withoutNulls(o));
    }

    private Reply oidcLogout(Req req) {
        String cid = req.param("client_id");
        if (cid != null && !clientId.equals(cid)) {
            return error(401, "invalid_client", "Cliente inválido");
        }
        String token = bearer(req.header("Authorization"));
        if (token != null) {
            Grant g = accessTokens.remove(token);
            if (g != null) {
                refreshTokens.remove(g.pair);
            }
        }
        String refresh = req.param("refresh_token");
        if (refresh != null) {
            Grant g = refreshTokens.remove(refresh);
            if (g != null) {
                accessTokens.remove(g.pair);
            }
        }
        return new Reply(204, null);
    }

    // ---------------------------------------------------------------- identity-server admin API

    private Reply adminToken(Req req) {
        if (!"client_credentials".equals(req.param("grant_type"))) {
            return error(400, "unsupported_grant_type", "grant_type no admitido: " + req.param("grant_type"));
        }
        if (!clientId.equals(req.param("client_id")) || !clientSecret.equals(req.param("client_secret"))) {
            return error(401, "unauthorized_client", "Invalid client or Invalid client credentials");
        }
        JsonObject o = issue(null, true);
        o.addProperty("refresh_expires_in", REFRESH_SECONDS);
        o.addProperty("not-before-policy", 0);
        o.addProperty("session_state", UUID.randomUUID().toString());
        o.addProperty("scope", "profile email");
        return json(200, o);
    }

    private Reply adminLogout(Req req) {
        if (!clientId.equals(req.param("client_id")) || !clientSecret.equals(req.param("client_secret"))) {
            return error(401, "unauthorized_client", "Invalid client or Invalid client credentials");
        }
        String refresh = req.param("refresh_token");
        Grant g = refresh == null ? null : refreshTokens.remove(refresh);
        if (g == null) {
            return error(400, "invalid_grant", "Invalid refresh token");
        }
        accessTokens.remove(g.pair);
        return new Reply(204, null);
    }

    private boolean adminAuthorized(Req req) {
        String token = bearer(req.header("Authorization"));
        Grant g = token == null ? null : accessTokens.get(token);
        return g != null && g.admin && !g.expired();
    }

    private Reply createUser(Req req) {
        JsonObject rep = req.json();
        if (rep == null || str(rep, "username") == null || str(rep, "username").trim().isEmpty()) {
            return json(400, obj("errorMessage", "User name is missing"));
        }
        String username = str(rep, "username").trim().toLowerCase();
        // Only the username is checked for duplicates in this stub; Keycloak also answers 409 when
        // another user already has the same email, unless the realm allows duplicate emails.
        if (byUsername(username) != null) {
            return json(409, obj("errorMessage", "User exists with same username"));
        }
        SignUser u = new SignUser();
        u.id = UUID.randomUUID().toString();
        u.username = username;
        apply(u, rep);
        users.put(u.id, u);
        Reply r = new Reply(201, null);
        r.location = "http://" + req.header("Host") + req.path + "/" + u.id;
        return r;
    }

    private Reply findUsers(Req req) {
        String username = req.param("username");
        JsonArray res = new JsonArray();
        for (SignUser u : users.values()) {
            // The username query matches the whole name, ignoring case; Keycloak's user search
            // treats the username as a substring unless exact=true is also passed, so a query here
            // can find fewer users than the real API.
            if (username == null || u.username.equalsIgnoreCase(username.trim())) {
                res.add(representation(u));
            }
        }
        return json(200, res);
    }

    private Reply updateUser(Req req, String id) {
        SignUser u = users.get(id);
        if (u == null) {
            return json(404, obj("error", "User not found"));
        }
        JsonObject rep = req.json();
        if (rep == null) {
            return json(400, obj("errorMessage", "Cuerpo JSON requerido"));
        }
        String username = str(rep, "username");
        if (username != null && !username.trim().isEmpty()) {
            SignUser other = byUsername(username.trim());
            if (other != null && other != u) {
                return json(409, obj("errorMessage", "User exists with same username"));
            }
            u.username = username.trim().toLowerCase();
        }
        apply(u, rep);
        return new Reply(204, null);
    }

    private Reply deleteUser(String id) {
        if (users.remove(id) == null) {
            return json(404, obj("error", "User not found"));
        }
        accessTokens.values().removeIf(g -> id.equals(g.userId));
        refreshTokens.values().removeIf(g -> id.equals(g.userId));
        codes.values().removeIf(g -> id.equals(g.userId));
        return new Reply(204, null);
    }

    // Copies the fields a user representation carries: email, firstName, lastName, enabled,
    // attributes (cuit, gender, phone; a value or a list of one) and a password credential.
    private void apply(SignUser u, JsonObject rep) {
        if (rep.has("email")) {
            u.email = str(rep, "email");
        }
        if (rep.has("firstName")) {
            u.givenName = str(rep, "firstName");
        }
        if (rep.has("lastName")) {
            u.familyName = str(rep, "lastName");
        }
        if (rep.has("enabled") && !rep.get("enabled").isJsonNull()) {
            u.enabled = rep.get("enabled").getAsBoolean();
        }
        if (rep.has("attributes") && rep.get("attributes").isJsonObject()) {
            JsonObject a = rep.getAsJsonObject("attributes");
            if (a.has("cuit")) {
                u.cuit = first(a.get("cuit"));
            }
            if (a.has("gender")) {
                u.gender = first(a.get("gender"));
            }
            if (a.has("phone")) {
                u.phone = first(a.get("phone"));
            }
        }
        if (rep.has("credentials") && rep.get("credentials").isJsonArray()) {
            for (JsonElement el : rep.getAsJsonArray("credentials")) {
                JsonObject c = el.getAsJsonObject();
                if ("password".equals(str(c, "type")) && str(c, "value") != null) {
                    u.password = str(c, "value");
                }
            }
        }
    }

    private JsonObject representation(SignUser u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("username", u.username);
        o.addProperty("enabled", u.enabled);
        o.addProperty("firstName", u.givenName);
        o.addProperty("lastName", u.familyName);
        o.addProperty("email", u.email);
        JsonObject a = new JsonObject();
        for (String[] kv : new String[][]{{"cuit", u.cuit}, {"gender", u.gender}, {"phone", u.phone}}) {
            if (kv[1] != null) {
                JsonArray v = new JsonArray();
                v.add(kv[1]);
                a.add(kv[0], v);
            }
        }
        o.add("attributes", a);
        return withoutNulls(o);
    }

    // ---------------------------------------------------------------- ciudadano service

    private Reply findCiudadano(Req req) {
        JsonObject body = req.json();
        if (body == null || !clientSecret.equals(str(body, "secret"))) {
            return json(403, obj("error", "Clave secreta inválida"));
        }
        String id = str(body, "eltebex");
        SignUser u = id == null ? null : users.get(id);
        if (u == null) {
            return json(404, obj("error", "No se encontró el ciudadano " + id));
        }
        String cuit = digits(u.cuit);
        JsonObject o = new JsonObject();
        o.addProperty("nombres", u.givenName);
        o.addProperty("apellido", u.familyName);
        o.addProperty("nombreCompleto", join(u.givenName, u.familyName));
        o.addProperty("sexo", sexo(u.gender));
        o.addProperty("tipoDoc", "DNI");
        if (cuit != null && cuit.length() == 11) {
            o.addProperty("documento", cuit.substring(2, 10).replaceFirst("^0+", ""));
        }
        o.addProperty("cuit", cuit);
        JsonObject contacto = new JsonObject();
        contacto.addProperty("correo", u.email);
        contacto.addProperty("tel1", u.phone);
        o.add("contacto", withoutNulls(contacto));
        JsonObject user = new JsonObject();
        user.addProperty("cuit", cuit);
        o.add("user", withoutNulls(user));
        return json(200, withoutNulls(o));
    }

    private Reply syncRoles(Req req) {
        JsonObject body = req.json();
        if (body == null || !clientSecret.equals(str(body, "secret"))) {
            return json(403, obj("error", "Clave secreta inválida"));
        }
        String cuit = digits(str(body, "cuit"));
        List<String> list = new ArrayList<>();
        if (body.has("roles") && body.get("roles").isJsonArray()) {
            for (JsonElement el : body.getAsJsonArray("roles")) {
                list.add(el.getAsString());
            }
        }
        roles.put(cuit, list);
        JsonObject o = new JsonObject();
        o.addProperty("cuit", cuit);
        o.add("roles", gson.toJsonTree(list));
        return json(200, o);
    }

    // ---------------------------------------------------------------- reCAPTCHA

    private Reply siteverify(Req req) {
        String secret = req.param("secret");
        String response = req.param("response");
        JsonObject o = new JsonObject();
        String errorCode = null;
        if (secret == null || secret.isEmpty()) {
            errorCode = "missing-input-secret";
        } else if (!recaptchaSecret.equals(secret)) {
            errorCode = "invalid-input-secret";
        } else if (response == null || response.isEmpty()) {
            errorCode = "missing-input-response";
        } else if (response.equals("invalid")) {
            errorCode = "invalid-input-response";
        }
        o.addProperty("success", errorCode == null);
        if (errorCode == null) {
            o.addProperty("challenge_ts", Instant.now().toString());
            o.addProperty("hostname", "127.0.0.1");
        } else {
            JsonArray codes = new JsonArray();
            codes.add(errorCode);
            o.add("error-codes", codes);
        }
        return json(200, o);
    }

    // ---------------------------------------------------------------- helpers

    private SignUser login(String username, String password) {
        if (username == null || password == null) {
            return null;
        }
        String name = username.trim();
        for (SignUser u : users.values()) {
            if (u.enabled && password.equals(u.password)
                    && (u.username.equalsIgnoreCase(name) || (u.email != null && u.email.equalsIgnoreCase(name)))) {
                return u;
            }
        }
        return null;
    }

    private SignUser byUsername(String username) {
        for (SignUser u : users.values()) {
            if (u.username.equalsIgnoreCase(username)) {
                return u;
            }
        }
        return null;
    }

    // Issues an access token and its refresh token.
    private JsonObject issue(String userId, boolean admin) {
        long seconds = admin ? ADMIN_ACCESS_SECONDS : ACCESS_SECONDS;
        String access = newToken();
        String refresh = newToken();
        Grant a = new Grant(userId, admin, seconds);
        Grant r = new Grant(userId, admin, REFRESH_SECONDS);
        a.pair = refresh;
        r.pair = access;
        accessTokens.put(access, a);
        refreshTokens.put(refresh, r);
        JsonObject o = new JsonObject();
        o.addProperty("access_token", access);
        o.addProperty("refresh_token", refresh);
        o.addProperty("token_type", "Bearer");
        o.addProperty("expires_in", seconds);
        return o;
    }

    /**
     * Tokens are 32 random bytes in unpadded base64url and mean something only as keys of the
     * token and code maps; Keycloak issues signed JWTs whose claims a client can decode and verify
     * on its own.
     */
    private String newToken() {
        byte[] b = new byte[32];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String bearer(String header) {
        if (header == null || header.trim().isEmpty()) {
            return null;
        }
        String h = header.trim();
        return h.regionMatches(true, 0, "Bearer ", 0, 7) ? h.substring(7).trim() : h;
    }

    // The gender only when it names a Sexo constant.
    private static String sexo(String gender) {
        if (gender == null) {
            return null;
        }
        try {
            return Sexo.valueOf(gender.trim()).name();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static String digits(String s) {
        return s == null ? null : s.replaceAll("[^\\d]", "");
    }

    private static String join(String a, String b) {
        String res = ((a == null ? "" : a) + " " + (b == null ? "" : b)).trim();
        return res.isEmpty() ? null : res;
    }

    private static String first(JsonElement e) {
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            return a.size() == 0 || a.get(0).isJsonNull() ? null : a.get(0).getAsString();
        }
        return e.getAsString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject withoutNulls(JsonObject o) {
        JsonObject res = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getValue().isJsonNull()) {
                res.add(e.getKey(), e.getValue());
            }
        }
        return res;
    }

    private static JsonObject obj(String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        return o;
    }

    private Reply json(int code, JsonElement body) {
        return new Reply(code, gson.toJson(body));
    }

    private Reply error(int code, String error, String description) {
        JsonObject o = obj("error", error);
        o.addProperty("error_description", description);
        return json(code, o);
    }

    private Reply notAllowed() {
        return error(405, "method_not_allowed", "Método no admitido");
    }

    private static final class SignUser {

        String id;
        String username;
        String password;
        String givenName;
        String familyName;
        String gender;
        String email;
        String phone;
        String cuit;
        boolean enabled = true;
    }

    private static final class Grant {

        final String userId;
        final boolean admin;
        final long expiresAt;
        // the other token of the access/refresh pair
        String pair;
        String redirectUri;

        Grant(String userId, boolean admin, long seconds) {
            this.userId = userId;
            this.admin = admin;
            this.expiresAt = System.currentTimeMillis() + seconds * 1000;
        }

        boolean expired() {
            return System.currentTimeMillis() > expiresAt;
        }
    }

    private static final class Reply {

        final int code;
        final String body;
        String location;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final class Req {

        final String method;
        final String path;
        final String body;
        final String contentType;
        final HttpExchange ex;
        final Map<String, String> params = new HashMap<>();

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            this.method = ex.getRequestMethod().toUpperCase();
            this.path = ex.getRequestURI().getPath();
            try (InputStream in = ex.getRequestBody()) {
                this.body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            this.contentType = ct == null ? "" : ct.toLowerCase();
            parse(ex.getRequestURI().getRawQuery());
            if (contentType.contains("application/x-www-form-urlencoded")
                    || (contentType.isEmpty() && !body.trim().startsWith("{") && !body.trim().startsWith("["))) {
                parse(body);
            }
        }

        private void parse(String raw) {
            if (raw == null || raw.isEmpty()) {
                return;
            }
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int i = pair.indexOf('=');
                String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
                String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8);
                params.put(k, v);
            }
        }

        boolean is(String m) {
            return method.equals(m);
        }

        String param(String name) {
            return params.get(name);
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        // The body as a JSON object, or null.
        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
