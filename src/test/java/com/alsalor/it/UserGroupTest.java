/*
 * Tests user group administration over HTTP and checks that membership agrees from both sides: the
 * group's users and the user's userGroups. It reuses UserAdminTest's helpers and adds group to
 * build payloads and members and groups to read memberships back as id sets, so order does not
 * matter. Membership is changed through security/usergroup first and then through
 * security/user/admin, and each change is checked on both sides.
 */
package com.alsalor.it;

import static com.alsalor.it.UserAdminTest.forbidden;
import static com.alsalor.it.UserAdminTest.ok;
import static com.alsalor.it.UserAdminTest.one;
import static com.alsalor.it.UserAdminTest.refused;
import static com.alsalor.it.UserAdminTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** User groups: security/usergroup, members kept in step on the group's and on the user's side. */
public class UserGroupTest {

    static JsonObject group(Long id, String nombre, Object... users) {
        // Payload for creation and update; a null id is sent for creation and usersId lists the
        // members, e.g. group(g, n, b, c) leaves only b and c.
        return new JsonObject().put("id", id).put("nombre", nombre).put("usersId", new JsonArray(java.util.List.of(users)));
    }

    /** Ids of the group's members, as the group listing shows them. */
    static Set<Long> members(long group) {
        // Goes through one, so the group must exist and match exactly once.
        JsonObject g = one("security/usergroup", "id", group, "{attrs:['id'],users:{attrs:['id']}}");
        return g.getJsonArray("users").stream().map(u -> ((JsonObject) u).getLong("id")).collect(Collectors.toSet());
    }

    /** Ids of the user's groups, as the user listing shows them. */
    static Set<Long> groups(long user) {
        // Same approach from the user's side, reading userGroups.
        JsonObject u = one("security/user/admin", "id", user, "{attrs:['id'],userGroups:{attrs:['id']}}");
        return u.getJsonArray("userGroups").stream().map(g -> ((JsonObject) g).getLong("id")).collect(Collectors.toSet());
    }

    static long newUser(String name, Long group) {
        JsonObject u = new JsonObject().put("name", name).put("correo", name + "@test.com").put("password", "x");
        // With a group id the user joins it at creation through userGroupsId.
        if (group != null) {
            u.put("userGroupsId", new JsonArray().add(group));
        }
        ok(Api.post("security/user/admin", Api.root(), u), "Se agregó");
        return one("security/user/admin", "name", name, "{attrs:['id']}").getLong("id");
    }

    @Test
    public void membersKeptInStep() {
        String k = Api.uniq();
        String root = Api.root();
        long a = newUser("ga" + k, null);
        long b = newUser("gb" + k, null);
        long c = newUser("gc" + k, null);
        // a and b are added from the group's side, and a's userGroups then shows g.
        ok(Api.post("security/usergroup", root, group(null, "grupo" + k, a, b)), "Se agregó el grupo de usuarios: <b>grupo" + k + "</b>");
        long g = one("security/usergroup", "nombre", "grupo" + k, "{attrs:['id']}").getLong("id");
        assertEquals(Set.of(a, b), members(g));
        assertEquals(Set.of(g), groups(a));

        // The update replaces the members: a leaves, c joins, and a's userGroups becomes empty.
        ok(Api.put("security/usergroup", root, group(g, "grupo2" + k, b, c)), "Se modificó el grupo de usuarios: <b>grupo2" + k + "</b>");
        assertEquals(Set.of(b, c), members(g));
        assertEquals(Set.of(), groups(a));
        assertEquals(Set.of(g), groups(c));

        // through the user administration: the group's side follows
        long d = newUser("gd" + k, g);
        // d joined on creation through userGroupsId.
        assertEquals(Set.of(b, c, d), members(g));
        // An empty userGroupsId takes c out of g.
        ok(Api.put("security/user/admin", root, new JsonObject().put("id", c).put("name", "gc" + k).put("correo", "gc" + k + "@test.com")
                .put("userGroupsId", new JsonArray())), "Se modificó");
        assertEquals(Set.of(b, d), members(g));
        // Removing user d also drops it from the members.
        ok(Api.delete("security/user/admin?id=" + d, root, null), "Se quitó");
        assertEquals(Set.of(b), members(g));

        // Removing the group empties b's userGroups, and the group then reads as null.
        ok(Api.delete("security/usergroup?id=" + g, root, null), "Se quitó el grupo de usuarios: <b>grupo2" + k + "</b>");
        assertEquals(Set.of(), groups(b));
        assertEquals("null", Api.get("security/usergroup?id=" + g, root).body);
    }

    @Test
    public void refusals() {
        String k = Api.uniq();
        String root = Api.root();
        // Both groups are created without members.
        ok(Api.post("security/usergroup", root, group(null, "x" + k)), "Se agregó");
        ok(Api.post("security/usergroup", root, group(null, "y" + k)), "Se agregó");
        long y = one("security/usergroup", "nombre", "y" + k, "{attrs:['id']}").getLong("id");
        // The same nombre clashes both on creation and when renaming y.
        refused(400, "Ya existe un grupo de usuarios con esos datos", Api.post("security/usergroup", root, group(null, "x" + k)));
        refused(400, "Ya existe un grupo de usuarios con esos datos", Api.put("security/usergroup", root, group(y, "x" + k)));
        // An unknown id (-1) is refused for update and for removal alike.
        refused(400, "No se encontró el grupo de usuarios", Api.put("security/usergroup", root, group(-1L, "z" + k)));
        refused(400, "No se encontró el grupo de usuarios", Api.delete("security/usergroup?id=-1", root, null));

        // USERGROUP_LIST can be granted; the writes are not registered permissions, so only root passes
        String t = user("USERGROUP_LIST").getString("token");
        // USERGROUP_LIST alone is enough to list groups.
        assertEquals(200, Api.get("security/usergroup", t).status);
        refused(403, "No puedes realizar la acción solicitada ya que no posees el permiso: <b>USERGROUP_ADD</b>",
                Api.post("security/usergroup", t, group(null, "w" + k)));
        // USER_LIST does not grant the group listing.
        forbidden(Api.get("security/usergroup", user("USER_LIST").getString("token")));
    }
}
