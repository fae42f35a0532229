/*
 * Stand-in for the crypto classes of a keystore tool that no registry serves: only the members
 * that this project calls, written from those callers.
 */
package org.kse.crypto;

/**
 * A crypto operation failed.
 */
public class CryptoException extends Exception {
    public CryptoException(String message, Throwable cause) {
        super(message, cause);
    }
}
