/*
 * Drives the user administration endpoints over HTTP against a running service, each test creating
 * its own roles, users, personas and cuits with names suffixed by Api.uniq() so records from
 * different tests do not clash. Static helpers create fixtures as root (rol, user, persona, cuit)
 * and wrap the common checks (ok, refused, forbidden, one); UserGroupTest imports several of them.
 * Listings go through list, which adds jconf and an optional query to the path. The ciudadano test
 * also calls the identity server directly, taking its endpoints and client credentials from the
 * service's config files under Api.HOME.
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Administration of users (security/user/admin, filtro, search, ciudadano) and the used space per user. */
public class UserAdminTest {

    /**
     * Attribute selection shared by the user listings; it brings roles and userGroups as nested
     * objects, which the role and group assertions read.
     */
    static final String USER_JCONF = "{attrs:['id','name','correo','cuit','eltebex'],roles:{attrs:['name']},userGroups:{attrs:['id']}}";

    /**
     * Picks & or ? depending on whether the path already carries a query, so paths like
     * security/user/admin?id=5 work; the query parameter is left out when query is null.
     */
    static Api.Res list(String path, String token, String query, String jconf) {
        return Api.get(path + (path.contains("?") ? "&" : "?") + "jconf=" + Api.q(jconf) + (query == null ? "" : "&query=" + Api.q(query)), token);
    }

    /** The one row of a listing (as root) whose field equals value. */
    static JsonObject one(String path, String field, Object value, String jconf) {
        // Lists as root so that users hidden from others, such as root, are found too; exactly one
        // row is required, so a missing or duplicated match fails here.
        Api.Res r = list(path, Api.root(), Api.eq(field, value), jconf);
        assertEquals(200, r.status, r.body);
        assertEquals(1, r.arr().size(), r.body);
        return r.arr().getJsonObject(0);
    }

    static void ok(Api.Res r, String sms) {
        assertEquals(200, r.status, r.body);
        // Only the start of the message is compared, since success messages end with variable
        // parts such as the user name.
        assertTrue(r.sms().startsWith(sms), r.body);
    }

    static void refused(int status, String sms, Api.Res r) {
        assertEquals(status, r.status, r.body);
        // Unlike ok, the whole message must match exactly, together with the status.
        assertEquals(sms, r.sms());
    }

    static void forbidden(Api.Res r) {
        assertEquals(403, r.status, r.body);
        // The permission named after the colon varies, so only the fixed prefix is checked.
        assertTrue(r.sms().startsWith("No puedes realizar la acción solicitada ya que no posees el permiso"), r.body);
    }

    /** A new role (created by root) holding perms; answers its id. */
    static long rol(String name, String... perms) {
        ok(Api.post("security/rol", Api.root(), new JsonObject().put("name", name).put("permissions", new JsonArray(List.of(perms)))), "Se agregó el rol");
        // The POST answers only a message, so the role is found again by name, which must
        // therefore be unique.
        return one("security/rol", "name", name, "{attrs:['id']}").getLong("id");
    }

    /** A new user holding a new role with perms (none: no role); answers {id, name, correo, password, rolesId, token}. */
    static JsonObject user(String... perms) {
        String k = Api.uniq();
        JsonObject u = new JsonObject().put("name", "u" + k).put("correo", "u" + k + "@test.com").put("password", "p" + k);
        // With no perms the user gets no rolesId at all, giving a user that the guarded endpoints
        // refuse.
        if (perms.length > 0) {
            u.put("rolesId", new JsonArray().add(rol("r" + k, perms)));
        }
        ok(Api.post("security/user/admin", Api.root(), u), "Se agregó el usuario u" + k);
        // The id and a login token are added to the same object that was posted, so callers also
        // get back the plain password.
        return u.put("id", one("security/user/admin", "name", "u" + k, "{attrs:['id']}").getLong("id"))
                .put("token", Api.token(u.getString("correo"), u.getString("password")));
    }

    static long persona(String nombres, String apellido) {
        // Document number derived from the clock, e.g. nanoTime 123_456_789_012 gives
        // 123_456_789_012 % 80_000_000 = 16_789_012, plus 10_000_000 = 26_789_012; it is then used
        // to find the new persona's id.
        String doc = Long.toString(10_000_000L + System.nanoTime() % 80_000_000L);
        JsonObject p = new JsonObject().put("documento", doc).put("tipoDoc", "DNI").put("nombres", nombres).put("apellido", apellido).put("sexo", "F");
        ok(Api.post("rrhh/persona", Api.root(), p), "Se agregó la persona");
        return one("rrhh/persona", "documento", doc, "{attrs:['id']}").getLong("id");
    }

    static String cuit() {
        // Prefix 20 plus nine zero-padded digits, e.g. a remainder of 42 gives 20000000042 (eleven
        // characters).
        return "20" + String.format("%09d", System.nanoTime() % 1_000_000_000L);
    }

    /** test.sh puts src/test/resources/import/users.json in the config folder before the start. */
    @Test
    public void usersImportedAtStart() {
        // The user named 20414141413 must exist with its correo, 27424242425 must be absent, and
        // the imported password imp1 is used to log in.
        assertEquals("importado1@test.com", one("security/user/admin", "name", "20414141413", USER_JCONF).getString("correo"));
        assertEquals(0, list("security/user/admin", Api.root(), Api.eq("name", "27424242425"), USER_JCONF).arr().size());
        Api.token("importado1@test.com", "imp1");
    }

    @Test
    public void administerUsers() {
        String k = Api.uniq();
        String ap = "Ap" + k;
        String root = Api.root();
        // Both personas share the surname, so ordering by apellido then nombres puts Abril (user
        // b) first and Zulema (user a) second.
        long p1 = persona("Zulema", ap);
        long p2 = persona("Abril", ap);
        String cuit = cuit();
        // Dashed form, e.g. 20000000042 becomes 20-00000004-2; the lookup below uses the bare
        // digits, so the stored cuit is expected without dashes.
        String shown = cuit.substring(0, 2) + "-" + cuit.substring(2, 10) + "-" + cuit.substring(10);
        ok(Api.post("security/user/admin", root, new JsonObject().put("name", "a" + k).put("correo", "a" + k + "@test.com")
                .put("password", "x").put("cuit", shown).put("personaId", p1)), "Se agregó el usuario a" + k);
        ok(Api.post("security/user/admin", root, new JsonObject().put("name", "b" + k).put("correo", "b" + k + "@test.com")
                .put("password", "x").put("personaId", p2)), "Se agregó el usuario b" + k);

        JsonObject a = one("security/user/admin", "cuit", cuit, USER_JCONF);
        assertEquals("a" + k, a.getString("name"));
        long id = a.getLong("id");
        // With ?id= the answer is a single object rather than a list, so the body is parsed
        // directly.
        assertEquals("a" + k, new JsonObject(list("security/user/admin?id=" + id, root, null, USER_JCONF).body).getString("name"));

        // by nombrePersona, paged (ordered by apellido, nombres): Abril, then Zulema
        String page2 = new JsonObject().put("pagination", new JsonObject().put("pageNumber", 2).put("pageSize", 1)).encode();
        // The surname is sent in lower case; page 2 of size 1 must hold user a because user b
        // sorts first, with count 2 and pages 2.
        JsonObject pg = list("security/user/admin?nombrePersona=" + ap.toLowerCase(), root, page2, USER_JCONF).json();
        assertEquals(2, pg.getInteger("count"));
        assertEquals(2, pg.getInteger("pages"));
        assertEquals("a" + k, pg.getJsonArray("list").getJsonObject(0).getString("name"));

        // filtro over the search text: a list, or a page with pageSize
        assertEquals(2, list("security/user/filtro?texto=" + k, root, null, USER_JCONF).arr().size());
        JsonObject f = list("security/user/filtro?texto=" + k + "&pageSize=1", root, null, USER_JCONF).json();
        assertEquals(2, f.getInteger("count"));
        assertEquals(1, f.getJsonArray("list").size());
        // search (USER_SEARCH) also finds the persona's names
        JsonObject s = list("security/user/search?texto=zulema%20" + ap, root, null, USER_JCONF).json();
        assertEquals(1, s.getInteger("count"), s.encode());
        assertEquals(id, s.getJsonArray("list").getJsonObject(0).getLong("id"));

        // No password is sent; the login below with the old password x shows it is kept.
        ok(Api.put("security/user/admin", root, new JsonObject().put("id", id).put("name", "c" + k).put("correo", "c" + k + "@test.com")),
                "Se modificó el usuario c" + k);
        assertEquals(1, list("security/user/search?texto=c" + k, root, null, USER_JCONF).json().getInteger("count"));
        Api.token("c" + k + "@test.com", "x");

        ok(Api.delete("security/user/admin?id=" + id, root, null), "Se quitó el usuario c" + k);
        // A missing user is answered with the literal body null.
        assertEquals("null", Api.get("security/user/admin?id=" + id, root).body);
        // Removing the user clears the persona's link, so its user attribute reads null.
        assertEquals(null, new JsonObject(list("rrhh/persona?id=" + p1, root, null, "{attrs:['id'],user:{attrs:['id']}}").body).getValue("user"));
        // A second removal of the same id is refused.
        refused(400, "No se encontró el usuario", Api.delete("security/user/admin?id=" + id, root, null));
    }

    @Test
    public void duplicatesAndBadDataRefused() {
        String k = Api.uniq();
        String root = Api.root();
        String cuit = cuit();
        JsonObject a = new JsonObject().put("name", "d" + k).put("correo", "d" + k + "@test.com").put("password", "x").put("cuit", cuit);
        ok(Api.post("security/user/admin", root, a), "Se agregó");
        JsonObject b = new JsonObject().put("name", "e" + k).put("correo", "e" + k + "@test.com").put("password", "x");
        // Surrounding spaces still clash with the existing name, so names are compared trimmed.
        refused(400, "Ya existe un usuario con el nombre <b>d" + k + "</b>", Api.post("security/user/admin", root, b.copy().put("name", " d" + k + " ")));
        // An upper-cased correo also clashes, and the message echoes the input as sent.
        refused(400, "Ya existe un usuario con el correo <b>D" + k + "@test.com</b>", Api.post("security/user/admin", root, b.copy().put("correo", "D" + k + "@test.com")));
        // The dashed cuit clashes with the bare one stored for user a.
        refused(400, "Ya existe un usuario con el cuit <b>" + cuit + "</b>", Api.post("security/user/admin", root, b.copy().put("cuit", cuit.substring(0, 2) + "-" + cuit.substring(2))));
        refused(400, "El correo <b>e" + k + "</b> no es válido", Api.post("security/user/admin", root, b.copy().put("correo", "e" + k)));
        refused(400, "Debe ingresar la contraseña", Api.post("security/user/admin", root, b.copy().put("password", "")));
        refused(400, "Debe ingresar el nombre de usuario", Api.post("security/user/admin", root, b.copy().putNull("name")));
        // The unchanged b is accepted, showing that each refusal above came from its one altered
        // field.
        ok(Api.post("security/user/admin", root, b), "Se agregó");
        long idB = one("security/user/admin", "name", "e" + k, "{attrs:['id']}").getLong("id");
        // Updates are checked as well: moving b's correo onto a's is refused.
        refused(400, "Ya existe un usuario con el correo <b>d" + k + "@test.com</b>",
                Api.put("security/user/admin", root, b.copy().put("id", idB).put("correo", "d" + k + "@test.com")));
    }

    @Test
    public void permissionsAndProtectedUsers() {
        // A user without any role: every call below is answered 403, and with no token 401.
        JsonObject none = user();
        String t = none.getString("token");
        forbidden(Api.get("security/user/admin", t));
        forbidden(Api.get("security/user/search?texto=a", t));
        forbidden(Api.post("security/user/admin", t, new JsonObject().put("name", "n" + Api.uniq())));
        forbidden(Api.delete("security/user/admin?id=" + none.getLong("id"), t, null));
        refused(401, "Debe iniciar sesión", Api.get("security/user/admin", null));

        // Holds list, update, remove and search, but not add.
        JsonObject admin = user("USER_LIST", "USER_UPD", "USER_REM", "USER_SEARCH");
        String a = admin.getString("token");
        Api.Res all = list("security/user/admin", a, null, USER_JCONF);
        assertEquals(200, all.status, all.body);
        assertTrue(all.body.contains("\"" + admin.getString("name") + "\""));
        // The listing shows the caller itself but leaves out root.
        assertFalse(all.body.contains("\"root\""), "root is hidden from a non-root user");
        // root's id is found through one, which lists as root.
        long rootId = one("security/user/admin", "name", "root", "{attrs:['id']}").getLong("id");
        // USER_UPD is not enough to change root, and the admin cannot remove itself or root, yet
        // may remove the role-less user.
        refused(400, "No puedes modificar el usuario <b>root</b>.", Api.put("security/user/admin", a,
                new JsonObject().put("id", rootId).put("name", "root").put("correo", "root@localhost").put("password", "otra")));
        refused(400, "No puedes eliminar tu propio usuario.", Api.delete("security/user/admin?id=" + admin.getLong("id"), a, null));
        refused(400, "No se puede eliminar el usuario <b>root</b>.", Api.delete("security/user/admin?id=" + rootId, a, null));
        ok(Api.delete("security/user/admin?id=" + none.getLong("id"), a, null), "Se quitó el usuario");
    }

    static JsonObject config(String name) throws Exception {
        // Reads a JSON setting from the service's config folder; the ciudadano and keycloak
        // settings are read this way.
        return new JsonObject(Files.readString(new File(Api.HOME, "config/" + name + ".json").toPath()));
    }

    /** POSTs to the sign-in stand-in; answers status and body. */
    static Api.Res sso(String url, String type, String body, String bearer) throws Exception {
        // Sent with a new JDK HttpClient straight to the identity server's own URL rather than
        // through Api; the bearer header is added only when given.
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
        if (bearer != null) {
            b.header("Authorization", "Bearer " + bearer);
        }
        return new Api.Res(HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofByteArray()));
    }

    /** Status of a password sign-in at the stand-in's OpenID token endpoint (the ciudadano setting). */
    static int ssoLogin(String username, String password) throws Exception {
        JsonObject cc = config("ciudadano");
        // Password grant with the client's id and secret; callers look only at the status, 200
        // while the credentials work and 401 once the user is gone.
        return sso(cc.getString("token_endpoint"), "application/x-www-form-urlencoded", "grant_type=password&client_id=" + cc.getString("client_id")
                + "&client_secret=" + cc.getString("client_secret") + "&username=" + username + "&password=" + Api.q(password), null).status;
    }

    /** Creates a user at the stand-in's identity-server admin API only (the keycloak setting). */
    static void ssoCreate(String username) throws Exception {
        JsonObject kc = config("keycloak");
        String realm = kc.getString("base_path") + "/realms/" + kc.getString("realm");
        // First a client_credentials token from the realm, then a POST to the admin users
        // endpoint; 201 means the user now exists only at the identity server.
        String token = sso(realm + "/protocol/openid-connect/token", "application/x-www-form-urlencoded", "grant_type=client_credentials&client_id="
                + kc.getString("clientid") + "&client_secret=" + kc.getString("secret"), null).json().getString("access_token");
        assertEquals(201, sso(kc.getString("base_path") + "/admin/realms/" + kc.getString("realm") + "/users", "application/json",
                new JsonObject().put("username", username).encode(), token).status);
    }

    @Test
    public void ciudadanoUsersReachTheIdentityServer() throws Exception {
        String k = Api.uniq();
        String root = Api.root();
        rol("cm" + k, "USER_LIST");
        String cuit = cuit();
        // The cuit is sent dashed, yet the stored user is named by the bare cuit, which the
        // success message also shows.
        ok(Api.post("security/user/ciudadano", root, new JsonObject().put("cuit", cuit.substring(0, 2) + "-" + cuit.substring(2))
                .put("correo", "cm" + k + "@test.com").put("password", "p1" + k).put("roles", new JsonArray().add("cm" + k))),
                "Se agregó el usuario " + cuit);
        JsonObject u = one("security/user/admin", "cuit", cuit, USER_JCONF);
        assertEquals(cuit, u.getString("name"));
        assertFalse(u.getString("eltebex", "").isEmpty(), "the identity server's id is kept");
        assertEquals("cm" + k, u.getJsonArray("roles").getJsonObject(0).getString("name"));
        // The password given at creation works at the identity server, so creation reaches it.
        assertEquals(200, ssoLogin(cuit, "p1" + k));

        // Update by cuit with a new password and an empty roles array, which clears the user's
        // roles.
        ok(Api.put("security/user/ciudadano", root, new JsonObject().put("cuit", cuit).put("password", "p2" + k).put("roles", new JsonArray())),
                "Se modificó el usuario " + cuit);
        assertEquals(200, ssoLogin(cuit, "p2" + k));
        assertTrue(one("security/user/admin", "cuit", cuit, USER_JCONF).getJsonArray("roles").isEmpty());

        // A second creation with the same cuit clashes on the user name.
        refused(400, "Ya existe un usuario con el nombre <b>" + cuit + "</b>",
                Api.post("security/user/ciudadano", root, new JsonObject().put("cuit", cuit).put("password", "x")));
        String other = cuit();
        // An unknown role name is refused; other is then used for an update of a user that does
        // not exist.
        refused(400, "No existe el rol <b>nada" + k + "</b>", Api.post("security/user/ciudadano", root,
                new JsonObject().put("cuit", other).put("password", "x").put("roles", new JsonArray().add("nada" + k))));
        refused(400, "No existe un usuario con el cuit <b>" + other + "</b>",
                Api.put("security/user/ciudadano", root, new JsonObject().put("cuit", other).put("password", "x")));
        // Removal goes through the plain user administration.
        ok(Api.delete("security/user/admin?id=" + u.getLong("id"), root, null), "Se quitó");
        assertEquals(401, ssoLogin(cuit, "p2" + k), "removed at the identity server too");
        // a user known only at the identity server: refused with its message, nothing stored here
        ssoCreate(other);
        Api.Res dup = Api.post("security/user/ciudadano", root, new JsonObject().put("cuit", other).put("password", "x"));
        assertEquals(400, dup.status, dup.body);
        assertTrue(dup.sms().startsWith("Ya existe un usuario con el nr CUIL ingresado"), dup.body);
        // The filtro by that cuit returning no rows is how "nothing stored here" is checked.
        assertEquals(0, list("security/user/filtro?texto=" + other, root, null, "{attrs:['id']}").arr().size());

        // USER_CM_UPD alone does not allow creating ciudadano users.
        forbidden(Api.post("security/user/ciudadano", user("USER_CM_UPD").getString("token"), new JsonObject().put("cuit", cuit()).put("password", "x")));
    }

    static long espacio(long userId, String path) {
        // Listed without a token and filtered by user; a user with no row counts as 0 bytes.
        JsonArray a = list(path + "?user=" + userId, null, null, "{attrs:['userName','capacidadUsada']}").arr();
        return a.isEmpty() ? 0 : a.getJsonObject(0).getLong("capacidadUsada");
    }

    @Test
    public void usedSpaceFollowsContenido() {
        JsonObject u = user("CONTENIDO_ADD", "CONTENIDO_UPD", "CONTENIDO_REM", "CONTENIDO_LIST");
        String t = u.getString("token");
        long id = u.getLong("id");
        String k = Api.uniq();
        ok(Api.multipart("POST", "contenido?nombre=f1" + k, t, "file", "f1.bin", "application/octet-stream", new byte[1000]), "Se agregó el archivo");
        ok(Api.multipart("POST", "contenido?nombre=f2" + k, t, "file", "f2.bin", "application/octet-stream", new byte[300]), "Se agregó el archivo");
        // 1000 + 300 uploaded bytes give 1300, read the same from both endpoints.
        assertEquals(1300, espacio(id, "security/espaciousado"));
        assertEquals(1300, espacio(id, "security/user/espaciosusados"));
        long f1 = one("contenido", "name", "f1" + k, "{attrs:['id']}").getLong("id");
        long f2 = one("contenido", "name", "f2" + k, "{attrs:['id']}").getLong("id");

        // a new file replaces the old one's size; without a file the figure stays
        ok(Api.multipart("PUT", "contenido?id=" + f1 + "&nombre=f1" + k, t, "file", "f1.bin", "application/octet-stream", new byte[5000]), "Se editó");
        // f1's 1000 bytes are replaced by 5000, so 5000 + 300 = 5300.
        assertEquals(5300, espacio(id, "security/user/espaciosusados"));
        // The part is a text field named nota rather than a file, so the figure stays at 5300.
        ok(Api.multipart("PUT", "contenido?id=" + f1 + "&nombre=f1" + k, t, "nota", null, "text/plain", ""), "Se editó");
        assertEquals(5300, espacio(id, "security/espaciousado"));
        // Removing f2 takes off its 300 bytes, leaving 5000.
        ok(Api.delete("contenido?id=" + f2, t, null), "Se quitó");
        assertEquals(5000, espacio(id, "security/espaciousado"));

        // The filter uses the upper-cased name and must still find exactly this user.
        JsonObject page = list("security/user/espaciosusados?filter=" + u.getString("name").toUpperCase(), null,
                new JsonObject().put("pagination", new JsonObject().put("pageNumber", 1).put("pageSize", 5)).encode(), "{attrs:['userName']}").json();
        assertEquals(1, page.getInteger("count"));
        assertEquals(u.getString("name"), page.getJsonArray("list").getJsonObject(0).getString("userName"));
    }
}
