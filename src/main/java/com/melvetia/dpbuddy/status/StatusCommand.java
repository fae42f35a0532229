/*
 * Builds a get-status request for one status class and returns the parsed device answer as a
 * StatusResponse.
 */
package com.melvetia.dpbuddy.status;

import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.client.DPClient;

import org.jdom2.Element;

/**
 * The get-status request for one status class.
 */
public class StatusCommand extends DPRequest {

  public StatusCommand(String statusClass) {
    super("get-status " + statusClass, new Element("get-status", DP_NS).setAttribute("class", statusClass));
  }

  public StatusResponse execute(Device device) {
    // Any failure raised by DPClient propagates, and no StatusResponse is built in that case.
    return new StatusResponse(DPClient.executeRequest(device.getDPConnection(), this));
  }
}
