/*
 * EJB controller that creates, updates and removes UserGroup entities while keeping each User's
 * side of the link in step. Create and update first resolve the request's user ids into User
 * entities (assign), then check the name (validate), then build the entity and merge every user
 * whose group set changed. Update compares the stored group's users with the requested ones, so
 * only changed links are touched. Remove unlinks the group from all its users before deleting it.
 */
package com.alsalor.base.security.cont;

import com.alsalor.base.direccion.cont.ProvinciaCont;
import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.entities.UserGroup;
import com.alsalor.base.security.tran.UserGroupTran;
import com.alsalor.core.CoreGlobal;
import com.alsalor.core.GenericContTran;
import com.alsalor.core.extras.Op;
import com.alsalor.core.logicalremove.RemoveTran;
import com.alsalor.methodname.MethodName;

import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJB;
import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.Query;

@Stateless
@LocalBean
public class UserGroupCont extends GenericContTran<UserGroup, UserGroupTran> {

    /**
     * Logger.
     */
    private static Logger logger = Logger.getLogger(UserGroupCont.class.getName());

    /**
     * User cont.
     */
    @EJB
    public UserCont userCont;

    @Override
    @MethodName(name = "USERGROUP_ADD")
    public UserGroup create(UserGroupTran tran) throws Exception {
        ProvinciaCont provCont = CoreGlobal.injectEJB(ProvinciaCont.class);
        provCont.findRandom(3, true);

        // assign must come first: it loads the users that the code below reads from the tran, and
        // on update it loads the stored entity that validate compares against.
        assign(tran, Op.CREATE);
        validate(tran, Op.CREATE);
        UserGroup usergroup = tran.build(Op.CREATE);
        usergroup.setUsers(tran.getUsers());
        // Each user gets the group added on its own side and is merged before the group is
        // persisted.
        usergroup.getUsers().forEach(user -> {
            user.addUserGroup(usergroup);
            em.merge(user);
        });
        em.persist(usergroup);
        logger.log(Level.INFO, "USERGROUP_ADD executed");
        return usergroup;
    }

    @Override
    @MethodName(name = "USERGROUP_UPD")
    public UserGroup update(UserGroupTran tran) throws Exception {
        assign(tran, Op.UPDATE);
        validate(tran, Op.UPDATE);
        UserGroup usergroup = tran.build(Op.UPDATE);
        // The stored group supplies the current users. Example: stored {A,B} and requested {B,C}
        // gives C the group added, A the group removed (if A is not deleted), and leaves B
        // unchanged.
        UserGroup actUsergroup = findEx(tran.getId());
        Set<User> oldUsers = actUsergroup.getUsers();
        tran.getUsers().forEach(newUser -> {
            if (!oldUsers.contains(newUser)) {
                newUser.addUserGroup(usergroup);
                em.merge(newUser);
            }
        });
        oldUsers.forEach((User oldUser) -> {
            if (!tran.getUsers().contains(oldUser)) {
                // Users that have a deletedAt value keep their link to the group.
                if (oldUser.getDeletedAt() == null) {
                    oldUser.removeUserGroup(usergroup);
                    em.merge(oldUser);
                }
            }
        });
        usergroup.setUsers(tran.getUsers());
        em.merge(usergroup);
        logger.log(Level.INFO, "USERGROUP_UPD executed");
        return usergroup;
    }

    @Override
    @MethodName(name = "USERGROUP_REM")
    public UserGroup remove(RemoveTran tran) throws Exception {
        UserGroup usergroup = findEx(tran.getId());
        // A null or empty user set skips the unlinking and goes straight to removal.
        if ((usergroup.getUsers() != null) && !usergroup.getUsers().isEmpty()) {
            usergroup.getUsers().forEach(user -> {
                user.removeUserGroup(usergroup);
                em.merge(user);
            });
        }
        em.remove(usergroup);
        return usergroup;
    }

    /**
     * On UPDATE, setMe stores the current entity, which validate uses to read the old name.
     */
    private void assign(UserGroupTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            tran.setMe(findEx(tran.getId()));
        }
        tran.setUsers(userCont.findAsSet(tran.getUsersId()));
    }

    private void validate(UserGroupTran tran, Op op) throws Exception {
        if (op == Op.UPDATE) {
            // The name is checked only when it changes. On CREATE, findUserGroup runs without a
            // prior count, and its result goes to existDisabledEx either way.
            if (!tran.getMe().getNombre().equals(tran.getNombre())) {
                if (countUserGroup(tran.getNombre()) > 0L) {
                    UserGroup usergroup = findUserGroup(tran.getNombre());
                    existDisabledEx(usergroup);
                }
            }
        } else if (op == Op.CREATE) {
            UserGroup usergroup = findUserGroup(tran.getNombre());
            existDisabledEx(usergroup);
        }
    }

    /**
     * REQUIRES_NEW applies only to calls that go through the container's bean proxy. validate
     * calls this method on the same instance, so those calls run in the caller's transaction.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public long countUserGroup(String nombre) throws Exception {
        Query q = em.createNamedQuery("UserGroup.count.nombre");
        q.setParameter("nombre", nombre);
        // The named count query returns a single Long, which is unboxed to the long return value.
        return (Long) q.getSingleResult();
    }

    @TransactionAttribute(value = TransactionAttributeType.REQUIRES_NEW)
    public UserGroup findUserGroup(String nombre) throws Exception {
        Query q = em.createNamedQuery("UserGroup.find.nombre");
        q.setParameter("nombre", nombre);
        return singleResult(q);
    }

}
