package com.melvetia.dpbuddy;

/**
 * Failure of a DataPower operation; the message is built with String.format.
 */
public class DPBuddyException extends RuntimeException {
  public DPBuddyException(String format, Object... args) {
    super(String.format(format, args));
  }

  public DPBuddyException(String format, Throwable cause, Object... args) {
    super(String.format(format, args), cause);
  }
}
