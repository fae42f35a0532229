/*
 * Builds a do-action/RemoveCheckpoint request naming the checkpoint in ChkName. execute sends it
 * through DPClient against either an explicitly given domain or the connection's own domain,
 * passing on the quiet flag.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.DPConnection;
import com.melvetia.dpbuddy.DPRequest;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.client.DPClient;

import org.jdom2.Element;

/**
 * The RemoveCheckpoint action.
 */
public class RemoveCheckpointCommand extends DPRequest {
  private final String domain;
  private final boolean quiet;

  /**
   * A null domain is the connection's.
   */
  public RemoveCheckpointCommand(String name, String domain, boolean quiet) {
    super("RemoveCheckpoint", new Element("do-action", DP_NS).addContent(new Element("RemoveCheckpoint")
        .addContent(new Element("ChkName").setText(name))));
    this.domain = domain;
    this.quiet = quiet;
  }

  public void execute(Device device) {
    DPConnection connection = device.getDPConnection();
    // The domain falls back to the connection's when null. The null arguments and the trailing
    // false are passed through unchanged to DPClient.
    DPClient.executeRequest(null, null, connection, domain != null ? domain : connection.getDomain(), this, quiet, false);
  }
}
