package mpp.dsc;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;

import mpp.library.Secrets;
import mpp.library.UserLog;
import mpp.library.Util;

/**
 * This abstract class defines interface to the DscServer and Envisalink
 * 
 */
public abstract class Connect2DS {
	
	
	/**
	 * Copyright statement
	 */
	public static final String Copyright = "Copyright (c) 2021. Copyright for Example Vendor, all rights reserved.";
	
	/**
	 * Interval between poll commands sent to keep the connection alive
	 */
	public static final int PollInterval = 2 * 60 * 1000;
	/**
	 * Time to wait for a command acknowledgement before the command is
	 * retransmitted
	 */
	public static final int AcknowledgementTimeout = 3 * 1000;
	
	/**
	 * The maximum time to wait for a connection
	 */
	public static final int ConnectTimeout = 10 * 1000;
	/**
	 * Number of retransmissions after the first send. With 2, a command goes out at most three
	 * times, so one that is never acknowledged causes a disconnect about 9 s (3 ×
	 * AcknowledgementTimeout) after it was first sent.
	 */
	private static final int RetryLimit = 2;
	
	/**
	 * Indicates that the remote host is a DscServer
	 */
	protected static boolean dscServer;
	/**
	 * Indicates that the remote host is a Java DscServer
	 */
	protected static boolean javaDscServer = false;
	
	public static boolean isDscServer() { return dscServer; }
	
	
	public static boolean isJavaDscServer() { return javaDscServer; }
	
	private static String LogClass = "mpp" + Connect2DS.class.getSimpleName();						// tag used for Util.Log
	
	
	/**
	 * The identity of this client
	 */
	private String identity;
	
	
	private PublicKey serverPublicKey = null;
	private SecretKey clientKey;

	private SocketManager socketManager;
	
	/**
	 * A single thread, so send() calls reach the socket manager in the order they were made, and
	 * off the caller's thread.
	 */
	private ExecutorService sender = Executors.newSingleThreadExecutor();

	/**
	 * Shared by all instances for connect, receive and close work. Each connection's receive loop
	 * holds one of its threads for the life of the connection.
	 */
	private static final ExecutorService closer = Executors.newCachedThreadPool();
	////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Create a DSC alarm host
	 * @param logClass Name to associate with log
	 * @param identity the identity of the client
	 * @param key key credential used for encrypted communication
	 */
	public Connect2DS(String logClass, String identity, SecretKey key) {
		Connect2DS.LogClass = logClass + getClass().getSimpleName() ;
		this.identity = identity;
		this.clientKey = key;
	}
	
	/**
	 * The field is cleared before closing so that isManaging() in the old manager turns false at
	 * once. This stops its receive loop, retries and poller sends even though the socket closes
	 * later.
	 */
	private void closeSocket() {
		SocketManager closing = socketManager;
		socketManager = null;
		if (closing != null) {
			closing.loggedIn = false;
			closing.close();
		}
	}

	/**
	 * Connect to the server
	 * @param dstName destination IP address or name
	 * @param dstPort destination port
	 */
	public synchronized void connect(String dstName, int dstPort) {
		// Only one manager exists at a time, so a connect while one exists is ignored, even to
		// another target. Use reconnect(dstName, dstPort) to switch targets.
		if (socketManager == null) {
			UserLog.writeLog("Envisalink - connecting to " + dstName + ":" + dstPort);			
			// A secured server sends its key again at each connection
			serverPublicKey = null;
			socketManager = new SocketManager(dstName, dstPort);
			socketManager.manage();
		}
	}
	
	public class AckTimeoutException extends Exception
    {
        private static final long serialVersionUID = 1L;
        /**
         * Construct the exception with the message
         * @param message the message
         */
        public AckTimeoutException(String message)
        {
            super(message);
        }
    }
	
	/**
	 * Disconnect from the DSC gateway (note this will prevent the gateway
	 * from communicating with the alarm panel)
	 */
	public void disconnect() { disconnect(null); };
	
	/**
	 * Disconnect from the DSC gateway (note this will prevent the gateway
	 * from communicating with the alarm panel)
	 */
	public void disconnect(Exception exc) {
		if (exc == null) {
			UserLog.writeLog("Envisalink - disconnecting");
		} else {
			UserLog.writeLog("Envisalink - disconnecting", exc);
		}
		closeSocket();	
		if (exc == null) {
			UserLog.writeLog("Envisalink - disconnected");
		} else {
			UserLog.writeWarning("Envisalink - unsolicited disconnect", exc);
		}
		
		// Called on every disconnect, even when nothing was connected. exc is null only for a
		// requested disconnect.
		handleDisconnect(exc);
	}
	
	public String getTargetName() {
		return (socketManager == null ? "Not Connected" : socketManager.dstName + ":" + socketManager.dstPort);
	}
	
	public abstract void handleConnect(String target);
	
	public abstract void handleDisconnect(Exception exc);
	
	public abstract boolean handleKeyRelease(String target);
	
	public abstract void handleSent(Commands.Command command);
	
	public abstract String handleSupplyPassword();
	
	public abstract boolean isAllowRestricted();
	
	public boolean isConnected() {
		if ((socketManager != null) && socketManager.loggedIn) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * True from connect() until the gateway reports a successful login, including while the TCP
	 * connect is still pending.
	 */
	public boolean isConnecting() {
		if ((socketManager != null) && !socketManager.loggedIn) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isRemoteSecure() {
		if (serverPublicKey != null) {
			return true;
		} else {
			return false;
		}
	}
	
	private void reconnect() {
		if (socketManager != null) {
			String dstName = socketManager.dstName;
			int dstPort = socketManager.dstPort;
			closeSocket();
			connect(dstName, dstPort);
		}
	}
	
	/**
	 * Disconnect from and reconnect to DSC gateway at the given address
	 * @param dstName destination IP address or name
	 * @param dstPort destination port
	 */
	public void reconnect(String dstName, int dstPort) {
		if (socketManager != null) {
			closeSocket();
		}
		connect(dstName, dstPort);
	}
	
	/**
	 * Send a command to the server
	 * @param command The command to send
	 */
	public void send(final Commands.Command command) {
		if (isConnected()) {
			// Checked again on the sender thread because the manager may have been replaced or
			// logged out since isConnected() was checked.
			sender.execute(new Runnable() {
				@Override
				public void run() {
					SocketManager manager = socketManager;
					
					if ((manager != null) && manager.loggedIn) {
						manager.send(command);
					}
				}
			});
		} else if (!isConnecting()) {
			// A send while not connected is reported through handleDisconnect rather than thrown.
			// One made while the connection is still being made is dropped.
			disconnect(new Exception("Send error - not connected"));
		}
	}
	
	////////////////////////////////////////////////////////////////////////////
	
	abstract public void handleEvent(Events.Event event);
	
	////////////////////////////////////////////////////////////////////////////
	private class DscThreadFactory implements ThreadFactory {
		private String name;

		public DscThreadFactory(String name) {
			this.name = name;
		}

		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, Connect2DS.LogClass + " " + getTargetName() + " " + name);
		}
	}

	/**
	 * transmitQueue is also the lock for ackTimer. At most one command awaits acknowledgement, and
	 * the rest wait in transmitQueue in send order.
	 */
	private class SocketManager {	
		private final List<Commands.Command> transmitQueue = new ArrayList<Commands.Command>();
		public boolean loggedIn = false;		
		private Timer poller = null;	
		private AckTimer ackTimer = null;		
		private final AtomicReference<Socket> socketRef = new AtomicReference<Socket>();
		private final String dstName;
		private final int dstPort;
		
		
		private boolean secured = false;
		
		////////////////////////////////////////////////////////////////////////
		
		private class AckTimer {
			private Commands.Command command;
			private Timer timer;
			private int retries;
			
			/**
			 * Each transmission gets its own Timer thread, which fires once after
			 * AcknowledgementTimeout. retries is how many retransmissions remain.
			 */
			public AckTimer(Commands.Command command, int retries) {
				this.command = command;
				this.retries = retries;
				timer = new Timer(this.command.toString() + " AckTimer");
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						handleTimeout();
					}}, AcknowledgementTimeout);
			}
			
			public boolean acknowledges(int command) {
				synchronized (transmitQueue) {
					// Matches only while this is still the current timer and the acknowledged
					// command number equals the one sent. A late ack for a command already
					// retransmitted or completed is ignored.
					if (timer != null && ackTimer == this && this.command.getCommand() == command) {
						Util.Log.i(LogClass, "Received ack for " + this.command);
						timer.cancel();
						ackTimer = null;
						return true;
					} else {
						return false;
					}
				}
			}
			
			public void cancel() {
				if (timer != null) {
					timer.cancel();
				}
				synchronized (transmitQueue) {
					if (ackTimer == this) {
						ackTimer = null;
					}
				}
			}
			
			private void handleRetry(String message) {
				synchronized (transmitQueue) {
					if (isManaging()) {
						if (ackTimer == this) {
							// Post-decrement: retries of 2, 1 and 0 give two retransmits, and the
							// third timeout disconnects with AckTimeoutException.
							if (retries-- > 0) {
								UserLog.writeLog("Envisalink - retransmit of " + command + ", " + retries + " remaining");
								transmit(command, retries);
							} else {
								UserLog.writeError("Envisalink - error sending " + command + ": " + message);
								disconnect(new AckTimeoutException(message + " for " + command));
							}
						}
					}
				}
			}
			
			private void handleTimeout() {
				timer.cancel();
				handleRetry("Acknowledgement timeout");
			}

		}
		////////////////////////////////////////////////////////////////////////
		
		public SocketManager(String dstName, int dstPort) {
			this.dstName = dstName;		// connect to this Host name
			this.dstPort = dstPort; 	// connect to this port on that host
		}
		
		private Socket getSocket() { return socketRef.get(); }
		
		public void close() {	
			if (getSocket() == null) {
				return;
				
			}
			// Shutting the socket down first ends a receive loop blocked in read. The rest runs on
			// the closer pool and waits for the socketRef lock, which the task in manage() holds
			// while that loop runs.
			Util.close(getSocket());
			closer.execute(new Runnable() {
				@Override
				public void run() {
					synchronized (socketRef) {
						if (getSocket() == null)
							return;
						try {					
							if (ackTimer != null)
								ackTimer.cancel();
							if (poller != null)
								poller.cancel();
							Util.close(getSocket());
							UserLog.writeLog("Envisalink - closed " + getSocket());
						}
						catch (Exception exc) {
							UserLog.writeLog("Envisalink - exception closing socket " + getSocket(), exc);
						}
						finally {
							socketRef.set(null);
						}
					}
				}});
		}
		
		private void commandComplete() {
			synchronized (transmitQueue) {
				if (ackTimer != null)
					ackTimer.cancel();
				ackTimer = null;
				if (transmitQueue.size() > 0) {
					// The next queued command starts again with the full RetryLimit.
					transmit(transmitQueue.remove(0), RetryLimit);
				}
			}
		}
		
		private void handleIdentify(Events.LoginResponse response) 
		{
			if ((response.getLoginState() == Events.LoginResponse.State.restricted) &&
					!isAllowRestricted())
			{
				disconnect(new Exception("Subscription is required to connect to the DscServer"));    	
			}
			else
			{
					// Secure the connection with the server public key
					try {
						// From here until login succeeds, transmit() encrypts with this server
						// key.
						serverPublicKey = Secrets.getPublicKey(response.getKey());
						if (clientKey == null) {
							disconnect(new Exception("Client is not registered, cannot conect to this secured server"));
						}
						else {
							transmit(new Commands.Identity(identity), RetryLimit);
						}
					} catch (Exception e) {
						UserLog.writeException("Error determining server Public Key", e);
						disconnect(e);
					}	        	
			}
		}

		private boolean isManaging() {
			if (socketManager == this)
				return true;
			else
				return false;
		}
		

		public void manage() {
			if (getSocket() == null) {
				closer.execute(new Runnable() {
					@Override
					public void run() {
						synchronized (socketRef) {
							if (getSocket() == null) {
								long startTime = System.currentTimeMillis();
								try {
									socketRef.set(new Socket());
									getSocket().setKeepAlive(true);
									// 4 minutes is two PollInterval periods, so a read that sees
									// no data for that long throws and ends the connection.
									getSocket().setSoTimeout(2 * PollInterval);  // timeout the connection if no data is received in the last 2 intervals of the ping
									getSocket().setTcpNoDelay(true);
									getSocket().connect(new InetSocketAddress(dstName, dstPort), ConnectTimeout);
									UserLog.writeLog("Envisalink - connected");
									manageReceiver();
								}
								catch (Exception exc) {
									UserLog.writeLog("Envisalink - connect Exception", exc);					
									if (isManaging()) {
										socketManager = null;
									}
									// A failed attempt is stretched to at least ConnectTimeout, so
									// even an attempt that fails quickly takes 10 s before
									// handleDisconnect runs.
									if (System.currentTimeMillis() - startTime < ConnectTimeout) {
										try {
											Thread.sleep(ConnectTimeout - (System.currentTimeMillis() - startTime));
										} catch (InterruptedException e) { }
									}
									// A connection started meanwhile is not this attempt's to close
									if (socketManager == null)
										disconnect(exc);
								}
								finally {
									// Runs after success or failure. After a normal connection it
									// is reached only once the receive loop has returned.
									close();
								}
							}
						}
					}});
			}
		}
		
		// Receive data from the DSC device
		private void manageReceiver() {
			try {
				while (isManaging()) {
					// One byte is read per character with no charset decoding. A line ends at LF
					// and CR is dropped, so CRLF and a bare LF frame alike.
					StringBuffer data = new StringBuffer();
					while (isManaging()) {
						int b = getSocket().getInputStream().read();
						if (b == -1) {
							data = null;
							break;
						}
						else if (b == 0x0D)
							continue;
						else if (b == 0x0A)
							break;
						else
							data.append((char)b);	
					}	
					if (data == null) {
						UserLog.writeLog("Remote closed socket, input stream EOF", UserLog.Type.warning);
						break;
					}
					
					// there is data to process
					if (isManaging()) {
						// Events are handled under the transmitQueue lock so acknowledgement
						// handling cannot interleave with a send or a retry.
						synchronized (transmitQueue) {
    						if (data.length() == 0)
    							Util.Log.w(LogClass, "No data received");
    						else {
    							Util.Log.v(LogClass, "Received: " + data);
    							String received = data.toString();
    							// secured is set before the login reply or the client key is sent,
    							// so later replies are decrypted with the client key.
    							if (secured && (serverPublicKey != null) && (clientKey != null)) {
		    						// The received data needs to be decrypted before processing
    								received = Secrets.decrypt(received, clientKey);
		    					} 
    							// parse the data into an event
	    						Events.Event event = new Packet(received).getEventInstance();
	    						Util.Log.i(LogClass, "Received " + event);
	    						
	    						// A SystemError while a LabelsRequest awaits acknowledgement marks
	    						// the remote as not a DscServer and is not passed to handleEvent.
	    						if ((event instanceof Events.SystemError) && (ackTimer != null) && (ackTimer.command instanceof Commands.LabelsRequest)) {
	    							// The labels request generated an error response
	    							// Don't update the event (not handled)
	    							dscServer = false;
	    						} else {
	    							// update the event with the content
	    							handleEvent(event);	    							
	    						}
	
	    						// process ack / nack
    							if (event instanceof Events.CommandAcknowledge) {
    								int acked = ((Events.CommandAcknowledge)event).getAcknowledgedCommand();
    								if (ackTimer != null && ackTimer.acknowledges(acked))
    									commandComplete();
    							}		
    							else if (event instanceof Events.SystemError) {
                                    // move to the next command only for error numbers of 15 and above
    								if ((ackTimer != null) && (((Events.SystemError)event).getSystemErrorNumber() >= 15))
    	 								commandComplete();   		
                                }
                                else if (event instanceof Events.SoftwareVersion) {
                                    // These flags are static, so the last SoftwareVersion received
                                    // by any instance sets them for all instances.
                                    dscServer = event.getData().contains("DscServer");
                                    javaDscServer = event.getData().contains("Java");
                                    Util.Log.i(LogClass, event.toMessage());
                                } 
                                else if (event instanceof Events.LoginResponse) {
                                	processLoginResponse((Events.LoginResponse)event);
    							}
    							else if (event instanceof Events.BadChecksumEvent) {
	    							// Before login, any packet that fails its checksum triggers
	    							// sending the password.
	    							if (!loggedIn) {
    									// not yet logged in, send the password
	    								transmit(new Commands.NetworkLogin(handleSupplyPassword()), RetryLimit);
	    							}
    							}
                            }
                        }
                    }
                }
			}
			catch (Exception exc) {
				UserLog.writeLog("Envisalink - read thread exception", exc);
				if (isManaging()) {
					// report security failures as a registration problem
					if (exc instanceof GeneralSecurityException) {
						disconnect(new Exception("Security Exception - " + 
								"this client is improperly registered with " +
								getSocket().getInetAddress() + 
								".  Remove the client from the server registry and retry.", exc));
					}
					else {
						disconnect(exc);
					}
				}
			}
			// Still managing here means the remote or a read error ended the loop, not a local
			// close.
			if (isManaging()) {
				UserLog.writeLog("Envisalink - Unexpected read thread shutdown on " + getSocket(), UserLog.Type.error);
				disconnect(new Exception("Remote " + getSocket() + " disconnected"));
			}
			else
			     Util.Log.i(LogClass, "Read thread shutdown compete for " + getSocket());
     	}
		
		/**
		 * Called from the receive loop while transmitQueue is held.
		 */
		private synchronized void processLoginResponse(Events.LoginResponse response) {
			
			switch (response.getLoginState())
			{
			case timeout:
				disconnect(new Exception("Login timeout"));
				break;
			case success:
				socketManager.loggedIn = true;
				secured = true;
				// Completes the login command and starts any commands queued in the meantime.
				commandComplete();
				poller = new Timer("Connection Poller");
				// The first poll goes out after one PollInterval, then every PollInterval. It is
				// sent through the outer send(), and each poll waits for an acknowledgement like
				// any other command.
				poller.schedule(new TimerTask() {
					@Override
					public void run() {
						if (isManaging()) {
							send(new Commands.Poll());
						}
					}}, PollInterval, PollInterval);
				handleConnect(socketManager.dstName + ":" + socketManager.dstPort);
				break;
			case fail:
				disconnect(new Exception("Login failed (invalid password)"));
				break;
			case pending:
				// The gateway is asking for the password
				transmit(new Commands.NetworkLogin(handleSupplyPassword()), RetryLimit);
				break;
			case restricted:
			case identify:
				handleIdentify(response);
				break;
			case clientKey:
			case clientKeyNew:
				// Release the client key (authentication happens on the server)
				if (handleKeyRelease(getTargetName())) {
					// Set before sending so the reply is decrypted with the client key. The
					// PublicKey command itself is encrypted with the server key when one is known,
					// since loggedIn is still false.
					secured = true;
					transmit(new Commands.PublicKey(Secrets.getKeyString(clientKey)), RetryLimit);
				}
				else {
					disconnect(new Exception("Client is not registered to this server"));
				}
				break;
			default:
				break;
			}
		}
		
		public void send(final Commands.Command command) {
			synchronized (transmitQueue) {
				// FIFO order: the new command is appended, and the head is sent only when nothing
				// awaits an acknowledgement.
				transmitQueue.add(command);
				if (ackTimer == null)
					transmit(transmitQueue.remove(0), RetryLimit);
			}
		}
		
		private void transmit(Commands.Command command, int retries) {
			synchronized (transmitQueue) {
				try {
					if (!isManaging())
						throw new Exception("Not managing socket, cannot transmit");
					
					Util.Log.i(LogClass, "Transmitting: \"" + command + "\"");
					String content = command.getContent();
					// The two-digit checksum is appended to the plaintext before encryption, e.g.
					// "500005" becomes "5000052A".
					content += Packet.checksum(content);
					if (loggedIn && (serverPublicKey != null) && (clientKey != null))
						content = Secrets.encrypt(content, clientKey);
					else if (serverPublicKey != null)
						// Connecting to server for the first time and secured
						content = Secrets.encrypt(content, serverPublicKey);
						
					// getBytes() uses the platform default charset.
					byte[] contentBytes = content.getBytes();
					byte[] data = new byte[contentBytes.length + 2];
		        	for(int i = 0; i < contentBytes.length; i++)
		        		data[i] = contentBytes[i];
		        	data[contentBytes.length] = 0x0D;	// carriage return
		        	data[contentBytes.length + 1] = 0x0A; // line feed
		            getSocket().getOutputStream().write(data);
		            getSocket().getOutputStream().flush();		            
		            // Created after the flush so the timeout counts from the write. On a
		            // retransmit it replaces the previous timer.
		            ackTimer = new AckTimer(command, retries);	    			    
		            handleSent(command);
				}
				catch (Exception exc) {
					// Any failure, including not being the current manager, disconnects.
					Util.Log.e(LogClass, "Error transmitting " + command, exc);
					UserLog.writeLog("Envisalink - error transmitting", exc);
					disconnect(exc);
				}
			}
		}		

	}

}
