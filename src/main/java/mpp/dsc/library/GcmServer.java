/*
 * Connects a Google Cloud Messaging (CCS) channel to a FanoutServer so that mobile devices act as
 * fanout clients. Upstream device messages enter through handleUpstreamMessage. Their credentials
 * are decrypted with this server's private key and checked against the fanout server's registered
 * clients, each mapped to a GcmFanoutClient. Replies and pushed events are wrapped by sendMessage
 * and handed to the subclass's doSend, and subclasses supply the transport through the abstract
 * do* methods. connect(projectNumber, key) must come first: while projectNumber is 0, connect()
 * and reconnect() do nothing, and disconnect() sets it back to 0. One scheduled executor thread
 * runs the ping watchdog, the reconnect backoff and device commands.
 */
package mpp.dsc.library;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.Key;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

public abstract class GcmServer {
	static public final String INVALID_REGISTRATION = "Invalid registration";
	/**
	 * Sent as the exception reason when a device asks for status or sends a command while the
	 * fanout server is not connected.
	 */
	static public final String NOT_CONNECTED = "Envisalink not connected";

	static protected final String GCM_SERVER = "gcm.googleapis.com";
	static protected final int GCM_PORT = 5235;
	static protected final String GCM_ELEMENT_NAME = "gcm";
	static protected final String GCM_NAMESPACE = "google:mobile:data";

	/**
	 * Each constant's toString() is its exact name, which is used as a JSON field name or value in
	 * the outer GCM message envelope.
	 */
	public static enum GcmMessage {
		// Required Fields
		category, // Package category for the sender/receiver application
		type,
		from, // a registration ID
		message_id,

		control_type, // CONNECTION_DRAINING
		data, // structure defined by GcmData

		message_type, // used to distinguish ack

		// Optional fields
		delay_while_idle, // Boolean
		time_to_live,
		collapse_key,

		to,
		ack,
		error_description,
		error,

		// Registration failed
		DEVICE_UNREGISTERED,

		total_deleted,

		// Multicast result
		send_event,
		sent,

		// Event type
		event
	};

	/**
	 * Names of the keys used inside the data payload of messages exchanged with devices.
	 */
	public static enum GcmData {
		REQUEST,
		RESPONSE,
		EVENT,

		total,
		key,
		count,
		log,

		serverKey,
		clientName,
		clientKey,
		time,
		authentication,

		events,
		event,

		reason,

		command,

		serverName,

		panelLeds,

		zoneStates,
		zoneRestores,

		currentEvent,
		connected
	};

	/**
	 * Matched with valueOf against the REQUEST field, so an unknown name throws
	 * IllegalArgumentException, which handleUpstreamMessage turns into an error response.
	 */
	public static enum GcmRequest {
		getStatus,
		sendCommand,
		exception,
		fetchLog,
		register,
		getServerKey,
		ping
	};

	/**
	 * 30 minutes in milliseconds; a credential whose embedded time is older than this is rejected.
	 */
	static private final long CREDENTIALS_TIME_TO_LIVE = 1800000;

	/**
	 * Static, so the counter is shared by every instance and message ids stay distinct within the
	 * process.
	 */
	static private final AtomicInteger msgId = new AtomicInteger();
	public static final String LogClass = Util.getLogClass(GcmServer.class);

	/**
	 * Values placed in the EVENT field of messages pushed to devices.
	 */
	public static enum GcmEvent {
		connected,
		disconnected,
		event,
		status
	};

	// Intervals
	static private int PingTimer = 30;
	static private int ConnectionCheck = 30;
	static private TimeUnit ConnectionUnit = TimeUnit.SECONDS;

	/**
	 * A random prefix taken once per class load, so ids look like "s-<uuid>-1", "s-<uuid>-2" and
	 * do not repeat across restarts.
	 */
	private static final String MessageId = "s-" + UUID.randomUUID().toString();

	private static String getNextMessageId() {
		return MessageId + "-" + msgId.incrementAndGet();
	}

	/**
	 * Set by a CONNECTION_DRAINING control message and cleared only by connect(); while it is
	 * true, sendMessage sends nothing and starts a reconnect.
	 */
	private volatile boolean connectionDraining = false;

	/**
	 * Zero means not configured; connect() returns at once and reconnect() does nothing.
	 */
	private long projectNumber;
	private String serverApiKey = null;

	/**
	 * A single thread, so watchdog pings, reconnect attempts and device commands run one at a
	 * time, and a slow command delays the next ping.
	 */
	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Lets only one reconnect chain run at a time; it is cleared only after a connect succeeds.
	 */
	private AtomicBoolean reconnecting = new AtomicBoolean(false);
	/**
	 * Identifies the live watchdog; a running watchdog stops rescheduling itself once this field
	 * points elsewhere or is null.
	 */
	private Runnable watchdog = null;

	private FanoutServer fanoutServer = null;

	/**
	 * The public half is handed to devices and the private half decrypts their credentials; it
	 * stays null if generation fails, since the constructor only logs the failure.
	 */
	private KeyPair serverKey = null;

	public GcmServer(FanoutServer fanoutServer) {
		this.fanoutServer = fanoutServer;
		try {
			serverKey = Secrets.generateKeyPair();
		}
		catch (Exception exc) {
			UserLog.writeException("Error generating keypair", exc);
		}
	}

	/**
	 * Opens the transport, then installs a fresh watchdog that pings every 30 seconds; any older
	 * watchdog sees it was replaced and stops on its next run.
	 */
	public void connect() throws Exception {
		if (projectNumber == 0)
			return;
		UserLog.writeLog("Connecting " + projectNumber);
		connectionDraining = false;
		doConnect(projectNumber, serverApiKey);
		UserLog.writeLog("GCM Connect complete to " + projectNumber);

		watchdog = new Runnable() {
			@Override
			public void run() {
				if (watchdog == this) {
					try {
						if (!doPingServer())
							throw new Exception("pingServer failed");

						// Rescheduled only after a successful ping, so each live watchdog has
						// exactly one pending check.
						executor.schedule(this, ConnectionCheck, ConnectionUnit);
					}
					catch (Throwable exc) {
						UserLog.writeWarning("Ping - not connected", exc);
						// The watchdog is not rescheduled here; a successful connect() from the
						// reconnect chain installs a new one.
						reconnect();
					}
				}
			}
		};
		executor.schedule(watchdog, ConnectionCheck, ConnectionUnit);
	}

	/**
	 * disconnect() zeroes projectNumber and clears the watchdog first, then the new settings are
	 * stored and doConfigure runs before connecting.
	 */
	public void connect(long projectNumber, String serverApiKey) throws Exception {
		if (isConnected())
			disconnect();
		this.projectNumber = projectNumber;
		this.serverApiKey = serverApiKey;

		doConfigure(PingTimer);
		connect();
	}

	/**
	 * Builds {"message_type":"ack","to":...,"message_id":...} as a JSON string.
	 */
	protected String createJsonAck(String to, String messageId) {
		JsonObject message = new JsonObject();
		try {
			message.addProperty(GcmMessage.message_type.toString(), GcmMessage.ack.toString());
			message.addProperty(GcmMessage.to.toString(), to);
			message.addProperty(GcmMessage.message_id.toString(), messageId);
		}
		catch (Exception exc) {
			UserLog.writeException("Error creating ack to " + to + " message_id " + messageId, exc);
		}
		return message.toString();
	}

	/**
	 * The finally block clears projectNumber and the watchdog even if doDisconnect throws, so no
	 * reconnect or ping continues afterwards.
	 */
	public void disconnect() {
		try {
			UserLog.writeLog(LogClass, "Disconnecting " + projectNumber);
			doDisconnect();
		}
		catch (Exception exc) {
			UserLog.writeException("Disconnect failed", exc);
		}
		finally {
			projectNumber = 0;
			watchdog = null;
		}
	}

	protected abstract void doConfigure(int pingTimer);

	protected abstract void doConnect(long projectNumber, String serverApiKey) throws Exception;

	protected abstract void doDisconnect() throws Exception;

	protected abstract boolean doPingServer() throws Exception;

	protected abstract void doSend(String jsonRequest) throws Exception;

	/**
	 * A null gcmId never matches, so the result is null.
	 */
	private GcmFanoutClient getClientByGcmId(String gcmId) {
		for (FanoutClient client : fanoutServer.getClients())
			if (client instanceof GcmFanoutClient)
				if (gcmId != null && gcmId.equals(client.getId()))
					return (GcmFanoutClient) client;
		return null;
	}

	private GcmFanoutClient getClientByName(String identity) {
		for (FanoutClient client : fanoutServer.getClients())
			if (client instanceof GcmFanoutClient)
				if (client.getName().equals(identity))
					return (GcmFanoutClient) client;
		return null;
	}

	/**
	 * The credential decrypts to JSON holding clientName, clientKey and time in milliseconds. The
	 * name must be registered, the key must equal the registered key, and the time must be recent;
	 * for example, time 1,000,000 is rejected once the clock passes 2,800,000.
	 */
	private ClientDefinition getClientDefinition(String authentication) throws Exception {
		// Get clientName from parsing authentication
		JsonObject json = new JsonParser().parse(Secrets.decrypt(authentication, serverKey.getPrivate()))
				.getAsJsonObject();
		String identity = json.get(GcmData.clientName.toString()).getAsString();

		ClientDefinition clientDefinition = fanoutServer.getRegisteredClient(identity);
		if (clientDefinition == null)
			throw new Exception("Client " + identity + " is not registered");

		long time = json.get(GcmData.time.toString()).getAsLong();
		boolean authenticated = clientDefinition.getKey().equals(json.get(GcmData.clientKey.toString()).getAsString());
		if (!authenticated)
			throw new Exception("Not authorized");
		if (time + CREDENTIALS_TIME_TO_LIVE < System.currentTimeMillis())
			throw new Exception("Authorization expired, try again");
		return clientDefinition;
	}

	/**
	 * Authentication is always checked, but a client is looked up or created only when gcmId is
	 * given; otherwise null is returned.
	 */
	private GcmFanoutClient getGcmFanoutClient(String authentication, String gcmId) throws Exception {
		if (authentication == null)
			throw new Exception("missing authentication");

		ClientDefinition clientDefinition = getClientDefinition(authentication);

		GcmFanoutClient result = null;
		String identity = clientDefinition.getName();
		if (gcmId != null) {
			// Reusing the client found by name keeps its event counter while updating its
			// registration id.
			result = getClientByName(identity);
			if (result == null) {
				// did not find one by name, create a new one
				result = new GcmFanoutClient(fanoutServer, identity, gcmId);
				fanoutServer.addClient(result);
			}
			else {
				result.setId(gcmId);
			}
			// The client's secret key comes from the registered definition and encrypts everything
			// sent to this device.
			result.clientKey = Secrets.getSecretKey(clientDefinition.getKey());
		}

		return result;
	}

	protected long getProjectNumber() {
		return projectNumber;
	}

	protected void handleAckReceipt(JsonObject jsonObject) {
		Util.Log.v(LogClass, "handleAck:\n" + jsonObject.toString());
	}

	/**
	 * Only CONNECTION_DRAINING is acted on; it blocks further sends until the next connect().
	 */
	protected void handleControlMessage(JsonObject jsonObject) {
		Util.Log.i(LogClass, "handleControlMessage:\n" + jsonObject.toString());
		String controlType = Util.get(jsonObject, GcmMessage.control_type.toString());
		if ("CONNECTION_DRAINING".equals(controlType)) {
			connectionDraining = true;
		}
		else
			UserLog.writeError("Unrecognized control type. This could happen if new features are added to the CCS protocol: "
					+ controlType);
	}

	/**
	 * Only DEVICE_UNREGISTERED is handled: clearing the id stops transmit() pushing to that
	 * device, but the client stays in the fanout server.
	 */
	protected void handleNackReceipt(JsonObject jsonObject) {
		Util.Log.v(LogClass, "handleNackReceipt\n" + jsonObject.toString());
		String gcmId = Util.get(jsonObject, GcmMessage.from.toString());
		String error = Util.get(jsonObject, GcmMessage.error.toString());
		if (GcmMessage.DEVICE_UNREGISTERED.toString().equals(error)) {
			GcmFanoutClient client = getClientByGcmId(gcmId);
			UserLog.writeLog(gcmId + " is no longer registered via GCM, removing " + client);
			if (client != null)
				// remove gcmId
				client.setId(null);
		}
	}

	/**
	 * The envelope fields are read before the try block, so a message missing category, from,
	 * data, message_id or REQUEST throws to the caller instead of producing an error response.
	 */
	protected void handleUpstreamMessage(JsonObject jsonObject) {
		Util.Log.v(LogClass, "Received Message:\n" + jsonObject.toString());

		String category = jsonObject.get(GcmMessage.category.toString()).getAsString();
		String gcmId = jsonObject.get(GcmMessage.from.toString()).getAsString();

		JsonObject payload = jsonObject.get(GcmMessage.data.toString()).getAsJsonObject();
		String messageId = jsonObject.get(GcmMessage.message_id.toString()).getAsString();

		String request = payload.get(GcmData.REQUEST.toString()).getAsString();
		String authentication = Util.get(payload, GcmData.authentication.toString(), (String) null);

		// The reply echoes category, message_id and the request name so the device can match it to
		// its request.
		JsonObject responsePayload = new JsonObject();
		try {
			responsePayload.addProperty(GcmMessage.category.toString(), category);
			responsePayload.addProperty(GcmMessage.message_id.toString(), messageId);
			responsePayload.addProperty(GcmData.RESPONSE.toString(), request);
			// create responsePayload
			switch (GcmRequest.valueOf(request)) {
			case getStatus:
				// TODO: authenticate gcmdId<->authentication
				GcmFanoutClient client = getGcmFanoutClient(authentication, gcmId);
				// Label events come first, then cached events; sendEvents encrypts and splits them
				// into chunks.
				if (fanoutServer.isConnected()) {
					// get all the current data for the client
					ArrayList<Events.Event> events = new ArrayList<Events.Event>();
					events.addAll(Arrays.asList(fanoutServer.getLabelEvents()));
					events.addAll(Arrays.asList(fanoutServer.getCachedEvents()));
					responsePayload.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
					sendEvents(gcmId, responsePayload, events, client.clientKey);
				}
				else
					sendErrorResponse(gcmId, NOT_CONNECTED, responsePayload);
				break;

			case sendCommand:
				// TODO: authenticate gcmdId<->authentication
				client = getGcmFanoutClient(authentication, gcmId);
				if (fanoutServer.isConnected()) {
					// extract command
					String commandString = Secrets.decrypt(Util.get(payload, GcmData.command.toString()),
							client.clientKey);
					if (commandString != null) {
						final Commands.Command command = Commands.newCommandInstance(commandString);
						final GcmFanoutClient fanoutClient = client;
						executor.execute(new Runnable() {
							@Override
							public void run() {
								fanoutClient.handleCommand(command);
							}
						});
					}
					responsePayload.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
					sendResponse(gcmId, responsePayload);
				}
				else
					sendErrorResponse(gcmId, NOT_CONNECTED, responsePayload);
				break;

			case exception:
				throw new Exception("Unused request type " + request);

			case fetchLog:
				// TODO: authenticate gcmdId<->authentication
				client = getGcmFanoutClient(authentication, gcmId);
				ArrayList<String> logs = new ArrayList<String>();
				// Each log entry is rendered to a string with the partition labels, zone labels
				// and user map.
				for (SecurityLogEntry e : fanoutServer.getLogForClient(0))
					logs.add(e.getEntryString(fanoutServer.getPartitionLabels(), fanoutServer.getZoneLabels(),
							fanoutServer.getUserMap()));

				responsePayload.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
				sendResponse(gcmId, responsePayload, GcmData.log, logs, client.clientKey);
				break;

			// The decrypted credential supplies the name and key. If acceptClient accepts them,
			// every existing client with that name is removed, so the next authenticated request
			// creates a fresh GcmFanoutClient. The reply carries the public key and the project
			// number as serverName.
			case register:
				// validate clientName & clientKey
				// Decode registration
				JsonObject json = new JsonParser().parse(Secrets.decrypt(authentication, serverKey.getPrivate())).getAsJsonObject();
				String clientKey = json.get(GcmData.clientKey.toString()).getAsString();
				String identity = json.get(GcmData.clientName.toString()).getAsString();
				if (identity == null || identity.trim().length() == 0 || clientKey == null
						|| clientKey.trim().length() == 0)
					sendErrorResponse(gcmId, "Invalid registration request", responsePayload);
				else if (fanoutServer.acceptClient(null, identity, clientKey, identity)) {
					// clear existing clients with this name
					for (FanoutClient c : fanoutServer.getClients())
						if (identity.equals(c.getName()))
							fanoutServer.removeClient(c);
					responsePayload.addProperty(GcmData.serverKey.toString(),
							Secrets.getKeyString(serverKey.getPublic()));
					responsePayload.addProperty(GcmData.serverName.toString(), String.valueOf(getProjectNumber()));
					// send back server keys
					sendResponse(gcmId, responsePayload);
				}
				else
					sendErrorResponse(gcmId, "Server registration is disabled", responsePayload);
				break;

			// The only request here that needs no credential; it hands out the public key.
			case getServerKey:
				responsePayload.addProperty(GcmData.serverKey.toString(), Secrets.getKeyString(serverKey.getPublic()));
				responsePayload.addProperty(GcmData.serverName.toString(), String.valueOf(getProjectNumber()));
				sendResponse(gcmId, responsePayload);
				break;

			case ping:
				client = getGcmFanoutClient(authentication, gcmId);
				responsePayload.addProperty(GcmData.serverKey.toString(), Secrets.getKeyString(serverKey.getPublic()));
				responsePayload.addProperty(GcmData.serverName.toString(), String.valueOf(getProjectNumber()));
				responsePayload.addProperty(GcmData.currentEvent.toString(), client.getEventNumber());
				// The connection state is sent as the string "true" or "false".
				responsePayload.addProperty(GcmData.connected.toString(), String.valueOf(fanoutServer.isConnected()));
				sendResponse(gcmId, responsePayload);
				break;

			default:
				UserLog.writeError("Unknown GCM request " + request);
			}
		}
		catch (BadPaddingException exc) {
			sendErrorResponse(gcmId, "Invalid registration", responsePayload);
		}
		catch (Exception exc) {
			sendErrorResponse(gcmId, exc.toString(), responsePayload);
		}

	}

	public abstract boolean isAuthenticated();

	public abstract boolean isConnected();

	/**
	 * Does nothing if no project is configured or a reconnect chain is already running; otherwise
	 * the first attempt starts asynchronously with a 1000 ms delay.
	 */
	protected void reconnect() {
		if (projectNumber > 0)
			if (reconnecting.compareAndSet(false, true)) {
				UserLog.writeLog("GCM Reconnecting...");
				executor.execute(new Runnable() {
					@Override
					public void run() {
						reconnect(1000);
					}
				});
			}
	}

	/**
	 * Closes the transport, then tries connect() after retryTimer ms. Each failure doubles the
	 * wait (1000, 2000, 4000, … 256000), and 512000 is capped to 300000, which then repeats until
	 * a connect succeeds.
	 */
	private void reconnect(final int retryTimer) {
		// close it down
		try {
			doDisconnect();
		}
		catch (Exception exc) {
			UserLog.writeLog("GCM Disconnect error", exc);
		}

		// retry with wait
		UserLog.writeLog("GCM Connect in " + retryTimer + "ms");
		executor.schedule(new Runnable() {
			@Override
			public void run() {
				try {
					connect();
					reconnecting.set(false);
				}
				catch (Throwable exc) {
					UserLog.writeWarning("GCM Could not reconnect", exc);
					// double the wait, capped at 5 minutes
					int nextRetry = retryTimer + retryTimer;
					nextRetry = Math.min(nextRetry, 300000);
					reconnect(nextRetry);
				}
			}
		}, retryTimer, TimeUnit.MILLISECONDS);
	}

	/**
	 * Connection notices set no collapse key or time to live and are not delayed while the device
	 * is idle.
	 */
	private void sendConnected(String to) {
		JsonObject eventPayload = new JsonObject();
		eventPayload.addProperty(GcmData.EVENT.toString(), GcmEvent.connected.toString());
		sendMessage(to, eventPayload, null, null, false);
	}

	private void sendDisconnected(String to, String reason) {
		JsonObject eventPayload = new JsonObject();
		eventPayload.addProperty(GcmData.EVENT.toString(), GcmEvent.disconnected.toString());
		if (reason != null)
			eventPayload.addProperty(GcmData.reason.toString(), reason);
		sendMessage(to, eventPayload, null, null, false);
	}

	/**
	 * Overwrites RESPONSE with "exception" and puts the reason under the exception key; the echoed
	 * category and message_id are kept.
	 */
	private void sendErrorResponse(String from, String reason, JsonObject responsePayload) {
		responsePayload.addProperty(GcmMessage.type.toString(), GcmData.RESPONSE.toString());
		responsePayload.addProperty(GcmData.RESPONSE.toString(), GcmRequest.exception.toString());
		responsePayload.addProperty(GcmRequest.exception.toString(), reason);
		sendResponse(from, responsePayload);
	}

	/**
	 * Alarms are sent without time_to_live and are not delayed while idle. Other events get
	 * time_to_live 0 and delay_while_idle true. Send failures are only logged.
	 */
	private void sendEvent(String to, Events.Event event, Key clientKey, int eventNumber) {
		JsonObject eventPayload = new JsonObject();
		try {
			eventPayload.addProperty(GcmData.EVENT.toString(), GcmEvent.event.toString());
			String encrypted = Secrets.encrypt(event.getContent(), clientKey);
			eventPayload.addProperty(GcmData.event.toString(), encrypted);
			eventPayload.addProperty(GcmData.currentEvent.toString(), eventNumber);
			sendMessage(to, eventPayload, null, event.isAlarm() ? null : 0L, !event.isAlarm());
		}
		catch (Exception exc) {
			UserLog.writeException("GCM Could not send " + eventPayload, exc);
		}
	}

	/**
	 * Null events are skipped; the remaining contents are encrypted later in sendResponse.
	 */
	private void sendEvents(String from, JsonObject responsePayload, List<Events.Event> events, Key clientKey) {
		// add each event
		ArrayList<String> values = new ArrayList<String>();
		for (Events.Event event : events)
			if (event != null)
				values.add(event.getContent());
		sendResponse(from, responsePayload, GcmData.events, values, clientKey);
	}

	/**
	 * Sends a message to a GCM registration id (device).
	 * 
	 * @param to
	 *            GCM registration id.
	 * @param payload
	 *            message data.
	 * @param collapseKey
	 *            if given, only the last message with given key will be sent to the device if the device is idle.
	 * @param timeToLive
	 *            expiration of the message.
	 * @param delayWhileIdle
	 *            if true, message will be sent only when device gets online.
	 */
	public void sendMessage(String to, JsonObject payload, String collapseKey, Long timeToLive, Boolean delayWhileIdle) {
		// Sends only when connected and not draining; while draining it logs and starts a
		// reconnect, and when closed it only logs.
		if (isConnected()) {
			if (!connectionDraining) {
				JsonObject message = new JsonObject();
				try {
					message.addProperty(GcmMessage.to.toString(), to);
					if (collapseKey != null) {
						message.addProperty(GcmMessage.collapse_key.toString(), collapseKey);
					}
					if (timeToLive != null) {
						message.addProperty(GcmMessage.time_to_live.toString(), timeToLive);
					}
					// delay_while_idle is written only when true; false and null both omit it.
					if (delayWhileIdle != null && delayWhileIdle) {
						message.addProperty(GcmMessage.delay_while_idle.toString(), delayWhileIdle);
					}
					message.addProperty(GcmMessage.message_id.toString(), getNextMessageId());
					message.add(GcmMessage.data.toString(), payload);
					Util.Log.v(LogClass, "sendMessage:\n" + message.toString());

					doSend(message.toString());
				}
				catch (Exception exc) {
					UserLog.writeWarning("Could not send to " + to + " " + Util.get(message,
							GcmMessage.message_id.toString()), exc);
					// A failed send is not retried; the message is dropped and a reconnect begins.
					reconnect();
				}
			}
			else {
				UserLog.writeLog("Could not send " + payload.toString() + " to " + to,
						"GCM connection is draining");
				reconnect();
			}
		}
		else
			UserLog.writeLog("Could not send " + payload.toString() + " to " + to, "GCM connection is closed");
	}

	/**
	 * Plain responses use time_to_live 0 and no idle delay.
	 */
	private void sendResponse(String from, JsonObject responsePayload) {
		sendMessage(from, responsePayload, null, 0L, false);
	}

	/**
	 * Each value is encrypted on its own, then the values are packed into JSON arrays of at most
	 * 3072 characters. Each array goes out as a separate response with count (1-based), total and
	 * key. The same responsePayload object is reused, so each send overwrites these fields. With
	 * no values, one response with an empty array is sent.
	 */
	private void sendResponse(String from, JsonObject responsePayload, GcmData key, ArrayList<String> values,
			Key clientKey) {
		// Encrypt contents
		final int MAX_LENGTH = 3072;
		try {
			// add each event
			if (values.size() == 0) {
				JsonArray none = new JsonArray();
				responsePayload.add(key.toString(), none);
				sendResponse(from, responsePayload);
			}
			else {
				ArrayList<String> encrypted = new ArrayList<String>();
				for (String s : values)
					encrypted.add(Secrets.encrypt(s, clientKey));

				// determine how many blocks of content are needed
				ArrayList<JsonArray> chunks = new ArrayList<JsonArray>();
				while (encrypted.size() > 0) {
					// add up to the max
					JsonArray candidate = new JsonArray();
					int count = 0;
					// Items are added until the array text reaches the limit or the items run out.
					// For example, at 3000 characters, adding a 200-character item gives 3200, so
					// that item is removed and waits for the next chunk.
					while (candidate.toString().length() < MAX_LENGTH && count < encrypted.size())
						candidate.add(encrypted.get(count++));
					// the entry that passed the limit waits for the next chunk
					if (candidate.toString().length() > MAX_LENGTH)
						candidate.remove(--count);

					// if zero, then this one message is too large
					if (count == 0) {
						UserLog.writeError("GCM Event too large, could not send " + values);
						return;
					}
					// save it
					JsonArray chunk = new JsonArray();
					// The candidate holds the first count items, so they are taken from the front
					// of the queue in order.
					for (int i = 0; i < candidate.size(); i++)
						// remove and add to chunk
						chunk.add(encrypted.remove(0));
					chunks.add(chunk);
				}
				// send all the chunks
				int chunk = 0;
				for (JsonArray part : chunks) {
					responsePayload.add(key.toString(), part);
					responsePayload.addProperty(GcmData.count.toString(), ++chunk);
					responsePayload.addProperty(GcmData.total.toString(), chunks.size());
					responsePayload.addProperty(GcmData.key.toString(), key.toString());
					sendResponse(from, responsePayload);
				}
			}
		}
		catch (Exception exc) {
			UserLog.writeException("Could not send " + responsePayload, exc);
		}
	}

	/**
	 * A device as seen by the fanout server. It carries the device's registration id, and
	 * eventNumber counts the events pushed to it, reported to the device as currentEvent.
	 */
	protected class GcmFanoutClient extends FanoutClient {
		private String gcmId;
		private final AtomicInteger eventNumber = new AtomicInteger();

		public GcmFanoutClient(FanoutServer fanoutServer, String name, String gcmId) {
			super(fanoutServer, name, GcmServer.this.serverKey);
			this.gcmId = gcmId;
		}

		@Override
		protected void doDisconnect() {
			sendDisconnected(gcmId, null);
		}

		public final int getEventNumber() {
			return eventNumber.get();
		}

		@Override
		protected String getId() {
			return gcmId;
		}

		@Override
		protected void handleClientKey(String key) {

		}

		@Override
		protected void handleLogin(Commands.NetworkLogin login) {

		}

		@Override
		protected boolean isConnected() {
			// Counts as connected while any GCM client with the same name is listed in the fanout
			// server.
			if (getClientByName(getName()) != null)
				return true;
			else
				return false;
		}

		@Override
		protected void notifyConnected() {
			sendConnected(gcmId);
		}

		public void setId(String gcmId) {
			this.gcmId = gcmId;
		}

		@Override
		public String toString() {
			return "GCM: " + getName();
		}

		@Override
		protected void transmit(Events.Event event) {
			// Time broadcasts are dropped and do not advance the event counter.
			if (event instanceof Events.TimeBroadcast)
				// time broadcasts are not sent
				return;

			if (gcmId != null) {
				// only send when registered with GCM
				int eventNumber = this.eventNumber.incrementAndGet();
				sendEvent(gcmId, event, clientKey, eventNumber);
			}
		}
	}

}
