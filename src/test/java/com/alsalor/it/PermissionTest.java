/*
 * Integration tests that call the running server through the Api helper to check the permission
 * catalogue and its groups. One test logs in as root and compares three sets of codes: the flat
 * catalogue, the union of the codes listed under each group, and the codes held by the role named
 * admin. The other test builds users through UserAdminTest.user with a chosen set of permissions.
 * It checks that both listings shrink to those permissions, in JSON and in CSV, and that other
 * callers get 403 or 401.
 */
package com.alsalor.it;

import static com.alsalor.it.UserAdminTest.forbidden;
import static com.alsalor.it.UserAdminTest.one;
import static com.alsalor.it.UserAdminTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** The permission catalogue (security/permission[/group]) and the root user and admin role of a fresh database. */
public class PermissionTest {

    /**
     * Collects the code attribute of each element into a set, so duplicates collapse and order is
     * ignored. Every element must be a JsonObject, or the cast fails.
     */
    static Set<String> codes(JsonArray a) {
        Set<String> res = new HashSet<>();
        a.forEach(p -> res.add(((JsonObject) p).getString("code")));
        return res;
    }

    /**
     * Asks only for each group's code and its permisos' codes. It passes the given Accept header,
     * so one call serves both the JSON check and the CSV check.
     */
    static Api.Res groups(String token, String accept) {
        return Api.call("GET", "security/permission/group?jconf=" + Api.q("{attrs:['code'],permisos:{attrs:['code']}}"), token, null, null, "Accept", accept);
    }

    @Test
    public void rootAndAdminRoleHoldEveryRegisteredPermission() {
        String root = Api.root();
        JsonObject me = new JsonObject(Api.get("security/user/me?jconf=" + Api.q("{attrs:['name','correo','root']}"), root).body);
        assertEquals(new JsonObject().put("name", "root").put("correo", "root@localhost").put("root", true), me);

        Set<String> all = codes(Api.get("security/permission?jconf=" + Api.q("{attrs:['code']}"), root).arr());
        Set<String> inGroups = new HashSet<>();
        groups(root, "application/json").arr().forEach(g -> inGroups.addAll(codes(((JsonObject) g).getJsonArray("permisos"))));
        assertTrue(all.containsAll(Set.of("USER_LIST", "USER_ADD", "ROL_REM", "PERMISSION_LIST", "USERGROUP_LIST", "USER_CM_ADD")), all.toString());
        // The two sets are compared for equality rather than inclusion. So every registered code
        // must sit in at least one group, and no group may list a code missing from the catalogue.
        assertEquals(all, inGroups);
        JsonObject admin = one("security/rol", "name", "admin", "{attrs:['permissions']}");
        Set<String> held = new HashSet<>();
        // The role's permissions come back as plain strings, unlike the catalogue's objects, hence
        // the direct cast.
        admin.getJsonArray("permissions").forEach(p -> held.add((String) p));
        assertEquals(all, held);
    }

    @Test
    public void catalogueFilteredForNonRoot() {
        String t = user("PERMISSION_LIST", "USERGROUP_LIST", "CONTENIDO_ADD", "CORE_SERVER_CONFIG_LIST").getString("token");
        assertEquals(Set.of("PERMISSION_LIST", "USERGROUP_LIST", "CONTENIDO_ADD", "CORE_SERVER_CONFIG_LIST"),
                codes(Api.get("security/permission?jconf=" + Api.q("{attrs:['code']}"), t).arr()));
        // the server-config list key stands in its own group only (the task group has CORE_TASK_LIST)
        Map<String, Set<String>> expected = new TreeMap<>(Map.of("GESTION_SEGURIDAD", Set.of("PERMISSION_LIST", "USERGROUP_LIST"),
                "GESTION_CONTENIDO", Set.of("CONTENIDO_ADD"), "SERVERCONFIG", Set.of("CORE_SERVER_CONFIG_LIST")));
        // Both formats must answer 200 with a matching Content-Type prefix. Both must also parse
        // through arr() into the same group map, so the CSV answer has to carry the same structure
        // as the JSON one.
        for (String accept : new String[]{"application/json", "text/csv"}) {
            Api.Res r = groups(t, accept);
            assertEquals(200, r.status, r.body);
            assertTrue(r.raw.headers().firstValue("Content-Type").orElse("").startsWith(accept), accept);
            Map<String, Set<String>> got = new TreeMap<>();
            // A TreeMap on both sides makes the comparison independent of group order. If a group
            // code were repeated, only its last permission set would be kept.
            r.arr().forEach(g -> got.put(((JsonObject) g).getString("code"), codes(((JsonObject) g).getJsonArray("permisos"))));
            assertEquals(expected, got);
        }

        // A user holding only USER_LIST is refused both listings. A request with no token at all
        // gets 401 instead of 403.
        String other = user("USER_LIST").getString("token");
        forbidden(Api.get("security/permission", other));
        forbidden(Api.get("security/permission/group", other));
        assertEquals(401, Api.get("security/permission", null).status);
    }
}
