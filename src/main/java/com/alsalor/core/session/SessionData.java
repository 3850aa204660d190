/*
 * Holds one session's token and user, plus an insertion-ordered map of named attributes that
 * getAttr and setAttr read and write directly.
 */
package com.alsalor.core.session;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One session: its token, its user and free data (e.g. "jwt" of the sign-in provider).
 */
public class SessionData {

    private final String token;
    private final SessionUser user;
    private final Map<String, Object> data = new LinkedHashMap<>();

    public SessionData(String token, SessionUser user) {
        this.token = token;
        this.user = user;
    }

    public String getToken() {
        return token;
    }

    /**
     * The cast is unchecked: asking for a subtype the stored user is not fails with
     * ClassCastException at the caller's assignment, not here.
     */
    @SuppressWarnings("unchecked")
    public <T extends SessionUser> T getUser() {
        return (T) user;
    }

    /**
     * Returns the live map, so entries put through it are seen by getAttr.
     */
    public Map<String, Object> getData() {
        return data;
    }

    public Object getAttr(String name) {
        return data.get(name);
    }

    public void setAttr(String name, Object value) {
        data.put(name, value);
    }
}
