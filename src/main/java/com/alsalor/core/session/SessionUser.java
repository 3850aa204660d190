package com.alsalor.core.session;

/**
 * The user a session belongs to.
 */
public interface SessionUser {

    Long getId();

    String getName();
}
