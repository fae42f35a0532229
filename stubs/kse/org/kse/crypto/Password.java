/*
 * Stand-in for the crypto classes of a keystore tool that no registry serves: only the members
 * that this project calls, written from those callers.
 */
package org.kse.crypto;

/**
 * A password, possibly null.
 */
public class Password {
    private final char[] password;

    public Password(char[] password) {
        this.password = password;
    }

    public char[] toCharArray() {
        return password;
    }
}
