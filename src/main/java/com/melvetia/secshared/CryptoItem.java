/*
 * Abstract base for a crypto item such as a cert or key. It holds where the item came from (file,
 * endpoint or URL, device and domain fields) and its metadata, such as expiry, tags and audit
 * info. Lombok generates fluent, chainable getters and setters; the hand-written validUntil()
 * takes the place of the generated getter. Subclasses supply asPem, deriveFileName and
 * toFriendlyString, and the base class derives names, display strings and days to expiry from the
 * shared fields.
 */
package com.melvetia.secshared;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.melvetia.dpbuddy.audit.ObjectChangeEvent;
import com.melvetia.secshared.cert.HostPort;
import com.melvetia.secshared.location.LocationType;
import com.melvetia.secshared.secret.CryptoType;
import com.melvetia.util.UrlUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.kse.crypto.filetype.CryptoFileType;

@Getter
@Setter
@Accessors(chain = true, fluent = true)
public abstract class CryptoItem {
    private CryptoFileType fileType;

    private CryptoType cryptoType;

    private File file;

    private URL endpoint;

    private URL url;

    private String dpDomain;

    private String dpDeviceName;

    private String host;

    private String name;

    /**
     * Excluded from JSON serialization, as is auditInfo.
     */
    @JsonIgnore
    private String password;

    private String dpClass;

    private String dpObjectName;

    private String dpPasswordAlias;

    private boolean passwordProtected = false;

    private Date lastModified;

    private String environment;

    private Set<String> tags;

    @JsonIgnore
    private ObjectChangeEvent auditInfo;

    private Date validUntil;

    private boolean isMaster;

    private LocationType locationType;

    /**
     * Takes host from the parsed URL, so the two fields stay consistent.
     */
    public void setUrlAndHost(String urlStr) {
        this.url = UrlUtils.parseUrl(urlStr);
        this.host = this.url.getHost();
    }

    /**
     * Returns name only when fileType is a keystore type, otherwise null.
     */
    public String keystoreName() {
        String ksName = null;
        if (isFromKeystore()) {
            ksName = name;
        }
        return ksName;
    }

    /**
     * An explicitly set date wins over the audit expiration. The result is null when neither is
     * set.
     */
    public Date validUntil() {
        Date validUntil = null;
        if (this.validUntil != null) {
            validUntil = this.validUntil;
        }
        else if (auditInfo != null) {
            validUntil = auditInfo.expiration();
        }
        return validUntil;
    }

    /**
     * Days from now until expiry. For example, a date 10 days ahead gives daysBetween(valid, now)
     * = -10, negated to 10, and a date 3 days past gives -3. Only whole days count, and the result
     * is null when there is no date.
     */
    public Integer expirationInDays() {
        Integer expInDays = null;
        Date validUntil = validUntil();
        if (validUntil != null) {
            DateTime startDate = new DateTime(validUntil);
            DateTime endDate = new DateTime();
            expInDays = -Days.daysBetween(startDate, endDate).getDays();
        }
        return expInDays;
    }

    /**
     * A null fileType counts as not from a keystore.
     */
    public boolean isFromKeystore() {
        if (fileType == null) {
            return false;
        }
        switch (fileType) {
            case JCEKS_KS:
            case JKS_KS:
            case PKCS12_KS:
            case BKS_KS:
            case BKS_V1_KS:
            case BCFKS_KS:
            case UBER_KS:
                return true;
            default:
                return false;
        }
    }

    /**
     * The endpoint is preferred over the url.
     */
    public String stringUrl() {
        String stringUrl = null;
        if (endpoint != null) {
            stringUrl = endpoint.toString();
        }
        else if (url != null) {
            stringUrl = url.toString();
        }
        return stringUrl;
    }

    /**
     * The base class returns null, and subclasses can override it.
     */
    public String locationAsString() {
        return null;
    }

    void populateFromFile(File file) {
    }

    public String endpointAsName() {
        if (endpoint == null) {
            return null;
        }
        HostPort hostPort = HostPort.fromUrl(endpoint);
        return hostPort.toHostPortString("_");
    }

    /**
     * URL.getPath() returns an empty string, not null, when there is no path, so the underscore is
     * always added. For example, host h with path /ks gives "h_/ks".
     */
    public String urlAsName(URL url) {
        String name = url.getHost();
        if (url.getPath() != null) {
            name = name + "_" + url.getPath();
        }
        return name;
    }

    public abstract String asPem();

    public abstract String deriveFileName();

    public abstract String toFriendlyString();

    /**
     * Uses the first source that is set (endpoint, url, then file) and appends the name. The name
     * follows "#" after a file name, and a space after another source. A file ks.jks with name
     * alias gives "ks.jks#alias", and the result is an empty string when nothing is set.
     */
    public String friendlyStringSource() {
        StringBuilder source = new StringBuilder();
        if (endpoint != null) {
            source.append(HostPort.fromUrl(endpoint).toHostPortString());
        }
        else if (url != null) {
            source.append(url.toString());
        }
        else if (file != null) {
            source.append(file.getName());
        }
        if (name != null) {
            if (file != null) {
                source.append("#");
            }
            else if (source.length() > 0) {
                source.append(" ");
            }
            source.append(name);
        }
        return source.toString();
    }

    /**
     * Puts one friendly string on each line. An empty list gives an empty string.
     */
    public static String toFriendlyStrings(List<? extends CryptoItem> cryptoItems) {
        List<String> friendlyStrings = new ArrayList<String>();
        for (CryptoItem cryptoItem : cryptoItems) {
            friendlyStrings.add(cryptoItem.toFriendlyString());
        }
        return StringUtils.join(friendlyStrings, "\n");
    }
}
