package com.alsalor.core.rest;

import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.session.SessionManager;

import java.io.IOException;

import javax.annotation.Priority;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

/**
 * First filter of every request: fresh RequestContext with the request, its "jconf" query param
 * and the client address ("ip"); no session bound until SessionFilter binds one.
 */
@Provider
@PreMatching
@Priority(100)
public class RequestContextFilter implements ContainerRequestFilter {

    @Context
    private HttpServletRequest servletRequest;

    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        RequestContext.initialize();
        // pooled threads: no session of an earlier request (SessionFilter skips OPTIONS)
        SessionManager.clear();
        RequestContext.setContainerRequestContext(requestContext);
        RequestContext.setAttribute("jconf", requestContext.getUriInfo().getQueryParameters().getFirst("jconf"));
        try {
            if (servletRequest != null) {
                RequestContext.setAttribute("ip", servletRequest.getRemoteAddr());
            }
        } catch (Exception e) {
            // no servlet request behind this call
        }
    }
}
