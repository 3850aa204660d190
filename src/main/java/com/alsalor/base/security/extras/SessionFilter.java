/*
 * Sets up the session for each JAX-RS request from its Authorization header. The filter is
 * pre-matching at priority 800, so it runs before resource matching and before filters with higher
 * priority values.
 */
package com.alsalor.base.security.extras;

import com.alsalor.core.session.SessionManager;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.ext.Provider;

@Provider
@PreMatching
@Priority(800)
public class SessionFilter implements ContainerRequestFilter {
    
    @Override
    public void filter(ContainerRequestContext requestContext) throws IOException {
        // OPTIONS requests return at once, so no session is set up for them.
        if (requestContext.getMethod().equals("OPTIONS")) {
            return;
        }
        // getHeaderString returns null when the header is absent, and that null is passed straight
        // to initialize.
        String tokenAuth = requestContext.getHeaderString("Authorization");
        SessionManager.initialize(tokenAuth);
    }
    
}
