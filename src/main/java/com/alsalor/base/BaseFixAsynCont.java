/*
 * Rewrites one user row per call, either rebuilding its search text or stripping accents from its
 * name; BaseFixCont loops over all users and calls these methods one id at a time.
 */
package com.alsalor.base;

import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.util.SearchUtil;

import io.vertx.core.logging.Logger;
import io.vertx.core.logging.LoggerFactory;

import javax.ejb.Asynchronous;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

import org.apache.commons.lang3.StringUtils;

@Stateless
@LocalBean
public class BaseFixAsynCont {

    protected final static Logger logger = LoggerFactory.getLogger(BaseFixAsynCont.class);

    /**
     * Declared asynchronous with its own REQUIRES_NEW transaction, so when invoked through the
     * container one user's failure does not undo updates already made for other users.
     */
    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateFixUser(Long userId) throws Ex {
        UserCont userCont = CoreGlobal.injectEJB(UserCont.class);
        final User user = userCont.findEx(userId);
        // Persona surname, given names and document are added to the search text only when a
        // persona is linked; otherwise only name, email and cuit are stored.
        if (user.getPersona() != null) {
            user.setSearch(SearchUtil.toStore(user.getName(), user.getCorreo(),
                    user.getCuit(),
                    user.getPersona().getNombres(),
                    user.getPersona().getApellido(),
                    user.getPersona().getDocumento()
            ));
            userCont.nativeMergeRN(user);
        } else {
            user.setSearch(SearchUtil.toStore(user.getName(), user.getCorreo(), user.getCuit()));
            userCont.nativeMergeRN(user);
        }
    }

    @Asynchronous
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public void updateFixUserName(Long userId) throws Ex {
        UserCont userCont = CoreGlobal.injectEJB(UserCont.class);
        final User user = userCont.findEx(userId);
        // Null or empty names skip the write entirely; otherwise accents are removed, so a name
        // stored as "José" is saved back as "Jose".
        if (user.getName() != null && !user.getName().isEmpty()) {
            user.setName(StringUtils.stripAccents(user.getName()));
            userCont.nativeMergeRN(user);
        }
    }
}
