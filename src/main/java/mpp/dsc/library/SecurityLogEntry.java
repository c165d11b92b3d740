/*
 * Represents one security log line as a timestamp plus a string whose first character marks its
 * kind, followed by the content. Depending on that marker, the content is parsed back into a panel
 * event or command and formatted with partition, zone and user labels, or shown as it stands.
 * Entries round-trip through JSON using the column names as keys.
 */
package mpp.dsc.library;

import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;

import mpp.dsc.Commands;
import mpp.dsc.Commands.Command;
import mpp.dsc.Events.Event;
import mpp.dsc.Packet;
import mpp.dsc.Status;
import mpp.dsc.Status.UserMap;
import mpp.library.Util;

public class SecurityLogEntry
{

	public static enum Columns
	{ 
		DATE, EVENT; 
		/**
		 * Filled on every constructor call with the enum names in declaration order.
		 */
		public static String[] Names;
		}

	public static char		EVENT = '<';
	public static char		COMMAND = '>';
	public static char		OCCURRED = '#';
	public static char		UNKNOWN = '?';
	public long 			date;
	public String 			event;

	public SecurityLogEntry( long date, String event )
	{
		int i = 0;
		Columns.Names = new String[Columns.values().length]; 
		for ( Columns column : Columns.values() )
			Columns.Names[i++] = column.name();
		this.date = date;
		this.event = event;
	}
	
	public static SecurityLogEntry fromJson( JsonObject json )
	{
		// A missing DATE defaults to 0.
		return new SecurityLogEntry( Util.get( json, Columns.DATE.name(), 0L ), Util.get( json, Columns.EVENT.name() ) );
	}
	
	public String formatAsEvent( String[] partitionLabels, String[] zoneLabels, UserMap users )
	{
		return Status.formatEvent( getAsEvent(), partitionLabels, zoneLabels, users );
	}
	
	public String formatAsCommand( String[] partitionLabels, String[] zoneLabels )
	{
		return Status.formatCommand( getAsCommand(), partitionLabels, zoneLabels );
	}
	
	public Command getAsCommand()
	{
		try
		{
			// Any failure while parsing the content yields null instead of an exception.
			return isDscCommand() ? Commands.newCommandInstance( getContent() ) : null;
		}
		catch( Throwable t ){ }
		return null;
	}

	public Event getAsEvent()
	{
		return isDscEvent() ? new Packet( getContent() ).getEventInstance( date ) : null;
	}
	
	public String getContent()
	{
		// Drops the marker character: "<abc" gives "abc", and an empty or null string gives null.
		return (event == null || event.length() == 0)? null : event.substring( 1 ); 
	}
	
	public String getEntryString( String[] partitionLabels, String[] zoneLabels, UserMap users )
	{
		return SimpleDateFormat.getDateTimeInstance().format( date ) + ": " + getLogString( partitionLabels, zoneLabels, users );
	}

	public String getLogString( String[] partitionLabels, String[] zoneLabels, UserMap users )
	{
		if ( isDscEvent() )
		{
			return formatAsEvent( partitionLabels, zoneLabels, users );
		}
		if ( isDscCommand() )
		{
			Command command = getAsCommand();
			// A command that cannot be parsed falls back to the raw string, marker included.
			return (command == null)? event : formatAsCommand( partitionLabels, zoneLabels );
		}
		// Any other marker, such as OCCURRED, shows the content without its marker.
		return getContent();
	}
	
	public char getType()
	{
		// Empty or null strings count as UNKNOWN.
		return (event == null || event.length() == 0)? UNKNOWN : event.charAt(0); 
	}

	public boolean isDscCommand()
	{
		return (getType() == COMMAND);
	}

	public boolean isDscEvent()
	{
		return (getType() == EVENT);
	}

	public JsonObject toJson()
	{
		JsonObject json = new JsonObject();
		json.addProperty( Columns.DATE.name(), date );
		json.addProperty( Columns.EVENT.name(), event );
		return json;
	}
	
	@Override
	public String toString()
	{
		// Shows the raw string with its marker, unlike getEntryString.
		return SimpleDateFormat.getDateTimeInstance().format( date ) + ": " + event;
	}

}
