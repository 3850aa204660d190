/*
 * Decides whether the current session may use a permission code. Codes in the shared
 * publicPermission set pass without any session. For other codes, testPermitted requires a
 * logged-in user and throws when that user lacks the code, using PermissionList to show a readable
 * name. isPermitted answers the same question as a boolean without throwing.
 */
package com.alsalor.base.security.extras;

import com.alsalor.base.security.entities.PermissionList;
import com.alsalor.base.security.entities.PermissionObj;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.security.SecurityManagerInterface;
import com.alsalor.core.session.SessionManager;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityMDefault implements SecurityManagerInterface {

    private static Logger logger = Logger.getLogger(SecurityMDefault.class.getName());

    /**
     * Codes open to everyone, including callers with no session; filled through the
     * addPublicPermission overloads.
     */
    public static Set<String> publicPermission = new HashSet<>();

    public static void addPublicPermission(String... permission) {
        for (String str : permission) {
            publicPermission.add(str);
        }
    }

    public static void addPublicPermission(Collection<String> list) {
        publicPermission.addAll(list);
    }

    @Override
    public void testPermitted(String permission) throws Ex {
        // Public codes return before the login check, so a public permission never requires a
        // session.
        if(publicPermission.contains(permission)) {
            return;
        }
        testLoggedIn();
        User user = SessionManager.getUser();
        if (!user.isPermission(permission)) {
            // The message prefers the catalog name, e.g. a permission named "Agregar tipo de
            // verificación" shows that text; a code missing from the catalog is logged as severe
            // and shown as the raw code.
            PermissionObj perm = PermissionList.get(permission);
            if (perm == null) {
                logger.log(Level.SEVERE, "No existe el PermissionObj para el permiso" + permission);
                throw new Ex(Ex.EX_NOT_PERMISSION, "No puedes realizar la acción solicitada ya que no posees el permiso: <b>" + permission + "</b>");
            }
            throw new Ex(Ex.EX_NOT_PERMISSION, "No puedes realizar la acción solicitada ya que no posees el permiso: <b>" + perm.getName() + "</b>");
        }
    }

    @Override
    public boolean isPermitted(String permission) {
        if(publicPermission.contains(permission)) {
            return true;
        }
        // A null session user gives false rather than an exception, so unlike testPermitted this
        // never requires a login.
        return (SessionManager.getUser() != null && ((User) SessionManager.getUser()).isPermission(permission));
    }

    @Override
    public void testLoggedIn() throws Ex {
        SessionManager.testUserLoggedIn();
    }

}
