/*
 * Decides whether a PermissionObj may be added. Root users always may; other users only if they
 * hold the object's code as a permission.
 */
package com.alsalor.base.security.jconf;

import com.alsalor.base.security.entities.PermissionObj;
import com.alsalor.base.security.entities.User;
import com.alsalor.core.session.SessionManager;
import com.alsalor.jconf.listeners.ClassRunListener;

public class PermissionObjRunListener implements ClassRunListener<PermissionObj> {

    @Override
    public boolean beforeAddObj(PermissionObj t) {
        User user = SessionManager.getUser();
        if (user == null) {
            return false;
        }
        if (user.isRoot()) {
            return true;
        }
        // The object's code is checked as a permission string, so a missing session user gives
        // false and non-root users need that exact code.
        return user.isPermission(t.getCode());
    }

}
