package mpp.dsc.server;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

import mpp.dsc.Packet;

/** A plain TPI client for the tests, on the server's port 4025. */
class TpiClient implements AutoCloseable
{
	final Socket socket;

	TpiClient() throws IOException
	{
		socket = new Socket("127.0.0.1", 4025);
		socket.setSoTimeout(15000);
	}

	void send(String packet) throws IOException
	{
		socket.getOutputStream().write((packet + Packet.checksum(packet) + "\r\n").getBytes());
	}

	/** The next packet without its checksum, or null at the end of the stream. */
	String read() throws IOException
	{
		InputStream in = socket.getInputStream();
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = in.read()) != '\n')
		{
			if (b == -1)
				return null;
			if (b != '\r')
				line.append((char) b);
		}
		return line.substring(0, line.length() - 2);
	}

	/** Reads until a packet starts with the prefix, and returns it. */
	String await(String prefix) throws IOException
	{
		String packet;
		while ((packet = read()) != null)
		{
			if (packet.startsWith(prefix))
				return packet;
		}
		throw new IOException("Closed before " + prefix);
	}

	/** Logs in: the server greets with 505 and answers 005 with 505 and the state. */
	String login(String password) throws IOException
	{
		await("505");
		send("005" + password);
		return await("505");
	}

	@Override
	public void close() throws IOException
	{
		socket.close();
	}
}
