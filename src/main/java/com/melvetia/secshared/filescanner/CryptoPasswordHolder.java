/*
 * Stores named passwords and finds them for keystore and key files, treating each stored name as a
 * glob pattern. A file lookup tries the full file name first and then the name without its
 * extension. The result can be wrapped as a KSE Password.
 */
package com.melvetia.secshared.filescanner;

import com.melvetia.util.GlobUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.commons.io.FilenameUtils;
import org.kse.crypto.Password;

/**
 * Holds passwords for use in reading passworded keystores and private key files.
 */
@Data
@Accessors(fluent = true, chain = true)
public class CryptoPasswordHolder {

    private List<CryptoPassword> passwords = new ArrayList<>();

    /**
     * Keyed by name, so adding a name again replaces its map entry while the list keeps both
     * entries.
     */
    private Map<String, CryptoPassword> passwordByName = new HashMap<>();

    public CryptoPasswordHolder add(String name, String password) {
        CryptoPassword cp = new CryptoPassword(name, password);
        passwords.add(cp);
        passwordByName.put(name, cp);
        return this;
    }

    public String passwordForFile(File file) {
        String pwd = passwordForName(file.getName());

        if (pwd == null) {
            // If no pattern matches 'server.p12', the base name 'server' is tried next.
            pwd = passwordForName(FilenameUtils.getBaseName(file.getName()));
        }

        return pwd;
    }

    public Password ksePasswordForFile(File file) {
        return toKsePassword(passwordForFile(file));
    }

    public String passwordForName(String name) {
        // The first matching pattern in HashMap iteration order wins, and that order is not
        // defined, so overlapping patterns give no fixed choice.
        for (String keyPattern : passwordByName.keySet()) {
            if (GlobUtils.matchesOneOfPatterns(name, Collections.singleton(keyPattern))) {
                CryptoPassword pwd = passwordByName.get(keyPattern);
                return pwd.password();
            }
        }
        return null;
    }

    public static Password toKsePassword(String s) {
        // A failed lookup gives a Password with a null character array, the same as blankPassword.
        if (s == null) {
            return new Password(null);
        }

        return new Password(s.toCharArray());
    }

    public static Password blankPassword() {
        return new Password(null);
    }
}
