package com.melvetia.secshared;

/**
 * Unchecked failure to read certificates or keys; the message is built with String.format.
 */
public class UnrecoverableSecException extends RuntimeException {
    public UnrecoverableSecException(String format, Throwable cause, Object... args) {
        super(String.format(format, args), cause);
    }
}
