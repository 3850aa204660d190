package com.alsalor.core.extras;

import com.alsalor.methodname.MethodName;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;

/**
 * Per-thread state of the current request (or start-up task): attributes, the JAX-RS request and
 * the stacks of @MethodName calls. The stacks exist only after initialize() on this thread.
 */
public class RequestContext {

    private static final ThreadLocal<Map<String, Object>> attributes = new ThreadLocal<>();
    private static final ThreadLocal<ContainerRequestContext> containerRequest = new ThreadLocal<>();
    private static final ThreadLocal<Deque<MethodName>> stackBefore = new ThreadLocal<>();
    private static final ThreadLocal<Deque<MethodName>> stackAfter = new ThreadLocal<>();

    /**
     * Starts a fresh state on this thread, dropping whatever a previous request left.
     */
    public static void initialize() {
        attributes.set(new HashMap<>());
        containerRequest.remove();
        stackBefore.set(new ArrayDeque<>());
        stackAfter.set(new ArrayDeque<>());
    }

    public static void clear() {
        attributes.remove();
        containerRequest.remove();
        stackBefore.remove();
        stackAfter.remove();
    }

    public static Object getAttribute(String name) {
        Map<String, Object> map = attributes.get();
        return map == null ? null : map.get(name);
    }

    public static void setAttribute(String name, Object value) {
        Map<String, Object> map = attributes.get();
        if (map == null) {
            map = new HashMap<>();
            attributes.set(map);
        }
        map.put(name, value);
    }

    public static ContainerRequestContext getContainerRequestContext() {
        return containerRequest.get();
    }

    public static void setContainerRequestContext(ContainerRequestContext context) {
        containerRequest.set(context);
    }

    /**
     * Null when initialize() was not called on this thread.
     */
    public static Deque<MethodName> getStackMethodsBeforeCall() {
        return stackBefore.get();
    }

    /**
     * Null when initialize() was not called on this thread.
     */
    public static Deque<MethodName> getStackMethodsAfterCall() {
        return stackAfter.get();
    }
}
