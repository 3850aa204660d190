// Stand-in for the departamento client of the address service: the code only constructs it.
package ar.gob.misiones.direccion.departamento;

import io.vertx.core.Vertx;

public class DepartamentoRepo {

    private final String secret;
    private final Vertx vertx;

    public DepartamentoRepo(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
    }
}
