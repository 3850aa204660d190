// Stand-in for the país client of the address service: the code only constructs it.
package ar.gob.misiones.direccion.pais;

import io.vertx.core.Vertx;

public class PaisRepo {

    private final String secret;
    private final Vertx vertx;

    public PaisRepo(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }
}
