/*
 * Integration tests of the rrhh persona and contacto endpoints, driven through the Api helper with
 * the root token unless a test builds its own user. Helpers build a minimal DNI persona body, read
 * a persona back by document or by id with the FULL jconf, and list contactos by correo. The tests
 * then compare stored rows, the nested direccion, contacto and user, and the refusal messages.
 * Documents and names carry an Api.uniq() part. Several tests check that a refused request leaves
 * no partial row behind.
 */
package com.alsalor.it;

import static com.alsalor.it.Api.ok;
import static com.alsalor.it.Api.refused;
import static com.alsalor.it.Api.root;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

/** Personas (with their direccion, contacto and user), my own persona, the CSV import, contactos. */
public class PersonaTest {

    /**
     * Every persona read-back here uses this jconf. It asks for the persona's scalar fields, the
     * id and rendered text of direccion, the contacto's correo, and the linked user's name, cuit
     * and correo. The assertions on nested objects need these attributes to be present.
     */
    static final String FULL = "{attrs:['id','nombres','apellido','documento','cuit'],direccion:{attrs:['id','direccion']},"
            + "contacto:{attrs:['id','correo']},user:{attrs:['id','name','cuit','correo']}}";

    /**
     * Builds a minimal persona: apellido and tipoDoc are fixed, so only nombres and documento
     * vary. Callers add cuit, direccion, contacto or id with put, which changes and returns this
     * same object.
     */
    static JsonObject persona(String nombres, String doc) {
        return new JsonObject().put("nombres", nombres).put("apellido", "perez").put("tipoDoc", "DNI").put("documento", doc);
    }

    static JsonObject byDoc(String doc) {
        Api.Res r = Api.get("rrhh/persona?tipoDoc=DNI&documento=" + doc + "&jconf=" + Api.q(FULL), root());
        assertEquals(200, r.status, r.body);
        // The server answers the literal body null when no persona matches, and that becomes a
        // Java null instead of being parsed. A non-200 answer fails the test first.
        return "null".equals(r.body) ? null : r.json();
    }

    static JsonObject byId(String path, long id) {
        // The FULL jconf is appended only for paths ending in persona, so contacto reads get that
        // endpoint's default attributes.
        Api.Res r = Api.get(path + "?id=" + id + (path.endsWith("persona") ? "&jconf=" + Api.q(FULL) : ""), root());
        assertEquals(200, r.status, r.body);
        return "null".equals(r.body) ? null : r.json();
    }

    static JsonArray contactos(String correo) {
        // Api.eq builds the filter expression, which then goes through Api.q into the query
        // parameter.
        String q = Api.eq("correo", correo);
        Api.Res r = Api.get("rrhh/contacto?query=" + Api.q(q), root());
        assertEquals(200, r.status, r.body);
        return r.arr();
    }

    /** A user with only PERSONA_ME (one role per run), logged in. */
    static String meUser(String name) {
        // The role name is derived from the user name, so each call creates one new role that
        // holds only PERSONA_ME. The role's id is looked up by that name before the user is
        // created with it, so the role post must succeed first.
        String rol = "me" + name;
        ok(Api.post("security/rol", root(), new JsonObject().put("name", rol).put("permissions", new JsonArray().add("PERSONA_ME"))));
        String q = Api.eq("name", rol);
        long rolId = Api.get("security/rol?query=" + Api.q(q), root()).arr().getJsonObject(0).getLong("id");
        ok(Api.post("security/user/admin", root(), new JsonObject().put("name", name).put("correo", name + "@example.com")
                .put("password", "p1234").put("rolesId", new JsonArray().add(rolId))));
        return Api.token(name + "@example.com", "p1234");
    }

    @Test
    public void personaWithDireccionAndContactoLivesAndDies() {
        // After creation, the read-back checks the stored values. The dotted cuit is stored as
        // digits only, nombres and apellido appear capitalised in the message, and direccion is
        // rendered as calle, altura and localidad.
        String doc = "D" + Api.uniq();
        String mail = doc + "@example.com";
        JsonObject p = persona("juan", doc).put("cuit", "20.123.4").put("fechaNac", "1980-05-01T00:00:00Z")
                .put("direccion", new JsonObject().put("calle", "Colon").put("altura", 12).put("localidadId", 1))
                .put("contacto", new JsonObject().put("correo", mail));
        Api.Res r = Api.post("rrhh/persona", root(), p);
        ok(r);
        assertTrue(r.sms().contains("Juan Perez"), r.body);
        JsonObject got = byDoc(doc);
        assertEquals("201234", got.getString("cuit"));
        assertEquals("Colon 12, Posadas", got.getJsonObject("direccion").getString("direccion"));
        assertEquals(mail, got.getJsonObject("contacto").getString("correo"));
        long id = got.getLong("id");
        long dirId = got.getJsonObject("direccion").getLong("id");
        long conId = got.getJsonObject("contacto").getLong("id");

        // Both the query filter and the free-text search must find the new persona. The search
        // receives the document lower-cased while it was stored with an upper-case D, so the
        // search is expected to ignore case.
        String q = Api.eq("documento", doc);
        assertEquals(id, Api.get("rrhh/persona?query=" + Api.q(q), root()).arr().getJsonObject(0).getLong("id"));
        Api.Res s = Api.get("rrhh/persona/search?texto=" + doc.toLowerCase() + "&pageNumber=1&pageSize=5", root());
        ok(s);
        assertEquals(id, s.json().getJsonArray("list").getJsonObject(0).getLong("id"));

        // A direccion without id replaces the stored one, a missing contacto drops it; both old rows go.
        p.put("id", id).put("direccion", new JsonObject().put("calle", "Mitre").put("localidadId", 9)).remove("contacto");
        ok(Api.put("rrhh/persona", root(), p));
        // A new direccion id confirms that the direccion was replaced rather than edited. Reading
        // the old contacto id back as null confirms that its row was removed, not just unlinked.
        got = byId("rrhh/persona", id);
        assertEquals("Mitre, Oberá", got.getJsonObject("direccion").getString("direccion"));
        assertNotEquals(dirId, got.getJsonObject("direccion").getLong("id"));
        assertNull(got.getValue("contacto"));
        assertNull(byId("rrhh/contacto", conId));

        ok(Api.delete("rrhh/persona?id=" + id, root(), null));
        assertNull(byId("rrhh/persona", id));
        // Deleting the same id a second time is refused with a not-found message instead of
        // succeeding again.
        refused(Api.delete("rrhh/persona?id=" + id, root(), null), "No se encontró la persona");
    }

    @Test
    public void refusedPersonaChangesNothing() {
        String doc = "D" + Api.uniq();
        // This persona's direccion is what the final assertion compares against. Every later
        // request in this test is refused, each for a different reason.
        ok(Api.post("rrhh/persona", root(), persona("ana", doc)
                .put("direccion", new JsonObject().put("calle", "Uno").put("localidadId", 2))));
        JsonObject stored = byDoc(doc);
        String mail = "x" + doc + "@example.com";

        // Empty nombres together with a contacto shows that the contacto is not written when
        // validation fails. The next refusals cover, in turn, a duplicate document, a dash in the
        // document, a malformed correo and a localidadId with no localidad.
        refused(Api.post("rrhh/persona", root(), persona("", "E" + doc).put("contacto", new JsonObject().put("correo", mail))),
                "Debes ingresar los nombres");
        assertTrue(contactos(mail).isEmpty(), "a refused persona leaves no contacto");
        refused(Api.post("rrhh/persona", root(), persona("ana", doc)), "Ya existe una persona en el sistema con el documento");
        refused(Api.post("rrhh/persona", root(), persona("ana", doc + "-1")), "solo puede contener numeros o letras");
        refused(Api.post("rrhh/persona", root(), persona("ana", "F" + doc).put("contacto", new JsonObject().put("correo", "mal"))),
                "no posee el formato adecuado");
        refused(Api.post("rrhh/persona", root(), persona("ana", "G" + doc)
                .put("direccion", new JsonObject().put("calle", "X").put("localidadId", 999))), "No se encontró la localidad");

        String other = "H" + Api.uniq();
        ok(Api.post("rrhh/persona", root(), persona("otro", other)));
        // An update that would give the stored persona another persona's document is refused. The
        // direccion sent with it must not be applied either, as the comparison below checks.
        refused(Api.put("rrhh/persona", root(), persona("ana", other).put("id", stored.getLong("id"))
                .put("direccion", new JsonObject().put("calle", "Dos").put("localidadId", 3))), "Ya existe una persona");
        assertEquals(stored.getJsonObject("direccion"), byDoc(doc).getJsonObject("direccion"));
    }

    @Test
    public void personaWithUserKeepsTheCuitEqual() {
        String u = "pu" + Api.uniq();
        JsonObject body = new JsonObject()
                .put("persona", persona("luis", u).put("cuit", "20111222331"))
                .put("user", new JsonObject().put("name", u).put("correo", u + "@example.com").put("password", "p1234"));
        // The combined endpoint takes persona and user in one body, and the persona's cuit ends up
        // on the user as well.
        ok(Api.post("rrhh/persona/user", root(), body));
        JsonObject got = byDoc(u);
        assertEquals(u, got.getJsonObject("user").getString("name"));
        assertEquals("20111222331", got.getJsonObject("user").getString("cuit"));

        // The update re-sends the same body with both ids added and without the password. The
        // dotted cuit must reach the user as digits only.
        body.getJsonObject("persona").put("id", got.getLong("id")).put("cuit", "20.111.222.339");
        body.getJsonObject("user").put("id", got.getJsonObject("user").getLong("id")).remove("password");
        ok(Api.put("rrhh/persona/user", root(), body));
        assertEquals("20111222339", byDoc(u).getJsonObject("user").getString("cuit"));

        // The user is refused after the persona was written: nothing stays.
        String v = "pv" + Api.uniq();
        // The user name u is already taken, so the user part fails. The null read-back of document
        // v shows that the persona written in the same request was not kept.
        refused(Api.post("rrhh/persona/user", root(), new JsonObject().put("persona", persona("eva", v))
                .put("user", new JsonObject().put("name", u).put("correo", v + "@example.com").put("password", "p1234"))),
                "Ya existe un usuario con el nombre");
        assertNull(byDoc(v));
    }

    @Test
    public void myOwnPersona() {
        String u = "me" + Api.uniq();
        String t = meUser(u);
        // Without a token the answer carries the login message. With a token but no linked
        // persona, the body is the literal null.
        Api.Res anon = Api.get("rrhh/persona/me", null);
        assertEquals("Debe iniciar sesión", anon.sms(), anon.body);
        assertEquals("null", Api.get("rrhh/persona/me", t).body);

        // A PUT without id creates the persona, links it to the caller and copies the cuit onto
        // the user. A later PUT with the id updates it. A PUT without id after the link exists is
        // refused.
        ok(Api.put("rrhh/persona/me", t, persona("yo", u).put("cuit", "20333444551")));
        JsonObject mine = Api.get("rrhh/persona/me?jconf=" + Api.q(FULL), t).json();
        long id = mine.getLong("id");
        JsonObject stored = byId("rrhh/persona", id);
        assertEquals(u, stored.getJsonObject("user").getString("name"));
        assertEquals("20333444551", stored.getJsonObject("user").getString("cuit"));

        Api.Res r = Api.put("rrhh/persona/me", t, persona("yo", u).put("id", id).put("apellido", "nuevo").put("cuit", "20333444559"));
        ok(r);
        assertTrue(r.sms().contains("Yo Nuevo"), r.body);
        assertEquals("Nuevo", Api.get("rrhh/persona/me?jconf=" + Api.q(FULL), t).json().getString("apellido"));
        assertEquals("20333444559", byId("rrhh/persona", id).getJsonObject("user").getString("cuit"));
        refused(Api.put("rrhh/persona/me", t, persona("yo", u)), "ya posse una persona asociada");

        // A second user claims a persona nobody owns, but not an owned one.
        String w = "mf" + Api.uniq();
        String t2 = meUser(w);
        // A second user may link an existing persona by id only when no user owns it. The first
        // user's persona is refused. The unowned one is accepted and then becomes that user's
        // persona/me.
        refused(Api.put("rrhh/persona/me", t2, persona("yo", u).put("id", id)), "ya posee otro usuario");
        ok(Api.post("rrhh/persona", root(), persona("libre", w)));
        long free = byDoc(w).getLong("id");
        ok(Api.put("rrhh/persona/me", t2, persona("libre", w).put("id", free)));
        assertEquals(w, byId("rrhh/persona", free).getJsonObject("user").getString("name"));
        assertEquals(free, Api.get("rrhh/persona/me", t2).json().getLong("id"));
    }

    @Test
    public void withoutThePermissionTheUserIsRefused() {
        String u = "np" + Api.uniq();
        // The user is created without rolesId, so it holds no permissions. The 403 message is
        // expected to contain the label of the listing permission.
        ok(Api.post("security/user/admin", root(), new JsonObject().put("name", u).put("correo", u + "@example.com").put("password", "p1234")));
        String t = Api.token(u + "@example.com", "p1234");
        Api.Res r = Api.get("rrhh/persona", t);
        assertEquals(403, r.status, r.body);
        assertTrue(r.sms().contains("Listar personas"), r.body);
        assertEquals(403, Api.put("rrhh/persona/me", t, persona("x", u)).status);
        assertEquals(403, Api.post("rrhh/persona", t, persona("x", u)).status);
    }

    @Test
    public void importCountsTheRowsAndTellsTheRefused() {
        String d = "I" + Api.uniq();
        // There are five rows after the header. Maria is complete, with a day-first date. Pedro
        // has only five columns, tipoDoc XX and an ISO date, yet still imports. Otra repeats
        // maria's document, the fourth row has empty nombres, and rosa has a malformed correo.
        // That gives 2 imported and 3 errors, reported in row order.
        String csv = "nombres,apellido,tipoDoc,documento,fechaNac,sexo,estadoCivil,correo,tel1,tel2,cp,barrio,calle,altura\n"
                + "maria,lopez,DNI," + d + "1,01/02/1990,F,,m" + d + "@example.com,111,,3300,Centro,Colon,12\n"
                + "pedro,ruiz,XX," + d + "2,1985-03-04\n"
                + "otra,lopez,DNI," + d + "1,\n"
                + ",sosa,DNI," + d + "3,\n"
                + "rosa,vega,DNI," + d + "4,,,,no-es-correo\n";
        // The upload goes as a multipart form whose file field is named file.
        Api.Res r = Api.multipart("POST", "rrhh/persona/importar", root(), "file", "p.csv", "text/csv", csv);
        ok(r);
        assertEquals(2, r.json().getInteger("registrosImportados"), r.body);
        JsonArray err = r.json().getJsonArray("errores");
        assertEquals(3, err.size(), r.body);
        assertTrue(err.getJsonObject(0).getString("message").contains("Ya existe una persona"), r.body);
        assertTrue(err.getJsonObject(1).getString("message").contains("Debes ingresar los nombres"), r.body);
        assertTrue(err.getJsonObject(2).getString("message").contains("formato adecuado"), r.body);
        JsonObject maria = byDoc(d + "1");
        assertEquals("m" + d + "@example.com", maria.getJsonObject("contacto").getString("correo"));
        assertTrue(maria.getJsonObject("direccion").getString("direccion").contains("Colon 12"), maria.encode());
        assertEquals("Pedro", byDoc(d + "2").getString("nombres"));
    }

    @Test
    public void contactos() {
        String u = "c" + Api.uniq();
        // The correo is sent with spaces around it but is found afterwards by the bare value, so
        // the server is expected to trim it before validating and storing.
        Api.Res r = Api.post("rrhh/contacto", root(), new JsonObject().put("correo", " " + u + "@example.com ").put("tel1", "555"));
        ok(r);
        JsonObject c = contactos(u + "@example.com").getJsonObject(0);
        long id = c.getLong("id");
        refused(Api.post("rrhh/contacto", root(), new JsonObject().put("correo", u + "-at-example")), "no posee el formato adecuado");
        // With ignoreInvalidCorreo, a contacto with a malformed correo is still saved, with its
        // correo left null. The row is found again through its unique tel1.
        ok(Api.post("rrhh/contacto", root(), new JsonObject().put("correo", u + "-at").put("tel1", u).put("ignoreInvalidCorreo", true)));
        String q = Api.eq("tel1", u);
        assertNull(Api.get("rrhh/contacto?query=" + Api.q(q), root()).arr().getJsonObject(0).getValue("correo"));

        ok(Api.put("rrhh/contacto", root(), new JsonObject().put("id", id).put("correo", "n" + u + "@example.com").put("tel2", "9")));
        assertEquals("9", byId("rrhh/contacto", id).getString("tel2"));
        // A refused update leaves the earlier correo in place.
        refused(Api.put("rrhh/contacto", root(), new JsonObject().put("id", id).put("correo", "bad@")), "formato adecuado");
        assertEquals("n" + u + "@example.com", byId("rrhh/contacto", id).getString("correo"));

        ok(Api.delete("rrhh/contacto?id=" + id, root(), null));
        // A second delete of the same contacto is refused as not found.
        refused(Api.delete("rrhh/contacto?id=" + id, root(), null), "No se encontró el contacto");
    }
}
