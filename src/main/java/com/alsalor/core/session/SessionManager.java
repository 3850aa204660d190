package com.alsalor.core.session;

import com.alsalor.core.ex.Ex;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory sessions keyed by token; the session of the current request is bound to its thread.
 */
public class SessionManager {

    private static final Map<String, SessionData> sessions = new ConcurrentHashMap<>();
    private static final ThreadLocal<SessionData> current = new ThreadLocal<>();

    /**
     * Binds the session whose token is the raw Authorization header; null or unknown: anonymous.
     */
    public static void initialize(String authorizationHeader) {
        SessionData sd = authorizationHeader == null ? null : sessions.get(authorizationHeader.trim());
        bind(sd);
    }

    /**
     * New session with a random token, stored and bound to this thread.
     */
    public static SessionData create(SessionUser user) {
        SessionData sd = new SessionData(UUID.randomUUID().toString().replace("-", ""), user);
        sessions.put(sd.getToken(), sd);
        current.set(sd);
        return sd;
    }

    /**
     * Binds a session that is not stored (no token) so that this thread acts as the user.
     */
    public static void setUser(SessionUser user) {
        bind(user == null ? null : new SessionData(null, user));
    }

    /**
     * Binds the given session data to this thread (null unbinds).
     */
    public static void bind(SessionData sessionData) {
        if (sessionData == null) {
            current.remove();
        } else {
            current.set(sessionData);
        }
    }

    public static void clear() {
        current.remove();
    }

    /**
     * The user of this thread's session, null when anonymous.
     */
    @SuppressWarnings("unchecked")
    public static <T extends SessionUser> T getUser() {
        SessionData sd = current.get();
        return sd == null ? null : (T) sd.getUser();
    }

    public static SessionData getSessionData() throws Ex {
        SessionData sd = current.get();
        if (sd == null) {
            throw new Ex(Ex.EX_NOT_LOGGED_IN, "Debe iniciar sesión");
        }
        return sd;
    }

    public static void testUserLoggedIn() throws Ex {
        if (getUser() == null) {
            throw new Ex(Ex.EX_NOT_LOGGED_IN, "Debe iniciar sesión");
        }
    }

    public static Map<String, SessionData> getData() {
        return sessions;
    }

    /**
     * Ends the session of the token; this thread is unbound when it was using it.
     */
    public static void remove(String token) {
        if (token == null) {
            return;
        }
        SessionData sd = sessions.remove(token.trim());
        if (sd != null && sd == current.get()) {
            current.remove();
        }
    }
}
