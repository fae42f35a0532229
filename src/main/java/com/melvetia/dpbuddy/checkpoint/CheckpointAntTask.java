/*
 * Validates the checkpoint name, optionally removes the oldest existing checkpoints on the device
 * through CheckpointService, then saves a new checkpoint with SaveCheckpointCommand and finally
 * calls saveDomainConfigIfEnabled. The option setters fill the fields that executeDPTask reads, so
 * they must run before it.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.ant.BaseDPBuddyTask;
import com.melvetia.dpbuddy.cli.BoolOptionHandler;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.BuildException;
import org.kohsuke.args4j.Option;

/**
 * Save domain checkpoint.
 */
public class CheckpointAntTask extends BaseDPBuddyTask {
  private final Log logger = LogFactory.getLog(getClass());

  private String name;
  /**
   * Boxed so that null means the option was not given.
   */
  private Boolean timestamp;
  /**
   * The default of -1 means no old checkpoints are removed.
   */
  private int numberOfOldCheckpointToDelete = -1;

  @Option(name = "-name", required = true, usage = "Name of the checkpoint.")
  public void setName(String name) {
    this.name = name;
  }

  @Option(name = "-timestamp", aliases = "-appendTimestamp", handler = BoolOptionHandler.class,
      usage = "Append timestamp to the checkpoint name.")
  public void setTimestamp(Boolean timestamp) {
    this.timestamp = timestamp;
  }

  @Option(name = "-removeOld", usage = "Number of old checkpoints to delete.")
  public void setRemoveOld(int numberOfOldCheckpointToDelete) {
    this.numberOfOldCheckpointToDelete = numberOfOldCheckpointToDelete;
  }

  @Override
  public void executeDPTask() throws BuildException {

    // Validation
    validator.validateRequired(name, "name", "checkpoint name");
    validator.throwIfErrors();

    // Zero or negative values skip removal; for example, -removeOld 2 removes the two oldest
    // checkpoints before the new one is saved.
    if (numberOfOldCheckpointToDelete > 0) {
      logger.info("Will try to remove up to " + numberOfOldCheckpointToDelete
          + " oldest checkpoints before creating the new one");
      CheckpointService.deleteOldCheckpoints(getDevice(), numberOfOldCheckpointToDelete);
    }
    // Actual execution
    SaveCheckpointCommand actionRequest;
    // With no timestamp option, the one-argument constructor leaves the timestamp choice to
    // SaveCheckpointCommand's own default.
    if (timestamp != null) {
      actionRequest = new SaveCheckpointCommand(name, timestamp.booleanValue());
    } else {
      actionRequest = new SaveCheckpointCommand(name);
    }
    executeRequest(actionRequest);

    saveDomainConfigIfEnabled();
  }
}
