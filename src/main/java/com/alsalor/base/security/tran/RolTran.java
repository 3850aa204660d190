/*
 * Carries a role's name and permission codes and turns them into a Rol through build, either a
 * fresh one or the role already loaded into getMe().
 */
package com.alsalor.base.security.tran;

import com.alsalor.base.security.entities.Rol;
import com.alsalor.core.GenericTran;
import com.alsalor.core.extras.Op;

import java.util.HashSet;
import java.util.Set;

public class RolTran extends GenericTran<Rol> {

    private String name;

    private Set<String> permissions = new HashSet<>();

    public RolTran() {
    }

    public RolTran(String name, Set<String> permissions) {
        this.name = name;
        this.permissions = permissions;
    }

    /**
     * UPDATE edits the role loaded into getMe(); any other op starts a new one. The permissions
     * are copied into a new mutable set.
     */
    @Override
    public Rol build(Op op) {
        Rol res;
        // Called on the constant, so a null op builds a new Rol instead of throwing.
        if (Op.UPDATE.equals(op)) {
            // getMe() must already hold the loaded role; UPDATE changes that instance in place.
            res = getMe();
        } else {
            res = new Rol();
        }
        res.setName(name);
        // A null set becomes an empty one, and because of the copy, later changes to this
        // transfer's set do not reach the built role.
        res.setPermissions(permissions == null ? new HashSet<>() : new HashSet<>(permissions));
        return res;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Set<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<String> permissions) {
        this.permissions = permissions;
    }

}
