package com.alsalor.core.ex;

import javax.annotation.Resource;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;
import javax.transaction.Status;
import javax.transaction.TransactionSynchronizationRegistry;

/**
 * Default interceptor of every EJB (WEB-INF/ejb-jar.xml). An Ex is an application exception, so
 * the container would commit what the call wrote before it was thrown; when the Ex leaves the
 * call that began the transaction (the request's own call, or a REQUIRES_NEW one), the
 * transaction is rolled back. An Ex caught by a caller in the same transaction changes nothing.
 */
public class ExRollbackInterceptor {

    // Transaction of the EJB call in progress on this thread.
    private static final ThreadLocal<Object> CURRENT = new ThreadLocal<>();

    @Resource
    private TransactionSynchronizationRegistry tsr;

    @AroundInvoke
    public Object around(InvocationContext ctx) throws Exception {
        Object key = tsr.getTransactionKey();
        Object outer = CURRENT.get();
        CURRENT.set(key);
        try {
            return ctx.proceed();
        } catch (Ex e) {
            if (key != null && !key.equals(outer) && tsr.getTransactionStatus() == Status.STATUS_ACTIVE) {
                tsr.setRollbackOnly();
            }
            throw e;
        } finally {
            if (outer == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(outer);
            }
        }
    }
}
