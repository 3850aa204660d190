/*
 * Integration tests that drive the address endpoints over HTTP as root through the Api helper,
 * checking both accepted calls and the refusal messages. Each test builds its own país named with
 * Api.uniq, creates children under it, and deletes bottom-up, since the server refuses to delete a
 * parent that still has children. The id helper finds a row by an equality filter on nombre and
 * asserts exactly one match, so names looked up with it must be distinct. The last test edits the
 * address of a persona and checks that its formatted text survives the asynchronous rebuild a país
 * update starts.
 */
package com.alsalor.it;

import static com.alsalor.it.Api.ok;
import static com.alsalor.it.Api.refused;
import static com.alsalor.it.Api.root;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

/** Países, provincias, departamentos and localidades, and the stored addresses. */
public class DireccionTest {

    /** Id of the only row of path whose nombre is given. */
    static long id(String path, String nombre) {
        // Filters the list endpoint by nombre equal to the given name; if the assertion fails, its
        // message is the raw response body.
        Api.Res r = Api.get(path + "?query=" + Api.q(Api.eq("nombre", nombre)), root());
        assertEquals(1, r.arr().size(), r.body);
        return r.arr().getJsonObject(0).getLong("id");
    }

    /**
     * Body with only nombre; callers chain put for ids because Vert.x JsonObject.put returns the
     * same object.
     */
    static JsonObject named(String nombre) {
        return new JsonObject().put("nombre", nombre);
    }

    @Test
    public void paisesAndProvincias() {
        // The unique suffix keeps the duplicate check on the next post limited to the row this run
        // just created.
        String n = "P" + Api.uniq();
        ok(Api.post("direccion/pais", root(), named(n)));
        refused(Api.post("direccion/pais", root(), named(n)), "Ya existe un país");
        refused(Api.post("direccion/pais", root(), named("")), "Debe ingresar el nombre del país");
        // 256 characters is one past the 255 limit the message names.
        refused(Api.post("direccion/pais", root(), named("x".repeat(256))), "no puede ser superior a 255");
        long pais = id("direccion/pais", n);
        ok(Api.post("direccion/pais", root(), named(n + "b")));
        long otro = id("direccion/pais", n + "b");
        refused(Api.put("direccion/pais", root(), named(n).put("id", otro)), "Ya existe un país");
        ok(Api.put("direccion/pais", root(), named(n + "b").put("id", otro)));
        ok(Api.put("direccion/pais", root(), named(n + "c").put("id", otro)));
        assertEquals(n + "c", Api.get("direccion/pais?id=" + otro, root()).json().getString("nombre"));

        // 999999 is expected to match no país, so the provincia is refused before any name check.
        refused(Api.post("direccion/provincia", root(), named("Itapúa").put("paisId", 999999)), "No se encontró el país");
        ok(Api.post("direccion/provincia", root(), named("Misiones").put("paisId", pais)));
        refused(Api.post("direccion/provincia", root(), named("Misiones").put("paisId", pais)), "Ya existe una provincia");
        // The same provincia name under a different país is accepted, so the uniqueness check
        // covers only siblings of one país.
        ok(Api.post("direccion/provincia", root(), named("Misiones").put("paisId", otro)));
        // jconf limits the returned attributes; only one provincia exists under pais at this
        // point, so index 0 is Misiones.
        JsonArray provs = Api.get("direccion/provincia?paisId=" + pais + "&jconf=" + Api.q("{attrs:['id','nombre']}"), root()).arr();
        assertEquals(1, provs.size());
        long prov = provs.getJsonObject(0).getLong("id");
        // saved under its own name: no duplicate of itself
        ok(Api.put("direccion/provincia", root(), named("Misiones").put("id", prov).put("externalId", "P-9")));
        ok(Api.put("direccion/provincia", root(), named("Misiones N").put("id", prov)));
        // The nested jconf returns pais.id, which shows that the rename kept the provincia
        // attached to its país.
        JsonObject p = Api.get("direccion/provincia?id=" + prov + "&jconf=" + Api.q("{attrs:['nombre'],pais:{attrs:['id']}}"), root()).json();
        assertEquals("Misiones N", p.getString("nombre"));
        assertEquals(pais, p.getJsonObject("pais").getLong("id"));

        ok(Api.post("direccion/departamento", root(), named("Capital").put("provinciaId", prov)));
        long dep = Api.get("direccion/departamento?provinciaId=" + prov, root()).arr().getJsonObject(0).getLong("id");
        // Both deletes are refused while a child row exists: the provincia still has Capital, and
        // pais still has the provincia.
        refused(Api.delete("direccion/provincia?id=" + prov, root(), null), "posee departamentos");
        refused(Api.delete("direccion/pais", root(), new JsonObject().put("ids", new JsonArray().add(pais))), "tiene provincias");
        // Teardown goes departamento, then each provincia, so that both países are empty before
        // the bulk delete.
        ok(Api.delete("direccion/departamento?id=" + dep, root(), null));
        ok(Api.delete("direccion/provincia?id=" + prov, root(), null));
        long prov2 = Api.get("direccion/provincia?paisId=" + otro, root()).arr().getJsonObject(0).getLong("id");
        ok(Api.delete("direccion/provincia?id=" + prov2, root(), null));
        // Deletes several países at once through an ids array in the body.
        Api.Res r = Api.delete("direccion/pais", root(), new JsonObject().put("ids", new JsonArray().add(pais).add(otro)));
        ok(r);
        assertEquals(0, Api.get("direccion/pais?query=" + Api.q(Api.eq("id", pais)), root()).arr().size());
        // A second delete of an id that is already gone is refused as not found.
        refused(Api.delete("direccion/pais", root(), new JsonObject().put("ids", new JsonArray().add(otro))), "No se encontró el país");
    }

    @Test
    public void departamentosAndLocalidades() {
        String n = "Q" + Api.uniq();
        ok(Api.post("direccion/pais", root(), named(n)));
        ok(Api.post("direccion/provincia", root(), named(n).put("paisId", id("direccion/pais", n))));
        long prov = id("direccion/provincia", n);
        // -1 matches no provincia, so creation is refused.
        refused(Api.post("direccion/departamento", root(), named(n).put("provinciaId", -1)), "No se encontró la provincia");
        for (String d : new String[]{n + "a", n + "b", n + "c"}) {
            ok(Api.post("direccion/departamento", root(), named(d).put("provinciaId", prov)));
        }
        refused(Api.post("direccion/departamento", root(), named(n + "a").put("provinciaId", prov)), "Ya existe un departamento");
        long dep = id("direccion/departamento", n + "a");
        assertEquals(3, Api.get("direccion/departamento?provinciaId=" + prov, root()).arr().size());
        assertEquals(n + "a", Api.get("direccion/departamento?id=" + dep, root()).json().getString("nombre"));
        // Filter on provincia.id, sort by nombre descending, page 1 of size 2; with the three
        // departamentos this gives count 3, pages ceil(3/2) = 2, and n+"c" first because it sorts
        // highest.
        String page = "{\"filters\":[{\"field\":\"provincia.id\",\"op\":\"eq\",\"value\":" + prov + "}],"
                + "\"orders\":[{\"field\":\"nombre\",\"dir\":\"desc\"}],\"pagination\":{\"pageNumber\":1,\"pageSize\":2}}";
        JsonObject pg = Api.get("direccion/departamento?query=" + Api.q(page), root()).json();
        assertEquals(3, pg.getInteger("count"));
        assertEquals(2, pg.getInteger("pages"));
        assertEquals(n + "c", pg.getJsonArray("list").getJsonObject(0).getString("nombre"));
        refused(Api.put("direccion/departamento", root(), named(n + "b").put("id", dep)), "Ya existe un departamento");
        ok(Api.put("direccion/departamento", root(), named(n + "a").put("id", dep)));
        ok(Api.put("direccion/departamento", root(), named(n + "d").put("id", dep)));

        ok(Api.post("direccion/localidad", root(), named("Posadas").put("codigo", "3300").put("departamentoId", dep)));
        refused(Api.post("direccion/localidad", root(), named("Posadas").put("codigo", "3300").put("departamentoId", dep)),
                "Ya existe una <b>localidad</b> de nombre: <b>Posadas</b>");
        refused(Api.post("direccion/localidad", root(), named("").put("codigo", "3301").put("departamentoId", dep)),
                "Ingrese el nombre de la localidad");
        ok(Api.post("direccion/localidad", root(), named("Garupá").put("codigo", "3304").put("departamentoId", dep)));
        JsonArray locs = Api.get("direccion/localidad?departamentoId=" + dep, root()).arr();
        assertEquals("Garupá", locs.getJsonObject(0).getString("nombre"));
        long loc = locs.getJsonObject(0).getLong("id");
        // Only the código changes: the localidad is no duplicate of itself.
        ok(Api.put("direccion/localidad", root(), named("Garupá").put("codigo", "3305").put("id", loc)));
        assertEquals("3305", Api.get("direccion/localidad?id=" + loc, root()).json().getString("codigo"));
        // Renaming Garupá to Posadas collides with the other localidad in the same departamento.
        refused(Api.put("direccion/localidad", root(), named("Posadas").put("codigo", "3305").put("id", loc)), "Ya existe");

        // The departamento is refused while its localidades exist, so both are deleted before it.
        refused(Api.delete("direccion/departamento?id=" + dep, root(), null), "posee localidades");
        ok(Api.delete("direccion/localidad?id=" + loc, root(), null));
        ok(Api.delete("direccion/localidad?id=" + locs.getJsonObject(1).getLong("id"), root(), null));
        ok(Api.delete("direccion/departamento?id=" + dep, root(), null));
    }

    @Test
    public void direccionTakesAKnownLocalidad() {
        // Unique document number so the GET by tipoDoc and documento finds only this persona.
        String doc = "R" + Api.uniq();
        // The nested direccion refers to localidadId 1, which must already exist in the database.
        ok(Api.post("rrhh/persona", root(), new JsonObject().put("nombres", "a").put("apellido", "b").put("tipoDoc", "DNI")
                .put("documento", doc).put("direccion", new JsonObject().put("calle", "Colon").put("localidadId", 1))));
        String jconf = Api.q("{attrs:['id'],direccion:{attrs:['id','direccion','localidadId']}}");
        String get = "rrhh/persona?tipoDoc=DNI&documento=" + doc + "&jconf=" + jconf;
        long dir = Api.get(get, root()).json().getJsonObject("direccion").getLong("id");

        ok(Api.put("direccion", root(), new JsonObject().put("id", dir).put("calle", "Mitre").put("altura", 55)
                .put("piso", 2).put("depto", "B").put("localidadId", 3)));
        assertEquals("Mitre 55, Piso 2, Depto B, Candelaria", Api.get(get, root()).json().getJsonObject("direccion").getString("direccion"));
        refused(Api.put("direccion", root(), new JsonObject().put("id", dir).put("calle", "X").put("localidadId", 999)),
                "No se encontró la localidad");
        // An unknown direccion id is refused; calle alone is enough to reach that check.
        refused(Api.put("direccion", root(), new JsonObject().put("id", -1).put("calle", "X")), "No se encontró la dirección");

        // A país update rebuilds every stored address text (asynchronously); this one stays whole.
        String n = "S" + Api.uniq();
        ok(Api.post("direccion/pais", root(), named(n)));
        ok(Api.put("direccion/pais", root(), named(n + "x").put("id", id("direccion/pais", n))));
        // A one-second wait gives the asynchronous rebuild time to finish; an interrupt restores
        // the thread's flag and goes on to the checks.
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        JsonObject d = Api.get(get, root()).json().getJsonObject("direccion");
        // Text and localidadId are checked after the rebuild, so a rebuild that dropped parts of
        // the address would fail here.
        assertEquals("Mitre 55, Piso 2, Depto B, Candelaria", d.getString("direccion"));
        assertEquals(3, d.getInteger("localidadId"));
    }
}
