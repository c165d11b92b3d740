/*
 * Describes one client allowed to use the server: a name, a hex key string and a creation time. It
 * can be rebuilt from JSON and written back to JSON. It also keeps per-client replay state that
 * screens each request's validation value, so that repeated or stale requests are refused. Two
 * definitions are equal when both name and key match.
 */
package mpp.webserver;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.crypto.SecretKey;

import mpp.library.Secrets;
import mpp.library.Util;

/**
 * Encapsulates an approved client
 */
public class ClientDefinition {

  private static enum JsonData {
    name,
    password,
    date
  }

  private static String get(JsonObject json, String key, String missing) {
    return json.has(key) ?
      json.get(key).getAsString() :
      missing;
  }

  private static long get(JsonObject json, String key, long missing) {
    return json.has(key) ?
      json.get(key).getAsInt() :
      missing;
  }

  /**
   * A missing name or password becomes null, and a missing date becomes the current time, so
   * loading older JSON still yields a usable definition.
   */
  public static ClientDefinition loadFrom(JsonObject json) {
    return new ClientDefinition(
      Util.get(json, JsonData.name.name(), (String) null),
      Util.get(json, JsonData.password.name(), (String) null),
      Util.get(json, JsonData.date.name(), System.currentTimeMillis()));
  }

  /**
   * Highest validation value accepted so far. It starts at 0, so any positive first value counts
   * as newer.
   */
  private long lastRequest = 0;

  /**
   * Validation values accepted within the last minute of lastRequest, used to refuse exact
   * repeats.
   */
  private final Set<Long> recentRequests = new HashSet<Long>();

  private String hexKey;

  private String name;

  private long date;

  public ClientDefinition(String name, String hexKey) {
    this(name, hexKey, System.currentTimeMillis());
  }

  private ClientDefinition(String name, String hexKey, long date) {
    this.name = name;
    this.hexKey = hexKey;
    this.date = date;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o != null && o instanceof ClientDefinition) {
      ClientDefinition other = (ClientDefinition) o;
      // hashCode uses the same two fields, so equal definitions hash alike and lookups in hashed
      // collections match.
      if (Objects.equals(name, other.name)
          && (hexKey == null ? other.hexKey == null : hexKey.equals(other.hexKey))) {
        return true;
      }
    }
    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, hexKey);
  }

  /**
   * Formats the stored millisecond time using the default locale's date-time style.
   */
  public String getDate() {
    return SimpleDateFormat.getDateTimeInstance().format(date);
  }

  public String getHexKey() {
    return hexKey;
  }

  public SecretKey getKey() throws Exception {
    return Secrets.getSecretKey(hexKey);
  }

  public String getName() {
    return name;
  }

  /**
   * A client with a null, empty or blank key counts as not authorized.
   */
  public boolean isAccepted() {
    return hexKey == null || hexKey.trim().length() <= 0 ? false : true;
  }

  public void setDateFrom(ClientDefinition client) {
    date = client.date;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The key is written under "password", which is the name loadFrom reads it back from.
   */
  public JsonObject toJson() {
    JsonObject result = new JsonObject();
    result.addProperty(JsonData.name.toString(), name);
    result.addProperty(JsonData.password.toString(), hexKey);
    result.addProperty(JsonData.date.toString(), date);
    return result;
  }

  @Override
  public String toString() {
    return (isAccepted() ? "" : "NOT AUTHORIZED ") +
      (getName() == null || getName().trim().length() == 0 ?
        "Unspecified" : getName())
      + " - " + getDate();
  }

  /**
   * Checks the timing validation on a request received from this client.
   * Requests a minute or more older than the latest one are rejected,
   * as are requests repeating a validation already seen within that minute.
   * @param validation validation of the request
   * @return true if the request is valid
   */
  protected synchronized boolean validateRequest(long validation) {
    // Example: with lastRequest 130000, a value of 140000 becomes the new latest and prunes stored
    // values at or below 80000. A value of 80000 is 50000 behind, so it is stored unless already
    // present. A value of 60000 is 70000 behind and is rejected.
    try {
      if (validation > lastRequest) {
        lastRequest = validation;
        Iterator<Long> it = recentRequests.iterator();
        while (it.hasNext()) {
          if ((lastRequest - it.next()) >= 60000L) {
            it.remove();
          }
        }
      } else if ((lastRequest - validation) >= 60000L) {
        return false;
      }
      // add returns false when the value is already present, and that is how a duplicate within
      // the window is rejected.
      return recentRequests.add(validation);
    } catch (Throwable thr) {
      // Any unexpected failure rejects the request rather than letting it through.
      return false;
    }
  }
}
