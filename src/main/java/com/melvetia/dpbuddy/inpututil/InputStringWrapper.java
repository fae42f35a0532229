package com.melvetia.dpbuddy.inpututil;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * A file held in memory: its content and name.
 */
@Data
@Accessors(fluent = true)
public class InputStringWrapper {
  private final String content;
  private final String fileName;
}
