package com.alsalor.core;

import com.github.javafaker.Faker;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Static helpers shared by the whole application.
 */
public class CoreGlobal {

    private static final Logger logger = Logger.getLogger(CoreGlobal.class.getName());

    public static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX").create();

    public static Faker faker = new Faker(new Locale("es"));

    public static final Vars vars = new Vars();

    // Application name of the JNDI global names (java:global/<appName>/...).
    private static volatile String appName;

    /**
     * Values of the running server.
     */
    public static class Vars {

        public String SERVER_IP;
        public String SERVER_DOMAIN;
        public boolean isDebugMode = Boolean.getBoolean("alsalor.debug");

        Vars() {
            try {
                InetAddress local = InetAddress.getLocalHost();
                SERVER_IP = local.getHostAddress();
                SERVER_DOMAIN = local.getHostName();
            } catch (Exception e) {
                logger.log(Level.WARNING, "No se pudo obtener la dirección del servidor", e);
            }
        }
    }

    static void setAppName(String name) {
        if (name != null && !name.isEmpty()) {
            appName = name;
        }
    }

    private static String appName() throws NamingException {
        if (appName == null) {
            appName = (String) new InitialContext().lookup("java:app/AppName");
        }
        return appName;
    }

    /**
     * Looks up a @Stateless @LocalBean by its no-interface view. java:module works on container
     * threads; java:global also works from other threads (Vert.x, static code).
     */
    public static <T> T injectEJB(Class<T> clazz) {
        String bean = clazz.getSimpleName() + "!" + clazz.getName();
        try {
            return clazz.cast(new InitialContext().lookup("java:module/" + bean));
        } catch (NamingException | RuntimeException e) {
            // not a container thread, try the global name
        }
        try {
            return clazz.cast(new InitialContext().lookup("java:global/" + appName() + "/" + bean));
        } catch (NamingException e) {
            throw new RuntimeException("No se pudo obtener el EJB " + clazz.getName(), e);
        }
    }

    public static boolean randomBoolean() {
        return ThreadLocalRandom.current().nextBoolean();
    }

    /**
     * Lower-case hex MD5 of the bytes; null for null.
     */
    public static String md5(byte[] content) {
        if (content == null) {
            return null;
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content);
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Declared field of the class or of one of its superclasses; null when there is none.
     */
    public static Field getField(Class clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                // go on with the superclass
            }
        }
        return null;
    }

    /**
     * Class given as type argument number index of the generic class base somewhere above clazz,
     * following type variables down the chain (proxy subclasses in between are skipped). A type
     * variable left open gives its bound; a raw base gives null.
     */
    static Class<?> typeArgument(Class<?> clazz, Class<?> base, int index) {
        Map<TypeVariable<?>, Type> bound = new HashMap<>();
        Class<?> c = clazz;
        while (c != null && c != base) {
            Type sup = c.getGenericSuperclass();
            if (sup instanceof ParameterizedType) {
                ParameterizedType pt = (ParameterizedType) sup;
                Class<?> raw = (Class<?>) pt.getRawType();
                TypeVariable<?>[] params = raw.getTypeParameters();
                Type[] args = pt.getActualTypeArguments();
                for (int i = 0; i < params.length; i++) {
                    Type arg = args[i];
                    if (arg instanceof TypeVariable && bound.containsKey(arg)) {
                        arg = bound.get(arg);
                    }
                    bound.put(params[i], arg);
                }
                c = raw;
            } else {
                c = (Class<?>) sup;
            }
        }
        if (c == null) {
            return null;
        }
        return toClass(bound.get(base.getTypeParameters()[index]));
    }

    private static Class<?> toClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return (Class<?>) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof TypeVariable) {
            return toClass(((TypeVariable<?>) type).getBounds()[0]);
        }
        return null;
    }
}
