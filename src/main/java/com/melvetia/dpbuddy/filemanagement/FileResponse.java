package com.melvetia.dpbuddy.filemanagement;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A file downloaded from the device.
 */
public class FileResponse {
  private final String base64Content;

  public FileResponse(String base64Content) {
    this.base64Content = base64Content;
  }

  /**
   * The decoded content as UTF-8 text.
   */
  public String getFileContentAsString() {
    return new String(Base64.getMimeDecoder().decode(base64Content), StandardCharsets.UTF_8);
  }
}
