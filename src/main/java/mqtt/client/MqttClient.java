package mqtt.client;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mpp.library.UserLog;

import mqtt.util.InBuffer;
import mqtt.util.MQTT_TYPE;
import mqtt.util.OutBuffer;
import mqtt.util.PublishedMessage;
import mqtt.util.QoS;

public abstract class MqttClient {
	
	protected String clientId;
	protected String userId;
	protected String password;
	
	private static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(10,
		    new ThreadFactory() {
		        public Thread newThread(Runnable r) {
		            return new Thread(r, "MqttClient");
		        }
		    });

	private Socket socket;
	private String serverAddress;
	static final int KeepAlive = 60; /**period in seconds */
	private static final AtomicInteger PacketIdentifier = new AtomicInteger();
	private static final String ServerAddress = "localhost";
	public static final int MqttPort = 1883;
	
	public abstract void received(PublishedMessage message) throws IOException;
	public abstract void connected();
	public abstract void disconnected();
	
	public MqttClient(String clientId) {
		this(clientId, "user", "password");
	}

	public MqttClient(String clientId, String userId, String password) {
		super();
		this.clientId = clientId;
		this.userId = userId;
		this.password = password;
	}

	public void closeClient()
	{
		if (socket != null)
		{
			try {
				socket.close();
			} catch (IOException e) {
				UserLog.writeWarning("MQTT closing client socket", e);
			}
			finally 
			{
				socket = null;
			}
		}
		UserLog.writeLog("MQTT closing "+this);
		disconnected();
	}
	
	/*
	 * The PINGREQ packet is sent from a Client to the Server. It can be used to:
		· Indicate to the Server that the client is alive in the absence of any
		other Control Packets being sent from the Client to the Server.
		· Request that the Server responds to confirm that it is alive.
		· Exercise the network to indicate that the Network Connection is active.
	 */
	private void sendPing() throws IOException
	{
		if (socket != null && !socket.isClosed()) {	
			byte[] response = {MQTT_TYPE.PINGREQ.getCode(), 0};
			synchronized (socket) {
				socket.getOutputStream().write(response);
			}	
		}
	}
	
	private boolean handlePublish(final int control, InBuffer buffer) throws IOException {
		PublishedMessage message = PublishedMessage.getMessage(control, buffer);
		received(message);
		OutBuffer response = new OutBuffer();
		response.addInt(message.getPacketIdentifier());
	    if (message.getQos() == QoS.AtLeastOnce)
	    	response.send(MQTT_TYPE.PUBACK, socket, 0);
    	else if (message.getQos() ==  QoS.ExactlyOnce)
    		response.send(MQTT_TYPE.PUBREC, socket, 0);
		return true;
	}

	private boolean processPacket(int control, byte[] content) throws IOException
	{
		MQTT_TYPE type = MQTT_TYPE.valueOf(control & 0xf0);
		InBuffer buffer = new InBuffer(content);
		if (type != null)
		{
			switch (type)
			{
			case CONNACK:
				{
					buffer.getByte(); /* ignore session flags */
					final byte code = buffer.getByte();
					if (code == 0)
					{
						UserLog.writeLog("MQTT "+this+" "+type+" code="+code+" '"+MQTT_TYPE.ConnAckReasons[code]+"'");
						connected();
					}
					else
						UserLog.writeWarning("MQTT "+this+" "+type+" code="+code+" '"+MQTT_TYPE.ConnAckReasons[code]+"'");
				}
				break;
			case DISCONNECT:
				UserLog.writeLog("MQTT "+this+" "+type);
				break;
			case PINGRESP:
				break;
			case PUBACK:
			case PUBCOMP:
				UserLog.writeLog("MQTT "+this+" "+type+" pid="+buffer.getInt());
				break;
			case PUBREC:
			case PUBREL:
				OutBuffer.sendQos2Reply(type, buffer, socket, 0);
				break;
			case PUBLISH:
				return handlePublish(control, buffer);
			case SUBACK:
				{
					final int pid = buffer.getInt();
					ArrayList<Byte> codes = new ArrayList<Byte>();
					while (buffer.hasRemaining())
						codes.add(buffer.getByte());
					UserLog.writeLog("MQTT "+this+" "+type+" pid="+pid+" codes="+codes);
				}
				break;
			default:
				UserLog.writeWarning("MQTT Unknown or unhandled type: "+type+" length="+content.length);
				return false;
			}
		}
		else {
			UserLog.writeWarning("MQTT Unknown or unhandled type: "+control);
			return false;
		}
		return true;
	}

	/*
	 * After a Network Connection is established by a Client to a Server, the first
	Packet sent from the Client to the Server MUST be a CONNECT Packet.
	 */
	public void sendConnect() throws IOException
	{
		if (socket != null && !socket.isClosed()) {
			OutBuffer buffer = new OutBuffer();
			buffer.addStringWithSize("MQTT");
			buffer.add((byte)4);
			/* Username Flag when a user is given, Password Flag when a password is given too, QoS=0 Will Flag 0, No Retain, Clean Session, none reserved */
			buffer.add((byte)(0x02 | (userId != null && userId.length() > 0 ? (password != null && password.length() > 0 ? 0xC0 : 0x80) : 0)));
			buffer.addInt(KeepAlive);
			buffer.addStringWithSize(clientId);
			byte flags = 0;
			if (userId != null && userId.length() > 0)
			{
				flags |= 0x80;
				buffer.addStringWithSize(userId);
				if (password != null && password.length() > 0)
				{
					flags |= 0x40;
					buffer.addStringWithSize(password);
				}
			}
			buffer.send(MQTT_TYPE.CONNECT, flags, socket, 0);
		}
		else throw new IOException("MQTT "+clientId+" is not connected to "+serverAddress);
	}
	
	/**
	 * Sends a SUBSCRIBE packet for a single topic filter.
	 * @param filter topic filter to subscribe to
	 * @param qos requested QoS
	 * @throws IOException if the socket is not connected or the write fails
	 */
	public void subscribe(String filter, QoS qos) throws IOException
	{
		if (socket != null && !socket.isClosed()) {
			OutBuffer buffer = new OutBuffer();
			buffer.addInt(PacketIdentifier.incrementAndGet()); /* never 0 */
			buffer.addStringWithSize(filter);
			buffer.add(qos.getCode()); 			
    		UserLog.writeLog("MQTT sendingSubscribe: '"+filter+"'");
			buffer.send(MQTT_TYPE.SUBSCRIBE, 2, socket, 0);
		}
		else throw new IOException(socket+" is not connected");
	}
	
	/*
	 * The Packet Identifier field is only present in the PUBLISH Packets where the
		QoS level is 1 or 2.
		QoS level 0 is “At most once delivery” - the message is sent once only
		QoS level 1 is “At least once delivery” - if the PUBLISH is not acknowledged,
		the message is re-sent.
		QoS level 2 is “Exactly once delivery” - the message is delivered exactly once
		only.
	 * */
	public void publish(PublishedMessage message, boolean dup) throws IOException {
		if (socket != null && !socket.isClosed())
		{
			if (message == null)
				return;
			int flags = 0;
			if (dup)
				flags |= 0x08;
			if (message.isRetain())
				flags |= 0x01;
			flags |= message.getQos().getCode() << 1;
			OutBuffer buffer = new OutBuffer();
			buffer.addStringWithSize(message.getTopicName());
			if (message.getQos() != QoS.AtMostOnce)
				buffer.addInt(message.getPacketIdentifier());
			if (message.getMessage() != null)
				buffer.addMessage(message.getMessage());
			buffer.send(MQTT_TYPE.PUBLISH, flags, socket, 0);
		}
		else throw new IOException(clientId+" is not connected to "+serverAddress);
	}

	public void startClient() throws IOException
	{
		startClient(ServerAddress, MqttPort);
	}

	public void startClient(final String serverAddress, final int serverPort) throws IOException
	{
		this.serverAddress = serverAddress+":"+serverPort; 
		socket = new Socket(serverAddress, serverPort);
		executor.execute(new Runnable()
		{
			@Override
			public void run() {
				try
				{
					UserLog.writeLog("MQTT connecting to server: "+socket);
					while (socket.isConnected())
					{
						int control = socket.getInputStream().read();
						if (control == -1)
							break;
						int mult = 1, length = 0, lengthByte, lengthBytes = 0;
						do
						{
							lengthByte = socket.getInputStream().read();
							if (lengthByte == -1)
								throw new IOException("MQTT EOF while reading remaining length");
							if (++lengthBytes > 4)
								throw new IOException("MQTT malformed remaining length");
							length += (lengthByte & 127) * mult;
							mult *= 128;
						}
						while ((lengthByte & 0x80) != 0);
						byte[] content = new byte[length];
						for (int i = 0; i < length; ++i)
						{
							int b = socket.getInputStream().read();
							if (b == -1)
								throw new IOException("MQTT EOF while reading packet");
							content[i] = (byte)b;
						}
						if (!processPacket(control, content))
							break;
					}
					UserLog.writeDebug("MQTT client "+socket+" EOF");
				}
				catch (Throwable t) {
					UserLog.writeLog("MQTT client terminated", t);
				}
				finally
				{
					// A socket that closeClient already cleared was closed by the user
					if (socket != null)
						closeClient();
				}
			}
		});
		executor.schedule(new Runnable()
		{
			@Override
			public void run() {
				if (socket != null && !socket.isClosed())
				{
					try
					{
						sendPing();
						executor.schedule(this, KeepAlive, TimeUnit.SECONDS);
					}
					catch (IOException e)
					{
						UserLog.writeLog("MQTT sendPing failed", e);
					}
				}
			}
		}, KeepAlive, TimeUnit.SECONDS);
		sendConnect();
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName()+" for "+clientId+" at "+socket;
	}
	
}
