package mpp.dsc;

import java.text.NumberFormat;
import java.util.Calendar;

import mpp.library.UserLog;

/**
 * Class that captures a raw data packet that is received or transmitted
 * to or from an EnvisaLink. This class accepts a raw packet and interprets it
 * into the underlying event / command.
 * 
 *
 */
public class Packet
{
	/**
	 * Obtain the checksum for the given message
	 * @param message the message on which to perform the computation
	 * @return the checksum, or "00" if the message is null
	 */
	public static String checksum(final String message) {
		// The "00" prefix pads the result to two digits: a sum of 0x0A gives "000a", whose last
		// two characters give "0A". A null message gives "00".
		String result = "00";
        if(message != null)
            result += Integer.toHexString(computeChecksum(message));
        return result.substring(result.length() - 2).toUpperCase();
	}
	
	/**
	 * Compute the checksum of the given data
	 * @param data is the data to compute
	 * @return the checksum
	 */
	public static int computeChecksum(final String data) {
        int result = 0;
        for(char c : data.toCharArray())
            result += c;
        // Sum of the char values modulo 256: "500005" sums to 298, and 298 & 0xFF = 42 = 0x2A.
        return result & 0xFF;
    }
	
	/**
	 * The packet data without any leading time of day
	 */
    private String data = null;
    private String rawData = null;
    
    /**
     * If this starts with a time of day from the EnvisaLink, then the actual
     * time of day that the event occurred can be derived from this value using
     * the current time (ignoring am / pm) and current date.
     */
    public long timestamp;
    
    /**
     * Create an event with a raw data string, obtained from an EnvisaLink
     * @param data raw data to parse
     */
    public Packet(String data) {
    	this.rawData = data;
        this.data = data;
        timestamp = System.currentTimeMillis();
        // A leading "hh:mm:ss " (9 characters) is stripped only if something follows it. Non-digit
        // hour, minute or second fields make parseInt throw from the constructor.
        if(data.length() > 9 && data.charAt(2) == ':' && data.charAt(5) == ':' && data.charAt(8) == ' ') {
            this.data = data.substring(9);
            Calendar c = Calendar.getInstance();
            int hrs = Integer.parseInt(data.substring(0, 2));
            int min = Integer.parseInt(data.substring(3, 5));
            int sec = Integer.parseInt(data.substring(6, 8));
            // Use hours (0-11) here rather than hours (0-24)
            // as the timestamp has lost that information and is otherwise
            // not necessarily detectable
            c.set(Calendar.HOUR, hrs);
            // Date, AM/PM and milliseconds are kept from the current time.
            c.set(Calendar.MINUTE, min);
            c.set(Calendar.SECOND, sec);
            // TODO - an event stamped just before midnight but processed
            // just after midnight is assigned the wrong day.
            // How can this be detected?
            timestamp = c.getTimeInMillis();
        }
    }
    
    /**
     * Returns the checksum of the message (last 2 digits of data)
     */
    private int getChecksum() {
    	// The last two characters, read as hex. Non-hex characters throw NumberFormatException,
    	// which isValid() turns into false.
    	return Integer.parseInt(data.substring(data.length() - 2), 16);
    }
    
    
    /**
     * Get the command / event type
     * @return command number (or -1 if not applicable)
     */
    public int getCommand() { return (data.length() > 2) ? Integer.parseInt(data.substring(0, 3)) : -1; }
    
    /** 
     * Get an instance of a Command based on the data received from the EnvisaLink
     */
    public Commands.Command getCommandInstance() {
		// Create a new command instance based on the command type
		if (isValid()) {
			try {
				return Commands.newCommandInstance(getCommand(), getData());
			} catch (Exception e) {
				UserLog.writeLog("Could not instantiate" + toString(), e);
			}
		}
		return new Commands.InvalidCommand();
    }
    
    /**
     * Obtain the data within the event message
     * @return the data
     */
    public String getData() {
        // For "5000052A" this is "005", with the three-digit command and two-digit checksum cut
        // off. Five or fewer characters means no payload and gives null.
        return data.length() <= 5 ? null : data.substring(3, data.length() - 2);
    }
    
    /** 
     * Get an instance of an Event based on the data received from the EnvisaLink
     */
    public Events.Event getEventInstance() {
    	Events.Event event;
		// Create a new event instance based on the command type
		if (isValid()) {
			event = Events.newEventInstance(getCommand(), getData(), getTime());
		} else {
			// A failed check becomes a BadChecksumEvent carrying the receive time or the stamped
			// time.
			event = new Events.BadChecksumEvent(this);
	   		UserLog.writeWarning("Received: " + this);
	   		event.setTime(timestamp);
		} 
		return event;
    }
    
    /** 
     * Get an instance of an Event based on the data received from the EnvisaLink
     */
    public Events.Event getEventInstance(long time) {
		// Unlike getEventInstance(), no checksum is checked or cut off: this reads content without
		// one, as the security log keeps it. A code alone gives null data, as a received packet does.
		return Events.newEventInstance(getCommand(), data.length() > 3 ? data.substring(3) : null, time);
    }

    public String getRawData() {
    	return rawData;
    }
    
    public long getTime() { return timestamp; }
    
    /**
     * Indicates if the received data is valid, as indicated by its checksum.
     * If invalid, it is likely a corrupted event was received
     */
    public boolean isValid() {
        if(data != null && data.length() >= 2)
            try {
                // Any parse failure counts as invalid rather than throwing. Two characters alone
                // are valid only if they are "00".
                return computeChecksum(data.substring(0, data.length() - 2)) == getChecksum();
            }
            catch (Exception exception) {
                return false;
            }
        return false;
    }
    
    @Override
    public String toString() {
        return rawData + (isValid() ? "" : " - INVALID CHECKSUM");
    }

    private static NumberFormat commandFormat = NumberFormat.getInstance();

    static {
        // Exactly three digits: 5 formats as "005", and any digits above the third are dropped.
        commandFormat.setMinimumIntegerDigits(3);
        commandFormat.setMaximumIntegerDigits(3);
        commandFormat.setMaximumFractionDigits(0);
    }

    /**
     * Formats the specified command for the EnvisaLink
     * @param cmd the command
     * @return the formatted command
     */
    public static String formatCommand(final int cmd) {return commandFormat.format(cmd);}
}
