package com.alsalor.jconf.listeners;

/**
 * Named by JConfEntity.beforeAddRun; one instance per class (no-arg ctor) is kept by JConfUtils.
 */
public interface ClassRunListener<T> {

    /**
     * false leaves the object out of the output.
     */
    boolean beforeAddObj(T obj);

}
