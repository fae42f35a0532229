/*
 * Exercises certificate and key scanning, password lookup by file name, upload to a security
 * server and the rules of crypto items, all against files generated once for the class. makeFiles
 * builds a self-signed CA and a leaf it signs. It writes them as a PKCS12 store, a PEM
 * certificate, plain and AES-encrypted PKCS8 keys, and a text file with no crypto content, all in
 * one shared temp directory. scan runs FileScanner over that directory and keys each result by
 * file name. The tests read the static ca and leaf, so makeFiles must run first.
 */
package com.melvetia.secshared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melvetia.dpbuddy.audit.ObjectChangeEvent;
import com.melvetia.secserver.SecServerCert;
import com.melvetia.secserver.SecServerClient;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.check.certcheck.ocsp.OcspStatus;
import com.melvetia.secshared.filescanner.CryptoPasswordHolder;
import com.melvetia.secshared.filescanner.FileScanner;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.stubs.SecServerStandIn;
import com.melvetia.util.JsonJacksonUtils;
import com.typesafe.config.ConfigFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PKCS8Generator;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertificateJobsTest {
    /**
     * The long literal matters: 30 * DAY is 2,592,000,000, which would overflow int arithmetic.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Static, so one directory is created before makeFiles and shared by every test.
     */
    @TempDir
    static Path dir;
    private static X509Certificate ca;
    private static X509Certificate leaf;

    /**
     * Valid from now for 30 days with the serial taken from System.nanoTime. Passing the subject's
     * own key and name as issuer gives a self-signed certificate.
     */
    private static X509Certificate cert(String subject, KeyPair keys, String issuer, PrivateKey issuerKey) throws Exception {
        Date now = new Date();
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(System.nanoTime()), now, new Date(now.getTime() + 30 * DAY), new X500Name(subject),
                keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
    }

    /**
     * A private key is wrapped for PKCS8 output: a null encryptor writes it unencrypted, any other
     * encrypts it. Every other object is written as is.
     */
    private static void writePem(String name, Object object, OutputEncryptor encryptor) throws Exception {
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(dir.resolve(name).toFile()))) {
            writer.writeObject(object instanceof PrivateKey ? new JcaPKCS8Generator((PrivateKey) object, encryptor) : object);
        }
    }

    @BeforeAll
    static void makeFiles() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        KeyPair caKeys = generator.generateKeyPair();
        KeyPair leafKeys = generator.generateKeyPair();
        ca = cert("CN=Test CA", caKeys, "CN=Test CA", caKeys.getPrivate());
        leaf = cert("CN=leaf", leafKeys, "CN=Test CA", caKeys.getPrivate());
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The chain is leaf then ca, so the scanned leaf should report only the CA as its chain.
        // The key and the store share the password "kspass".
        keyStore.setKeyEntry("leaf", leafKeys.getPrivate(), "kspass".toCharArray(), new Certificate[] {leaf, ca});
        keyStore.setCertificateEntry("trusted-ca", ca);
        try (FileOutputStream out = new FileOutputStream(dir.resolve("store.p12").toFile())) {
            keyStore.store(out, "kspass".toCharArray());
        }
        writePem("cert.pem", ca, null);
        writePem("plain.key", leafKeys.getPrivate(), null);
        // The encryption password "keypass" must match the holder entry for "enc.key" for the scan
        // to load this key.
        writePem("enc.key", leafKeys.getPrivate(), new JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(new BouncyCastleProvider())
                .setPassword("keypass".toCharArray()).build());
        // Yields a result with no crypto items, which scan files under "empty".
        Files.writeString(dir.resolve("notes.txt"), "no crypto here");
    }

    /**
     * Results are keyed by their first item's file name. A later result with the same key replaces
     * an earlier one, so all results without items collapse into one "empty" entry.
     */
    private static Map<String, SecInfo> scan(CryptoPasswordHolder passwords, String includes, String aliases) {
        Map<String, SecInfo> byFile = new HashMap<>();
        new FileScanner(passwords).scanFiles(dir.toFile(), includes, null, aliases)
                .forEach(s -> byFile.put(s.cryptoItems().isEmpty() ? "empty" : s.cryptoItems().get(0).file().getName(), s));
        return byFile;
    }

    @Test
    void scanFindsCertsKeysTypesAndChains() {
        // "store" reaches store.p12 by its base name, as the glob test below shows for "serv?r".
        Map<String, SecInfo> found = scan(new CryptoPasswordHolder().add("store", "kspass").add("leaf", "kspass")
                .add("enc.key", "keypass"), null, null);
        SecInfo store = found.get("store.p12");
        Cert leafCert = store.certs().stream().filter(c -> c.name().equals("leaf")).findFirst().get();
        assertEquals(leaf.getIssuerX500Principal().getName(), leafCert.issuer());
        assertEquals(List.of(Cert.fromX509(ca, null).id()), leafCert.chain().stream().map(Cert::id).toList());
        SecKey key = store.secKeys().get(0);
        assertSame(leafCert, key.cert());
        assertTrue(key.isKeyLoaded());
        assertEquals(LocationType.KEYSTORE, key.locationType());
        assertEquals("PKCS12_KS", leafCert.fileType().name());

        Cert pemCert = found.get("cert.pem").certs().get(0);
        assertEquals(ca.getSubjectX500Principal().getName(), pemCert.issuer());
        assertEquals("CERT/FILE", pemCert.fileType() + "/" + pemCert.locationType());
        // Five keys: store.p12, cert.pem, plain.key, enc.key, and "empty" for notes.txt.
        assertEquals(5, found.size());
        SecKey plain = found.get("plain.key").secKeys().get(0);
        SecKey encrypted = found.get("enc.key").secKeys().get(0);
        assertEquals("UNENC_PKCS8_PVK ENC_PKCS8_PVK", plain.fileType() + " " + encrypted.fileType());
        assertTrue(plain.isKeyLoaded() && encrypted.isKeyLoaded() && encrypted.passwordProtected());
        assertTrue(found.containsKey("empty"));

        // No "enc.key" password is given here, so only plain.key may yield a loaded key, for a
        // total of 1.
        Map<String, SecInfo> withoutKeyPassword = scan(new CryptoPasswordHolder().add("store", "kspass"), "*.key", null);
        assertEquals(1, withoutKeyPassword.values().stream().mapToInt(s -> s.secKeys().size()).sum());
    }

    @Test
    void aliasPatternFiltersAndWrongPasswordThrows() {
        // The "trusted*" alias pattern keeps the certificate entry and drops the "leaf" key entry,
        // leaving no keys.
        SecInfo store = scan(new CryptoPasswordHolder().add("store", "kspass"), "store.p12", "trusted*").get("store.p12");
        assertEquals(List.of("trusted-ca"), store.certs().stream().map(Cert::name).toList());
        assertTrue(store.secKeys().isEmpty());
        // "*" matches every file, so the store is opened with "wrong" and the scan must fail
        // rather than skip it.
        assertThrows(UnrecoverableSecException.class, () -> scan(new CryptoPasswordHolder().add("*", "wrong"), "*.p12", null));
    }

    @Test
    void passwordsAreFoundByGlobOnFullAndBaseName() {
        // "*.jks" matches the full name x.jks, "serv?r" matches the base name of server.p12, and
        // other.p12 matches neither, giving null.
        CryptoPasswordHolder passwords = new CryptoPasswordHolder().add("*.jks", "a").add("serv?r", "b");
        assertEquals("a", passwords.passwordForFile(new File("x.jks")));
        assertEquals("b", passwords.passwordForFile(new File("server.p12")));
        assertNull(passwords.passwordForFile(new File("other.p12")));
    }

    @Test
    void uploadReachesSecServerAndCertComesBack() throws Exception {
        // Port 0 lets the system choose a free port. The properties below then point the settings
        // at it.
        SecServerStandIn server = new SecServerStandIn(0);
        System.setProperty("local.secServerUrl", "http://localhost:" + server.port());
        System.setProperty("local.secServerApiKey", "key-from-settings");
        // Without this, ConfigFactory could keep serving values it cached before the properties
        // were set.
        ConfigFactory.invalidateCaches();
        try {
            // The leaf's PEM followed by the CA's parses into one Cert whose chain holds the CA.
            // The assertions expect the added location to appear on that chain element after the
            // round trip.
            Cert cert = Cert.fromPem(Cert.fromX509(leaf, null).asPem() + Cert.fromX509(ca, null).asPem()).addLocation("host:/x");
            SecServerClient.upload(List.of(cert));
            String json = server.certsById().get(cert.id());
            Cert back = SecServerCert.toCert(JsonJacksonUtils.deserialize(json, SecServerCert.class));
            assertEquals(cert.id(), back.id());
            // The posted JSON must carry the API key taken from the settings.
            assertEquals("key-from-settings", JsonJacksonUtils.deserialize(json, SecServerCert.class).apiKey());
            assertEquals(List.of(cert.chain().get(0).id()), back.chain().stream().map(Cert::id).toList());
            assertEquals(List.of("host:/x"), back.chain().get(0).locations());
        } finally {
            // Runs even when an assertion fails, so the server never outlives the test. The system
            // properties stay set.
            server.stop();
        }
    }

    @Test
    void cryptoItemRules() throws Exception {
        SecKey item = new SecKey();
        assertNull(item.expirationInDays());
        // 36 hours ahead is 1.5 days and gives 1: the fraction is dropped.
        item.auditInfo(new ObjectChangeEvent("T", "n").expiration(new Date(System.currentTimeMillis() + 36 * 3600 * 1000L)));
        assertEquals(1, item.expirationInDays());
        // 3 days and 1 second ago gives -3, not -4, so negative values also drop the fraction.
        item.validUntil(new Date(System.currentTimeMillis() - 3 * DAY - 1000));
        assertEquals(-3, item.expirationInDays());

        // The source reads as the alias alone, then file base name#alias, then URL#alias with the
        // URL taking the file's place.
        item.name("alias");
        assertEquals("alias", item.friendlyStringSource());
        item.file(new File("/tmp/ks.jks"));
        assertEquals("ks.jks#alias", item.friendlyStringSource());
        item.url(new URL("http://h/path"));
        assertEquals("http://h/path#alias", item.friendlyStringSource());
        assertEquals("http://h/path", item.stringUrl());
        // Once the file is cleared, the endpoint shows as host:port and the space separator; https
        // with no port gives 443.
        item.endpoint(new URL("https://e.example/x")).file(null);
        assertEquals("e.example:443 alias", item.friendlyStringSource());
        assertEquals("https://e.example/x", item.stringUrl());
    }

    @Test
    void ocspStatus() {
        // A fresh status counts as active. Revocation makes it inactive, and an unavailable issuer
        // is neither active nor revoked.
        assertTrue(new OcspStatus().isActive());
        OcspStatus revoked = new OcspStatus().revokedStatus(new RevokedStatus(new Date(), 1));
        assertTrue(revoked.isRevoked() && !revoked.isActive());
        OcspStatus noIssuer = new OcspStatus().isIssuerAvailable(false);
        assertFalse(noIssuer.isActive() || noIssuer.isRevoked());
    }
}
