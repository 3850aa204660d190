/*
 * Declares the permission checks a policy provides: throwing tests for a permission or a login,
 * plus a boolean query.
 */
package com.alsalor.core.security;

import com.alsalor.core.ex.Ex;

/**
 * Permission policy plugged into SecurityM.
 */
public interface SecurityManagerInterface {

    void testPermitted(String permission) throws Ex;

    boolean isPermitted(String permission);

    void testLoggedIn() throws Ex;
}
