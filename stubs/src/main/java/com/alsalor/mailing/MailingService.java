// Stand-in for the callback interface of the mailing service client.
package com.alsalor.mailing;

import io.vertx.core.AsyncResult;
import io.vertx.core.Handler;

public interface MailingService {

    void send(Mail mail, Handler<AsyncResult<MailResult>> handler);
}
