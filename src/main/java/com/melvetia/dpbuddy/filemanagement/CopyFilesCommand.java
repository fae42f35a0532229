package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.client.DPClient;
import com.melvetia.dpbuddy.inpututil.InputStringWrapper;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Setter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

/**
 * Copies files to the device, one set-file request per file.
 */
@Setter
public class CopyFilesCommand {
  private final Log logger = LogFactory.getLog(getClass());
  private final Map<String, String> contentByPath = new LinkedHashMap<>();
  /**
   * No summary of the copied files.
   */
  private boolean quiet;
  /**
   * No message per copied file.
   */
  private boolean superQuiet;

  /**
   * Add a file to copy into the device directory; returns its path on the device.
   */
  public String addFile(InputStringWrapper file, String dpDir) {
    String path = (dpDir.endsWith("/") ? dpDir : dpDir + "/") + file.fileName();
    contentByPath.put(path, file.content());
    return path;
  }

  public void execute(Device device) {
    contentByPath.forEach((path, content) -> {
      String base64 = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
      DPRequest request = new DPRequest("set-file " + path,
          new Element("set-file", DPRequest.DP_NS).setAttribute("name", path).setText(base64));
      DPClient.executeRequest(device.getDPConnection(), request);
      if (!superQuiet) {
        logger.info("Copied file to " + path);
      }
    });
    if (!quiet) {
      logger.info(String.format("Copied %d file(s) to the device", contentByPath.size()));
    }
  }
}
