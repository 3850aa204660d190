/*
 * Integration tests that call the account endpoints over HTTP through Api, as root, as a fresh
 * user, or anonymously with a null token. Every test builds its own users through root, so tests
 * never share an account. Helpers read rows back through the admin listing. They poll the mail
 * outbox, the email status and the thumbnails, because those results appear after the request
 * returns. withSistem edits the settings file on disk for one block and writes the earlier text
 * back in a finally block.
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** A user's own account: e-mail confirmation, password reset and change, profile and picture. */
public class AccountTest {

    /**
     * Subject of password-reset mails; mailAfter matches it exactly, so a changed subject makes
     * every reset test time out.
     */
    static final String RESET = "Restablecer contraseña";

    /** A user made by root; token is its open session. */
    static class U {
        long id;
        /**
         * cuit is eleven digits: "20" followed by nine. correo is the address used to log in and
         * to receive mail.
         */
        String name, correo, cuit, pass, token;
    }

    /** Creates a user holding a new role with the given permissions (none: no role) and logs it in. */
    static U user(String... perms) {
        U u = new U();
        String k = Api.uniq();
        u.name = "u" + k;
        u.correo = "u" + k + "@example.com";
        // The nine digits are nanoTime modulo one billion, zero-padded. For example,
        // 12_345_678_901_234 becomes 678901234, giving "20678901234".
        u.cuit = "20" + String.format("%09d", System.nanoTime() % 1_000_000_000L);
        u.pass = "p" + k;
        JsonObject body = new JsonObject().put("name", u.name).put("correo", u.correo)
                .put("password", u.pass).put("cuit", u.cuit);
        // A role is created only when permissions are given. Its id is then looked up by its
        // unique name, because the POST response is only checked for status.
        if (perms.length > 0) {
            String rol = "r" + k;
            Api.Res r = Api.post("security/rol", Api.root(), new JsonObject().put("name", rol).put("permissions", new JsonArray(List.of(perms))));
            assertEquals(200, r.status, r.body);
            body.put("rolesId", new JsonArray().add(find("security/rol", "name", rol).getLong("id")));
        }
        // Root creates the account on the admin endpoint. The id is read back by the unique name
        // rather than taken from the response.
        Api.Res r = Api.post("security/user/admin", Api.root(), body);
        assertEquals(200, r.status, r.body);
        u.id = find("security/user/admin", "name", u.name).getLong("id");
        // Logging in with the fresh credentials yields the session token that the tests use to act
        // as this user.
        u.token = Api.token(u.correo, u.pass);
        return u;
    }

    /** The one row of a listing whose field equals value, with id and the user's account fields. */
    static JsonObject find(String path, String field, Object value) {
        // The query is an equality filter on one field. The jconf attrs list limits the returned
        // attributes to those named, including password and verify, which tests read back.
        Api.Res r = Api.get(path + "?query=" + Api.q(Api.eq(field, value)) + "&jconf="
                + Api.q("{attrs:['id','name','correo','emailstatus','verify','profileImg','password']}"), Api.root());
        assertEquals(200, r.status, r.body);
        // Exactly one row must match. Callers must therefore filter on a unique value such as the
        // generated name, correo or id.
        assertEquals(1, r.arr().size(), r.body);
        return r.arr().getJsonObject(0);
    }

    /** The first mail to that address with that subject landing after the outbox held `before` mails. */
    static JsonObject mailAfter(int before, String to, String subject) {
        // Polls up to 50 times, 200 ms apart, so about ten seconds. Mails already in the outbox
        // below index `before` are skipped, so callers must count the outbox before sending the
        // request that triggers the mail.
        for (int i = 0; i < 50; i++) {
            List<JsonObject> mails = Api.outbox();
            for (int j = before; j < mails.size(); j++) {
                if (mails.get(j).getJsonArray("to").contains(to) && subject.equals(mails.get(j).getString("subject"))) {
                    return mails.get(j);
                }
            }
            sleep(200);
        }
        throw new AssertionError("no mail to " + to);
    }

    /**
     * Returns the first capture group of the first match. The test fails, showing the searched
     * text, when nothing matches.
     */
    static String group(String regex, String text) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(m.find(), text);
        return m.group(1);
    }

    static void sleep(long ms) {
        try {
            // Interruption is rethrown unchecked so the polling helpers need not declare
            // InterruptedException.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the user's emailstatus is the given one (the mail callback sets it). */
    static void awaitEmailStatus(String correo, String status) {
        String seen = null;
        // Stops as soon as the wanted status is seen or after 50 reads. The assertion then reports
        // the last status read.
        for (int i = 0; i < 50 && !status.equals(seen); i++) {
            seen = find("security/user/admin", "correo", correo).getString("emailstatus");
            if (!status.equals(seen)) {
                sleep(200);
            }
        }
        assertEquals(status, seen);
    }

    /** Runs the body with one sistem setting changed in the settings file, then restores the file. */
    static void withSistem(String key, Object value, Runnable body) {
        File f = new File(Api.HOME, "config/sistem.json");
        try {
            String old = Files.readString(f.toPath());
            // Only the one key is replaced; every other setting in the file is kept as it was.
            Files.writeString(f.toPath(), new JsonObject(old).put(key, value).encodePrettily());
            try {
                body.run();
            } finally {
                // Restores the exact earlier text even when body fails an assertion, so a failing
                // test leaves the settings as they were.
                Files.writeString(f.toPath(), old);
            }
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB image of the given size encoded as PNG. Tests compare these bytes with
        // downloads, and its 2:1 shape with thumbnail sizes.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** The image at path once it is that wide: the thumbnail is written asynchronously after the upload. */
    static BufferedImage awaitImage(String path, int width) throws Exception {
        BufferedImage img = null;
        // Reads until the decoded width matches or 50 tries pass. The first try has no delay;
        // later tries wait 200 ms.
        for (int i = 0; i < 50 && (img == null || img.getWidth() != width); i++) {
            sleep(i == 0 ? 0 : 200);
            Api.Res r = Api.get(path, null);
            assertEquals(200, r.status, r.body);
            try {
                img = ImageIO.read(new ByteArrayInputStream(r.raw.body()));
            } catch (java.io.IOException e) {
                img = null; // read while being written
            }
        }
        // If the thumbnail never reaches the width, these assertions fail with the last image
        // read.
        assertNotNull(img);
        assertEquals(width, img.getWidth());
        return img;
    }

    @Test
    public void emailConfirmationCodeValidatesTheAddress() {
        U u = user();
        // A user without permissions may not send the confirmation mail, even for their own id;
        // root may.
        Api.Res denied = Api.post("security/user/email/confirmation/send", u.token, u.id);
        assertEquals(403, denied.status, denied.body);

        int before = Api.outbox().size();
        Api.Res r = Api.post("security/user/email/confirmation/send", Api.root(), u.id);
        assertEquals(200, r.status, r.body);
        JsonObject mail = mailAfter(before, u.correo, "Confirmacion de correo");
        // The code is read from the code= parameter in the mail's HTML.
        String code = group("code=([A-Z0-9]+)", mail.getString("html"));
        // Confirmation is attempted only after the status reaches SENDED, so the status change
        // cannot overwrite VALIDATED afterwards.
        awaitEmailStatus(u.correo, "SENDED");

        JsonObject wrong = new JsonObject().put("email", u.correo).put("code", "ZZZZZ9");
        // A wrong code returns a message. The right code with another address returns 400.
        assertEquals("El código de confirmación no es válido", Api.post("security/user/email/confirmation", null, wrong).sms());
        JsonObject otherMail = new JsonObject().put("email", "x" + u.correo).put("code", code);
        assertEquals(400, Api.post("security/user/email/confirmation", null, otherMail).status);

        // The upper-cased address is accepted, so address matching ignores case.
        JsonObject ok = new JsonObject().put("email", u.correo.toUpperCase()).put("code", code);
        r = Api.post("security/user/email/confirmation", null, ok);
        assertEquals(200, r.status, r.body);
        assertEquals("VALIDATED", find("security/user/admin", "id", u.id).getString("emailstatus"));
        // Repeating a successful confirmation is refused, so a code works once.
        assertEquals(400, Api.post("security/user/email/confirmation", null, ok).status, "code used once");
    }

    @Test
    public void passwordResetByCorreoAndCuit() {
        U u = user();
        // An unknown address is refused with 400, not answered with a mail.
        Api.Res unknown = Api.post("security/user/passreset?correo=" + Api.q("nadie" + u.correo), null, null);
        assertEquals(400, unknown.status, unknown.body);

        int before = Api.outbox().size();
        Api.Res r = Api.post("security/user/passreset?correo=" + Api.q(u.correo), null, null);
        assertEquals(200, r.status, r.body);
        assertTrue(r.sms().contains(u.correo.substring(0, 2) + "***@example.com"), r.body);
        String first = group("<b>([A-Z0-9]+)</b>", mailAfter(before, u.correo, RESET).getString("html"));

        before = Api.outbox().size();
        // The cuit is sent with a dash after its first two digits. For example, "20678901234" is
        // sent as "20-678901234", and the reset still finds the user.
        r = Api.post("security/user/passreset/cuit?cuit=" + Api.q(u.cuit.substring(0, 2) + "-" + u.cuit.substring(2)), null, null);
        assertEquals(200, r.status, r.body);
        String code = group("<b>([A-Z0-9]+)</b>", mailAfter(before, u.correo, RESET).getString("html"));

        JsonObject tran = new JsonObject().put("passResetCode", first).put("cuit", u.cuit).put("newPass", "n" + u.pass);
        // A second request may replace the first code. When the codes differ, the old one must be
        // refused; when they are equal, this check has nothing to test.
        if (!first.equals(code)) {
            assertEquals("El código o el cuit ingresados no son válidos", Api.put("security/user/passreset", null, tran).sms(), "replaced code");
        }
        // The valid code paired with another cuit is refused.
        tran.put("passResetCode", code).put("cuit", "20000000001");
        assertEquals(400, Api.put("security/user/passreset", null, tran).status, "other cuit");
        tran.put("cuit", u.cuit);
        r = Api.put("security/user/passreset", null, tran);
        assertEquals(200, r.status, r.body);
        // After the reset, only the new password logs in, and the code cannot be used again.
        assertEquals(200, Api.login(u.correo, "n" + u.pass).status);
        assertEquals(400, Api.login(u.correo, u.pass).status);
        assertEquals(400, Api.put("security/user/passreset", null, tran).status, "code used once");
    }

    @Test
    public void expiredResetCodeIsRefused() {
        U u = user();
        // A negative expiration of -60000 ms makes any code expire as it is issued, so the first
        // use must be refused as expired.
        withSistem("passRememberTimeExpiration", -60000, () -> {
            int before = Api.outbox().size();
            assertEquals(200, Api.post("security/user/passreset/cuit?cuit=" + u.cuit, null, null).status);
            String code = group("<b>([A-Z0-9]+)</b>", mailAfter(before, u.correo, RESET).getString("html"));
            JsonObject tran = new JsonObject().put("passResetCode", code).put("cuit", u.cuit).put("newPass", "x");
            assertEquals("El código ingresado expiró, solicite uno nuevo", Api.put("security/user/passreset", null, tran).sms());
        });
    }

    @Test
    public void changeOwnPasswordNeedsTheOldOne() {
        U u = user("USER_CHANGE_PASS_ME");
        JsonObject tran = new JsonObject().put("oldPass", "mal").put("newPass", "n" + u.pass);
        assertEquals("La contraseña actual no es correcta", Api.post("security/user", u.token, tran).sms());
        // No token gives 401. A logged-in user without USER_CHANGE_PASS_ME gives 403.
        assertEquals(401, Api.post("security/user", null, tran).status);
        assertEquals(403, Api.post("security/user", user().token, tran).status);

        // tran is modified in place: the correct old password replaces the wrong one, and newPass
        // is kept.
        Api.Res r = Api.post("security/user", u.token, tran.put("oldPass", u.pass));
        assertEquals(200, r.status, r.body);
        assertEquals(200, Api.login(u.correo, "n" + u.pass).status);
        assertEquals(400, Api.login(u.correo, u.pass).status);
    }

    @Test
    public void passwordAdministrationNeedsPermissions() {
        U u = user();
        JsonObject tran = new JsonObject().put("userId", u.id).put("newPass", "a" + u.pass);
        // Without permissions a user can neither set another password nor read one.
        assertEquals(403, Api.post("security/user/changepassword", u.token, tran).status);
        assertEquals(403, Api.get("security/user/password?user=" + u.name, u.token).status);

        Api.Res r = Api.post("security/user/changepassword", Api.root(), tran);
        assertEquals(200, r.status, r.body);
        // Root reads the stored password back as plain response text, matching what was just set.
        r = Api.get("security/user/password?user=" + u.name, Api.root());
        assertEquals("a" + u.pass, r.body);
        assertEquals(200, Api.login(u.correo, "a" + u.pass).status);
        // Reading the password of an unknown user gives 400.
        assertEquals(400, Api.get("security/user/password?user=nadie" + u.name, Api.root()).status);

        U admin = user("USER_CHANGE_PASS_ANY");
        long rootId = find("security/user/admin", "name", "root").getLong("id");
        // Even USER_CHANGE_PASS_ANY does not reach the root account; the reply says so.
        r = Api.post("security/user/changepassword", admin.token, new JsonObject().put("userId", rootId).put("newPass", "x"));
        assertEquals("No puedes modificar el usuario <b>root</b>.", r.sms());
    }

    @Test
    public void myProfileAndPermissions() {
        U u = user("USER_CHANGE_PROFILE", "USER_PROFILEIMG");
        Api.Res me = Api.get("security/user/me?jconf=" + Api.q("{attrs:['name','correo','cuit']}"), u.token);
        assertEquals(new JsonObject().put("name", u.name).put("correo", u.correo).put("cuit", u.cuit), me.json());
        // Anonymous callers get an empty object from me rather than an error status.
        assertEquals("{}", Api.get("security/user/me", null).body);

        String jconf = "&jconf=" + Api.q("{attrs:['code']}");
        // An empty name filter lists both granted permissions, in this order. The name datos
        // narrows the list to one.
        Api.Res perms = Api.get("security/user/mypermissions?name=" + jconf, u.token);
        assertEquals(new JsonArray().add(new JsonObject().put("code", "USER_CHANGE_PROFILE"))
                .add(new JsonObject().put("code", "USER_PROFILEIMG")), perms.arr());
        assertEquals(1, Api.get("security/user/mypermissions?name=datos" + jconf, u.token).arr().size());
        // Anonymous callers get an empty permission list.
        assertEquals("[]", Api.get("security/user/mypermissions", null).body);

        U other = user();
        JsonObject tran = new JsonObject().put("name", "x" + u.name).put("correo", other.correo);
        // Both a correo already used by another user and one without @ are refused with 400.
        assertEquals(400, Api.post("security/user/changeprofile", u.token, tran).status, "correo taken");
        tran.put("correo", "sin-arroba");
        assertEquals(400, Api.post("security/user/changeprofile", u.token, tran).status);
        // After the refused changes the name is unchanged too, so no part of a refused change is
        // saved.
        assertEquals(u.name, find("security/user/admin", "id", u.id).getString("name"), "nothing kept of a refused change");

        Api.Res r = Api.post("security/user/changeprofile", u.token, tran.put("correo", "x" + u.correo));
        assertEquals(200, r.status, r.body);
        me = Api.get("security/user/me?jconf=" + Api.q("{attrs:['name','correo']}"), u.token);
        assertEquals(new JsonObject().put("name", "x" + u.name).put("correo", "x" + u.correo), me.json());
        // The new correo logs in with the unchanged password.
        assertEquals(200, Api.login("x" + u.correo, u.pass).status);
        // A user without USER_CHANGE_PROFILE is refused with 403.
        assertEquals(403, Api.post("security/user/changeprofile", other.token, new JsonObject().put("name", "y" + u.name)).status);
    }

    @Test
    public void profilePictureByUrlAndUpload() throws Exception {
        U u = user("USER_PROFILEIMG", "USER_PROFILEIMG_CONTENIDO");
        Api.Res r = Api.post("security/user/profileimg", u.token, new JsonObject().put("profileImg", "https://img.example/" + u.name + ".png"));
        assertEquals(200, r.status, r.body);
        // A URL picture is stored as given, and existprofilethumbnail returns it in the img field.
        assertEquals("https://img.example/" + u.name + ".png", Api.get("security/user/existprofilethumbnail?id=" + u.id, null).json().getString("img"));

        // A multipart request with only the data part is refused, and the reply explains that no
        // image was received.
        r = Api.multipart("POST", "security/user/profileimg/contenido", u.token, "data", null, "application/json", "{}");
        assertEquals("No se recibio la imagen para el perfil", r.sms());
        byte[] img = png(300, 150);
        r = Api.multipart("POST", "security/user/profileimg/contenido", u.token,
                "data", null, "application/json", "{}", "FILE.profileImg", "yo.png", "image/png", img);
        assertEquals(200, r.status, r.body);
        String id = find("security/user/admin", "id", u.id).getString("profileImg");
        // After an upload, profileImg holds a numeric id instead of a URL, and
        // existprofilethumbnail answers "1".
        assertTrue(id.matches("\\d+"), id);
        assertEquals("1", Api.get("security/user/existprofilethumbnail?email=" + u.correo, null).body);

        // The original image comes back byte for byte, looked up by cuit.
        assertArrayEquals(img, Api.get("security/user/profile/img?cuit=" + u.cuit, null).raw.body());
        // Thumbnails keep the 2:1 shape of the 300x150 upload. At width 200 the height is 100.
        // With w=60 and h=60 the image fits as 60x30.
        assertEquals(100, awaitImage("security/user/profilethumbnail?id=" + u.id, 200).getHeight());
        assertEquals(30, awaitImage("security/user/profilethumbnail?email=" + u.correo + "&w=60&h=60", 60).getHeight());
    }

    @Test
    public void personaPictureIsMirroredOntoItsUser() throws Exception {
        String k = Api.uniq();
        // A "27" cuit built like user's. Its digits from index 2 to 9 form the eight-digit
        // documento. For example, "27123456789" gives "12345678".
        String cuit = "27" + String.format("%09d", System.nanoTime() % 1_000_000_000L);
        JsonObject body = new JsonObject()
                .put("persona", new JsonObject().put("nombres", "ines").put("apellido", "k" + k)
                        .put("documento", cuit.substring(2, 10)).put("tipoDoc", "DNI").put("sexo", "F"))
                .put("user", new JsonObject().put("name", "p" + k).put("correo", "p" + k + "@example.com")
                        .put("password", "x").put("cuit", cuit));
        Api.Res r = Api.post("rrhh/persona/user", Api.root(), body);
        assertEquals(200, r.status, r.body);
        long personaId = find("rrhh/persona", "documento", cuit.substring(2, 10)).getLong("id");

        // A URL set on the persona is copied onto its user's profileImg.
        r = Api.multipart("PUT", "rrhh/persona/profileimg", Api.root(), "data", null, "application/json",
                new JsonObject().put("id", personaId).put("profileImg", "https://img.example/" + k).encode());
        assertEquals(200, r.status, r.body);
        assertEquals("https://img.example/" + k, find("security/user/admin", "name", "p" + k).getString("profileImg"));

        // An uploaded file part becomes a numeric id, and the same id is stored on the user.
        r = Api.multipart("PUT", "rrhh/persona/profileimg", Api.root(), "data", null, "application/json",
                new JsonObject().put("id", personaId).encode(), "FILE.profileImgContenido", "p.png", "image/png", png(8, 8));
        assertEquals(200, r.status, r.body);
        String img = find("rrhh/persona", "id", personaId).getString("profileImg");
        assertTrue(img.matches("\\d+"), img);
        assertEquals(img, find("security/user/admin", "name", "p" + k).getString("profileImg"));

        r = Api.get("security/user/profile?cuit=" + cuit.substring(0, 2) + "-" + cuit.substring(2), null);
        // The public card capitalizes the persona names. For example, "ines" becomes "Ines" and
        // "k"+k becomes "K"+k.
        assertEquals(new JsonObject().put("correo", "p" + k + "@example.com").put("apellido", "K" + k).put("nombres", "Ines"), r.json());
    }

    @Test
    public void publicCardAndPlaceholder() throws Exception {
        U u = user();
        Api.Res r = Api.get("security/user/profile?cuit=" + u.cuit, null);
        // A user with no persona gets empty apellido and nombres on the public card.
        assertEquals(new JsonObject().put("correo", u.correo).put("apellido", "").put("nombres", ""), r.json());
        assertEquals("No se encontro el usuario", Api.get("security/user/profile?cuit=1", null).sms());
        assertEquals("No se encontro el usuario", Api.get("security/user/existprofilethumbnail?cuit=1", null).sms());
        // existprofilethumbnail answers "0" for a user without a picture, and reports unknown
        // users with a message.
        assertEquals("0", Api.get("security/user/existprofilethumbnail?cuit=" + u.cuit, null).body);

        // Users without a picture, and id 0, receive the bundled user.png unchanged, even when w
        // and h are given.
        byte[] placeholder = getClass().getResourceAsStream("/images/user.png").readAllBytes();
        assertArrayEquals(placeholder, Api.get("security/user/profilethumbnail?cuit=" + u.cuit, null).raw.body());
        assertArrayEquals(placeholder, Api.get("security/user/profile/img?email=" + u.correo + "&w=10&h=10", null).raw.body());
        assertArrayEquals(placeholder, Api.get("security/user/profilethumbnail?id=0", null).raw.body());
        assertArrayEquals(placeholder, Api.get("security/user/profile/img?id=" + u.id, null).raw.body());
    }
}
