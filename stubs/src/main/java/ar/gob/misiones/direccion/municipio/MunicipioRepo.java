// Stand-in for the municipio client of the address service: the code only constructs it.
package ar.gob.misiones.direccion.municipio;

import io.vertx.core.Vertx;

public class MunicipioRepo {

    private final String secret;
    private final Vertx vertx;

    public MunicipioRepo(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }
}
