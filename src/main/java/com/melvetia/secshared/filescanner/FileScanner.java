/*
 * Finds certificate, keystore and private key files and gathers their contents into SecInfo
 * results. Public scan calls build an Ant file set from include and exclude patterns, list the
 * matching files, then process each one. Processing detects the file type and hands the file to
 * the keystore, certificate or private key reader. Every collected item is then tagged with its
 * file, type, location and host. The password holder and the readKeys flag are passed to the
 * keystore and key readers.
 */
package com.melvetia.secshared.filescanner;

import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.keystore.KeystoreReader;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secinfo.SecInfo;
import com.melvetia.secshared.secret.SecKey;
import com.melvetia.secshared.secret.SecKeyReader;
import com.melvetia.util.AntUtils;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.types.FileSet;
import org.kse.crypto.filetype.CryptoFileType;
import org.kse.crypto.filetype.CryptoFileUtil;

public class FileScanner {

    private final Log logger = LogFactory.getLog(this.getClass());

    private final CertFileReader certReader = new CertFileReader();

    private final SecKeyReader secKeyReader = new SecKeyReader();

    private final KeystoreReader keystoreReader = new KeystoreReader();

    /**
     * Replaceable through the constructor or the fluent setter; the keystore and key readers take
     * their file passwords from it.
     */
    private CryptoPasswordHolder passwordHolder = new CryptoPasswordHolder();

    /**
     * Passed as-is to the keystore and key readers, which decide how it is used.
     */
    private boolean readKeys = true;

    public FileScanner() {
    }

    public FileScanner(CryptoPasswordHolder passwordHolder) {
        this.passwordHolder = passwordHolder;
    }

    public List<SecInfo> scanFiles(File dir, String includes, String excludes) {
        return scanFiles(dir, includes, excludes, null);
    }

    /**
     * namePatternsString reaches only the keystore reader, where it filters entries; certificate
     * and key files ignore it.
     */
    public List<SecInfo> scanFiles(File dir, String includes, String excludes, String namePatternsString) {
        FileSet fileSet = AntUtils.createFileSet(dir, includes, excludes);
        return scanFiles(fileSet, namePatternsString);
    }

    private List<SecInfo> scanFiles(FileSet fileSet, String namePatternsString) {
        return scanFiles(Collections.singletonList(fileSet), namePatternsString);
    }

    private List<SecInfo> scanFiles(List<FileSet> fileSets, String namePatternsString) {
        List<SecInfo> secInfos = new ArrayList<>();

        List<File> certOrKeyFiles = findMatchingFiles(fileSets);

        int pubCount = 0;
        int secretCount = 0;

        // Files that fail type detection give null and are left out of the results.
        for (File file : certOrKeyFiles) {
            SecInfo secInfo = processFile(file, namePatternsString);
            if (secInfo != null) {
                pubCount += secInfo.certs().size();
                secretCount += secInfo.secKeys().size();
                secInfos.add(secInfo);
            }
        }

        // The logged file total counts every matched file, including ones left out as unreadable;
        // nothing is logged when no file matched.
        if (certOrKeyFiles.size() > 0) {
            logger.info(String.format("Found %d cert(s) and %d key(s) in %d matching file(s)", pubCount, secretCount, certOrKeyFiles.size()));
        }

        return secInfos;
    }

    public SecInfo scanFile(File file, String namePatternsString) {
        SecInfo secInfo = processFile(file, namePatternsString);

        int pubCount = 0;
        int secretCount = 0;
        if (secInfo != null) {
            pubCount += secInfo.certs().size();
            secretCount += secInfo.secKeys().size();
        }

        // Logged even when the file could not be opened; the counts are then zero and the method
        // returns null.
        logger.info(String.format("Found %d cert(s) and %d key(s) in the file '%s'", pubCount, secretCount, file.getPath()));

        return secInfo;
    }

    /**
     * Collects certificate/key information from a file.
     *
     * @param file             the file
     * @param namePatternsString filter expression to filter relevant certs/keys from keystore
     * @return the collected information, or null if the file could not be opened
     */
    private SecInfo processFile(File file, String namePatternsString) {
        // Starts empty, so files of an unknown type give an empty SecInfo instead of null; null
        // comes only from a failed type detection.
        SecInfo secInfo = new SecInfo();
        CryptoFileType fileType;

        try {
            fileType = CryptoFileUtil.detectFileType(file);
        } catch (IOException e) {
            logger.warn(String.format("Unable to open file '%s', ignoring it. Exception: '%s'", file.getAbsolutePath(), e.toString()));
            return null;
        }

        // Only keystore types switch this to KEYSTORE; certificate and key files stay FILE.
        LocationType locationType = LocationType.FILE;

        switch (fileType) {
            case JCEKS_KS:
            case JKS_KS:
            case PKCS12_KS:
            case BKS_KS:
            case BKS_V1_KS:
            case BCFKS_KS:
            case UBER_KS:
                locationType = LocationType.KEYSTORE;
                secInfo = keystoreReader.collectCertsInfo(file, fileType, passwordHolder, namePatternsString, readKeys);
                break;

            case CERT:
                secInfo = certReader.collect(file, fileType);
                break;

            case ENC_PKCS8_PVK:
            case UNENC_PKCS8_PVK:
            case ENC_OPENSSL_PVK:
            case UNENC_OPENSSL_PVK:
            case ENC_MS_PVK:
            case UNENC_MS_PVK: {
                SecKey secKey = secKeyReader.read(file, fileType, passwordHolder, readKeys);
                // When the key reader returns null, the empty SecInfo created at the start is
                // kept.
                if (secKey != null) {
                    secInfo = new SecInfo();
                    secInfo.secKeys().add(secKey);
                }
            }
            break;

            default:
                logger.info(String.format("Skipping file '%s', type '%s', unknown crypto format", file.getAbsolutePath(), fileType.toString()));
                break;
        }

        // Tagging runs after the switch, so items from every reader get the same file, type,
        // location and host.
        List<CryptoItem> cryptoItems = secInfo.cryptoItems();
        for (CryptoItem cryptoItem : cryptoItems) {
            cryptoItem.file(file)
                .fileType(fileType)
                .locationType(locationType)
                .host(UrlUtils.getHost());
        }

        return secInfo;
    }

    private List<File> findMatchingFiles(List<FileSet> fileSets) {
        List<File> files = new ArrayList<>();

        for (FileSet fileset : fileSets) {
            DirectoryScanner dirScanner = fileset.getDirectoryScanner();

            // Filter files with our set of include and exclude rules.
            String[] matchedFiles = dirScanner.getIncludedFiles();
            for (String matchedFile : matchedFiles) {
                // Included paths are relative to the scanner's base directory, so they are joined
                // to it to form usable files.
                File file = new File(dirScanner.getBasedir(), matchedFile);
                files.add(file);
            }
        }

        return files;
    }

    public CryptoPasswordHolder passwordHolder() {
        return this.passwordHolder;
    }

    public FileScanner passwordHolder(CryptoPasswordHolder passwordHolder) {
        this.passwordHolder = passwordHolder;
        return this;
    }

    public boolean readKeys() {
        return this.readKeys;
    }

    public FileScanner readKeys(boolean readKeys) {
        this.readKeys = readKeys;
        return this;
    }

}
