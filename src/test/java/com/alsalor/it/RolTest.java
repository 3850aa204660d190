/*
 * Integration tests of the security/rol endpoints, using the helpers shared from UserAdminTest.
 * The first test walks one role through create, rename with new permissions, assignment to a user
 * and delete. It checks that deleting the role empties that user's roles. The second test covers
 * the refusals: empty or null permissions, duplicate names, granting permissions the caller lacks,
 * deleting the caller's own role, and 403 for a caller without the role permissions.
 */
package com.alsalor.it;

import static com.alsalor.it.UserAdminTest.forbidden;
import static com.alsalor.it.UserAdminTest.ok;
import static com.alsalor.it.UserAdminTest.one;
import static com.alsalor.it.UserAdminTest.refused;
import static com.alsalor.it.UserAdminTest.rol;
import static com.alsalor.it.UserAdminTest.user;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** Roles: security/rol (ROL_LIST, ROL_ADD, ROL_UPD, ROL_REM) and the rules of RolCont. */
public class RolTest {

    static final String ROL_JCONF = "{attrs:['id','name','permissions']}";

    /**
     * Builds the role body. With no perms the permissions array is empty, and the server refuses
     * that just as it refuses a null array.
     */
    static JsonObject rolTran(Long id, String name, String... perms) {
        return new JsonObject().put("id", id).put("name", name).put("permissions", new JsonArray(List.of(perms)));
    }

    static Set<Object> perms(JsonObject rol) {
        // Returns a set, so the order in which the server lists permissions does not matter.
        return rol.getJsonArray("permissions").stream().collect(Collectors.toSet());
    }

    @Test
    public void administerRoles() {
        String k = Api.uniq();
        String root = Api.root();
        ok(Api.post("security/rol", root, rolTran(null, "rol" + k, "USER_LIST", "ROL_LIST")), "Se agregó el rol rol" + k);
        JsonObject r = one("security/rol", "name", "rol" + k, ROL_JCONF);
        assertEquals(Set.of("USER_LIST", "ROL_LIST"), perms(r));
        long id = r.getLong("id");

        ok(Api.put("security/rol", root, rolTran(id, "rol2" + k, "USER_SEARCH")), "Se modificó el rol rol2" + k);
        assertEquals(Set.of("USER_SEARCH"), perms(one("security/rol", "id", id, ROL_JCONF)));

        // a user holding the role gets its permissions; removing the role takes it from the user
        JsonObject u = new JsonObject().put("name", "h" + k).put("correo", "h" + k + "@test.com").put("password", "x")
                .put("rolesId", new JsonArray().add(id));
        ok(Api.post("security/user/admin", root, u), "Se agregó");
        String t = Api.token("h" + k + "@test.com", "x");
        // The role now holds only USER_SEARCH, so a 200 on user search shows that the user
        // received the role's permissions.
        assertEquals(200, Api.get("security/user/search?texto=" + k, t).status);
        ok(Api.delete("security/rol?id=" + id, root, null), "Se quitó el rol rol2" + k);
        assertEquals("null", Api.get("security/rol?id=" + id, root).body);
        assertTrue(one("security/user/admin", "name", "h" + k, "{attrs:['id'],roles:{attrs:['id']}}").getJsonArray("roles").isEmpty());
        // Deleting an id that is already gone answers 400 with a not-found message.
        refused(400, "No se encontró el rol", Api.delete("security/rol?id=" + id, root, null));
    }

    @Test
    public void rulesOfRoles() {
        String k = Api.uniq();
        String root = Api.root();
        refused(400, "Debe asignar permisos al rol", Api.post("security/rol", root, rolTran(null, "v" + k)));
        refused(400, "Debe asignar permisos al rol", Api.post("security/rol", root, new JsonObject().put("name", "v" + k).putNull("permissions")));
        long other = rol("o" + k, "USER_LIST");
        refused(400, "Ya existe un rol con esos datos", Api.post("security/rol", root, rolTran(null, "o" + k, "USER_LIST")));

        JsonObject manager = user("ROL_LIST", "ROL_ADD", "ROL_UPD", "ROL_REM", "USER_LIST");
        String t = manager.getString("token");
        // The user helper answers the created user with its rolesId. The first entry is used below
        // as the caller's own role.
        long own = manager.getJsonArray("rolesId").getLong(0);
        // a user can't grant a permission he lacks, on create nor on update
        refused(400, "No puedes asignar permisos que no posees.", Api.post("security/rol", t, rolTran(null, "g" + k, "ROL_LIST", "USER_ADD")));
        ok(Api.post("security/rol", t, rolTran(null, "g" + k, "ROL_LIST", "USER_LIST")), "Se agregó");
        long mine = one("security/rol", "name", "g" + k, "{attrs:['id']}").getLong("id");
        refused(400, "No puedes asignar permisos que no posees.", Api.put("security/rol", t, rolTran(mine, "g" + k, "USER_ADD")));
        // Renaming onto another role's name is refused as a duplicate on update as well.
        refused(400, "Ya existe un rol con esos datos", Api.put("security/rol", t, rolTran(mine, "o" + k, "ROL_LIST")));
        ok(Api.put("security/rol", t, rolTran(mine, "g" + k, "ROL_LIST")), "Se modificó");
        // nor delete his own role
        refused(400, "No puedes eliminar tu propio rol.", Api.delete("security/rol?id=" + own, t, null));
        ok(Api.delete("security/rol?id=" + mine, t, null), "Se quitó");
        // The caller can still delete a role it does not hold, even one created by root.
        ok(Api.delete("security/rol?id=" + other, t, null), "Se quitó");

        JsonObject none = user("USER_LIST");
        forbidden(Api.get("security/rol", none.getString("token")));
        forbidden(Api.post("security/rol", none.getString("token"), rolTran(null, "n" + k, "USER_LIST")));
        forbidden(Api.delete("security/rol?id=" + own, none.getString("token"), null));
    }
}
