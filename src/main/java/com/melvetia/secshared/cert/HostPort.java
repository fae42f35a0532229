package com.melvetia.secshared.cert;

import java.net.URL;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A host and port pair.
 */
@Data
@Accessors(fluent = true)
public class HostPort {
    private final String host;
    private final int port;

    /**
     * The URL's host and port, the scheme's default port when the URL has none.
     */
    public static HostPort fromUrl(URL url) {
        return new HostPort(url.getHost(), url.getPort() != -1 ? url.getPort() : url.getDefaultPort());
    }

    public String toHostPortString(String separator) {
        return host + separator + port;
    }

    public String toHostPortString() {
        return toHostPortString(":");
    }
}
