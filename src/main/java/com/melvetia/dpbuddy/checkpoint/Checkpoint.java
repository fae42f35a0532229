package com.melvetia.dpbuddy.checkpoint;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

import org.jdom2.Element;

/**
 * A saved domain checkpoint.
 */
@Data
@Accessors(fluent = true, chain = true)
public class Checkpoint {
  private String name;
  private LocalDateTime timestamp;

  /**
   * Read a DomainCheckpointStatus element: ChkName, Date (yyyy-MM-dd) and Time (HH:mm:ss).
   */
  public static Checkpoint fromCheckpointStatusXml(Element statusElement) {
    String date = statusElement.getChildTextTrim("Date");
    String time = statusElement.getChildTextTrim("Time");
    return new Checkpoint().name(statusElement.getChildTextTrim("ChkName"))
        .timestamp(LocalDateTime.parse(date + "T" + time));
  }
}
