/*
 * Stand-in for the crypto classes of a keystore tool that no registry serves: only the members
 * that this project calls, written from those callers.
 */
package org.kse.crypto.keystore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Set;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.crypto.filetype.CryptoFileUtil;

/**
 * Keystore loading and entry checks.
 */
public class KeyStoreUtil {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final Set<String> JDK_TYPES = Set.of("JKS", "JCEKS", "PKCS12");

    /**
     * Load a keystore of the type detected from its content: the JDK's types through the JDK, the others through BouncyCastle.
     */
    public static KeyStore load(File file, Password password) throws CryptoException, FileNotFoundException {
        try (InputStream in = new FileInputStream(file)) {
            String type = CryptoFileUtil.detectFileType(file).keyStoreType();
            if (type == null) {
                throw new CryptoException("Not a keystore: " + file, null);
            }
            KeyStore keyStore = JDK_TYPES.contains(type)
                    ? KeyStore.getInstance(type) : KeyStore.getInstance(type, BC);
            keyStore.load(in, password.toCharArray());
            return keyStore;
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException | GeneralSecurityException e) {
            throw new CryptoException("Unable to load the keystore " + file + ": " + e.getMessage(), e);
        }
    }

    public static boolean isTrustedCertificateEntry(String alias, KeyStore keyStore) throws KeyStoreException {
        return keyStore.isCertificateEntry(alias);
    }

    /**
     * A key entry with a certificate chain.
     */
    public static boolean isKeyPairEntry(String alias, KeyStore keyStore) throws KeyStoreException {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        return keyStore.isKeyEntry(alias) && chain != null && chain.length > 0;
    }

    /**
     * A secret key entry: a key entry without a certificate chain.
     */
    public static boolean isKeyEntry(String alias, KeyStore keyStore) throws KeyStoreException {
        return keyStore.isKeyEntry(alias) && !isKeyPairEntry(alias, keyStore);
    }
}
