// Stand-in for the GCM connection service (XMPP over TLS), a service that commands other machines:
// a plain stand-in that lets DscServer's GcmServer run. It speaks just the XMPP that Smack 4.0
// needs (stream, SASL PLAIN taking any credentials, stream restart, bind, session, an empty result
// to every other iq get or set), prints each downstream GCM message and acknowledges it, and sends
// each JSON line typed on standard input to the server as an upstream message from a phone.
//
// java stubs/GcmService.java [port] [keystore]   (defaults 5235 target/gcm-service.p12)
// The key store (PKCS12, password changeit, certificate for 127.0.0.1) is made with the JDK's
// keytool when missing; the server trusts it with -Djavax.net.ssl.trustStore=<keystore>.

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PushbackReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Imitates the GCM connection service only as far as a client needs to sign in and exchange
 * messages. It never checks a registration ID, so no downstream message is refused with a nack. It
 * also sends no control messages such as connection draining, both of which the real service can
 * send.
 */
public class GcmService
{
	static final String SERVICE = "gcm.googleapis.com";
	static final char[] PASSWORD = "changeit".toCharArray();
	static final AtomicInteger ids = new AtomicInteger();
	static volatile Writer current;

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5235;
		File keyStore = new File(args.length > 1 ? args[1] : "target/gcm-service.p12");
		if (!keyStore.exists())
		{
			keyStore.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
					"gcm", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1", "-ext",
					"SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass",
					"changeit", "-keypass", "changeit").inheritIO().start();
			if (keytool.waitFor() != 0)
				throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (java.io.FileInputStream in = new java.io.FileInputStream(keyStore))
		{
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);

		Thread console = new Thread(() -> {
			try
			{
				java.io.BufferedReader in = new java.io.BufferedReader(new InputStreamReader(System.in));
				for (String line; (line = in.readLine()) != null;)
					if (line.trim().length() > 0)
						sendGcm(current, line.trim());
			}
			catch (IOException exc)
			{
				System.out.println("Console: " + exc);
			}
		});
		console.setDaemon(true);
		console.start();

		try (ServerSocket server = context.getServerSocketFactory().createServerSocket(port, 5, InetAddress.getByName("127.0.0.1")))
		{
			System.out.println("GCM service stand-in on 127.0.0.1:" + port);
			while (true)
			{
				Socket socket = server.accept();
				new Thread(() -> serve(socket)).start();
			}
		}
	}

	static synchronized void write(Writer out, String xml) throws IOException
	{
		out.write(xml);
		out.flush();
	}

	static void sendGcm(Writer out, String json) throws IOException
	{
		if (out == null)
		{
			System.out.println("No server connected, not sent: " + json);
			return;
		}
		write(out, "<message id=\"up-" + ids.incrementAndGet() + "\"><gcm xmlns=\"google:mobile:data\">" + escape(json)
				+ "</gcm></message>");
		System.out.println("GCM upstream: " + json);
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	static String unescape(String text)
	{
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
	}

	static String find(String pattern, String text)
	{
		Matcher matcher = Pattern.compile(pattern, Pattern.DOTALL).matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}

	/** The next tag, or the text up to the next tag; null at the end of the stream. */
	static String next(PushbackReader in) throws IOException
	{
		StringBuilder token = new StringBuilder();
		int c = in.read();
		if (c == -1)
			return null;
		if (c != '<')
		{
			for (; c != -1 && c != '<'; c = in.read())
				token.append((char) c);
			if (c == '<')
				in.unread(c);
			return token.toString();
		}
		char quote = 0;
		for (; c != -1; c = in.read())
		{
			token.append((char) c);
			if (quote != 0 && c == quote)
				quote = 0;
			else if (quote == 0 && (c == '"' || c == '\''))
				quote = (char) c;
			else if (quote == 0 && c == '>')
				break;
		}
		return token.toString();
	}

	static void serve(Socket socket)
	{
		System.out.println("Connected: " + socket.getRemoteSocketAddress());
		boolean authenticated = false;
		try (socket)
		{
			PushbackReader in = new PushbackReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			StringBuilder element = null;
			int depth = 0;
			for (String token; (token = next(in)) != null;)
			{
				if (token.startsWith("<?"))
					continue;
				if (token.startsWith("<stream:stream"))
				{
					write(out, "<?xml version='1.0'?><stream:stream from='" + SERVICE + "' id='s" + ids.incrementAndGet()
							+ "' version='1.0' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams'><stream:features>"
							+ (authenticated
									? "<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/><session xmlns='urn:ietf:params:xml:ns:xmpp-session'/>"
									: "<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>")
							+ "</stream:features>");
					continue;
				}
				if (token.startsWith("</stream:stream"))
					break;
				if (element == null)
				{
					if (!token.startsWith("<"))
						continue;
					element = new StringBuilder();
				}
				element.append(token);
				if (token.startsWith("</"))
					depth--;
				else if (token.startsWith("<") && !token.endsWith("/>"))
					depth++;
				if (depth > 0)
					continue;
				String xml = element.toString();
				element = null;
				// Any auth element counts as a successful sign-in, whatever credentials it
				// carries. The real service checks the sender ID and API key and answers a wrong
				// pair with a SASL failure.
				if (xml.startsWith("<auth"))
				{
					authenticated = true;
					write(out, "<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
					System.out.println("Signed in");
				}
				else if (xml.startsWith("<iq"))
				{
					String type = find("^<iq[^>]*\\stype=[\"']([^\"']*)", xml);
					String id = find("^<iq[^>]*\\sid=[\"']([^\"']*)", xml);
					if ("get".equals(type) || "set".equals(type))
					{
						if (xml.contains("<bind"))
						{
							String resource = find("<resource>([^<]*)</resource>", xml);
							current = out;
							write(out, "<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>server@"
									+ SERVICE + "/" + (resource == null ? "gcm" : resource) + "</jid></bind></iq>");
						}
						else
						{
							String to = find("^<iq[^>]*\\sto=[\"']([^\"']*)", xml);
							write(out, "<iq type='result' id='" + id + "'" + (to == null ? "" : " from='" + to + "'") + "/>");
						}
					}
				}
				else if (xml.startsWith("<message"))
				{
					String json = find("<gcm[^>]*>(.*)</gcm>", xml);
					if (json == null)
						continue;
					json = unescape(json);
					System.out.println("GCM downstream: " + json);
					String messageId = find("\"message_id\"\\s*:\\s*\"([^\"]*)\"", json);
					String to = find("\"to\"\\s*:\\s*\"([^\"]*)\"", json);
					if (messageId != null && to != null && !json.contains("\"message_type\""))
						write(out, "<message id='ack-" + ids.incrementAndGet() + "'><gcm xmlns='google:mobile:data'>"
								+ escape("{\"message_type\":\"ack\",\"from\":\"" + to + "\",\"message_id\":\"" + messageId + "\"}")
								+ "</gcm></message>");
				}
			}
		}
		catch (IOException exc)
		{
			System.out.println("Connection ended: " + exc);
		}
		System.out.println("Disconnected: " + socket.getRemoteSocketAddress());
	}
}
