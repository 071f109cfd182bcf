package com.iab.omid.library.supershipjp.utils;

/**
 * OMID's argument checks.
 */
public final class g {
    private g() {
    }

    /** Throws IllegalArgumentException with the message when the string is null or empty. */
    public static void a(String value, String message) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }
}
