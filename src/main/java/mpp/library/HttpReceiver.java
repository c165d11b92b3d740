/*
 * Parses one HTTP request from a socket lazily. The first getter to run calls read, which consumes
 * the request line, the headers and a Content-Length body once, and caches them in fields for
 * every later getter. Responses go through send, which writes the status line, the headers and the
 * body, and sets close so that callers can check isClose afterwards. Header names are lower-cased
 * both when stored and when looked up through the Headers enum.
 */
package mpp.library;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One HTTP/1.x request on a socket, read when first asked for, and its response. Every response
 * closes the connection.
 */
public class HttpReceiver
{
	/**
	 * toString gives the name as sent on the wire; it is used to write a response header and,
	 * lower-cased, to look up a request header.
	 */
	public enum Headers
	{
		Authorization("Authorization"), Authenticate("WWW-Authenticate");

		private final String name;

		Headers(String name)
		{
			this.name = name;
		}

		@Override
		public String toString()
		{
			return name;
		}
	}

	private final Socket socket;
	private boolean read = false;
	private boolean close = false;
	private String requestLine;
	private String method;
	private String url;
	private final Map<String, String> headers = new HashMap<String, String>();
	private String body;

	public HttpReceiver(Socket socket)
	{
		this.socket = socket;
	}

	/**
	 * Reads bytes up to LF and drops every CR; it returns null only when the stream ends before
	 * any byte, and otherwise a partial last line. ISO-8859-1 maps each byte to one char.
	 */
	private static String readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != '\n')
		{
			if (b == -1)
				return line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
			if (b != '\r')
				line.write(b);
		}
		return line.toString(StandardCharsets.ISO_8859_1);
	}

	/**
	 * Synchronized together with the read flag, so concurrent getters consume the stream only
	 * once.
	 */
	private synchronized void read() throws IOException
	{
		if (read)
			return;
		read = true;
		InputStream in = socket.getInputStream();
		requestLine = readLine(in);
		// An empty connection or a blank first line leaves method, url and body null.
		if (requestLine == null || requestLine.trim().length() == 0)
			return;
		String[] parts = requestLine.trim().split("\\s+");
		method = parts[0].toUpperCase();
		// A request line with only a method, such as "GET", gets the url "/".
		url = parts.length > 1 ? parts[1] : "/";
		String line;
		while ((line = readLine(in)) != null && line.length() > 0)
		{
			int colon = line.indexOf(':');
			if (colon > 0)
				headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		String length = headers.get("content-length");
		if (length != null)
		{
			// A non-numeric length throws NumberFormatException out of the getter.
			byte[] data = new byte[Integer.parseInt(length)];
			int offset = 0;
			// in.read may return fewer bytes than asked for, so the loop repeats until the
			// declared length is filled or the stream ends.
			while (offset < data.length)
			{
				int count = in.read(data, offset, data.length - offset);
				if (count == -1)
					throw new IOException("Request body ended after " + offset + " of " + data.length + " bytes");
				offset += count;
			}
			body = new String(data, StandardCharsets.UTF_8);
		}
	}

	/**
	 * @return the request body, or null when the request has none
	 */
	public String getBody() throws IOException
	{
		read();
		return body;
	}

	public String getMethod() throws IOException
	{
		read();
		return method;
	}

	public String getRequestHeader(Headers header) throws IOException
	{
		read();
		return headers.get(header.toString().toLowerCase());
	}

	public String getRequestLine() throws IOException
	{
		read();
		return requestLine;
	}

	/**
	 * @return the request's url, or null when the connection carried no request
	 */
	public String getUrl() throws IOException
	{
		read();
		return url;
	}

	/**
	 * @return true once the connection should be closed
	 */
	public boolean isClose()
	{
		return close;
	}

	private void send(int code, String message, String contentType, byte[] content, Headers header, String value)
			throws IOException
	{
		StringBuilder response = new StringBuilder();
		response.append("HTTP/1.1 ").append(code).append(' ').append(message).append("\r\n");
		if (header != null)
			response.append(header).append(": ").append(value).append("\r\n");
		response.append("Content-Type: ").append(contentType).append("\r\n");
		// Counts the encoded bytes, not the characters of the body string.
		response.append("Content-Length: ").append(content.length).append("\r\n");
		response.append("Connection: close\r\n\r\n");
		// Set before writing, so isClose is true even when the write fails.
		close = true;
		OutputStream out = socket.getOutputStream();
		out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(content);
		out.flush();
	}

	public void sendResponse(Headers header, String value, int code, String message) throws IOException
	{
		// The message serves as both the status reason and the body: sendResponse(404, "Not
		// Found") writes "HTTP/1.1 404 Not Found" with a 9-byte body.
		send(code, message, "text/plain; charset=utf-8", message.getBytes(StandardCharsets.UTF_8), header, value);
	}

	public void sendResponse(int code, String message) throws IOException
	{
		sendResponse(null, null, code, message);
	}

	public void sendResponse(String body) throws IOException
	{
		send(200, "OK", "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), null, null);
	}

	public void sendResponse(String contentType, byte[] body) throws IOException
	{
		send(200, "OK", contentType, body, null, null);
	}
}
