package com.melvetia.dpbuddy.audit;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.melvetia.dpbuddy.DPObject;
import com.melvetia.util.JsonJacksonUtils;

import java.util.Calendar;
import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;

/**
 * Class to represent event saved about the DP object being modified. This object has a JSON
 * representation that is used for storing it on DP.
 */
@Getter
@Setter
@ToString
@EqualsAndHashCode(of = {"type", "name"})
@NoArgsConstructor
@RequiredArgsConstructor
@Accessors(fluent = true, chain = true)
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.ANY
)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ObjectChangeEvent {
  /**
   * DataPower object type.
   */
  @NonNull
  private String type;
  /**
   * DataPower object name.
   */
  @NonNull
  private String name;
  /**
   * Date when the object was updated.
   */
  private Date updated = new Date();
  /**
   * User name used for performing update.
   */
  private String userName = System.getProperty("user.name");
  /**
   * DataPower user name used for performing update.
   */
  private String dpUserName;
  /**
   * Date when the object will expire.
   */
  private Date expiration;
  /**
   * Usage info (eg. Crypto Certificate, SAML -Sender Vouches, ...)
   */
  private String usage;

  /**
   * Set expiration by specifying number of days from now. If you pass '7' here, expiration date
   * will be 7 days from now.
   *
   * @param daysFromNow Number of days from now to set expiration for.
   */
  public void setExpirationInDays(int daysFromNow) {
    // Calendar.DATE rolls over into the next month or year, so adding 7 on the 28th of a 31-day
    // month gives the 4th of the next month. A negative value puts the expiration in the past.
    Calendar c = Calendar.getInstance();
    c.setTime(new Date());
    c.add(Calendar.DATE, daysFromNow);
    this.expiration = c.getTime();
  }

  /**
   * Return the JSON string representation of the ChangeEvent.
   *
   * @return JSON representation of the ChangeEvent.
   */
  public String asJsonString() {
    // Field visibility ANY serializes the private fields directly, and NON_NULL leaves out unset
    // fields such as expiration, usage and dpUserName.
    return JsonJacksonUtils.serialize(this);
  }

  /**
   * Convert JSON string to an object of type ObjectChangeEvent.
   * @param changeEventStr JSON string to deserialize.
   * @return Deserialized object.
   */
  public static ObjectChangeEvent fromJsonString(String changeEventStr) {
    return JsonJacksonUtils.deserialize(changeEventStr, ObjectChangeEvent.class);
  }

  /**
   * Return DP Object instance.
   *
   * @return DP Object
   */
  public DPObject dpObject() {
    // Built from type and name only, the same two fields that equals and hashCode use.
    return new DPObject(type, name);
  }
}
