/*
 * Builds a VerifyEntity from a Verify value and a User. It makes a new entity on create and
 * updates the held entity otherwise. Callers set user separately from userId before calling build.
 */
package com.alsalor.base.security.tran;

import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.entities.Verify;
import com.alsalor.base.security.entities.VerifyEntity;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

public class VerifyTran extends GenericTran<VerifyEntity> {

    /**
     * build never reads userId. The caller uses it to resolve the User that is then passed to
     * setUser.
     */
    private Long userId;

    private Verify verify;

    /**
     * Marked transient, so Java serialization leaves it out. Because build copies it into the
     * entity, it must be set before build.
     */
    private transient User user;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Verify getVerify() {
        return verify;
    }

    public void setVerify(Verify verify) {
        this.verify = verify;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    @Override
    public VerifyEntity build(Op op) {
        VerifyEntity retorno;
        // Op.CREATE.equals(op) is null-safe, so any other op, including null, updates the entity
        // from getMe().
        if (Op.CREATE.equals(op)) {
            retorno = new VerifyEntity();
        } else {
            retorno = getMe();
        }
        // Both fields are assigned as they are. A null user or verify overwrites the entity's
        // existing value.
        retorno.setUser(user);
        retorno.setVerify(verify);
        return retorno;
    }

}
