package com.melvetia.secshared.location;

import java.io.File;
import java.net.URL;
import java.util.Set;

import lombok.Data;
import lombok.experimental.Accessors;

import org.kse.crypto.filetype.CryptoFileType;

/**
 * Represents a place where a certificate or key is found. 
 */
@Data
@Accessors(fluent = true)
public class Location {
    /**
     * Type of the file where jcryptotool would be used to discover certs and keys
     */
    private CryptoFileType fileType;
    /**
     * File where it can be discovered by jcryptotool.
     */
    private File file;

    /**
     * DELPHIX ONLY:
     * <p>
     * HTTP(S) endpoint where the object is found
     */
    private URL endpoint;
    /**
     * DELPHIX ONLY: DPDOMAIN = endpoint.getHost().split("\\.")[0]
     */
    private String dpDomain;
    /**
     * FQDN of the host where the object is found.
     */
    private String host;
    /**
     * Name of the location object, i.e. alias or LDAP object name. Alternative location name for locations that don't have settable names
     */
    private String name;
    /**
     * Type of the object that has security info
     */
    private String objectType;
    /**
     * Non-FQDN name of the object
     */
    private String objectName;
    /**
     * Environment where the object is/will be found, i.e. PROD, DEV, TEST, etc.
     */
    private String environment;
    /**
     * Tags associated with the object
     */
    private Set<String> tags;

    /**
     * If this is a cert, whether it is the actual master cert (and not a truststore)
     */
    private boolean isMaster;

    /**
     * Type of location where secinfo can be discovered. Types are: JKS, PEM, HashiCorp Vault, Delphix Virtualization Engine
     */
    private LocationType locationType;

    /**
     * Lombok builds fluent accessors named after each field, with setters that return this for
     * chaining. It also builds equals and hashCode over every field, so locations holding equal
     * values compare equal.
     */
    public String locationAsString() {
        return null;
    }
}
