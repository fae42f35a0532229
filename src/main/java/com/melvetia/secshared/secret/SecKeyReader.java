package com.melvetia.secshared.secret;

import com.melvetia.secshared.filescanner.CryptoPasswordHolder;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCSException;
import org.kse.crypto.filetype.CryptoFileType;

/**
 * Reads PKCS#8, OpenSSL and MS PVK private key files, PEM or DER, plain or encrypted.
 */
public class SecKeyReader {
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final int PVK_RSA_MAGIC = 0x32415352;

    private final Log logger = LogFactory.getLog(getClass());

    /**
     * Read the private key of a file; an encrypted one takes the file's password from the holder.
     * Returns null when the key cannot be read. With readKeys false no key material is read.
     */
    public SecKey read(File file, CryptoFileType fileType, CryptoPasswordHolder passwords, boolean readKeys) {
        boolean encrypted = fileType == CryptoFileType.ENC_PKCS8_PVK || fileType == CryptoFileType.ENC_OPENSSL_PVK
                || fileType == CryptoFileType.ENC_MS_PVK;
        SecKey secKey = new SecKey();
        secKey.cryptoType(CryptoType.PRIVATE_KEY).passwordProtected(encrypted);
        if (!readKeys) {
            return secKey;
        }
        String password = passwords.passwordForFile(file);
        if (encrypted && password == null) {
            logger.warn("Password for the encrypted key " + file.getName() + " was not provided, skipping it");
            return null;
        }
        try {
            byte[] data = Files.readAllBytes(file.toPath());
            boolean pvk = fileType == CryptoFileType.ENC_MS_PVK || fileType == CryptoFileType.UNENC_MS_PVK;
            PrivateKey key = pvk ? readPvk(data, password) : readPkcs8OrOpenSsl(data, password, encrypted);
            if (key == null) {
                logger.warn("No private key found in " + file.getName());
                return null;
            }
            if (encrypted) {
                secKey.password(password);
            }
            return secKey.privateKey(key);
        } catch (IOException | GeneralSecurityException | OperatorCreationException | PKCSException
                 | IllegalArgumentException e) {
            logger.warn("Unable to read the private key " + file.getName() + ": " + e);
            return null;
        }
    }

    private PrivateKey readPkcs8OrOpenSsl(byte[] data, String password, boolean encrypted)
            throws IOException, OperatorCreationException, PKCSException {
        Object object = null;
        if (new String(data, StandardCharsets.US_ASCII).contains("-----BEGIN ")) {
            try (PEMParser parser = new PEMParser(new StringReader(new String(data, StandardCharsets.US_ASCII)))) {
                do {
                    object = parser.readObject();
                } while (object != null && !(object instanceof PrivateKeyInfo || object instanceof PEMKeyPair
                        || object instanceof PEMEncryptedKeyPair || object instanceof PKCS8EncryptedPrivateKeyInfo));
            }
        } else if (encrypted) {
            object = new PKCS8EncryptedPrivateKeyInfo(data);
        } else {
            ASN1Sequence seq = ASN1Sequence.getInstance(data);
            object = seq.getObjectAt(1) instanceof ASN1Integer
                    ? new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                            RSAPrivateKey.getInstance(seq))
                    : PrivateKeyInfo.getInstance(seq);
        }
        if (object instanceof PKCS8EncryptedPrivateKeyInfo) {
            object = ((PKCS8EncryptedPrivateKeyInfo) object).decryptPrivateKeyInfo(
                    new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(BC).build(password.toCharArray()));
        } else if (object instanceof PEMEncryptedKeyPair) {
            object = ((PEMEncryptedKeyPair) object).decryptKeyPair(
                    new JcePEMDecryptorProviderBuilder().setProvider(BC).build(password.toCharArray()));
        }
        if (object instanceof PEMKeyPair) {
            object = ((PEMKeyPair) object).getPrivateKeyInfo();
        }
        return object == null ? null : new JcaPEMKeyConverter().setProvider(BC).getPrivateKey((PrivateKeyInfo) object);
    }

    /**
     * An RSA key of the MS PVK format; an encrypted body is RC4 with a strong, else a weak, SHA-1 key.
     */
    private PrivateKey readPvk(byte[] data, String password) throws GeneralSecurityException {
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int saltLength = header.getInt(16);
        int start = 24 + saltLength;
        byte[] blob = Arrays.copyOfRange(data, start, start + header.getInt(20));
        if (header.getInt(12) != 0) {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            sha1.update(data, 24, saltLength);
            byte[] rc4Key = Arrays.copyOf(sha1.digest(password.getBytes(StandardCharsets.ISO_8859_1)), 16);
            byte[] encrypted = blob;
            blob = decryptPvkBody(encrypted, rc4Key);
            if (ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN).getInt(8) != PVK_RSA_MAGIC) {
                Arrays.fill(rc4Key, 5, 16, (byte) 0);
                blob = decryptPvkBody(encrypted, rc4Key);
            }
        }
        ByteBuffer body = ByteBuffer.wrap(blob).order(ByteOrder.LITTLE_ENDIAN);
        if (body.getInt(8) != PVK_RSA_MAGIC) {
            throw new GeneralSecurityException("Not an RSA key or a wrong password");
        }
        int bitLength = body.getInt(12);
        int len = bitLength / 8;
        int half = (bitLength + 15) / 16;
        BigInteger[] parts = new BigInteger[7];
        int[] sizes = {len, half, half, half, half, half, len};
        int pos = 20;
        for (int i = 0; i < parts.length; i++) {
            byte[] bigEndian = new byte[sizes[i]];
            for (int j = 0; j < sizes[i]; j++) {
                bigEndian[sizes[i] - 1 - j] = blob[pos + j];
            }
            parts[i] = new BigInteger(1, bigEndian);
            pos += sizes[i];
        }
        BigInteger exponent = BigInteger.valueOf(body.getInt(16) & 0xffffffffL);
        return KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateCrtKeySpec(parts[0], exponent, parts[6],
                parts[1], parts[2], parts[3], parts[4], parts[5]));
    }

    private static byte[] decryptPvkBody(byte[] blob, byte[] rc4Key) throws GeneralSecurityException {
        Cipher rc4 = Cipher.getInstance("ARCFOUR");
        rc4.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rc4Key, "ARCFOUR"));
        byte[] decrypted = blob.clone();
        rc4.doFinal(blob, 8, blob.length - 8, decrypted, 8);
        return decrypted;
    }
}
