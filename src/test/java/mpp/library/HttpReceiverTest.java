/*
 * Checks HttpReceiver against raw requests written over a loopback socket: how method, URL,
 * headers and body are parsed, the form of the response it sends, and what the getters give for an
 * empty request and for a request without a body.
 */
package mpp.library;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class HttpReceiverTest
{
	/** Sends the request and returns the receiver on the server's side. */
	static Object[] exchange(ServerSocket server, String request) throws Exception
	{
		// The whole request is written and the output shut down before accept, so the receiver
		// reads up to end of stream. The backlog holds the connection until accept. Returns the
		// receiver, the client socket and the accepted socket.
		Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
		client.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
		client.shutdownOutput();
		Socket accepted = server.accept();
		return new Object[] { new HttpReceiver(accepted), client, accepted };
	}

	@Test
	void parsesTheRequestAndAnswersWithOneClosingResponse() throws Exception
	{
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
		{
			// The method and header name are lowercase, and both must still be matched.
			// Content-Length 13 counts bytes: the body has 12 characters, and é takes two bytes in
			// UTF-8.
			Object[] pair = exchange(server, "post /Register HTTP/1.1\r\nauthorization: Basic abc\r\n"
					+ "Content-Length: 13\r\n\r\n{\"name\":\"é\"}");
			HttpReceiver receiver = (HttpReceiver) pair[0];
			assertEquals("POST", receiver.getMethod());
			assertEquals("/Register", receiver.getUrl());
			assertEquals("Basic abc", receiver.getRequestHeader(HttpReceiver.Headers.Authorization));
			assertEquals("{\"name\":\"é\"}", receiver.getBody());
			receiver.sendResponse(HttpReceiver.Headers.Authenticate, "Basic realm=\"x\"", 401, "Required");
			assertTrue(receiver.isClose());
			((Socket) pair[2]).close();
			InputStream in = ((Socket) pair[1]).getInputStream();
			String response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(response.startsWith("HTTP/1.1 401 Required\r\nWWW-Authenticate: Basic realm=\"x\"\r\n"), response);
			assertTrue(response.endsWith("\r\n\r\nRequired"), response);

			// An empty request must give a null URL, and a GET with no body must give a null body.
			Object[] empty = exchange(server, "");
			assertNull(((HttpReceiver) empty[0]).getUrl());
			Object[] get = exchange(server, "GET /x HTTP/1.0\r\n\r\n");
			assertNull(((HttpReceiver) get[0]).getBody());
		}
	}
}
