package com.melvetia.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.melvetia.dpbuddy.DPBuddyException;

/**
 * JSON conversion through one shared Jackson mapper.
 */
public class JsonJacksonUtils {
  private static final ObjectMapper MAPPER = new ObjectMapper();

  /**
   * Serialize an object to JSON; a Jackson failure becomes a DPBuddyException.
   */
  public static String serialize(Object object) {
    try {
      return MAPPER.writeValueAsString(object);
    } catch (JsonProcessingException e) {
      throw new DPBuddyException("Unable to serialize %s to JSON", e, object.getClass().getName());
    }
  }

  /**
   * Deserialize JSON to an object of the given class; a Jackson failure becomes a DPBuddyException.
   */
  public static <T> T deserialize(String json, Class<T> clazz) {
    try {
      return MAPPER.readValue(json, clazz);
    } catch (JsonProcessingException e) {
      throw new DPBuddyException("Unable to deserialize JSON to %s: %s", e, clazz.getName(), e.getOriginalMessage());
    }
  }
}
