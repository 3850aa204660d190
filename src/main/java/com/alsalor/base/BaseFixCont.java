/*
 * Maintenance operations, each exposed under a MethodName key, that recompute automatically filled
 * data: search text for personas, contenidos and users, user names without accents, and user
 * roles. The persona and contenido fixes rewrite every row within the same call. The user fixes
 * only collect ids and hand each one to BaseFixAsynCont, which reloads and saves that user in its
 * own transaction. The role sync works one page at a time from a SecuentialTran and returns a
 * SecuentialResponse that carries per-user errors.
 */
package com.alsalor.base;

import com.alsalor.base.contenido.cont.ContenidoCont;
import com.alsalor.base.contenido.entities.Contenido;
import com.alsalor.base.rrhh.cont.PersonaCont;
import com.alsalor.base.rrhh.entities.Persona;
import com.alsalor.base.security.cont.CiudadanoCont;
import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.CiudadanoConfig;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.ResponseImportar;
import com.alsalor.core.sequential.SecuentialResponse;
import com.alsalor.core.sequential.SecuentialTran;
import com.alsalor.core.util.SearchUtil;
import com.alsalor.methodname.MethodName;

import java.io.IOException;
import java.util.List;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;

/**
 *
 * BaseFixCont es la clase que se utiliza para realizar la actualizacion de los
 * datos que son agregados de forma automatica y se pueden generar como error.
 *
 */
@Stateless
@LocalBean
public class BaseFixCont {

    @MethodName(name = "BASE_FIX_PERSONASEARCH")
    public void fixSearchPersona() {
        PersonaCont perCont = CoreGlobal.injectEJB(PersonaCont.class);
        // Loads every persona at once; the search text combines surname, given names and document.
        final List<Persona> personas = perCont.findAll();
        for (Persona p : personas) {
            p.setSearch(SearchUtil.toStore(p.getApellido(), p.getNombres(), p.getDocumento()));
            perCont.nativeMergeRN(p);
        }
    }

    @MethodName(name = "BASE_FIX_CONTENIDO_SEARCH")
    public void fixSearchContenido() {
        ContenidoCont contenidoCont = CoreGlobal.injectEJB(ContenidoCont.class);
        final List<Contenido> contenidos = contenidoCont.findAll();
        for (Contenido c : contenidos) {
            c.setSearch(SearchUtil.toStore(c.getName()));
            contenidoCont.nativeMergeRN(c);
        }
    }

    @MethodName(name = "BASE_FIX_USER_SEARCH")
    public void fixUserSearch() throws Ex {
        BaseFixAsynCont asynCont = CoreGlobal.injectEJB(BaseFixAsynCont.class);
        UserCont userCont = CoreGlobal.injectEJB(UserCont.class);
        // Only ids are passed on, so each user is reloaded and saved by
        // BaseFixAsynCont.updateFixUser, and this loop does not wait on the result of any single
        // update.
        final List<User> users = userCont.findAll();
        for (User user : users) {
            asynCont.updateFixUser(user.getId());
        }

    }

    @MethodName(name = "BASE_FIX_UPDATE_USER_ROLES")
    public ResponseImportar fixUpdateUserRoles(SecuentialTran request) throws Ex, IOException {
        UserCont userCont = CoreGlobal.injectEJB(UserCont.class);
        CiudadanoCont ciudadanoCont = CoreGlobal.injectEJB(CiudadanoCont.class);
        // Handles one page: from and limit come from the request, and the response is built from
        // this page's size and the total user count so the caller can tell how many users are
        // left.
        final List<User> users = userCont.findFromToLimit(request.getFrom(), request.getLimit());
        final SecuentialResponse response = new SecuentialResponse(request, users.size(), userCont.count());
        response.setRegistrosImportados(users.size());
        final CiudadanoConfig config = ServerConfigCont.readEx("ciudadano", CiudadanoConfig.class);
        // Unless syncRoles is enabled in the ciudadano config, the whole page fails with Ex and no
        // user's roles are synced.
        if (config.isSyncRoles() == false) {
            throw new Ex("No se configuro server config para sincronizar los roles");
        }
        for (User user : users) {
            // A failure on one user is recorded in the response together with that user, and the
            // loop continues with the remaining users.
            try {
                ciudadanoCont.syncRoles(user);
            } catch (Exception ex) {
                response.addError(ex, user);
            }
        }
        return response;
    }

    @MethodName(name = "BASE_FIX_USER_NAME")
    public void fixUserName() throws Ex {
        BaseFixAsynCont asynCont = CoreGlobal.injectEJB(BaseFixAsynCont.class);
        UserCont userCont = CoreGlobal.injectEJB(UserCont.class);
        final List<User> users = userCont.findAll();
        for (User user : users) {
            asynCont.updateFixUserName(user.getId());
        }
    }

    @MethodName(name = "BASE_FIX_PERSONA_SIN_USUARIO")
    public void fixPersonaSinUsuario() throws Ex {
        BaseFixAsynCont asynCont = CoreGlobal.injectEJB(BaseFixAsynCont.class);
        UserCont userCont = CoreGlobal.injectEJB(UserCont.class);
        final List<User> users = userCont.findAll();
        for (User user : users) {
            asynCont.updateFixUserName(user.getId());
        }
    }

}
