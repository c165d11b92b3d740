// Example of mpp.webserver: a WebServer with one handler, secured so that clients can register.
//
// java -cp target/dscserver.jar examples/WebServerExample.java [port]   (default 8080)

import mpp.webserver.ClientDefinition;
import mpp.webserver.ServerDefinition;
import mpp.webserver.WebServer;

/**
 * Starts a WebServer named example on the port from the first argument, or
 * ServerDefinition.DEFAULT_PORT, and answers /hello with a plain text greeting.
 */
public class WebServerExample
{
	public static void main(String[] args)
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : ServerDefinition.DEFAULT_PORT;
		WebServer server = new WebServer(new ServerDefinition("example", port, true))
		{
			@Override
			public void onConnected()
			{
				System.out.println(getName() + " listening on port " + getPort());
			}

			@Override
			public void onException(Throwable exc)
			{
				System.out.println(getName() + " error: " + exc);
			}

			@Override
			public void onRegistrationRequest(ClientDefinition client)
			{
				// Accepts each registration request by adding the client to the server's
				// definition.
				getServerDefinition().addClient(client);
				System.out.println("Registered " + client.getName());
			}
		};
		// The lambda reads server, which is effectively final, only when a request arrives, by
		// which time it is assigned.
		server.registerHandler("/hello", receiver -> receiver.sendResponse("Hello from " + server.getName() + "\n"));
		server.startServer();
	}
}
