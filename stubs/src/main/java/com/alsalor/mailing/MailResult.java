// Stand-in for the send result of the mailing service client: what the outbox stand-in did with one mail.
package com.alsalor.mailing;

import io.vertx.core.json.JsonObject;

public class MailResult {

    private final JsonObject response;

    public MailResult(JsonObject response) {
        this.response = response;
    }

    /**
     * The outbox file name and the recipients of the mail.
     */
    public JsonObject getResponse() {
        return response;
    }

    public JsonObject toJson() {
        return response.copy();
    }
}
