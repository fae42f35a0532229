package com.melvetia.secshared.secret;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;

import java.security.PrivateKey;
import java.util.Base64;

import javax.crypto.SecretKey;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * A private or secret key, with the certificate of a private key when known.
 */
@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class SecKey extends CryptoItem {
    private Cert cert;
    private PrivateKey privateKey;
    private SecretKey secretKey;

    public boolean isKeyLoaded() {
        return privateKey != null || secretKey != null;
    }

    /**
     * The private key as PKCS#8 PEM, or null without a loaded private key.
     */
    @Override
    public String asPem() {
        if (privateKey == null) {
            return null;
        }
        return "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(privateKey.getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
    }

    @Override
    public String deriveFileName() {
        return (name() != null ? name() : "key") + ".pem";
    }

    @Override
    public String toFriendlyString() {
        String algorithm = privateKey != null ? privateKey.getAlgorithm()
                : secretKey != null ? secretKey.getAlgorithm() : "not loaded";
        return String.format("%s %s (%s)", cryptoType(), algorithm, friendlyStringSource());
    }
}
