package com.alsalor.core.logicalremove;

/**
 * A controller with its own way of sending its entities to the trash and restoring them.
 */
public interface LogicalRemoveOverride<E> {

    E disable(E entity) throws Exception;

    E enable(E entity) throws Exception;
}
