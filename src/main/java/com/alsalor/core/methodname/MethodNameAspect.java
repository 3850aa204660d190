package com.alsalor.core.methodname;

import com.alsalor.core.extras.RequestContext;
import com.alsalor.methodname.MethodName;
import com.alsalor.methodname.MethodNameFire;

import java.util.Deque;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

/**
 * Woven at build time into every @MethodName method (self-calls and @Asynchronous threads
 * included). Keeps the RequestContext stacks, so that listeners know the nesting: the before-stack
 * holds the calls in progress, the after-stack the calls that returned and are firing their
 * after-listeners. Without a RequestContext (stacks null) only the listeners run.
 */
@Aspect
public class MethodNameAspect {

    /**
     * An @Asynchronous method executes on a container thread without this request's context, so
     * the checks of its before-listeners (the permission) could not run there: they run here, on
     * the calling thread, as if the method were entered.
     */
    @Before(value = "call(@javax.ejb.Asynchronous @com.alsalor.methodname.MethodName * *(..)) && @annotation(mn)", argNames = "jp,mn")
    public void beforeAsynchronous(JoinPoint jp, MethodName mn) throws Throwable {
        Deque<MethodName> beforeStack = RequestContext.getStackMethodsBeforeCall();
        if (beforeStack == null) {
            return;
        }
        beforeStack.push(mn);
        try {
            MethodNameFire.fireBefore(mn, jp);
        } finally {
            beforeStack.pop();
        }
    }

    @Around(value = "execution(@com.alsalor.methodname.MethodName * *(..)) && @annotation(mn)", argNames = "jp,mn")
    public Object around(ProceedingJoinPoint jp, MethodName mn) throws Throwable {
        Deque<MethodName> beforeStack = RequestContext.getStackMethodsBeforeCall();
        Deque<MethodName> afterStack = RequestContext.getStackMethodsAfterCall();
        boolean pushedBefore = false;
        boolean pushedAfter = false;
        try {
            if (beforeStack != null) {
                beforeStack.push(mn);
                pushedBefore = true;
            }
            // una excepcion de un listener corta la llamada y llega tal cual al que llamo
            MethodNameFire.fireBefore(mn, jp);
            Object result = jp.proceed();
            if (afterStack != null) {
                afterStack.push(mn);
                pushedAfter = true;
            }
            MethodNameFire.fireAfter(mn, result, jp);
            return result;
        } finally {
            if (pushedAfter) {
                afterStack.pop();
            }
            if (pushedBefore) {
                beforeStack.pop();
            }
        }
    }

}
