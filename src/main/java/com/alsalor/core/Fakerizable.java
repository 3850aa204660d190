package com.alsalor.core;

/**
 * A tran that can fill itself with fake data (CoreGlobal.faker).
 */
public interface Fakerizable {

    Fakerizable faker();
}
