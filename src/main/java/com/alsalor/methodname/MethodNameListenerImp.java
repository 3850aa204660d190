package com.alsalor.methodname;

import org.aspectj.lang.JoinPoint;

/**
 * Base of the MethodName listeners: priority 100 and no-op before/after; subclasses override what
 * they need.
 */
public abstract class MethodNameListenerImp implements MethodNameListener {

    public MethodNameListenerImp() {
    }

    @Override
    public Integer getPriority() {
        return 100;
    }

    /**
     * Lower priority first; a null priority (or a null listener) goes last.
     */
    @Override
    public int compareTo(MethodNameListener o) {
        Integer mine = getPriority();
        Integer other = o == null ? null : o.getPriority();
        if (mine == null) {
            return other == null ? 0 : 1;
        }
        if (other == null) {
            return -1;
        }
        return mine.compareTo(other);
    }

    @Override
    public void onMethodInvokeBefore(MethodName methodName, JoinPoint joinPoint) throws Exception {
    }

    @Override
    public void onMethodInvokeAfter(MethodName methodName, Object result, JoinPoint joinPoint) throws Exception {
    }

}
