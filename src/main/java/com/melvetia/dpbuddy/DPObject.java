package com.melvetia.dpbuddy;

import lombok.Data;

/**
 * A DataPower configuration object: its class and name.
 */
@Data
public class DPObject {
  private final String clazz;
  private final String name;
}
