package mpp.dsc.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import mpp.dsc.Commands;
import mpp.library.Secrets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;

/** Secure clients on the Secure port, through Server with a client built on Connect2DS. */
class SecureServerTest
{
	static final int SECURE_PORT = 4026;

	FakePanel panel;
	Server server;
	Preferences prefs;
	SecureClient client;

	@BeforeEach
	void setUp(TestInfo info) throws Exception
	{
		panel = new FakePanel();
		String name = "Secure-" + info.getTestMethod().get().getName();
		prefs = FakePanel.settings(name);
		prefs.putInt("securedPort", SECURE_PORT);
		prefs.putBoolean("acceptingClients", true);
		server = new Server(name, null);
	}

	@AfterEach
	void tearDown() throws Exception
	{
		if (client != null)
			client.disconnect();
		server.stop();
		panel.close();
	}

	void connect() throws Exception
	{
		server.start();
		assertNotNull(panel.await("001", 15));
	}

	SecureClient registeredClient(String password) throws Exception
	{
		// A new AES key per client, registered as phone-1 with the name Phone.
		SecureClient secure = new SecureClient("phone-1", SecureClient.newKey(), password);
		server.addRegisteredClient("phone-1", Secrets.getKeyString(secure.key), "Phone");
		return secure;
	}

	@Test
	void registeredClientLogsInAndTalksEncrypted() throws Exception
	{
		connect();
		client = registeredClient(FakePanel.PASSWORD);
		client.connect("127.0.0.1", SECURE_PORT);
		assertEquals("connected", client.states.poll(15, TimeUnit.SECONDS));
		// isRemoteSecure must be true on the secure port; the plain-port test expects it false.
		assertTrue(client.isRemoteSecure());

		panel.send("609001");
		assertEquals("609001", client.await("609"));
		client.send(new Commands.StatusRequest());
		// Status, labels, log and keystrokes each round-trip through the server; KeyStrokes(1,
		// "*1") reaches the panel as packet 0711*1.
		assertEquals("500001", client.await("500"));
		client.send(new Commands.LabelsRequest());
		assertNotNull(client.await("570001"));
		client.send(new Commands.RequestLog());
		assertNotNull(client.await("618"));
		assertNotNull(client.await("619"));
		client.send(new Commands.KeyStrokes(1, "*1"));
		assertEquals("0711*1", panel.await("071", 5));
	}

	@Test
	void registeredClientWithTheWrongPasswordFails() throws Exception
	{
		connect();
		client = registeredClient("wrong");
		client.connect("127.0.0.1", SECURE_PORT);
		String state = client.states.poll(15, TimeUnit.SECONDS);
		// A wrong panel password ends in a disconnect whose exception mentions Login failed.
		assertTrue(state.contains("Login failed"), state);
	}

	@Test
	void unregisteredOrRemovedClientIsNotLetIn() throws Exception
	{
		connect();
		client = new SecureClient("phone-2", SecureClient.newKey(), FakePanel.PASSWORD);
		client.connect("127.0.0.1", SECURE_PORT);
		assertTrue(client.states.poll(15, TimeUnit.SECONDS).startsWith("disconnected"));
		// An unknown identity is refused, handleKeyRelease is called, and the server registers
		// nothing for it.
		assertTrue(client.keyReleased, "asked for its key as a new client");
		assertNull(server.getRegisteredClient("phone-2"));

		client = registeredClient(FakePanel.PASSWORD);
		// Removing a registered client before it connects gives the same refusal.
		server.removeRegisteredClient(server.getRegisteredClient("phone-1"));
		client.connect("127.0.0.1", SECURE_PORT);
		assertTrue(client.states.poll(15, TimeUnit.SECONDS).startsWith("disconnected"));
		assertTrue(client.keyReleased);
	}

	@Test
	void keyHoldingClientTalksPlainOnThePlainPortAfterASecureSession() throws Exception
	{
		connect();
		client = registeredClient(FakePanel.PASSWORD);
		client.connect("127.0.0.1", SECURE_PORT);
		assertEquals("connected", client.states.poll(15, TimeUnit.SECONDS));
		// The same client reconnects on the plain port 4025 and talks unencrypted.
		client.reconnect("127.0.0.1", 4025);
		assertEquals("connected", client.states.poll(15, TimeUnit.SECONDS));
		assertFalse(client.isRemoteSecure());
		client.send(new Commands.StatusRequest());
		assertEquals("500001", client.await("500"));
	}

	@Test
	void pendingConnectionOutlivesASendAndAnEarlierFailedAttempt() throws Exception
	{
		// Connecting with a null key to a port found free moments before fails; the loop waits up
		// to 5 s for that attempt to stop connecting.
		client = new SecureClient("phone-3", null, FakePanel.PASSWORD);
		client.connect("127.0.0.1", FakePanel.freePort());
		for (int i = 0; i < 50 && client.isConnecting(); i++)
			FakePanel.sleep(100);
		try (ServerSocket gateway = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			client.connect("127.0.0.1", gateway.getLocalPort());
			try (Socket socket = gateway.accept())
			{
				client.send(new Commands.StatusRequest());
				// the failed attempt reports after its 10 s
				socket.setSoTimeout(11000);
				// The read must time out rather than return data or end of stream, so the new
				// connection stays open and nothing is written on it.
				assertThrows(SocketTimeoutException.class, () -> socket.getInputStream().read());
			}
		}
	}

	@Test
	void secureOnlyClosesThePlainPort() throws Exception
	{
		prefs.putBoolean("securedOnly", true);
		connect();
		// With securedOnly set, nothing listens on plain port 4025, while the registered client
		// still connects securely without a key release.
		assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 4025).close());
		client = registeredClient(FakePanel.PASSWORD);
		client.connect("127.0.0.1", SECURE_PORT);
		assertEquals("connected", client.states.poll(15, TimeUnit.SECONDS));
		assertFalse(client.keyReleased);
	}
}
