/*
 * Integration tests for error-notification accounts, the cases linked to them, and the mail sent
 * when a request fails unexpectedly. newCase and newAccount create rows by POST and return ids
 * found by name through ActionLogTest.idByName, and remove deletes by id and asserts status 200.
 * The mail checks compare Api.outbox before and after a failing POST to /test, polling because a
 * mail may arrive after the response. In the asserted results, an account linked to a case whose
 * regexp matches the error is left out of the recipients, and an account with onLocalRequest false
 * is dropped for requests from the IPv6 loopback.
 */
package com.alsalor.it;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Error notification accounts and cases, and the mail of an unexpected error. */
public class ErrorNotificationTest {

    /**
     * Endpoint paths shared by the helpers and tests; both take an id query parameter for GET and
     * DELETE.
     */
    static final String ACCOUNT = "logs/errorlog/notification/account";
    static final String CASE = "logs/errorlog/notification/case";

    static long newCase(String name, String regexp) {
        Api.Res r = Api.post(CASE, Api.root(), new JsonObject().put("name", name).put("regexp", regexp));
        assertEquals(200, r.status, r.body);
        return ActionLogTest.idByName(CASE, "name", name);
    }

    /**
     * The cases varargs become the errorJavaLogNotificationCaseIds array; passing none sends an
     * empty array, which gives an account with no cases.
     */
    static long newAccount(String account, boolean local, Long... cases) {
        Api.Res r = Api.post(ACCOUNT, Api.root(), new JsonObject().put("account", account)
                .put("onLocalRequest", local).put("errorJavaLogNotificationCaseIds", new JsonArray(List.of(cases))));
        assertEquals(200, r.status, r.body);
        return ActionLogTest.idByName(ACCOUNT, "account", account);
    }

    static void remove(String path, long id) {
        // DELETE with only the id in the query and no body or content type.
        Api.Res r = Api.call("DELETE", path + "?id=" + id, Api.root(), null, null);
        assertEquals(200, r.status, r.body);
    }

    @Test
    public void accountsAndCasesCrud() {
        String u = Api.uniq();
        // Two cases, with the account linked only to c1 at first.
        long c1 = newCase("c1" + u, "a.*");
        long c2 = newCase("c2" + u, "b.*");
        long acc = newAccount("n" + u + "@x.com", false, c1);
        String jconf = Api.q("{attrs:['account','onLocalRequest'],cases:{attrs:['name']}}");
        JsonObject got = Api.get(ACCOUNT + "?id=" + acc + "&jconf=" + jconf, Api.root()).json();
        assertEquals("c1" + u, got.getJsonArray("cases").getJsonObject(0).getString("name"));

        // The PUT sends only c2, and the checks that follow show that the list replaces the old
        // links instead of adding to them (size 1).
        Api.Res r = Api.put(ACCOUNT, Api.root(), new JsonObject().put("id", acc).put("account", "n" + u + "@x.com")
                .put("onLocalRequest", true).put("errorJavaLogNotificationCaseIds", new JsonArray().add(c2)));
        assertEquals(200, r.status, r.body);
        got = Api.get(ACCOUNT + "?id=" + acc + "&jconf=" + jconf, Api.root()).json();
        assertTrue(got.getBoolean("onLocalRequest"));
        assertEquals(1, got.getJsonArray("cases").size());
        assertEquals("c2" + u, got.getJsonArray("cases").getJsonObject(0).getString("name"));
        // Renames c2 to c3 and changes its regexp; the GET confirms the new regexp was stored.
        r = Api.put(CASE, Api.root(), new JsonObject().put("id", c2).put("name", "c3" + u).put("regexp", "c.*"));
        assertEquals(200, r.status, r.body);
        assertEquals("c.*", Api.get(CASE + "?id=" + c2, Api.root()).json().getString("regexp"));

        // mistakes: duplicates, empty fields, a case still in use, no permission
        r = Api.post(ACCOUNT, Api.root(), new JsonObject().put("account", "n" + u + "@x.com"));
        assertEquals(400, r.status, r.body);
        assertEquals(400, Api.post(ACCOUNT, Api.root(), new JsonObject().put("account", "")).status);
        assertEquals(400, Api.post(CASE, Api.root(), new JsonObject().put("name", "c1" + u).put("regexp", "x")).status);
        assertEquals(400, Api.put(CASE, Api.root(), new JsonObject().put("id", c2).put("name", "c1" + u)).status);
        // c2 is still linked to acc, so its deletion is refused with a fixed message.
        r = Api.call("DELETE", CASE + "?id=" + c2, Api.root(), null, null);
        assertEquals("No se puede borrar porque esta siendo utilizado.", r.sms());
        // A user holding only NOTIFICATION_ERROR_CASE_LIST may list cases but gets 403 for listing
        // accounts and for creating a case.
        String nobody = ActionLogTest.userWith("NOTIFICATION_ERROR_CASE_LIST");
        assertEquals(200, Api.get(CASE, nobody).status);
        assertEquals(403, Api.get(ACCOUNT, nobody).status);
        assertEquals(403, Api.post(CASE, nobody, new JsonObject().put("name", "z" + u).put("regexp", "z")).status);

        // The account goes first; otherwise deleting its case would be refused as in use.
        remove(ACCOUNT, acc);
        remove(CASE, c2);
        remove(CASE, c1);
        // A like filter with % on both sides of u confirms that no account from this run is left.
        String q = "{\"filters\":[{\"field\":\"account\",\"op\":\"like\",\"value\":\"%" + u + "%\"}]}";
        assertEquals(0, Api.get(ACCOUNT + "?query=" + Api.q(q), Api.root()).arr().size());
        // the account InitBase creates at start-up exists once
        ActionLogTest.idByName(ACCOUNT, "account", "errores@notificaciones.example");
    }

    @Test
    public void unexpectedErrorIsMailedToTheAccountsItsCasesDoNotExclude() throws Exception {
        String u = Api.uniq();
        // Three accounts: excluded is linked to a case matching the error text, local asks for
        // local requests, and remote does not.
        long cs = newCase("ns" + u, "Not supported.*");
        long excluded = newAccount("ex" + u + "@x.com", true, cs);
        long local = newAccount("lo" + u + "@x.com", true);
        long remote = newAccount("re" + u + "@x.com", false);
        try {
            // from 127.0.0.1: the code counts only "localhost" and the IPv6 loopback as local
            int before = Api.outbox().size();
            // Blocks until the mail reaching the lo account appears in the outbox, and returns
            // that mail.
            JsonObject mail = errorMail(Api.BASE, "lo" + u + "@x.com", Api.root());
            // one failing request stores one error: one mail to each account, one to the user
            Thread.sleep(1500);
            List<JsonObject> sent = Api.outbox();
            // Only mails added during this test are counted, because the outbox holds mails from
            // earlier tests.
            sent = sent.subList(before, sent.size());
            // Exactly one mail reaches re and exactly one reaches root@localhost.
            assertEquals(1, sent.stream().filter(m -> m.getJsonArray("to").contains("re" + u + "@x.com")).count());
            assertEquals(1, sent.stream().filter(m -> m.getJsonArray("to").contains("root@localhost")).count());
            List<?> to = mail.getJsonArray("to").getList();
            assertTrue(to.contains("re" + u + "@x.com"), mail.encode());
            assertFalse(to.contains("ex" + u + "@x.com"), mail.encode());
            assertTrue(mail.getString("subject").startsWith("Notificación de errores de "));
            assertTrue(mail.getString("html").contains("<b>Not supported yet.</b>"));
            assertTrue(mail.getString("html").contains("Usuario: root"));
            assertNotNull(Api.lastMail("root@localhost"));
            // an anonymous request is mailed too
            assertTrue(errorMail(Api.BASE, "re" + u + "@x.com", null).getString("html").contains("<b>Not supported yet.</b>"));

            // from the IPv6 loopback: only the accounts that ask for local requests
            String v6 = Api.BASE.replace("127.0.0.1", "[::1]");
            // When the IPv6 loopback cannot be reached, the assumption skips the rest of the test,
            // but the finally block still cleans up.
            Assumptions.assumeTrue(reachable(v6), "no IPv6 loopback");
            mail = errorMail(v6, "lo" + u + "@x.com", Api.root());
            to = mail.getJsonArray("to").getList();
            // From ::1, remote is left out because onLocalRequest is false, and excluded stays out
            // because of its case.
            assertFalse(to.contains("re" + u + "@x.com"), mail.encode());
            assertFalse(to.contains("ex" + u + "@x.com"), mail.encode());
        } finally {
            // Accounts go before the case, since the case is refused while an account still uses
            // it.
            remove(ACCOUNT, excluded);
            remove(ACCOUNT, local);
            remove(ACCOUNT, remote);
            remove(CASE, cs);
        }
    }

    /**
     * Opens a TCP connection with a 2-second timeout; the brackets of an IPv6 literal are stripped
     * before building the InetSocketAddress, and any exception counts as unreachable.
     */
    static boolean reachable(String base) {
        java.net.URI uri = java.net.URI.create(base);
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(uri.getHost().replace("[", "").replace("]", ""), uri.getPort()), 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * POST test with the token (null: anonymous) through base (TestCont throws
     * UnsupportedOperationException, an unexpected error); answers the error mail to that address
     * that the request caused.
     */
    static JsonObject errorMail(String base, String to, String token) throws Exception {
        // Records the outbox size first, so that only mails caused by this request are searched.
        int before = Api.outbox().size();
        java.net.http.HttpRequest.Builder b = java.net.http.HttpRequest.newBuilder(java.net.URI.create(base + "test"))
                .header("Content-Type", "application/json").POST(java.net.http.HttpRequest.BodyPublishers.ofString("{}"));
        // The Authorization header is added only when a token is given; otherwise the request is
        // anonymous.
        java.net.http.HttpRequest req = (token == null ? b : b.header("Authorization", token)).build();
        java.net.http.HttpResponse<String> res = java.net.http.HttpClient.newHttpClient()
                .send(req, java.net.http.HttpResponse.BodyHandlers.ofString());
        // The request must fail with 500 and carry the exception message in its body before any
        // mail is searched for.
        assertEquals(500, res.statusCode(), res.body());
        assertTrue(res.body().contains("Not supported yet."), res.body());
        // Polls up to 50 times, 200 ms apart (about 10 s); Math.min keeps subList valid if the
        // outbox is shorter than the recorded size.
        for (int i = 0; i < 50; i++) {
            List<JsonObject> mails = Api.outbox();
            for (JsonObject m : mails.subList(Math.min(before, mails.size()), mails.size())) {
                if (m.getJsonArray("to").contains(to)) {
                    return m;
                }
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no error mail to " + to);
    }
}
