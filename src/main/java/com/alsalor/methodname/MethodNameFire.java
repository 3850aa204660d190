package com.alsalor.methodname;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.aspectj.lang.JoinPoint;

/**
 * Listeners run around every @MethodName method (the interception lives in core). Each list is
 * kept in priority order (lower first, equal priorities in the order they were added); one
 * instance may be in both lists.
 */
public class MethodNameFire {

    private static final Comparator<MethodNameListener> BY_PRIORITY
            = Comparator.comparing(MethodNameListener::getPriority, Comparator.nullsLast(Comparator.naturalOrder()));

    private static final List<MethodNameListener> before = new CopyOnWriteArrayList<>();
    private static final List<MethodNameListener> after = new CopyOnWriteArrayList<>();

    public static synchronized void addMethodNameListenersBefore(MethodNameListener listener) {
        before.add(listener);
        before.sort(BY_PRIORITY);
    }

    public static synchronized void addMethodNameListenersAfter(MethodNameListener listener) {
        after.add(listener);
        after.sort(BY_PRIORITY);
    }

    /**
     * An exception of a listener stops the chain and reaches the caller unchanged.
     */
    public static void fireBefore(MethodName methodName, JoinPoint joinPoint) throws Exception {
        for (MethodNameListener listener : before) {
            listener.onMethodInvokeBefore(methodName, joinPoint);
        }
    }

    public static void fireAfter(MethodName methodName, Object result, JoinPoint joinPoint) throws Exception {
        for (MethodNameListener listener : after) {
            listener.onMethodInvokeAfter(methodName, result, joinPoint);
        }
    }

}
