/*
 * Loads initial users from the import/users.json server-config file at startup: init obtains the
 * root user, and initUsers creates one user per JSON entry through the USER_CM_ADD method, acting
 * as that root user.
 */
package com.alsalor.base;

import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.tran.UserCMTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.methodname.MethodNameCont;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.vertx.core.Vertx;
import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import java.io.File;

/**
 *
 * InitData es utilizado para la carga inicial de los usuarios desde el archivo
 * import/users.json de la configuracion del servidor.
 */
public class InitData {

    private static Logger logger = LoggerFactory.getLogger(InitData.class.getName());

    private static ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so entries may carry fields that UserCMTran does
        // not declare.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static void init(Vertx vertx) {
        try {
            RequestContext.initialize();
            final UserCont uCont = CoreGlobal.injectEJB(UserCont.class);
            final User user = uCont.findUserRoot();
            initUsers(user);
        } catch (Exception e) {
            // Any failure here is only logged, and startup continues without imported users.
            logger.error("No se pudo inicializar InitData", e);
        }
    }

    public static void initUsers(User user) {
        final File file = ServerConfigCont.file("import/users.json");
        // Without the file nothing happens; a file that cannot be read or parsed is logged as a
        // whole.
        if (file.exists()) {
            try {
                JsonNode json = mapper.readTree(file);
                // Iterates the top-level entries (array elements, or field values for an object);
                // each is converted on its own, so an entry that fails conversion or creation is
                // skipped without stopping the rest.
                json.forEach(v -> {
                    try {
                        UserCMTran dto = mapper.treeToValue(v, UserCMTran.class);
                        MethodNameCont.invoke("USER_CM_ADD", dto, user);
                    } catch (Exception e) {
                        // los usuarios que no se pueden crear se ignoran
                    }
                });
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }

        }
    }
}
