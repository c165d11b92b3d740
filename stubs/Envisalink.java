// Stand-in for an Envisalink TPI gateway (a device): a plain stand-in that lets DscServer run.
// It does no panel work: it logs a client in, acknowledges commands and sends the packets typed
// on standard input, such as 609001 (zone 1 open), 65210 (partition 1 armed Away) or 51081 (keypad LEDs).
//
// java stubs/Envisalink.java [address] [port] [password]   (defaults 127.0.0.2 4025 user)

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class Envisalink
{
	private static volatile OutputStream current;

	/** The packet with its two hex checksum digits (the sum of its characters modulo 256), CR LF. */
	static synchronized void send(String packet) throws IOException
	{
		int sum = 0;
		for (char c : packet.toCharArray())
			sum += c;
		OutputStream out = current;
		if (out == null)
		{
			System.out.println("No client connected, not sent: " + packet);
			return;
		}
		out.write((packet + String.format("%02X", sum & 0xFF) + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
		System.out.println("> " + packet);
	}

	public static void main(String[] args) throws Exception
	{
		String address = args.length > 0 ? args[0] : "127.0.0.2";
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 4025;
		String password = args.length > 2 ? args[2] : "user";

		Thread console = new Thread(() -> {
			try
			{
				BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
				String line;
				while ((line = in.readLine()) != null)
				{
					if (line.trim().length() > 0)
						send(line.trim());
				}
			}
			catch (IOException exc)
			{
				System.out.println("Console: " + exc);
			}
		});
		console.setDaemon(true);
		console.start();

		try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(address)))
		{
			System.out.println("Envisalink stand-in on " + address + ":" + port);
			while (true)
			{
				try (Socket socket = server.accept())
				{
					System.out.println("Connected: " + socket.getRemoteSocketAddress());
					current = socket.getOutputStream();
					send("5053");
					serve(socket, password);
				}
				catch (IOException exc)
				{
					System.out.println("Connection ended: " + exc);
				}
				current = null;
				System.out.println("Disconnected");
			}
		}
	}

	private static void serve(Socket socket, String password) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
		String line;
		while ((line = in.readLine()) != null)
		{
			System.out.println("< " + line);
			if (line.length() < 5)
				continue;
			String command = line.substring(0, 3);
			String data = line.substring(3, line.length() - 2);
			if (command.equals("005"))
			{
				if (data.equals(password))
					send("5051");
				else
				{
					send("5050");
					return;
				}
			}
			else
				send("500" + command);
		}
	}
}
