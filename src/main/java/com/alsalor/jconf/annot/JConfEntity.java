package com.alsalor.jconf.annot;

import com.alsalor.jconf.listeners.ClassRunListener;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * beforeAddRun decides, per object, whether JConfUtils emits it inside a list or as a nested
 * object. The root object of JConfUtils.gen is always emitted.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface JConfEntity {

    Class<? extends ClassRunListener> beforeAddRun();

}
