/*
 * Holds the settings for action logging: an on/off flag, a set of action names to exclude and a
 * set of permission names to exclude. A shared default instance starts enabled and excludes the
 * "LIST" action and a fixed group of permission codes. The getters hand back the live sets, so
 * callers that add to them change this object directly.
 */
package com.alsalor.base.logs.cont;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ActionLogConfig {
    public static final String FILE_NAME = "actionlog";
    public static final ActionLogConfig DEFAULT_CONFIG;

    static {
        DEFAULT_CONFIG = new ActionLogConfig();
        // The getter returns the live set, so this adds to the default's own excluded actions.
        DEFAULT_CONFIG.getExcludeActions().add("LIST");
        DEFAULT_CONFIG.addExcludePermissions("CORE_METHODSNAME_INVOQUE",
                "CORE_METHODSNAME_LIST",
                "CORE_METHODSNAME_INVOQUETRAN",
                "CORE_SERVERCONFIG_FILE_READ",
                "CORE_SERVERCONFIG_FILE_LIST",
                "CORE_SERVERCONFIG_SAVE",
                "CORE_SERVERCONFIG_SAVE");
    }

    /**
     * Merges the given names into the current set and returns this object so calls can be chained;
     * a name already present stays once.
     */
    public ActionLogConfig addExcludePermissions(String... permission) {
        excludePermissions.addAll(Arrays.asList(permission));
        return this;
    }

    /**
     * Each new instance starts enabled with two empty, mutable sets.
     */
    private boolean enabled = true;
    private Set<String> excludeActions = new HashSet<>();
    private Set<String> excludePermissions = new HashSet<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getExcludeActions() {
        return excludeActions;
    }

    public void setExcludeActions(Set<String> excludeActions) {
        this.excludeActions = excludeActions;
    }

    public Set<String> getExcludePermissions() {
        return excludePermissions;
    }

    public void setExcludePermissions(Set<String> excludePermissions) {
        this.excludePermissions = excludePermissions;
    }
}
