/*
 * Holds the permission catalog in three static lists: every known permission, the permissions the
 * manager hides, and the registered groups. Registering a group records it and also appends its
 * permissions to the main list. get searches that main list by code to find display names. None of
 * the add methods check for duplicates, so each lookup returns the first match in insertion order.
 */
package com.alsalor.base.security.entities;

import java.util.LinkedList;
import java.util.List;

public class PermissionList {
    
    public static List<PermissionObj> permissions = new LinkedList<>();
    /**
     * Kept apart from permissions: adding here does not put a permission into the main catalog.
     */
    public static List<PermissionObj> permissionsHideGestor = new LinkedList<>();
    public static List<PermissionGroup> permissions_groups = new LinkedList<>();
    
    public static PermissionObj get(String perm) {
        for (PermissionObj pp : permissions) {
            if (pp.getCode().equals(perm)) {
                return pp;
            }
        }
        return null;
    }
    
    public static void addHideGestor(PermissionObj perm) {
        permissionsHideGestor.add(perm);
    }
    
    public static void remHideGestor(String code) {
        // Removes a single entry: the first one with this code, since List.remove compares through
        // PermissionObj.equals, which looks at the code.
        PermissionObj perm = findPermissionsHideGestor(code);
        if (perm != null) {
            permissionsHideGestor.remove(perm);
        }
    }
    
    /*
    * El gestor oculta los permisos asociados a este grupo
     */
    public static void addHideGestor(PermissionGroup group) {
        // Copies the group's current permissions; ones added to the group later are not hidden.
        permissionsHideGestor.addAll(group.getPermisos());
    }
    
    public static void add(PermissionObj perm) {
        permissions.add(perm);
    }
    
    public static void add(PermissionGroup group){
        permissions_groups.add(group);
        // Copies the group's permissions at registration time; permissions added to the group
        // afterwards do not appear in the main list.
        permissions.addAll(group.getPermisos());
    }
    
    public static void add(List<PermissionObj> perms, Class methodsNameClazz) {
        permissions.addAll(perms);
    }
    
    public static PermissionGroup findGroupByCode(String code) {
        for (PermissionGroup pg : permissions_groups) {
            if (pg.getCode().equals(code)) {
                return pg;
            }
        }
        return null;
    }
    
    public static List<String> getPermissionsAsString() {
        List<String> res = new LinkedList<>();
        permissions.forEach(p -> res.add(p.getCode()));
        return res;
    }

    public static PermissionObj findPermissionsHideGestor(String code) {
        for (PermissionObj pg : permissionsHideGestor) {
            if (pg.getCode().equals(code)) {
                return pg;
            }
        }
        return null;
    }
    
    public static List<String> getPermissionsHideGestorAsString() {
        List<String> res = new LinkedList<>();
        permissionsHideGestor.forEach(p -> res.add(p.getCode()));
        return res;
    }

}
