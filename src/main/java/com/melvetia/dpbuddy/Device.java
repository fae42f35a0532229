package com.melvetia.dpbuddy;

/**
 * A DataPower device that commands are executed against.
 */
public class Device {
  private final DPConnection dpConnection;

  public Device(DPConnection dpConnection) {
    this.dpConnection = dpConnection;
  }

  public DPConnection getDPConnection() {
    return dpConnection;
  }
}
