/*
 * Models every message a security panel interface can send as a small event class, and converts
 * between the wire text and those objects. A message is a three-digit event code followed by a
 * data string. The events table maps each code to a class. newEventInstance looks up the class,
 * instantiates it by reflection and fills in data, code and time, falling back to UnknownEvent for
 * unregistered codes. Each subclass parses fixed character positions of its data on demand.
 * updateStatus pushes the decoded result into a shared Status object, and toString/toMessage give
 * a readable form.
 */
package mpp.dsc;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.logging.LogRecord;

import mpp.library.SparseArray;
import mpp.library.Util;

/**
 * Abstract container for the event types, the code table and the static factory methods; all state
 * lives in the static fields at the end.
 */
public abstract class Events {
	public static final String Copyright = "Copyright (c) 2021. Copyright for Example Maker, all rights reserved.";

	/**
	 * Login reply whose data is one state digit, optionally followed by a key string.
	 */
	public static class LoginResponse extends Event {

		public enum State {
			/**
			 * The declaration order is significant: each constant's ordinal is the single digit
			 * sent as the first data character, so reordering or inserting constants changes the
			 * encoding.
			 */
			fail, success, timeout, pending, identify, clientKey, restricted, clientKeyNew, unknown;
		}

		public LoginResponse() {
		}

		public static LoginResponse createInstance(State state) {
			// Encodes the state as its ordinal digit, so success becomes data "1" and content
			// "5051".
			return (LoginResponse) newEventInstance(LoginResponse.class, String.valueOf(state.ordinal()));
		}

		public static LoginResponse createInstance(State state, String key) {
			// The key is appended directly after the state digit with no separator; getKey later
			// takes everything after the first character.
			String s = String.valueOf(state.ordinal());
			return (LoginResponse) newEventInstance(LoginResponse.class, s + key);
		}

		public String getKey() {
			// A data string of only the state digit means no key was sent, so null is returned
			// rather than an empty string.
			return getData().length() <= 1 ? null : getData().substring(1);
		}

		public State getLoginState() {
			int response = getResponse();
			// Digits beyond the last ordinal map to unknown instead of throwing an index
			// exception; with nine states, any digit 0 to 8 maps directly.
			return response < State.values().length ? State.values()[response] : State.unknown;
		}

		public int getResponse() {
			// Reads only the first character, so the data must hold at least one digit or
			// substring throws.
			return Integer.parseInt(getData().substring(0, 1));
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " " + getResponse() + " - " + getLoginState().toString();
		}

	}

	/**
	 * Data is the partition digit followed by the arming mode digit, for example "12" meaning
	 * partition 1 armed in Stay.
	 */
	public static class PartitionArmed extends PartitionStatusEvent implements ArmDisarmEvent {

		public enum ArmingMode {
			Away, Stay, AwayNoDelay, StayNoDelay, Night;
		}

		public PartitionArmed() {
		}

		/**
		 * Labels parallel the ArmingMode constants by index and must be kept in the same order.
		 */
		private static String[] armingModes = { "Away", "Stay", "Away, No Delay", "Stay, No Delay", "Night" };

		public ArmingMode getArmingMode() {
			// Both the enum and the label lookups index by this digit, so a value above 4 throws
			// ArrayIndexOutOfBoundsException.
			return ArmingMode.values()[getArmingModeValue()];
		}

		public String getArmingModeLabel() {
			return armingModes[getArmingModeValue()];
		}

		public int getArmingModeValue() {
			// Everything after the partition digit is parsed as the mode, so data "10" gives 0,
			// which is Away.
			return Integer.parseInt(getData().substring(1));
		}

		@Override
		public String toMessage() {
			return super.toMessage() + "/" + getArmingModeLabel();
		}

		@Override
		public void updateStatus(Status status) {
			// The alarm argument is passed as null, so only the armed flag and the mode label are
			// supplied; one beep follows.
			status.setPartitionStatus(getPartition(), "Armed: " + getArmingModeLabel(), true, null);
			status.notifyPlayBeeps(1);
		}

		@Override
		protected Boolean inArmed() {
			return true;
		}
	}

	public static class AuxInputAlarm extends Event implements AlarmEvent {

		public AuxInputAlarm() {
		}
	}

	public static class AuxInputRestore extends Event implements AlarmRestoreEvent {

		public AuxInputRestore() {
		}
	}

	public static class AuxKeyAlarm extends Event implements AlarmEvent {

		public AuxKeyAlarm() {
		}
	}

	public static class AuxKeyRestore extends Event implements AlarmRestoreEvent {

		public AuxKeyRestore() {
		}
	}

	/**
	 * Not registered in the events table and has no no-argument constructor, so it is only created
	 * directly with the offending packet.
	 */
	public static class BadChecksumEvent extends Event implements InvalidEvent {
		private Packet packet;

		public BadChecksumEvent(Packet packet) {
			this.packet = packet;
		}

		@Override
		public String toMessage() {
			// The raw packet text is shown when one was supplied, so the bad input can be
			// inspected.
			return packet == null ? getName() : getName() + " : " + packet.getRawData();
		}
	}

	public static class BaudRateSet extends Event {

		public BaudRateSet() {
		}

		/**
		 * Indexed by the numeric data, so data "2" means 38400.
		 */
		private static String[] baudRates = { "9600", "19200", "38400", "57600", "115200" };

		public int getBaudRate() {
			// Despite the name, this returns the index into baudRates rather than the rate itself.
			return Integer.parseInt(getData());
		}

		public String getBaudRateLabel() {
			return baudRates[getBaudRate()];
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " - " + getBaudRate() + " " + getBaudRateLabel();
		}
	}

	/**
	 * The first three data digits give the beep count handed to Status.
	 */
	public static class BeepStatus extends DurationEvent {

		@Override
		public void updateStatus(Status status) {
			status.notifyPlayBeeps(getDuration());
		}

	}

	public static class BroadcastLabels extends Event {

		public BroadcastLabels() {
		}

		/**
		 * Pads the name with 32 spaces and cuts it to exactly 32 characters, so "Front Door"
		 * becomes "Front Door" plus 22 spaces, giving data of 35 characters after the three-digit
		 * number.
		 */
		public static BroadcastLabels createInstance(int number, String name) {
			name += "                                ";
			String data = formatEvent(number) + name.substring(0, 32);
			return (BroadcastLabels) newEventInstance(BroadcastLabels.class, data);
		}

		public String getBroadcastLabel() {
			// Characters 3 to 34 hold the fixed-width label; trimming removes the padding added by
			// createInstance.
			return getData().substring(3, 35).trim();
		}

		public String getBroadcastLabelName() {
			// The label number selects the kind of target: 1 to 64 are zones, 65 to 67 fixed
			// system labels, 101 to 108 partitions 1 to 8, and 109 to 151 command outputs;
			// everything else is reported as not used.
			int n = getBroadcastLabelNumber();
			if (n == 0)
				return "0 - not used";
			else if (n < 65)
				return "Zone " + n;
			else if (n == 65)
				return "65 Fire Alarm";
			else if (n == 66)
				return "66 Failed to Arm";
			else if (n == 67)
				return "67 Alarm when Armed";
			else if (n < 101)
				return n + " - not used";
			else if (n < 109)
				return "Partition " + (n - 100);
			else if (n < 152)
				return "Command output " + n;
			else
				return n + " - not used";
		}

		public int getBroadcastLabelNumber() {
			return Integer.parseInt(getData().substring(0, 3));
		}

		public int getNumber() {
			// Returns the zone or partition number within its own range, for example 103 gives
			// partition 3; any other label number gives 0.
			int n = getBroadcastLabelNumber();
			if (n > 0 && n < 65) {
				return n;
			} else if (n > 100 && n < 109) {
				return n - 100;
			}
			return 0;
		}

		public boolean isZone() {
			int n = getBroadcastLabelNumber();
			if (n > 0 && n < 65)
				return true;
			return false;
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " - " + getBroadcastLabelName() + "='" + getBroadcastLabel() + "'";
		}

		@Override
		public void updateStatus(Status status) {
			int n = getBroadcastLabelNumber();
			// Only zone and partition labels are stored in Status; the other ranges only appear in
			// toMessage.
			if (n > 0 && n < 65) {
				status.setZoneName(n, getBroadcastLabel());
			} else if (n > 100 && n < 109) {
				status.setPartitionName(n - 100, getBroadcastLabel());
			}
		}

	}

	public static class BufferNearFull extends Event implements TroubleEvent {

		public BufferNearFull() {
		}
	}

	public static class BuzzerStatus extends DurationEvent {

		@Override
		public void updateStatus(Status status) {
			status.notifyPlayBuzz(getDuration());
		}

	}

	public static class ChimeDisabled extends PartitionEvent {

		public ChimeDisabled() {
		}

		@Override
		public void updateStatus(Status status) {
			// Only partition 1 drives the single Chime LED; chime events for other partitions
			// leave Status untouched.
			if (getPartition() == 1) {
				status.setPanelLedState(Status.Leds.Ch.ordinal(), false);
			}
		}
	}

	public static class ChimeEnabled extends PartitionEvent {

		public ChimeEnabled() {
		}

		@Override
		public void updateStatus(Status status) {
			if (getPartition() == 1) {
				status.setPanelLedState(Status.Leds.Ch.ordinal(), true);
			}
		}
	}

	public static class CodeRequired extends Event {

		public CodeRequired() {
		}
	}

	public static class CommandAcknowledge extends Event {

		public CommandAcknowledge() {
		}

		public static CommandAcknowledge createInstance(int command) {
			// The data holds the acknowledged command as formatted by Commands.formatCommand, and
			// getAcknowledgedCommand parses it back to an int.
			return (CommandAcknowledge) newEventInstance(CommandAcknowledge.class, Commands.formatCommand(command));
		}

		public int getAcknowledgedCommand() {
			return Integer.parseInt(getData());
		}

		@Override
		public String toMessage() {
			// Re-pads the parsed command to three digits, so "5" prints as "005".
			return super.toMessage() + " - " + formatEvent(getAcknowledgedCommand());
		}

	}

	public static class CommandError extends Event {

		public CommandError() {
		}
	}

	public static class CommandOutputInProgress extends PartitionStatusEvent {

		public CommandOutputInProgress() {
		}

	}

	public static class CommandOutputPressed extends Event {

		public CommandOutputPressed() {
		}
	}

	/**
	 * Base for events whose whole data string is a device number.
	 */
	public abstract static class DeviceEvent extends Event {

		public DeviceEvent() {
		}

		public int getDevice() {
			return Integer.parseInt(getData());
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Device " + getDevice();
		}
	}

	public static class DoorChimeStatus extends Event {

		public DoorChimeStatus() {
		}

	}

	/**
	 * Base for events whose first three data digits give a duration or count, for example "005"
	 * gives 5.
	 */
	public abstract static class DurationEvent extends Event {

		public DurationEvent() {
		}

		public int getDuration() {
			return Integer.parseInt(getData().substring(0, 3));
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Duration " + getDuration();
		}

	}

	public static class DuressAlarm extends Event implements AlarmEvent {

		public DuressAlarm() {
		}

		public int getCode() {
			return Integer.parseInt(getData());
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " - " + getCode();
		}

	}

	public static class EntryDelayInProgress extends PartitionStatusEvent {

		public EntryDelayInProgress() {
		}

		@Override
		protected Boolean inArmed() {
			return true;
		}
	}

	/**
	 * Common base holding the event code, the raw data text and a timestamp. Subclasses parse the
	 * data lazily in getters, so a malformed data string only fails when a getter reads it.
	 */
	public abstract static class Event {

		/**
		 * Raw payload after the three-digit code; it stays null when the message had no payload,
		 * and several getters do not guard against that.
		 */
		protected String data = null;
		private int event;
		/**
		 * Defaults to construction time, but newEventInstance overwrites it with the supplied
		 * timestamp.
		 */
		private long time = System.currentTimeMillis();

		public Event(int event) {
			this.event = event;
		}

		public Event(int event, String data) {
			this(event);
			this.data = data;
		}

		/**
		 * Used implicitly by each subclass constructor; it looks up the class's own code in the
		 * events table. Private access still works because all subclasses are nested in Events.
		 */
		private Event() {
			event = Events.getEvent(getClass());
		}

		public String getContent() {
			// Rebuilds the wire form: the three-digit code followed by the data, the reverse of
			// newEventInstance(String).
			String result = formatEvent(getEvent());
			if (data != null) {
				result += data;
			}
			return result;
		}

		public String getData() {
			return data;
		}

		public int getEvent() {
			return event;
		}

		public String getName() {
			// Keeps only the part after the last '$', so a nested class name reduces to its short
			// form, such as "ZoneAlarm".
			String s = this.getClass().getSimpleName();
			if (s.contains("$")) {
				return s.substring(s.lastIndexOf('$') + 1);
			}
			return s;
		}

		public long getTime() {
			return time;
		}

		public boolean isAlarm() {
			return this instanceof AlarmEvent;
		}

		public boolean isAlarmRestore() {
			return this instanceof AlarmRestoreEvent;
		}

		public boolean isArmEvent() {
			return this instanceof ArmDisarmEvent;
		}

		/**
		 * Final so that validity is decided only by implementing InvalidEvent.
		 */
		public final boolean isValid() {
			return !(this instanceof InvalidEvent);
		}

		public boolean isZoneEvent() {
			return this instanceof ZoneEvent;
		}

		public void setData(String data) {
			this.data = data;
		}

		public void setEvent(int event) {
			this.event = event;
		}

		public void setTime(long newTime) {
			time = newTime;
		}

		public String toMessage() {
			return getName();
		}

		@Override
		public final String toString() {
			// Final so every event prints as "code: message"; subclasses customise only toMessage.
			return formatEvent(getEvent()) + ": " + toMessage();
		}

		public void updateStatus(Status status) {
		}

	}

	public static class ExitDelayInProgress extends PartitionStatusEvent {

		public ExitDelayInProgress() {
		}

		@Override
		public void updateStatus(Status status) {
			// The beeps are requested before the partition status is updated.
			status.notifyPlayBeeps(3);
			super.updateStatus(status);
		}

		@Override
		protected Boolean inArmed() {
			return true;
		}
	}

	public static class FailToArm extends PartitionStatusEvent implements ArmDisarmEvent {

		public FailToArm() {
		}

		@Override
		public void updateStatus(Status status) {
			status.notifyPlayBuzz(5);
			super.updateStatus(status);
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}
	}

	public static class FireKeyAlarm extends Event implements AlarmEvent {

		public FireKeyAlarm() {
		}
	}

	public static class FireKeyRestore extends Event implements AlarmRestoreEvent {

		public FireKeyRestore() {
		}
	}

	public static class FireTroubleAlarm extends Event implements TroubleEvent {

		public FireTroubleAlarm() {
		}
	}

	public static class FireTroubleAlarmRestore extends Event implements RestoreEvent {

		public FireTroubleAlarmRestore() {
		}
	}

	public static class FTCTrouble extends Event implements TroubleEvent {

		public FTCTrouble() {
		}
	}

	public static class FunctionNotAvailable extends PartitionStatusEvent {

		public FunctionNotAvailable() {
		}
	}

	public static class GeneralDeviceLowBatteryRestore extends ZoneEvent implements RestoreEvent {

	}

	public static class GeneralDeviceLowBatteryTrouble extends ZoneEvent implements TroubleEvent {
	}

	public static class GeneralSystemTamper extends Event implements AlarmEvent {

		public GeneralSystemTamper() {
		}
	}

	public static class GeneralSystemTamperRestore extends Event implements AlarmRestoreEvent {

		public GeneralSystemTamperRestore() {
		}
	}

	public static class HandheldKeypadLowBatteryRestore extends DeviceEvent implements RestoreEvent {

	}

	public static class HandheldKeypadLowBatteryTrouble extends DeviceEvent implements TroubleEvent {

	}

	public static class HomeAutomationRestore extends Event implements RestoreEvent {

		public HomeAutomationRestore() {
		}
	}

	public static class HomeAutomationTrouble extends Event implements TroubleEvent {

		public HomeAutomationTrouble() {
		}
	}

	public static class IndoorTemperatureBroadcast extends UnsupportedEvent {
	}

	public static class InstallersCodeRequired extends Event {

		public InstallersCodeRequired() {
		}
	}

	public static class InstallersMode extends Event {

		public InstallersMode() {
		}
	}

	public static class InvalidAccessCode extends PartitionStatusEvent {

		public InvalidAccessCode() {
		}
	}

	public static class KeypadBlanking extends PartitionStatusEvent {

		public KeypadBlanking() {
		}

	}

	/**
	 * Data starts with a two-character hex bitmask of LEDs that are flashing.
	 */
	public static class KeypadLedFlash extends Event {

		public KeypadLedFlash() {
		}

		public int getLedStates() {
			// Parses the first two characters as hexadecimal, so "0A" gives 10.
			return Integer.parseInt(getData().substring(0, 2), 16);
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " " + Integer.toString(getLedStates(), 16);
		}

		@Override
		public void updateStatus(Status status) {
			status.setPanelLedsFlashing(getLedStates());
		}

	}

	public static class KeypadLedState extends Event {

		public KeypadLedState() {
			// This default is replaced when the event comes from newEventInstance, which may set
			// null data, hence the null checks below.
			data = "00";
		}

		public int getLedStates() {
			return getData() == null ? 0 : Integer.parseInt(getData().substring(0, 2), 16);
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " " + (getData() == null ? "00" : getData().substring(0, 2));
		}

		@Override
		public void updateStatus(Status status) {
			status.setPanelLedStates(getLedStates());
		}
	}

	public static class KeypadLockout extends PartitionStatusEvent {

		public KeypadLockout() {
		}
	}

	public static class LCDCursor extends Event {

		public LCDCursor() {
		}

		/**
		 * Indexed by the cursor type digit: 0 off, 1 underscore, 2 block.
		 */
		private static String[] cursorType = { "OFF", "Normal (underscore)", "Block" };

		public int getColumn() {
			return Integer.parseInt(getData().substring(2, 4));
		}

		public int getCursorType() {
			return Integer.parseInt(getData().substring(0, 1));
		}

		public int getLine() {
			return Integer.parseInt(getData().substring(1, 2));
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Line " + getLine() + " Col " + getColumn() + " Type "
					+ cursorType[getCursorType()];
		}

	}

	public static class LCDUpdate extends Event {

		public LCDUpdate() {
		}

		public int getColumn() {
			return Integer.parseInt(getData().substring(1, 3));
		}

		public int getCount() {
			return Integer.parseInt(getData().substring(3, 5));
		}

		public int getLine() {
			return Integer.parseInt(getData().substring(0, 1));
		}

		public String getText() {
			// Takes exactly getCount characters after the five-character header; extra trailing
			// characters are ignored and too few cause an exception.
			return getData().substring(5, 5 + getCount());
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Line " + getLine() + " Col " + getColumn() + " '" + getText() + "'";
		}

		@Override
		public void updateStatus(Status status) {
			int line = getLine();
			// Only the line number and text go to Status; the column is parsed but not passed on.
			status.setMessage(line, getText());
		}

	}

	public static class LEDStatus extends Event {

		public LEDStatus() {
		}

		public static String getLEDName(int number) {
			// The number is used as an index into Status.Leds, so its declaration order must match
			// the panel's LED numbering.
			return Status.Leds.values()[number].toString();
		}

		public String getLEDName() {
			return getLEDName(getNumber());
		}

		public int getNumber() {
			return Integer.parseInt(getData().substring(0, 1));
		}

		public Status.LedState getState() {
			// The second digit indexes Status.LedState in declaration order.
			return Status.LedState.values()[Integer.parseInt(getData().substring(1, 2))];
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " LED " + getNumber() + " " + getLEDName() + " Status " + getState();
		}

		@Override
		public void updateStatus(Status status) {
			Status.LedState state = getState();
			int id = getNumber();
			// Flashing and steady state are set separately: FLASHING turns flashing on and the
			// steady state off, ON does the reverse, and any other state clears both.
			status.setPanelLedFlashing(id, state == Status.LedState.FLASHING);
			status.setPanelLedState(id, state == Status.LedState.ON);
		}

	}

	public static class LogEnd extends Event {

		public LogEnd() {
		}
	}

	public static class LogEvent extends Event {

		public LogEvent() {
		}

		public static LogEvent createInstance(LogRecord log) {
			// The data is the record's toString result, not its formatted message.
			return (LogEvent) newEventInstance(LogEvent.class, log.toString());
		}

	}

	public static class MasterCodeRequired extends Event {

		public MasterCodeRequired() {
		}
	}

	public static class OperatingPropertiesResponse extends Event {

		public OperatingPropertiesResponse() {
		}

	}

	public static class OutdoorTemperatureBroadcast extends UnsupportedEvent {
	}

	public static class PanelACRestore extends Event implements RestoreEvent {

		public PanelACRestore() {
		}

		@Override
		public void updateStatus(Status status) {
			// The AC LED is lit for a trouble and cleared on restore.
			status.setPanelLedState(Status.Leds.AC.ordinal(), false);
		}

	}

	public static class PanelACTrouble extends Event implements TroubleEvent {

		public PanelACTrouble() {
		}

		@Override
		public void updateStatus(Status status) {
			status.setPanelLedState(Status.Leds.AC.ordinal(), true);
		}

	}

	public static class PanelBatteryRestore extends Event implements RestoreEvent {

		public PanelBatteryRestore() {
		}
	}

	public static class PanelBatteryTrouble extends Event implements TroubleEvent {

		public PanelBatteryTrouble() {
		}
	}

	public static class PanicKeyAlarm extends Event implements AlarmEvent {

		public PanicKeyAlarm() {
		}
	}

	public static class PanicKeyRestore extends Event implements AlarmRestoreEvent {

		public PanicKeyRestore() {
		}
	}

	public static class PartialClosing extends PartitionEvent implements ArmDisarmEvent {

		public PartialClosing() {
		}

		@Override
		protected Boolean inArmed() {
			return true;
		}
	}

	/**
	 * Data is the partition digit followed by a four-character user code.
	 */
	public abstract static class PartitionAndUserEvent extends PartitionEvent {

		public PartitionAndUserEvent() {
		}

		public String getUserCode() {
			// Returns the code text as sent, including any leading zeros, rather than a number.
			return getData().substring(1, 5);
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " UserCode " + getUserCode();
		}
	}

	/**
	 * Data is the partition digit followed by a three-digit zone, for example "1005" is zone 5 in
	 * partition 1.
	 */
	public abstract static class PartitionAndZoneEvent extends PartitionEvent {

		public PartitionAndZoneEvent() {
		}

		public int getZone() {
			return Integer.parseInt(getData().substring(1, 4));
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Zone " + getZone();
		}
	}

	public static class PartitionBusy extends PartitionStatusEvent {

		public PartitionBusy() {
		}
	}

	public static class PartitionDisarmed extends PartitionStatusEvent implements ArmDisarmEvent {

		public PartitionDisarmed() {
		}

		@Override
		public void updateStatus(Status status) {
			status.notifyPlayBeeps(5);
			super.updateStatus(status);
		}

		@Override
		protected Boolean inAlarm() {
			return false;
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}
	}

	public abstract static class PartitionEvent extends Event {

		/**
		 * Leaves the data as "1" by default so getPartition works on events built directly;
		 * newEventInstance replaces it.
		 */
		private PartitionEvent() {
			this(1);
		}

		private PartitionEvent(int partition) {
			setData(String.valueOf(partition));
		}

		public int getPartition() {
			// Only one digit is read, so partitions are limited to 0 to 9.
			return Integer.parseInt(getData().substring(0, 1));
		}

		public void setPartition(int partition) {
			// Replaces only the leading partition digit and keeps any following payload, such as a
			// zone or user code.
			String newData = Integer.toString(partition);
			if (getData().length() > 1) {
				newData += getData().substring(1);
			}
			setData(newData);
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Partition " + getPartition();
		}

		@Override
		public void updateStatus(Status status) {
			// Uses the full class name as the status text; PartitionStatusEvent overrides this
			// with the shortened display name.
			status.setPartitionStatus(getPartition(), getName(), inArmed(), inAlarm());
		}

		/**
		 * Null means the event states nothing about alarm or armed state; subclasses return true
		 * or false to report one.
		 */
		protected Boolean inAlarm() {
			return null;
		}

		protected Boolean inArmed() {
			return null;
		}
	}

	public static class PartitionFailedToArm extends PartitionStatusEvent implements ArmDisarmEvent {

		public PartitionFailedToArm() {
		}

		@Override
		public void updateStatus(Status status) {
			status.notifyPlayBuzz(5);
			super.updateStatus(status);
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}
	}

	public static class PartitionInAlarm extends PartitionStatusEvent implements AlarmEvent {

		public PartitionInAlarm() {
		}

		@Override
		protected Boolean inAlarm() {
			return true;
		}
	}

	public static class PartitionNotReady extends PartitionStatusEvent {

		public PartitionNotReady() {
		}

		@Override
		protected Boolean inAlarm() {
			return false;
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}
	}

	public static class PartitionReady extends PartitionStatusEvent {

		public PartitionReady() {
		}

		@Override
		protected Boolean inAlarm() {
			return false;
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}
	}

	public static class PartitionReadyToForceArm extends PartitionStatusEvent {

		public PartitionReadyToForceArm() {
		}

		@Override
		protected Boolean inAlarm() {
			return false;
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}
	}

	public abstract static class PartitionStatusEvent extends PartitionEvent {

		public static String getDisplayName(Class<? extends PartitionStatusEvent> clazz) {
			// Strips every occurrence of "Partition", so PartitionReady shows as "Ready", while
			// ExitDelayInProgress is unchanged.
			return clazz.getSimpleName().replace("Partition", "");
		}

		private PartitionStatusEvent() {
			// Defaults to partition 1 through PartitionEvent, like its parent.
			this(1);
		}

		private PartitionStatusEvent(int partition) {
			super(partition);
		}

		public String getDisplayName() {
			return getName().replace("Partition", "");
		}

		@Override
		public void updateStatus(Status status) {
			status.setPartitionStatus(getPartition(), getDisplayName(), inArmed(), inAlarm());
		}

	}

	public static class PartitionTrouble extends PartitionEvent {

		public PartitionTrouble() {
		}

		@Override
		public void updateStatus(Status status) {
			status.setPartitionTrouble(getPartition(), true);
		}
	}

	public static class PartitionTroubleRestore extends PartitionEvent {

		public PartitionTroubleRestore() {
		}

		@Override
		public void updateStatus(Status status) {
			status.setPartitionTrouble(getPartition(), false);
		}
	}

	public static class RingDetected extends Event {

		public RingDetected() {
		}
	}

	public static class SoftwareVersion extends Event {

		public SoftwareVersion() {
		}

		public static SoftwareVersion createInstance(String version) {
			String data = version;
			// Shorter versions are padded to six characters so the three two-character getters do
			// not fail. Longer strings are kept whole and the getters read only the first six
			// characters.
			if (version.length() < 6) {
				version += "      ";
				data = version.substring(0, 6);
			}
			return (SoftwareVersion) newEventInstance(SoftwareVersion.class, data);
		}

		public String getFuture() {
			return getData().substring(4, 6);
		}

		public String getSubVersion() {
			return getData().substring(2, 4);
		}

		public String getVersion() {
			return getData().substring(0, 2);
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " " + data;
		}

		@Override
		public void updateStatus(Status status) {
			status.setSoftwareVersion(versionToString());
		}

		public String versionToString() {
			return "Version " + getVersion() + " Subversion " + getSubVersion() + " Future " + getFuture();
		}
	}

	public static class SpecialClosing extends PartitionEvent implements ArmDisarmEvent {

		public SpecialClosing() {
		}

		@Override
		protected Boolean inArmed() {
			return true;
		}
	}

	public static class SpecialOpening extends PartitionEvent implements ArmDisarmEvent {

		public SpecialOpening() {
		}

		@Override
		protected Boolean inAlarm() {
			return false;
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}
	}

	public static class SystemArming extends PartitionEvent implements ArmDisarmEvent {

		public SystemArming() {
		}

		@Override
		protected Boolean inArmed() {
			return true;
		}
	}

	public static class SystemBellRestore extends Event implements RestoreEvent {

		public SystemBellRestore() {
		}
	}

	public static class SystemBellTrouble extends Event implements TroubleEvent {

		public SystemBellTrouble() {
		}
	}

	public static class SystemError extends Event {

		public SystemError() {
		}

		/**
		 * Maps error numbers to text. The numbers are not contiguous, hence a sparse map rather
		 * than an array.
		 */
		private static SparseArray<String> systemErrors = new SparseArray<String>();
		static {
			systemErrors.put(0, "No Error");
			systemErrors.put(1,
					"Receive Buffer Overrun (a command was received while another was still being processed)");
			systemErrors.put(2, "Receive Buffer Overflow");
			systemErrors.put(3, "Transmit Buffer Overflow");
			systemErrors.put(10, "Keybus Transmit Buffer Overrun");
			systemErrors.put(11, "Keybus Transmit Time Timeout");
			systemErrors.put(12, "Keybus Transmit Mode Timeout");
			systemErrors.put(13, "Keybus Transmit Keystring Timeout");
			systemErrors.put(14, "Keybus Interface Not Functioning (the TPI cannot communicate with the security system)");
			systemErrors.put(15, "Keybus Busy (Attempting to Disarm or Arm with user code)");
			systemErrors.put(16, "Keybus Busy Lockout (The panel is currently in Keypad Lockout too many disarm attempts)");
			systemErrors.put(17, "Keybus Busy Installers Mode (Panel is in installers mode, most functions are unavailable)");
			systemErrors.put(18, "Keybus Busy General Busy (The requested partition is busy)");
			systemErrors.put(20, "API Command Syntax Error");
			systemErrors.put(21, "API Command Partition Error (Requested Partition is out of bounds)");
			systemErrors.put(22, "API Command Not Supported");
			systemErrors.put(23, "API System Not Armed (sent in response to a disarm command)");
			systemErrors.put(24, "API System Not Ready to Arm (system is either not-secure, in exit-delay, or already armed)");
			systemErrors.put(25, "API Command Invalid Length");
			systemErrors.put(26, "User Code Not Required");
			systemErrors.put(27, "API Invalid Characters in Command (no alpha characters are allowed except for checksum");
			systemErrors.put(28, "Virtual Keypad is Disabled");
			systemErrors.put(29, "Not Valid Parameter");
			systemErrors.put(30, "Keypad Does Not Come Out of Blank Mode");
			systemErrors.put(31, "IT-100 is already in Thermostat menu");
			systemErrors.put(32, "IT-100 is Not in Thermostat menu");
			systemErrors.put(33, "No Response from Thermostat (or Escort Module)");
		}

		public String getSystemError() {
			// The text comes only from the table, so numbers without an entry get whatever the
			// sparse map returns for a missing key.
			return systemErrors.get(getSystemErrorNumber());
		}

		public int getSystemErrorNumber() {
			return Integer.parseInt(getData().substring(0, 3));
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " " + getSystemErrorNumber() + " - " + getSystemError();
		}

		@Override
		public void updateStatus(Status status) {
			if (getSystemErrorNumber() == 0)
				status.setMessage(0, null);
			else
				status.setMessage(0, getSystemError());

		}
	}

	public static class TemperatureSetPoints extends UnsupportedEvent {
	}

	/**
	 * Data is ten digits: hour, minute, month, day and two-digit year.
	 */
	public static class TimeBroadcast extends Event {

		public TimeBroadcast() {
		}

		/**
		 * Overrides getTime so it returns the panel's reported time instead of the receive time
		 * stored by setTime.
		 */
		@Override
		public long getTime() {
			String timestamp = getData();
			int hrs = Integer.parseInt(timestamp.substring(0, 2));
			int min = Integer.parseInt(timestamp.substring(2, 4));
			int month = Integer.parseInt(timestamp.substring(4, 6));
			int date = Integer.parseInt(timestamp.substring(6, 8));
			int year = Integer.parseInt(timestamp.substring(8, 10));
			Calendar c = Calendar.getInstance();
			// Calendar months are zero-based, so month "03" becomes 2; the year is taken as 2000
			// plus the two digits, and seconds are set to 0.
			c.set(year + 2000, month - 1, date, hrs, min, 0);
			return c.getTimeInMillis();
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " - " + new Date(getTime());
		}

		@Override
		public void updateStatus(Status status) {
			status.setMessage(0, "Last System Time: " + Util.formatDateTime(getTime()));
		}

	}

	public static class TLMLine1Restore extends Event implements RestoreEvent {

		public TLMLine1Restore() {
		}
	}

	public static class TLMLine1Trouble extends Event implements TroubleEvent {

		public TLMLine1Trouble() {
		}
	}

	public static class TLMLine2Restore extends Event implements RestoreEvent {

		public TLMLine2Restore() {
		}
	}

	public static class TLMLine2Trouble extends Event implements TroubleEvent {

		public TLMLine2Trouble() {
		}
	}

	/**
	 * Data layout is on flag, beep count digit, then a two-digit interval.
	 */
	public static class ToneStatus extends Event {

		public ToneStatus() {
		}

		public int getBeeps() {
			return Integer.parseInt(getData().substring(1, 2));
		}

		public int getInterval() {
			return Integer.parseInt(getData().substring(2, 4));
		}

		public boolean isConstant() {
			// A beep count of 0 means a constant tone controlled by the on flag instead of a
			// series of beeps.
			if (getBeeps() == 0) {
				return true;
			}
			return false;
		}

		public boolean isOn() {
			if (Integer.parseInt(getData().substring(0, 1)) != 0) {
				return true;
			}
			return false;
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Constant " + (isConstant() ? "ON" : "OFF") + " Beeps " + getBeeps()
					+ " Interval " + getInterval();
		}

		@Override
		public void updateStatus(Status status) {
			if (isConstant()) {
				// A constant tone is switched on or off; otherwise the beep count and interval are
				// passed on.
				status.notifyPlayTone(isOn());
			} else {
				status.notifyPlayTones(getBeeps(), getInterval());
			}
		}

	}

	public static class TroubleStatus extends Event {

		public TroubleStatus() {
		}

		/**
		 * Bit i of the trouble bitmask selects entry i, so the order must follow the bit order.
		 */
		private final String[] troubleStrings = { "Service is Required", "AC Power Lost", "Telephone Line Fault",
				"Failure to Communicate", "Sensor/Zone Fault", "Sensor/Zone Tamper", "Sensor/Zone Low Battery",
				"Loss of Time", };

		private int getTrouble() {
			// The whole data string is read as hexadecimal.
			return Integer.parseInt(getData(), 16);
		}

		public String[] getTroubles() {
			List<String> result = new ArrayList<String>();
			int troubles = getTrouble();
			// Checks the eight low bits from least significant upward; "03" gives "Service is
			// Required" and "AC Power Lost".
			for (int i = 0; i < 8; i++) {
				if ((troubles & 1) != 0) {
					result.add(troubleStrings[i]);
				}
				troubles >>= 1;
			}
			return result.toArray(new String[result.size()]);
		}

		private String getTroublesString() {
			StringBuilder troubles = new StringBuilder();
			for (String trouble : getTroubles()) {
				troubles.append(", ");
				troubles.append(trouble);
			}
			// Each entry was prefixed with ", ", so the first two characters are dropped; with no
			// troubles the builder is empty and null is returned.
			return troubles.length() < 2 ? null : troubles.substring(2);
		}

		private boolean isAcTrouble() {
			// Bit value 2, the second bit, is the AC power trouble.
			if ((getTrouble() & 2) != 0) {
				return true;
			}
			return false;
		}

		@Override
		public String toMessage() {
			String troubles = getTroublesString();
			return super.toMessage() + " " + getData()
					+ (troubles == null ? "" : " " + troubles);
		}

		@Override
		public void updateStatus(Status status) {
			// The AC LED follows the bitmask on every status report, so it is cleared when the AC
			// bit is absent.
			status.setPanelLedState(Status.Leds.AC.ordinal(), isAcTrouble());
			status.setMessage(0, getTroublesString());
		}
	}

	public static class UnknownEvent extends Event implements InvalidEvent {

		public UnknownEvent() {
		}

		@Override
		public String toMessage() {
			// Prints the raw code first, since the class name alone does not identify which code
			// was unrecognised.
			return formatEvent(getEvent()) + " " +
					(data == null ? super.toMessage() : super.toMessage() + " with data '" + data + "'");
		}
	}

	public abstract static class UnsupportedEvent extends Event implements InvalidEvent {

		public UnsupportedEvent() {
		}

		@Override
		public String toMessage() {
			// Marks the code as recognised but not decoded; the data is not shown.
			return formatEvent(getEvent()) + " " + super.toMessage() + " - " + "is not supported";
		}
	}

	public static class UserClosing extends PartitionAndUserEvent implements ArmDisarmEvent {

		@Override
		protected Boolean inArmed() {
			return true;
		}
	}

	public static class UserOpening extends PartitionAndUserEvent implements ArmDisarmEvent {

		@Override
		protected Boolean inAlarm() {
			return false;
		}

		@Override
		protected Boolean inArmed() {
			return false;
		}

	}

	public static class WirelessKeyLowBatteryRestore extends DeviceEvent implements RestoreEvent {

	}

	public static class WirelessKeyLowBatteryTrouble extends DeviceEvent implements TroubleEvent {

	}

	public static class ZoneAlarm extends PartitionAndZoneEvent implements AlarmEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneAlarm(getZone(), true);
		}
	}

	public static class ZoneAlarmRestore extends PartitionAndZoneEvent implements AlarmRestoreEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneAlarm(getZone(), false);
		}
	}

	public abstract static class ZoneEvent extends Event {

		public ZoneEvent() {
		}

		public int getZone() {
			// Zone events carry the zone in the first three digits, without a partition prefix.
			return Integer.parseInt(getData().substring(0, 3));
		}

		@Override
		public String toMessage() {
			return super.toMessage() + " Zone " + getZone();
		}
	}

	public static class ZoneFault extends ZoneEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneFault(getZone(), true);
		}

	}

	public static class ZoneFaultRestore extends ZoneEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneFault(getZone(), false);
		}
	}

	public static class ZoneOpen extends ZoneEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneOpen(getZone(), true);
		}
	}

	public static class ZoneRestored extends ZoneEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneOpen(getZone(), false);
		}
	}

	public static class ZoneTamper extends PartitionAndZoneEvent implements AlarmEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneTamper(getZone(), true);
		}
	}

	public static class ZoneTamperRestore extends PartitionAndZoneEvent implements AlarmRestoreEvent {

		@Override
		public void updateStatus(Status status) {
			status.setZoneTamper(getZone(), false);
		}
	}

	public static class BypassedZonesBitfieldDump extends Event {

		public BypassedZonesBitfieldDump() {
		}

		@Override
		public String toMessage() {
			String data = getData();
			return data == null ? super.toMessage() : super.toMessage() + "-" + data;
		}

	}

	public static class ZoneTimerDump extends Event {

		public ZoneTimerDump() {
		}

		/**
		 * Encodes each restore timestamp as a countdown in 5-second ticks from 0xFFFF. A timestamp
		 * of 0 gives 0, negative gives 0xFFFF, and elapsed time over 0xFFFF ticks gives 0. For
		 * example, a zone restored 25 seconds ago is 5 ticks, stored as 0xFFFA.
		 */
		public static ZoneTimerDump createInstance(long[] zoneRestores) {
			long now = System.currentTimeMillis();
			int[] timers = new int[zoneRestores.length];
			// The second bound is redundant because timers has the same length, but it keeps the
			// index inside timers.
			for (int i = 0; i < zoneRestores.length && i < timers.length; i++) {
				if (zoneRestores[i] == 0) {
					timers[i] = 0;
				} else if (zoneRestores[i] > 0) {
					timers[i] = (int) ((now - zoneRestores[i]) / 5000);
					timers[i] = timers[i] > 0xffff ? 0 : 0xffff - timers[i];
				} else {
					timers[i] = 0xffff;
				}
			}
			StringBuilder data = new StringBuilder();
			// each timer is written low byte first
			for (int timer : timers) {
				data.append(Util.asByte(timer));
				data.append(Util.asByte(timer >> 8));
			}
			return (ZoneTimerDump) newEventInstance(ZoneTimerDump.class, data.toString());
		}

		/**
		 * Largest elapsed time in seconds a timer can express: 0xFFFF ticks of 5 seconds each,
		 * 327675.
		 */
		private final int MaxTime = 0xffff * 5;

		public long[] getRestoredTimes() {
			int[] timers = getZoneTimers();
			long[] result = new long[timers.length];
			long now = System.currentTimeMillis();
			for (int i = 0; i < timers.length; i++) {
				if (timers[i] >= 0) {
					// Converts seconds since restore back to an absolute time relative to now, so
					// any timer value of 0 or more maps to a past timestamp.
					result[i] = now - (timers[i] * 1000L);
				} else if (timers[i] == -1) {
					// A zero timer on the wire becomes -1 and is reported as restored MaxTime
					// seconds ago, the oldest representable time.
					result[i] = now - (MaxTime * 1000L);
				}
			}
			return result;
		}

		public int[] getZoneTimers() {
			String data = getData();
			int[] result = new int[data.length() / 4];
			for (int i = 0; i < result.length; i++) {
				int x = i * 4;
				// Each timer is four hex characters sent low byte first, so the two halves are
				// swapped before parsing; "FAFF" becomes "FFFA".
				String timer = data.substring(x + 2, x + 4) + data.substring(x, x + 2);
				int v = Integer.parseInt(timer, 16);
				// 0xFFFA, which is 65530, gives (65535 - 65530) * 5 = 25 seconds. Zero is kept
				// apart as -1 so that toMessage can print "-".
				result[i] = v == 0 ? -1 : (0xffff - v) * 5;
			}
			return result;
		}

		@Override
		public String toMessage() {
			String result = "";
			for (int value : getZoneTimers()) {
				result += " " + (value == -1 ? "-" : value);
			}
			return super.toMessage() + result;
		}

		@Override
		public void updateStatus(Status status) {
			long[] times = getRestoredTimes();
			for (int i = 0; i < times.length; i++) {
				// Timers are in zone order, so array index 0 is zone 1.
				status.setZoneRestored(i + 1, times[i]);
			}
		}
	}

	public interface AlarmEvent {
	}

	public interface AlarmRestoreEvent {
	}

	public interface ArmDisarmEvent {
	}

	public interface InvalidEvent {
	}

	public interface PanelEvent {
	}

	public interface RestoreEvent extends PanelEvent {
	}

	public interface TroubleEvent extends PanelEvent {
	}

	/**
	 * Code to class table used in both directions: by code in getEvent(int) and by class in
	 * getEvent(Class). Each class should appear once so the reverse lookup is unambiguous.
	 */
	private static SparseArray<Class<?>> events = new SparseArray<Class<?>>();
	static {
		events.put(500, CommandAcknowledge.class);
		events.put(501, CommandError.class);
		events.put(502, SystemError.class);
		events.put(505, LoginResponse.class);
		events.put(510, KeypadLedState.class);
		events.put(511, KeypadLedFlash.class);
		events.put(533, OperatingPropertiesResponse.class);
		events.put(550, TimeBroadcast.class);
		events.put(560, RingDetected.class);
		events.put(561, IndoorTemperatureBroadcast.class);
		events.put(562, OutdoorTemperatureBroadcast.class);
		events.put(563, TemperatureSetPoints.class);
		events.put(570, BroadcastLabels.class);
		events.put(580, BaudRateSet.class);
		events.put(601, ZoneAlarm.class);
		events.put(602, ZoneAlarmRestore.class);
		events.put(603, ZoneTamper.class);
		events.put(604, ZoneTamperRestore.class);
		events.put(605, ZoneFault.class);
		events.put(606, ZoneFaultRestore.class);
		events.put(609, ZoneOpen.class);
		events.put(610, ZoneRestored.class);
		events.put(615, ZoneTimerDump.class);
		events.put(616, BypassedZonesBitfieldDump.class);
		events.put(618, LogEvent.class);
		events.put(619, LogEnd.class);
		events.put(620, DuressAlarm.class);
		events.put(621, FireKeyAlarm.class);
		events.put(622, FireKeyRestore.class);
		events.put(623, AuxKeyAlarm.class);
		events.put(624, AuxKeyRestore.class);
		events.put(625, PanicKeyAlarm.class);
		events.put(626, PanicKeyRestore.class);
		events.put(631, AuxInputAlarm.class);
		events.put(632, AuxInputRestore.class);
		events.put(650, PartitionReady.class);
		events.put(651, PartitionNotReady.class);
		events.put(652, PartitionArmed.class);
		events.put(653, PartitionReadyToForceArm.class);
		events.put(654, PartitionInAlarm.class);
		events.put(655, PartitionDisarmed.class);
		events.put(656, ExitDelayInProgress.class);
		events.put(657, EntryDelayInProgress.class);
		events.put(658, PartitionFailedToArm.class);
		events.put(659, KeypadBlanking.class);
		events.put(660, CommandOutputInProgress.class);
		events.put(663, ChimeEnabled.class);
		events.put(664, ChimeDisabled.class);
		events.put(670, InvalidAccessCode.class);
		events.put(671, FunctionNotAvailable.class);
		events.put(672, FailToArm.class);
		events.put(673, PartitionBusy.class);
		events.put(674, SystemArming.class);
		events.put(680, InstallersMode.class);
		events.put(700, UserClosing.class);
		events.put(701, SpecialClosing.class);
		events.put(702, PartialClosing.class);
		events.put(750, UserOpening.class);
		events.put(751, SpecialOpening.class);
		events.put(800, PanelBatteryTrouble.class);
		events.put(801, PanelBatteryRestore.class);
		events.put(802, PanelACTrouble.class);
		events.put(803, PanelACRestore.class);
		events.put(806, SystemBellTrouble.class);
		events.put(807, SystemBellRestore.class);
		events.put(810, TLMLine1Trouble.class);
		events.put(811, TLMLine1Restore.class);
		events.put(812, TLMLine2Trouble.class);
		events.put(813, TLMLine2Restore.class);
		events.put(814, FTCTrouble.class);
		events.put(816, BufferNearFull.class);
		events.put(821, GeneralDeviceLowBatteryTrouble.class);
		events.put(822, GeneralDeviceLowBatteryRestore.class);
		events.put(825, WirelessKeyLowBatteryTrouble.class);
		events.put(826, WirelessKeyLowBatteryRestore.class);
		events.put(827, HandheldKeypadLowBatteryTrouble.class);
		events.put(828, HandheldKeypadLowBatteryRestore.class);
		events.put(829, GeneralSystemTamper.class);
		events.put(830, GeneralSystemTamperRestore.class);
		events.put(831, HomeAutomationTrouble.class);
		events.put(832, HomeAutomationRestore.class);
		events.put(840, PartitionTrouble.class);
		events.put(841, PartitionTroubleRestore.class);
		events.put(842, FireTroubleAlarm.class);
		events.put(843, FireTroubleAlarmRestore.class);
		events.put(849, TroubleStatus.class);
		events.put(900, CodeRequired.class);
		events.put(901, LCDUpdate.class);
		events.put(902, LCDCursor.class);
		events.put(903, LEDStatus.class);
		events.put(904, BeepStatus.class);
		events.put(905, ToneStatus.class);
		events.put(906, BuzzerStatus.class);
		events.put(907, DoorChimeStatus.class);
		events.put(908, SoftwareVersion.class);
		events.put(912, CommandOutputPressed.class);
		events.put(921, MasterCodeRequired.class);
		events.put(922, InstallersCodeRequired.class);
	}

	private static NumberFormat eventFormat;

	/**
	 * Formats with exactly three integer digits: 5 becomes "005", and because of the maximum, 1234
	 * becomes "234". The NumberFormat is created lazily on first use and shared afterwards.
	 */
	public static String formatEvent(int command) {
		if (eventFormat == null) {
			eventFormat = NumberFormat.getInstance();
			eventFormat.setMinimumIntegerDigits(3);
			eventFormat.setMaximumIntegerDigits(3);
			eventFormat.setMaximumFractionDigits(0);
		}
		return eventFormat.format(command);
	}

	public static int getEvent(Class<?> eventClass) {
		// Reverse lookup: finds the class's position among the table values and returns the key
		// stored there.
		return events.keyAt(events.indexOfValue(eventClass));
	}

	protected static Event getEvent(int event) throws InstantiationException, IllegalAccessException {
		Class<?> c = events.get(event);
		// Unregistered codes become UnknownEvent. Registered classes must have an accessible
		// no-argument constructor for Class.newInstance.
		return c == null ? new UnknownEvent() : (Event) c.newInstance();
	}

	public static Event newEventInstance(Class<?> eventClass) {
		return newEventInstance(getEvent(eventClass), null, System.currentTimeMillis());
	}

	public static Event newEventInstance(Class<?> eventClass, String data) {
		return newEventInstance(getEvent(eventClass), data, System.currentTimeMillis());
	}

	public static Event newEventInstance(int event, String data) {
		return newEventInstance(event, data, System.currentTimeMillis());
	}

	public static Event newEventInstance(int event, String data, long timestamp) {
		// Reflection failures are printed and null is returned. Otherwise data, code and time are
		// overwritten after construction, so the code stored by the private Event constructor is
		// replaced by the requested one.
		Event result = null;
		try {
			result = getEvent(event);
			result.setData(data);
			result.setEvent(event);
			result.setTime(timestamp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static Event newEventInstance(String eventData) {
		// Splits wire text into code and data: "6521" gives code 652 and data "1". Text shorter
		// than three characters uses code -1, and text of exactly three characters gets null data.
		// A non-numeric code throws NumberFormatException here, before the try block.
		return newEventInstance(eventData.length() > 2 ? Integer.valueOf(eventData.substring(0, 3)) : -1,
				eventData.length() <= 3 ? null : eventData.substring(3), System.currentTimeMillis());
	}

}
