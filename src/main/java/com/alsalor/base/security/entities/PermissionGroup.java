/*
 * Groups permissions under a code and a display name, holding them in an ordered list that callers
 * can search by code or read as a set of codes. addPermiso appends even when the code is already
 * present, logging a warning instead of refusing. The list can therefore hold entries that share a
 * code: find returns the first of them, and getPermisosAsString collapses them. Both constructors
 * start with an empty list, and the annotations attach entity metadata and a listener run before a
 * group is added.
 */
package com.alsalor.base.security.entities;

import com.alsalor.base.security.jconf.PermissionGroupRunListener;
import com.alsalor.core.EntityInfo;
import com.alsalor.core.Gender;
import com.alsalor.jconf.annot.JConfEntity;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

@EntityInfo(name = "grupo de permisos", gender = Gender.MALE)
@JConfEntity(beforeAddRun = PermissionGroupRunListener.class)
public class PermissionGroup {

    private static final Logger logger = Logger.getLogger(PermissionGroup.class.getName());

    public static PermissionGroup build(String code, String name) {
        return new PermissionGroup(code, name);
    }

    /**
     * Linear scan in insertion order; returns null when no permission has this code.
     */
    public PermissionObj find(String code) {
        for (PermissionObj p : permisos) {
            if (p.getCode().equals(code)) {
                return p;
            }
        }
        return null;
    }

    public PermissionGroup addPermiso(PermissionObj perm) {
        if(hasPermiso(perm.getCode())) {
           logger.log(Level.WARNING,String.format("Se quiere agregar el permiso %s al grupo %s, que ya contiene un permiso con dicho código",perm.getCode(),getCode()));
        }
        permisos.add(perm);
        return this;
    }

    public boolean hasPermiso(String code) {
        // The argument is the receiver of equals, so a null code argument throws
        // NullPointerException, while stored permissions with null codes are simply not matched.
        return permisos.stream().filter(permiso -> code.equals(permiso.getCode())).count() > 0;
    }

    public Set<String> getPermisosAsString() {
        // The set collapses duplicates, e.g. two entries with code "X" yield the single element
        // "X".
        return permisos.stream().map(permiso -> permiso.getCode()).collect(Collectors.toSet());
    }

    String code;
    String name;
    List<PermissionObj> permisos;

    public PermissionGroup() {
        permisos = new LinkedList<>();
    }

    public PermissionGroup(String code, String name) {
        this.code = code;
        this.name = name;
        permisos = new LinkedList<>();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<PermissionObj> getPermisos() {
        return permisos;
    }

    /**
     * Replaces the list outright; later addPermiso calls then modify the list passed in here.
     */
    public void setPermisos(List<PermissionObj> permisos) {
        this.permisos = permisos;
    }

}
