/*
 * Reads the domain's checkpoints from a DomainCheckpointStatus status request, turning each
 * returned status element into a Checkpoint. Sorting orders them oldest first by timestamp, and
 * deleteOldCheckpoints combines fetching, sorting and per-name removal to delete from the front of
 * that order.
 */
package com.melvetia.dpbuddy.checkpoint;

import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.status.StatusCommand;
import com.melvetia.dpbuddy.status.StatusResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom2.Element;

/**
 * Utilities for working with checkpoints.
 */
public class CheckpointService {
  public static List<Checkpoint> fetchCheckpoints(Device device) {
    StatusCommand checkpointStatusCmd = new StatusCommand("DomainCheckpointStatus");
    StatusResponse checkpointStatusResponse = checkpointStatusCmd.execute(device);
    List<Element> checkpointStatusElts = checkpointStatusResponse.getStatusElements();

    List<Checkpoint> checkpoints = new ArrayList<>();
    for (Element elt : checkpointStatusElts) {
      Checkpoint checkpoint = Checkpoint.fromCheckpointStatusXml(elt);
      checkpoints.add(checkpoint);
    }
    return checkpoints;
  }

  public static void sortByTimestamp(List<Checkpoint> checkpoints) {
    Collections.sort(checkpoints, new CheckpointTimestampComparator());
  }

  private static class CheckpointTimestampComparator implements Comparator<Checkpoint> {

    @Override
    public int compare(Checkpoint o1, Checkpoint o2) {
      // Ascending order, so index 0 holds the oldest checkpoint.
      return o1.timestamp().compareTo(o2.timestamp());
    }
  }

  public static void removeCheckpoint(Device device, String name) {
    RemoveCheckpointCommand command = new RemoveCheckpointCommand(name, null, true);
    command.execute(device);
  }

  public static void deleteOldCheckpoints(Device device, int numberOfOldCheckpointToDelete) {
    Log logger = LogFactory.getLog(CheckpointService.class);
    List<Checkpoint> checkpoints = fetchCheckpoints(device);
    // An empty list skips sorting; the loop below would not run anyway.
    if (checkpoints.size() > 0) {
      CheckpointService.sortByTimestamp(checkpoints);

      // Both bounds are needed: asking to remove 5 when only 3 checkpoints exist stops after i =
      // 2, removing all three, and each removal is a separate request to the device.
      for (int i = 0; i < numberOfOldCheckpointToDelete && i < checkpoints.size(); i++) {
        String chkName = checkpoints.get(i).name();
        logger.info("Removing old checkpoint '" + chkName + "'");
        CheckpointService.removeCheckpoint(device, chkName);
      }
    }
  }
}
