/*
 * Prepares the core at start-up. initfirst names the application, from JNDI or from the servlet
 * context path, then creates the app and config folders and copies the default settings that are
 * missing into the config folder. init only stores the Vert.x instance in VertxUtil and reports
 * success at once.
 */
package com.alsalor.core;

import com.alsalor.core.config.ServerConfigCont;

import io.vertx.core.Future;
import io.vertx.core.Vertx;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.servlet.ServletContextEvent;

/**
 * Start-up of the core, called by InitBase.
 */
public class InitCore {

    private static final Logger logger = Logger.getLogger(InitCore.class.getName());

    private static final String DEFAULTS = "config/";

    /**
     * Records the application name for the JNDI lookups, creates the app and config folders and
     * copies the shipped default settings (listed in classpath config/index.txt) that are not in
     * the config folder yet.
     */
    public static void initfirst(ServletContextEvent sce) throws Exception {
        try {
            // When the JNDI lookup fails, the context path without its leading slash is used, e.g.
            // "/alsalor" gives "alsalor". With no event, no name is set here.
            CoreGlobal.setAppName((String) new InitialContext().lookup("java:app/AppName"));
        } catch (Exception e) {
            if (sce != null) {
                CoreGlobal.setAppName(sce.getServletContext().getContextPath().replaceFirst("^/", ""));
            }
        }
        new File(ServerConfigCont.appFolder()).mkdirs();
        new File(ServerConfigCont.configFolder()).mkdirs();
        ClassLoader cl = InitCore.class.getClassLoader();
        // index.txt holds one path per line, relative to config/. Without it, nothing is copied
        // and initfirst ends after making the folders.
        try (InputStream index = cl.getResourceAsStream(DEFAULTS + "index.txt")) {
            if (index == null) {
                return;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(index, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                String rel = line.trim();
                if (rel.isEmpty()) {
                    continue;
                }
                File dest = ServerConfigCont.file(rel);
                // An existing file is never overwritten, so settings edited in the config folder
                // survive restarts. Only missing files are seeded.
                if (dest.exists()) {
                    continue;
                }
                try (InputStream in = cl.getResourceAsStream(DEFAULTS + rel)) {
                    if (in == null) {
                        logger.log(Level.WARNING, "No existe el archivo por defecto {0}", rel);
                        // A listed file that is absent from the classpath is logged and skipped
                        // rather than stopping start-up.
                        continue;
                    }
                    // Creates the parent folders for nested paths such as "sub/file" before the
                    // copy.
                    dest.getParentFile().mkdirs();
                    Files.copy(in, dest.toPath());
                }
            }
        }
    }

    /**
     * Keeps the Vert.x instance in VertxUtil.
     */
    public static Future<Void> init(Vertx vertx) {
        VertxUtil.vertx = vertx;
        return Future.succeededFuture();
    }
}
