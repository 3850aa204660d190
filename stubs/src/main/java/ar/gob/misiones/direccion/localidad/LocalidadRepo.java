// Stand-in for the localidad client of the address service: looks up the classpath data file
// localidades.json (a few localidades with their codigo postal).
package ar.gob.misiones.direccion.localidad;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class LocalidadRepo {

    private final String secret;
    private final Vertx vertx;
    private final List<Localidad> localidades;

    public LocalidadRepo(String secret, Vertx vertx) {
        this.secret = secret;
        this.vertx = vertx;
        try (InputStream in = LocalidadRepo.class.getClassLoader().getResourceAsStream("localidades.json")) {
            if (in == null) {
                throw new IOException("No se encontró localidades.json en el classpath");
            }
            try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                localidades = new Gson().fromJson(reader, new TypeToken<List<Localidad>>() { }.getType());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Completes with the localidad of that id, or null.
     */
    public Future<Localidad> findId(Long id) {
        for (Localidad l : localidades) {
            if (l.getId().equals(id)) {
                return Future.succeededFuture(l);
            }
        }
        return Future.succeededFuture(null);
    }

    /**
     * Completes with the first localidad of that codigo postal, or null.
     */
    public Future<Localidad> findCodigoPostal(String codigoPostal) {
        String cp = codigoPostal == null ? "" : codigoPostal.trim();
        for (Localidad l : localidades) {
            if (l.getCodigoPostal().equals(cp)) {
                return Future.succeededFuture(l);
            }
        }
        return Future.succeededFuture(null);
    }
}
