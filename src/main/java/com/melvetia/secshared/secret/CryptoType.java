package com.melvetia.secshared.secret;

/**
 * Kind of crypto item.
 */
public enum CryptoType {
    CERT,
    PRIVATE_KEY,
    KEY
}
