package com.alsalor.core;

/**
 * Display name of an object, used in the success messages and the action log.
 */
public interface MyName {

    String myName();
}
