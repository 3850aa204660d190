/*
 * Records unexpected exceptions. store logs the throwable and builds an ErrorJavaLog from its
 * message and stack trace. It links the entry to the RequestLog found in the per-thread
 * RequestContext and to the session user, then persists it through createRN in its own
 * transaction. Only after a successful save does it pass the error, the client host and the
 * session data to each registered AfterStoreError listener. Listeners sit in a static list shared
 * by all bean instances.
 */
package com.alsalor.core.ex;

import com.alsalor.core.CoreGlobal;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.log.AfterStoreError;
import com.alsalor.core.log.ErrorJavaLog;
import com.alsalor.core.log.RequestLog;
import com.alsalor.core.session.SessionData;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.session.SessionUser;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.LocalBean;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.ws.rs.container.ContainerRequestContext;

/**
 * Stores unexpected exceptions as ErrorJavaLog and hands them to the AfterStoreError listeners.
 */
@Stateless
@LocalBean
public class ErrorJavaLogCont {

    private static final Logger logger = Logger.getLogger(ErrorJavaLogCont.class.getName());

    /**
     * Copy-on-write, so listeners can be added while store is looping without a lock; each loop
     * sees the list as it was when it began.
     */
    private static final List<AfterStoreError> listeners = new CopyOnWriteArrayList<>();

    @PersistenceContext
    private EntityManager em;

    public static void addListener(AfterStoreError listener) {
        listeners.add(listener);
    }

    /**
     * Stores the throwable (linked to the current RequestLog and session user) and runs the
     * listeners. Never throws: a failure here is only logged.
     */
    public static ErrorJavaLog store(Throwable t) {
        logger.log(Level.SEVERE, "Error inesperado", t);
        ErrorJavaLog error = new ErrorJavaLog();
        try {
            error.setCreatedAt(new Date());
            // A throwable without a message is described by its toString, so sms is never null.
            error.setSms(t.getMessage() != null ? t.getMessage() : t.toString());
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            // Carriage returns are removed before newlines become <br>, so a Windows "\r\n" line
            // end gives one break, not two.
            error.setResumen(sw.toString().replace("\r", "").replace("\n", "<br>"));
            RequestLog requestLog = null;
            // Only a RequestLog stored under "auditServ" is linked; any other value, or none,
            // leaves the request log id unset.
            Object audit = RequestContext.getAttribute("auditServ");
            if (audit instanceof RequestLog) {
                requestLog = (RequestLog) audit;
                error.setRequestLogId(requestLog.getId());
            }
            SessionUser user = SessionManager.getUser();
            if (user != null) {
                error.setUserId(user.getId());
            }
            // createRN is reached through a bean instance because this method is static; its
            // REQUIRES_NEW attribute lets the error be saved apart from the caller's transaction.
            error = CoreGlobal.injectEJB(ErrorJavaLogCont.class).createRN(error, requestLog);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "No se pudo guardar el error", e);
            // When saving fails, the listeners are skipped and the error is returned as built so
            // far.
            return error;
        }

        String host = host();
        SessionData sessionData = null;
        // With no session, getSessionData throws Ex and the listeners get null session data.
        try {
            sessionData = SessionManager.getSessionData();
        } catch (Ex e) {
            // anonymous
        }
        for (AfterStoreError listener : listeners) {
            try {
                listener.after(error, host, sessionData);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error en AfterStoreError " + listener.getClass().getName(), e);
            }
        }
        return error;
    }

    /**
     * Persists the error in its own transaction. The request log is merged too, so fields set on
     * it after it was stored (form params) are kept.
     */
    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    public ErrorJavaLog createRN(ErrorJavaLog error, RequestLog requestLog) {
        // A log without an id is skipped, so this merge never inserts a new request log.
        if (requestLog != null && requestLog.getId() != null) {
            // The return value of merge is not kept, so the caller's RequestLog object is not the
            // managed copy.
            em.merge(requestLog);
        }
        em.persist(error);
        return error;
    }

    /**
     * Client address of the current request, else the host of its Host header, else "".
     */
    private static String host() {
        Object ip = RequestContext.getAttribute("ip");
        if (ip != null) {
            return ip.toString();
        }
        ContainerRequestContext crc = RequestContext.getContainerRequestContext();
        if (crc != null) {
            // The Host header is returned whole, port included (as "name:8080"); only the URI
            // fallback gives the host alone.
            String h = crc.getHeaderString("Host");
            if (h != null) {
                return h;
            }
            try {
                return crc.getUriInfo().getRequestUri().getHost();
            } catch (Exception e) {
                // no request uri
            }
        }
        return "";
    }
}
