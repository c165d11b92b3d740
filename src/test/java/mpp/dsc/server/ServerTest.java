/*
 * Exercises the panel link and plain clients against a FakePanel, with zone names and a motion
 * zone set in a cleared preference node per test. connect starts the Server and checks that the
 * panel receives the login packet 005 with the password, then the status request 001. Plain
 * clients go through TpiClient. panel.connections records true on each accepted connection and
 * false when it ends, and the drop and retry tests poll it with timeouts. tearDown stops the
 * server before closing the panel.
 */
package mpp.dsc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import mpp.library.UserLog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** The panel link and the plain clients, through Server as its main creates it. */
class ServerTest
{
	FakePanel panel;
	Server server;
	Preferences prefs;

	@BeforeEach
	void setUp(TestInfo info) throws Exception
	{
		panel = new FakePanel();
		String name = "ServerTest-" + info.getTestMethod().get().getName();
		prefs = FakePanel.settings(name);
		// Labels zones 1 and 2; zone 2 is listed in motions, and the plain-client test expects a
		// log entry containing "2 motion events" after five zone 2 packets.
		prefs.put("zoneNames", "Front Door,Hall");
		prefs.put("motions", "2");
		server = new Server(name, null);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		server.stop();
		panel.close();
	}

	/** Starts the server and waits until the panel has its status request. */
	void connect() throws Exception
	{
		server.start();
		assertEquals("005" + FakePanel.PASSWORD, panel.await("005", 15));
		assertNotNull(panel.await("001", 5));
	}

	@Test
	void commandLineLogsInWritesTheLogAndSetsUpAfterTheFirstLedState() throws Exception
	{
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Captures standard output during connect and restores it in finally, even if connect
		// fails.
		System.setOut(new PrintStream(captured, true));
		try
		{
			connect();
		}
		finally
		{
			System.setOut(out);
		}
		assertTrue(captured.toString().contains("Connected to 127.0.0.2:4025"), captured.toString());
		// A state without its LED data, echoed from the log as the command line does
		panel.send("510");
		// Each await drops packets before its match, so these setup commands must arrive in this
		// order, including two 071 packets.
		for (String setup : new String[] { "010", "0561", "008", "071", "071" })
			assertNotNull(panel.await(setup, 5), setup);
		panel.send("51081");
		// A second LED state, this time with data, must not repeat the setup within 2 s.
		assertNull(panel.await("010", 2), "setup is sent once per connection");
		File saved = File.createTempFile("security", ".log");
		server.saveSecurityLog(saved);
		String securityLog = Files.readString(saved.toPath());
		// The saved security log includes the connection line and ends with a line closing in "
		// records".
		assertTrue(securityLog.contains("Connected to 127.0.0.2:4025") && securityLog.endsWith(" records\n"), securityLog);
		server.saveRuntimeLog(saved, UserLog.getLogRecords());
		List<String> runtimeLog = Files.readAllLines(saved.toPath());
		// The runtime log is written newest first, so the connected line precedes the earlier
		// connecting line.
		assertTrue(runtimeLog.indexOf(runtimeLog.stream().filter(l -> l.endsWith("Envisalink - connected")).findFirst().get())
				< runtimeLog.indexOf(runtimeLog.stream().filter(l -> l.contains("Envisalink - connecting")).findFirst().get()),
				"newest first");
		saved.delete();
	}

	@Test
	void plainClientLogsInGetsEventsStatusLabelsLogAndTimers() throws Exception
	{
		connect();
		try (TpiClient client = new TpiClient())
		{
			assertEquals("5051", client.login(FakePanel.PASSWORD));
			panel.send("609001");
			assertEquals("609001", client.await("609"));
			// Five zone 2 packets, which must reach the client in order.
			String[] motions = { "610002", "609002", "610002", "609002", "610002" };
			for (String motion : motions)
				panel.send(motion);
			for (String motion : motions)
				client.await(motion);

			client.send("001");
			assertEquals("500001", client.await("500"));
			// The status answer includes zone 1's open packet 609001 again.
			client.await("609001");

			client.send("002");
			client.await("500002");
			List<String> labels = new ArrayList<String>();
			// Labels arrive padded, so they are trimmed; only the first two labels starting 57000
			// are kept.
			while (labels.size() < 2)
			{
				String label = client.await("570");
				if (label.startsWith("57000"))
					labels.add(label.trim());
			}
			assertTrue(labels.contains("570001Front Door"), labels.toString());

			client.send("006");
			client.await("500006");
			List<String> log = new ArrayList<String>();
			String entry;
			// Log entries are read until the 619 packet that ends them.
			while (!(entry = client.read()).startsWith("619"))
				log.add(entry);
			assertTrue(log.stream().anyMatch(e -> e.contains("2 motion events")), log.toString());
			assertTrue(log.stream().anyMatch(e -> e.contains("Front Door - ZoneOpen")), log.toString());

			client.send("008");
			client.await("615");
		}
	}

	@Test
	void otherCommandsAreForwardedToThePanel() throws Exception
	{
		connect();
		try (TpiClient client = new TpiClient())
		{
			client.login(FakePanel.PASSWORD);
			client.send("0711*1");
			// The server acknowledges the client with 500071 and forwards the packet to the panel
			// unchanged.
			assertEquals("500071", client.await("500"));
			assertEquals("0711*1", panel.await("071", 5));
		}
	}

	@Test
	void wrongPasswordFailsAndTheClientIsRemoved() throws Exception
	{
		connect();
		try (TpiClient client = new TpiClient())
		{
			assertEquals("5050", client.login("wrong"));
			client.send("001");
			assertNull(client.read(), "removed 10 s after the failed login");
		}
	}

	@Test
	void unacknowledgedCommandIsRetransmittedThenTheLinkDrops() throws Exception
	{
		connect();
		assertEquals(Boolean.TRUE, panel.connections.poll(1, TimeUnit.SECONDS));
		// With acknowledgements off, the server must send 0601 three times and then drop the panel
		// link within 10 s.
		panel.acknowledging = false;
		try (TpiClient client = new TpiClient())
		{
			client.login(FakePanel.PASSWORD);
			client.send("0601");
			for (int i = 0; i < 3; i++)
				assertNotNull(panel.await("060", 5), "transmission " + i);
			assertEquals(Boolean.FALSE, panel.connections.poll(10, TimeUnit.SECONDS), "dropped after the third");
			assertFalse(server.isConnected());
		}
	}

	@Test
	void panelDropIsRetriedAfterThirtySeconds() throws Exception
	{
		connect();
		assertEquals(Boolean.TRUE, panel.connections.poll(1, TimeUnit.SECONDS));
		panel.drop();
		assertEquals(Boolean.FALSE, panel.connections.poll(5, TimeUnit.SECONDS));
		// The server must reconnect within 45 s of the drop and log in again with 005.
		assertEquals(Boolean.TRUE, panel.connections.poll(45, TimeUnit.SECONDS));
		assertNotNull(panel.await("005", 5));
	}

	@Test
	void serverStoppedAfterADropIsNotReconnectedByTheRetry() throws Exception
	{
		connect();
		assertEquals(Boolean.TRUE, panel.connections.poll(1, TimeUnit.SECONDS));
		panel.drop();
		assertEquals(Boolean.FALSE, panel.connections.poll(5, TimeUnit.SECONDS));
		// Waits up to 5 s for the server to notice the drop, then stops it; no new connection may
		// arrive within 35 s, which is longer than the thirty-second retry.
		for (int i = 0; i < 50 && server.isConnected(); i++)
			FakePanel.sleep(100);
		server.stop();
		assertNull(panel.connections.poll(35, TimeUnit.SECONDS));
	}
}
