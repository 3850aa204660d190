/*
 * Method annotation kept at runtime, carrying a required name and an optional data string.
 */
package com.alsalor.methodname;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodName {
	String name();
	/**
	 * Defaults to an empty string when omitted.
	 */
	String data() default "";
}
