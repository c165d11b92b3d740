/*
 * Bridges one panel connection to many network clients. The public startServing stores the key
 * pair and connects; once the panel link is up, a plain and a secure listening socket open. Each
 * accepted socket becomes a client in a shared list, and panel events are cached, filtered and
 * copied to every listed client. The client list is changed only by synchronized methods, and
 * loops work on array snapshots taken under that lock. A panel disconnect, a failed listener or
 * any listener ending tears down sockets, clients and the connection together.
 */
package mpp.dsc.library;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.SecretKey;

import mpp.dsc.Commands.Command;
import mpp.dsc.Commands.DumpZoneTimers;
import mpp.dsc.Commands.KeyStrokes;
import mpp.dsc.Commands.SetDateAndTime;
import mpp.dsc.Commands.StatusRequest;
import mpp.dsc.Commands.TimeBroadcastControl;
import mpp.dsc.Connect2DS;
import mpp.dsc.Events;
import mpp.dsc.Events.CommandAcknowledge;
import mpp.dsc.Events.Event;
import mpp.dsc.Events.KeypadLedState;
import mpp.dsc.Events.LogEnd;
import mpp.dsc.Events.LogEvent;
import mpp.dsc.Events.LoginResponse;
import mpp.dsc.Events.PartitionEvent;
import mpp.dsc.Events.SystemError;
import mpp.dsc.Events.ZoneEvent;
import mpp.dsc.Events.ZoneTimerDump;
import mpp.dsc.Status;
import mpp.dsc.Status.LedStatus;
import mpp.dsc.Status.UserMap;
import mpp.dsc.library.FanoutClient.TcpClient;
import mpp.dsc.library.GcmServer.GcmFanoutClient;
import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.UserLog.Type;
import mpp.library.Util;

public abstract class FanoutServer
{
	/**
	 * Set only by the three-argument constructor; the two-argument constructor passes false.
	 */
	boolean			restricted = false;
	private Status			status = new Status();
	private Connect2DS		connection = null;
	/**
	 * Created on the first connect; until then every getter that reads it returns null or an empty
	 * array.
	 */
	private EventCache		eventCache = null;
	private String			LogClass = Util.getLogClass( FanoutServer.class );
	private ArrayList<FanoutClient>		fanoutClients = new ArrayList<FanoutClient>();
	private ArrayList<Server>		servers = new ArrayList<Server>();
	private AbstractSecurityLog		log;
	/**
	 * Runs the post-status command burst and log sends off the calling thread; thread names use
	 * the current target, which reads "Not Connected" while no connection exists.
	 */
	private ExecutorService		executor = Executors.newCachedThreadPool( new ThreadFactory()
	{
		@Override
		public Thread newThread( Runnable r)
		{
			return new Thread( r, LogClass + " Server: " + getTargetName() );
		}
	});
	/**
	 * The plain listener always gets null instead of this key pair; only the secure listener uses
	 * it.
	 */
	private KeyPair		serverKeyPair = null;
	
	protected FanoutServer( String logParent, AbstractSecurityLog securityLog )
	{
		this( logParent, securityLog, false );
	}
	
	public FanoutServer( String logParent, AbstractSecurityLog securityLog, boolean restricted )
	{
		// Replaces the default log tag set at the field, so the parent prefix and the concrete
		// subclass name tag every message.
		LogClass = logParent + getClass().getSimpleName();
		log = securityLog;
		this.restricted = restricted;
	}
	
	abstract public boolean acceptClient( FanoutClient client, String identity, String name, String info );
	
	/**
	 * Runs under the server lock, so onClientsChanged sees the count after the add and is called
	 * while that lock is held.
	 */
	synchronized void addClient( FanoutClient client )
	{
		fanoutClients.add( client );
		onClientsChanged( fanoutClients.size() );
	}
	
	/**
	 * The return value does not depend on isActive, so an accepted event still updates status in
	 * the panel handler even when nothing is sent to clients.
	 */
	private boolean broadcastEvent( Event event )
	{
		// The cache sees every event first, including those rejected below; with no cache,
		// acceptance starts as true.
		boolean eventAccepted = (eventCache == null || eventCache.cacheEvent( event ));
		// Acknowledgements, errors and login responses are never forwarded, whatever the cache
		// decided.
		if ( event == null || event instanceof CommandAcknowledge || event instanceof SystemError || event instanceof LoginResponse )
			eventAccepted = false;
		if ( eventCache != null )
		{
			// Drops events for zones or partitions above the counts the cache reports, e.g. zone 9
			// when the cache reports 8 zones.
			if ( event instanceof ZoneEvent && ((ZoneEvent)event).getZone() > eventCache.getNumberOfZones() )
				eventAccepted = false;
			if ( event instanceof PartitionEvent && ((PartitionEvent)event).getPartition() > eventCache.getNumberOfPartitions() )
				eventAccepted = false;
		}
		if ( eventAccepted && isActive() )
		{
			// Uses a snapshot, so clients added or removed during the loop do not affect this
			// broadcast.
			FanoutClient[] clients = getClients();
			if ( clients.length > 0 )
			{
				Util.Log.i( LogClass, "Broadcasting " + event + " to " + clients.length + " clients..." );		
				for ( FanoutClient client : clients )
					client.send( event );
				Util.Log.i( LogClass, "Broadcasting complete." );
			}
		}
		return eventAccepted;
	}
	
	/**
	 * Unlike disconnectClients, removes every client, push clients included, and disconnects each.
	 */
	public void clearClients()
	{
		FanoutClient[] clients = getClients();
		if ( clients.length > 0 )
		{
			Util.Log.i( LogClass, "Clearing all clients" );
			for ( FanoutClient client : clients )
			{
				removeClient( client );
				client.disconnect();
			}
		}
	}
	
	/**
	 * Creates the connection and event cache only once; later calls reuse them, so labels, users
	 * and version passed then are not applied while a connection exists. If already connected it
	 * replays the connected notifications, otherwise it starts connecting unless an attempt is in
	 * progress.
	 */
	private void connect( String host, int port, final int servicePort, final int secureServicePort, final InetAddress bindAddr, String[] partLabels, String[] zoneLabels, UserMap users, String version )
	{
		if ( connection == null )
		{
			eventCache = new EventCache( partLabels, zoneLabels, users, version );
			connection = new Connect2DS( LogClass, null, null )
			{
				// True from the status request until the follow-up commands are queued, so that
				// burst goes out at most once per connect.
				private boolean		statusing = false;

				@Override
				public void handleConnect( String target )
				{
					// Logging, callbacks and the status request happen only if both listeners
					// opened; on failure startServing has already torn everything down.
					if ( startServing( servicePort, secureServicePort, bindAddr ) )
					{
						log.writeLog( "Connected to " + target );
						UserLog.writeLog( "Connected to " + target );	
						onConnected( target );
						statusing = true;
						send( new StatusRequest() );
						notifyConnected();
					}
				}
	
				@Override
				public void handleDisconnect( Exception e )
				{
					// Cleared first so a pending follow-up task sends nothing; clients and
					// listeners are dropped before the disconnect is reported.
					statusing = false;
					FanoutServer.this.disconnectClients();
					FanoutServer.this.stopServing();
					handleDisconnected( e );
				}
				
				@Override
				public void handleEvent( Event event )
				{
					Util.Log.i( LogClass, event.toString() );
					// The first keypad LED state after the status request shows the panel is
					// answering; the follow-up commands are then sent on the executor thread.
					if ( statusing && (event instanceof KeypadLedState) )
					{
						executor.execute( new Runnable()
						{
							@Override
							public void run()
							{
								// isActive here is the connection's own check that it is still the
								// server's current connection, so a connection replaced or stopped
								// before the task runs sends nothing.
								if ( statusing && isActive() && isConnected() )
								{
									statusing = false;
									send( new SetDateAndTime() );
									send( new TimeBroadcastControl(true) );
									send( new DumpZoneTimers() );
									// This extra keystroke sequence is sent only when the cache
									// holds no chime state yet.
									if ( !hasChimeState() )
										send( new KeyStrokes( 1, "*4*4" ) );
									send( new KeyStrokes( 1, "*2#" ) );

								}
							}
						});
					}
					// Every event is logged and passed to onEvent, but only accepted ones reach
					// the status and onBroadcastEvent.
					if ( log != null )
						log.writeLog( event );
					FanoutServer.this.onEvent(event);
					if ( broadcastEvent( event ) )
					{
						status.processEvent( event );
						onBroadcastEvent( event );
					}
				}

				@Override
				public boolean isAllowRestricted()
				{
					return false;
				}

				@Override
				public boolean handleKeyRelease( String identifier )
				{
					return false;
				}

				@Override
				public void handleSent( Command command )
				{
					if ( log != null )
						log.writeLog( command );
				}

				@Override
				public String handleSupplyPassword()
				{
					return FanoutServer.this.supplyPassword();
				}
				
				private boolean isActive()
				{
					if ( FanoutServer.this.connection == this )
						return true;
					return false;
				}
			};
		}
		if ( connection.isConnected() )
		{
			log.writeLog( "Connected to " + connection.getTargetName() );
			onConnected( connection.getTargetName() );
			notifyConnected();
		}
		else if ( !connection.isConnecting() )
			connection.connect( host, port );
	}

	/**
	 * Push clients are disconnected but kept in the list, so they remain listed across a panel
	 * reconnect; all other clients are removed.
	 */
	private void disconnectClients()
	{
		FanoutClient[] clients = getClients();
		if ( clients.length > 0 )
		{
			Util.Log.i( LogClass, "disconnecting clients" );
			for ( FanoutClient client : clients )
			{
				if ( !(client instanceof GcmFanoutClient) )
					removeClient( client );
				client.disconnect();
			}
		}
	}
	
	/**
	 * Drops clients and closes listeners when the object is garbage collected.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		clearClients();
		stopServing();
		super.finalize();
	}
	
	public Event[] getCachedEvents()
	{
		return (eventCache == null)? new Event[0] : eventCache.getStatusEvents();
	}
	
	public int getClientCount()
	{
		return fanoutClients.size();
	}
	
	public String[] getClientList()
	{
		FanoutClient[] clients = getClients();
		List<String>	clientList = new ArrayList<String>( clients.length );
		for ( FanoutClient client : clients )
			clientList.add( client.toString() );
		return clientList.toArray( new String[0]);
	}
	
	/**
	 * Returns a copy taken under the lock, so callers can loop over it and call removeClient
	 * without concurrent modification of the list.
	 */
	protected synchronized FanoutClient[] getClients()
	{
		return fanoutClients.toArray( new FanoutClient[0] );
	}
	
	/**
	 * Linear scan of a snapshot; a null identity or no match yields null, and with duplicate ids
	 * the first listed wins.
	 */
	public FanoutClient getFanoutClient( String identity )
	{
		if ( identity != null )
		{
			for ( FanoutClient client : getClients() )
			{
				if ( identity.equals( client.getId() ) )
					return client;
			}
		}
		return null;
	}
	
	public Event[] getLabelEvents()
	{
		return (eventCache == null)? new Event[0] : eventCache.getLabelEvents();
	}
	
	/**
	 * A count of 0 means the log's maximum entry count; otherwise entries past count are removed
	 * from the end, e.g. 30 entries with count 10 leave the first 10.
	 */
	List<SecurityLogEntry> getLogForClient( int count )
	{
		List<SecurityLogEntry> log = this.log.getLog( this.log.getMotionZones() );
		int numEntries = (count == 0)? this.log.getMaxEntries() : count;
		while ( log.size() > numEntries )
			log.remove( log.size()-1 );
		return log;
	}
	
	
	public LedStatus[] getPanelLeds()
	{
		return (eventCache == null)? null : eventCache.getPanelLeds();
	}
	
	public String[] getPartitionLabels()
	{
		return (eventCache == null)? null : eventCache.getPartitionLabels();
	}
	
	public Status.UserMap getUserMap()
	{
		return (eventCache == null)? null : eventCache.getUserMap();
	}

	abstract public ClientDefinition getRegisteredClient( String identity );
		
	public Status getStatus()
	{
		return status;
	}
	
	public String getStatusString()
	{
		return (eventCache == null)? null : eventCache.getStatusString();
	}
	
	public JsonObject getStatusToJson()
	{
		return (status == null)? null : status.toJson();
	}
	
	public String getTargetName()
	{
		return (connection != null)? connection.getTargetName() : "Not Connected";
	}
	
	public String[] getZoneLabels()
	{
		return (eventCache == null)? null : eventCache.getZoneLabels();
	}
	
	ZoneTimerDump getZoneRestores()
	{
		return (eventCache == null)? null : eventCache.getZoneRestores();
	}
	
	/**
	 * A null exception means a plain disconnect and is logged as a warning; otherwise the cause
	 * goes into both logs.
	 */
	private void handleDisconnected( Exception e )
	{
		if ( e != null )
		{
			log.writeLog( "Disconnected due to " + e );
			UserLog.writeLog( "Disconnected", e );
		}
		else
		{
			log.writeLog( "Disconnected" );
			UserLog.writeLog( "Disconnected", Type.warning );
		}
		onDisconnected( e );
	}
	
	private boolean hasChimeState()
	{
		if ( eventCache != null && eventCache.hasChimeState() )
			return true;
		return false;
	}
	
	protected abstract boolean isActive();
	
	synchronized boolean isClient( FanoutClient client )
	{
		return fanoutClients.contains( client );
	}

	public boolean isConnected()
	{
		return (connection != null && connection.isConnected());
	}
		
	private void notifyConnected()
	{
		for ( FanoutClient client : getClients() )
			client.notifyConnected();
	}

	abstract public void onBroadcastEvent( Event event );

	abstract public void onClientsChanged( int numberOfClients );

	abstract public void onConnected( String target );

	abstract public void onDisconnected( Exception exception );
	
	abstract public void onEvent( Event event );

	abstract public void onOperatingProperties( String props );
	
	abstract public String onOperatingPropertiesRequest();
	
	/**
	 * Disconnects the client even when it was not listed, and reports the new count while holding
	 * the lock.
	 */
	public synchronized void removeClient( FanoutClient client )
	{
		Util.Log.i( LogClass, "Removing client " + client.getName() );
		fanoutClients.remove( client );
		client.disconnect();
		onClientsChanged( fanoutClients.size() );
	}

	public void sendCommand( Command command )
	{
		if ( connection != null )
			connection.send( command );
	}

	/**
	 * The log is read and trimmed on the caller's thread; formatting and sending happen on the
	 * executor, with labels and users read at that moment. Nothing is sent when there is no
	 * security log.
	 */
	void sendLog( final FanoutClient client, final int maxRecords )
	{
		if ( log != null )
		{
			final List<SecurityLogEntry>	log = getLogForClient( maxRecords );
			executor.execute( new Runnable()
			{
				@Override
				public void run()
				{
					List<Event> events = new ArrayList<Event>();
					for ( SecurityLogEntry entry : log )
						events.add( Events.newEventInstance( LogEvent.class, entry.getEntryString( getPartitionLabels(), getZoneLabels(), getUserMap() ) ) );
					// The LogEnd event closes the batch, and entries plus end marker go to the
					// client in a single send.
					events.add( Events.newEventInstance( LogEnd.class, null ) );
					client.send( events.toArray(new Event[0]) );
				}
			});
		}
	}
		
	/**
	 * Only caches and forwards to clients; status, onEvent, onBroadcastEvent and the security log
	 * are not touched.
	 */
	public void simulateEvent( Event event )
	{
		broadcastEvent( event );
	}
	/**
	 * Opens the plain and the secure listening sockets.
	 * 
	 * @param port the plain port, -1 for none
	 * @param securePort the secure port, -1 for none
	 * @param bindAddr the local address to bind to, or null for any
	 * @return false if a socket could not be opened
	 */
	private synchronized boolean startServing( int port, int securePort, InetAddress bindAddr )
	{
		UserLog.writeLog( "Starting server on port " + port + " secure server on port " + securePort );	
		try
		{
			// A port of -1 skips that listener; with a bind address the backlog is fixed at 50.
			if ( port != -1 )
				startServing( (bindAddr == null)? new ServerSocket( port ) : new ServerSocket( port, 50, bindAddr ), null );
			if ( securePort != -1 )
				startServing( (bindAddr == null)? new ServerSocket( securePort ) : new ServerSocket( securePort, 50, bindAddr ), serverKeyPair );
			return true;
		}
		catch (Exception e)
		{
			// If the secure socket fails after the plain one started, stopServing closes the plain
			// one too and also drops the panel connection.
			clearClients();
			stopServing();
			UserLog.writeLog( "Server terminated on port " + port + " and secure server on port " + securePort, e );
			handleDisconnected( e );
			return false;
		}
	}

	/**
	 * Starts the accept thread before listing the server; both callers hold the server lock.
	 */
	private void startServing( ServerSocket svc, KeyPair serverKeyPair )
	{
		Server server = new Server( svc, serverKeyPair );
		server.start();
		servers.add( server );
	}
	
	public void startServing( String host, int port, int servicePort, int secureServicePort, InetAddress bindAddr, KeyPair ssKeyPair, String[] partLabels, String[] zoneLabels, UserMap users, String version )
	{
		// Stored before connecting so it is in place when handleConnect opens the secure listener.
		this.serverKeyPair = ssKeyPair;
		connect( host,port, servicePort, secureServicePort, bindAddr, partLabels, zoneLabels, users, version );
	}

	/**
	 * Disconnects from the panel and closes all listening sockets.
	 */
	public synchronized void stopServing()
	{
		// The field is cleared before disconnecting, so the old connection's isActive check fails
		// and getTargetName reports not connected; errors closing listeners are ignored.
		Connect2DS connection = this.connection;
		this.connection = null;
		if ( connection != null )
			connection.disconnect();
		for ( Server server : servers )
		{
			try
			{
				if ( server != null )
					server.stop();
			}
			catch ( IOException e ){ }
		}
		servers.clear();
	}
	
	public KeyPair getServerKey()
	{
		return serverKeyPair;
	}
	
	public String getPublicKey()
	{
		return (serverKeyPair == null)? null : Secrets.getKeyString( serverKeyPair.getPublic() );
	}
	
	public String getPrivateKey()
	{
		return (serverKeyPair == null)? null : Secrets.getKeyString( serverKeyPair.getPrivate() );
	}
	
	abstract public String supplyPassword();
	
	/**
	 * Looks up the registered definition and converts its stored key; returns null when the
	 * identity is unknown or the key cannot be converted.
	 */
	SecretKey verifyIdentity( String identity )
	{
		ClientDefinition client = getRegisteredClient( identity );
		if ( client == null )
		{
			Util.Log.i( LogClass, "Verifying client: " + identity + " not found" );
			return null;
		}
		try
		{
			Util.Log.i( LogClass, "Verifying client: " + identity + " Name: " + client.getName() + " was found" );
			return Secrets.getSecretKey( client.getKey() );
		}
		catch ( Exception e )
		{
			Util.Log.e( LogClass, "Error converting key for client " + identity, e );
		}
		return null;
	}
	
	/**
	 * One accept loop per listening socket; its key pair, null for the plain port, goes to every
	 * TcpClient it creates.
	 */
	private class Server implements Runnable
	{
		private ServerSocket	serverSocket;
		private KeyPair			serverKeyPair;
		private boolean			running = true;
		
		public Server( ServerSocket serversocket, KeyPair serverKeyPair )
		{
			this.serverSocket = serversocket;
			this.serverKeyPair = serverKeyPair;
		}

		public void run()
		{
			try
			{
				// isActive is the server's abstract flag; stop() closes the socket, which makes
				// the blocked accept throw and leaves the loop through the catch.
				while ( isActive() && running )
				{
					Util.Log.i( LogClass, "Waiting for incoming connections on " + serverSocket );
					Socket client = serverSocket.accept();
					client.setKeepAlive( true );
					client.setTcpNoDelay( true );
					Util.Log.i( LogClass, "Accepted incoming connection from " + client );
					// Listed before its read thread can handle a command: isClient waits for the lock
					synchronized ( FanoutServer.this )
					{
						addClient( new TcpClient( FanoutServer.this, client, serverKeyPair ) );
					}
				}
			}
			catch (Exception e)
			{
				// Logs termination only while still active, and reports a disconnect only if the
				// panel link is still up.
				if ( isActive() )
					UserLog.writeLog( "FanoutServer terminated", e );
				if ( isConnected() )
					handleDisconnected( e );
			}
			// Any one listener ending drops all non-push clients and stops the other listener and
			// the panel connection as well.
			disconnectClients();
			stopServing();
			UserLog.writeLog( "FanoutServer stopped" );
		}
		
		public void start()
		{
			new Thread( this, LogClass + " Server for " + getTargetName() ).start();
		}

		void stop() throws IOException
		{
			running = false;
			serverSocket.close();
		}
	}

	/**
	 * Label events come first, then the cached status events.
	 */
	public List<Event> getStatusEvents()
	{
		ArrayList<Event>	events = new ArrayList<Event>();
		events.addAll( Arrays.asList( getLabelEvents() ) );
		events.addAll( Arrays.asList( getCachedEvents() ) );
		return events;
	}
}
