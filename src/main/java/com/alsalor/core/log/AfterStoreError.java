package com.alsalor.core.log;

import com.alsalor.core.session.SessionData;

/**
 * Called after an unexpected error was stored. host is the client address (or the Host header),
 * sessionData null when anonymous.
 */
public interface AfterStoreError {

    void after(ErrorJavaLog error, String host, SessionData sessionData);
}
