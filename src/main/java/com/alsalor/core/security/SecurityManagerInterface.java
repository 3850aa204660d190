package com.alsalor.core.security;

import com.alsalor.core.ex.Ex;

/**
 * Permission policy plugged into SecurityM.
 */
public interface SecurityManagerInterface {

    void testPermited(String permission) throws Ex;

    boolean isPermited(String permission);

    void testLoggedIn() throws Ex;
}
