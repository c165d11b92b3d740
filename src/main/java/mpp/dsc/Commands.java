package mpp.dsc;

import java.text.NumberFormat;
import java.util.Calendar;

import mpp.library.SparseArray;
import mpp.library.UserLog;
import mpp.library.Util;

/**
 * Commands are instructions that can be sent to DSC via an Interface to alter
 * the state of the alarm. Commands are made up of 3 numeric characters followed
 * by the command data.
 * 
 * nnn = 3 characters indicating the command
 * 
 */
public class Commands {
  /**
   * Change the baud rate of the interface.
   */
  public static class BaudRateChange extends Events.BaudRateSet {
    
    /**
     * Set the baud rate.
     * @param newBaudRate
     */
    public void setBaudRate(int newBaudRate) {
      String data = getData();
      // The whole data is replaced by the decimal rate, for example 9600 becomes "9600".
      data = Integer.toString(newBaudRate);
      setData(data);
    }
  }

  
  /**
   * This makes it easier to support boolean commands.
   */
  public static abstract class BooleanCommand extends Command {
    /**
     * Sub-types call this constructor to set the initial on/off status.
     * @param on
     */
    public BooleanCommand(boolean on) {
      // This runs after Command's constructor, so data is always "0" or "1" until
      // newCommandInstance replaces it.
      setOn(on);
    }
    
    /**
     * The on status for the command.
     * @return
     */
    public boolean isOn() {
      try {
        // Only the first character counts, and only "1" means on. Null or non-digit data is logged
        // as an error and read as off.
        return Integer.parseInt(getData().substring(0, 1)) == 1;
      } catch (Throwable t) {
        UserLog.writeLog("Invalid command "+getContent(), UserLog.Type.error);
        return false;
      }
    }
    
    /**
     * Set the on status for the command.
     * @param on
     */
    public void setOn(boolean on) {
      setData(on ? "1" : "0");
    }

    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" "+(isOn() ? "ON" : "OFF");
    }
  }
  
  /**
   * Send a DSC code to DSC. The code is limited to 6 characters.
   */
  public static class CodeSend extends Command {
    public CodeSend() {
      // Default Constructor
    }

    public CodeSend(String code) {
      setCode(code);
    }

    public String getCode() {
      return getData();
    }

    @Override
    public String getDisplayableContent() {
      return formatCommand(getCommand())+PASSWORD_MASK;
    }

    public void setCode(String code) {
      // The code is cut to its first 6 characters. A null code throws NullPointerException.
      if (code.length() > 6) {
        code = code.substring(0, 6);
      }
      setData(code);
    }

    @Override
    public String toDisplayable() {
      return super.toDisplayable() + " Code ******";
    }
  }

  public static class Command {
    private int command;
    private String data = null;
    
    protected Command() {
      // The number comes from the registry table below, so a new subclass must be added there
      // before it can be constructed.
      setCommand(Commands.getCommand(getClass()));
    }

    public int getCommand() {
      return command;
    }
    
    /**
     * The content used as a response - may differ from getDisplayableContent for special commands.
     * @return
     */
    public String getContent() {
      String data = formatCommand(getCommand());
      // Null data is left out, so a command with no data is just its three-digit number, for
      // example "000" for Poll.
      String d = getData();
      if (d != null) {
        data += d;
      }
      return data;
    }
    
    public String getData() {
      return data;
    }
    
    /**
     * The content that can be displayed to the user. Used to mask
     * some information that getContent returns that really is a
     * password (i.e. user code, network user and password) that
     * shouldn't be logged.
     * 
     * @return
     */
    public String getDisplayableContent() {
      return getContent();
    }

    public String getName() {
      // return just the name of the command, not full class path
      int loc = getClass().getName().lastIndexOf('$');
      return getClass().getName().substring(loc+1);
    }
      
    
    /**
     * 
     * Does the content look valid?  The default is always valid.
     * 
     * @return True if the content is valid
     */
    public boolean isValid() {
      return true;
    }

    public void setCommand(int command) {
      this.command = command;
    }
    
    protected void setData(String data) {
      this.data = data;
    }
    
    /**
     * Format the data for the event/command for display.
     * @return
     */
    protected String toDisplayable() {
      return "";
    }

    /**
     * Format the data for the event/command for display.
     * @param partitions associated with the alarm
     * @return
     */
    protected String toDisplayable(String[] partitions) {
      return toDisplayable();
    }
    
    @Override
    public final String toString() {
      return formatCommand(getCommand())+": "+getName()+" "+toDisplayable();
    }
    
    public final String toString(String[] partitions) {
      return getName()+": "+toDisplayable(partitions);
    }
  }
  
  /**
   * Control a command output for a partition.
   */
  public static class CommandOutputControl extends PartitionCommand {
    protected CommandOutputControl() {
      super();
    }

    public CommandOutputControl(int partition) {
      super(partition);
    }

    public CommandOutputControl(int partition, int output) {
      super(partition);
      setOutput(output);
    }
    
    public int getOutput() {
      try {
        // Only the second character is read, so an output of 10 or more is stored but reads back
        // as its first digit.
        return Integer.parseInt(getData().substring(1,2));
      } catch (Throwable t) {
        UserLog.writeLog("Invalid command: "+getContent(), UserLog.Type.error);
        return 0;
      }
    }

    public void setOutput(int data) {
      String d = getData();
      // The partition character stays first and the output digits follow, so partition 2 with
      // output 3 gives "23". The data must already hold the partition, which every constructor
      // ensures.
      d = d.substring(0,1)+Integer.toString(data);
      setData(d);
    }
    
    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" Output "+getOutput();
    }

    @Override
    public String toDisplayable(String[] partitions) {
      return super.toDisplayable(partitions)+" Output "+getOutput();
    }
  }
  
  /**
   * Dump all zone timers from DSC.
   */
  public static class DumpZoneTimers extends Command {
  }
  
  /**
   * Enter user code programming for a partition.
   */
  public static class EnterUserCodeProgramming extends PartitionCommand {
    protected EnterUserCodeProgramming() {
      super();
    }

    public EnterUserCodeProgramming(int partition) {
      super(partition);
    }
  }

  /**
   * Enter user programming for a partition.
   */
  public static class EnterUserProgramming extends PartitionCommand {
    protected EnterUserProgramming() {
      super();
    }

    public EnterUserProgramming(int partition) {
      super(partition);
    }
  }
  
  /**
   * Get the temperature set point from DSC. This is not supported.
   */ 
  public static class GetTemperatureSetPoint extends UnsupportedCommand {
  }

  /**
   * Tells the panel the names of the devices that are connected to it.
   */
  public static class Identity extends Command {
    public Identity() {
      // Default Constructor
    }

    public Identity(String identity) {
      setData(identity);
    }

    @Override
    public String getDisplayableContent() {
      return formatCommand(getCommand())+getIdentity();
    }

    public String getIdentity() {
      return getData();
    }
    
    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" '"+ getIdentity()+"'";
    }
  }

  /**
   * This isn't really a DSC command, used internally
   * when an invalid command is received.
   * The command may have been the correct format.
   */
  public static class InvalidCommand extends Command {
    @Override
    public boolean isValid() {
      return false;
    }
    
    @Override
    public String toDisplayable() {
      // Any data that came with the invalid command is shown so it can be diagnosed.
      return getData() == null ? super.toDisplayable() : super.toDisplayable()+" with data '"+getData()+"'";
    }
  }
  
  /**
   * Sends a keep alive to the DSC panel for a partition.
   */
  public static class KeepAlive extends PartitionCommand {
    protected KeepAlive() {
      super();
    }

    public KeepAlive(int partition) {
      super(partition);
    }
  }
  
  /**
   * Simulate pressing a single key on the keyboard.
   */
  public static class KeyPressed extends Command {
    public KeyPressed() {
      // Default Constructor
    }

    public KeyPressed(char key) {
      setKey(key);
    }

    public String getKey() {
      return getData();
    }

    public void setKey(char key) {
      setData(String.valueOf(key));
    }

    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" Key '"+getKey()+"'";
    }
  }
  
  /**
   * Simulate pressing multiple keys on the keyboard. The partition needs to be specified so that 
   * the keystroke is directed to the right partition.
   * At most 6 keys are sent; extra keys are dropped.
   */
  public static class KeyStrokes extends PartitionCommand {
    protected KeyStrokes() {
      super();
    }

    public KeyStrokes(int partition) {
      super(partition);
    }

    public KeyStrokes(int partition, String keys) {
      this(partition);
      setKeys(keys);
    }

    /**
     * Get the keys from the data section.
     * @return
     */
    public String getKeys() {
      String data = super.getData();
      // With only the partition stored, this returns "" rather than null.
      return data != null && data.length() > 1 ? data.substring(1) : "";
    }

    public void setKeys(String keys) {
      String data = super.getData();
      if (keys.length() > 6) {
        keys = keys.substring(0, 6);
      }
      // The data is the partition character followed by at most 6 keys. For example, partition 1
      // with "12345678" gives "1123456".
      data = data.substring(0, 1) + keys;
      setData(data);
    }

    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" Keys '"+getKeys()+"'";
    }

    @Override
    public String toDisplayable(String[] partitions) {
      return super.toDisplayable(partitions)+" Keys '"+getKeys()+"'";
    }
  }
  
  /**
   * Request the system labels.
   */
  public static class LabelsRequest extends Command {
  }

  /**
   * Used with ETHM to login
   */
  public static class NetworkLogin extends Command {
    static public int PASSWORD_SIZE = 10;

    public NetworkLogin() {
      // Default Constructor
    }

    public NetworkLogin(String password) {
      setPassword(password);
    }

    @Override
    public String getDisplayableContent() {
      return formatCommand(getCommand())+PASSWORD_MASK;
    }

    public String getPassword() {
      return getData();
    }

    /**
     * Set the password used to log into the panel
     * 
     * @param password
     *          The password for the panel
     */
    public void setPassword(String password) {
      // Passwords longer than PASSWORD_SIZE are cut, not rejected.
      if (password.length() > PASSWORD_SIZE) {
        password = password.substring(0, PASSWORD_SIZE);
      }
      setData(password);
    }

    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" Password "+PASSWORD_MASK;
    }
  }
  
  /**
   * Get a list of all operating properties.
   */
  public static class OperatingPropertiesRequest extends Command {
  }

  /**
   * Set the operating properties, which enable or disable events, emails and actions.
   */
  public static class OperatingProperties extends Command {
    public enum Properties {
      eventsEnabled, emailsEnabled, emailActions, dscActions;
    }

    public OperatingProperties() {
      // Default Constructor - set the data using setData
    }

    public OperatingProperties(String data) {
      super.setData(data);
    }
  }
  
  /**
   * Turns on the arm control for a partition set to "Armed"
   */
  public static class PartitionArmControlArmed extends PartitionCommand {
    protected PartitionArmControlArmed() {
      super();
    }

    public PartitionArmControlArmed(int partition) {
      super(partition);
    }
  }

  /**
   * Turns on the arm control for a partition set to "Away"
   */
  public static class PartitionArmControlAway extends PartitionCommand {
    public PartitionArmControlAway() {
      super();
    }

    public PartitionArmControlAway(int partition) {
      super(partition);
    }
  }

  /**
   * Turns on the arm control for a partition set to "Stay"
   */
  public static class PartitionArmControlStay extends PartitionCommand {
    public PartitionArmControlStay() {
      super();
    }

    public PartitionArmControlStay(int partition) {
      super(partition);
    }
  }

  /**
   * Arm a partition with the code provided.
   */
  public static class PartitionArmControlWithCode extends PartitionCommandWithCode {
    protected PartitionArmControlWithCode() {
      super();
    }

    public PartitionArmControlWithCode(int partition) {
      super(partition);
    }
  }

  /**
   * This class provides the ability to specify a single partition for a command
   */
  public static abstract class PartitionCommand extends Command {
    /**
     * Commands created without a partition default to partition 1, so subclasses that build on
     * this data always find a first character.
     */
    private PartitionCommand() {
      setPartition(1);
    }

    public PartitionCommand(int partition) {
      setPartition(partition);
    }

    public int getPartition() {
      try {
        // Any data that does not start with a digit, including null, gives partition 0.
        return Integer.parseInt(getData().substring(0, 1));
      } catch (Throwable t) {
        return 0;
      }
    }

    public void setPartition(int partition) {
      // Only the first character of the partition is kept, so 12 is stored as "1" and -3 as "-". A
      // single-digit partition is assumed.
      String newData = String.valueOf(partition).substring(0, 1);
      String oldData = getData();
      // The rest of the data after the first character (output number, key strokes or code) is
      // kept, so the partition can change without losing it.
      if (oldData != null && oldData.length() > 1) {
        // get the rest of the data that isn't the 1st character
        newData += oldData.substring(1, getData().length());
      }
      setData(newData);
    }
    
    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" Partition "+getPartition();
    }

    @Override
    public String toDisplayable(String[] partitions) {
      int p = getPartition();
      String partition = Integer.toString(p);
      if (partitions != null  && partitions.length > 0) {
        // Partition 0 and partitions beyond the array keep their number as the label. Partition 0
        // shows the first name, and partition p shows partitions[p-1].
        if (p-1 < partitions.length) {
          partition = partitions[p == 0 ? 0 : p-1];
        }
      }     
      return super.toDisplayable()+" Partition "+partition;
    }
  }
  
  /**
   * Common code for partition commands that carry a user code,
   * which is masked in the displayable content.
   */
  public static abstract class PartitionCommandWithCode extends PartitionCommand {
    protected PartitionCommandWithCode() {
      super();
    }

    public PartitionCommandWithCode(int partition) {
      super(partition);
    }

    public PartitionCommandWithCode(int partition, String code) {
      super(partition);
      setCode(code);
    }

    public String getCode() {
      // Everything after the partition character is the code.
      return getData().substring(1);
    }

    public void setCode(String code) {
      String data = getData();
      if (code.length() > 6) {
        code = code.substring(0, 6);
      }
      // As with KeyStrokes, the partition character stays first and the code is cut to 6
      // characters. A null code throws NullPointerException.
      data = data.substring(0, 1) + code;
      setData(data);
    }

    @Override
    public String getDisplayableContent() {
      // The partition stays visible while the code is masked. Command 40 for partition 1 displays
      // as "0401******".
      return formatCommand(getCommand())+getPartition()+PASSWORD_MASK;
    }

    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" Code "+PASSWORD_MASK;
    }
  }

  /**
   * Disarms the partition with the code provided.
   */
  public static class PartitionDisarmControlWithCode extends PartitionCommandWithCode {
    public PartitionDisarmControlWithCode() {
      // Default Constructor
    }

    public PartitionDisarmControlWithCode(int partition) {
      super(partition);
    }

    public PartitionDisarmControlWithCode(int partition, String code) {
      super(partition, code);
    }
  }

  /**
   * Send a poll command to keep the connection alive.
   */
  public static class Poll extends Command {
  }

  /**
   * Carries a public key. The key is masked when displayed.
   */
  public static class PublicKey extends Command {
    public PublicKey() {
      // Default Constructor
    }

    public PublicKey(String key) {
      setData(key);
    }

    @Override
    public String getDisplayableContent() {
      // The key itself is replaced by a fixed word so it never appears in logs.
      return formatCommand(getCommand())+"PublicKey";
    }

    public String getPublicKey() {
      return getData();
    }
    
    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" PublicKey '***...***'";
    }
  }
  
  /**
   * Ask DSC to send the log content.
   */
  public static class RequestLog extends Command {
    public RequestLog() {
      // Without an argument, the request carries "0" as its record count.
      setData("0");
    }
    
    /**
     * 
     * @param maxRecords - to return
     */
    public RequestLog(String maxRecords) {
      setData(maxRecords);
    }
 
    public int getMaxRecords() {
      try {
        // Null or non-numeric data means 0 records, not an error.
        return getData() == null ? 0 : Integer.parseInt(getData());
      } catch (Throwable t) {
        return 0;
      }
    }
  }

  /**
   * An attempt to save a temperature set point to DSC. This is not supported.
   */
  public static class SaveTemperatureSetting extends UnsupportedCommand {
  }
  
  /**
   * Set the time on DSC. The time is sent in the format: hhmmMMDDYY
   */
  public static class SetDateAndTime extends Command {
    private long time;
    
    /**
     * Set the current time.
     */
    public SetDateAndTime() {
      this(System.currentTimeMillis());
    }

    /**
     * Set the time to a specific value
     * 
     * @param time
     *          The time modified
     */
    public SetDateAndTime(long time) {
      setTime(time);
    }

    /**
     * @return the time set
     */
    public long getTime() {
      return time;
    }

    /**
     * Set the time to a specific value
     * 
     * @param timeValue
     *          The time modified
     */
    public void setTime(long timeValue) {
      // The fields come from the default time zone, not UTC.
      Calendar c = Calendar.getInstance();
      c.setTimeInMillis(timeValue);
      int hrs = c.get(Calendar.HOUR_OF_DAY);
      int min = c.get(Calendar.MINUTE);
      int month = c.get(Calendar.MONTH)+1; // zero base, add 1
      int date = c.get(Calendar.DATE);
      int year = c.get(Calendar.YEAR)-2000; // year after 2000
      
      // Each field is written as two digits: hour 9 and minute 5 become "0905". Only years 2000 to
      // 2099 give exactly two year digits.
      String time =
          Integer.toString(hrs/10)+Integer.toString(hrs%10)+Integer.toString(min/10)+Integer.toString(min%10)+
          Integer.toString(month/10)+Integer.toString(month%10)+Integer.toString(date/10)+Integer.toString(date%10)+
          Integer.toString(year/10)+Integer.toString(year%10);
      setData(time);
      // The raw milliseconds are kept so the time can be displayed without parsing the data back.
      this.time = timeValue;
    }

    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" - "+Util.formatDateTime(getTime());
    }
  }
  
  /**
   * Ask DSC to send what zones are currently opened or closed.
   */
  public static class StatusRequest extends Command {
  }

  /**
   * Turn on or off temperature reporting.
   */
  public static class TemperatureBroadcastControl extends BooleanCommand {
    public TemperatureBroadcastControl() {
      super(false);
    }

    public TemperatureBroadcastControl(boolean on) {
      super(on);
    }
  }
  
  /**
   * Set the temperature on a DSC thermostat. This is not supported.
   */
  public static class TemperatureChange extends UnsupportedCommand {
    
  }

  /**
   * Used when a command number has no known command class.
   */
  public static class UnknownCommand extends Command {
    @Override
    public boolean isValid() {
      return false;
    }
    
    @Override
    public String toDisplayable() {
      return getData() == null ? super.toDisplayable() : super.toDisplayable()+" with data '"+getData()+"'";
    }
  }
  
  /**
   * This functionality isn't supported, but the
   * commands may be received.
   */
  public static abstract class UnsupportedCommand extends Command {
    @Override
    public boolean isValid() {
      return false;
    }
    
    @Override
    public String toDisplayable() {
      return super.toDisplayable()+" - " + "is not supported";
    }
  }
  
  /**
   * Turn on or off time reporting.
   */
  public static class TimeBroadcastControl extends BooleanCommand {
    public TimeBroadcastControl() {
      super(false);
    }

    public TimeBroadcastControl(boolean on) {
      super(on);
    }
  }

  /**
   * Turn on or off time stamping.
   */
  public static class TimeStampControl extends BooleanCommand {
    public TimeStampControl() {
      super(false);
    }

    public TimeStampControl(boolean on) {
      super(on);
    }
  }

  /**
   * Turn on or off a virtual keypad.
   */
  public static class VirtualKeypadControl extends BooleanCommand {
    public VirtualKeypadControl() {
      super(false);
    }

    public VirtualKeypadControl(boolean on) {
      super(on);
    }
  }
  
  /**
   * This replaces codes and passwords in displayable content and toDisplayable.
   */
  public static String PASSWORD_MASK = "******";

  /** Maps command numbers to command classes */
  private static SparseArray<Class<?>> commands = new SparseArray<Class<?>>();

  /**
   * Format the command to be displayed
   * 
   * @param command
   * @return
   */
  public static String formatCommand(int command) {
    // The format is built on first use and then reused for every command.
    if (commandFormat == null) {
      commandFormat = NumberFormat.getInstance();
      // Minimum and maximum of 3 digits pad and cut the number: 5 becomes "005", 71 becomes "071",
      // -1 becomes "-001", and 1234 keeps only "234".
      commandFormat.setMinimumIntegerDigits(3);
      commandFormat.setMaximumIntegerDigits(3);
      commandFormat.setMaximumFractionDigits(0);
    }

    return commandFormat.format(command);
  }

  public static int getCommand(Class<?> cls) {
    // The class must be registered in the table; each class appears only once, so the lookup is
    // one-to-one.
    int index = commands.indexOfValue(cls);
    return commands.keyAt(index);
  }

  /**
   * Create a new Command for the command number
   * 
   * @param command
   * @return
   * @throws IllegalAccessException
   * @throws InstantiationException
   */
  protected static Command getCommand(int command) throws InstantiationException, IllegalAccessException {
    Class<?> commandClass = commands.get(command);

    // Numbers with no entry give an UnknownCommand instead of failing. Registered classes need an
    // accessible no-argument constructor for newInstance.
    return (commandClass == null) ? new UnknownCommand() : (Command) commandClass.newInstance();
  }

  public static Command newCommandInstance(int command, String data) throws InstantiationException,
      IllegalAccessException {
    Command evt = null;

    evt = getCommand(command);
    // Received data replaces whatever the constructor stored, such as the default partition "1",
    // "0" for boolean commands or "0" for RequestLog. It is stored as is, so the length limits in
    // setCode, setKeys and setPassword are not applied.
    evt.setData(data);
    // This keeps the number actually received. For an UnknownCommand it is the only record of that
    // number, since the class has no entry in the table.
    evt.setCommand(command);

    return evt;
  }

  public static Command newCommandInstance(String eventString) throws InstantiationException, IllegalAccessException {
    // The first three characters are the command number. For example, "0711abc" gives command 71
    // with data "1abc", and "-01" gives -1, which is InvalidCommand. Input shorter than three
    // characters or with non-numeric leading characters throws instead of returning a command.
    int command = Integer.parseInt(eventString.substring(0, 3));
    // Data is null, not empty, when the string holds only the command number.
    String data = eventString.length() > 3 ? eventString.substring(3) : null;

    return newCommandInstance(command, data);
  }

  /** For converting a number into a command */
  private static NumberFormat commandFormat;

  static {
    commands.put(-1, InvalidCommand.class);
    commands.put(0, Poll.class);
    commands.put(1, StatusRequest.class);
    commands.put(2, LabelsRequest.class);
    commands.put(5, NetworkLogin.class);
    commands.put(6, RequestLog.class);
    commands.put(8, DumpZoneTimers.class);
    commands.put(10, SetDateAndTime.class);

    commands.put(20, CommandOutputControl.class);

    commands.put(30, PartitionArmControlAway.class);
    commands.put(31, PartitionArmControlStay.class);
    commands.put(32, PartitionArmControlArmed.class);
    commands.put(33, PartitionArmControlWithCode.class);
    commands.put(40, PartitionDisarmControlWithCode.class);

    commands.put(55, TimeStampControl.class);
    commands.put(56, TimeBroadcastControl.class);
    commands.put(57, TemperatureBroadcastControl.class);
    commands.put(58, VirtualKeypadControl.class);
    commands.put(60, TriggerPanicAlarm.class);

    commands.put(70, KeyPressed.class);
    commands.put(71, KeyStrokes.class);
    commands.put(72, EnterUserCodeProgramming.class);
    commands.put(73, EnterUserProgramming.class);
    commands.put(74, KeepAlive.class);

    commands.put(80, BaudRateChange.class);

    commands.put(200, CodeSend.class);

    commands.put(333, Identity.class);
    commands.put(334, PublicKey.class);
    commands.put(335, OperatingProperties.class);
    commands.put(336, OperatingPropertiesRequest.class);
  }

  /**
   * All members are static, so this class is never instantiated.
   */
  private Commands() {
    // Prevent instantiation
  }
  
  /**
   * Activate a panic alarm
   */
  public static class TriggerPanicAlarm extends Command {
    public enum Alarm {
      Fire, Ambulance, Police, Unknown;
    }

    public TriggerPanicAlarm() {
      // Default Constructor
    }

    public TriggerPanicAlarm(Alarm alarm) {
      setKey(alarm);
    }

    public Alarm getKeyName() {
      int key = getKeyNumber();
      if (key == 1) {
        return Alarm.Fire;
      } else if (key == 2) {
        return Alarm.Ambulance;
      } else if (key == 3) {
        return Alarm.Police;
      }
      return Alarm.Unknown;
    }

    private int getKeyNumber() {
      // Null or non-numeric data gives 0, which getKeyName reads as Unknown.
      try {
        return Integer.parseInt(getData());
      } catch (Throwable t) {
        return 0;
      }
    }

    /**
     * Alarm.Unknown leaves the data unchanged.
     */
    public void setKey(Alarm alarm) {
      if (alarm == Alarm.Fire) {
        setData("1");
      } else if (alarm == Alarm.Ambulance) {
        setData("2");
      } else if (alarm == Alarm.Police) {
        setData("3");
      }
    }
    
    @Override
    public String toDisplayable() {
      return super.toDisplayable()+"  "+getKeyName();
    }
  }
  
  public static final String Copyright = "Copyright (c) 2021. Copyright for Example Corp, all rights reserved.";
}
