/*
 * Turns any exception that reaches JAX-RS into a response. It walks the cause chain and answers
 * for the first Ex or WebApplicationException it finds. If there is none, it records the failure
 * once per request through ErrorJavaLogCont and answers 500 with the message of the first
 * exception that is not a wrapping EJBException.
 */
package com.alsalor.core.rest;

import com.alsalor.core.ex.Ex;
import com.alsalor.core.ex.ErrorJavaLogCont;
import com.alsalor.core.extras.RequestContext;

import io.vertx.core.json.JsonObject;

import javax.ejb.EJBException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Ex (also wrapped, e.g. in an EJBException) -> {"sms": message} with its code;
 * WebApplicationException -> its own response; anything else is stored as ErrorJavaLog and
 * answered 500.
 */
@Provider
public class GenericExceptionMapper implements ExceptionMapper<Throwable> {

    @Override
    public Response toResponse(Throwable exception) {
        Throwable t = exception;
        int depth = 0;
        // Capped at 50 steps so a cyclic cause chain cannot loop forever. The outermost match
        // wins: a WebApplicationException that wraps an Ex answers with the
        // WebApplicationException's own response.
        while (t != null && depth++ < 50) {
            if (t instanceof Ex) {
                Ex ex = (Ex) t;
                return json(ex.getCode(), ex.getMessage());
            }
            if (t instanceof WebApplicationException) {
                return ((WebApplicationException) t).getResponse();
            }
            t = next(t);
        }

        Throwable shown = exception;
        // Skips EJBException wrappers so the text names the real failure. For example, an
        // EJBException around a NullPointerException shows the NullPointerException.
        while (shown instanceof EJBException && next(shown) != null) {
            shown = next(shown);
        }
        // JAX-RS may map one failure twice (the EJBException and its cause): store it once.
        if (RequestContext.getAttribute("errorJavaLog") == null) {
            RequestContext.setAttribute("errorJavaLog", ErrorJavaLogCont.store(exception));
        }
        // Falls back to the class name so the text never ends in "null".
        String message = shown.getMessage() != null ? shown.getMessage() : shown.getClass().getName();
        return json(500, "Ocurrió un error inesperado: " + message);
    }

    private static Throwable next(Throwable t) {
        Throwable cause = t.getCause();
        // Some EJBExceptions keep their cause only in getCausedByException, not in getCause.
        if (cause == null && t instanceof EJBException) {
            cause = ((EJBException) t).getCausedByException();
        }
        // A throwable that names itself as its cause ends the chain here, which stops both loops.
        return cause == t ? null : cause;
    }

    private static Response json(int status, String sms) {
        return Response.status(status)
                .entity(new JsonObject().put("sms", sms).encode())
                .type(MediaType.APPLICATION_JSON_TYPE.withCharset("UTF-8"))
                .build();
    }
}
