package com.melvetia.secshared.filescanner;

import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secinfo.Source;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kse.crypto.filetype.CryptoFileType;

/**
 * Reads the certificates of a PEM or DER certificate file.
 */
public class CertFileReader {
    private final Log logger = LogFactory.getLog(getClass());

    /**
     * The certificates of the file, linked into chains; an unreadable file gives an empty SecInfo.
     */
    public SecInfo collect(File file, CryptoFileType fileType) {
        SecInfo secInfo = new SecInfo().source(new Source(file));
        List<Cert> certs = new ArrayList<>();
        try (InputStream in = Files.newInputStream(file.toPath())) {
            certs = Cert.fromStream(in);
        } catch (IOException | CertificateException e) {
            logger.warn(String.format("Unable to read certificates from '%s' (%s): %s", file, fileType, e));
        }
        return secInfo.certs(Cert.chainsFromList(certs));
    }
}
