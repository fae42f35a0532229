package com.melvetia.secshared.cert;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.UnrecoverableSecException;
import com.melvetia.secshared.secret.CryptoType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * An X.509 certificate with the certificate that issued it and the places it was found.
 */
@Accessors(fluent = true, chain = true)
public class Cert extends CryptoItem {
    private final X509Certificate x509;

    @Getter
    private Cert issuerCert;

    @Getter
    private final List<String> locations = new ArrayList<>();

    private Cert(X509Certificate x509) {
        this.x509 = x509;
    }

    /**
     * A cert named after the alias, valid until the certificate's notAfter.
     */
    public static Cert fromX509(X509Certificate x509, String alias) {
        Cert cert = new Cert(x509);
        cert.name(alias).cryptoType(CryptoType.CERT).validUntil(x509.getNotAfter());
        return cert;
    }

    /**
     * Parse PEM text holding the cert followed by its chain; the chain is linked through issuerCert.
     */
    public static Cert fromPem(String pem) {
        try {
            return fromStream(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))).get(0);
        } catch (CertificateException e) {
            throw new UnrecoverableSecException("Unable to parse the PEM certificate", e);
        }
    }

    /**
     * The certificates of a PEM or DER stream, in their order and linked through issuerCert.
     */
    public static List<Cert> fromStream(InputStream in) throws CertificateException {
        List<Cert> certs = new ArrayList<>();
        for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
            certs.add(fromX509((X509Certificate) c, null));
        }
        linkCerts(certs);
        return certs;
    }

    @Override
    public String asPem() {
        return "-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(encoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /**
     * The SHA-256 fingerprint in hex.
     */
    public String id() {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(encoded()));
        } catch (GeneralSecurityException e) {
            throw new UnrecoverableSecException("Unable to compute the fingerprint", e);
        }
    }

    private byte[] encoded() {
        try {
            return x509.getEncoded();
        } catch (CertificateException e) {
            throw new UnrecoverableSecException("Unable to encode the certificate %s", e, x509.getSubjectX500Principal());
        }
    }

    public String issuer() {
        return x509.getIssuerX500Principal().getName();
    }

    /**
     * The issuers reached through issuerCert, without this cert.
     */
    public List<Cert> chain() {
        List<Cert> chain = new ArrayList<>();
        for (Cert c = issuerCert; c != null && c != this && !chain.contains(c); c = c.issuerCert) {
            chain.add(c);
        }
        return chain;
    }

    public Cert addLocation(String location) {
        locations.add(location);
        return this;
    }

    /**
     * Set the issuerCert of each cert that is not self-signed to the cert in the list whose subject is its issuer.
     */
    public static void linkCerts(List<Cert> certs) {
        for (Cert cert : certs) {
            X500Principal issuer = cert.x509.getIssuerX500Principal();
            if (!issuer.equals(cert.x509.getSubjectX500Principal())) {
                certs.stream().filter(c -> c.x509.getSubjectX500Principal().equals(issuer)).findFirst()
                        .ifPresent(c -> cert.issuerCert = c);
            }
        }
    }

    /**
     * The certs that head a chain: the issuer of no other cert in the list.
     */
    public static List<Cert> chainsFromList(List<Cert> certs) {
        List<Cert> heads = new ArrayList<>(certs);
        certs.forEach(c -> heads.remove(c.issuerCert));
        return heads;
    }

    @Override
    public String deriveFileName() {
        return (name() != null ? name() : id()) + ".pem";
    }

    @Override
    public String toFriendlyString() {
        return String.format("Certificate '%s' issued by '%s', valid until %tF (%s)",
                x509.getSubjectX500Principal().getName(), issuer(), validUntil(), friendlyStringSource());
    }
}
