package com.melvetia.util;

import java.io.File;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

/**
 * URL and host name helpers.
 */
public class UrlUtils {

  /**
   * Parse a URL, throwing IllegalArgumentException when it is malformed.
   */
  public static URL parseUrl(String urlStr) {
    try {
      return new URL(urlStr);
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException("Invalid URL '" + urlStr + "'", e);
    }
  }

  /**
   * The host name of this machine, or the loopback name when it cannot be resolved.
   */
  public static String getHost() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      return InetAddress.getLoopbackAddress().getHostName();
    }
  }

  /**
   * A file URI with this machine as its host and the given fragment, e.g. file://host/path#alias.
   */
  public static URI fileToUriHostFragment(File file, String fragment) {
    try {
      return new URI("file", getHost(), file.getAbsoluteFile().toURI().getPath(), fragment);
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException("Unable to build a URI for " + file, e);
    }
  }
}
