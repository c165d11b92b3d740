/*
 * Connects to a target through a FanoutServer, passes the events it reports to a DscEventEngine,
 * and serves clients, keeping every setting in a java.util.prefs node chosen by server name.
 * start() writes a log line, builds a fresh DscEventEngine and calls connect(). connect() creates
 * the FanoutServer once, may create a GcmServer, and hands the blocking startServing call to a
 * three-thread scheduled executor. Callbacks from the FanoutServer flow back into reportConnected,
 * reportDisconnected, the event engine and handleOperatingProperties, which saves values and then
 * restarts. Status text and log changes go to an optional ServerWindow; when there is no window,
 * new log entries are printed to standard output.
 */
package mpp.dsc.server;

import android.util.Emailer;
import android.util.Log;
import android.util.Mailer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.prefs.Preferences;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.dsc.Status;
import mpp.dsc.library.AbstractSecurityLog;
import mpp.dsc.library.ClientDefinition;
import mpp.dsc.library.FanoutClient;
import mpp.dsc.library.FanoutServer;
import mpp.dsc.library.SecurityLogEntry;
import mpp.library.MailAccount;
import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

public class Server
{
	/**
	 * Seconds that onDisconnected waits before the executor runs a reconnect attempt.
	 */
	private static final int RETRY_DELAY = 30; // retry after the disconnection in seconds
	/**
	 * Default returned by getAddress when no address preference is stored.
	 */
	private static final String EnvisalinkAddress = "envisalink";
	/**
	 * Default returned by getPassword and supplyPassword when no password preference is stored.
	 */
	private static final String EnvisalinkPassword = "user";

	/**
	 * Preference keys. Each key string is the constant's name(), and since toString() is not
	 * overridden, the code's mix of name() and toString() reads and writes the same key.
	 */
	public enum Prefs
	{
		password,
		zoneNames,
		partitionNames,
		userNames,
		address,
		securedPort,
		acceptingClients,
		motions,
		securedOnly,
		bindAddr,
		GcmProjectNumber,
		GcmServerApiKey
	}

	/**
	 * In-memory event log kept newest first, at index 0. It notifies the window of each change, or
	 * prints the new entry when there is no window.
	 */
	private class SecurityLog extends AbstractSecurityLog
	{
		/**
		 * Sized for the normal cap, although writeLog lets the list grow to one and a half times
		 * this before trimming.
		 */
		private List<SecurityLogEntry> log = new ArrayList<SecurityLogEntry>(Server.maxLogEntries);

		public SecurityLogEntry get(int index)
		{
			return log.get(index);
		}

		@Override
		public List<SecurityLogEntry> getLog()
		{
			return log;
		}

		@Override
		public int getMaxEntries()
		{
			return Server.maxLogEntries;
		}

		@Override
		public String getMotionZones()
		{
			return getMotions();
		}

		public int size()
		{
			return log.size();
		}

		@Override
		public synchronized void writeLog(long date, String event)
		{
			// Inserting at the front keeps index 0 as the newest entry, which the console print
			// below and getLogEntry(0) rely on.
			log.add(0, new SecurityLogEntry(date, event));
			// Trimming is batched. With maxLogEntries at 1000, nothing is removed until the list
			// passes 1500, so the 1501st entry makes the loop drop the 501 oldest entries from the
			// tail, back to 1000.
			if (log.size() > getMaxEntries() * 1.5)
			{
				while (log.size() > getMaxEntries())
					log.remove(log.size() - 1);
				// Rows vanished from the end, so the window is sent trimmedLog instead of
				// addedLogRecord.
				if (serverWindow != null)
				{
					serverWindow.trimmedLog();
				}
			}
			else
			{
				if (serverWindow != null)
				{
					serverWindow.addedLogRecord();
				}
			}
			if (serverWindow == null)
			{
				// Formats the new entry with the current partition, zone and user labels, which
				// are parsed from preferences on first use.
				System.out.println(log.get(0).getEntryString(getPartitionLabels(), getZoneLabels(), getUserMap()));
			}
		}
	}

	/**
	 * Tag passed to every Util.Log call and to the FanoutServer.
	 */
	private static final String LogClass = "mpp" + Server.class.getSimpleName();

	/**
	 * Static: set by reportDisconnected, cleared by reportConnected, and read by getStatusString.
	 */
	private static Exception lastException;

	public static final String Copyright = "Copyright (c) 2021. Copyright for Acme Widgets, all rights reserved.";
	public static final String ITEM_TYPE_SUBSCRIPTION = "subs";
	private static final int maxLogEntries = 1000;
	/**
	 * Static, so the node chosen by the most recently constructed Server is the one every static
	 * and instance method reads and writes.
	 */
	private static Preferences preferences;

	private static final String EMAIL_ACCOUNT_PREFERENCE = "emailAccount";

	public static void saveMailAccount(MailAccount account)
	{
		// Stores the account as a JSON string under a key outside the Prefs enum; getMailAccount
		// parses it back.
		preferences.put(EMAIL_ACCOUNT_PREFERENCE, account.toJson().toString());
	}

	/**
	 * Retrieve the account, return null if not set
	 * 
	 * @return
	 */
	public static MailAccount getMailAccount()
	{
		String mailAccountString = preferences.get(EMAIL_ACCOUNT_PREFERENCE, null);
		// The saved JSON text is parsed back to an object before MailAccount.fromJson rebuilds the
		// account.
		return mailAccountString == null ? null : MailAccount.fromJson(new JsonParser().parse(mailAccountString)
				.getAsJsonObject());
	}

	/**
	 * Get a mailer based on the mail account information - return null if not set
	 * 
	 * @return
	 */
	public static Mailer getMailer()
	{
		try
		{
			// Any Throwable raised while building the Mailer is logged and turned into a null
			// result instead of propagating.
			return new Mailer(getMailAccount());
		}
		catch (Throwable exc)
		{
			UserLog.writeLog("Cannot load emailer", exc);
			return null;
		}
	}

	private static int getPort(String port)
	{
		// Parses a port typed as text. "8443" gives 8443, while null, blank or non-numeric input
		// such as "abc" or " 8443 " with spaces gives Constants.InactivePort, so setSecuredPort
		// never stores an unparsed value.
		if (port == null || port.trim().length() == 0)
			return Constants.InactivePort;
		try
		{
			return Integer.parseInt(port);
		}
		catch (Throwable t)
		{
			return Constants.InactivePort;
		}
	}

	/**
	 * Respond to an operating property request with the stored DSC and email actions.
	 * 
	 * @return
	 */
	private static String handleOperatingPropertiesRequest()
	{
		// Builds a two-key JSON object from stored preferences; a missing preference becomes a
		// JSON null value.
		JsonObject json = new JsonObject();

		json.addProperty(Commands.OperatingProperties.Properties.dscActions.toString(),
				preferences.get(Commands.OperatingProperties.Properties.dscActions.toString(), null));
		json.addProperty(Commands.OperatingProperties.Properties.emailActions.toString(),
				preferences.get(Commands.OperatingProperties.Properties.emailActions.toString(), null));
		return json.toString();
	}

	/**
	 * return true if emails are enabled
	 * 
	 * @return
	 */
	public static boolean isEmailEnabled()
	{
		// Off unless the preference has been set to true.
		return preferences.getBoolean(Commands.OperatingProperties.Properties.emailsEnabled.toString(), false);
	}

	/**
	 * return true if events are enabled
	 * 
	 * @return
	 */
	public static boolean isEventsEnabled()
	{
		return preferences.getBoolean(Commands.OperatingProperties.Properties.eventsEnabled.toString(), false);
	}

	/**
	 * Start running as a command application
	 * 
	 * @param args
	 */
	public static void main(String[] args)
	{
		Server server = null;
		try
		{
			if (args.length > 0)
			{
				// The first argument overrides the server name, which selects the preferences node
				// in the constructor.
				ServerWindow.serverName = args[0];
			}
			// A null window means console mode: log entries print to standard output and status
			// updates are dropped.
			server = new Server(ServerWindow.serverName, null);
			server.start();
			// The main thread parks on the server's monitor. wait is looped because it can return
			// spuriously, so only an exception, such as an interruption, leaves the loop and lets
			// finally stop the server.
			synchronized (server)
			{
				while (true)
					server.wait();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.err);
		}
		finally
		{
			if (server != null)
			{
				server.stop();
			}
		}
	}

	public static void setEmailEnabled(boolean enabled)
	{
		preferences.putBoolean(Commands.OperatingProperties.Properties.emailsEnabled.toString(), enabled);
		// Besides persisting the flag, this switches Emailer itself, so the change takes effect
		// without a restart.
		Emailer.setEnabled(enabled);
	}

	public static void setEventsEnabled(boolean enabled)
	{
		preferences.putBoolean(Commands.OperatingProperties.Properties.eventsEnabled.toString(), enabled);
	}

	/**
	 * Set the debugging trace to enabled or disabled
	 * 
	 * @param logging
	 *            true to enable, false to turn off
	 */
	public static void startDebugging(boolean logging)
	{
		// Enabling lowers the logger to FINEST and installs the default handler; disabling raises
		// the level to WARNING but leaves any installed handler in place.
		if (logging)
		{
			Log.logger.setLevel(Level.FINEST);
			Util.Log.debug = true;
			Log.setDefaultHandler();
		}
		else
		{
			Log.logger.setLevel(Level.WARNING);
			Util.Log.debug = false;
		}
	}

	/**
	 * Shared by the GcmServer connect task, the startServing task and the delayed reconnects
	 * scheduled in onDisconnected.
	 */
	private ScheduledExecutorService executor = Executors.newScheduledThreadPool(3);

	/**
	 * Replaced on each start and set to null by stop; the reconnect task checks it for null to
	 * tell that the server was stopped.
	 */
	private DscEventEngine eventEngine;

	private FanoutServer fanoutServer = null;
	private ServerWindow serverWindow;
	private String serverStatus = null;
	private String webServerStatus = null;
	private String gcmServerStatus = null;
	private SecurityLog securityLog = new SecurityLog();

	private GcmServer gcmServer = null;

	// Note: the partition labels and user map are cached and cleared on each connect
	private String[] partitionLabels;
	/**
	 * Built lazily from the userNames preference by getUserMap.
	 */
	private Status.UserMap userMap;

	/**
	 * Every Server shares the static preferences field, so constructing a second instance
	 * redirects the first to the new node.
	 */
	public Server(String serverName, ServerWindow serverWindow)
	{
		this.serverWindow = serverWindow;
		Server.preferences = serverName == null ? Preferences.userNodeForPackage(this.getClass()) : Preferences
				.userNodeForPackage(this.getClass()).node(
				serverName);
	}

	/**
	 * Read-modify-write of the stored client JSON. saveRegisteredClients then also refreshes the
	 * window's secured list.
	 */
	public void addRegisteredClient(String id, String clientKey, String clientLabel)
	{
		ClientDefinition definition = new ClientDefinition(id, clientKey, clientLabel, System.currentTimeMillis());
		ClientDefinition.Definitions definitions = getRegisteredClients();
		definitions.addClient(definition);
		saveRegisteredClients(definitions);
	}

	public void changePartitions(String partitions)
	{
		// Saving alone is not enough: start() reaches connect(), which clears the cached labels so
		// they are reparsed from the new value.
		preferences.put(Prefs.partitionNames.name(), partitions);
		start();
	}

	public void changeUserNames(String userNames)
	{
		preferences.put(Prefs.userNames.name(), userNames);
		start();
	}

	public void changeZones(String zones)
	{
		preferences.put(Prefs.zoneNames.name(), zones);
		start();
	}

	private void connect()
	{
		// Clearing these caches forces the label getters to reparse preferences on their next
		// call, which picks up edits made by changeZones and its siblings.
		partitionLabels = null;
		zoneLabels = null;
		userMap = null;
		// Built once and reused on later connect calls until disconnect sets the field to null.
		if (fanoutServer == null)
		{
			fanoutServer = new FanoutServer(LogClass, securityLog, true)
			{
				@Override
				public boolean acceptClient(FanoutClient fanoutClient, String identity, String clientKey,
						String address)
				{
					// Registration needs both the accepting flag and a window to show the request
					// to; otherwise the client is refused.
					if (!isAcceptingClients() || serverWindow == null)
						return false;
					if (fanoutClient == null)
					{
						// When no client object was supplied, it is looked up on the server by
						// identity.
						fanoutClient = fanoutServer.getFanoutClient(identity);
					}
					serverWindow.handleRegistrationRequest(fanoutClient, identity, clientKey, address);
					return true;
				}

				@Override
				public ClientDefinition getRegisteredClient(String identity)
				{
					return Server.this.getRegisteredClient(identity);
				}

				@Override
				public boolean isActive()
				{
					// Compares with the live field, so once disconnect clears or replaces it, this
					// instance reports itself inactive.
					return Server.this.fanoutServer == this;
				}

				@Override
				public void onBroadcastEvent(Events.Event event)
				{
				}

				@Override
				public void onClientsChanged(int count)
				{
					Server.this.reportClientsChanged();
				}

				@Override
				public void onConnected(String targetName)
				{
					Server.this.reportConnected(targetName);
				}

				@Override
				public void onDisconnected(Exception exception)
				{
					// Only a disconnect that carries an exception is reported and followed by a
					// retry.
					if (exception == null)
					{
						return;
					}
					Server.this.reportDisconnected(exception);
					Util.Log.i(LogClass, "Disconnected, retry in 30s...");
					Server.this.executor.schedule(new Runnable()
					{
						@Override
						public void run()
						{
							// The retry is skipped if a connection came up during the 30 second
							// wait, or if the server was stopped meanwhile.
							if (!isConnected() && eventEngine != null)
							{
								Server.this.connect();
							}
						}
					}, RETRY_DELAY, TimeUnit.SECONDS);
				}

				@Override
				public void onEvent(Events.Event event)
				{
					Server.this.eventEngine.handleDscEvent(event);
				}

				@Override
				public void onOperatingProperties(String jsonValue)
				{
					Server.this.handleOperatingProperties(jsonValue);
				}

				@Override
				public String onOperatingPropertiesRequest()
				{
					return Server.handleOperatingPropertiesRequest();
				}

				@Override
				public String supplyPassword()
				{
					// Reads the stored password on each request, so a change made by setPassword
					// applies to the next login.
					return preferences.get(Prefs.password.name(), EnvisalinkPassword);
				}
			};
		}
		final String gcmServerApiKey = getGcmServerApiKey();
		// Created only when an API key is stored and no GcmServer exists yet; stop() sets the
		// field to null, so the next start builds a new one.
		if (gcmServerApiKey != null && gcmServer == null)
		{
			gcmServer = new GcmServer(fanoutServer)
			{
				@Override
				public void handleStatus(String status)
				{
					// Every status change is logged, written to the security log and shown in the
					// combined status line.
					Util.Log.w(LogClass, "GCM Status " + status);
					securityLog.writeLog("GCM Status: " + status);
					gcmServerStatus = status;
					setStatus();
				}
			};

			// Runs on the executor so connect() returns without waiting. A failure is recorded in
			// the status line and the security log instead of stopping startup.
			executor.execute(new Runnable()
			{
				public void run()
				{
					try
					{
						gcmServerStatus = null;
						gcmServer.connect(getGcmProjectNumber(), gcmServerApiKey);
					}
					catch (Exception exc)
					{
						gcmServerStatus = "GCM Error: " + exc.toString();
						securityLog.writeLog("GCM Error: " + exc.toString());
						setStatus();
						Util.Log.e(LogClass, "Error starting GCM", exc);
					}
				}
			});
		}
		// startServing runs on an executor thread. If the server is already connected, the
		// connection is only reported again.
		if (!fanoutServer.isConnected())
		{
			executor.execute(new Runnable()
			{
				public void run()
				{
					int securedPort = getPort(Prefs.securedPort);
					KeyPair keyPair = null;
					// A key pair is made only when a secured port is configured; if generation
					// fails, the secured port is disabled and serving continues on the other
					// ports.
					if (securedPort != Constants.InactivePort)
					{
						try
						{
							keyPair = Secrets.generateKeyPair();
						}
						catch (Exception exc)
						{
							Util.Log.e(LogClass, "Error allocating key", exc);
							securedPort = Constants.InactivePort;
						}
					}
					// A null bind address is passed straight through when none is stored. An
					// unresolvable one throws UnknownHostException, which is caught below and
					// logged, and serving does not start.
					String bindAddr = getBindAddr();
					try
					{
						// In secured-only mode the unsecured port is passed as InactivePort.
						fanoutServer.startServing(getAddress(),
								Constants.EnvisalinkPort,
								isSecuredOnly() ? Constants.InactivePort : Constants.UnsecuredPort,
								securedPort,
								bindAddr == null ? null : InetAddress.getByName(bindAddr),
								keyPair,
								getPartitionLabels(),
								getZoneLabels(),
								getUserMap(),
								getName());
					}
					catch (UnknownHostException exc)
					{
						Util.Log.e(LogClass, "Failed to start DscServer", exc);
					}
				}
			});
		}
		else
		{
			// Reporting again refreshes the status line and notifies the new event engine that
			// start() just created.
			reportConnected(fanoutServer.getTargetName());
		}
	}

	private void disconnect()
	{
		// The field is cleared before stopServing, so isActive returns false for the stopping
		// instance and a later connect builds a fresh server.
		FanoutServer fs = fanoutServer;
		fanoutServer = null;
		if (fs != null)
			fs.stopServing();
		// A null exception yields the plain "Disconnected" status and clears lastException.
		reportDisconnected(null);
	}

	/**
	 * @return the address
	 */
	public String getAddress()
	{
		return preferences.get(Prefs.address.toString(), EnvisalinkAddress);
	}

	public String getBindAddr()
	{
		return preferences.get(Prefs.bindAddr.toString(), null);
	}

	/**
	 * Get count of the number of clients
	 * 
	 * @return
	 */
	public int getClientCount()
	{
		return fanoutServer == null ? 0 : fanoutServer.getClientCount();
	}

	/**
	 * Get the list of clients
	 * 
	 * @return
	 */
	public String[] getClients()
	{
		return fanoutServer == null ? new String[0] : fanoutServer.getClientList();
	}

	/**
	 * The GCM project number
	 * 
	 * @return
	 */
	public long getGcmProjectNumber()
	{
		// Returns 0 when no project number has been stored.
		return getPreferences().getLong(Prefs.GcmProjectNumber.toString(), 0L);
	}

	public String getGcmServerApiKey()
	{
		return getPreferences().get(Prefs.GcmServerApiKey.toString(), null);
	}

	/**
	 * Get the local host address
	 * 
	 * @return
	 * @throws Exception
	 */
	public String getHostAddress() throws Exception
	{
		return InetAddress.getLocalHost().getHostAddress();
	}

	/**
	 * Get the last exception
	 * 
	 * @return Last exception or null if none
	 */
	public Exception getLastException()
	{
		return lastException;
	}

	public SecurityLogEntry getLogEntry(int index)
	{
		// An index at or beyond the size gives null; a negative index still throws from the list.
		return index < securityLog.size() ? securityLog.get(index) : null;
	}

	/**
	 * Get number of messages in the log
	 * 
	 * @return
	 */
	public int getLogSize()
	{
		return securityLog.size();
	}

	/**
	 * get the motion zone
	 * 
	 * @return
	 */
	public String getMotions()
	{
		return preferences.get(Prefs.motions.name(), "");
	}

	/**
	 * Get an identification string
	 * 
	 * @return
	 */
	public String getName()
	{
		// If the local address cannot be resolved, the name is just NAME and VERSION, without the
		// " @ address" suffix.
		String hostAddress = "";
		try
		{
			hostAddress = " @ " + getHostAddress();
		}
		catch (Exception exc)
		{
		}
		return Constants.NAME + " " + Constants.VERSION + hostAddress;
	}

	/**
	 * Get the partition label array
	 * 
	 * @return the partition label array
	 */
	public String[] getPartitionLabels()
	{
		if (partitionLabels == null)
		{
			// Cached until connect() clears it, so preference edits take effect only after a
			// restart.
			partitionLabels = Status.getPartitionNames(getPartitionNames());
		}
		return partitionLabels;
	}

	/**
	 * Get the user map
	 * 
	 * @return the user map
	 */
	public Status.UserMap getUserMap()
	{
		if (userMap == null)
		{
			userMap = Status.createUserMap(getUserNames());
		}
		return userMap;
	}

	/**
	 * Get the user names
	 * 
	 * @return
	 */
	public String getUserNames()
	{
		return preferences.get(Prefs.userNames.name(), "");
	}

	/**
	 * Get the partition names
	 * 
	 * @return
	 */
	public String getPartitionNames()
	{
		return preferences.get(Prefs.partitionNames.name(), "");
	}

	/**
	 * @return the password
	 */
	public String getPassword()
	{
		return preferences.get(Prefs.password.name(), EnvisalinkPassword);
	}

	/**
	 * Get an integer value
	 * 
	 * @param key
	 * @return the value or -1
	 */
	public int getPort(Prefs key)
	{
		// Returns Constants.InactivePort when the key is absent; the value is stored as an int by
		// setSecuredPort.
		return preferences.getInt(key.name(), Constants.InactivePort);
	}

	/**
	 * Get an integer value or a blank String if value is -1
	 * 
	 * @param key
	 * @return the value or ""
	 */
	private String getPortString(Prefs key)
	{
		int result = getPort(key);
		// The inactive marker is shown as an empty string, which setSecuredPort maps back to
		// InactivePort.
		return result == Constants.InactivePort ? "" : String.valueOf(result);
	}

	public Preferences getPreferences()
	{
		return preferences;
	}

	/**
	 * Find the client definition for a client
	 * 
	 * @param targetId
	 * @return the client definition for the target
	 */
	public ClientDefinition getRegisteredClient(String targetId)
	{
		ClientDefinition.Definitions definitions = getRegisteredClients();
		return definitions.getClient(targetId);
	}

	/**
	 * Get the registered client definitions
	 * 
	 * @return the client definitions
	 */
	public ClientDefinition.Definitions getRegisteredClients()
	{
		// Client definitions are kept as one JSON string; fromJson receives null when nothing has
		// been stored yet.
		return ClientDefinition.Definitions.fromJson(preferences.get(ClientDefinition.Data.REGISTERED_CLIENTS.name(),
				null));
	}

	/**
	 * Get the secured clients as an array
	 * 
	 * @return
	 */
	public ClientDefinition[] getSecuredClients()
	{
		return getRegisteredClients().getClients();
	}

	/**
	 * @return the securedPort
	 */
	public String getSecuredPort()
	{
		return this.getPortString(Prefs.securedPort);
	}

	/**
	 * Get a setting
	 * 
	 * @param name
	 * @return the setting
	 */
	public String getSetting(String name)
	{
		return preferences.get(name, null);
	}

	/**
	 * Get the status of the server as a multi line String or null if no status
	 * 
	 * @return the status string
	 */
	public String getStatusString()
	{
		// Each part begins with a newline, so a non-null result starts with a line break; null is
		// returned only when there is neither an exception nor a FanoutServer.
		StringBuilder result = new StringBuilder();
		if (this.getLastException() != null)
			result.append("\nDscConnection: " + this.getLastException());
		if (this.fanoutServer != null)
		{
			result.append('\n');
			result.append(this.fanoutServer.getStatusString());
		}
		return result.length() == 0 ? null : result.toString();
	}

	public String getSubject(Events.Event event)
	{
		// Uses the same cached labels as log entries, so the subject names zones, partitions and
		// users the same way.
		return Status.formatEvent(event, getPartitionLabels(), getZoneLabels(), getUserMap());
	}

	public String getTargetName()
	{
		return fanoutServer == null ? "Not Connected" : fanoutServer.getTargetName();
	}

	/**
	 * Cached zone labels, cleared by connect() and rebuilt on demand.
	 */
	private String[] zoneLabels = null;

	public String[] getZoneLabels()
	{
		if (zoneLabels == null)
		{
			zoneLabels = Status.getZoneNames(getZoneNames());
		}
		return zoneLabels;
	}

	/**
	 * Get the zone names
	 * 
	 * @return
	 */
	public String getZoneNames()
	{
		return preferences.get(Prefs.zoneNames.name(), ",,,,,,,");
	}

	/**
	 * Handle a request to set the operating properties, then restart.
	 * 
	 * @param jsonValue
	 */
	private void handleOperatingProperties(String jsonValue)
	{
		// A value that is not a JSON object makes getAsJsonObject throw before anything is stored.
		JsonObject json = new JsonParser().parse(jsonValue).getAsJsonObject();

		for (Map.Entry<String, JsonElement> entry : json.entrySet())
		{
			String key = entry.getKey();
			JsonElement value = entry.getValue();
			// Only keys matching a Commands.OperatingProperties.Properties constant are stored;
			// any other key is logged and skipped.
			if (!isOperatingProperty(key))
			{
				Util.Log.w(LogClass, "Ignoring unknown operating property " + key);
				continue;
			}
			// Arrays, objects and JSON null are skipped silently; each primitive is saved with a
			// matching type.
			if (value.isJsonPrimitive())
			{
				JsonPrimitive p = value.getAsJsonPrimitive();
				// For example, {"emailsEnabled": true} is stored with putBoolean and read back by
				// isEmailEnabled; numbers go through putLong, and all other primitives are stored
				// as strings.
				if (p.isNumber())
					preferences.putLong(key, p.getAsLong());
				else if (p.isBoolean())
					preferences.putBoolean(key, p.getAsBoolean());
				else
					preferences.put(key, p.getAsString());
			}
		}
		// Restarts so the new settings reach a freshly built event engine and connection.
		start();
	}

	private static boolean isOperatingProperty(String key)
	{
		// Linear scan over the enum's toString() values; a null key matches nothing.
		for (Commands.OperatingProperties.Properties property : Commands.OperatingProperties.Properties.values())
		{
			if (property.toString().equals(key))
				return true;
		}
		return false;
	}

	public boolean isAcceptingClients()
	{
		return preferences.getBoolean(Prefs.acceptingClients.toString(), false);
	}

	/**
	 * @return the isConnected
	 */
	public boolean isConnected()
	{
		if (fanoutServer == null || !fanoutServer.isConnected())
			return false;
		return true;
	}

	public boolean isSecuredOnly()
	{
		return preferences.getBoolean(Prefs.securedOnly.toString(), false);
	}

	public void putSetting(String name, String value)
	{
		preferences.put(name, value);
	}

	protected void removeClient(FanoutClient fanoutClient)
	{
		if (fanoutServer != null)
			fanoutServer.removeClient(fanoutClient);

	}

	/**
	 * Removes the client by id only, then rewrites the stored list and refreshes the window.
	 */
	public void removeRegisteredClient(ClientDefinition definition)
	{
		ClientDefinition.Definitions definitions = getRegisteredClients();
		definitions.removeClient(definition.getId());
		saveRegisteredClients(definitions);
	}

	private void reportClientsChanged()
	{
		// Sends the whole current list, or an empty one once the FanoutServer is gone.
		if (serverWindow != null)
			serverWindow.setClientList(fanoutServer == null ? new String[0] : fanoutServer.getClientList());
	}

	private void reportConnected(String targetName)
	{
		// Clears the last error and builds the status from the FanoutServer's current target name.
		Server.lastException = null;
		serverStatus = "Connected to " + getTargetName();
		setStatus();
		eventEngine.handleConnected();
	}

	private void reportDisconnected(Exception exception)
	{
		// A null exception marks a requested stop; a non-null one is logged and included in the
		// status text.
		Server.lastException = exception;
		if (exception == null)
		{
			serverStatus = "Disconnected";
		}
		else
		{
			Util.Log.e(LogClass, "disconnected due to: " + exception);
			serverStatus = "Disconnected: " + exception.toString();
		}
		setStatus();
		if (eventEngine != null)
		{
			// The engine receives the exception text, or null when the disconnect was requested.
			eventEngine.handleDisconnected(exception == null ? null : exception.toString());
		}
	}

	/**
	 * Save the security log to a file
	 * 
	 * @param selectedFile
	 * @throws IOException
	 *             if the file write fails
	 */
	public void saveSecurityLog(File selectedFile) throws IOException
	{
		// The header names the configured address, and the records follow in list order, newest
		// first.
		PrintWriter out = new PrintWriter(new FileWriter(selectedFile));
		out.println(Constants.NAME + " " + Constants.VERSION + " @ " + getAddress());
		out.println();
		out.println("Log");
		out.println("===");
		// writeLog holds the same lock, so the list does not change while it is printed
		synchronized (securityLog)
		{
			for (SecurityLogEntry entry : securityLog.getLog())
				out.println(entry.getEntryString(getPartitionLabels(), getZoneLabels(), getUserMap()));
			out.println(securityLog.getLog().size() + " records");
		}
		out.close();
	}

	public void saveRegisteredClients(ClientDefinition.Definitions definitions)
	{
		// Saves the clients as JSON, then refreshes the window's secured list from the saved data.
		preferences.put(ClientDefinition.Data.REGISTERED_CLIENTS.name(), definitions.toJson().toString());
		if (serverWindow != null)
		{
			serverWindow.setSecuredList(getSecuredClients());
		}
	}

	public void send(Commands.Command command)
	{
		if (fanoutServer != null)
			fanoutServer.sendCommand(command);

	}

	public void setAcceptingClients(boolean selected)
	{
		preferences.putBoolean(Prefs.acceptingClients.toString(), selected);
	}

	/**
	 * @param address
	 *            the address to set
	 */
	public void setAddress(String address)
	{
		preferences.put(Prefs.address.name(), address);
	}

	/**
	 * Set the binding interface address for sockets
	 * 
	 * @param address
	 *            the address, or null or blank to clear it
	 */
	public void setBindAddr(String address)
	{
		// Blank input removes the key, so getBindAddr returns null and no bind address is passed
		// to startServing.
		if (address == null || address.trim().length() == 0)
			preferences.remove(Prefs.bindAddr.name());
		else
			preferences.put(Prefs.bindAddr.name(), address.trim());
	}

	public void setGcmProjectNumber(long value)
	{
		getPreferences().putLong(Prefs.GcmProjectNumber.toString(), value);
	}

	public void setGcmServerApiKey(String key)
	{
		// For example, " abc " is stored as "abc", while null or "   " removes the key, which
		// stops connect() from creating a GcmServer.
		key = key == null ? null : key.trim().length() > 0 ? key.trim() : null;
		if (key == null)
			getPreferences().remove(Prefs.GcmServerApiKey.toString());
		else
			getPreferences().put(Prefs.GcmServerApiKey.toString(), key);
	}

	/**
	 * set the motion zones
	 * 
	 * @param text
	 *            the motion zones
	 */
	public void setMotions(String text)
	{
		preferences.put(Prefs.motions.name(), text);
	}

	/**
	 * Set the password to use in authenticating
	 * 
	 * @param password
	 */
	public void setPassword(char[] password)
	{
		// The char array is turned into a String so it can be stored.
		preferences.put(Prefs.password.name(), String.valueOf(password));
	}

	public void setSecuredOnly(boolean selected)
	{
		preferences.putBoolean(Prefs.securedOnly.toString(), selected);
	}

	/**
	 * @param port
	 *            the securedPort to set
	 */
	public void setSecuredPort(String port)
	{
		// Text that does not parse is stored as InactivePort, which turns the secured port off on
		// the next connect.
		preferences.putInt(Prefs.securedPort.name(), getPort(port));
	}

	private void setStatus()
	{
		// Starts with serverStatus, or "Not Running" when none, and appends the web and GcmServer
		// parts only when they are set.
		StringBuilder status = new StringBuilder("Envisalink: ");
		status.append(serverStatus == null ? "Not Running" : serverStatus);
		if (webServerStatus != null)
		{
			status.append(" WebServer: ");
			status.append(webServerStatus);
		}
		if (gcmServerStatus != null)
		{
			status.append(" GCMServer: ");
			status.append(gcmServerStatus);
		}
		if (serverWindow != null)
		{
			serverWindow.setStatus(status.toString());
		}
	}

	/**
	 * Simulate an event
	 * 
	 * @param event
	 */
	protected void simulateEvent(Events.Event event)
	{
		if (fanoutServer != null)
			fanoutServer.simulateEvent(event);
	}

	/**
	 * Start running
	 */
	public void start()
	{
		// An existing connection is stopped first, so restarting always leads to a fresh connect.
		if (isConnected())
		{
			stop();
		}
		securityLog.writeLog(getName() + " starting...");
		// The engine is built before connect() because FanoutServer callbacks and reportConnected
		// call into it.
		eventEngine = new DscEventEngine(this);
		if (serverWindow != null)
		{
			// The window's email and action lists are refreshed from the new engine.
			serverWindow.setEmailList(eventEngine.getEmailerActions());
			serverWindow.setActionList(eventEngine.getDscActions());
		}
		connect();
	}

	/**
	 * Stop running - note this can be started again
	 */
	public void stop()
	{
		// Disconnects before clearing eventEngine, so reportDisconnected can still notify it; the
		// null value then stops any pending reconnect task from running.
		securityLog.writeLog("DscServer stopping...");
		disconnect();
		if (eventEngine != null)
			eventEngine.stop();
		eventEngine = null;
		if (gcmServer != null)
			gcmServer.disconnect();
		// Cleared so the next connect() creates a new GcmServer instead of reusing the
		// disconnected one.
		gcmServer = null;
	}

	/**
	 * Save the runtime log to a file
	 * 
	 * @param selectedFile
	 * @param log
	 * @throws IOException
	 *             if the file write fails
	 */
	public void saveRuntimeLog(File selectedFile, UserLog.LogRecord[] log) throws IOException
	{
		PrintWriter out = new PrintWriter(new FileWriter(selectedFile));
		out.println(Constants.NAME + " " + Constants.VERSION + " @ " + getAddress());
		out.println();
		out.println("Log");
		out.println("===");
		// Writes the array in reverse order: given records a, b, c, it prints c, b, a.
		for (int i = 0; i < log.length; i++)
		{
			out.println(log[log.length - i - 1].toString());
		}
		out.println(log.length + " records");
		out.close();
	}
}
