package com.alsalor.core.security;

import com.alsalor.core.ex.Ex;

/**
 * Permission checks through the installed policy. Until one is installed (smi null) everything
 * passes, so start-up code can run.
 */
public class SecurityM {

    public static SecurityManagerInterface smi;

    public static void testPermitted(String permission) throws Ex {
        if (smi != null) {
            smi.testPermitted(permission);
        }
    }

    public static boolean isPermitted(String permission) {
        return smi == null || smi.isPermitted(permission);
    }
}
