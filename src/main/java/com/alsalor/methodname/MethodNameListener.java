/*
 * Callback contract that receives the MethodName annotation and an AspectJ join point;
 * implementations report a priority and can be compared with each other.
 */
package com.alsalor.methodname;

import org.aspectj.lang.JoinPoint;

public interface MethodNameListener extends Comparable<MethodNameListener>{
	public abstract Integer getPriority();
	public abstract void onMethodInvokeBefore(MethodName methodName, JoinPoint joinPoint) throws Exception;
	/**
	 * Unlike the before hook, this also receives a result object.
	 */
	public abstract void onMethodInvokeAfter(MethodName methodName, Object result, JoinPoint joinPoint) throws Exception;
}
