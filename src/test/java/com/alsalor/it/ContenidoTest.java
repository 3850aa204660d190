/*
 * Integration tests for uploaded content. They cover storing files with their md5, size and search
 * text, and thumbnails written in the background. They also cover downloads with resizing, byte
 * ranges and a placeholder image, file-only and full removal, and temporary uploads kept apart
 * from stored ones. The contenidotest resource is tested too: its cover and file list are filled
 * from multipart FILE parts. The helpers here upload a file and find it back by search text, read
 * one content row through a jconf projection, and find stored files under HOME's resources folder
 * by content id. Background effects are awaited with waitFor or short sleeps.
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Uploaded content, downloads, the file store, temporary uploads and the test resources. */
public class ContenidoTest {

    /**
     * Projection of every content attribute these tests read, including the computed url, the
     * thumbnail and the existence flags.
     */
    static final String ATTRS = "{attrs:['id','name','size','md5','search','exist','url','thumbnail','existthumbnail']}";

    /**
     * A w by h PNG with one colored diagonal, so the image is not uniform. For 64 by 48, x = 63
     * sets the pixel at y = 63 * 48 / 64 = 47.
     */
    static byte[] png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++) {
            img.setRGB(x, x * h / w, 0xff8040);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The digest as hex padded to 32 digits. BigInteger with signum 1 reads the bytes as unsigned,
     * and %032x restores any leading zeros.
     */
    static String md5(byte[] b) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
    }

    /**
     * A stored file is named by its content id, and its thumbnail by the id plus _thumb.png.
     */
    static File res(Object name) {
        return new File(Api.HOME, "resources/" + name);
    }

    /** The "nodisponible" image (copied to the app folder on its first use). */
    static void assertPlaceholder(Api.Res r) throws Exception {
        // The placeholder is recognized by its content type and by matching, byte for byte, the
        // image in HOME's images folder.
        assertEquals("image/png", r.raw.headers().firstValue("Content-Type").orElse(""));
        assertArrayEquals(Files.readAllBytes(new File(Api.HOME, "images/nodisponible.png").toPath()), r.raw.body());
    }

    static void waitFor(BooleanSupplier cond, String what) throws Exception {
        // Up to 75 checks 200 ms apart, about 15 s, and then one last check decides the assertion.
        for (int i = 0; i < 75 && !cond.getAsBoolean(); i++) {
            Thread.sleep(200);
        }
        assertTrue(cond.getAsBoolean(), what);
    }

    /** POST contenido; the id is found back through the search text (the name, lower case). */
    static long upload(String name, String type, byte[] bytes) {
        // The name is sent both as the nombre parameter and as the file part's file name.
        Api.Res r = Api.multipart("POST", "contenido?nombre=" + Api.q(name), Api.root(), "file", name, type, bytes);
        assertEquals(200, r.status, r.body);
        // The search text leaves out the extension, so only what precedes the last dot is
        // searched. The name must be unique for the single-hit check to pass.
        String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
        JsonArray list = Api.get("contenido/search?texto=" + Api.q(base), Api.root()).json().getJsonArray("list");
        assertEquals(1, list.size(), list.encode());
        return list.getJsonObject(0).getLong("id");
    }

    static JsonObject contenido(long id) {
        Api.Res r = Api.get("contenido?id=" + id + "&jconf=" + Api.q(ATTRS), Api.root());
        assertEquals(200, r.status, r.body);
        // The service answers the literal null for an unknown id, and this turns it into a Java
        // null.
        return "null".equals(r.body) ? null : r.json();
    }

    @Test
    public void uploadStoresFileMd5SizeSearchAndThumbnail() throws Exception {
        byte[] img = png(64, 48);
        // A name with an accent, to check that the search text folds it.
        String name = "Fóto" + Api.uniq();
        long id = upload(name + ".png", "image/png", img);

        JsonObject c = contenido(id);
        assertEquals(name, c.getString("name"));
        assertEquals(md5(img), c.getString("md5"));
        assertEquals(img.length, c.getLong("size"));
        // The stored name has no extension, and the search text is lower case with ó turned into
        // o.
        assertEquals(name.toLowerCase().replace("ó", "o"), c.getString("search"));
        assertTrue(c.getBoolean("exist"));
        assertTrue(c.getString("url").endsWith("/app/api/file?id=" + id), c.getString("url"));
        assertTrue(c.getString("thumbnail").endsWith("/app/api/file/thumbnail?id=" + id));
        // The upload is stored byte for byte under its id.
        assertArrayEquals(img, Files.readAllBytes(res(id).toPath()));
        // The thumbnail file and then the existthumbnail flag appear only after the request
        // returns, so the test waits for both.
        waitFor(() -> res(id + "_thumb.png").isFile(), "thumbnail written");
        waitFor(() -> Boolean.TRUE.equals(contenido(id).getBoolean("existthumbnail")), "existthumbnail set");

        Api.Res list = Api.get("contenido?jconf=" + Api.q("{attrs:['id']}"), Api.root());
        assertTrue(list.body.contains("\"id\":" + id), list.body);
        // Fetches the url through Api by dropping a prefix as long as BASE. No token is sent, so
        // downloads need none.
        Api.Res url = Api.get(c.getString("url").substring(Api.BASE.length()), null);
        assertArrayEquals(img, url.raw.body());
        Api.Res thumb = Api.get("file/thumbnail?id=" + id, null);
        assertArrayEquals(Files.readAllBytes(res(id + "_thumb.png").toPath()), thumb.raw.body());
    }

    @Test
    public void replaceThenRemoveFileOnlyThenRow() throws Exception {
        long id = upload("nota" + Api.uniq() + ".txt", "text/plain", text("primera versión"));
        // Root's used space before the replacement, to compare with the value after it.
        long used = usedByRoot();
        byte[] nuevo = text("segunda");
        String name = "otra" + Api.uniq();
        // The PUT replaces the file and renames the row to nombre without its extension; the
        // part's own file name, x.txt, is not the one kept.
        Api.Res put = Api.multipart("PUT", "contenido?id=" + id + "&nombre=" + name + ".txt", Api.root(),
                "file", "x.txt", "text/plain", nuevo);
        assertEquals(200, put.status, put.body);
        Thread.sleep(500); // the failed thumbnail of a text file must not write the old row back
        JsonObject c = contenido(id);
        assertEquals(name, c.getString("name"));
        assertEquals(md5(nuevo), c.getString("md5"));
        assertEquals(nuevo.length, c.getLong("size"));
        // The used space then changes by the size difference. segunda is 7 bytes and primera
        // versión is 16 bytes in UTF-8, since ó takes two, so the used space falls by 9.
        assertArrayEquals(nuevo, Files.readAllBytes(res(id).toPath()));
        // the used space follows the replaced size
        assertEquals(used + nuevo.length - text("primera versión").length, usedByRoot());

        // contenido/fisico removes only the stored file, in the background. The row stays with
        // exist false, and downloads get the placeholder.
        assertEquals(200, Api.delete("contenido/fisico?id=" + id, Api.root(), null).status);
        waitFor(() -> !res(id).exists(), "file removed");
        assertFalse(contenido(id).getBoolean("exist"));
        assertPlaceholder(Api.get("file?id=" + id, null));

        // Deletes the row itself; a second delete finds nothing and is refused.
        assertEquals(200, Api.delete("contenido?id=" + id, Api.root(), null).status);
        assertNull(contenido(id));
        Api.Res again = Api.delete("contenido?id=" + id, Api.root(), null);
        assertEquals(400, again.status);
        assertEquals("No se encontró el contenido", again.sms());
    }

    /**
     * Scans the per-user space listing for the entry with userId 1 and returns its capacidadUsada,
     * or 0 when no such entry is listed.
     */
    static long usedByRoot() {
        for (Object o : Api.get("security/espaciousado", Api.root()).arr()) {
            JsonObject e = (JsonObject) o;
            if (Long.valueOf(1).equals(e.getLong("userId"))) {
                return e.getLong("capacidadUsada");
            }
        }
        return 0;
    }

    @Test
    public void searchIgnoresCaseAndAccents() {
        String u = Api.uniq();
        // Accented capitals in the name must match a query that uses other case and no accents.
        long id = upload("Árbol Ñandú " + u + ".txt", "text/plain", text("x"));
        JsonArray list = Api.get("contenido/search?texto=" + Api.q("ARBOL nandu " + u), Api.root()).json().getJsonArray("list");
        assertEquals(id, list.getJsonObject(0).getLong("id"));
        // A search with no match answers an object with count 0.
        assertEquals(0, Api.get("contenido/search?texto=zz" + u, Api.root()).json().getLong("count"));
        assertEquals(401, Api.get("contenido/search?texto=" + u, null).status);
    }

    @Test
    public void contentChecksNameLoginAndId() throws Exception {
        // A multipart POST without nombre is refused even though its part has a file name.
        Api.Res noName = Api.multipart("POST", "contenido", Api.root(), "file", "a.txt", "text/plain", text("a"));
        assertEquals(400, noName.status);
        assertEquals("Debe ingresar el nombre", noName.sms());
        assertEquals(401, Api.multipart("POST", "contenido?nombre=a.txt", null, "file", "a.txt", "text/plain", text("a")).status);
        assertEquals(401, Api.get("contenido", null).status);
        // A PUT on an unknown id is refused with the not-found message.
        Api.Res unknown = Api.multipart("PUT", "contenido?id=999999999&nombre=a.txt", Api.root(), "file", "a.txt", "text/plain", text("a"));
        assertEquals("No se encontró el contenido", unknown.sms());
        // the file-only removal runs asynchronously, but its permission is checked on the request
        long id = upload("keep" + Api.uniq() + ".txt", "text/plain", text("k"));
        // The sleep gives a background removal time to run if one had started; the file must still
        // exist afterwards.
        assertEquals(401, Api.delete("contenido/fisico?id=" + id, null, null).status);
        Thread.sleep(500);
        assertTrue(res(id).isFile());
    }

    @Test
    public void downloadResizesAndServesRanges() throws Exception {
        byte[] img = png(80, 40);
        long id = upload("rango" + Api.uniq() + ".png", "image/png", img);

        // w=20 scales the 80 by 40 image and keeps its ratio, so the height becomes 40 * 20 / 80 =
        // 10.
        Api.Res small = Api.get("file?id=" + id + "&w=20", null);
        assertEquals(200, small.status);
        BufferedImage read = ImageIO.read(new ByteArrayInputStream(small.raw.body()));
        assertEquals(20, read.getWidth());
        assertEquals(10, read.getHeight());

        // Range bounds are inclusive: bytes=10-29 is 20 bytes, matching copyOfRange(10, 30), and
        // Content-Range states the full length.
        Api.Res part = Api.call("GET", "file?id=" + id, null, null, null, "Range", "bytes=10-29");
        assertEquals(206, part.status, part.body);
        assertEquals("bytes 10-29/" + img.length, part.raw.headers().firstValue("Content-Range").orElse(""));
        assertArrayEquals(Arrays.copyOfRange(img, 10, 30), part.raw.body());
        // An open-ended range runs to the last byte.
        Api.Res tail = Api.call("GET", "file?id=" + id, null, null, null, "Range", "bytes=100-");
        assertEquals(206, tail.status);
        assertArrayEquals(Arrays.copyOfRange(img, 100, img.length), tail.raw.body());

        // A text file gets no thumbnail, so its thumbnail request gets the placeholder. Unknown
        // ids also get the placeholder, for file, thumbnail and list thumbnail alike.
        long txt = upload("sinmini" + Api.uniq() + ".txt", "text/plain", text("t"));
        // The download gives the file name with its extension again, although the stored name
        // lacks it.
        String named = Api.get("file?id=" + txt, null).raw.headers().firstValue("Content-Disposition").orElse("");
        assertTrue(named.endsWith(".txt\""), named);
        assertPlaceholder(Api.get("file/thumbnail?id=" + txt, null));
        assertPlaceholder(Api.get("file/thumbnail?id=999999999", null));
        assertPlaceholder(Api.get("file?id=999999999", null));
        assertPlaceholder(Api.get("contenidolist/thumbnail?id=999999999", null));
    }

    @Test
    public void regenerateThumbnailsAndRemoveUnusedFiles() throws Exception {
        // The test deletes the thumbnail by hand and then asks for regeneration, which needs a
        // token and runs in the background.
        long id = upload("regen" + Api.uniq() + ".png", "image/png", png(30, 30));
        waitFor(() -> res(id + "_thumb.png").isFile(), "thumbnail written");
        assertTrue(res(id + "_thumb.png").delete());
        assertEquals(401, Api.post("file/thumbnail", null, null).status);
        assertEquals(200, Api.post("file/thumbnail", Api.root(), null).status);
        waitFor(() -> res(id + "_thumb.png").isFile(), "thumbnail regenerated");

        // An id far above ordinary ones, different on each run, for files that have no content
        // row. For example, a remainder of 42 gives 900000000042.
        long orphan = 900_000_000_000L + System.nanoTime() % 1_000_000;
        Files.write(res(orphan).toPath(), text("o"));
        Files.write(res(orphan + "_thumb.png").toPath(), text("o"));
        assertEquals(401, Api.delete("file/unused", null, null).status);
        // file/unused deletes stored files and thumbnails that have no row, and keeps those of a
        // real content. The files are checked right after the answer.
        assertEquals(200, Api.delete("file/unused", Api.root(), null).status);
        assertFalse(res(orphan).exists());
        assertFalse(res(orphan + "_thumb.png").exists());
        assertTrue(res(id).isFile());
        assertTrue(res(id + "_thumb.png").isFile());
    }

    @Test
    public void temporaryUploadsLiveApart() throws Exception {
        // Temporary uploads are projected with nombre and extension instead of name.
        String jconf = "&jconf=" + Api.q("{attrs:['id','nombre','extension','size','md5']}");
        String nombre = "tmp" + Api.uniq();
        Api.Res post = Api.multipart("POST", "contenido/tmp?x=1" + jconf, Api.root(), "file", nombre + ".txt", "text/plain", text("temporal"));
        assertEquals(200, post.status, post.body);
        JsonObject t = post.json();
        long id = t.getLong("id");
        assertEquals(nombre, t.getString("nombre"));
        assertEquals("txt", t.getString("extension"));
        assertEquals(md5(text("temporal")), t.getString("md5"));
        // Temporary uploads are written under tmp by id and not into resources.
        File file = new File(Api.HOME, "tmp/" + id);
        assertArrayEquals(text("temporal"), Files.readAllBytes(file.toPath()));
        assertFalse(res(id).exists());

        // Reading temporaries needs no token. Unknown ids in ids are skipped, and query takes the
        // usual filters.
        assertEquals(nombre, Api.get("contenido/tmp?id=" + id + jconf, null).json().getString("nombre"));
        assertEquals(1, Api.get("contenido/tmp?ids=" + id + "&ids=999999999" + jconf, null).arr().size());
        JsonArray byQuery = Api.get("contenido/tmp?query=" + Api.q(Api.eq("nombre", nombre)) + jconf, null).arr();
        assertEquals(1, byQuery.size(), byQuery.encode());

        // The PUT replaces the bytes and takes the extension from the new part's file name: v2 is
        // 2 bytes, and the extension becomes csv.
        Api.Res put = Api.multipart("PUT", "contenido/tmp?id=" + id + jconf, Api.root(), "file", "otro.csv", "text/csv", text("v2"));
        assertEquals(200, put.status, put.body);
        assertEquals(2, put.json().getLong("size"));
        assertEquals("csv", put.json().getString("extension"));
        assertArrayEquals(text("v2"), Files.readAllBytes(file.toPath()));

        // A multipart body holding only the closing delimiter has no file part.
        Api.Res none = Api.call("POST", "contenido/tmp", Api.root(), "multipart/form-data; boundary=b", text("--b--\r\n"));
        assertTrue(none.body.contains("No se recibio el archivo"), none.body);
        assertEquals(401, Api.delete("contenido/tmp?id=" + id, null, null).status);
        // Deleting needs a token and removes the file from tmp; a second delete reports the
        // temporary as missing.
        assertEquals(200, Api.delete("contenido/tmp?id=" + id, Api.root(), null).status);
        assertFalse(file.exists());
        assertEquals("No se encontró el contenido temporal", Api.delete("contenido/tmp?id=" + id, Api.root(), null).sms());
    }

    /**
     * Projection of a contenidotest with its cover and its file list, whose portadaId marks the
     * list's cover.
     */
    static final String TEST_JCONF = "{attrs:['id','nombre'],portada:{attrs:['id','name']},"
            + "contenidos:{attrs:['id','portadaId'],contenidos:{attrs:['id','name']}}}";

    @Test
    public void contenidoTestKeepsCoverAndFileList() throws Exception {
        String nombre = "ct" + Api.uniq();
        // The data part has an empty portada slot and two empty list slots. FILE.portada fills the
        // cover, and the two FILE.contenidos.contenidos parts fill the list in order.
        Api.Res post = Api.multipart("POST", "contenidotest", Api.root(),
                "data", null, "application/json", "{\"nombre\":\"" + nombre + "\",\"portada\":{},\"contenidos\":{\"contenidos\":[{},{}]}}",
                "FILE.portada", "tapa.txt", "text/plain", text("tapa"),
                "FILE.contenidos.contenidos", "uno.png", "image/png", png(20, 20),
                "FILE.contenidos.contenidos", "dos.txt", "text/plain", text("dos"));
        assertEquals(200, post.status, post.body);
        JsonObject ct = Api.get("contenidotest?query=" + Api.q(Api.eq("nombre", nombre)) + "&jconf=" + Api.q(TEST_JCONF), null).arr().getJsonObject(0);
        long id = ct.getLong("id");
        long tapa = ct.getJsonObject("portada").getLong("id");
        JsonObject list = ct.getJsonObject("contenidos");
        JsonArray files = list.getJsonArray("contenidos");
        long uno = files.getJsonObject(0).getLong("id");
        long dos = files.getJsonObject(1).getLong("id");
        assertEquals("uno", files.getJsonObject(0).getString("name"));
        // The list's cover is its first file, uno. Once uno's thumbnail exists, the list thumbnail
        // serves that same thumbnail.
        assertEquals(uno, list.getLong("portadaId"));
        waitFor(() -> Boolean.TRUE.equals(contenido(uno).getBoolean("existthumbnail")), "thumbnail of the first file");
        assertArrayEquals(Files.readAllBytes(res(uno + "_thumb.png").toPath()),
                Api.get("contenidolist/thumbnail?id=" + list.getLong("id"), null).raw.body());

        // a new cover replaces (and removes) the old one; the list keeps "dos" and gains one file
        Api.Res put = Api.multipart("PUT", "contenidotest", Api.root(),
                "data", null, "application/json", "{\"id\":" + id + ",\"nombre\":\"" + nombre + "\",\"portada\":{},"
                + "\"contenidos\":{\"id\":" + list.getLong("id") + ",\"contenidos\":[{\"id\":" + dos + "},{}]}}",
                "FILE.portada", "tapa2.txt", "text/plain", text("tapa2"),
                "FILE.contenidos.contenidos", "tres.txt", "text/plain", text("tres"));
        // An empty portada object again means a new cover. The list keeps dos by its id, drops uno
        // by leaving it out, and its slot takes tres.
        assertEquals(200, put.status, put.body);
        ct = Api.get("contenidotest?id=" + id + "&jconf=" + Api.q(TEST_JCONF), null).json();
        assertEquals("tapa2", ct.getJsonObject("portada").getString("name"));
        files = ct.getJsonObject("contenidos").getJsonArray("contenidos");
        assertEquals(2, files.size());
        assertEquals(dos, files.getJsonObject(0).getLong("id"));
        // With uno gone, the cover moves to dos, the first file left in the list.
        assertEquals(dos, ct.getJsonObject("contenidos").getLong("portadaId"));
        // The old cover and uno lose their rows, and uno's stored file is removed.
        assertNull(contenido(tapa));
        assertNull(contenido(uno));
        assertFalse(res(uno).exists());

        long tres = files.getJsonObject(1).getLong("id");
        // Deleting the test removes the rows of its list; the removal of the remaining file is
        // awaited because it happens in the background.
        assertEquals(200, Api.delete("contenidotest?id=" + id, Api.root(), null).status);
        assertEquals("null", Api.get("contenidotest?id=" + id, null).body);
        assertNull(contenido(dos));
        waitFor(() -> !res(tres).exists(), "list files removed");
    }

    @Test
    public void fileWithoutPlaceholderJoinsTheList() {
        String nombre = "ct" + Api.uniq();
        // The data has no contenidos object, yet the FILE part still creates the list with one
        // file.
        Api.Res post = Api.multipart("POST", "contenidotest", Api.root(), "data", null, "application/json", "{\"nombre\":\"" + nombre + "\"}",
                "FILE.contenidos.contenidos", "solo.txt", "text/plain", text("solo"));
        assertEquals(200, post.status, post.body);
        JsonObject ct = Api.get("contenidotest?query=" + Api.q(Api.eq("nombre", nombre)) + "&jconf=" + Api.q(TEST_JCONF), null).arr().getJsonObject(0);
        assertEquals("solo", ct.getJsonObject("contenidos").getJsonArray("contenidos").getJsonObject(0).getString("name"));
    }

    @Test
    public void contenidoTestRejectsBadRequests() {
        // An empty data object is refused because it has no nombre.
        Api.Res noName = Api.multipart("POST", "contenidotest", Api.root(), "data", null, "application/json", "{}");
        assertEquals(400, noName.status);
        assertEquals("Debe ingresar el nombre del test de contenidos", noName.sms());
        // A FILE part whose path names no attribute is refused, and the message names the path.
        Api.Res badField = Api.multipart("POST", "contenidotest", Api.root(), "data", null, "application/json", "{\"nombre\":\"x\"}",
                "FILE.noexiste", "a.txt", "text/plain", text("a"));
        assertEquals(400, badField.status);
        assertTrue(badField.sms().startsWith("No se pudo recuperar el attr:noexiste"), badField.body);
    }

    @Test
    public void testResourceRefusesEveryWrite() {
        // GET answers 200, while POST and PUT answer with the Not supported message; the POST
        // status is 500.
        assertEquals(200, Api.get("test", null).status);
        Api.Res post = Api.post("test", Api.root(), new JsonObject().put("nombre", "t"));
        assertEquals(500, post.status);
        assertTrue(post.sms().contains("Not supported yet."), post.body);
        assertTrue(Api.put("test", Api.root(), new JsonObject().put("id", 1).put("nombre", "t")).sms().contains("Not supported yet."));
        // the DELETE body (a list of ids) reaches the controller
        Api.Res del = Api.delete("test", Api.root(), new JsonObject().put("ids", new JsonArray().add(1)));
        // An empty id list is refused with a different message from the one a list holding an id
        // gets.
        assertTrue(del.body.contains("Not supported yet."), del.toString());
        assertEquals("No se quitaron registros", Api.delete("test", Api.root(), new JsonObject().put("ids", new JsonArray())).sms());
    }
}
