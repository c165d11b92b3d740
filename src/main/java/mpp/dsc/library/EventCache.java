/*
 * Keeps the latest panel events per zone, partition, LED and panel condition so that status can be
 * reported without waiting for new events. cacheEvent updates this state from each incoming event
 * and tells the caller whether to forward it. getStatusEvents replays the cached state as events,
 * getPanelLeds folds the LED-related events into one LED array, and getStatusString builds text
 * from that plus partition and zone status. Array sizes are fixed by the label arrays given to the
 * constructor, and zone, partition and LED numbers are 1-based indexes into them.
 */
package mpp.dsc.library;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mpp.dsc.Events;
import mpp.dsc.Status;
import mpp.library.Util;

/**
 * Cache DSC events, partition and zone status information.  For status output purposes only.
 */
class EventCache
  {
  /**System software version event.*/
  private Events.Event version;
  /**Last partition trouble or trouble restore event received for each partition.*/
  private Events.PartitionEvent[] partitionTroubles;
  /**AC Trouble state of the panel.*/
  private Events.PanelEvent acTrouble = new Events.PanelACRestore();
  /**
   * Last Zone Open or Zone Restored event per zone, at index zone number minus one; null until
   * that zone first reports.
   */
  private Events.Event[] zones;
  private LabelCache labelCache;

  /**Time each zone was last restored, 0 while the zone is open.*/
  private long[] zoneRestores;

  /**Last chime enabled or disabled event for partition 1.*/
  private Events.PartitionEvent chimes = null;
  /**
   * Last LEDStatus event per LED, at index LED number minus one, sized by the Status.Leds
   * constants.
   */
  private Events.LEDStatus[] keypadLedStates;
  /**LED state event as last received from the keypad.*/
  private Events.KeypadLedState keypadLedState = new Events.KeypadLedState();
  /**Status of the system trouble LEDs*/
  private Events.TroubleStatus troubles = (Events.TroubleStatus) Events.newEventInstance(Events.TroubleStatus.class, "00");
  /**LED Flashing event as last received from the keypad.*/
  private Events.KeypadLedFlash keypadLedFlash;
  /**
   * Last status event per partition, at index partition number minus one; its length also bounds
   * partitionTroubles, which is created with the same size.
   */
  private Events.PartitionStatusEvent[] partitionStatus;

  /**
   * The zone and partition label arrays set how many zones and partitions are tracked; cacheEvent
   * later refuses events for higher numbers.
   */
  EventCache(String[] partitionLabels, String[] zoneLabels, Status.UserMap usersMap, String version) {
    keypadLedStates = new Events.LEDStatus[Status.Leds.values().length];
    labelCache = new LabelCache(partitionLabels, zoneLabels, usersMap);
    zones = new Events.Event[zoneLabels.length];
    zoneRestores = new long[zoneLabels.length];
    partitionStatus = new Events.PartitionStatusEvent[partitionLabels.length];
    partitionTroubles = new Events.PartitionEvent[partitionStatus.length];
    if (version != null)
      this.version = Events.SoftwareVersion.createInstance(version);}

  /**Update cached information based on the event supplied, returns false for events that should not be forwarded to clients.*/
  boolean cacheEvent(Events.Event event) {
    boolean result = true;
    if (event instanceof Events.BroadcastLabels) {
      result = labelCache.cacheLabel((Events.BroadcastLabels)event);}
    else if (event instanceof Events.ZoneOpen || event instanceof Events.ZoneRestored) {
      // Zones past the label count are neither cached nor forwarded: with 8 zone labels, zone 8
      // goes to index 7, while zone 9 fails 8 < 8 and returns false.
      int zone = ((Events.ZoneEvent)event).getZone();
      if (zone - 1 < zones.length) {
        zones[zone - 1] = event;
        // A restore time of 0 marks an open zone, and getZoneStatus reads it that way to print
        // Open instead of a closed-since time.
        zoneRestores[zone - 1] = event instanceof Events.ZoneOpen ? 0 : System.currentTimeMillis();}
      else
        result = false;}
    else if (event instanceof Events.PartitionStatusEvent) {
      Events.PartitionStatusEvent statusEvent = (Events.PartitionStatusEvent)event;
      int partition = statusEvent.getPartition();
      if (partition - 1 < partitionStatus.length)
        partitionStatus[partition - 1] = statusEvent;
      else
        result = false;}
    else if (event instanceof Events.PartitionTrouble) {
      // The bound uses partitionStatus, which has the same length as partitionTroubles; a trouble
      // and its restore share one slot, so the later event wins.
      int partition = ((Events.PartitionEvent)event).getPartition();
      if (partition - 1 < partitionStatus.length)
        partitionTroubles[partition - 1] = (Events.PartitionEvent)event;
      else
        result = false;}
    else if (event instanceof Events.PartitionTroubleRestore) {
      int partition = ((Events.PartitionEvent)event).getPartition();
      if (partition - 1 < partitionStatus.length)
        partitionTroubles[partition - 1] = (Events.PartitionEvent)event;
      else
        result = false;}
    else if (event instanceof Events.KeypadLedState)
      keypadLedState = (Events.KeypadLedState)event;
    else if (event instanceof Events.KeypadLedFlash)
      keypadLedFlash = (Events.KeypadLedFlash)event;
    else if (event instanceof Events.TroubleStatus)
      troubles = (Events.TroubleStatus)event;
    else if (event instanceof Events.ChimeDisabled || event instanceof Events.ChimeEnabled) {
      Events.PartitionEvent c = (Events.PartitionEvent)event;
      // Only partition 1 drives the chime LED; chime events for other partitions are forwarded but
      // not cached.
      if (c.getPartition() == 1)
        chimes = c;}
    else if (event instanceof Events.PanelACTrouble)
      acTrouble = (Events.PanelACTrouble)event;
    else if (event instanceof Events.PanelACRestore)
      acTrouble = (Events.PanelACRestore)event;
    else if (event instanceof Events.LEDStatus) {
      int led = ((Events.LEDStatus)event).getNumber();
      // The LED number must lie between 1 and the number of Status.Leds constants, or the array
      // index throws.
      keypadLedStates[led - 1] = (Events.LEDStatus)event;}
    else if (event instanceof Events.ZoneTimerDump) {
      // A timer dump replaces the whole restore-time array and is kept from clients;
      // getStatusEvents sends a dump rebuilt from this array instead.
      zoneRestores = ((Events.ZoneTimerDump)event).getRestoredTimes();
      result = false;}
    return result;}

  Events.Event[] getLabelEvents() {return labelCache.getLabelEvents();}

  int getNumberOfPartitions() {return partitionStatus == null ? 0 : partitionStatus.length;}

  int getNumberOfZones() {return zones == null ? 0 : zones.length;}

  /**
   * Later steps override earlier ones: per-LED status events set a base state, then the keypad
   * state and flash masks apply, then the chime and AC events force the Ch and AC LEDs.
   */
  Status.LedStatus[] getPanelLeds() {
    Status.LedStatus[] leds = Status.createLeds();
    for (int i = 0; i < keypadLedStates.length; i++) {
      if (leds[i] == null)
        continue;
      leds[i].setState(keypadLedStates[i] == null ? Status.LedState.OFF : keypadLedStates[i].getState());}
    if (keypadLedState != null)
      Status.setLedStates(leds, keypadLedState.getLedStates());
    if (keypadLedFlash != null)
      Status.setLedsFlashing(leds, keypadLedFlash.getLedStates());
    if (chimes != null)
      leds[Status.Leds.Ch.ordinal()].setState(chimes instanceof Events.ChimeDisabled ? Status.LedState.OFF : Status.LedState.ON);
    if (acTrouble != null)
      leds[Status.Leds.AC.ordinal()].setState(acTrouble instanceof Events.PanelACTrouble ? Status.LedState.ON : Status.LedState.OFF);
    return leds;}

  /**Simple getter for partition label array.*/
  String[] getPartitionLabels() {return labelCache.getPartitionLabels();}

  Status.UserMap getUserMap() {return labelCache.getUserMap();}

  /**Return the partitions status as string array.*/
    private String[] getPartitionStatus() {
      // Each line is the partition label; once a status event has arrived it adds ": " and the
      // display name, plus " - " and the trouble name while the last trouble event is not a
      // restore.
      String[] result = new String[labelCache.getPartitionLabels().length];
      for (int i = 0; i < result.length; i++) {
        result[i] = labelCache.getPartitionLabels()[i];
        if (partitionStatus[i] != null)
          result[i] += ": " + partitionStatus[i].getDisplayName() + (partitionTroubles[i] == null || partitionTroubles[i] instanceof Events.PartitionTroubleRestore ? "" : " - " + partitionTroubles[i].getName());}
      return result;}

  Events.Event[] getStatusEvents() {
    List<Events.Event> result = new ArrayList<>();
    if (version != null)
      result.add(version);
    // Arrays are added whole, so the result includes null entries for zones, partitions, troubles
    // and LEDs that have not reported yet.
    Collections.addAll(result, zones);
    Collections.addAll(result, partitionStatus);
    Collections.addAll(result, partitionTroubles);
    Collections.addAll(result, keypadLedStates);
    if (troubles != null)
      result.add(troubles);
    if (chimes != null)
      result.add(chimes);
    if (acTrouble != null)
      result.add((Events.Event)acTrouble);
    if (keypadLedState != null)
      result.add(keypadLedState);
    if (keypadLedFlash != null)
      result.add(keypadLedFlash);
    // The dump always comes last and is built fresh from zoneRestores.
    result.add(getZoneRestores());
    return result.toArray(new Events.Event[0]);}

  /**Return summary string.*/
  String getStatusString() {
    StringBuilder result = new StringBuilder();
    Status.LedStatus[] leds = getPanelLeds();
    StringBuilder panelLeds = new StringBuilder();
    // Backlight LEDs are left out, flashing LEDs show as *name* and lit ones by name; the Panel
    // LEDs line appears only if at least one LED qualified.
    for (Status.LedStatus led: leds) {
      if (led == null || led.isBacklight())
        continue;
      if (led.isFlashing())
        panelLeds.append("*").append(led.getName()).append("* ");
      else
        if (led.getState() == Status.LedState.ON)
          panelLeds.append(led.getName()).append(" ");}
    if (panelLeds.length() > 0)
      result.append("\nPanel LEDs: ").append(panelLeds.toString()).append("\n");
    result.append("\nPartitions\n");
    for (String status: getPartitionStatus())
      result.append("    ").append(status).append("\n");
    result.append("\nZones\n");
    for (String status: getZoneStatus())
      result.append("    ").append(status).append("\n");
    return result.toString();}

  /**Simple getter for the zone label array.*/
  String[] getZoneLabels() {return labelCache.getZoneLabels();}

  Events.ZoneTimerDump getZoneRestores() {return Events.ZoneTimerDump.createInstance(zoneRestores);}

  	  /**Return the status of each visible zone as a display string.*/
  	  private String[] getZoneStatus() {
  	    List<String> result = new ArrayList<>();
  	    for (int i = 0; i < zones.length; i++) {
  	      String zone = labelCache.getZoneLabel(i + 1);
  	      // Hidden zones are skipped entirely, so the result can be shorter than the number of
  	      // zones.
  	      if (Status.Zone.isHidden(zone))
  	        continue;
  	      if (zones[i] != null) {
  	        zone += ": ";
  	        if (! (zones[i] instanceof Events.ZoneOpen || zones[i] instanceof Events.ZoneRestored))
  	          zone += zones[i].getName() + " ";
  	        // Zones that never reported show just their label; others show Open or the time since
  	        // which they have been closed.
  	        zone += (zoneRestores[i] == 0 ? "Open" : "Closed since " + Util.formatDateTime(zoneRestores[i]));}
  	      result.add(zone);}
  	    return result.toArray(new String[0]);}

  	/**
  	 * True once a chime enabled or disabled event for partition 1 has been cached; nothing sets
  	 * chimes back to null.
  	 */
  	boolean hasChimeState() {
  		if (chimes != null)
  			return true;
  		else
  			return false;}
  }
