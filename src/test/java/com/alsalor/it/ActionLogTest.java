/*
 * Integration tests that call the running service over HTTP through Api to check the action log.
 * Each test first makes new roles and users with root's token, using userWith and idByName. It
 * then acts as a non-root user and reads the log back through byObjId; waitFor polls these reads
 * because entries show up only after some delay. The checks cover the entry's fields, the clazz,
 * paging and getData forms of the listing, the lack of entries for root's calls and for inner
 * calls, and which viewers see which entries.
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/** The action log: outermost @MethodName calls of non-root users, listed by the viewer's roles. */
public class ActionLogTest {

    /** Token of a new user whose only role holds the given permissions. */
    static String userWith(String... permissions) {
        // The suffix keeps the role name, user name and mail unique across runs on the same
        // database, so idByName finds exactly one role.
        String u = Api.uniq();
        Api.Res r = Api.post("security/rol", Api.root(), new JsonObject().put("name", "r" + u)
                .put("permissions", new JsonArray(List.of(permissions))));
        assertEquals(200, r.status, r.body);
        // Root creates the user and links it to the new role. The role's id is found back by its
        // unique name, because only the status of the role POST is checked.
        r = Api.post("security/user/admin", Api.root(), new JsonObject().put("name", "u" + u)
                .put("correo", "u" + u + "@x.com").put("password", "secret1")
                .put("rolesId", new JsonArray().add(idByName("security/rol", "name", "r" + u))));
        assertEquals(200, r.status, r.body);
        // Logs in as the new user, so the returned token acts with the new role's permissions.
        return Api.token("u" + u + "@x.com", "secret1");
    }

    /**
     * Finds a row with an eq filter on one field. The test fails unless the listing answers 200
     * with exactly one row, so callers must pass a unique value.
     */
    static long idByName(String path, String field, String value) {
        Api.Res r = Api.get(path + "?query=" + Api.q(Api.eq(field, value)), Api.root());
        assertEquals(200, r.status, r.body);
        assertEquals(1, r.arr().size(), r.body);
        return r.arr().getJsonObject(0).getLong("id");
    }

    /** Polls (the log is written asynchronously) until the answer is non-empty or 10 s pass. */
    static JsonArray waitFor(Supplier<JsonArray> s) throws InterruptedException {
        JsonArray a = s.get();
        // The first call is not delayed. If the answer is still empty after the retries, that
        // empty answer is returned as it is, and the caller's size check then fails.
        for (int i = 0; i < 50 && a.isEmpty(); i++) {
            Thread.sleep(200);
            a = s.get();
        }
        return a;
    }

    static JsonArray byObjId(String token, long objId) {
        // Lists the log entries for one object id, as seen by the given token. A 200 is required,
        // so a viewer without the listing permission fails here instead of getting an empty array.
        Api.Res r = Api.get("logs/actionlog?objId=" + objId, token);
        assertEquals(200, r.status, r.body);
        return r.arr();
    }

    @Test
    public void nonRootActionIsLoggedAndListed() throws Exception {
        // The acting user needs ROL_ADD to create a role and ACTION_LOG_LIST to read the log back
        // with the same token.
        String token = userWith("ROL_ADD", "ACTION_LOG_LIST");
        String name = "al" + Api.uniq();
        assertEquals(200, Api.post("security/rol", token, new JsonObject().put("name", name)
                .put("permissions", new JsonArray().add("ROL_ADD"))).status);
        long id = idByName("security/rol", "name", name);

        // The log is read by the new role's id, so only one entry is expected: the ROL_ADD call
        // that created it.
        JsonArray byObj = waitFor(() -> byObjId(token, id));
        assertEquals(1, byObj.size(), byObj.encode());
        JsonObject e = byObj.getJsonObject(0);
        assertEquals("ROL_ADD", e.getString("actionCode"));
        assertEquals("com.alsalor.base.security.entities.Rol", e.getString("clazz"));
        assertTrue(e.getString("sms").endsWith(" agregó el rol " + name), e.getString("sms"));

        // The clazz filter takes the short lower-case name, while each entry reports the full
        // class name.
        Api.Res byClazz = Api.get("logs/actionlog?clazz=rol", token);
        assertTrue(byClazz.body.contains("\"objId\":" + id), byClazz.body);
        // With pageNumber and pageSize the answer is an object with count and list, not a bare
        // array.
        Api.Res page = Api.get("logs/actionlog?pageNumber=1&pageSize=5", token);
        assertEquals(200, page.status, page.body);
        assertTrue(page.json().getLong("count") >= 1 && page.json().getJsonArray("list").size() <= 5, page.body);

        // getData takes a whole query with filters and pagination and answers with a count. Given
        // objId alone, it answers with an array, as the last assertion reads it.
        String q = "{\"filters\":[{\"field\":\"objId\",\"op\":\"eq\",\"value\":" + id + "}],"
                + "\"pagination\":{\"pageNumber\":1,\"pageSize\":10}}";
        Api.Res data = Api.get("logs/actionlog/getData?query=" + Api.q(q), token);
        assertEquals(200, data.status, data.body);
        assertEquals(1, data.json().getLong("count"), data.body);
        assertEquals(1, Api.get("logs/actionlog/getData?objId=" + id, token).arr().size());
    }

    @Test
    public void onlyOutermostNonRootCallsAreLoggedAndViewersSeeTheirRolesActions() throws Exception {
        // root's action is not logged
        String rootRol = "ar" + Api.uniq();
        // The role created with root's token must leave no entry. This is checked further down,
        // after the wait for the persona entry, not right after this call.
        Api.post("security/rol", Api.root(), new JsonObject().put("name", rootRol)
                .put("permissions", new JsonArray().add("ROL_LIST")));
        long rootRolId = idByName("security/rol", "name", rootRol);

        // PERSONA_USER_ADD without a user calls PERSONA_ADD inside: only the outer call is logged
        String token = userWith("PERSONA_USER_ADD", "ACTION_LOG_LIST");
        // Builds a document number from the clock: the remainder below 9,000,000 plus 30,000,000.
        // For example, a remainder of 1,234,567 gives 31234567, so the persona lookup finds a
        // single row.
        String doc = String.valueOf(30_000_000 + (System.nanoTime() / 1000) % 9_000_000);
        Api.Res r = Api.post("rrhh/persona/user", token, new JsonObject().put("persona", new JsonObject()
                .put("nombres", "Ana").put("apellido", "Log").put("documento", doc).put("tipoDoc", "DNI").put("sexo", "F")));
        assertEquals(200, r.status, r.body);
        long personaId = idByName("rrhh/persona", "documento", doc);
        // Reads with root's token, so the count of one is not narrowed by the acting user's roles.
        JsonArray logged = waitFor(() -> byObjId(Api.root(), personaId));
        assertEquals(1, logged.size(), logged.encode());
        assertEquals("PERSONA_USER_ADD", logged.getJsonObject(0).getString("actionCode"));
        assertEquals(0, byObjId(Api.root(), rootRolId).size());

        // the viewer only sees actions its roles hold
        assertEquals(1, byObjId(token, personaId).size());
        String other = userWith("ACTION_LOG_LIST");
        assertEquals(0, byObjId(other, personaId).size());
        assertEquals(0, Api.get("logs/actionlog?clazz=persona", other).arr().size());

        // A token without ACTION_LOG_LIST gets 403, and a request with no token gets 401.
        assertEquals(403, Api.get("logs/actionlog", userWith("ROL_LIST")).status);
        assertEquals(401, Api.get("logs/actionlog/getData", null).status);
    }
}
