/*
 * Manages roles as container-managed beans. Create and update run assign, then validate, then
 * build and persist or merge, because validate reads the stored role that assign loads on update.
 * Validation rejects duplicate names, roles without permissions and permissions the session user
 * lacks. Removal is permanent only: disable and enable always throw, and remove first detaches the
 * role from every user. createOrUpdate offers an additive path that merges permissions into an
 * existing role found by name.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.security.entities.Rol;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.tran.RolTran;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.LogicalRemoveOverride;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.core.session.SessionManager;
import com.alsalor.methodname.MethodName;

import java.util.Set;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

@Stateless
@LocalBean
public class RolCont extends GenericContTran<Rol, RolTran> implements LogicalRemoveOverride<Rol> {

    private static Logger logger = Logger.getLogger(RolCont.class.getName());

    @EJB
    public UserCont userCont;

    @MethodName(name = "ROL_ADD")
    @Override
    public Rol create(RolTran tran) throws Exception {
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        Rol record = tran.build(Op.CREATE);
        em.persist(record);
        return record;
    }

    @MethodName(name = "ROL_UPD")
    @Override
    public Rol update(RolTran tran) throws Exception {

        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        Rol record = tran.build(Op.UPDATE);
        em.merge(record);
        return record;

    }

    @MethodName(name = "ROL_REM")
    @Override
    public Rol remove(RemoveTran tran) throws Exception {
        // findEx makes a missing id fail; the session user may not remove any role they hold.
        Rol r = findEx(tran.getId());
        User u = SessionManager.getUser();
        if (u.getRoles().contains(r)) {
            throw new Ex("No puedes eliminar tu propio rol.");
        }
        // Every user holding the role is detached and merged before em.remove, so no user's role
        // set still refers to the deleted role.
        for (User user : userCont.findAll()) {
            if (user.getRoles().contains(r)) {
                user.getRoles().remove(r);
                em.merge(user);
            }
        }
        em.remove(r);
        return r;
    }

    /**
     * Only UPDATE loads the stored role into tran.me; CREATE leaves it untouched, so validate
     * reads getMe only on update.
     */
    public void assign(RolTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
        }
    }

    public void validate(RolTran tran, Op op) throws Ex, Exception {

        // On update, the name is checked only when it differs from the stored one, so saving a
        // role under its own name is not counted as a duplicate.
        if (op == Op.UPDATE) {
            if (!tran.getMe().getName().equals(tran.getName())) {
                if (countRol(tran.getName()) > 0) {
                    Rol rol = findByName(tran.getName());
                    existDisabledEx(rol);
                }
            }

        } else if (op == Op.CREATE) {
            if (countRol(tran.getName()) > 0) {
                Rol rol = findByName(tran.getName());
                existDisabledEx(rol);
            }
        }
        // Permissions are checked before the name. A null or empty set throws here; otherwise
        // emptyExc is applied to the name.
        if (tran.getPermissions() != null && !tran.getPermissions().isEmpty()) {
            emptyExc(tran.getName(), "Debe ingresar el nombre del Rol");
        } else {
            throw new Ex("Debe asignar permisos al rol");
        }

        //Validar que el usuario no pueda asignar permisos que no posee
        User u = SessionManager.getUser();
        // Each requested permission must be one the session user has. For example, a user holding
        // only A cannot save a role with A and B.
        Set<String> permissions = tran.getPermissions();
        for (String rp : permissions) {
            if (!u.isPermission(rp)) {
                throw new Ex("No puedes asignar permisos que no posees.");
            }
        }

    }

    /**
     * Looks up the role by name, not by id. A new role is persisted with the given permissions,
     * while an existing one only gains missing ones, so {A, B} plus {B, C} gives {A, B, C} and
     * nothing is removed. No validation or permission check runs here.
     */
    public Rol createOrUpdate(RolTran tran) {
        Rol r = findByName(tran.getName());
        if (r == null) {
            r = tran.build(Op.CREATE);
            r.setPermissions(tran.getPermissions());
            em.persist(r);
        } else {
            Set<String> ps = tran.getPermissions();
            for (String p : ps) {
                if (!r.getPermissions().contains(p)) {
                    r.getPermissions().add(p);
                }
            }
            em.merge(r);
        }
        return r;
    }

    /**
     * REQUIRES_NEW asks the container to run this query in a fresh transaction, suspending any
     * caller transaction.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public long countRol(String name) throws Exception {
        javax.persistence.Query q = em.createNamedQuery("Rol.count.name");
        q.setParameter("name", name);
        return (long) q.getSingleResult();
    }

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public Rol findByName(String name) {
        javax.persistence.Query q = em.createNamedQuery("Rol.find.name");
        q.setParameter("name", name);
        return singleResult(q);
    }

    /**
     * Logical removal is refused for roles, and enable below likewise always throws.
     */
    @Override
    public Rol disable(Rol entity) throws Exception {
        throw new Ex("No se pueden dar de baja los roles del sistema, únicamente se permite eliminación permanente");
    }

    @Override
    public Rol enable(Rol entity) throws Exception {
        throw new Ex("No se puede restaurar los roles del sistema, únicamente se permite eliminación permanente");
    }
}
