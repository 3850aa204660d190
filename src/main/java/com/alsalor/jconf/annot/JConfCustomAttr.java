package com.alsalor.jconf.annot;

import com.alsalor.jconf.JConfCustomValue;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Virtual attribute "name" of the annotated class, computed by a new instance (no-arg ctor) of value.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Repeatable(JConfCustomAttrs.class)
public @interface JConfCustomAttr {

    String name();

    Class<? extends JConfCustomValue> value();

}
