/*
 * Decides whether a PermissionGroup may be added, based on the session user's permissions.
 */
package com.alsalor.base.security.jconf;

import com.alsalor.base.security.entities.PermissionGroup;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.session.SessionManager;
import com.alsalor.jconf.listeners.ClassRunListener;

public class PermissionGroupRunListener implements ClassRunListener<PermissionGroup> {

    @Override
    public boolean beforeAddObj(PermissionGroup t) {
        User user = SessionManager.getUser();
        if (user == null) {
            return false;
        }
        if (user.isRoot()) {
            return true;
        }
        // A non-root user passes if they hold at least one of the group's permissions. For
        // example, a user with only "A" passes for a group with ["A","B"]. A group with no
        // permissions always fails.
        return t.getPermisosAsString().stream().anyMatch(str -> {
            return user.isPermission(str);
        });
    }

}
