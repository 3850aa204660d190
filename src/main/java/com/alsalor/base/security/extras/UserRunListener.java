/*
 * Decides whether a User object may be added, based on the session's current user. Root users may
 * add anything. Other users may add only non-root users. Without a session user, adding is
 * refused.
 */
package com.alsalor.base.security.extras;

import com.alsalor.base.security.entities.User;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.session.SessionManager;
import com.alsalor.jconf.listeners.ClassRunListener;

import java.util.logging.Level;
import java.util.logging.Logger;

public class UserRunListener implements ClassRunListener<User> {

    @Override
    public boolean beforeAddObj(User t) {
        User user = null;
        // If reading the session throws Ex, the error is logged and user stays null, so the add is
        // refused.
        try {
            if (SessionManager.getSessionData() != null) {
                user = SessionManager.getSessionData().getUser();
            }
        } catch (Ex ex) {
            Logger.getLogger(UserRunListener.class.getName()).log(Level.SEVERE, null, ex);
        }
        if (user == null) {
            return false;
        }
        // Root is checked before the target, so a root session user may add another root user.
        if (user.isRoot()) {
            return true;
        }
        // A non-root session user may add only non-root users.
        if (t.isRoot()) {
            return false;
        }
        return true;
    }

}
