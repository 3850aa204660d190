/*
 * Integration tests for sending mail, for the public problem report, and for the backup file
 * listing. mailWhere polls Api.outbox for a mail that matches a predicate, and the tests match on
 * subjects made unique with Api.uniq because delivery may come after the response. report posts a
 * raw JSON body and, when a captcha value is given, passes it to Api.call as g-recaptcha-response.
 * The backup test writes two files straight into the backup folder under Api.HOME and checks that
 * the listing reports their sizes.
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

/** POST mail, POST error/report and GET backup/files. */
public class MailBackupTest {

    static JsonObject mailWhere(Predicate<JsonObject> p) throws InterruptedException {
        // Up to 50 rounds 200 ms apart, scanning from the newest mail backward so that the latest
        // match is returned.
        for (int i = 0; i < 50; i++) {
            List<JsonObject> mails = Api.outbox();
            for (int j = mails.size() - 1; j >= 0; j--) {
                if (p.test(mails.get(j))) {
                    return mails.get(j);
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no such mail");
    }

    @Test
    public void sendMail() throws Exception {
        String u = Api.uniq();
        JsonObject body = new JsonObject().put("to", new JsonArray().add("to" + u + "@x.com"))
                .put("cc", new JsonArray().add("cc" + u + "@x.com")).put("subject", "Hola " + u).put("html", "<p>hola</p>");
        Api.Res r = Api.post("mail", Api.root(), body);
        assertEquals(200, r.status, r.body);
        assertEquals("Exito", r.sms());
        JsonObject mail = mailWhere(m -> ("Hola " + u).equals(m.getString("subject")));
        assertEquals(body.getJsonArray("to"), mail.getJsonArray("to"));
        assertEquals(body.getJsonArray("cc"), mail.getJsonArray("cc"));
        assertEquals("<p>hola</p>", mail.getString("html"));

        // A mail with no to list is refused with a message instead of being sent.
        r = Api.post("mail", Api.root(), new JsonObject().put("subject", "s").put("html", "x"));
        assertEquals("El correo no tiene destinatarios", r.sms());
        // No token gives 401; a user with only ROL_LIST gives 403.
        assertEquals(401, Api.post("mail", null, body).status);
        assertEquals(403, Api.post("mail", ActionLogTest.userWith("ROL_LIST"), body).status);
    }

    static Api.Res report(String captcha, String token, JsonObject body) {
        byte[] b = body.encode().getBytes(StandardCharsets.UTF_8);
        return captcha == null ? Api.call("POST", "error/report", token, "application/json", b)
                : Api.call("POST", "error/report", token, "application/json", b, "g-recaptcha-response", captcha);
    }

    @Test
    public void reportProblem() throws Exception {
        String u = Api.uniq();
        Api.Res r = report("ok", null, new JsonObject().put("subject", "Falla " + u)
                .put("description", "No <b>anda</b>").put("name", "Ana").put("account", "ana" + u + "@x.com"));
        assertEquals(200, r.status, r.body);
        JsonObject mail = mailWhere(m -> ("Falla " + u).equals(m.getString("subject")));
        // Reports go to the errores account, with the reporter's address as cc.
        assertEquals(new JsonArray().add("errores@notificaciones.example"), mail.getJsonArray("to"));
        assertEquals(new JsonArray().add("ana" + u + "@x.com"), mail.getJsonArray("cc"));
        // The description is HTML-escaped, and the sender's name and email are appended after <br>
        // breaks.
        assertEquals("No &lt;b&gt;anda&lt;/b&gt;<br> Este reporte ha sido enviado por Ana<br> Email del usuario ana"
                + u + "@x.com", mail.getString("html"));

        // logged in, without contact address
        r = report("ok", Api.root(), new JsonObject().put("subject", "Otra " + u).put("description", "d"));
        assertEquals(200, r.status, r.body);
        mail = mailWhere(m -> ("Otra " + u).equals(m.getString("subject")));
        // Without an account field there is no cc, and the text ends by noting the missing contact
        // and the logged-in user.
        assertEquals(0, mail.getJsonArray("cc").size());
        assertTrue(mail.getString("html").endsWith("no dejo email de contacto<br> El usuario habia iniciado sesion como root"),
                mail.getString("html"));

        JsonObject ok = new JsonObject().put("subject", "s").put("description", "d");
        // A subject of only a space is treated as empty.
        assertEquals("Debe ingresar el asunto.", report("ok", null, ok.copy().put("subject", " ")).sms());
        assertEquals("Debe ingresar una descripcion del problema.", report("ok", null,
                ok.copy().put("description", "")).sms());
        assertEquals("No se pudo validar el captcha", report(null, null, ok).sms());
        assertEquals("No se pudo validar el captcha", report("invalid", null, ok).sms());
    }

    @Test
    public void backupFilesListsEveryFile() throws Exception {
        // mkdirs creates the backup folder if it is absent; the file names carry u so they cannot
        // clash with other files there.
        File dir = new File(Api.HOME, "backup");
        dir.mkdirs();
        String u = Api.uniq();
        // ASCII contents, so the sizes are 3 and 6 bytes, the values checked below.
        Files.writeString(new File(dir, "a" + u + ".sql").toPath(), "abc");
        Files.writeString(new File(dir, "b" + u + ".sql").toPath(), "abcdef");
        // Called with no token, so the listing is expected to answer 200 to an anonymous request.
        Api.Res r = Api.get("backup/files", null);
        assertEquals(200, r.status, r.body);
        JsonArray files = r.arr();
        int found = 0;
        for (int i = 0; i < files.size(); i++) {
            JsonObject f = files.getJsonObject(i);
            if (f.getString("name").equals("a" + u + ".sql")) {
                assertEquals(3, f.getLong("size"));
                found++;
            } else if (f.getString("name").equals("b" + u + ".sql")) {
                assertEquals(6, f.getLong("size"));
                found++;
            }
            // Every entry, not only this test's files, must have a creationTime such as 2000-01-01
            // 00:00:00 in the pattern yyyy-MM-dd HH:mm:ss.
            assertTrue(f.getString("creationTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"), f.encode());
        }
        // Both files must appear, each counted once.
        assertEquals(2, found, r.body);
    }
}
