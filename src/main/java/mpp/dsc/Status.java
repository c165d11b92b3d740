/*
 * Holds the current state of a panel made of LEDs, numbered partitions and zones, two text
 * messages, a connection flag and a software version, plus an optional map from user codes to
 * names. Events reach it through processEvent, which hands the object to the event's updateStatus;
 * the package-level setters change the matching element and then call every registered
 * StatusListener. Partitions and zones are addressed by 1-based numbers, which getPartition and
 * getZone turn into array indexes. The nested types and the whole status turn into Gson JSON
 * through toJson, and the nested types can also be built from JSON. Static helpers parse
 * comma-separated name lists and format events and timestamps as text.
 */
package mpp.dsc;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import mpp.library.UserLog;
import mpp.library.Util;

public class Status {
  /**
   * Callbacks run synchronously from the notify methods, in HashSet iteration order, which is
   * unspecified. Each setter updates state before it notifies, so a listener reads the new values
   * from source. Ids passed to partition and zone callbacks are the 1-based numbers.
   */
  public interface StatusListener {
    public void ledsChanged(Status source);

    public void ledChanged(Status source, int id);

    public void messageChanged(Status source, int id);

    public void partitionChanged(Status source, int id);

    public void playBeeps(Status source, int count);

    public void playBuzz(Status source, int duration);

    public void playTone(Status source, boolean on);

    public void playTones(Status source, int count, int interval);

    public void zoneChanged(Status source, int id);
  }

  /**
   * Flashing is stored apart from the steady state, so a flashing LED keeps its ON or OFF value.
   * getState reports FLASHING while the flag is set and the steady state otherwise.
   */
  public static class LedStatus implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Leds name;
    private boolean flashing = false;
    private LedState state = LedState.UNKNOWN;

    /**
     * Missing keys give a non-flashing LED named unknown with state UNKNOWN. valueOf throws
     * IllegalArgumentException when the stored name or status is not an enum constant. toJson
     * writes the steady state and the flag separately, so its output reads back with both kept.
     */
    public LedStatus(JsonObject json){
      flashing = Util.get(json, Json.Flashing.toString(), false);
      name = Leds.valueOf(Util.get(json, Json.Name.toString(), Leds.unknown.toString()));
      state = LedState.valueOf(Util.get(json, Json.Status.toString(), LedState.UNKNOWN.toString()));
    }

    public LedStatus(Leds name) {
      this.name = name;
    }

    public Leds getName() {
      return name;
    }

    public LedState getState() {
      return flashing ? LedState.FLASHING : state;
    }

    /**
     * FLASHING only sets the flag and leaves the last steady state. Any other value clears the
     * flag and replaces it. Example: ON, then FLASHING, then OFF gives getState ON, then FLASHING,
     * then OFF.
     */
    public final void setState(LedState state) {
      this.flashing = (state == LedState.FLASHING);
      if (state != LedState.FLASHING)
        this.state = state;
    }

    public boolean isBacklight() {
      if (name == Leds.Backlight)
        return true;
      return false;
    }

    public final boolean isFlashing() {
      return this.flashing;
    }
    
    public JsonObject toJson(){
      JsonObject result = new JsonObject();
      result.addProperty(Json.Flashing.toString(), flashing);
      result.addProperty(Json.Name.toString(), name.toString());
      result.addProperty(Json.Status.toString(), state.toString());
      return result;
    }

    @Override
    public String toString() {
      return name + " " + (flashing ? LedState.FLASHING : state);
    }
  }

  /**
   * used marks a partition that was configured or named; toString lists only used partitions.
   */
  public static class Partition implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int number;
    private String name;
    private String status = UNKNOWN;
    private boolean used = false;
    private boolean armed;
    private boolean alarm;
    private TroubleState trouble = TroubleState.UNKNOWN;

    /**
     * number defaults to 0 when absent. armed and alarm are not read, and toJson does not write
     * them, so both start false.
     */
    public Partition(JsonObject json){
      name = Util.get(json, Json.Name.toString());
      status = Util.get(json, Json.Status.toString(), UNKNOWN);
      number = Util.get(json, Json.Number.toString(), 0);
      trouble = TroubleState.valueOf(Util.get(json, Json.Trouble.toString(), TroubleState.UNKNOWN.toString()));
      used = true;
    }
    
    /**
     * A null name becomes "Partition n". used stays false until createPartitions or
     * setPartitionName sets it.
     */
    private Partition(String name, int number) {
      this.number = number;
      this.name = (name == null) ? "Partition " + number : name;
    }

    public final String getName() {
      return name;
    }

    public int getNumber() {
      return number;
    }

    public String getStatus() {
      return status;
    }

    public TroubleState getTrouble() {
      return trouble;
    }

    public boolean isAlarm() {
      return alarm;
    }

    public boolean isArmed() {
      return armed;
    }
    
    public boolean isUsed() {
      return used;
    }
    
    public JsonObject toJson(){
      JsonObject result = new JsonObject();
      result.addProperty(Json.Name.toString(), name);
      result.addProperty(Json.Status.toString(), status);
      result.addProperty(Json.Number.toString(), number);
      result.addProperty(Json.Trouble.toString(), trouble.toString());
      return result;
    }

    @Override
    public String toString() {
      return getName() + " " + getStatus() + " " + getTrouble();
    }
  }

  /**
   * Maps a four-character user code to a display name; createUserMap fills it and formatEvent
   * reads it.
   */
  public static class UserMap extends HashMap<String, String> {
  }
  /**
   * restored and changed are millisecond timestamps, with -1 meaning not yet recorded.
   * checkRestored updates them as the alarm, open, tamper and fault flags change.
   */
  public static class Zone implements Serializable {
    private static final long serialVersionUID = 1L;
    private final int number;
    private String name;
    private boolean open;
    private boolean alarm;
    private boolean tamper;
    private boolean fault;
    private boolean motion;
    private boolean used;
    private long restored = -1;
    private long changed = -1;

    /**
     * Reads the keys toJson writes, plus Name, which toJson does not write. Booleans default to
     * false and the timestamps to -1.
     */
    public Zone(JsonObject json){
      name = Util.get(json, Json.Name.toString());
      number = Util.get(json, Json.Number.toString(), 0);
      open = Util.get(json, Json.Open.toString(), false);
      alarm = Util.get(json, Json.Alarm.toString(), false);
      tamper = Util.get(json, Json.Tamper.toString(), false);
      fault = Util.get(json, Json.Fault.toString(), false);
      motion = Util.get(json, Json.Motion.toString(), false);
      restored = Util.get(json, Json.Restored.toString(), -1L);
      changed = Util.get(json, Json.Changed.toString(), -1L);
      used = true;
    }

    public Zone(String name, int number) {
      this.number = number;
      setName(name);
    }
    
    /**
     * A name whose first non-blank character is '*' marks a hidden zone; getState reports hidden
     * zones as UNKNOWN.
     */
    public static boolean isHidden(String name) {
      if (name != null && name.trim().startsWith("*"))
        return true;
      return false;
    }

    /**
     * While any of alarm, open, tamper or fault is set, changed gets the current time unless it
     * already holds a newer event than restored. When all are clear, restored gets the current
     * time unless it already follows changed. A repeated report therefore keeps the first
     * timestamp. Example: changed 100 and restored 50, the zone clears, restored becomes now; a
     * second clear sees restored later than changed and keeps it.
     */
    private void checkRestored() {
      if (alarm || open || tamper || fault) {
        if ((changed == -1) || (restored == -1) || (changed <= restored))
          this.changed = System.currentTimeMillis();
      } else if ((restored == -1) || (restored <= changed))
        this.restored = System.currentTimeMillis();
    }

    public long getChanged() {
      return this.changed;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = (name == null) ? "Zone " + number : name.trim();
    }

    public int getNumber() {
      return number;
    }

    public long getRestored() {
      return this.restored;
    }

    /**
     * The checks run in priority order, so a zone that is both in alarm and open reports ALARM.
     * With no flag set and neither timestamp recorded, nothing has been reported since creation or
     * the last setUnknown, so the state is UNKNOWN.
     */
    public ZoneState getState() {
      if (isHidden())
        return ZoneState.UNKNOWN;
      if (alarm)
        return ZoneState.ALARM;
      if (open)
        return ZoneState.OPEN;
      if (tamper)
        return ZoneState.TAMPER;
      if (fault)
        return ZoneState.FAULT;
      if ((changed == -1) && (restored == -1))
        return ZoneState.UNKNOWN;
      return ZoneState.OK;
    }

    /**
     * An open zone alone does not count as flashing; only alarm, fault or tamper do.
     */
    public boolean isFlashing() {
      if (alarm || fault || tamper)
        return true;
      return false;
    }
    
    public boolean isHidden() {
      return isHidden(name);
    }

    public boolean isMotion() {
      return motion;
    }

    public boolean isOk() {
      if (getState() == ZoneState.OK)
        return true;
      return false;
    }
    
    public boolean isUsed() {
      return used;
    }
    
    /**
     * Used when the connection drops. The name, motion flag and used flag are kept; getState then
     * returns UNKNOWN.
     */
    void setUnknown() {
      this.changed = -1;
      this.restored = -1;
      alarm = false;
      open = false;
      tamper = false;
      fault = false;
    }
    
    /**
     * Name and used are not written.
     */
    public JsonObject toJson(){
      JsonObject result = new JsonObject();
      result.addProperty(Json.Number.toString(), number);
      result.addProperty(Json.Open.toString(), open);
      result.addProperty(Json.Alarm.toString(), alarm);
      result.addProperty(Json.Tamper.toString(), tamper);
      result.addProperty(Json.Fault.toString(), fault);
      result.addProperty(Json.Motion.toString(), motion);
      result.addProperty(Json.Restored.toString(), restored);
      result.addProperty(Json.Changed.toString(), changed);
      return result;
    }

    @Override
    public String toString() {
      return "Zone " + name + " State " + getState().toString() + " Restored: " + Status.formatDateTime(restored);
    }
  }

  public static enum LedState {
    OFF,
    ON,
    FLASHING,
    UNKNOWN
  }

  /**
   * Ordinal 0, unknown, has no LED: createLeds leaves slot 0 null, so an LED id equals its
   * ordinal, with Rdy at 1.
   */
  public static enum Leds {
    unknown,
    Rdy,
    Arm,
    Mem,
    Byp,
    Tbl,
    Pgm,
    Fire,
    Backlight,
    AC,
    Ch
  }
  public static enum TroubleState {
    ON,
    OFF,
    UNKNOWN
  }
  public static enum ZoneState {
    ALARM,
    FAULT,
    OK,
    OPEN,
    TAMPER,
    UNKNOWN
  }

  /**
   * Key names for JSON; each constant's toString is its own name.
   */
  private enum Json {
    PanelLeds,
    Partitions,
    Zones,
    Messages,
    Flashing,
    Name,
    Status,
    Number,
    Trouble,
    Open,
    Tamper,
    Alarm,
    Motion,
    Fault,
    Changed,
    Restored,
    Connected,
    Version
  }
  private static final String UNKNOWN = "UNKNOWN";
  /**
   * Both limits size the default arrays. MaxPartitions is also the number of bits read from an LED
   * bitmask and the count of default zone names.
   */
  private static final int MaxZones = 64;
  private static final int MaxPartitions = 8;
  /**
   * Both formatters are created on first use and shared by every caller.
   */
  private static SimpleDateFormat dateFormat;
  private static SimpleDateFormat timeFormat;

  /**
   * The combined event types are tested before the single ones. An event that matches none of them
   * uses its own toMessage. Example: partition 1, zone 3, partition names {"Home"} and null zone
   * names give "Home/Zone 3 - " followed by the event name.
   */
  public static String formatEvent(Events.Event event, String[] partitions, String[] zones, UserMap users) {
    String result = null;
    if (event instanceof Events.PartitionAndZoneEvent) {
      result = getValue(((Events.PartitionAndZoneEvent) event).getPartition(), partitions, "Partition") + "/"
          + getValue(((Events.PartitionAndZoneEvent) event).getZone(), zones, "Zone") + " - " + event.getName();
    } else if (event instanceof Events.PartitionAndUserEvent) {
      String code = ((Events.PartitionAndUserEvent) event).getUserCode();
      // With no map, or a code missing from it, the raw code is shown.
      String user = (users == null) ? null : users.get(code);
      result = getValue(((Events.PartitionAndUserEvent) event).getPartition(), partitions, "Partition") + "/" + ((user == null) ? code : user) + " - " + event.getName();
    } else if (event instanceof Events.ZoneEvent) {
      result = getValue(((Events.ZoneEvent) event).getZone(), zones, "Zone") + " - " + event.getName();
    } else if (event instanceof Events.PartitionEvent) {
      result = getValue(((Events.PartitionEvent) event).getPartition(), partitions, "Partition") + " - " + event.getName();
      if (event instanceof Events.PartitionAndUserEvent)
        result += " UserCode " + ((Events.PartitionAndUserEvent) event).getUserCode();
    } else
      result = event.toMessage();
    return result;
  }

  public static String formatCommand(Commands.Command command, String[] partitions, String[] zones) {
    return command.toString(partitions);
  }

  /**
   * index is 1-based and must be at least 1. A null array or an index past its end gives a default
   * such as "Partition 3" for index 3 with two names.
   */
  private static String getValue(int index, String[] names, String defaultName) {
    return (names != null && (index - 1) < names.length) ? names[index - 1] : defaultName + " " + index;
  }

  private static String formatDate(long time) {
    if (dateFormat == null)
      dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    return dateFormat.format(new Date(time));
  }

  public static String formatDateTime(long time) {
    return formatTime(time) + " on " + formatDate(time);
  }

  private static String formatTime(long time) {
    if (timeFormat == null)
      timeFormat = new SimpleDateFormat("HH:mm:ss");
    return timeFormat.format(new Date(time));
  }

  /**
   * The array has one slot per Leds constant (eleven) with slot 0 null, so every loop over it must
   * skip nulls.
   */
  public static LedStatus[] createLeds() {
    LedStatus[] leds = new LedStatus[Leds.values().length];
    leds[0] = null;
    for (int i = 1; i < Leds.values().length; i++)
      leds[i] = new LedStatus(Leds.values()[i]);
    return leds;
  }
  /**
   * The -1 limit keeps trailing empty fields, and empty fields become null so callers can fill in
   * defaults. Example: "a,,b," gives {"a", null, "b", null}. Null or blank input gives null.
   */
  private static String[] getNames(String names) {
    String[] result;
    if ((names == null) || (names.trim().length() == 0))
      result = null;
    else {
      result = names.trim().split(",", -1);
      for (int i = 0; i < result.length; i++) {
        String name = result[i].trim();
        result[i] = (name.length() == 0) ? null : name;
      }
    }
    return result;
  }

  /**
   * Null entries get their positional default. Example: "Up,,Down" gives {"Up", "Partition 2",
   * "Down"}. Blank input gives the single name "Partition 1".
   */
  public static String[] getPartitionNames(String partitionNames) {
    String[] result = getNames(partitionNames);
    if (result == null || result.length == 0)
      result = new String[1];
    for (int i = 0; i < result.length; i++)
      if (result[i] == null)
        result[i] = "Partition " + (i + 1);
    return result;
  }

  /**
   * Blank input gives MaxPartitions default names, "Zone 1" to "Zone 8".
   */
  public static String[] getZoneNames(String zoneNames) {
    String[] result = getNames(zoneNames);
    if (result == null || result.length == 0)
      result = new String[MaxPartitions];
    for (int i = 0; i < result.length; i++)
      if (result[i] == null)
        result[i] = "Zone " + (i + 1);
    return result;
  }

  public static void setLedFlashing(LedStatus[] leds, int id, boolean flashing) {
    leds[id].flashing = flashing;
  }

  /**
   * Bit i, counting from the least significant, drives LED i+1, for the eight LEDs Rdy to
   * Backlight. Example: 0b101 sets Rdy and Mem flashing and clears the other six. The field is
   * written directly, so the steady state is untouched.
   */
  public static void setLedsFlashing(LedStatus[] leds, int ledFlashing) {
    for (int i = 0; i < MaxPartitions; i++) {
      leds[i + 1].flashing = (ledFlashing & 1) == 1;
      ledFlashing >>= 1;
    }
  }

  public static void setLedState(LedStatus[] leds, int id, boolean state) {
    leds[id].state = (state ? LedState.ON : LedState.OFF);
  }

  /**
   * Same bit layout as setLedsFlashing. Example: 0x03 turns Rdy and Arm ON and the next six OFF.
   * Flashing flags are left as they are.
   */
  public static void setLedStates(LedStatus[] leds, int ledStates) {
    for (int i = 0; i < MaxPartitions; i++) {
      leds[i + 1].state = (ledStates & 1) == 1 ? LedState.ON : LedState.OFF;
      ledStates >>= 1;
    }
  }
  /**
   * Two message slots, indexes 0 and 1; toJson always writes both.
   */
  private final String[] messages = new String[2];
  /**
   * A HashSet, so adding the same listener twice still gives one call per notification.
   */
  private Set<StatusListener> listeners = new HashSet<StatusListener>();

  private boolean connected = false;
  private String reason = null;

  private LedStatus[] leds;

  private Partition[] partitions;

  private String softwareVersion = "?";
  private Zone[] zones;

  private UserMap userMap;

  /**
   * Builds MaxPartitions partitions and MaxZones zones with default names. None is marked used, so
   * toString lists none until they are named.
   */
  public Status() {
    leds = createLeds();
    partitions = new Partition[MaxPartitions];
    for (int i = 0; i < partitions.length; i++)
      partitions[i] = new Partition(null, i + 1);
    zones = new Zone[MaxZones];
    for (int i = 0; i < zones.length; i++)
      zones[i] = new Zone(null, i + 1);
  }

  /**
   * Partitions and zones are sized from the name lists and all marked used; userMap stays null.
   */
  public Status(String zoneNames, String partitionNames) {
    this.leds = createLeds();
    createPartitions(partitionNames);
    createZones(zoneNames);
  }

  public Status(String zoneNames, String partitionNames, String userNames) {
    this(zoneNames, partitionNames);
    this.userMap = createUserMap(userNames);
  }

  public String getReason() {
    return reason;
  }

  public void setReason(String reason) {
    this.reason = reason;
  }

  /**
   * Names come from the current partitions and zones, so names set later through setPartitionName
   * or setZoneName appear.
   */
  public String format(Events.Event event) {
    return formatEvent(event, getPartitionNames(), getZoneNames(), userMap);
  }

  public void addListener(StatusListener listener) {
    listeners.add(listener);
  }

  public void clearListeners() {
    listeners.clear();
  }

  private void createPartitions(String partitionNames) {
    createPartitions(getPartitionNames(partitionNames));
  }

  /**
   * Replaces the whole array. A null array leaves no partitions, so every getPartition call
   * returns null or fails. Each partition number is its index plus one.
   */
  public void createPartitions(String[] names) {
    partitions = new Partition[(names == null ? 0 : names.length)];
    for (int i = 0; i < partitions.length; i++) {
      partitions[i] = new Partition(names[i], i + 1);
      partitions[i].used = true;
    }
  }

  /**
   * Each comma-separated entry must have '=' at index 4: "0001=Admin" maps "0001" to "Admin". Any
   * other shape is logged as a warning and skipped. A later entry with the same code replaces the
   * earlier one, and "0001=" maps to an empty name.
   */
  public static UserMap createUserMap(String userNames) {
    UserMap users = new UserMap();
    if ((userNames != null) && (userNames.trim().length() > 0)) {
      String[] result = userNames.trim().split(",");
      for (String s : result) {
        s = s.trim();
        int separatorIndex = s.indexOf('=');
        if ((separatorIndex == 4) && (s.length() > 4)) {
          String key = s.substring(0, 4);
          String name = s.substring(5).trim();
          users.put(key, name);
        } else {
          UserLog.writeWarning("User definition " + s + " is not valid, use nnnn=User Name");
        }
      }
    }
    return users;
  }

  private void createZones(String zoneNames) {
    createZones(getZoneNames(zoneNames));
  }

  /**
   * Same rules as createPartitions: replaces the array, numbers zones from 1, and marks each one
   * used.
   */
  public void createZones(String[] names) {
    zones = new Zone[(names == null ? 0 : names.length)];
    for (int i = 0; i < zones.length; i++) {
      zones[i] = new Zone(names[i], i + 1);
      zones[i].used = true;
    }
  }

  /**
   * id is the Leds ordinal; id 0 returns the null slot.
   */
  public LedStatus getLed(int id) {
    return leds[id];
  }

  public LedStatus[] getLeds() {
    return leds;
  }

  public String getMessage(int id) {
    return messages[id];
  }

  public String[] getMessages() {
    return messages;
  }

  /**
   * id is 1-based. An id past the end returns null. Ids below 1 give a negative index and throw.
   */
  public Partition getPartition(int id) {
    id--;
    return (id < partitions.length) ? partitions[id] : null;
  }

  /**
   * Index i holds the name of partition i+1, which matches the lookup in getValue.
   */
  public String[] getPartitionNames() {
    List<String> result = new ArrayList<>();
    for (Partition partition : partitions)
      result.add(partition.getName());
    return result.toArray(new String[result.size()]);
  }

  /**
   * Entries come out as "code=name" in HashMap order. With no map the array is empty.
   */
  public String[] getUserMap() {
    List<String> result = new ArrayList<>();
    // Only the three-argument constructor sets userMap
    if (userMap != null)
      for (String key : userMap.keySet())
        result.add(key + "=" + userMap.get(key));
    return result.toArray(new String[result.size()]);
  }

  public Partition[] getPartitions() {
    return partitions;
  }

  public String getSoftwareVersion() {
    return softwareVersion;
  }

  /**
   * Starts as "?" until this is called.
   */
  void setSoftwareVersion(String softwareVersion) {
    this.softwareVersion = softwareVersion;
  }

  /**
   * Same 1-based rule as getPartition: null past the end, an exception below 1.
   */
  public Zone getZone(int id) {
    id--;
    return (id < zones.length) ? zones[id] : null;
  }

  public String[] getZoneNames() {
    List<String> result = new ArrayList<>();
    for (Zone zone : zones)
      result.add(zone.getName());
    return result.toArray(new String[result.size()]);
  }

  /**
   * -1 for a zone number past the end or a zone never restored.
   */
  public long getZoneRestored(int zone) {
    if (getZone(zone) == null)
      return -1;
    return getZone(zone).restored;
  }

  public Zone[] getZones() {
    return zones;
  }

  public boolean isConnected() {
    return connected;
  }

  /**
   * A disconnect resets LEDs, zone flags, timestamps, partition status and trouble to unknown. No
   * listener is notified, and messages, names, partition armed and alarm flags and zone motion are
   * kept. setState(UNKNOWN) also clears each LED's flashing flag. Reconnecting only sets the flag.
   */
  public void setConnected(boolean connected) {
    this.connected = connected;
    if (!connected) {
      for (LedStatus led : leds)
        if (led != null)
          led.setState(LedState.UNKNOWN);
      for (Zone zone : zones)
        if (zone != null)
          zone.setUnknown();
      for (Partition partition : partitions)
        if (partition != null) {
          partition.trouble = TroubleState.UNKNOWN;
          partition.status = UNKNOWN;
        }
    }
  }

  private void notifyLedChanged(int id) {
    for (StatusListener listener : listeners)
      listener.ledChanged(this, id);
  }

  private void notifyLedsChanged() {
    for (StatusListener listener : listeners)
      listener.ledsChanged(this);
  }

  private void notifyMessageChanged(int id) {
    for (StatusListener listener : listeners)
      listener.messageChanged(this, id);
  }

  private void notifyPartitionChanged(int id) {
    for (StatusListener listener : listeners)
      listener.partitionChanged(this, id);
  }

  void notifyPlayBeeps(int count) {
    for (StatusListener listener : listeners)
      listener.playBeeps(this, count);
  }

  void notifyPlayBuzz(int duration) {
    for (StatusListener listener : listeners)
      listener.playBuzz(this, duration);
  }

  void notifyPlayTone(boolean on) {
    for (StatusListener listener : listeners)
      listener.playTone(this, on);
  }

  void notifyPlayTones(int count, int interval) {
    for (StatusListener listener : listeners)
      listener.playTones(this, count, interval);
  }

  private void notifyZoneChanged(int id) {
    for (StatusListener listener : listeners)
      listener.zoneChanged(this, id);
  }

  /**
   * The event calls the setters below, and each of them fires its own notification.
   */
  public void processEvent(Events.Event event) {
    event.updateStatus(this);
  }

  public void removeListener(StatusListener listener) {
    listeners.remove(listener);
  }

  /**
   * An index past the two slots is not stored, yet listeners are still told it changed; a negative
   * index throws.
   */
  public void setMessage(int index, String value) {
    if (index < messages.length)
      messages[index] = value;
    notifyMessageChanged(index);
  }

  /**
   * id indexes leds directly, so it must be between 1 and 10; slot 0 is null.
   */
  void setPanelLedFlashing(int id, boolean flashing) {
    leds[id].flashing = flashing;
    notifyLedChanged(id);
  }

  /**
   * Listeners get one ledsChanged after all eight bits are applied, not one ledChanged per LED.
   */
  void setPanelLedsFlashing(int ledFlashing) {
    setLedsFlashing(leds, ledFlashing);
    notifyLedsChanged();
  }

  void setPanelLedState(int id, boolean state) {
    leds[id].state = (state ? LedState.ON : LedState.OFF);
    notifyLedChanged(id);
  }

  void setPanelLedStates(int ledStates) {
    setLedStates(leds, ledStates);
    notifyLedsChanged();
  }

  /**
   * name must not be null because it is trimmed. An unknown partition number is ignored without
   * notifying anyone.
   */
  void setPartitionName(int partition, String name) {
    if (getPartition(partition) == null)
      return;
    getPartition(partition).name = name.trim();
    getPartition(partition).used = true;
    notifyPartitionChanged(partition);
  }

  /**
   * status is always replaced. A null armed or alarm leaves that flag unchanged.
   */
  void setPartitionStatus(int partition, String status, Boolean armed, Boolean alarm) {
    if (getPartition(partition) == null)
      return;
    getPartition(partition).status = status;
    if (armed != null)
      getPartition(partition).armed = armed;
    if (alarm != null)
      getPartition(partition).alarm = alarm;
    notifyPartitionChanged(partition);
  }

  void setPartitionTrouble(int partition, boolean trouble) {
    if (getPartition(partition) == null)
      return;
    getPartition(partition).trouble = (trouble ? TroubleState.ON : TroubleState.OFF);
    notifyPartitionChanged(partition);
  }

  /**
   * checkRestored runs after the flag changes so the timestamps record this change. The fault,
   * open and tamper setters follow the same order.
   */
  void setZoneAlarm(int zone, boolean alarm) {
    if (getZone(zone) == null)
      return;
    getZone(zone).alarm = alarm;
    getZone(zone).checkRestored();
    notifyZoneChanged(zone);
  }

  void setZoneFault(int zone, boolean fault) {
    if (getZone(zone) == null)
      return;
    getZone(zone).fault = fault;
    getZone(zone).checkRestored();
    notifyZoneChanged(zone);
  }

  /**
   * Motion affects neither the zone state nor the timestamps, and no listener is notified.
   */
  public void setZoneMotion(int zone, boolean motion) {
    if (getZone(zone) == null)
      return;
    getZone(zone).motion = motion;
  }

  void setZoneName(int zone, String name) {
    if (getZone(zone) == null)
      return;
    getZone(zone).setName(name.trim());
    getZone(zone).used = true;
    notifyZoneChanged(zone);
  }

  void setZoneOpen(int zone, boolean open) {
    if (getZone(zone) == null)
      return;
    getZone(zone).open = open;
    getZone(zone).checkRestored();
    notifyZoneChanged(zone);
  }

  /**
   * Sets restored directly without checkRestored, so changed is left as it is.
   */
  void setZoneRestored(int zone, long when) {
    if (getZone(zone) == null)
      return;
    getZone(zone).restored = when;
    notifyZoneChanged(zone);
  }

  void setZoneTamper(int zone, boolean tamper) {
    if (getZone(zone) == null)
      return;
    getZone(zone).tamper = tamper;
    getZone(zone).checkRestored();
    notifyZoneChanged(zone);
  }

  /**
   * The null LED slot is skipped. A null message becomes a JSON null in the Messages array. reason
   * and the user map are not included.
   */
  public JsonObject toJson() {
    JsonObject result = new JsonObject();

    JsonArray panelLeds = new JsonArray();
    for (LedStatus led : getLeds())
      if (led != null)
        panelLeds.add(led.toJson());
    result.add(Json.PanelLeds.toString(), panelLeds);

    JsonArray partitions = new JsonArray();
    for (Partition partition : getPartitions())
      if (partition != null)
        partitions.add(partition.toJson());
    result.add(Json.Partitions.toString(), partitions);

    JsonArray zones = new JsonArray();
    for (Zone zone : getZones())
      if (zone != null)
        zones.add(zone.toJson());
    result.add(Json.Zones.toString(), zones);

    JsonArray messages = new JsonArray();
    messages.add(getMessage(0));
    messages.add(getMessage(1));
    result.add(Json.Messages.toString(), messages);
    result.addProperty(Json.Connected.toString(), connected);
    result.addProperty(Json.Version.toString(), softwareVersion);
    return result;
  }

  /**
   * Only partitions and zones marked used are listed. LEDs are shown through getState, so a
   * flashing LED reads FLASHING.
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    result.append("Connected(").append(isConnected()).append(")");
    result.append("\nLEDs: ");
    for (LedStatus led : getLeds())
      if (led != null)
        result.append(" ").append(led.getName()).append("=").append(led.getState());
    result.append("\nPartitions:");
    for (Partition partition : getPartitions()) {
      if (partition.isUsed())
        result.append(" ").append(partition.getName()).append("/").append(partition.getStatus()).append("/").append(partition.getTrouble());
    }
    result.append("\nZones:");
    for (Zone zone : getZones()) {
      if (zone.isUsed())
        result.append(" ").append(zone.getName()).append("/").append(zone.getState());
    }
    return result.toString();
  }
}
