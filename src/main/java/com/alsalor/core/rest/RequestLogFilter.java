/*
 * Records each matched request before its resource method runs. It takes the method, path, query
 * parameters and headers from the request, the session user, and the "ip" attribute that
 * RequestContextFilter set, then stores them through RequestLogCont. Any failure is logged, and
 * the request goes on without a record.
 */
package com.alsalor.core.rest;

import com.alsalor.core.CoreGlobal;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.log.NotRequestLog;
import com.alsalor.core.log.RequestLog;
import com.alsalor.core.log.RequestLogCont;
import com.alsalor.core.session.SessionUser;
import com.alsalor.core.session.SessionManager;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

/**
 * Stores a RequestLog for each request to a resource without @NotRequestLog and keeps it as the
 * RequestContext attribute "auditServ". Credentials (Authorization/Cookie headers, pass/password
 * params) are stored masked.
 */
@Provider
public class RequestLogFilter implements ContainerRequestFilter {

    private static final Logger logger = Logger.getLogger(RequestLogFilter.class.getName());

    /**
     * Names are compared in lower case, so AUTHORIZATION or Password are masked too. One set
     * serves both headers and query parameters.
     */
    private static final Set<String> MASKED = Set.of("authorization", "cookie", "pass", "password");

    @Context
    private ResourceInfo resourceInfo;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // Preflight OPTIONS requests are never recorded.
        if ("OPTIONS".equals(requestContext.getMethod())) {
            return;
        }
        Class<?> resourceClass = resourceInfo == null ? null : resourceInfo.getResourceClass();
        // Nothing is stored when no resource class matched. @NotRequestLog is @Inherited, so
        // subclasses of a marked resource class are skipped as well.
        if (resourceClass == null || resourceClass.isAnnotationPresent(NotRequestLog.class)) {
            return;
        }
        try {
            RequestLog log = new RequestLog();
            log.setCreatedAt(new Date());
            log.setMethod(requestContext.getMethod());
            log.setPath(requestContext.getUriInfo().getPath());
            log.setQueryParams(toJson(requestContext.getUriInfo().getQueryParameters()));
            log.setHeadersParams(toJson(requestContext.getHeaders()));
            // A user appears only if a session was bound before this filter ran; otherwise userId
            // stays null.
            SessionUser user = SessionManager.getUser();
            if (user != null) {
                log.setUserId(user.getId());
            }
            Object ip = RequestContext.getAttribute("ip");
            if (ip != null) {
                log.setIp(ip.toString());
            }
            // The instance that createRN returns carries the generated id, and it is the one kept
            // for code later in the request.
            log = CoreGlobal.injectEJB(RequestLogCont.class).createRN(log);
            RequestContext.setAttribute("auditServ", log);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "No se pudo guardar el RequestLog", e);
        }
    }

    /**
     * {"name": "value"} for one value, {"name": ["v1", "v2"]} for several; null when empty.
     */
    private static String toJson(MultivaluedMap<String, String> params) {
        if (params == null || params.isEmpty()) {
            return null;
        }
        JsonObject json = new JsonObject();
        for (Map.Entry<String, List<String>> e : params.entrySet()) {
            List<String> values = e.getValue();
            // Masking is tested first, so a masked name shows "***" even when it has no values.
            if (MASKED.contains(e.getKey().toLowerCase(Locale.ROOT))) {
                json.put(e.getKey(), "***");
            } else if (values == null || values.isEmpty()) {
                // A name with no values is kept, with JSON null as its value.
                json.putNull(e.getKey());
            } else if (values.size() == 1) {
                json.put(e.getKey(), values.get(0));
            } else {
                // For example, ?tag=a&tag=b gives {"tag":["a","b"]}. The values are copied into a
                // List<Object> for JsonArray.
                json.put(e.getKey(), new JsonArray(new java.util.ArrayList<Object>(values)));
            }
        }
        return json.encode();
    }
}
