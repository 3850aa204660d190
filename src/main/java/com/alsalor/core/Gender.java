package com.alsalor.core;

/**
 * Grammatical gender of an entity name, chooses the article ("el"/"la", "un"/"una").
 */
public enum Gender {
    MALE,
    FEMALE;

    public boolean isMale() {
        return this == MALE;
    }
}
