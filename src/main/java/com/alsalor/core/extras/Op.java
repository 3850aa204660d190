package com.alsalor.core.extras;

/**
 * Operation a tran is built for, also used to word the success messages.
 */
public enum Op {
    CREATE,
    UPDATE,
    DELETE
}
