// Stand-in for the provincia client of the address service: the code only constructs it.
package ar.gob.misiones.direccion.provincia;

import io.vertx.core.Vertx;

public class ProvinciaRepo {

    private final String secret;
    private final Vertx vertx;

    public ProvinciaRepo(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }
}
