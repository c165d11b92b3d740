/*
 * Holds zone and partition label arrays plus a user map, updates them in place from label
 * broadcasts and replays them as label events. Numbers 1 to 64 address zones and 101 to 108
 * address partitions, each also limited by the array length.
 */
package mpp.dsc.library;

import java.util.ArrayList;
import java.util.List;

import mpp.dsc.Events.BroadcastLabels;
import mpp.dsc.Events.Event;
import mpp.dsc.Status;
import mpp.dsc.Status.UserMap;

public class LabelCache
{
	private String[]		zoneLabels;
	private String[]		partitionLabels;
	private Status.UserMap	userMap;
	
	public LabelCache( String[] partitionLabels, String[] zoneLabels, UserMap users )
	{
		this.partitionLabels = partitionLabels;
		this.zoneLabels = zoneLabels;
		this.userMap = users;
	}
	
	public boolean cacheLabel( BroadcastLabels event )
	{
		boolean eventAccepted = false;
		int n = event.getBroadcastLabelNumber();
		// Example: number 103 writes partitionLabels[2]; numbers 70 or 109 are rejected whatever
		// the array sizes.
		if ( n > 0 && n < 65 && n-1 < zoneLabels.length )
		{
			eventAccepted = true;
			zoneLabels[n-1] = event.getBroadcastLabel();
		}
		else if ( n > 100 && n < 109 && n-101 < partitionLabels.length )
		{
			eventAccepted = true;
			partitionLabels[n-101] = event.getBroadcastLabel();
		}
		return eventAccepted;
	}
	
	public Event[] getLabelEvents()
	{
		// Rebuilds events with the same numbering cacheLabel accepts, skipping empty slots.
		List<Event> labels = new ArrayList<Event>();
		for ( int i = 0; i < zoneLabels.length; i++ )
		{
			if ( zoneLabels[i] != null )
				labels.add( BroadcastLabels.createInstance( i+1, zoneLabels[i] ) );
		}
		for ( int i = 0; i < partitionLabels.length; i++ )
			if ( partitionLabels[i] != null )
				labels.add( BroadcastLabels.createInstance( i+101, partitionLabels[i] ) );
		return labels.toArray( new Event[labels.size()]);
	}
	/**
	 * Returns the live array that cacheLabel writes into, not a copy.
	 */
	public String[] getPartitionLabels()
	{
		return partitionLabels;
	}
	public String getZoneLabel( int zone )
	{
		// Converts the 1-based zone to an index; past the array end it falls back to a generated
		// name, e.g. zone 70 with 64 labels gives "Zone 70".
		zone--;
		return (zone < zoneLabels.length)? zoneLabels[zone] : "Zone " + (zone+1);
	}

	public Status.UserMap getUserMap()
	{
		return userMap;
	}

	public String[] getZoneLabels()
	{
		return zoneLabels;
	}
}
