/*
 * Checks permissions before a method runs. It is an AspectJ-driven method listener keyed by a
 * MethodName annotation value.
 */
package com.alsalor.base.security.extras;

import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.security.SecurityM;
import com.alsalor.methodname.MethodName;
import com.alsalor.methodname.MethodNameListenerImp;

import org.aspectj.lang.JoinPoint;

public class SecurityMethodListenerImp extends MethodNameListenerImp {
    
    @Override
    public void onMethodInvokeBefore(MethodName methodName, JoinPoint joinPoint) throws Exception {
        // The check runs only when the request's method stack holds exactly one entry. It is
        // skipped when the stack is null or empty, and when the call is nested inside other calls.
        if ((RequestContext.getStackMethodsBeforeCall() != null) && (RequestContext.getStackMethodsBeforeCall().size() == 1)) {
            SecurityM.testPermitted(methodName.name());
        }
    }
    
    /**
     * The after hook does nothing. The result passes through unchanged.
     */
    @Override
    public void onMethodInvokeAfter(MethodName methodName, Object result, JoinPoint joinPoint) throws Exception {
    }
}
