/*
 * Abstract base for a small HTTP server that binds a ServerSocket and hands each accepted
 * connection to a handler chosen by URL prefix. startServer runs the bind-and-accept loop on its
 * own single-thread executor and retries a failed bind after growing pauses. Each connection runs
 * handleRequest on a cached client pool. stopServer clears the active flag, the published socket
 * and the executor, and the loop checks these to know when to exit. Subclasses supply onConnected,
 * onException and onRegistrationRequest, and the constructor always adds a built-in "/register"
 * handler.
 */
package mpp.webserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import mpp.library.HttpReceiver;
import mpp.library.UserLog;
import mpp.library.Util;

public abstract class WebServer
{
	/**
	 * Bind-retry pause in seconds; the loop caps it at MAX_RETRY_DELAY, sleeps, then doubles it,
	 * so the sleeps run 1, 2, 4, 8, 16, 32, 64, 120, 120, and so on.
	 */
	private static final int RETRY_DELAY = 1;
	private static final int MAX_RETRY_DELAY = 120;
	private static final String LogClass="mpp"+WebServer.class.getSimpleName();

	private ServerDefinition serverDefinition;

	/**
	 * The server socket on which the server is listening
	 */
	private ServerSocket serverSocket;
	/**
	 * Keyed by handler with the URL pattern as value, so registering one handler again replaces
	 * its pattern. HashMap iteration order is unspecified, so when several prefixes match,
	 * registration order does not decide which handler wins.
	 */
	private HashMap<RequestHandler,String> registry=new HashMap<RequestHandler,String> ();
	/**
	 * Set true by startServer and false by stopServer; together with the captured executor it
	 * decides whether the server loop keeps going.
	 */
	private boolean active;

	/**
	 * Thread running the loop that accepts client connections
	 */
	ExecutorService serverExecutor;


	public WebServer(ServerDefinition serverDefinition)
	{
		this.serverDefinition=serverDefinition;
		registerHandler("/register", new RegisterRequestHandler());
	}

	private static void closeSocket(ServerSocket socket)
	{
		if (socket!=null)
		{
			try
			{
				socket.close();
			} catch (IOException e)
			{
				Util.Log.w(LogClass,"Closing socket: "+socket, e);
			}
		}
	}


	public String getName()
	{
		return serverDefinition.getName();
	}

	public int getPort()
	{
		// Before binding, this is the configured port, which the loop binds with. After binding,
		// it is the real local port, which differs when the configured port is 0 and the system
		// picks one.
		return serverSocket==null?serverDefinition.getPort():serverSocket.getLocalPort();
	}

	protected ServerDefinition getServerDefinition()
	{
		return serverDefinition;
	}

	/**
	 * Handles a client registration request and replies with the
	 * server key if the client supplied a name and a key.
	 * @throws IOException 
	 */
	protected void handleRegisterRequest(HttpReceiver httpReceiver) throws IOException
	{
		String json=httpReceiver.getBody();
		if (json!=null)
		{
			JsonParser parser=new JsonParser();
			// Malformed JSON, or a body that is not a JSON object, throws an unchecked exception
			// here, which handleRequest(Socket) turns into a 500 reply.
			JsonElement regJE=parser.parse(json);
			ClientDefinition client=ClientDefinition.loadFrom(regJE.getAsJsonObject());

			// Both the name and the hex key must be non-null and non-blank after trimming, or the
			// client is refused with 406.
			if (client.getName()!=null&&client.getName().trim().length()>0
					&&client.getHexKey()!=null&&client.getHexKey().trim().length()>0)
			{
				onRegistrationRequest(client);
				// The reply body is the server's JSON key as text, encoded with the platform
				// default charset.
				httpReceiver.sendResponse("application/json", getServerDefinition().getJsonKey().toString().getBytes());
			}
			else
			{	
				httpReceiver.sendResponse(HttpURLConnection.HTTP_NOT_ACCEPTABLE,"Missing client name or password");
			}
		}
		else
		{
			httpReceiver.sendResponse(HttpURLConnection.HTTP_NOT_ACCEPTABLE,  "Invalid Request");
		}

	}

	private void handleRequest(HttpReceiver httpReceiver) throws Exception
	{

		String url=httpReceiver.getUrl();
		if (url==null)
		{
			return;
		}
		// Both the URL and the patterns are lowercased, so matching ignores case.
		url=url.toLowerCase();
			
		Util.Log.v(LogClass,"Handling "+httpReceiver.getMethod()+" to "+url);
		
		boolean found=false;
		for (RequestHandler handler:registry.keySet()) 
		{
			String valueString = registry.get(handler).toLowerCase();
			// Every '*' is dropped and the rest is used as a plain prefix; for example,
			// "/Register*" becomes "/register", which also matches "/registration" and
			// "/register?x=1".
			while (valueString.contains("*"))
				valueString=valueString.replace("*", "");
			if (url.startsWith(valueString)) 
			{
				handler.handle(httpReceiver);
				found=true;
				break;
			}
		}
		// With no matching prefix, the request goes to handleDefault, which subclasses may
		// override; by default it replies 404.
		if (!found)
			handleDefault(httpReceiver);
	}

	protected void handleDefault(HttpReceiver httpReceiver) throws IOException
	{
		httpReceiver.sendResponse(HttpURLConnection.HTTP_NOT_FOUND,"Request not found");
	}

	/**
	 * Runs on a client-pool thread for one accepted socket and turns failures into HTTP replies
	 * instead of letting them escape.
	 */
	private void handleRequest(Socket socket)
	{
		Util.Log.i(LogClass,getName()+" handlingRequest on "+socket);
		HttpReceiver httpReceiver=new HttpReceiver(socket);
		try
		{
			Util.Log.v(LogClass,getName()+" on "+socket.getLocalAddress()+" "+socket.getRemoteSocketAddress());
			socket.setReuseAddress(true);
			// A 2000 ms read timeout limits how long a silent client can hold a pool thread on any
			// single read.
			socket.setSoTimeout(2000);

			handleRequest(httpReceiver);

		} catch (FileNotFoundException exc)
		{
			if (socket.isConnected())
			{
				try
				{
					Util.Log.i(LogClass,getName()+" Error handling client request "+httpReceiver.getRequestLine(), exc);
					httpReceiver.sendResponse(HttpURLConnection.HTTP_NOT_FOUND, exc.toString());
					
				} catch (IOException e)
				{
					Util.Log.w(LogClass,getName()+" Error getting client request line", exc);
				}
			}
		} catch (IOException exc)
		{
			if (socket.isConnected())
			{
				try
				{
					Util.Log.i(LogClass,getName()+" Error handling client request "+httpReceiver.getRequestLine(), exc);
					httpReceiver.sendResponse(HttpURLConnection.HTTP_BAD_REQUEST, exc.toString());
				} catch (IOException e)
				{
					Util.Log.w(LogClass,getName()+" Error getting client request line", exc);
				}
			}
		} catch (Exception exc)
		{
			if (socket.isConnected())
			{
				try
				{
					Util.Log.w(LogClass,getName()+" Internal error handling client request "+httpReceiver.getRequestLine(), exc);
					httpReceiver.sendResponse(HttpURLConnection.HTTP_INTERNAL_ERROR, exc.toString());
				} catch (IOException e)
				{
					Util.Log.i(LogClass,getName()+" Error sending client response",exc);
				}
			}

		} finally
		{
			// The socket is closed only when the receiver reports close; otherwise it is left open
			// after this method returns.
			if (httpReceiver.isClose())
			{
				Util.close(socket);
			}
		}
		Util.Log.i(LogClass,getName()+" handleRequest complete.");
	}

	public abstract void onConnected();

	public abstract void onException(final Throwable exc);


	public boolean isSecured()
	{
		return serverDefinition.isSecured();
	}

	public interface RequestHandler
	{
		public void handle(HttpReceiver httpReceiver) throws Exception;
	}

	public abstract void onRegistrationRequest(ClientDefinition client);

	private class RegisterRequestHandler implements RequestHandler
	{

		@Override
		public void handle(HttpReceiver httpReceiver) throws IOException
		{
			// Unsecured servers refuse registration with 405, and any method other than POST gets
			// 406.
			if (isSecured())
			{
				if ("POST".equals(httpReceiver.getMethod()))
				{

					handleRegisterRequest(httpReceiver);
				}
				else
				{
					httpReceiver.sendResponse(HttpURLConnection.HTTP_NOT_ACCEPTABLE, getName()+" Invalid registration request");
				}
			}
			else
			{
				httpReceiver.sendResponse(HttpURLConnection.HTTP_BAD_METHOD, getName()+" is not secured");
			}

		}

	}

	public void registerHandler(String url, RequestHandler handler)
	{
		registry.put(handler, url);		
	}

	/**
	 * startServer calls stopServer itself, so the second stop here finds nothing left to stop.
	 */
	public void restartServer()
	{
		Util.Log.i(LogClass,getName()+"Restarting web server");
		stopServer();
		startServer();
	}

	/**
	 * True from the moment the loop publishes its bound socket until stopServer clears it.
	 */
	public boolean isConnected()
	{
		if (serverSocket!=null)
			return true;
		return false;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active=active;
	}


	/**
	 * Stops any running server and starts a new one in the background,
	 * retrying the bind with growing pauses until it succeeds.
	 */
	public synchronized void startServer()
	{
		stopServer();
		setActive(true);
		Util.Log.i(LogClass, "Starting Server "+getName());
		 serverExecutor = Executors.newSingleThreadExecutor(new ThreadFactory()
		{
			
			@Override
			public Thread newThread(Runnable r)
			{
				
				return new Thread(r,LogClass+"Server for "+getName());
			}
		});
		final Runnable serverRunnable=new Runnable()
		{
			// Holds the executor that was current when this runnable was created. After a stop or
			// restart replaces serverExecutor, isRunning turns false for this older loop even if
			// active is true again, so two loops never both keep accepting.
			ExecutorService executor=serverExecutor;
			
			private boolean isRunning()
			{
				if (executor==serverExecutor&&isActive())
					return true;
				return false;
			}
			@Override
			public void run()
			{
				int retryPause=RETRY_DELAY;
				ServerSocket serverSocket=null;
				// Each loop run gets its own client pool; the shutdown in finally lets running
				// requests finish but accepts no new ones.
				final ExecutorService clientExecutor=Executors.newCachedThreadPool(new ThreadFactory()
				{
				
					@Override
					public Thread newThread(Runnable r)
					{
						return new Thread(r,LogClass+"Client for "+getName());
					}
				});
				try
				{
					while (serverSocket==null&&isRunning())
					{
						Util.Log.i(LogClass,getName()+" on "+getPort()+" server starting...");
						try
						{
							serverSocket=new ServerSocket(getPort());
							serverSocket.setReuseAddress(true);
							// Locks the same monitor as stopServer, so a stop cannot slip in
							// between the check and the publish. If a stop already happened,
							// returning leaves the new socket to be closed in finally.
							synchronized (WebServer.this)
							{
								if (!isRunning())
									return;
								WebServer.this.serverSocket=serverSocket;
							}
	
							Util.Log.i(LogClass,getName()+" on "+getPort()+" server started.");
							onConnected();
						} catch (BindException exc)
						{
							UserLog.writeLog(getName()+" on "+getPort()+": "+exc);
							Util.Log.e(LogClass,getName()+" on "+getPort()+" error", exc);
							Util.Log.w(LogClass,getName()+" on "+getPort()+" pausing for "+retryPause+"s", exc);
							// Sleeps only while still active; once inactive, the while condition
							// ends the retry loop.
							if (WebServer.this.isActive())
							{
								try
								{
									retryPause=Math.min(retryPause, MAX_RETRY_DELAY);
									Thread.sleep(retryPause*1000);
									retryPause=retryPause*2;
								} catch (InterruptedException e)
								{
								}
							}
						}
					}
					Util.Log.i(LogClass,getName()+" acceptThread started.");
					while (serverSocket!=null&&isRunning())
					{
						// accept blocks until a client connects. stopServer closing the socket
						// makes it throw, and because the socket is then closed, the catch logs
						// that as a normal stop.
						final Socket socket=serverSocket.accept();
						clientExecutor.execute(new Runnable()
						{
	
							@Override
							public void run()
							{
								handleRequest(socket);
							}
							
						});
					}
				} catch (Throwable exc)
				{
					if (serverSocket!=null&&serverSocket.isClosed())
					{
						Util.Log.v(LogClass,getName()+" on "+getPort()+" stopped",exc);
					}
					else
					{
						Util.Log.w(LogClass,getName()+" on "+getPort()+" error",exc);
						WebServer.this.onException(exc);
					}
				} finally
				{
					// Closing the local socket here also covers the case where it was bound but
					// never published.
					closeSocket(serverSocket);
					clientExecutor.shutdown();
					// Still running here means the loop ended without a stop or restart being
					// requested, so the server restarts itself.
					if (isRunning())
					
					{
						Util.Log.wtf(LogClass,getName()+" on "+getPort()+" server stopped...");
						// Restarts from the server thread. stopServer only shuts down this
						// executor without interrupting it, so this finally block completes
						// normally.
						restartServer();
					}
					else
					
					{
						Util.Log.i(LogClass,getName()+" on "+getPort()+" server stopped...");
					}
				}
			}
		};
      serverExecutor.execute(serverRunnable);
   }

  /**
   * Fields are cleared before the socket is closed so that, when accept throws, the loop's
   * isRunning check already sees a different executor and does not restart. A loop still sleeping
   * between bind retries wakes later and exits on that same check.
   */
  public synchronized void stopServer()
  {
  	  setActive(false);
  	  ExecutorService executor=serverExecutor;
    	ServerSocket serverSocket=this.serverSocket;
    	
    	this.serverSocket=null;
    	serverExecutor=null;
    	if (serverSocket!=null)
    		Util.Log.i(LogClass,getName()+" Stopping Server...");
    	closeSocket(serverSocket);
    	if (executor!=null)
    	{
    		executor.shutdown();
    		Util.Log.i(LogClass,getName()+" Stopped.");
    	}
   }

	public ServerSocket getServerSocket()
	{
		// Null before the first successful bind and after stopServer.
		return serverSocket;
	}

}
