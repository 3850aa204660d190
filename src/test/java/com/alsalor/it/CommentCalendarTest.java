/*
 * Integration tests for comments attached to any record id and for calendars with their events,
 * both of which carry attachment lists of stored content. Comments are sent as plain JSON, with
 * each file either inlined as bytes or pointed to by a temporary upload id. Events are sent as
 * multipart requests: the data part holds the JSON, and the FILE parts fill the empty entries of
 * its attachment list. Reads use jconf projections so nested lists come back. ContenidoTest's
 * contenido and res helpers then confirm that a dropped attachment loses both its row and its
 * stored file.
 */
package com.alsalor.it;

import static com.alsalor.it.ContenidoTest.contenido;
import static com.alsalor.it.ContenidoTest.res;
import static com.alsalor.it.ContenidoTest.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.junit.jupiter.api.Test;

/** Comments on any record, with attachments, and calendars with their events. */
public class CommentCalendarTest {

    /**
     * Projection for comment reads: the comment's own fields plus its attachment list, with the
     * id, name and size of each file.
     */
    static final String COMMENT_JCONF = "{attrs:['id','comment','commentedId'],"
            + "attachments:{attrs:['id','portadaId'],contenidos:{attrs:['id','name','size']}}}";
    /**
     * Projection for event reads, including the calendar reference and the attachment list.
     */
    static final String EVENT_JCONF = "{attrs:['id','nombre','inicio'],calendar:{attrs:['id']},"
            + "adjuntos:{attrs:['id'],contenidos:{attrs:['id','name']}}}";

    /**
     * An inline file for a comment. Its content is a JSON array of the UTF-8 bytes as Java byte
     * values, so any byte above 127 would show as a negative number.
     */
    static JsonObject file(String name, String content) {
        JsonArray bytes = new JsonArray();
        for (byte b : text(content)) {
            bytes.add(b);
        }
        return new JsonObject().put("name", name).put("contentType", "text/plain").put("content", bytes);
    }

    /**
     * Reads the comments on one record id with root's token and sorts them by id, so index 0 is
     * the one created first whatever order the service uses.
     */
    static JsonArray mine(long commentedId) {
        Api.Res r = Api.get("commentplain/mycomments?id=" + commentedId + "&jconf=" + Api.q(COMMENT_JCONF), Api.root());
        assertEquals(200, r.status, r.body);
        JsonArray sorted = new JsonArray();
        r.arr().stream().map(o -> (JsonObject) o).sorted(java.util.Comparator.comparing(o -> o.getLong("id"))).forEach(sorted::add);
        return sorted;
    }

    /**
     * Query parameter for an eq filter, ready to append after ? or &.
     */
    static String byName(String field, Object value) {
        return "query=" + Api.q(Api.eq(field, value));
    }

    @Test
    public void commentsKeepTheirAttachments() {
        // A commentedId far above ordinary ids that changes on every run, so mine sees only the
        // comments made here. For example, a remainder of 5 gives 700000000005.
        long target = 700_000_000_000L + System.nanoTime() % 1_000_000_000L;
        Api.Res plain = Api.post("commentplain", Api.root(), new JsonObject().put("comment", "sin adjuntos").put("commentedId", target));
        assertEquals(200, plain.status, plain.body);
        JsonObject body = new JsonObject().put("comment", "con adjunto").put("commentedId", target)
                .put("attachments", new JsonObject().put("contenidos", new JsonArray().add(file("hola.txt", "hola"))));
        assertEquals(200, Api.post("commentplain", Api.root(), body).status);

        JsonArray list = mine(target);
        assertEquals(2, list.size(), list.encode());
        JsonObject first = list.getJsonObject(0);
        JsonObject second = list.getJsonObject(1);
        // The comment sent without attachments comes back with none at all, not an empty list.
        assertNull(first.getValue("attachments"));
        JsonObject att = second.getJsonObject("attachments");
        JsonObject hola = att.getJsonArray("contenidos").getJsonObject(0);
        // The stored name drops the .txt extension, and size counts the four bytes of the content.
        assertEquals("hola", hola.getString("name"));
        assertEquals(4, hola.getLong("size"));
        // With a single file, the list's cover id points at that file.
        assertEquals(hola.getLong("id"), att.getLong("portadaId"));
        // The general listing, filtered by commentedId, also finds both comments.
        String listed = Api.get("commentplain?" + byName("commentedId", target) + "&jconf=" + Api.q("{attrs:['id']}"), Api.root()).body;
        assertEquals(2, new JsonArray(listed).size());

        // attachments added to a comment that had none, and a list that gains and loses a file
        Api.Res put = Api.put("commentplain", Api.root(), new JsonObject().put("id", first.getLong("id")).put("comment", "editado")
                .put("commentedId", target).put("attachments", new JsonObject().put("contenidos", new JsonArray().add(file("b.txt", "b")))));
        assertEquals(200, put.status, put.body);
        // Sending the list's existing id with only c.txt in it replaces the list's files, so the
        // first file's content row is gone afterwards.
        assertEquals(200, Api.put("commentplain", Api.root(), new JsonObject().put("id", second.getLong("id")).put("comment", "con otro")
                .put("commentedId", target).put("attachments", new JsonObject().put("id", att.getLong("id"))
                .put("contenidos", new JsonArray().add(file("c.txt", "cc"))))).status);
        list = mine(target);
        assertEquals("editado", list.getJsonObject(0).getString("comment"));
        assertEquals("b", list.getJsonObject(0).getJsonObject("attachments").getJsonArray("contenidos").getJsonObject(0).getString("name"));
        JsonArray now = list.getJsonObject(1).getJsonObject("attachments").getJsonArray("contenidos");
        assertEquals(1, now.size());
        assertEquals("c", now.getJsonObject(0).getString("name"));
        assertNull(contenido(hola.getLong("id")));

        // Keeps c's id before the comment is deleted, to check that its row and its stored file go
        // along with it.
        long c = now.getJsonObject(0).getLong("id");
        assertEquals(200, Api.delete("commentplain?id=" + second.getLong("id"), Api.root(), null).status);
        assertEquals(1, mine(target).size());
        assertNull(contenido(c));
        assertFalse(res(c).exists());
    }

    @Test
    public void temporaryUploadIsAttachedByTempId() {
        // A temporary upload returns its id, which is used below as tempId instead of inline
        // bytes.
        Api.Res tmp = Api.multipart("POST", "contenido/tmp?jconf=" + Api.q("{attrs:['id']}"), Api.root(),
                "file", "acta.csv", "text/csv", text("a;b"));
        assertEquals(200, tmp.status, tmp.body);
        // Another high commentedId that changes per run keeps this test's comments apart from the
        // other tests' comments.
        long target = 710_000_000_000L + System.nanoTime() % 1_000_000_000L;
        JsonObject body = new JsonObject().put("comment", "ver adjunto").put("commentedId", target).put("attachments",
                new JsonObject().put("contenidos", new JsonArray().add(new JsonObject().put("tempId", tmp.json().getLong("id")))));
        assertEquals(200, Api.post("commentplain", Api.root(), body).status);
        long id = mine(target).getJsonObject(0).getJsonObject("attachments").getJsonArray("contenidos").getJsonObject(0).getLong("id");
        // The download needs no token, and its type and file name come from the temporary upload.
        Api.Res file = Api.get("file?id=" + id, null);
        assertEquals("a;b", file.body);
        assertTrue(file.raw.headers().firstValue("Content-Type").orElse("").startsWith("text/csv"));
        assertTrue(file.raw.headers().firstValue("Content-Disposition").orElse("").endsWith("\"acta.csv\""));

        // An unknown tempId makes the whole POST fail with the message checked here.
        body.getJsonObject("attachments").getJsonArray("contenidos").getJsonObject(0).put("tempId", 999999999);
        assertEquals("No se encontró el contenido temporal", Api.post("commentplain", Api.root(), body).sms());
    }

    @Test
    public void commentChecks() {
        // Writing comments and reading them both need a token.
        assertEquals(401, Api.post("commentplain", null, new JsonObject().put("comment", "x").put("commentedId", 1)).status);
        assertEquals(401, Api.get("commentplain/mycomments?id=1", null).status);
        // 5001 characters is one over the limit that the message states.
        Api.Res big = Api.post("commentplain", Api.root(), new JsonObject().put("comment", "x".repeat(5001)).put("commentedId", 1));
        assertEquals(400, big.status, big.body);
        assertEquals("La longitud máxima del comentario es 5000 caracteres", big.sms());
        Api.Res noId = Api.put("commentplain", Api.root(), new JsonObject().put("comment", "x"));
        assertEquals("No se recibió el identificador del commentPlain", noId.sms());
        // Deleting an id that does not exist gives 400.
        assertEquals(400, Api.delete("commentplain?id=999999999", Api.root(), null).status);
    }

    /**
     * Creates a calendar and finds its id back by its unique name, because the POST answer is not
     * read.
     */
    static long calendar(String nombre) {
        Api.Res r = Api.post("calendario", Api.root(), new JsonObject().put("nombre", nombre).put("descripcion", "d"));
        assertEquals(200, r.status, r.body);
        return Api.get("calendario?" + byName("nombre", nombre), Api.root()).arr().getJsonObject(0).getLong("id");
    }

    /**
     * The calendar's event ids, read through a jconf that projects only ids, in the order the
     * service returns them.
     */
    static JsonArray eventIds(long calendar) {
        JsonObject c = Api.get("calendario?id=" + calendar + "&jconf=" + Api.q("{attrs:['id'],eventos:{attrs:['id']}}"), Api.root()).json();
        JsonArray ids = new JsonArray();
        c.getJsonArray("eventos").forEach(e -> ids.add(((JsonObject) e).getLong("id")));
        return ids;
    }

    @Test
    public void calendarsAndTheirEvents() {
        String u = Api.uniq();
        long a = calendar("Cal A " + u);
        long b = calendar("Cal B " + u);
        // A calendar without nombre is refused with a message.
        assertEquals("Ingrese un nombre para el calendario", Api.post("calendario", Api.root(), new JsonObject().put("descripcion", "x")).sms());
        assertEquals(401, Api.get("calendario", null).status);
        // The rename PUT sends only the id and the new name.
        assertEquals(200, Api.put("calendario", Api.root(), new JsonObject().put("id", a).put("nombre", "Cal A2 " + u)).status);
        assertEquals("Cal A2 " + u, Api.get("calendario?id=" + a, Api.root()).json().getString("nombre"));

        // The data part is JSON. Each empty object in adjuntos.contenidos is a slot, and the
        // FILE.adjuntos.contenidos parts fill those slots in order, uno first.
        Api.Res post = Api.multipart("POST", "calendarioevento", Api.root(), "data", null, "application/json",
                "{\"nombre\":\"Ev " + u + "\",\"calendarId\":" + a + ",\"inicio\":\"2030-05-01T10:00:00.000-03:00\","
                + "\"adjuntos\":{\"contenidos\":[{},{}]}}",
                "FILE.adjuntos.contenidos", "uno.txt", "text/plain", text("uno"),
                "FILE.adjuntos.contenidos", "dos.txt", "text/plain", text("dos"));
        assertEquals(200, post.status, post.body);
        JsonObject ev = Api.get("calendarioevento?" + byName("nombre", "Ev " + u) + "&jconf=" + Api.q(EVENT_JCONF), Api.root()).arr().getJsonObject(0);
        long id = ev.getLong("id");
        // inicio comes back as epoch milliseconds. 10:00 at -03:00 is 13:00 UTC on that day, which
        // is 1903870800000.
        assertEquals(1903870800000L, ev.getLong("inicio"));
        assertEquals(a, ev.getJsonObject("calendar").getLong("id"));
        JsonArray adj = ev.getJsonObject("adjuntos").getJsonArray("contenidos");
        assertEquals(2, adj.size());
        // The new event is the only event in calendar A.
        assertEquals(new JsonArray().add(id), eventIds(a));

        // moved to calendar B, keeping "uno" and gaining a file; "dos" goes
        long uno = adj.getJsonObject(0).getLong("id");
        long dos = adj.getJsonObject(1).getLong("id");
        Api.Res put = Api.multipart("PUT", "calendarioevento", Api.root(), "data", null, "application/json",
                "{\"id\":" + id + ",\"nombre\":\"Ev " + u + "\",\"calendarId\":" + b + ",\"adjuntos\":{\"id\":"
                + ev.getJsonObject("adjuntos").getLong("id") + ",\"contenidos\":[{\"id\":" + uno + "},{}]}}",
                "FILE.adjuntos.contenidos", "tres.txt", "text/plain", text("tres"));
        assertEquals(200, put.status, put.body);
        ev = Api.get("calendarioevento?id=" + id + "&jconf=" + Api.q(EVENT_JCONF), Api.root()).json();
        // Changing calendarId moves the event: A's event list becomes empty and B's holds the
        // event.
        assertEquals(b, ev.getJsonObject("calendar").getLong("id"));
        assertEquals(new JsonArray(), eventIds(a));
        assertEquals(new JsonArray().add(id), eventIds(b));
        adj = ev.getJsonObject("adjuntos").getJsonArray("contenidos");
        assertEquals("tres", adj.getJsonObject(1).getString("name"));
        assertNull(contenido(dos));

        // the calendar takes its events and their attachments along
        long tres = adj.getJsonObject(1).getLong("id");
        assertEquals(200, Api.delete("calendario?id=" + b, Api.root(), null).status);
        assertEquals("null", Api.get("calendarioevento?id=" + id, Api.root()).body);
        assertNull(contenido(uno));
        assertFalse(res(tres).exists());
        assertEquals(200, Api.delete("calendario?id=" + a, Api.root(), null).status);
        // A second delete of the same calendar is refused with a message.
        assertEquals("No se encontró el calendario", Api.delete("calendario?id=" + a, Api.root(), null).sms());
    }

    @Test
    public void eventChecksAndLateAttachments() {
        String u = Api.uniq();
        long cal = calendar("Cal E " + u);
        // An event without calendarId, or with an unknown one, is refused, each case with its own
        // message.
        Api.Res noCal = Api.multipart("POST", "calendarioevento", Api.root(), "data", null, "application/json", "{\"nombre\":\"x\"}");
        assertEquals("No se recibió el identificador del calendario", noCal.sms());
        Api.Res badCal = Api.multipart("POST", "calendarioevento", Api.root(), "data", null, "application/json",
                "{\"nombre\":\"x\",\"calendarId\":999999999}");
        assertEquals("No se encontró el calendario", badCal.sms());
        assertEquals(401, Api.get("calendarioevento", null).status);

        // An event created without any adjuntos.
        assertEquals(200, Api.multipart("POST", "calendarioevento", Api.root(), "data", null, "application/json",
                "{\"nombre\":\"E " + u + "\",\"calendarId\":" + cal + "}").status);
        long id = Api.get("calendarioevento?" + byName("nombre", "E " + u), Api.root()).arr().getJsonObject(0).getLong("id");
        // On PUT, an adjuntos object without an id creates the list, and its single slot takes
        // tarde.txt.
        Api.Res put = Api.multipart("PUT", "calendarioevento", Api.root(), "data", null, "application/json",
                "{\"id\":" + id + ",\"nombre\":\"E " + u + "\",\"calendarId\":" + cal + ",\"adjuntos\":{\"contenidos\":[{}]}}",
                "FILE.adjuntos.contenidos", "tarde.txt", "text/plain", text("tarde"));
        assertEquals(200, put.status, put.body);
        JsonObject ev = Api.get("calendarioevento?id=" + id + "&jconf=" + Api.q(EVENT_JCONF), Api.root()).json();
        long tarde = ev.getJsonObject("adjuntos").getJsonArray("contenidos").getJsonObject(0).getLong("id");
        // The late attachment is stored as a file named by its content id.
        assertTrue(res(tarde).isFile());

        // Deleting the event removes it from its calendar and removes its attachment rows; a
        // second delete of the same id gives 400.
        assertEquals(200, Api.delete("calendarioevento?id=" + id, Api.root(), null).status);
        assertEquals(new JsonArray(), eventIds(cal));
        assertNull(contenido(tarde));
        assertEquals(400, Api.delete("calendarioevento?id=" + id, Api.root(), null).status);
        // Cleanup only; the result is not checked.
        Api.delete("calendario?id=" + cal, Api.root(), null);
    }
}
