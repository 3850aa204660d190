/*
 * Finds @MethodName methods by their name and runs them on an EJB instance as a chosen user. The
 * first lookup scans every class file under com/alsalor, in directories and in jars reachable
 * through the class loader, and keeps the public annotated methods of @Stateless classes, keyed by
 * their name; later lookups reuse that map. invoke binds the user and opens a RequestContext only
 * if none is active, so nested calls share the caller's stacks. It then calls the method by
 * reflection, unwraps reflection failures, and afterwards restores the previous session and clears
 * any context it opened.
 */
package com.alsalor.core.methodname;

import com.alsalor.core.CoreGlobal;
import com.alsalor.core.ex.Ex;
import com.alsalor.core.extras.RequestContext;
import com.alsalor.core.session.SessionData;
import com.alsalor.core.session.SessionManager;
import com.alsalor.core.session.SessionUser;
import com.alsalor.methodname.MethodName;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.ejb.Stateless;

/**
 * Calls a @MethodName method by its name, as a given user, through its EJB (so listeners and
 * security apply). The methods are found by scanning the classes under com/alsalor.
 */
public class MethodNameCont {

    private static final Logger logger = Logger.getLogger(MethodNameCont.class.getName());

    private static final String BASE = "com/alsalor";

    /**
     * Filled once by registry() under its lock and never rebuilt. A scan that failed therefore
     * leaves a partial or empty map for the life of the class.
     */
    private static Map<String, Entry> registry;

    private static class Entry {

        final Class<?> beanClass;
        final Method method;

        Entry(Class<?> beanClass, Method method) {
            this.beanClass = beanClass;
            this.method = method;
        }
    }

    /**
     * Runs the method named name with param (none when it takes no parameter) as asUser. The
     * previous session binding of the thread is restored afterwards.
     */
    public static Object invoke(String name, Object param, SessionUser asUser) throws Exception {
        // An unknown name fails before any session or context change, so nothing needs to be
        // restored.
        Entry entry = registry().get(name);
        if (entry == null) {
            throw new Ex("No existe el método <b>" + name + "</b>");
        }
        SessionData previous = null;
        try {
            // getSessionData throws Ex when no session is bound. previous then stays null, and the
            // finally block binds null again, so the thread is left anonymous as it was.
            previous = SessionManager.getSessionData();
        } catch (Ex e) {
            // anonymous
        }
        // A null before-stack means no RequestContext exists on this thread. Only in that case
        // does this call create one and clear it in finally, so a call made inside a request keeps
        // using that request's context.
        boolean newContext = RequestContext.getStackMethodsBeforeCall() == null;
        try {
            SessionManager.setUser(asUser);
            if (newContext) {
                RequestContext.initialize();
            }
            Object bean = CoreGlobal.injectEJB(entry.beanClass);
            // A method with no parameter gets no argument, and param is ignored. Otherwise param
            // is passed as the only argument, and a wrong type makes Method.invoke throw
            // IllegalArgumentException.
            if (entry.method.getParameterCount() == 0) {
                return entry.method.invoke(bean);
            }
            return entry.method.invoke(bean, param);
        } catch (InvocationTargetException e) {
            // Reflection wraps whatever the method throws. Rethrowing the cause gives callers the
            // method's own Ex or Error, as a direct call would; any other Throwable stays wrapped.
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw e;
        } finally {
            // This runs on failure as well, so the thread's session always returns to what it was
            // before asUser was set.
            SessionManager.bind(previous);
            if (newContext) {
                RequestContext.clear();
            }
        }
    }

    /**
     * synchronized so that concurrent first calls scan only once. Later calls still take the lock
     * but just return the map.
     */
    private static synchronized Map<String, Entry> registry() {
        if (registry == null) {
            registry = scan();
        }
        return registry;
    }

    private static Map<String, Entry> scan() {
        Map<String, Entry> res = new HashMap<>();
        // The context loader comes first because in a container it sees the deployment's classes;
        // this class's own loader is the fallback.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = MethodNameCont.class.getClassLoader();
        }
        try {
            // getResources gives every root that holds com/alsalor, such as a classes directory
            // and several jars. A failure on one root is logged, and the remaining roots are still
            // scanned.
            Enumeration<URL> urls = cl.getResources(BASE);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                try {
                    // URLs with any other protocol are skipped without a warning.
                    if ("file".equals(url.getProtocol())) {
                        scanDirectory(Paths.get(url.toURI()), cl, res);
                    } else if ("jar".equals(url.getProtocol())) {
                        scanJar(url, cl, res);
                    }
                } catch (Exception e) {
                    logger.log(Level.WARNING, "No se pudo recorrer " + url, e);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "No se pudieron buscar las clases", e);
        }
        return res;
    }

    private static void scanDirectory(Path base, ClassLoader cl, Map<String, Entry> res) throws IOException {
        // base is <root>/com/alsalor
        Path root = base.getParent().getParent();
        try (Stream<Path> files = Files.walk(base)) {
            files.filter(p -> p.toString().endsWith(".class")).forEach(p -> {
                // The base is <root>/com/alsalor, so the root is two levels up. Separators become
                // '/', so on Windows com\alsalor\x\A.class becomes com/alsalor/x/A.class, the same
                // form that jar entries use.
                String rel = root.relativize(p).toString().replace(File.separatorChar, '/');
                register(rel, cl, res);
            });
        }
    }

    private static void scanJar(URL url, ClassLoader cl, Map<String, Entry> res) throws IOException {
        JarURLConnection conn = (JarURLConnection) url.openConnection();
        // Without caching the connection gives its own JarFile, so closing it in the try block
        // does not close a shared instance.
        conn.setUseCaches(false);
        try (JarFile jar = conn.getJarFile()) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                String entryName = entries.nextElement().getName();
                // entries() lists the whole jar, so only classes under com/alsalor/ are kept.
                if (entryName.startsWith(BASE + "/") && entryName.endsWith(".class")) {
                    register(entryName, cl, res);
                }
            }
        }
    }

    private static void register(String classFile, ClassLoader cl, Map<String, Entry> res) {
        // For example, com/alsalor/x/A.class becomes com.alsalor.x.A. Nested classes keep their $
        // form, which Class.forName accepts.
        String className = classFile.substring(0, classFile.length() - ".class".length()).replace('/', '.');
        if (className.endsWith("package-info") || className.endsWith("module-info")) {
            return;
        }
        try {
            // Loading with initialize=false means the scan does not run the static initializers of
            // every class it visits.
            Class<?> clazz = Class.forName(className, false, cl);
            if (!clazz.isAnnotationPresent(Stateless.class)) {
                return;
            }
            for (Method m : clazz.getDeclaredMethods()) {
                MethodName mn = m.getAnnotation(MethodName.class);
                // Bridge and synthetic methods can also carry the annotation and would register
                // the same name twice; non-public methods are left out.
                if (mn == null || m.isBridge() || m.isSynthetic() || !Modifier.isPublic(m.getModifiers())) {
                    continue;
                }
                // The first registration wins. Which duplicate comes first depends on the order of
                // getResources and of the walk or jar listing.
                if (res.containsKey(mn.name())) {
                    logger.log(Level.WARNING, "MethodName repetido: " + mn.name() + " en " + className);
                    continue;
                }
                res.put(mn.name(), new Entry(clazz, m));
            }
        } catch (Throwable t) {
            // This catches Throwable because classes with missing dependencies fail with errors
            // such as NoClassDefFoundError. Those classes are skipped and logged only at FINE.
            logger.log(Level.FINE, "No se pudo cargar " + className, t);
        }
    }
}
