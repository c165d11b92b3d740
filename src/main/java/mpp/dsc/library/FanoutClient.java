/*
 * Tracks one connected client of the FanoutServer. It receives the client's commands, runs a login
 * handshake, answers some commands from the server's caches and forwards the rest to the panel
 * through the server. Subclasses supply the transport: transmit, isConnected, doDisconnect, getId
 * and the login and key handlers. handleCommand and send are final, so dispatch and null filtering
 * stay the same for every transport. TcpClient reads newline-terminated lines on a pooled thread,
 * decrypts them with the key for the current login stage, and runs each parsed command through
 * handleCommand on another pooled thread. Outgoing events pass through a single-thread transmitter
 * that appends a checksum, encrypts when a client key exists, and writes CRLF-terminated bytes.
 */
package mpp.dsc.library;

import java.net.Socket;
import java.security.KeyPair;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.crypto.SecretKey;

import mpp.dsc.Commands;
import mpp.dsc.Events;
import mpp.dsc.Packet;
import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

/**
 * Used by the FanoutServer to keep track of connected clients
 */

public abstract class FanoutClient
    {
    // Instance Variables

    protected KeyPair serverKey = null;
    /**
     * Symmetric key for this client, set from the server's identity lookup, from a PublicKey
     * command or through updateKey; once non-null, TcpClient encrypts outgoing non-login events
     * with it and, after login, decrypts incoming lines with it.
     */
    protected SecretKey clientKey = null;
    /**
     * Identity the client sent in an Identity command; TcpClient refuses a PublicKey command until
     * this is set.
     */
    protected String clientIdentity = null;
    protected FanoutServer fanoutServer;						// Parent
    protected String name;
    /**
     * Tag used in every log call here and in the names of TcpClient's pool threads.
     */
    static String LogClass = Util.getLogClass(FanoutClient.class);

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    protected FanoutClient(FanoutServer fanoutServer, String name, KeyPair serverKey)
	{
	this.fanoutServer = fanoutServer;
	this.serverKey = serverKey;
	this.name = name;

	} // FanoutClient

    //----------------------------------------------------------------------------------------------
    // Disconnect the client
    //----------------------------------------------------------------------------------------------

    public void disconnect()
	{
	// Public entry point; the actual teardown is left to the transport subclass.
	doDisconnect();

	} // disconnect

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    protected abstract void doDisconnect();

    //----------------------------------------------------------------------------------------------
    // Get a unique client id
    //----------------------------------------------------------------------------------------------

    protected abstract String getId();

    //----------------------------------------------------------------------------------------------
    // Get the client name
    //----------------------------------------------------------------------------------------------

    protected String getName()
	{
	return name;

	} // getName

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    protected abstract void handleClientKey(String clientKey);

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    final void handleCommand(Commands.Command command)
	{
	// Dispatch order matters: login-related commands return before any acknowledgement is sent,
	// while every other valid command is acknowledged first, then answered from server state,
	// dropped, or forwarded to the panel.
	Util.Log.v(LogClass, "Client "+name+" Received "+command);

	// Commands can still be queued on pool threads after the server dropped this client or the
	// socket closed; those are discarded with no reply.
	if (!fanoutServer.isClient(this) || !isConnected()) return;

	// Invalid commands get neither an acknowledgement nor a response.
	if (command.isValid())
	    {
	    // If login attempt, deal with it here

	    if (command instanceof Commands.NetworkLogin)
		{
		// Login, Identity and PublicKey handling sends its own acknowledgements and responses, so
		// the generic acknowledgement below is skipped for them.
		handleLogin((Commands.NetworkLogin)command);
		return;
		}

	    if (command instanceof Commands.Identity)
		{
		handleIdentity(((Commands.Identity)command).getIdentity());
		return;
		}

	    if (command instanceof Commands.PublicKey)
		{
		handleClientKey(((Commands.PublicKey)command).getPublicKey());
		return;
		}

	    // Acknowledge we received the command

	    send(Events.CommandAcknowledge.createInstance(command.getCommand()));

	    // if status request, send cached status

	    if (command instanceof Commands.StatusRequest)
		{
		// The cached events are sent one by one through send, which skips null entries.
		send(fanoutServer.getCachedEvents());
		return;
		}

	    // If requesting log, send as specified

	    if (command instanceof Commands.RequestLog)
		{
		fanoutServer.sendLog(this, ((Commands.RequestLog)command).getMaxRecords());
		return;
		}

	    if (command instanceof Commands.LabelsRequest)
		{
		send(fanoutServer.getLabelEvents());
		return;
		}

	    // Ignore certain commands

	    if (command instanceof Commands.TimeStampControl) return;
	    // These controls are acknowledged to the client but are not passed on to the panel.
	    if (command instanceof Commands.TimeBroadcastControl) return;
	    if (command instanceof Commands.Poll) return;
	    if (command instanceof Commands.SetDateAndTime) return;

	    // If requesting zone timer dump, send zone restores

	    if (command instanceof Commands.DumpZoneTimers)
		{
		send(fanoutServer.getZoneRestores());
		return;
		}

	    // Operating properties download and upload

	    if (command instanceof Commands.OperatingProperties)
		{
		handleOperatingProperties((Commands.OperatingProperties)command);
		return;
		}

	    if (command instanceof Commands.OperatingPropertiesRequest)
		{
		handleOperatingPropertiesRequest();
		return;
		}

	    // Send command to panel if it is connected

	    if (fanoutServer.isConnected())
		fanoutServer.sendCommand(command);
	    }

	} // handleCommand

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    private void handleIdentity(String identity)
	{
	// Without a server key pair there is no encrypted handshake, so an Identity command drops the
	// client.
	if (serverKey == null) { fanoutServer.removeClient(this); return; }

	Util.Log.i(LogClass, "Client " + identity + " is attempting to connect");

	clientIdentity = identity;
	// verifyIdentity gives the stored key for a known identity or null; a known client only gets
	// pending and may log in with that key, while an unknown one gets an Identity acknowledgement
	// and clientKeyNew, after which handleClientKey accepts its PublicKey.
	clientKey = fanoutServer.verifyIdentity(clientIdentity);

	if (clientKey != null)
	    send(Events.LoginResponse.createInstance(Events.LoginResponse.State.pending));
	else
	    {
	    send(Events.CommandAcknowledge.createInstance(Commands.getCommand(Commands.Identity.class)));
	    send(Events.LoginResponse.createInstance(Events.LoginResponse.State.clientKeyNew));
	    }

	} // handleIdentity

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    protected abstract void handleLogin(Commands.NetworkLogin login);

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    private void handleOperatingProperties(Commands.OperatingProperties properties)
	{
	// The raw property data goes straight to the server; the client gets only the generic
	// acknowledgement already sent.
	fanoutServer.onOperatingProperties(properties.getData());

	} // handleOperatingProperties

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    private void handleOperatingPropertiesRequest()
	{
	String data = fanoutServer.onOperatingPropertiesRequest();
	// The server's property string becomes the payload of an OperatingPropertiesResponse event for
	// this client only.
	Events.Event response = Events.newEventInstance(Events.OperatingPropertiesResponse.class, data);

	send(response);

	} // handleOperatingPropertiesRequest

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    protected abstract boolean isConnected();

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    protected abstract void notifyConnected();

    //----------------------------------------------------------------------------------------------
    // Send event to client
    //----------------------------------------------------------------------------------------------

    public final void send(Events.Event event)
	{
	// Null events are ignored here, so callers can pass optional results directly.
	if (event != null)
	    transmit(event);

	} // send

    //----------------------------------------------------------------------------------------------
    // Send array of events to client
    //----------------------------------------------------------------------------------------------

    protected final void send(Events.Event[] events)
	{
	// The array itself must be non-null; only its null entries are skipped.
	for (Events.Event event : events)
	    if (event != null) send(event);

	} // send

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    protected abstract void transmit(Events.Event event);

    //----------------------------------------------------------------------------------------------
    // Update the client's encryption key
    //----------------------------------------------------------------------------------------------

    public void updateKey(String clientKey) throws Exception
	{
	// If Secrets cannot convert the string, the exception propagates and the previous key stays in
	// place.
	this.clientKey = Secrets.getSecretKey(clientKey);

	} // updateKey

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    static class TcpClient extends FanoutClient
	{
	/**
	 * Set only by handleLogin; it decides which commands run and which key decrypts incoming
	 * lines.
	 */
	boolean loggedIn = false;
	Socket socket;
	/**
	 * Runs the read loop, every received command and the delayed removal after a bad password, on
	 * up to five threads.
	 */
	private ScheduledExecutorService executor;
	// One thread writes, so packets reach the client in the order they were sent
	private final ExecutorService transmitter = Executors.newSingleThreadExecutor();

	//------------------------------------------------------------------------------------------
	// Constructor and read thread
	//------------------------------------------------------------------------------------------

	TcpClient(FanoutServer fanoutServer, final Socket socket, KeyPair serverKey)
	    {
	    // The client's name is its remote address string, used in log messages and thread names.
	    super(fanoutServer, socket.getInetAddress().toString(), serverKey);

	    // The factory reads name, which the super constructor has already set.
	    executor = Executors.newScheduledThreadPool(5, new ThreadFactory()
		{
		public Thread newThread(Runnable r)
		    { return new Thread(r, LogClass+": "+name); }
		});

	    this.socket = socket;

	    if (!executor.isShutdown())
		{
		executor.execute(new Runnable()
		    {
		    public void run()
			{
			// The read loop holds one pool thread for the life of the connection.
			TcpClient.this.run();
			}
		    });
		}

	    // The first event picks the handshake: pending when there is no server key, so lines stay
	    // plain text; otherwise identify or restricted with the server's public key string, after
	    // which incoming lines are decrypted with the matching private key until login.
	    if (serverKey == null)
		transmit(Events.LoginResponse.createInstance(Events.LoginResponse.State.pending));
	    else
		transmit(Events.LoginResponse.createInstance(
		    fanoutServer.restricted ? Events.LoginResponse.State.restricted :
		    Events.LoginResponse.State.identify,
		    Secrets.getKeyString(serverKey.getPublic())));
	    }

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	@Override protected void doDisconnect()
	    {
	    // Closing the socket makes the blocked read in run fail, which ends the loop and removes
	    // the client.
	    Util.close(socket);

	    if (!executor.isShutdown())
		executor.shutdown();
	    // Queued sends may still run, but later transmit calls are rejected and ignored.
	    transmitter.shutdown();

	    } // doDisconnect

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	@Override protected String getId()
	    {
	    // getHostName may perform a reverse lookup, so this call can block.
	    return socket.getInetAddress().getHostName();
	    } // getId

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	@Override
	protected void handleClientKey(String clientKey)
	    {
	    // A key is only taken after an Identity command, and only when the server has a key pair.
	    if ((serverKey == null) || (clientIdentity == null))
		{ fanoutServer.removeClient(this); return; }

	    Util.Log.i(LogClass, "Client "+clientIdentity+" is providing it's key");

	    try
		{
		this.clientKey = Secrets.getSecretKey(clientKey);
		// The acknowledgement and pending response are queued before acceptClient receives the
		// identity, the key string and the host name.
		transmit(Events.CommandAcknowledge.createInstance(
		    Commands.getCommand(Commands.PublicKey.class)));
		transmit(Events.LoginResponse.createInstance(Events.LoginResponse.State.pending));
		fanoutServer.acceptClient(this, clientIdentity, clientKey, getId());
		}

	    catch (Exception e)
		{
		Util.Log.w(LogClass, "Exception converting client key", e);
		}

	    finally
		{
		fanoutServer.removeClient(this);
		}

	    } // handleClientKey

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	protected void handleLogin(Commands.NetworkLogin login)
	    {
	    // With a server key, a login before any client key exists is ignored with no response.
	    if ((serverKey != null) && (clientKey == null))
		return;

	    // The server's current password is fetched for every attempt and compared exactly.
	    if (fanoutServer.supplyPassword().equals(login.getPassword()))
		{
		loggedIn = true;
		Util.Log.i(LogClass, "Client " + name + " is logged in");
		transmit(Events.LoginResponse.createInstance(Events.LoginResponse.State.success));
		}

	    else
		{
		// A failed attempt also clears any earlier successful login.
		loggedIn = false;
		UserLog.writeLog("Client " + name + " provided an invalid password");
		transmit(Events.LoginResponse.createInstance(Events.LoginResponse.State.fail));

		// Remove the client after a delay

		executor.schedule(new Runnable() { public void run()
		    { fanoutServer.removeClient(TcpClient.this); }
		    }, 10, TimeUnit.SECONDS);
		}

	    } // handleLogin

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	@Override
	protected boolean isConnected()
	    {
	    // Socket.isConnected stays true after close once the socket has connected, so the read
	    // loop ends through EOF or an exception, not through this check.
	    return socket.isConnected();
	    } // isConnected

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	@Override
	protected void notifyConnected()
	    {
	    } // notifyConnected

	//------------------------------------------------------------------------------------------
	// Client read thread
	//------------------------------------------------------------------------------------------

	final void run()
	    {
	    try
		{
		while (isConnected())
		    {
		    // Bytes are read one at a time: CR is dropped and LF ends the line, so "AB\r\n" yields
		    // "AB"; each byte becomes one char.
		    StringBuffer data = new StringBuffer();

		    while (isConnected())
			{
			final int b;

			// At EOF the partial line is discarded and data becomes null to mark the end of the
			// stream.
			if ((b = socket.getInputStream().read()) == -1)
			    { data = null; break; }

			if (b == '\r')
			    continue;

			if (b == '\n')
			    break;

			data.append((char)b);
			}

		    if (data == null)
			{
			Util.Log.i(LogClass, "Socket input stream EOF for " + socket);
			return;
			}

		    String received = data.toString();

		    // After login with a client key, that key decrypts; before login the server's private
		    // key does; with neither key the line is used as plain text.
		    if (loggedIn && (clientKey != null))
			received = Secrets.
			    decrypt(received, clientKey);

		    else if (serverKey != null)
			received = Secrets.
			    decrypt(received, serverKey.getPrivate());

		    // Process received text as a command

		    final Commands.Command command = new Packet(received).getCommandInstance();

		    // Until the client has logged in, only accept the login sequence

		    if (!loggedIn &&
			!(command instanceof Commands.NetworkLogin) &&
			!(command instanceof Commands.Identity) &&
			!(command instanceof Commands.PublicKey))
			{
			// Dropped lines get no reply; reading goes on with the next line.
			Util.Log.w(LogClass, "Client " + this + " sent a command before logging in");
			continue;
			}

		    // Once doDisconnect has shut the executor, the loop stops instead of submitting work
		    // that would be rejected.
		    if (executor.isShutdown())
			{
			Util.Log.i(LogClass, "Client " + this + " is shut down");
			return;
			}

		    // Commands run on pool threads, so several can run at once and finish out of arrival
		    // order.
		    executor.execute(new Runnable()
			{
			public void run()
			    {
			    handleCommand(command);
			    }
			});
		    }
		}

	    catch (Exception exc)
		{
		// Exceptions after the client was already removed, such as from a closed socket, are not
		// logged.
		if (fanoutServer.isClient(this))
		    Util.Log.w(LogClass, "Read thread exception for " + socket, exc);
		}

	    finally
		{
		Util.Log.i(LogClass, "Read thread shutdown compete, removing " + socket);
		// Every exit path, whether EOF, shutdown or exception, removes the client from the server.
		fanoutServer.removeClient(this);
		}

	    } // run

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	public String toString()
	    {
	    // A leading asterisk marks that a client key is set, followed by the identity if known,
	    // then the remote address and port.
	    return
		(clientKey == null ? "" : "*")+
		(clientIdentity == null ? "" : clientIdentity+" ")+
		(socket == null ? "Unknown" : socket.getInetAddress()+":"+socket.getPort());
	    } // toString

	//------------------------------------------------------------------------------------------
	//
	//------------------------------------------------------------------------------------------

	@Override
	protected void transmit(final Events.Event event)
	    {
	    if (event == null) return;

	    try
		{
		// The shutdown check does not cover a shutdown racing with execute; that case raises the
		// RejectedExecutionException caught below.
		if (!transmitter.isShutdown())
		    transmitter.execute(new Runnable()
		    {
		    public void run()
			{
			try
			    {
			    String content = event.getContent();

			    // The checksum is appended to the plain content, so it ends up inside the
			    // encrypted text.
			    content += Packet.checksum(content);

			    // LoginResponse events always go out unencrypted, even once a client key exists.
			    if ((clientKey != null) && !(event instanceof Events.LoginResponse))
				content = Secrets.encrypt(content, clientKey);

			    // getBytes uses the platform's default charset.
			    byte[] contentBytes = content.getBytes();
			    byte[] data = new byte[contentBytes.length+2];

			    System.arraycopy(contentBytes, 0, data, 0, contentBytes.length);

			    // Each event ends with CRLF; the reader in run drops CR and splits on LF.
			    data[contentBytes.length] = '\r';
			    data[contentBytes.length+1] = '\n';

			    socket.getOutputStream().write(data);
			    socket.getOutputStream().flush();
			    }

			catch (final Throwable exc)
			    {
			    // Any write or encryption failure drops the client from the server.
			    Util.Log.w(LogClass, "Send error for client " + socket, exc);
			    fanoutServer.removeClient(TcpClient.this);
			    }
			}
		    });
		}

	    catch (RejectedExecutionException e)
		{
		// shutdown in process, ignore
		}

	    } // transmit

	}; // class TcpClient

    //----------------------------------------------------------------------------------------------
    //
    //----------------------------------------------------------------------------------------------

    } // class FanoutClient
