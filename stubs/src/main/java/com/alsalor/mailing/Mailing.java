// Stand-in for the mailing service client: writes each mail into the outbox folder
// <appFolder>/outbox/<millis>-<seq>.json as {"to":[...],"cc":[...],"subject":...,"html":...}.
package com.alsalor.mailing;

import com.alsalor.core.config.ServerConfigCont;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.atomic.AtomicLong;

public class Mailing implements MailingService {

    private static final AtomicLong SEQ = new AtomicLong();

    private final String secret;
    private final Vertx vertx;

    public Mailing(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }

    /**
     * Writes the mail on a worker thread. Fails when the mail has no recipient or the file cannot
     * be written.
     */
    public Future<MailResult> send(Mail mail) {
        final JsonObject json = mail.toJson();
        return vertx.executeBlocking(() -> {
            if (json.getJsonArray("to").isEmpty()) {
                throw new IllegalArgumentException("El correo no tiene destinatarios");
            }
            File outbox = new File(ServerConfigCont.appFolder(), "outbox");
            Files.createDirectories(outbox.toPath());
            String name = System.currentTimeMillis() + "-" + SEQ.incrementAndGet() + ".json";
            File file = new File(outbox, name);
            // written under another name and then renamed, so that no reader sees half a mail
            File part = new File(outbox, name + ".part");
            Files.write(part.toPath(), json.encodePrettily().getBytes(StandardCharsets.UTF_8));
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return new MailResult(new JsonObject()
                    .put("file", name)
                    .put("to", json.getJsonArray("to").copy())
                    .put("cc", json.getJsonArray("cc").copy()));
        }, false);
    }

    @Override
    public void send(Mail mail, Handler<AsyncResult<MailResult>> handler) {
        send(mail).onComplete(handler);
    }
}
