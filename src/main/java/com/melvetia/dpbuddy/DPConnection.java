package com.melvetia.dpbuddy;

import com.melvetia.dpbuddy.client.SecureHTTPClient;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Connection parameters of a device's XML management interface.
 */
@Data
@Accessors(chain = true)
public class DPConnection {
  /**
   * Management URL of the device, e.g. https://host:5550.
   */
  private String url;
  private String username;
  private String password;
  private String domain = "default";
  private String deviceName;
  private boolean schemaValidation;
  private boolean trustAllCerts;

  /**
   * An HTTP client for the current or the 2004 management endpoint.
   */
  public SecureHTTPClient getHttpClient(boolean use2004URL) {
    String endpoint = use2004URL ? "/service/mgmt/2004" : "/service/mgmt/current";
    return new SecureHTTPClient(url.replaceAll("/+$", "") + endpoint, trustAllCerts);
  }
}
