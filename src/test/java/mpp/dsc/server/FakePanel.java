package mpp.dsc.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import mpp.dsc.Packet;

/**
 * A gateway for the tests on 127.0.0.2:4025: logs the server in and acknowledges its commands
 * (while acknowledging is on), keeping each packet received, without its checksum.
 */
class FakePanel implements AutoCloseable
{
	static final String PASSWORD = "secret";

	final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	final BlockingQueue<Boolean> connections = new LinkedBlockingQueue<Boolean>();
	volatile boolean acknowledging = true;
	private final ServerSocket serverSocket;
	private volatile Socket socket;

	FakePanel() throws IOException
	{
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		for (int tries = 0;; tries++)
		{
			try
			{
				serverSocket.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.2"), 4025));
				break;
			}
			catch (java.net.BindException exc)
			{
				// the previous test's panel may still be closing
				if (tries == 50)
					throw exc;
				sleep(100);
			}
		}
		Thread thread = new Thread(this::run, "FakePanel");
		thread.setDaemon(true);
		thread.start();
	}

	private void run()
	{
		while (!serverSocket.isClosed())
		{
			try (Socket s = serverSocket.accept())
			{
				socket = s;
				connections.add(true);
				send("5053");
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
				String line;
				while ((line = in.readLine()) != null)
				{
					String packet = line.substring(0, line.length() - 2);
					if (packet.startsWith("005"))
						send(packet.substring(3).equals(PASSWORD) ? "5051" : "5050");
					else if (acknowledging)
						send("500" + packet.substring(0, 3));
					received.add(packet);
				}
			}
			catch (IOException exc)
			{
			}
			connections.add(false);
		}
	}

	void send(String packet) throws IOException
	{
		OutputStream out = socket.getOutputStream();
		synchronized (this)
		{
			out.write((packet + Packet.checksum(packet) + "\r\n").getBytes());
			out.flush();
		}
	}

	/** Waits for a packet starting with the prefix, dropping those before it. */
	String await(String prefix, int seconds) throws InterruptedException
	{
		return await(received, prefix, seconds);
	}

	/** Waits for a line of the queue starting with the prefix, dropping those before it. */
	static String await(BlockingQueue<String> queue, String prefix, int seconds) throws InterruptedException
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		String line;
		while ((line = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null)
		{
			if (line.startsWith(prefix))
				return line;
		}
		return null;
	}

	/** A cleared preference node of the server's that points it at this panel. */
	static Preferences settings(String name) throws BackingStoreException
	{
		Preferences prefs = Preferences.userNodeForPackage(Server.class).node(name);
		prefs.clear();
		prefs.put("address", "127.0.0.2");
		prefs.put("bindAddr", "127.0.0.1");
		prefs.put("password", PASSWORD);
		return prefs;
	}

	/** A loopback port that was free a moment ago. */
	static int freePort() throws IOException
	{
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return free.getLocalPort();
		}
	}

	/** Waits until a packet starting with the prefix has arrived, keeping the queue as it is. */
	boolean has(String prefix, int seconds)
	{
		for (int i = 0; i < seconds * 10; i++)
		{
			if (received.stream().anyMatch(p -> p.startsWith(prefix)))
				return true;
			sleep(100);
		}
		return false;
	}

	static void sleep(long millis)
	{
		try
		{
			Thread.sleep(millis);
		}
		catch (InterruptedException exc)
		{
			Thread.currentThread().interrupt();
		}
	}

	/** Drops the server's connection. */
	void drop() throws IOException
	{
		socket.close();
	}

	@Override
	public void close() throws IOException
	{
		serverSocket.close();
		if (socket != null)
			socket.close();
	}
}
