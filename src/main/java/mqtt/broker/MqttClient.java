/*
 * Holds one broker-side MQTT session: the base class keeps the client id, user, will message and
 * subscriptions keyed by filter, and informs Broker when subscriptions change or the client
 * closes, while MqttClient_TCP handles MQTT protocol version 4 packets over a socket. Broker's
 * read thread passes each framed packet to processPacket, where CONNECT must come first and, once
 * the user is accepted, registers the session with Broker. Later packets are sent to handlers that
 * answer through OutBuffer. closeClient unregisters the session, closes the socket and publishes
 * the will message unless a DISCONNECT cleared it. Replies to clients whose id starts with DVES
 * are sent with a pause value passed to OutBuffer.
 */
package mqtt.broker;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.HashMap;

import mpp.library.UserLog;

import mqtt.util.InBuffer;
import mqtt.util.MQTT_TYPE;
import mqtt.util.OutBuffer;
import mqtt.util.PublishedMessage;
import mqtt.util.QoS;
import mqtt.util.Subscription;
import mqtt.util.Topic;

/**
 * Transport-independent session state; subclasses supply publish and the packet handling.
 */
public abstract class MqttClient
{
	protected String clientId;
    protected String userId;
    /**
     * Published by MqttClient_TCP.closeClient unless cleared by DISCONNECT.
     */
    protected PublishedMessage willMessage = null;

    public static class MqttClient_TCP extends MqttClient
    {
        /**
         * Pause handed to OutBuffer.send for clients whose id starts with DVES; other clients get
         * 0.
         */
        private static final int DVES_DELAY = 300;
        private Socket socket;
        private SocketAddress client;
        /**
         * Seconds; the default 10 drives the first keep-alive check before CONNECT replaces it
         * with the client's value.
         */
        private int keepAlive = 10;
        /**
         * Time of the last received packet or ping reply, in milliseconds, used by isExpired.
         */
        private long lastMessage;
        /**
         * Set only after a CONNACK with code 0; every other packet type is refused until then.
         */
        private boolean connected = false;
        
        public MqttClient_TCP(Socket socket)
        {
            this.socket = socket;
            this.client = socket.getRemoteSocketAddress();
        }

        /**
         * Unregisters first, then closes the socket, then publishes the will; clearing willMessage
         * afterwards means repeated closes publish it only once.
         */
        public void closeClient()
        {
            super.closeClient();
            if (socket != null)
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    UserLog.writeWarning("closing client socket", e);
                }
                finally
                {
                    socket = null;
                }
            if (willMessage != null)
                Broker.publish(willMessage);
            willMessage = null;
         }

        private int getPause()
        {
            return (this.clientId != null && this.clientId.startsWith("DVES")) ? DVES_DELAY : 0;
        }

        public int getKeepAlive()
        {
        	return keepAlive;
        }

        /**
         * Connect flags used: 0x04 will present, bits 3 and 4 will QoS, 0x20 will retain, 0x80
         * user name, 0x40 password. Example: flags 0xC2 carry a user name and password and no
         * will.
         */
        protected void handleConnect(InBuffer buffer) throws IOException
        {
            UserLog.writeLog("handleConnect from "+socket, UserLog.Type.in);
            // A non-null clientId means an earlier CONNECT on this connection already got past
            // reading the id.
            if (clientId != null)
                throw new IOException(this+" protocol violation - connect when already connected");
            final String protocol = buffer.getString();
            if (!"MQTT".equals(protocol))
            {
                sendConnAck(1);
                throw new IOException("Incorrect protocol: "+protocol);
            }
            final int version = buffer.getByte();
            if (version != 4)
            {
                sendConnAck(1);
                throw new IOException("Incorrect MQTT version "+version);
            }
            final byte connectFlags = buffer.getByte();
            // Two-byte keep-alive in seconds, read before the client id as the CONNECT layout
            // requires.
            keepAlive = buffer.getInt();
            // Local will is kept aside and only copied to the field once the login is accepted.
            PublishedMessage willMessage = null;
            clientId = buffer.getString();
            UserLog.writeLog("handleConnect "+protocol+"v"+version+" clientId '"+clientId+"'");
            if ((connectFlags & 0x04) != 0)
            {
                final String topic = buffer.getString();
                final String message = buffer.getString();
                if ((topic == null) && (message == null))
                    return;
                final QoS qos = QoS.checkQos((connectFlags >> 3) & 0x03);
                final boolean retain = (connectFlags & 0x20) != 0;
                willMessage = new PublishedMessage(topic, message, qos, retain);
            }
            String password = null;
            if ((connectFlags & 0x80) != 0)
            {
                userId = buffer.getString();
                if ((connectFlags & 0x40) != 0)
                    password = buffer.getString();
            }
            else
                userId = null;
            if (userId != null)
                UserLog.writeLog("user: "+userId+(password == null ? "" : " password: ****"));
            // Goes through Broker.checkUser, which accepts anything when no users are stored.
            if (Broker.checkUser(userId, password))
            {
                sendConnAck(0);
                connected = true;
                this.willMessage = willMessage;
                Broker.addClient(this);
            }
            else
            {
                // Return code 4 when the user name or password is missing, 5 when both were given
                // but did not match. Example: user given without a password gives 4.
                sendConnAck((userId == null) || (password == null) ? 4 : 5);
                throw new IOException("Authentication refused");
            }
        }

        /**
         * Writes the two-byte PINGRESP directly, holding the socket's lock while writing.
         */
        private void handlePing() throws IOException
        {
            UserLog.writeDebug("handlePing from "+socket);
            final byte[] packet = { MQTT_TYPE.PINGRESP.getCode(), 0 };
            synchronized (socket)
            {
                socket.getOutputStream().write(packet);
            }
            lastMessage = System.currentTimeMillis();
        }

        /**
         * The message is handed to Broker.publish before acknowledging; QoS 0 gets no reply, QoS 1
         * a PUBACK and QoS 2 a PUBREC, each carrying the packet identifier.
         */
        private void handlePublish(int control, InBuffer buffer) throws IOException
        {
            UserLog.writeLog("handlePublish from "+socket+" '"+buffer+"'", UserLog.Type.in);
            final PublishedMessage message = PublishedMessage.getMessage(control, buffer);
            Broker.publish(message);
            UserLog.writeLog(this+" published to '"+message.getTopicName()+"'");
            // check if we need to reply
            OutBuffer reply = new OutBuffer();
            reply.addInt(message.getPacketIdentifier());
            if (message.getQos() == QoS.AtLeastOnce)
                // need to ack
                reply.send(MQTT_TYPE.PUBACK, socket, this.getPause());
            else if (message.getQos() == QoS.ExactlyOnce)
                reply.send(MQTT_TYPE.PUBREC, socket, this.getPause());
        }

        /**
         * SUBACK echoes the requested QoS byte for each filter in request order, while the stored
         * subscription uses QoS.checkQos of it.
         */
        private void handleSubscribe(InBuffer buffer) throws IOException
        {
            UserLog.writeLog("handleSubscribe from "+socket+" '"+buffer+"'", UserLog.Type.in);
            final int packetIdentifier = buffer.getInt();
            OutBuffer results = new OutBuffer();
            results.addInt(packetIdentifier);
            while (buffer.hasRemaining())
            {
                final String topicFilter = buffer.getString();
                if (topicFilter == null)
                    return; // premature end
                final byte qos = buffer.getByte(); // requested qos
                addSubscription(topicFilter, QoS.checkQos(qos));
                results.add(qos);
            }
            UserLog.writeLog("sendSUBACK id="+packetIdentifier);
            results.send(MQTT_TYPE.SUBACK, socket, this.getPause());
        }

        /**
         * Removes each listed filter, then replies UNSUBACK with the packet identifier.
         */
        private void handleUnsubscribe(InBuffer buffer) throws IOException
        {
            UserLog.writeLog("handleUnsubscribe from "+socket+" '"+buffer+"'", UserLog.Type.in);
            final int packetIdentifier = buffer.getInt();
            while (buffer.hasRemaining())
            {
                final String topicFilter = buffer.getString();
                removeSubscription(topicFilter);
            }
            OutBuffer response = new OutBuffer();
            response.addInt(packetIdentifier);
            UserLog.writeLog("sendPUBREC id="+packetIdentifier);
            response.send(MQTT_TYPE.UNSUBACK, socket, this.getPause());
        }

        /**
         * Example: keepAlive 10 and a last packet at time t means expired once the clock passes t
         * + 10000 ms.
         */
        public boolean isExpired()
        {
            return System.currentTimeMillis() > (lastMessage + (keepAlive * 1000));
        }

        /**
         * The high nibble of the control byte selects the type, and the full byte is passed on so
         * PUBLISH can read its flags; lastMessage is updated before dispatch, so even a rejected
         * packet counts as activity.
         */
        void processPacket(int control, byte[] content) throws IOException
        {
            lastMessage = System.currentTimeMillis();
            final MQTT_TYPE type = MQTT_TYPE.valueOf(control & 0xF0);
            InBuffer buffer = new InBuffer(content);
            if (type != null)
            {
                if ((type != MQTT_TYPE.CONNECT) && !connected)
                    throw new IOException(this+" protocol violation - "+type+" before successful connect");
                switch (type)
                {
                    case CONNECT: handleConnect(buffer); break;
                    // Clearing the will here means the close that follows publishes nothing.
                    case DISCONNECT:
                        willMessage = null;
                        UserLog.writeLog(this+" "+socket+" disconnecting.");
                        break;
                    case PINGREQ: handlePing(); break;
                    case PUBACK: UserLog.writeLog(this+" "+socket+" "+MQTT_TYPE.PUBACK); break;
                    case PUBCOMP: UserLog.writeLog(this+" "+socket+" "+MQTT_TYPE.PUBCOMP); break;
                    case PUBREC:
                    // Second and third steps of the QoS 2 handshake are answered by
                    // OutBuffer.sendQos2Reply.
                    case PUBREL: OutBuffer.sendQos2Reply(type, buffer, socket, this.getPause()); break;
                    case PUBLISH: handlePublish(control, buffer); break;
                    case SUBSCRIBE: handleSubscribe(buffer); break;
                    case UNSUBSCRIBE: handleUnsubscribe(buffer); break;
                    default: throw new IOException("Unknown or unhandled type: "+type+" "+buffer);
                }
            }
            else
                throw new IOException("Unknown or unhandled type: "+control+" "+buffer);
        }
        /**
         * Builds the fixed-header flags (retain in bit 0, QoS shifted left by one), then topic,
         * packet identifier only for QoS above 0, and the payload if there is one. Example:
         * retained QoS 1 sets flags 0x03.
         */
        public void publish(PublishedMessage message, boolean dup) throws IOException
        {
            if (message == null)
                return;
            int flags = 0;
            if (dup)
                flags |= 0x80;
            if (message.isRetain())
                flags |= 1;
            flags |= (message.getQos().getCode() << 1);
            OutBuffer buffer = new OutBuffer();
            buffer.addStringWithSize(message.getTopicName());
            if (message.getQos() != QoS.AtMostOnce)
               buffer.addInt(message.getPacketIdentifier());
            if (message.getMessage() != null)
               buffer.addMessage(message.getMessage());
            UserLog.writeLog("sendingPublish to "+socket.getRemoteSocketAddress()+" 0x"+Integer.toHexString(MQTT_TYPE.PUBLISH.getCode() | flags)+": "+message);
            buffer.send(MQTT_TYPE.PUBLISH, flags, socket, this.getPause());
        }

        /**
         * First byte is the acknowledge flags, sent as 0; second is the return code.
         */
        private void sendConnAck(int code) throws IOException
        {
            UserLog.writeLog("sendConnAck "+code+" - "+MQTT_TYPE.ConnAckReasons[code]+" to "+socket);
            OutBuffer buffer = new OutBuffer();
            buffer.add((byte)0);
            buffer.add((byte)code); // retcode
            buffer.send(MQTT_TYPE.CONNACK, socket, this.getPause());
        }

        /**
         * After close the socket is null, so the remembered remote address is shown with closed.
         */
        public String toString()
        {
           return this.getClass().getSimpleName()+" for "+clientId+" at "+(socket == null ? (client+" (closed)") : socket); 
        }
    }

    /**
     * Keyed by filter text, so subscribing again to the same filter replaces the stored QoS.
     */
    private HashMap<String, Subscription> subscriptions = new HashMap<String, Subscription>();

    
	/**
	 * After storing, any retained message of an existing topic matching the filter is sent to this
	 * client at once, not as a duplicate.
	 */
	protected Subscription addSubscription(String filter, QoS qos) throws IOException
    {
        Subscription result = new Subscription(filter, qos);
        subscriptions.put(filter, result);
        Broker.notifyListeners(this);
        // send retained messages of matching topics
        for (final Topic topic : Topic.getMatching(filter))
            if (topic.getRetained() != null)
                publish(topic.getRetained(), false);
        return result;
    }
    
	/**
	 * Subclasses call this first so the session leaves Broker before its socket goes away.
	 */
	public void closeClient()
    {
        UserLog.writeLog("Closing "+this);
        Broker.removeClient(this);
    }
    
	public String getClientId()
    {
        return clientId;
    }

    /**
     * Returns a copy, so callers can iterate while subscriptions change.
     */
    public Subscription[] getSubscriptions()
    {
        return subscriptions.values().toArray(new Subscription[0]);
    }

    public abstract void publish(PublishedMessage message, boolean dup) throws IOException;

    /**
     * A null filter is ignored and listeners are not notified.
     */
    protected void removeSubscription(String topicFilter)
    {
        if (topicFilter != null)
        {
            subscriptions.remove(topicFilter);
            Broker.notifyListeners(this);
        }
    }

    /**
     * HTML text for a list display; spaces are turned into &nbsp; after building, including those
     * inside toString and the subscriptions' text.
     */
    public String toListString()
    {
        StringBuilder result = new StringBuilder("<html>");
        Subscription[] subscriptions = getSubscriptions();
        result.append(toString()).append("<br>");
        if (willMessage != null)
            result.append(" ").append("willMessage=").append(willMessage).append("<br>");
        if ((subscriptions != null) && (subscriptions.length > 0))
            for (int i = 0; i < subscriptions.length; i++)
                result.append("  ").append(subscriptions[i]).append("<br>");
        // since we are using html, I need to escape spaces
        return result.toString().replaceAll(" ", "&nbsp;");
    }
}
