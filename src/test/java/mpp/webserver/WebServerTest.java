/*
 * Runs an anonymous WebServer subclass on a port of its own choosing and calls it with
 * HttpURLConnection over loopback. start registers a /hello and a /private handler, starts the
 * server and waits on a latch that onConnected counts down; registration requests are queued in
 * registered. tearDown stops whichever server was started last. The tests cover prefix matching,
 * restart, ClientDefinition equality, /register in secured and plain mode, and Basic
 * authentication with RSA-encrypted credentials and AES-encrypted bodies.
 */
package mpp.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import com.google.gson.JsonParser;

import mpp.library.Secrets;
import mpp.library.Util;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A WebServer subclass on a free port, called over loopback. */
class WebServerTest
{
	/**
	 * Filled from the server's side and polled by the test.
	 */
	final BlockingQueue<ClientDefinition> registered = new LinkedBlockingQueue<ClientDefinition>();
	WebServer server;

	WebServer start(boolean secured) throws Exception
	{
		CountDownLatch connected = new CountDownLatch(1);
		server = new WebServer(new ServerDefinition("test", 0, secured))
		{
			@Override
			public void onConnected()
			{
				connected.countDown();
			}

			@Override
			public void onException(Throwable exc)
			{
			}

			@Override
			public void onRegistrationRequest(ClientDefinition client)
			{
				registered.add(client);
			}
		};
		server.registerHandler("/hello", receiver -> receiver.sendResponse("hello " + receiver.getMethod()));
		// When authentication is null, this handler sends nothing itself; the tests still see 401
		// for bad or missing credentials.
		server.registerHandler("/private", receiver -> {
			Authentication authentication = server.getServerDefinition().getAuthentication(receiver, "test");
			if (authentication != null)
				authentication.sendResponse(receiver, authentication.getClientName() + " sent " + authentication.getBody(receiver));
		});
		server.startServer();
		assertTrue(connected.await(10, TimeUnit.SECONDS));
		return server;
	}

	@AfterEach
	void tearDown()
	{
		if (server != null)
			server.stopServer();
	}

	/** Returns the status code and the body. */
	String[] call(String method, String path, String body, String authorization) throws Exception
	{
		// Codes of 400 and up are read from getErrorStream, which may be null, in which case the
		// body is "".
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + path).openConnection();
		connection.setRequestMethod(method);
		if (authorization != null)
			connection.setRequestProperty("Authorization", authorization);
		if (body != null)
		{
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		return new String[] { String.valueOf(code), in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8) };
	}

	static String basic(PublicKey serverKey, String name, String hexKey, long nonce) throws Exception
	{
		// Name and key are each RSA-encrypted with the server's public key and carry "+nonce"; the
		// two parts, joined by a colon, are Base64-encoded as a Basic header.
		String credentials = Secrets.encrypt(name + "+" + nonce, serverKey) + ":" + Secrets.encrypt(hexKey + "+" + nonce, serverKey);
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void handlersAnswerByPrefixAndOtherUrlsGet404() throws Exception
	{
		start(false);
		// "/Hello/there" reaches the "/hello" handler, so matching is by prefix and ignores case.
		assertEquals("hello GET", call("GET", "/Hello/there", null, null)[1]);
		assertEquals("404", call("GET", "/nothing", null, null)[0]);
	}

	@Test
	void restartedServerServesAndRestartsNoMore() throws Exception
	{
		start(false);
		// The old accept loop is held while it logs its stop, so it ends after the new server is up
		BlockingQueue<String> restarts = new LinkedBlockingQueue<String>();
		// Lines containing " stopped" park their thread for 300 ms, and a WTF line about a stopped
		// server is queued in restarts.
		Util.Log.logStream = new PrintStream(OutputStream.nullOutputStream())
		{
			@Override
			public void println(String line)
			{
				if (line.contains(" stopped"))
					LockSupport.parkNanos(300_000_000L);
				if (line.startsWith("WTF") && line.contains("server stopped"))
					restarts.add(line);
			}
		};
		try
		{
			server.restartServer();
			// No such line within 1 s means the restart did not set off another one, and the new
			// server must still answer.
			assertNull(restarts.poll(1, TimeUnit.SECONDS));
			assertEquals("hello GET", call("GET", "/hello", null, null)[1]);
		}
		finally
		{
			Util.Log.logStream = null;
		}
	}

	@Test
	void equalClientDefinitionsAreOneInASet()
	{
		// Two definitions with the same name and key must be equal with equal hash codes.
		assertEquals(1, new HashSet<ClientDefinition>(
				List.of(new ClientDefinition("phone", "00aa"), new ClientDefinition("phone", "00aa"))).size());
	}

	@Test
	void registrationAnswersTheServerKeyToAPostOnly() throws Exception
	{
		start(true);
		// A POST with a name and a 32-digit hex password gets 200 with the server's JSON key and
		// reaches onRegistrationRequest. A missing password or a GET gets 406, and an unsecured
		// server answers 405.
		String[] answer = call("POST", "/register", "{\"name\":\"phone\",\"password\":\"00112233445566778899aabbccddeeff\"}", null);
		assertEquals("200", answer[0]);
		assertEquals(server.getServerDefinition().getJsonKey(), JsonParser.parseString(answer[1]));
		assertEquals("phone", registered.poll().getName());
		assertEquals("406", call("POST", "/register", "{\"name\":\"phone\"}", null)[0]);
		assertEquals("406", call("GET", "/register", null, null)[0]);
		server.stopServer();
		start(false);
		assertEquals("405", call("POST", "/register", "{}", null)[0]);
	}

	@Test
	void basicAuthenticationWithEncryptedCredentialsAndBodies() throws Exception
	{
		start(true);
		KeyGenerator generator = KeyGenerator.getInstance("AES");
		generator.init(128);
		SecretKey key = generator.generateKey();
		String hexKey = Secrets.getKeyString(key);
		// The client's AES key is registered under its name before any call.
		server.getServerDefinition().addClient(new ClientDefinition("phone", hexKey));
		PublicKey serverKey = server.getServerDefinition().getPublicKey();
		// The nonce comes from the clock. Reusing it is refused as a replay, so each later call
		// adds to it.
		long nonce = System.currentTimeMillis();

		String[] answer = call("POST", "/private", Secrets.encrypt("status?", key), basic(serverKey, "phone", hexKey, nonce));
		assertEquals("200", answer[0]);
		// The response body is encrypted with the client's AES key.
		assertEquals("phone sent status?", Secrets.decrypt(answer[1], key));

		assertEquals("401", call("POST", "/private", Secrets.encrypt("status?", key), basic(serverKey, "phone", hexKey, nonce))[0], "replayed");
		String otherKey = Secrets.getKeyString(generator.generateKey());
		assertEquals("401", call("GET", "/private", null, basic(serverKey, "phone", otherKey, nonce + 1))[0], "unknown key");
		assertEquals("401", call("GET", "/private", null, null)[0], "no credentials");
		// After the failures, a fresh nonce with the right key is accepted again.
		assertEquals("200", call("POST", "/private", Secrets.encrypt("again", key), basic(serverKey, "phone", hexKey, nonce + 2))[0]);
	}
}
