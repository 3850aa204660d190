package com.alsalor.base;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

/**
 * Activates JAX-RS under /api; resources and providers are discovered from the WAR.
 */
@ApplicationPath("api")
public class RestApplication extends Application {

}
