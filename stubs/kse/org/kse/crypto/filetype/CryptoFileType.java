/*
 * Stand-in for the crypto classes of a keystore tool that no registry serves: only the members
 * that this project calls, written from those callers.
 */
package org.kse.crypto.filetype;

/**
 * Kinds of crypto files.
 */
public enum CryptoFileType {
    JKS_KS("JKS"),
    JCEKS_KS("JCEKS"),
    PKCS12_KS("PKCS12"),
    BKS_KS("BKS"),
    BKS_V1_KS("BKS-V1"),
    BCFKS_KS("BCFKS"),
    UBER_KS("UBER"),
    CERT(null),
    ENC_PKCS8_PVK(null),
    UNENC_PKCS8_PVK(null),
    ENC_OPENSSL_PVK(null),
    UNENC_OPENSSL_PVK(null),
    ENC_MS_PVK(null),
    UNENC_MS_PVK(null),
    UNKNOWN(null);

    private final String keyStoreType;

    CryptoFileType(String keyStoreType) {
        this.keyStoreType = keyStoreType;
    }

    /**
     * The JCA keystore type, null for files that are not keystores.
     */
    public String keyStoreType() {
        return keyStoreType;
    }
}
