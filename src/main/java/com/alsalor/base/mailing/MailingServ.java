/*
 * Sends mail for POST /mail without blocking the request thread. The JSON body becomes a Mail and
 * Mailing.send returns a Vert.x Future. The suspended JAX-RS response is resumed from whichever
 * callback fires.
 */
package com.alsalor.base.mailing;

import com.alsalor.core.ex.Ex;
import com.alsalor.core.security.SecurityM;
import com.alsalor.mailing.Mail;
import com.alsalor.mailing.MailResult;

import io.vertx.core.Future;
import io.vertx.core.json.JsonObject;

import javax.ejb.LocalBean;
import javax.enterprise.context.RequestScoped;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.container.AsyncResponse;
import javax.ws.rs.container.Suspended;
import javax.ws.rs.core.MediaType;

@RequestScoped
@LocalBean
@Path("mail")
public class MailingServ {

    /**
     * Returns as soon as the callbacks are registered; the client waits until resume is called.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("application/json")
    public void sendMailAsync(
            @Suspended final javax.ws.rs.container.AsyncResponse asyncResponse,
            JsonObject body)
            throws Ex, InterruptedException {

        SecurityM.testPermitted("MAILING_SEND");
        Future<MailResult> sending = Mailing.send(new Mail(body));
        sending.onSuccess(res -> {
            JsonObject jo
                    = new JsonObject()
                    .put("sms", "Exito")
                    .put("response", res.toJson());
            asyncResponse.resume(jo.encode());
        });
        // On failure only the error message is sent, under the same sms key that success uses for
        // its fixed text.
        sending.onFailure(err -> {
            JsonObject jo
                    = new JsonObject()
                    .put("sms", err.getMessage());
            asyncResponse.resume(jo.encode());
        });
    }
}
