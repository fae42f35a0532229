package com.melvetia;

/**
 * Unchecked wrapper for a failure that the caller cannot recover from.
 */
public class UnrecoverableException extends RuntimeException {
    public UnrecoverableException(Throwable cause) {
        super(cause);
    }
}
