package com.alsalor.jconf;

/**
 * Virtual attribute of a class: JConfUtils emits getValue(obj, attrName) under attrName.
 * getReturnClass tells whether the value is a scalar (emitted also without a jconf) or an object.
 */
public interface JConfCustomValue<R, T> {

    R getValue(T obj, String attrName);

    Class getReturnClass();

}
