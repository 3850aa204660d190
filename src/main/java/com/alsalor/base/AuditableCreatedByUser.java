/*
 * Supplies the computed createdByUser field that InitBase registers on auditable entities:
 * getValue looks up the User whose id is the entity's createdBy, and getReturnClass reports User
 * as the field's type.
 */
package com.alsalor.base;

import com.alsalor.base.security.cont.UserCont;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.AuditableEntity;
import com.alsalor.core.CoreGlobal;
import com.alsalor.jconf.JConfCustomValue;

import java.util.logging.Level;
import java.util.logging.Logger;

public class AuditableCreatedByUser implements JConfCustomValue<User, AuditableEntity> {

    private static Logger logger = Logger.getLogger(AuditableCreatedByUser.class.getName());

    @Override
    public User getValue(AuditableEntity entity, String fieldName) {
        User user = null;
        // Any failure during the lookup is logged and yields null rather than propagating to the
        // caller.
        try {
            final UserCont cont = CoreGlobal.injectEJB(UserCont.class);
            user = cont.find(entity.getCreatedBy());
        } catch (Exception ex) {
            logger.log(Level.SEVERE, ex.getMessage(), ex);
        }
        return user;
    }

    @Override
    public Class getReturnClass() {
        return User.class;
    }

}
