/*
 * Static checks that throw AssertionError when a condition fails, whether or not Java's assert
 * statements are enabled; the forms without a message pass null.
 */
package com.belvemex.aCoDriver.System;

/**
 * Run time checks of the app's invariants; a failed check throws AssertionError.
 */
public class Assert {
    public static void assertTrue(boolean condition) {
        assertTrue(null, condition);
    }

    public static void assertTrue(String message, boolean condition) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void assertFalse(boolean condition) {
        // assertFalse has no form that takes a message.
        assertTrue(null, !condition);
    }

    public static void assertNotNull(Object object) {
        assertNotNull(null, object);
    }

    public static void assertNotNull(String message, Object object) {
        assertTrue(message, object != null);
    }
}
