/*
 * Small HTTP helper shared by the integration tests. It builds requests against BASE with one JDK
 * HttpClient, sends the token as the raw Authorization header, and wraps each answer in Res, which
 * gives the status, the text and JSON views of the body. The JSON, multipart, login and query
 * helpers all end in call. root logs in once and keeps its token for the whole JVM. outbox and
 * lastMail read the mail files that the service writes under HOME, and lastMail polls because a
 * file lands after its request returns.
 */
package com.alsalor.it;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * HTTP client of the running service (as test.sh starts it) and reader of the mail outbox.
 */
public class Api {

    /**
     * BASE can be overridden as a whole, or through its port only. Paths given to call are
     * appended to it unchanged, so they carry no leading slash.
     */
    public static final String BASE = System.getProperty("alsalor.base",
            "http://127.0.0.1:" + System.getProperty("alsalor.port", "8080") + "/app/api/");
    /**
     * The service's data folder, which tests read for stored files, thumbnails, temporary uploads
     * and the outbox.
     */
    public static final File HOME = new File(System.getProperty("alsalor.home",
            System.getProperty("user.home") + "/alsalor"));

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Filled by root(); null until its first call logs in.
     */
    private static String rootToken;

    /**
     * One answer. The body is decoded as UTF-8 text for messages and JSON, while raw keeps the
     * bytes and headers for binary downloads.
     */
    public static class Res {
        public final int status;
        public final String body;
        public final HttpResponse<byte[]> raw;

        Res(HttpResponse<byte[]> r) {
            raw = r;
            status = r.statusCode();
            body = new String(r.body(), StandardCharsets.UTF_8);
        }

        /**
         * json and arr parse the text again on each call and throw if the body is not a JSON
         * object or array respectively.
         */
        public JsonObject json() {
            return new JsonObject(body);
        }

        public JsonArray arr() {
            return new JsonArray(body);
        }

        /**
         * Error answers carry their message in the sms field, so this works only when the body is
         * a JSON object.
         */
        public String sms() {
            return json().getString("sms");
        }

        @Override
        public String toString() {
            return status + " " + body;
        }
    }

    /**
     * Encodes a query value as form data; for example, a space becomes +.
     */
    public static String q(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * headers are name/value pairs, and the i + 1 bound drops an odd trailing name. Any failure to
     * send, interruption included, is rethrown unchecked. HTTP error statuses are not failures and
     * come back in Res.
     */
    public static Res call(String method, String path, String token, String type, byte[] body, String... headers) {
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(BASE + path));
            if (token != null) {
                b.header("Authorization", token);
            }
            if (type != null) {
                b.header("Content-Type", type);
            }
            for (int i = 0; i + 1 < headers.length; i += 2) {
                b.header(headers[i], headers[i + 1]);
            }
            // A null body sends no content, as get and body-less deletes do.
            b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
            return new Res(CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofByteArray()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Throws AssertionError, like JUnit's assertions, so it counts as a test failure, and the
     * message includes the status and the body.
     */
    public static void ok(Res r) {
        if (r.status != 200) {
            throw new AssertionError("expected 200: " + r);
        }
    }

    /** A 400 whose message holds sms. */
    public static void refused(Res r, String sms) {
        // Both the status and the message must match; the right message with another status still
        // fails.
        if (r.status != 400 || !r.sms().contains(sms)) {
            throw new AssertionError("expected 400 with \"" + sms + "\": " + r);
        }
    }

    /** The query of a listing that keeps the rows whose field equals value. */
    public static String eq(String field, Object value) {
        // For example, eq("nombre", "x") gives
        // {"filters":[{"field":"nombre","op":"eq","value":"x"}]}, which still has to be
        // URL-encoded with q.
        return new JsonObject().put("filters", new JsonArray().add(
                new JsonObject().put("field", field).put("op", "eq").put("value", value))).encode();
    }

    public static Res get(String path, String token) {
        return call("GET", path, token, null, null);
    }

    /**
     * Sends the body's toString, which for JsonObject and JsonArray is their JSON encoding. A null
     * body sends no content but still declares JSON.
     */
    public static Res json(String method, String path, String token, Object body) {
        return call(method, path, token, "application/json",
                body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static Res post(String path, String token, Object body) {
        return json("POST", path, token, body);
    }

    public static Res put(String path, String token, Object body) {
        return json("PUT", path, token, body);
    }

    public static Res delete(String path, String token, Object body) {
        return json("DELETE", path, token, body);
    }

    /** Multipart body: parts given as name, file name (null for a field), content type, bytes. */
    public static Res multipart(String method, String path, String token, Object... parts) {
        // A random boundary, so it is unlikely to occur inside any part's bytes.
        String boundary = "----b" + UUID.randomUUID();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Parts come in groups of four values; a trailing group with fewer than four is ignored.
        for (int i = 0; i + 3 < parts.length; i += 4) {
            StringBuilder h = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i] + "\"");
            // A file name makes the part a file upload. With null, the part is a plain form field,
            // such as the JSON data part the tests send.
            if (parts[i + 1] != null) {
                h.append("; filename=\"").append(parts[i + 1]).append("\"");
            }
            h.append("\r\nContent-Type: ").append(parts[i + 2]).append("\r\n\r\n");
            out.writeBytes(h.toString().getBytes(StandardCharsets.UTF_8));
            Object v = parts[i + 3];
            // byte[] values are copied raw; any other value is sent as its text in UTF-8.
            out.writeBytes(v instanceof byte[] ? (byte[]) v : v.toString().getBytes(StandardCharsets.UTF_8));
            out.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The closing delimiter is the boundary followed by two dashes.
        out.writeBytes(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return call(method, path, token, "multipart/form-data; boundary=" + boundary, out.toByteArray());
    }

    public static Res login(String correo, String pass) {
        // The mail and password travel as URL-encoded query parameters on a POST with no body.
        return call("POST", "security/session/login/sistem?correo=" + q(correo) + "&pass=" + q(pass), null, null, null);
    }

    public static String token(String correo, String pass) {
        Res r = login(correo, pass);
        if (r.status != 200) {
            throw new AssertionError("login " + correo + ": " + r);
        }
        // This token is the value that call later sends as the Authorization header.
        return r.json().getString("token");
    }

    /**
     * synchronized, so concurrent callers log in only once. The password comes from a system
     * property when one is set.
     */
    public static synchronized String root() {
        if (rootToken == null) {
            rootToken = token("root@localhost", System.getProperty("alsalor.root.pass", "root"));
        }
        return rootToken;
    }

    /** A short unique suffix, so that tests can run again on the same database. */
    public static String uniq() {
        // The clock's remainder below 10^9, written in base 36, gives at most six characters; for
        // example, 123456789 becomes 21i3v9.
        return Long.toString(System.nanoTime() % 1_000_000_000L, 36);
    }

    /** The mails written to the outbox of the mailing replacement, oldest first. */
    public static List<JsonObject> outbox() {
        // listFiles returns null when the folder is missing or cannot be read, and that case is
        // treated as an empty outbox.
        File[] files = new File(HOME, "outbox").listFiles((d, n) -> n.endsWith(".json"));
        if (files == null) {
            return List.of();
        }
        // Files are ordered by comparing their names as strings. An unreadable or malformed file
        // fails the whole read.
        return Arrays.stream(files).sorted(Comparator.comparing(File::getName)).map(f -> {
            try {
                return new JsonObject(Files.readString(f.toPath()));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).collect(Collectors.toList());
    }

    /** The newest mail to that address, waiting up to 10 s for it to land. */
    public static JsonObject lastMail(String to) {
        // Each pass reads the outbox again and scans it from the end, so the match that sorts last
        // by name is returned. A mail with no to array falls back to the empty default and never
        // matches.
        for (int i = 0; i < 50; i++) {
            List<JsonObject> mails = outbox();
            for (int j = mails.size() - 1; j >= 0; j--) {
                JsonArray t = mails.get(j).getJsonArray("to", new JsonArray());
                if (t.contains(to)) {
                    return mails.get(j);
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early, and the method then returns null as if no mail
                // had arrived.
                break;
            }
        }
        return null;
    }
}
