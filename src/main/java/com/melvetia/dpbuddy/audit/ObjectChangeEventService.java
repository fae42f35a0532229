package com.melvetia.dpbuddy.audit;

import com.melvetia.dpbuddy.DPBuddyException;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.dpbuddy.Device;
import com.melvetia.dpbuddy.filemanagement.CopyFilesCommand;
import com.melvetia.dpbuddy.filemanagement.DownloadFileCommand;
import com.melvetia.dpbuddy.filemanagement.FileResponse;
import com.melvetia.dpbuddy.inpututil.InputStringWrapper;
import com.melvetia.util.JsonJacksonUtils;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service used for storing and fetching object ChangeEvents.
 */
public class ObjectChangeEventService {
  private Log logger = LogFactory.getLog(getClass());

  public static final String DP_CHANGES_DIR = "local://changes/";

  /**
   * Upload a single object change event to DataPower.
   *
   * @param event  Change event to upload.
   * @param device DP device to which changed event will be uploaded.
   */
  public void upload(ObjectChangeEvent event, Device device) {
    // Wrapping the event in a one-element set sends it through the same single copy command as a
    // batch.
    Set<ObjectChangeEvent> events = new HashSet<>();
    events.add(event);
    upload(events, device);
  }

  /**
   * Upload a set of object changes events to DataPower. Events are uploaded
   * as individual files to "local://changes" directory of the device.
   *
   * @param events DP object change events to upload as files (one per ChangeEvent)
   * @param device Device to which change events are uploaded.
   */
  public void upload(Set<ObjectChangeEvent> events, Device device) {
    CopyFilesCommand copyFilesCommand = new CopyFilesCommand();
    copyFilesCommand.setQuiet(true);
    copyFilesCommand.setSuperQuiet(true);

    // The set's equality is based on type and name, so each object has at most one event and each
    // event maps to a distinct file name.
    for (ObjectChangeEvent event : events) {
      // This must give the same name as fileNameFromTypeName, or findChangeEvent will not find the
      // file. Type "XMLFirewallService" with name "fw1" gives "XMLFirewallService-fw1.json".
      String fileName = event.type() + "-" + event.name();
      fileName += ".json";

      // DataPower user name, defaults to the user name of the device connection
      if (event.dpUserName() == null) {
        // This sets the value on the caller's event object, so the event keeps the connection user
        // name after the upload.
        event.dpUserName(device.getDPConnection().getUsername());
      }

      String content = serialize(event);

      InputStringWrapper pseudoFile = new InputStringWrapper(content, fileName);

      // local://changes/
      String dpFilePath = copyFilesCommand.addFile(pseudoFile, DP_CHANGES_DIR);
      logger.debug(String.format("Created object changed event '%s':\n %s", dpFilePath, content));
    }

    // All files go to the device in one execution, after every event has been added.
    copyFilesCommand.execute(device);
  }

  /**
   * Find an object change event for an object that is being modified or created.
   *
   * @param device DPBuddy device to which object change event was uploaded.
   * @param dpo    DataPower object for which change event should be retrieved
   * @return An object change event if one is found, <tt>null</tt> if no change event can be found.
   */
  public ObjectChangeEvent findChangeEvent(Device device, DPObject dpo) {
    DownloadFileCommand getFileCmd = new DownloadFileCommand();
    getFileCmd.setFromFile(dpPathFromTypeName(dpo.getClazz(), dpo.getName()));
    FileResponse fileResponse = null;
    try {
      fileResponse = getFileCmd.execute(device);
    } catch (DPBuddyException e) {
      return null;
    }
    ObjectChangeEvent event = null;
    if (fileResponse != null) {
      try {
        event = JsonJacksonUtils.deserialize(fileResponse.getFileContentAsString(), ObjectChangeEvent.class);
      } catch (DPBuddyException e) {
        return null;
      }
    }
    return event;
  }

  private String serialize(ObjectChangeEvent event) {
    return JsonJacksonUtils.serialize(event);
  }

  public static String dpPathFromTypeName(String type, String name) {
    return DP_CHANGES_DIR + fileNameFromTypeName(type, name);
  }

  public static String fileNameFromTypeName(String type, String name) {
    return type + "-" + name + ".json";
  }
}
