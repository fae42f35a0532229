/*
 * Stand-in for the crypto classes of a keystore tool that no registry serves: only the members
 * that this project calls, written from those callers.
 */
package org.kse.crypto.filetype;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;

/**
 * Detects the type of a crypto file from its content.
 */
public class CryptoFileUtil {
    private static final Pattern PEM_LABEL = Pattern.compile("-----BEGIN ([A-Z0-9 ]+)-----");

    /**
     * Unlike the keystore tool's own detection, no content is ever reported as BCFKS_KS or UBER_KS
     * here, even though both constants exist, so such keystores come out as another type or as
     * UNKNOWN.
     */
    public static CryptoFileType detectFileType(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        if (data.length < 8) {
            return CryptoFileType.UNKNOWN;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int magic = buffer.getInt(0);
        if (magic == 0xFEEDFEED) {
            return CryptoFileType.JKS_KS;
        } else if (magic == 0xCECECECE) {
            return CryptoFileType.JCEKS_KS;
        } else if (magic == 0x1EF1B5B0) {
            return buffer.getInt(12) != 0 ? CryptoFileType.ENC_MS_PVK : CryptoFileType.UNENC_MS_PVK;
        } else if ((magic == 1 || magic == 2) && buffer.getInt(4) > 0 && buffer.getInt(4) < data.length - 12) {
            return magic == 2 ? CryptoFileType.BKS_KS : CryptoFileType.BKS_V1_KS;
        }
        String text = new String(data, StandardCharsets.US_ASCII);
        Matcher pem = PEM_LABEL.matcher(text);
        while (pem.find()) {
            String label = pem.group(1);
            if (label.endsWith("CERTIFICATE")) {
                return CryptoFileType.CERT;
            } else if (label.equals("PRIVATE KEY")) {
                return CryptoFileType.UNENC_PKCS8_PVK;
            } else if (label.equals("ENCRYPTED PRIVATE KEY")) {
                return CryptoFileType.ENC_PKCS8_PVK;
            } else if (label.endsWith(" PRIVATE KEY")) {
                return text.contains("Proc-Type: 4,ENCRYPTED") ? CryptoFileType.ENC_OPENSSL_PVK
                        : CryptoFileType.UNENC_OPENSSL_PVK;
            }
        }
        return detectDer(data);
    }

    private static CryptoFileType detectDer(byte[] data) {
        ASN1Sequence seq;
        try {
            seq = ASN1Sequence.getInstance(ASN1Primitive.fromByteArray(data));
        } catch (IOException | IllegalArgumentException e) {
            return CryptoFileType.UNKNOWN;
        }
        ASN1Encodable[] items = seq.toArray();
        if (items.length == 2 && items[0] instanceof ASN1Sequence && items[1] instanceof ASN1OctetString) {
            return CryptoFileType.ENC_PKCS8_PVK;
        } else if (items.length < 2 || !(items[0] instanceof ASN1Integer)) {
            return items.length == 3 && items[0] instanceof ASN1Sequence && items[2] instanceof ASN1BitString
                    ? CryptoFileType.CERT : CryptoFileType.UNKNOWN;
        } else if (items.length >= 9 && items[1] instanceof ASN1Integer) {
            return CryptoFileType.UNENC_OPENSSL_PVK;
        } else if (items.length >= 3 && items[1] instanceof ASN1Sequence && items[2] instanceof ASN1OctetString) {
            return CryptoFileType.UNENC_PKCS8_PVK;
        } else if (items[1] instanceof ASN1Sequence && ((ASN1Sequence) items[1]).size() > 0
                && isPkcs7Type(((ASN1Sequence) items[1]).getObjectAt(0))) {
            return CryptoFileType.PKCS12_KS;
        }
        return CryptoFileType.UNKNOWN;
    }

    private static boolean isPkcs7Type(ASN1Encodable type) {
        return PKCSObjectIdentifiers.data.equals(type) || PKCSObjectIdentifiers.signedData.equals(type);
    }
}
