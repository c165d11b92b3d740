/*
 * Runs a Server against a FakePanel and checks the event actions a client stores with command 335.
 * Each test stores a list of actions through configure, has the panel send events, and watches
 * what arrives on a loopback UDP socket, on an HTTP server or at the panel. configure waits for
 * the restart the 335 causes before any panel event is sent. setUp names the preferences and the
 * server after the test method, so each test gets its own settings.
 */
package mpp.dsc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** Event actions stored by clients with 335, fired by panel events through Server. */
class ActionsTest
{
	FakePanel panel;
	Server server;
	Preferences prefs;
	DatagramSocket udp;

	@BeforeEach
	void setUp(TestInfo info) throws Exception
	{
		panel = new FakePanel();
		String name = "Actions-" + info.getTestMethod().get().getName();
		prefs = FakePanel.settings(name);
		server = new Server(name, null);
		// An ephemeral port on loopback; the three-second timeout lets receiveUdp report silence
		// as null.
		udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		udp.setSoTimeout(3000);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		server.stop();
		panel.close();
		udp.close();
	}

	static String action(String type, String trigger, String fields)
	{
		// type and trigger are spliced into quoted JSON, so a trigger can close its own quote and
		// add fields: DscEvent$ZoneOpened\",\"ZONES\":\"1\" gives a TRIGGER whose TYPE ends in
		// ZoneOpened, plus ZONES "1". fields starts VALUE in the same way and may append further
		// keys.
		return "{\"TYPE\":\"mpp.android.server." + type + "\",\"TRIGGER\":{\"TYPE\":\"mpp.android.server." + trigger
				+ "},\"VALUE\":" + fields + "}";
	}

	String udpAction(String trigger, String content)
	{
		// The VALUE is this socket's address, and CONTENT carries the text to send.
		return action("DscActions$SendUDP", trigger, "\"127.0.0.1:" + udp.getLocalPort() + "\",\"CONTENT\":\"" + content + "\"");
	}

	/** Stores the properties through a client's 335, and waits for the restart they cause. */
	void configure(boolean enabled, String... actions) throws Exception
	{
		server.start();
		assertNotNull(panel.await("001", 15));
		JsonObject properties = new JsonObject();
		properties.addProperty("eventsEnabled", enabled);
		// dscActions is stored as a string holding a JSON array, not as a nested array.
		properties.addProperty("dscActions", "[" + String.join(",", actions) + "]");
		// An unknown property, which operatingPropertiesAreStoredAndAnswered expects never to
		// reach the preferences.
		properties.addProperty("ignored", "x");
		try (TpiClient client = new TpiClient())
		{
			client.login(FakePanel.PASSWORD);
			client.send("335" + properties);
			// Waits for the panel to receive the code the assertion labels restarted, then for 001
			// to arrive again.
			assertNotNull(panel.await("005", 15), "restarted");
		}
		assertTrue(panel.has("001", 15), "serving again");
	}

	String receiveUdp() throws Exception
	{
		DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
		try
		{
			udp.receive(packet);
		}
		catch (SocketTimeoutException exc)
		{
			return null;
		}
		return new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
	}

	@Test
	void operatingPropertiesAreStoredAndAnswered() throws Exception
	{
		String actions = udpAction("DscEvent$Connected\"", "up");
		configure(true, actions);
		assertTrue(Server.isEventsEnabled());
		assertNull(prefs.get("ignored", null));
		try (TpiClient client = new TpiClient())
		{
			client.login(FakePanel.PASSWORD);
			client.send("336");
			// The answer's first three characters are the code 533; the rest is the JSON of the
			// stored properties.
			JsonObject answer = JsonParser.parseString(client.await("533").substring(3)).getAsJsonObject();
			assertEquals("[" + actions + "]", answer.get("dscActions").getAsString());
		}
	}

	@Test
	void sendUdpFiresOnItsZonesOnlyWithPlaceholdersFilled() throws Exception
	{
		configure(true, udpAction("DscEvent$ZoneOpened\",\"ZONES\":\"1,3\"", "open &zone;"),
				udpAction("DscEvent$ZoneRestored\",\"ZONES\":\"2\"", ""));
		// Zone 2 is not in the ZONES list 1,3, so only the second event sends a packet.
		panel.send("609002");
		panel.send("609003");
		assertEquals("open 3", receiveUdp());
		panel.send("610002");
		// An empty CONTENT makes the server send a default text with the zone, the event name and
		// a time.
		assertTrue(receiveUdp().matches("DSC @127.0.0.2:4025 Zone 2 - ZoneRestored at .*"));
		// Ending in the timeout, with null, shows that no other action fired.
		assertNull(receiveUdp());
	}

	@Test
	void urlActionsCallTheirUrlWithTheirMethodAndCredentials() throws Exception
	{
		BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 5);
		http.createContext("/", exchange -> {
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
					+ exchange.getRequestHeaders().getFirst("Authorization"));
			// Replies with the two bytes of "ok" so the server's request completes.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes());
			exchange.close();
		});
		http.start();
		try
		{
			String url = "\"http://127.0.0.1:" + http.getAddress().getPort();
			configure(true, action("DscAction$GetUrl", "DscEvent$ZoneOpened\",\"ZONES\":\"1\"", url + "/open/&zone;\",\"USER\":\"a\",\"PASSWORD\":\"b\""),
					action("DscAction$PostUrl", "DscEvent$ZoneRestored\",\"ZONES\":\"1\"", url + "/restored\""),
					action("DscAction$PutUrl", "DscEvent\",\"CLASS\":\"mpp.dsc.Events$PartitionReady\"", url + "/ready/&partition;\""));
			panel.send("609001");
			// &zone; became 1 in the path, and USER and PASSWORD arrive as a Basic Authorization
			// header; the actions without credentials send none, which shows as null.
			assertEquals("GET /open/1 Basic YTpi", requests.poll(5, TimeUnit.SECONDS));
			panel.send("610001");
			assertEquals("POST /restored null", requests.poll(5, TimeUnit.SECONDS));
			panel.send("6501");
			assertEquals("PUT /ready/1 null", requests.poll(5, TimeUnit.SECONDS));
		}
		finally
		{
			http.stop(0);
		}
	}

	@Test
	void sendCommandAndStayArmReachThePanel() throws Exception
	{
		configure(true, action("DscAction$SendCommand", "DscEvent\",\"CLASS\":\"mpp.dsc.Events$PartitionReady\"", "\"071&partition;*1\""),
				action("DscAction$StayArm", "DscEvent$Connected\"", "\"\""));
		// The StayArm action fires on the Connected event from the restart, before any panel event
		// is sent.
		assertEquals("0311", panel.await("031", 5));
		panel.send("6502");
		// &partition; was filled with 2 from the ready event 6502, giving 0712*1.
		assertEquals("0712*1", panel.await("071", 5));
	}

	@Test
	void armingModesConnectedAndDisconnectedTriggerOnTheirOwnEvents() throws Exception
	{
		configure(true, udpAction("DscEvent$PartitionArmedAway\"", "away"), udpAction("DscEvent$PartitionArmedStay\"", "stay"),
				udpAction("DscEvent$PartitionArmedNight\"", "night"), udpAction("DscEvent$Connected\"", "connected"),
				udpAction("DscEvent$Disconnected\"", "disconnected"));
		// The restart caused by configure fired Disconnected and then Connected, so both packets
		// are already waiting when reading starts.
		assertEquals("disconnected", receiveUdp(), "the restart");
		assertEquals("connected", receiveUdp());
		panel.send("65213");
		assertEquals("stay", receiveUdp());
		panel.send("65214");
		assertEquals("night", receiveUdp());
		panel.send("65212");
		assertEquals("away", receiveUdp());
		server.stop();
		assertEquals("disconnected", receiveUdp());
		// Stopping the server fires Disconnected exactly once.
		assertNull(receiveUdp(), "once per change");
	}

	@Test
	void actionsOffFiresNone() throws Exception
	{
		// With eventsEnabled false, even the AllEvents trigger sends nothing before the timeout.
		configure(false, udpAction("AllEvents\"", "any"));
		panel.send("609001");
		assertNull(receiveUdp());
	}
}
