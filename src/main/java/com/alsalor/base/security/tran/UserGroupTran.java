package com.alsalor.base.security.tran;

import com.alsalor.base.security.entities.User;
import com.alsalor.base.security.entities.UserGroup;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.HashSet;
import java.util.Set;

public class UserGroupTran extends GenericTran<UserGroup> {

    private String nombre;

    // Starts empty, so a request without usersId gives a group without users.
    private Set<Long> usersId = new HashSet<>();

    /**
     * Resolved from usersId by UserGroupCont.assign.
     */
    private transient Set<User> users = new HashSet<>();

    /**
     * Copies only nombre; UserGroupCont sets the users. UPDATE edits the group loaded into
     * getMe(), any other op starts a new one.
     */
    @Override
    public UserGroup build(Op op) {
        UserGroup res;
        if (Op.UPDATE.equals(op)) {
            res = getMe();
        } else {
            res = new UserGroup();
        }
        res.setNombre(nombre);
        return res;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public Set<Long> getUsersId() {
        return usersId;
    }

    public void setUsersId(Set<Long> usersId) {
        this.usersId = usersId;
    }

    public Set<User> getUsers() {
        return users;
    }

    public void setUsers(Set<User> users) {
        this.users = users;
    }

}
