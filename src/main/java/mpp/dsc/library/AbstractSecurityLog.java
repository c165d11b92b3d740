package mpp.dsc.library;

import java.util.ArrayList;
import java.util.List;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.library.Util;

/**<p>DSC Security Log.</p>
  <p>Noisy commands and events are filtered out and runs of motion zone
  state changes are collapsed when the log is read with
  {@link #getLog(String) getLog}.</p>*/
public abstract class AbstractSecurityLog
  {
  /**Commands left out of the filtered log.*/
  private final static int[] commandFilters = {0, 8, 56};
  /**Events left out of the filtered log.*/
  private final static int[] eventFilters = {500, 510, 511, 550, 615, 616, 617,
          650, 651, 653};
  /**Commands and events that are only written to the log in debug mode.*/
  private static int[] alwaysFiltered = {0, 500, 550};

  /**
   * Matches on the decimal text of the number, so a token such as "07" never matches zone 7. A
   * null group gives false.
   */
  private static boolean containsInt(String[] intGroup, int command) {
    if (intGroup == null)
      return false;
    for (String i: intGroup)
      if (String.valueOf(command).equals(i))
        return true;
    return false;}

  /**Return <code>true</code> if the zones property is set and contains the <code>zone</code>.*/
  public static boolean containsZone(String zones, int zone) {
    if (zones == null)
      return false;
    // Splits on runs of spaces or on single commas. "1, 2" yields "1", "" and "2", and the empty
    // token never matches a number.
    String[] zoneTokens = zones.split(" +|,");
    return containsInt(zoneTokens, zone);}

  /**Return the <code>log</code> with the filtered entries removed and the {@link #filterRun(List) zone and motion} events collapsed.*/
  public static List<SecurityLogEntry> filterLog(String motionZones, List<SecurityLogEntry> log) {
    // Filtered entries are dropped before runs are built, so a filtered entry between a restore
    // and an open does not split the run.
    List<SecurityLogEntry> filteredLog = new ArrayList<SecurityLogEntry>(log.size());
    for (SecurityLogEntry logEntry: log)
      if (! isFiltered(logEntry))
        filteredLog.add(logEntry);
    return filterZones(filteredLog, motionZones);}

  /**Return a collapsed copy of a run of {@link #isZoneStateChange(SecurityLogEntry, SecurityLogEntry, String) motion and zone state changes}.
<ol>
<li>If the run contains a {@link Events#ZoneOpen Zone Open} event, the first
    entry is kept, the entries between it and the last Zone Open event are
    replaced by a count of motion events, and the entries from the last
    Zone Open event on are kept.
<li>Otherwise the run is returned unchanged.
</ol>*/
  private static List<SecurityLogEntry> filterRun(List<SecurityLogEntry> events) {
    // A run always starts with a motion zone restore. lastOpen ends as the last Zone Open in the
    // run.
    List<SecurityLogEntry> result = new ArrayList<SecurityLogEntry>(events.size());
    SecurityLogEntry lastOpen = null;
    for (SecurityLogEntry e: events)
      if (isZoneOpen(e))
        lastOpen = e;
    if (lastOpen != null) {
      // Example: for the run R O R O R O R, the last open is at index 5. The result is R, "... 4
      // motion events", O, R.
      int i = events.indexOf(lastOpen);
      result.add(events.get(0));
      // When the last open is at index 1, nothing lies between it and the first entry, so no count
      // entry is added.
      if (i > 1)
        result.add(new SecurityLogEntry(events.get(0).date,
                SecurityLogEntry.OCCURRED + "... " + (i - 1) + " motion events"));
      while (i < events.size())
        result.add(events.get(i++));}
    else
      result.addAll(events);
    return result;}

  /**Return a filter list based on the settings supplied.*/
  private static List<SecurityLogEntry> filterZones(List<SecurityLogEntry> log, String motionZones) {
    // With no motion zones set, the same list is returned without collapsing.
    if (motionZones == null || motionZones.trim().length() == 0)
      return log;
    List<SecurityLogEntry> filteredLog = new ArrayList<SecurityLogEntry>();
    List<SecurityLogEntry> buffer = new ArrayList<SecurityLogEntry>();
    for (SecurityLogEntry logEntry: log) {
      // A new run can start only with a restore of a listed motion zone. Any other entry passes
      // straight through.
      if (buffer.size() == 0) {
        if (isMotionZoneRestored(logEntry, motionZones))
          buffer.add(logEntry);
        else
          filteredLog.add(logEntry);
        continue;}
      // Each entry is compared with the last buffered one, so a run must alternate restore and
      // open for one zone.
      if (isZoneStateChange(logEntry, buffer.get(buffer.size() - 1), motionZones))
        buffer.add(logEntry);
      else {
        // The entry that ends a run is added as it is and never starts a new run.
        filteredLog.addAll(filterRun(buffer));
        buffer.clear();
        filteredLog.add(logEntry);}}
    // Flushes a run still open at the end of the log. An empty buffer adds nothing.
    filteredLog.addAll(filterRun(buffer));
    return filteredLog;}

  /**Return <code>true</code> if command is in the {@link #alwaysFiltered alwaysFiltered} settings list, otherwise return false.*/
  private static boolean isAlwaysFiltered(Commands.Command command) {return isFiltered(command.getCommand(), alwaysFiltered);}

  /**Return <code>true</code> if event is in the {@link #alwaysFiltered alwaysFiltered} settings list, otherwise return false.*/
  private static boolean isAlwaysFiltered(Events.Event event) {return isFiltered(event.getEvent(), alwaysFiltered);}

  /**Return <code>true</code> if command is in the {@link #commandFilters commandFilters} settings list, otherwise return false.*/
  private static boolean isFiltered(Commands.Command command) {return isFiltered(command.getCommand(), commandFilters);}

  /**Return <code>true</code> if event is in the {@link #eventFilters eventFilters} settings list, otherwise return false.*/
  private static boolean isFiltered(Events.Event event) {return isFiltered(event.getEvent(), eventFilters);}

  /**Return <code>true</code> if command is in the <code>filter</code> supplied, otherwise return false.*/
  private static boolean isFiltered(int command, int[] filter) {
    for (int ignore: filter)
      if (command == ignore)
        return true;
    return false;}

  /**Return true if entry is or contains a filtered event or command.*/
  public static boolean isFiltered(SecurityLogEntry logEntry) {
    // Commands are checked against commandFilters and events against eventFilters. Entries that
    // are neither are always kept.
    if      (logEntry.isDscCommand())
      return isFiltered(logEntry.getAsCommand());
    else if (logEntry.isDscEvent()   && isFiltered(logEntry.getAsEvent()))
      return true;
    else
      return false;}

  /**Return <code>true</code> if event is a {@link Events.ZoneRestored Zone
     Restored} event for one of the <code>motionZones</code>.*/
  private static boolean isMotionZoneRestored(SecurityLogEntry entry, String motionZones) {
    Events.Event event = entry.getAsEvent();
    // If getAsEvent returns null, instanceof is false and the entry is not a restore.
    if (event instanceof Events.ZoneRestored && containsZone(motionZones, ((Events.ZoneRestored)event).getZone()))
      return true;
    return false;}

  /**Return <code>true</code> if both entries are {@link Events.ZoneEvent
     Zone Events} for the same zone.*/
  private static boolean isSameZone(SecurityLogEntry entry1, SecurityLogEntry entry2) {
    Events.Event e1 = entry1.getAsEvent();
    Events.Event e2 = entry2.getAsEvent();
    if (e1 instanceof Events.ZoneEvent && e2 instanceof Events.ZoneEvent && ((Events.ZoneEvent)e1).getZone() == ((Events.ZoneEvent)e2).getZone())
      return true;
    return false;}

  /**Return <code>true</code> if event is a {@link Events.ZoneOpen Zone Open}
     event.*/
  private static boolean isZoneOpen(SecurityLogEntry logEntry) {
    if (logEntry.getAsEvent() instanceof Events.ZoneOpen)
      return true;
    else
      return false;}

  /**<p>Return <code>true</code> if the entry continues a run ending with the trigger entry:</p>
  <ol>
  <li>If the trigger is a motion zone restore, the entry must be the
      {@link #isZoneOpen(SecurityLogEntry) open event} for the same zone.
  <li>If the trigger is a zone open, the entry must be the motion zone
      restore for the same zone.
  </ol>*/
  private static boolean isZoneStateChange(SecurityLogEntry logEntry, SecurityLogEntry trigger, String motionZones) {
    // A restore must be followed by an open of the same zone, and an open by a restore of the same
    // zone. Any other pairing ends the run.
    if (isMotionZoneRestored(trigger, motionZones)) {
      if (isZoneOpen(logEntry) && isSameZone(logEntry, trigger))
        return true;
      else
        return false;}
    else if (isZoneOpen(trigger))
      if (isMotionZoneRestored(logEntry, motionZones) && isSameZone(logEntry, trigger))
        return true;
    return false;}

  /**Return the security log.*/
  public abstract List<SecurityLogEntry> getLog();

  /**Return the security log, the log will be filtered.*/
  public List<SecurityLogEntry> getLog(String motionZones) {return filterLog(motionZones, getLog());}

  /**Return the maximum number of entries the log will hold.*/
  public abstract int getMaxEntries();

  public abstract String getMotionZones();

  /**Write a log entry for the command, unless it is always filtered and
     debug mode is off.*/
  public void writeLog(Commands.Command command) {
    // Outside debug mode, alwaysFiltered numbers never reach the log at all. The read-time filters
    // cover the rest.
    if (Util.Log.debug || ! isAlwaysFiltered(command))
      writeLog(System.currentTimeMillis(), SecurityLogEntry.COMMAND + command.getDisplayableContent());}

  /**Write a log entry for the event, unless it is always filtered and
     debug mode is off.*/
  public void writeLog(Events.Event event) {
    if (Util.Log.debug || ! isAlwaysFiltered(event))
      writeLog(System.currentTimeMillis(), SecurityLogEntry.EVENT + event.getContent());}

  /**Add an entry to the log.*/
  public abstract void writeLog(long dateTime, String entry);

  /**Add an occurance entry to the log.*/
  public void writeLog(String occurance) {writeLog(System.currentTimeMillis(), SecurityLogEntry.OCCURRED + occurance);}}
