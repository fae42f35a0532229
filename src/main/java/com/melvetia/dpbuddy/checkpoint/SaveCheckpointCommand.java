/*
 * Builds a do-action/SaveCheckpoint request. By default the checkpoint name gets a timestamp
 * suffix, so repeated saves produce distinct names.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.DPRequest;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import org.jdom2.Element;

/**
 * The SaveCheckpoint action.
 */
public class SaveCheckpointCommand extends DPRequest {
  /**
   * For example, name "pre-deploy" becomes "pre-deploy-" followed by an 8-digit date, a dash and a
   * 6-digit time.
   */
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss");

  /**
   * Save a checkpoint with the current time appended to the name.
   */
  public SaveCheckpointCommand(String name) {
    this(name, true);
  }

  public SaveCheckpointCommand(String name, boolean timestamp) {
    super("SaveCheckpoint", new Element("do-action", DP_NS).addContent(new Element("SaveCheckpoint")
        .addContent(new Element("ChkName").setText(timestamp ? name + "-" + LocalDateTime.now().format(TIMESTAMP) : name))));
  }
}
