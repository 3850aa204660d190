/*
 * Sends mail through the Mailing service obtained from VertxUtil. The mail goes either as given or
 * after its HTML body is rendered from a Velocity template by the Template service.
 */
package com.alsalor.base.mailing;

import ar.gob.misiones.template.Template;

import com.alsalor.core.VertxUtil;
import com.alsalor.mailing.Mail;
import com.alsalor.mailing.MailResult;
import com.alsalor.mailing.Mailing;

import io.vertx.core.Future;
import io.vertx.core.Promise;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

public class BaseMailing {

    private static Logger logger = LoggerFactory.getLogger(BaseMailing.class.getName());

    /**
     * Envia el correo
     */
    public static Future<MailResult> send(Mail mail) {
        return VertxUtil.<Mailing>getMs(Mailing.class).send(mail);
    }

    /**
     * Envia el correo usando la plantilla.
     */
    public static Future<MailResult> send(Mail mail, EmailTemplate template) {
        // The promise completes with the send result. It fails with the rendering error, the send
        // failure, or any exception thrown while setting the HTML or starting the send; each of
        // these except the send failure is also logged through VertxUtil.
        Promise<MailResult> promise = Promise.promise();

        Template ms = VertxUtil.getMs(Template.class);
        ms.velocity(template.getTemplate(), template.getModel())
                .onSuccess(html -> {
                    try {
                        // The rendered HTML becomes the mail body before the plain send runs.
                        mail.setHtml(html);
                        send(mail)
                                .onFailure(cause -> promise.fail(cause))
                                .onSuccess(result -> promise.complete(result));
                    } catch (Exception e) {
                        VertxUtil.log(e);
                        promise.fail(e);
                    }
                })
                .onFailure(error -> {
                    VertxUtil.log(error);
                    promise.fail(error);
                });

        return promise.future();
    }

}
