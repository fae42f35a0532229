/*
 * Opens a keystore file with a password looked up per file and turns its entries into a SecInfo
 * that holds Cert and SecKey objects. The keystore is loaded first, and failing to open it throws
 * UnrecoverableSecException. If name patterns are given, only the matching aliases are used. Each
 * alias's certificate chain becomes Cert objects, and key entries are passed through readKey and
 * loadKey, which fetch the key with a per-alias password only when readKeys is set. Keys that
 * cannot be recovered are dropped. At the end the collected certs are linked and regrouped into
 * chains.
 */
package com.melvetia.secshared.keystore;

import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.cert.CertFilter;
import com.melvetia.secshared.filescanner.CryptoPasswordHolder;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secinfo.Source;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.SecretKey;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.CryptoException;
import org.kse.crypto.Password;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.crypto.keystore.KeyStoreUtil;

/**
 * The only fields are a logger and a CertFilter, and each call builds its own lists, so nothing
 * carries over from one keystore read to the next.
 */
public class KeystoreReader {
    private final Log logger = LogFactory.getLog(getClass());
    private final CertFilter certFilter = new CertFilter();

    /**
     * Read the content of the JKS-type keystore/truststore.
     *
     * @param file           the keystore to read.
     * @param cryptoFileType specification of the keystore file.
     * @param passwords      holder of the passwords to read the keystore
     * @param readKeys       whether the secret keys should be read (private keys or other symmetrical keys)
     * @return SecInfo object initialized with the content of the keystore
     */
    public SecInfo collectCertsInfo(File file, CryptoFileType cryptoFileType,
                                    CryptoPasswordHolder passwords, boolean readKeys) {
        // Passing a null pattern string skips the name filtering step entirely, so every alias in
        // the keystore is processed.
        return fetchAllCertsAndKeys(file, cryptoFileType, passwords, null, readKeys);
    }

    public SecInfo collectCertsInfo(File file, CryptoFileType cryptoFileType,
                                    CryptoPasswordHolder passwords, String namePatternsString, boolean readKeys) {
        return fetchAllCertsAndKeys(file, cryptoFileType, passwords, namePatternsString, readKeys);
    }

    public SecInfo fetchAllCertsAndKeys(File file, CryptoFileType cryptoFileType,
                                        CryptoPasswordHolder passwords,
                                        String namePatternsString, boolean readKeys) {
        Source source = new Source(file);
        SecInfo secInfo = new SecInfo();
        secInfo.source(source);
        KeyStore keyStore = load(file, passwords);

        List<Cert> certs = new ArrayList<>();
        List<SecKey> keys = new ArrayList<>();
        if (keyStore != null) {
            try {
                // Collections.list copies the alias enumeration into a list, so it can be logged,
                // filtered and iterated more than once.
                Collection<String> entryAliases = Collections.list(keyStore.aliases());
                logger.info("Found the following entries in the keystore " + file + ":\n" + entryAliases);

                if (namePatternsString != null) {
                    // The filtered result replaces the full alias list. If nothing matches, the
                    // loop below never runs and the returned SecInfo has empty cert and key lists.
                    entryAliases = certFilter.filterNames(entryAliases, namePatternsString);
                    if (entryAliases.isEmpty()) {
                        logger.warn(String.format("Did not find any entries in the keystore %s matching patterns '%s'",
                                file.getName(), namePatternsString));
                    } else {
                        logger.info(String.format("Found the following entries in the keystore %s matching patterns %s:\n%s",
                                file.getName(), namePatternsString, entryAliases));
                    }
                }

                for (String alias : entryAliases) {
                    Date creationDate = keyStore.getCreationDate(alias);
                    UrlUtils.fileToUriHostFragment(file, alias).toString();
                    // This is reset for each alias, so a key is only ever paired with the first
                    // certificate of its own entry's chain, never one left over from an earlier
                    // alias.
                    Cert certForKey = null;
                    // add key/cert pair with alias
                    if (KeyStoreUtil.isTrustedCertificateEntry(alias, keyStore)
                            || KeyStoreUtil.isKeyPairEntry(alias, keyStore)) {
                        // KeyStore returns null here for entries that have no chain, such as
                        // trusted certificate entries. The single certificate is then tried and
                        // wrapped as a one-element chain.
                        Certificate[] x509Certs = keyStore.getCertificateChain(alias);
                        if (x509Certs == null) {
                            Certificate x509Cert = keyStore.getCertificate(alias);
                            if (x509Cert != null) {
                                x509Certs = new Certificate[]{x509Cert};
                            }
                        }
                        if (x509Certs != null && x509Certs.length > 0) {
                            // Every certificate in the chain becomes its own Cert carrying the
                            // same alias. For example, a three-certificate chain under alias
                            // "server" adds three Certs named "server", and index 0, the entry's
                            // own certificate, is kept for the key.
                            for (int i = 0; i < x509Certs.length; i++) {
                                Certificate x509Cert = x509Certs[i];
                                Cert cert = Cert.fromX509((X509Certificate) x509Cert, alias);
                                cert.name(alias)
                                        .file(file)
                                        .fileType(cryptoFileType)
                                        .cryptoType(CryptoType.CERT)
                                        .lastModified(creationDate)
                                        .locationType(LocationType.KEYSTORE);
                                certs.add(cert);
                                if (i == 0) {
                                    certForKey = cert;
                                }
                            }
                        }
                    }
                    // A key pair entry passes both checks, so its certificates are added above and
                    // its key is added here as well.
                    if (KeyStoreUtil.isKeyPairEntry(alias, keyStore) || KeyStoreUtil.isKeyEntry(alias, keyStore)) {
                        SecKey key = readKey(keyStore, passwords, alias, readKeys);
                        // A null key means loading was requested but the key could not be
                        // recovered. Only the key is skipped, because the entry's certificates are
                        // already in the list.
                        if (key == null) continue;
                        key.locationType(LocationType.KEYSTORE);
                        key.fileType(cryptoFileType);
                        key.file(file);
                        // Only key pair entries get a certificate attached. Secret key entries
                        // keep a null cert.
                        if (KeyStoreUtil.isKeyPairEntry(alias, keyStore)) {
                            key.cert(certForKey);
                        }
                        keys.add(key);
                    }
                }
            } catch (KeyStoreException e) {
                // Any KeyStoreException aborts the whole read, and the certs and keys gathered so
                // far are discarded.
                throw new UnrecoverableSecException("Error attempting to read keys/certificates from  '%s'", e, file);
            }

            // linkCerts runs on the full flat list before chainsFromList. The list that
            // chainsFromList returns replaces certs, so the count logged below is of that result.
            Cert.linkCerts(certs);
            certs = Cert.chainsFromList(certs);
        }
        // When no keystore was returned, empty lists are stored, so callers always get non-null
        // collections.
        secInfo.certs(certs);
        secInfo.secKeys(keys);
        logger.info(String.format("Read %d certificate(s) and %d key(s) from the keystore '%s'",
                certs.size(), keys.size(), file.getName()));
        return secInfo;
    }

    /**
     * With loadKeys false the password holder is never consulted, and a SecKey holding only the
     * alias, creation date and type is returned.
     */
    private SecKey readKey(KeyStore keyStore, CryptoPasswordHolder passwords, String alias, boolean loadKeys)
            throws KeyStoreException {
        SecKey key = new SecKey();
        Date creationDate = keyStore.getCreationDate(alias);
        if (loadKeys) {
            loadKey(keyStore, key, passwords, alias);
            // isKeyLoaded stays false when loadKey returned early on a failed lookup, or when the
            // key was neither a PrivateKey nor a SecretKey.
            if (!key.isKeyLoaded()) {
                return null;
            }
        }
        key.name(alias);
        key.lastModified(creationDate);
        // Key pair entries are typed PRIVATE_KEY, and every other key entry is typed KEY.
        if (KeyStoreUtil.isKeyPairEntry(alias, keyStore)) {
            key.cryptoType(CryptoType.PRIVATE_KEY);
        } else {
            key.cryptoType(CryptoType.KEY);
        }
        return key;
    }

    private void loadKey(KeyStore keyStore, SecKey secKey, CryptoPasswordHolder passwords, String alias) {
        // Passwords are looked up by alias, so each key in a keystore can have its own password,
        // separate from the keystore password.
        String keyPassword = passwords.passwordForName(alias);
        if (keyPassword == null) {
            logger.info("Password to read the key " + alias + " was not provided, will try the empty one");
            keyPassword = "";
        }
        char[] keyPasswordChars = keyPassword.toCharArray();
        Key ksKey;
        try {
            ksKey = keyStore.getKey(alias, keyPasswordChars);
        } catch (UnrecoverableKeyException e) {
            logger.info("Unable to load key " + alias + " with the provided password");
            return;
        } catch (KeyStoreException | NoSuchAlgorithmException e) {
            logger.info("Unable to load the key " + alias + " : " + e.toString());
            return;
        }
        // Only a non-empty password is recorded. A key opened with the empty fallback password is
        // not marked as password protected.
        if (keyPassword.length() > 0) {
            secKey.passwordProtected(true);
            secKey.password(keyPassword);
        }
        if (ksKey instanceof PrivateKey) {
            secKey.privateKey((PrivateKey) ksKey);
        } else if (ksKey instanceof SecretKey) {
            secKey.secretKey((SecretKey) ksKey);
        } else {
            // The key is left unset here, so readKey treats this entry as not loaded and returns
            // null.
            logger.warn("Unknown key type " + alias + " : " + ksKey.getClass().getName());
        }
    }

    private KeyStore load(File file, CryptoPasswordHolder passwords) {
        // The store password is looked up by file. When none is configured, the blank password
        // from CryptoPasswordHolder is used instead.
        String kspwd = passwords.passwordForFile(file);
        Password ksePassword;
        if (kspwd == null) {
            logger.warn("Password for the keystore " + file.getName() + " was not provided, will try an empty one");
            ksePassword = CryptoPasswordHolder.blankPassword();
        } else {
            ksePassword = CryptoPasswordHolder.toKsePassword(kspwd);
        }
        try {
            // A missing file or a CryptoException from the load is rethrown unchecked with the
            // file name, so fetchAllCertsAndKeys never gets as far as reading aliases.
            return KeyStoreUtil.load(file, ksePassword);
        } catch (FileNotFoundException | CryptoException e) {
            throw new UnrecoverableSecException("Error attempting to open the keystore '%s'", e, file);
        }
    }

}
