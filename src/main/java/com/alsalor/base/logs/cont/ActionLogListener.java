/*
 * Records an action log entry after each intercepted method call. The constructor loads the
 * logging settings under ActionLogConfig.FILE_NAME, falling back to the default, into one static
 * field that every instance shares. The after-call hook logs only when logging is enabled and the
 * after-call and before-call method stacks have the same size.
 */
package com.alsalor.base.logs.cont;

import com.alsalor.core.CoreGlobal;
import com.alsalor.core.config.ServerConfigCont;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.session.SessionManager;
import com.alsalor.methodname.MethodName;
import com.alsalor.methodname.MethodNameListenerImp;

import org.aspectj.lang.JoinPoint;

public class ActionLogListener extends MethodNameListenerImp {

    /**
     * Each construction replaces this shared value.
     */
    public static ActionLogConfig actionLogConfig;

    public ActionLogListener() throws Ex {
        actionLogConfig = ServerConfigCont.readOrSave(ActionLogConfig.FILE_NAME, ActionLogConfig.class, ActionLogConfig.DEFAULT_CONFIG);
    }

    /**
     * Nothing is done before the call.
     */
    @Override
    public void onMethodInvokeBefore(MethodName methodName, JoinPoint joinPoint) throws Exception {

    }

    @Override
    public void onMethodInvokeAfter(MethodName methodName, Object res, JoinPoint joinPoint) throws Exception {
        // The null check comes first so size() is never called on a missing after-call stack.
        if (actionLogConfig.isEnabled()
                && RequestContext.getStackMethodsAfterCall() != null
                && RequestContext.getStackMethodsAfterCall().size() == RequestContext.getStackMethodsBeforeCall().size()) {
            ActionLogCont actionLogCont = CoreGlobal.injectEJB(ActionLogCont.class);
            // A stored referenced object replaces the result, then is cleared so a later call
            // cannot log it again.
            if (ActionLogCont.getReferencedObjectAction() != null) {
                res = ActionLogCont.getReferencedObjectAction();
                ActionLogCont.clearReferencedObjectAction();
            }
            actionLogCont.create(methodName, res, SessionManager.getUser());
        }
    }

}
