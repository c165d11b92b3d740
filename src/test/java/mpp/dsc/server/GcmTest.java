/*
 * Runs stubs/GcmService.java as a separate Java process on a free port and drives one Server
 * configured for GCM against it. Lines the process prints are queued in serviceOutput, and each
 * JSON line written to its input becomes an upstream message from PHONE. The process, panel,
 * server and registered client "phone" are built once for the class, so the @Order values matter:
 * later tests inherit the event count, the cached server key, the nack and the panel drop of
 * earlier ones. request matches each response by the message_id it generated, and authenticated
 * adds a token encrypted with the server's public key.
 */
package mpp.dsc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.crypto.SecretKey;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import mpp.library.Secrets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * GcmServer as Server creates it, against the GCM service stand-in (stubs/GcmService.java) run as
 * its README command runs it, with upstream requests typed on its standard input.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GcmTest
{
	static final String PHONE = "phone-gcm-1";

	Process service;
	PrintStream serviceInput;
	final BlockingQueue<String> serviceOutput = new LinkedBlockingQueue<String>();
	FakePanel panel;
	Server server;
	SecretKey clientKey;
	PublicKey serverKey;
	/**
	 * Counts upstream requests to make their ids unique; the first is m1.
	 */
	int messages;

	@BeforeAll
	void start() throws Exception
	{
		int port = FakePanel.freePort();
		// Starts the java launcher of the running JVM on the source file, passing the port and the
		// trust store property; merged error output lands in serviceOutput too.
		service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GcmService.java",
				String.valueOf(port), System.getProperty("javax.net.ssl.trustStore")).redirectErrorStream(true).start();
		serviceInput = new PrintStream(service.getOutputStream(), true);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(service.getInputStream())))
			{
				for (String line; (line = in.readLine()) != null;)
					serviceOutput.add(line);
			}
			catch (Exception exc)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		// Waits up to 60 s for the process's startup line before anything connects to it.
		assertNotNull(awaitLine("GCM service stand-in on", 60));
		// Both properties are set before the Server below is created, pointing its GCM connection
		// at the local process.
		System.setProperty("gcm.server", "127.0.0.1");
		System.setProperty("gcm.port", String.valueOf(port));

		panel = new FakePanel();
		Preferences prefs = FakePanel.settings("GcmTest");
		// getServerKey answers this project number as the server name.
		prefs.putLong("GcmProjectNumber", 123456789L);
		prefs.put("GcmServerApiKey", "api-key");
		server = new Server("GcmTest", null);
		clientKey = SecureClient.newKey();
		// Registers clientName "phone" with the AES key that both the authentication tokens and
		// decrypted use.
		server.addRegisteredClient("phone", Secrets.getKeyString(clientKey), "phone");
		server.start();
		assertNotNull(panel.await("001", 15));
		// Sign-in shows on the service's output first; the server's own log may lag, so it is
		// polled for up to 10 s.
		assertNotNull(awaitLine("Signed in", 30));
		for (int i = 0; i < 100 && !logged("GCM Status: Authenticated"); i++)
			Thread.sleep(100);
		assertTrue(logged("GCM Status: Authenticated"));
	}

	@AfterAll
	void stop() throws Exception
	{
		server.stop();
		panel.close();
		service.destroy();
	}

	boolean logged(String text)
	{
		// An entry counts when either its toString or its getEntryString form contains the text.
		for (int i = 0; i < server.getLogSize(); i++)
			if (server.getLogEntry(i).toString().contains(text) || server.getLogEntry(i).getEntryString(null, null, null).contains(text))
				return true;
		return false;
	}

	String awaitLine(String prefix, int seconds) throws InterruptedException
	{
		return FakePanel.await(serviceOutput, prefix, seconds);
	}

	/** The data of the next downstream message that passes the test. */
	JsonObject downstream(Predicate<JsonObject> test) throws InterruptedException
	{
		String line;
		// Each wait lasts up to 10 s and skips non-downstream lines; downstream messages without
		// data or failing the test are dropped too, so an unrelated push can be consumed here.
		while ((line = awaitLine("GCM downstream: ", 10)) != null)
		{
			JsonObject message = JsonParser.parseString(line.substring("GCM downstream: ".length())).getAsJsonObject();
			if (message.has("data") && test.test(message.getAsJsonObject("data")))
				return message.getAsJsonObject("data");
		}
		throw new AssertionError("no such downstream message");
	}

	/** Sends a phone's request and returns the data of its response. */
	JsonObject request(String request, JsonObject data) throws InterruptedException
	{
		String id = "m" + ++messages;
		data.addProperty("REQUEST", request);
		JsonObject message = new JsonObject();
		message.addProperty("category", "mpp.dsckeypad");
		message.addProperty("from", PHONE);
		message.addProperty("message_id", id);
		message.add("data", data);
		serviceInput.println(message);
		// The response is identified by carrying the same message_id in its data.
		return downstream(d -> id.equals(d.has("message_id") ? d.get("message_id").getAsString() : null));
	}

	String authentication(SecretKey key, long time) throws Exception
	{
		// Fetches the server's public key once and caches it for every later token.
		if (serverKey == null)
			serverKey = Secrets.getPublicKey(request("getServerKey", new JsonObject()).get("serverKey").getAsString());
		JsonObject json = new JsonObject();
		json.addProperty("clientName", "phone");
		json.addProperty("clientKey", Secrets.getKeyString(key));
		json.addProperty("time", time);
		// The token is the client name, key and time as JSON, encrypted with the server's public
		// key; taking the time as a parameter lets the expiry case backdate it.
		return Secrets.encrypt(json.toString(), serverKey);
	}

	JsonObject authenticated(String request, JsonObject data) throws Exception
	{
		data.addProperty("authentication", authentication(clientKey, System.currentTimeMillis()));
		return request(request, data);
	}

	List<String> decrypted(JsonArray values) throws Exception
	{
		List<String> result = new ArrayList<String>();
		for (JsonElement value : values)
			result.add(Secrets.decrypt(value.getAsString(), clientKey));
		return result;
	}

	@Test
	@Order(1)
	void getServerKeyAnswersTheKeyAndName() throws Exception
	{
		JsonObject answer = request("getServerKey", new JsonObject());
		assertEquals("123456789", answer.get("serverName").getAsString());
		assertNotNull(Secrets.getPublicKey(answer.get("serverKey").getAsString()));
	}

	@Test
	@Order(2)
	void registerIsRefusedWithoutAWindow() throws Exception
	{
		JsonObject data = new JsonObject();
		data.addProperty("authentication", authentication(SecureClient.newKey(), System.currentTimeMillis()));
		JsonObject answer = request("register", data);
		assertEquals("Server registration is disabled", answer.get("exception").getAsString());
	}

	@Test
	@Order(3)
	void pingAnswersTheKeyTheEventNumberAndTheLink() throws Exception
	{
		JsonObject answer = authenticated("ping", new JsonObject());
		assertEquals("true", answer.get("connected").getAsString());
		// Zero because no panel event has been pushed yet; the push test runs later and expects 1.
		assertEquals(0, answer.get("currentEvent").getAsInt());
		assertEquals(serverKey, Secrets.getPublicKey(answer.get("serverKey").getAsString()));
	}

	@Test
	@Order(4)
	void getStatusAnswersLabelsAndEventsEncryptedInChunks() throws Exception
	{
		JsonObject answer = authenticated("getStatus", new JsonObject());
		// The answer is the first chunk, and total - 1 more arrive as separate downstream
		// messages; for example, a total of 3 means two more with a count field.
		assertEquals(1, answer.get("count").getAsInt());
		assertEquals("events", answer.get("key").getAsString());
		List<String> events = decrypted(answer.getAsJsonArray("events"));
		List<JsonObject> chunks = new ArrayList<JsonObject>();
		for (int i = 1; i < answer.get("total").getAsInt(); i++)
		{
			JsonObject chunk = downstream(d -> d.has("count"));
			chunks.add(chunk);
			events.addAll(decrypted(chunk.getAsJsonArray("events")));
		}
		assertTrue(events.contains("570001Zone 1                          "), events.toString());
	}

	@Test
	@Order(5)
	void eventsArePushedEncryptedAndNumbered() throws Exception
	{
		// A 550 time broadcast comes first; currentEvent 1 shows that only the zone event was
		// numbered and pushed.
		panel.send("5501200121726");
		panel.send("609001");
		JsonObject pushed = downstream(d -> "event".equals(d.has("EVENT") ? d.get("EVENT").getAsString() : null));
		assertEquals("609001", Secrets.decrypt(pushed.get("event").getAsString(), clientKey));
		assertEquals(1, pushed.get("currentEvent").getAsInt(), "time broadcasts are not sent");
	}

	@Test
	@Order(6)
	void sendCommandReachesThePanelAndFetchLogAnswersTheLog() throws Exception
	{
		JsonObject data = new JsonObject();
		// The command travels encrypted with the client's AES key; the panel must receive it in
		// plain text.
		data.addProperty("command", Secrets.encrypt("0711*1", clientKey));
		assertEquals("sendCommand", authenticated("sendCommand", data).get("RESPONSE").getAsString());
		assertEquals("0711*1", panel.await("071", 5));

		JsonObject log = authenticated("fetchLog", new JsonObject());
		assertTrue(decrypted(log.getAsJsonArray("log")).stream().anyMatch(l -> l.contains("Connected to 127.0.0.2:4025")));
	}

	@Test
	@Order(7)
	void badAuthenticationAndUnknownRequestsAnswerExceptions() throws Exception
	{
		JsonObject expired = new JsonObject();
		// A token backdated 31 minutes, one with a fresh unregistered key, and one encrypted for
		// an unrelated key pair each yield a different exception text; an unknown request name
		// yields an IllegalArgumentException.
		expired.addProperty("authentication", authentication(clientKey, System.currentTimeMillis() - 31 * 60 * 1000));
		assertEquals("java.lang.Exception: Authorization expired, try again", request("ping", expired).get("exception").getAsString());
		JsonObject wrongKey = new JsonObject();
		wrongKey.addProperty("authentication", authentication(SecureClient.newKey(), System.currentTimeMillis()));
		assertEquals("java.lang.Exception: Not authorized", request("ping", wrongKey).get("exception").getAsString());
		JsonObject garbled = new JsonObject();
		garbled.addProperty("authentication", Secrets.encrypt("{}", Secrets.generateKeyPair().getPublic()));
		assertEquals("Invalid registration", request("ping", garbled).get("exception").getAsString());
		assertTrue(request("dance", new JsonObject()).get("exception").getAsString().contains("IllegalArgumentException"));
	}

	@Test
	@Order(8)
	void nackForAnUnregisteredDeviceStopsItsEvents() throws Exception
	{
		// After the nack the output is cleared so only later lines count; a zone event must then
		// produce no downstream message within 2 s, while a ping is still answered.
		serviceInput.println("{\"message_type\":\"nack\",\"from\":\"" + PHONE + "\",\"message_id\":\"x\",\"error\":\"DEVICE_UNREGISTERED\"}");
		Thread.sleep(1000);
		serviceOutput.clear();
		panel.send("609001");
		assertEquals(null, awaitLine("GCM downstream: ", 2));
		authenticated("ping", new JsonObject());
	}

	@Test
	@Order(9)
	void drainingLeadsToAReconnect() throws Exception
	{
		// The draining notice is followed by a panel event; the service must then see a new
		// connection and sign-in, and the server log must show a reconnect.
		serviceInput.println("{\"message_type\":\"control\",\"control_type\":\"CONNECTION_DRAINING\"}");
		Thread.sleep(1000);
		panel.send("610001");
		assertNotNull(awaitLine("Connected: ", 15), "a new connection");
		assertNotNull(awaitLine("Signed in", 15));
		for (int i = 0; i < 100 && !logged("GCM Status: Reconnnected"); i++)
			Thread.sleep(100);
		assertTrue(logged("GCM Status: Reconnnected"));
	}

	@Test
	@Order(10)
	void requestsNeedThePanel() throws Exception
	{
		// Waits up to 5 s for the server to notice the drop before requesting status; this test is
		// ordered last because it leaves the panel link down.
		panel.drop();
		for (int i = 0; i < 50 && server.isConnected(); i++)
			Thread.sleep(100);
		assertEquals("Envisalink not connected", authenticated("getStatus", new JsonObject()).get("exception").getAsString());
	}
}
