/*
 * Sends get-file for the configured device path and wraps the text of the first dp:file element in
 * the response in a FileResponse. Decoding is left to FileResponse.
 */
package com.melvetia.dpbuddy.filemanagement;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.client.DPClient;

import lombok.Setter;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;

/**
 * Downloads one file from the device with get-file.
 */
@Setter
public class DownloadFileCommand {
  /**
   * Must be set before execute. It is used both as the request's name attribute and in its display
   * name.
   */
  private String fromFile;

  /**
   * Throws a DPBuddyException when the device returns no file.
   */
  public FileResponse execute(Device device) {
    DPRequest request = new DPRequest("get-file " + fromFile,
        new Element("get-file", DPRequest.DP_NS).setAttribute("name", fromFile));
    Document response = DPClient.executeRequest(device.getDPConnection(), request);
    // The search covers the whole response document, SOAP envelope included, and only the first
    // match is used.
    for (Element file : response.getDescendants(Filters.element("file", DPRequest.DP_NS))) {
      return new FileResponse(file.getTextTrim());
    }
    // Reached when the response contains no dp:file element at all.
    throw new DPBuddyException("The device returned no file '%s'", fromFile);
  }
}
