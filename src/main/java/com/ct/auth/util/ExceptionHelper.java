package com.ct.auth.util;

/**
 * Turns an exception into a short text for error messages.
 */
public class ExceptionHelper {

    /**
     * The exception's simple class name, followed by its message when it has one.
     */
    public static String describe(Exception e) {
        String name = e.getClass().getSimpleName();
        String message = e.getMessage();
        // For example, an IOException with message "x" gives "IOException: x", and with no message
        // just "IOException".
        return message == null ? name : name + ": " + message;
    }
}
