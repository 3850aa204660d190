package com.alsalor.core;

import com.alsalor.core.ex.Ex;

import io.vertx.core.Future;
import io.vertx.core.Handler;
import io.vertx.core.Vertx;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The application's Vert.x instance, the registry of micro-service clients and helpers to use
 * them from EJB threads.
 */
public class VertxUtil {

    private static final Logger logger = Logger.getLogger(VertxUtil.class.getName());

    private static final long WAIT_SECONDS = 30;

    public static Vertx vertx;

    /**
     * Hook run once by the start-up listener when Vert.x start-up has completed.
     */
    public static Handler<Vertx> vertxlast;

    private static final Map<Class<?>, Object> ms = new ConcurrentHashMap<>();

    public static <T> void addMs(Class<T> clazz, T client) {
        ms.put(clazz, client);
    }

    public static <T> T getMs(Class<T> clazz) {
        return clazz.cast(ms.get(clazz));
    }

    /**
     * Blocks the current thread (never an event-loop thread) until the future completes. A failed
     * future just returns (its result() is null); Ex after 30 s.
     */
    public static void wait(Future<?> future) throws Ex {
        if (future.isComplete()) {
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        future.onComplete(r -> latch.countDown());
        try {
            if (!latch.await(WAIT_SECONDS, TimeUnit.SECONDS)) {
                throw new Ex("El servicio no respondió a tiempo");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Ex("Se interrumpió la espera del servicio", e);
        }
    }

    public static void log(Throwable t) {
        logger.log(Level.SEVERE, t == null ? null : t.getMessage(), t);
    }

    public static void log(String message) {
        logger.log(Level.SEVERE, message);
    }

    public static void log(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }
}
