package com.melvetia.dpbuddy;

/**
 * The device could not be reached.
 */
public class DPConnectionException extends DPBuddyException {
  public DPConnectionException(String format, Throwable cause, Object... args) {
    super(format, cause, args);
  }
}
