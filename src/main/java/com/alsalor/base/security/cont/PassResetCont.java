/*
 * Exposes a static timer hook taking a Vertx instance; it only prints a message.
 */
package com.alsalor.base.security.cont;

import io.vertx.core.Vertx;

public class PassResetCont {

    public static void registerTimer(Vertx vertx) {
        System.out.print("PassResetCont funcionamiento suspendido, temporalmente");
    }

}
