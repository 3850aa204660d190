/*
 * Sends mail through a shared MailingService, optionally rendering the HTML body from a template
 * first. The template variant sends the template path, name and model to the "template.velocity"
 * event-bus address. If the reply has no "error" key, its "content" becomes the mail's HTML, and
 * the plain send is chained, with its outcome passed on to the returned future. The static service
 * must be assigned before either send is used.
 */
package com.alsalor.base.mailing;

import com.alsalor.core.VertxUtil;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.mailing.Mail;
import com.alsalor.mailing.MailResult;
import com.alsalor.mailing.MailingService;

import io.vertx.core.AsyncResult;
import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Promise;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public class Mailing {

    /**
     * Logger.
     */
    private static Logger logger = LoggerFactory.getLogger(Mailing.class.getName());

    /**
     * Public static and assigned from outside this class. Both send paths end in a call on it, so
     * a null value throws a NullPointerException.
     */
    public static MailingService service;

    public static Future<MailResult> send(Mail mail) {
        Promise<MailResult> p = Promise.promise();
        // The promise itself is passed as the completion handler, so the service's result
        // completes or fails the returned future.
        service.send(mail, p);
        return p.future();
    }

    public static Future<MailResult> send(Mail mail, EmailTemplate template) {
        Promise<MailResult> promise = Promise.promise();
        JsonObject templateJson = new JsonObject()
                .put("path", ServerConfigCont.absolutePath("template"))
                .put("template", template.getTemplate())
                .put("model", template.getModel());
        VertxUtil.vertx.eventBus()
                .request("template.velocity", templateJson,
                        new Handler<AsyncResult<Message<JsonObject>>>() {
                    @Override
                    public void handle(AsyncResult<Message<JsonObject>> rt) {
                        // There are three failure paths, and each logs and then fails the promise:
                        // the request itself failed (for example, no handler or a timeout), the
                        // reply carries an "error" key, or setting the HTML or starting the send
                        // threw.
                        if (rt.succeeded()) {
                            if (!rt.result().body().containsKey("error")) {
                                try {
                                    mail.setHtml(
                                            rt.result().body().getString("content")
                                    );
                                    // Calls the one-argument overload, which sends the
                                    // now-rendered mail. Its success or failure is copied into the
                                    // outer promise.
                                    send(mail).onFailure(err -> promise.fail(err))
                                            .onSuccess(result -> promise.complete(result));
                                } catch (Exception e) {
                                    VertxUtil.log(e);
                                    promise.fail(e);
                                }
                            } else {
                                VertxUtil.log(rt.result().body().getString("error"));
                                // Fails with the reply's error text as the message, so callers see
                                // the renderer's own wording.
                                promise.fail(rt.result().body().getString("error"));
                            }
                        } else {
                            VertxUtil.log(rt.cause());
                            promise.fail(rt.cause());
                        }
                    }
                });
        return promise.future();
    }

}
