/*
 * Scans the folder given as the first argument with FileScanner, prints every crypto item found as
 * a two-column fixed-width table, and then uploads all certificates gathered from the scan. An
 * optional second argument is registered as a password under the key "*" before scanning. The
 * first argument is required.
 */
import com.melvetia.reportframework.TextCol;
import com.melvetia.secserver.SecServerClient;
import com.melvetia.secshared.CryptoItem;
import com.melvetia.secshared.cert.Cert;
import com.melvetia.secshared.filescanner.CryptoPasswordHolder;
import com.melvetia.secshared.filescanner.FileScanner;
import com.melvetia.secshared.secinfo.SecInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans a folder for certificates and keys, prints them as a table and uploads the certificates.
 * Usage: java -cp "target/classes:target/lib/*" examples/CertReport.java folder [password]
 */
public class CertReport {
    public static void main(String[] args) {
        CryptoPasswordHolder passwords = new CryptoPasswordHolder();
        if (args.length > 1) {
            passwords.add("*", args[1]);
        }
        List<SecInfo> secInfos = new FileScanner(passwords).scanFiles(new File(args[0]), null, null);

        TextCol.ListBuilder cols = new TextCol.ListBuilder().add("Certificate or key", 110).add("Days to expiry", 14);
        StringBuilder format = new StringBuilder();
        for (TextCol col : cols.cols()) {
            // Each column adds a left-aligned, padded specifier, so the two columns give "%-110s
            // %-14s ". The same format serves both the header row and every item row.
            format.append("%-").append(col.width()).append("s ");
        }
        System.out.println(String.format(format.toString(), cols.headers().toArray()));
        List<Cert> certs = new ArrayList<>();
        for (SecInfo secInfo : secInfos) {
            for (CryptoItem item : secInfo.cryptoItems()) {
                // The expiry value goes through %s, so it is printed through its string form,
                // padded to 14.
                System.out.println(String.format(format.toString(), item.toFriendlyString(), item.expirationInDays()));
            }
            certs.addAll(secInfo.certs());
        }
        // Runs only once, after every SecInfo has been read, so all certificates go up in a single
        // call.
        SecServerClient.upload(certs);
    }
}
