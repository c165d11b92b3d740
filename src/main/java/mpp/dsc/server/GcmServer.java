/*
 * Connects to the GCM messaging service over XMPP with the Smack library and supplies the
 * configure, connect, disconnect, ping and send steps the library base class calls. A static block
 * makes every incoming gcm element in the google:mobile:data namespace parse into a
 * GcmPacketExtension holding its raw JSON. One inner listener receives connection state changes,
 * ping failures and all messages in and out. Upstream messages are passed on and acknowledged,
 * while receipts and control messages go to their own handlers. doConfigure must run before
 * doConnect, since it builds the connection the other methods use.
 */
package mpp.dsc.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import javax.net.ssl.SSLSocketFactory;

import mpp.dsc.library.FanoutServer;
import mpp.library.UserLog;
import mpp.library.Util;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketInterceptor;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.xmlpull.v1.XmlPullParser;

public abstract class GcmServer extends mpp.dsc.library.GcmServer
{
   private XMPPConnection connection;
   private LoggingConnectionListener listener;

   static {
      // Runs once at class load and registers with Smack's static provider registry, so any
      // connection in the process parses gcm elements this way.
      ProviderManager.addExtensionProvider("gcm",
               "google:mobile:data", new PacketExtensionProvider()
               {
                  @Override
                  public PacketExtension parseExtension(XmlPullParser parser) throws Exception
                  {
                     // nextText returns the element's text content, which is the JSON payload
                     // already unescaped by the XML parser.
                     String json = parser.nextText();
                     return new GcmPacketExtension(json);
                  }
               });
   }

   /**
    * One object fills four Smack roles: connection listener, ping-failure listener, incoming
    * message listener and outgoing message interceptor. State callbacks are ignored unless it is
    * the outer class's current listener.
    */
   private final class LoggingConnectionListener implements ConnectionListener, PingFailedListener, PacketListener, PacketInterceptor
   {
      @Override
      public void authenticated(XMPPConnection xmppConnection) {
         if (! isActive())
            return;

         UserLog.writeLog("GCM Authenticated to " + getProjectNumber());
         handleStatus("Authenticated");
      }

      @Override
      public void connected(XMPPConnection xmppConnection) {
         if (! isActive())
            return;

         UserLog.writeLog("GCM Connected to " +  getProjectNumber());
         handleStatus("Connected...");
      }

      @Override
      public void connectionClosed() {
         if (! isActive())
            return;

         UserLog.writeWarning("GCM Connection to " + getProjectNumber()+ " closed.");
         handleStatus("Closed");
      }

      @Override
      public void connectionClosedOnError(Exception e) {
         if (! isActive())
            return;

         UserLog.writeLog("GCM Connection to " + getProjectNumber()+ " closed due", e);
         handleStatus("Reconnnecting... " + e);
         // An error close triggers the base class reconnect; a clean close through
         // connectionClosed only reports status.
         reconnect();
      }

      @Override
      public void interceptPacket(Packet packet)
      {
         Util.Log.v(LogClass, "Sent: " + packet.toXML());
      }

      private boolean isActive()
      {
         // Compares identity with the outer field, so only the registered listener reports status
         // or starts a reconnect.
         if (GcmServer.this.listener == this)
            return true;
         else
            return false;
      }

      @Override
      public void pingFailed() {
         if (! isActive())
            return;

         UserLog.writeError("GCM Connection to " + getProjectNumber() + " closed due to server not responding");
         handleStatus("Reconnnecting (no ping)... ");
         reconnect();
      }

      @Override
      public void processPacket(Packet packet)
      {
         Util.Log.v(LogClass, "Received: " + packet.toXML());

         // The packet filter admits only Message packets, so this cast holds for everything that
         // reaches here.
         Message incomingMessage = (Message)packet;
         GcmPacketExtension gcmPacket = (GcmPacketExtension)
                  incomingMessage.getExtension("google:mobile:data");
         String json = gcmPacket.getJson();
         try {
            JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();
            // present for "ack"/"nack"/"control", null for upstream data messages
            String messageType = Util.get(jsonObject, GcmMessage.message_type.toString());
            // A message without message_type is an upstream data message; it is handled first,
            // then acknowledged using its message_id and from fields.
            if (messageType == null) {
               // Normal upstream data message
               handleUpstreamMessage(jsonObject);
               // Create ACK packet
               String messageId = jsonObject.get(GcmMessage.message_id.toString()).getAsString();
               String from = jsonObject.get(GcmMessage.from.toString()).getAsString();
               String ack = createJsonAck(from, messageId);
               // Send ACK back over the GCM connection
               Util.Log.i(LogClass, "Acking: " + messageId);
               doSend(ack);
            }
            else if ("ack".equals(messageType.toString()))
               handleAckReceipt(jsonObject);
            else if ("nack".equals(messageType.toString()))
               handleNackReceipt(jsonObject);
            else if ("control".equals(messageType.toString()))
               handleControlMessage(jsonObject);
            else {
               UserLog.writeWarning("GCM Unrecognized message type " + messageType.toString());
            }
         } catch (Exception e) {
            UserLog.writeLog("GCM Failed to process packet", e);
         }
      }

      @Override
      public void reconnectingIn(int seconds) {
         if (! isActive())
            return;

         UserLog.writeLog("GCM Reconnecting in "+ seconds+ " secs");
      }

      @Override
      public void reconnectionFailed(Exception e) {
         if (! isActive())
            return;

         UserLog.writeLog("GCM Reconnection to " + getProjectNumber() + " failed", e);
         handleStatus("Reconnnect failed... "+ e);
         // A failed Smack reconnection falls back to the base class reconnect, as an error close
         // and a ping failure do.
         reconnect();
      }

      @Override
      public void reconnectionSuccessful() {
         if (! isActive())
            return;

         handleStatus("Reconnnected");
         UserLog.writeLog("GCM Reconnected.");
      }
   }

   /**
    * Carries a raw JSON string as the gcm element; toXML escapes the JSON for XML, so the text the
    * parser reads back is the original JSON.
    */
   private static final class GcmPacketExtension extends DefaultPacketExtension
   {
       private final String json;

       public GcmPacketExtension(String json) {
           super("gcm", "google:mobile:data");
           this.json = json;
       }

       public String getJson() {
           return json;
       }

       @Override
       public String toXML() {
           return String.format("<%s xmlns=\"%s\">%s</%s>", "gcm",
                  "google:mobile:data", StringUtils.escapeForXML(json), "gcm");
       }

       /**
        * Wraps the extension in a bare Message with no recipient; doSend uses this to put JSON on
        * the wire.
        */
       public Packet toPacket() {
           Message message = new Message();
           message.addExtension(this);
           return message;
       }
   }

   public GcmServer(FanoutServer server)
   {
      super(server);
   }

   @Override
   protected void doConfigure(int pingTimer)
   {
      // Removes the connection and ping-failure registrations from the previous connection before
      // it is replaced.
      if (connection != null) {
         connection.removeConnectionListener(listener);
         PingManager.getInstanceFor(connection).unregisterPingFailedListener(listener);
      }

      connection = null;
      // The system properties gcm.server and gcm.port can point it elsewhere, with the default SSL
      // socket factory, so TLS starts with the socket. Roster loading and presence are turned off.
      ConnectionConfiguration config = new ConnectionConfiguration(System.getProperty("gcm.server", GCM_SERVER),
               Integer.getInteger("gcm.port", GCM_PORT));
      config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
      // With Smack's own reconnection allowed, its reconnectingIn, reconnectionFailed and
      // reconnectionSuccessful callbacks reach the listener.
      config.setReconnectionAllowed(true);
      config.setRosterLoadedAtLogin(false);
      config.setSendPresence(false);
      config.setSocketFactory(SSLSocketFactory.getDefault());

      connection = new XMPPTCPConnection(config);

      // The listener is created once and reused across reconfigurations, so it stays the active
      // one that isActive checks for.
      if (listener == null)
         listener = new LoggingConnectionListener();
      connection.addConnectionListener(listener);
      connection.addPacketListener(listener, new PacketTypeFilter(Message.class));
      connection.addPacketInterceptor(listener, new PacketTypeFilter(Message.class));

      PingManager pingManager = PingManager.getInstanceFor(connection);
      // pingTimer becomes the ping interval; an unanswered ping calls pingFailed, which reports
      // the loss and reconnects.
      pingManager.setPingInterval(pingTimer);
      pingManager.registerPingFailedListener(listener);
   }

   @Override
   protected void doConnect(long projectNumber, String serverApiKey)
            throws SmackException, IOException, XMPPException
   {
      // Needs the connection built by doConfigure; login runs only if not already authenticated,
      // with the project number at gcm.googleapis.com as user and the API key as password.
      connection.connect();
      if (! isAuthenticated())
         connection.login(projectNumber + "@gcm.googleapis.com", serverApiKey);
   }

   @Override
   protected void doDisconnect() throws SmackException.NotConnectedException
   {
      if (connection != null)
         connection.disconnect();
   }

   @Override
   protected boolean doPingServer() throws SmackException.NotConnectedException
   {
      // Sends an XMPP ping to the server and returns whether it answered.
      PingManager pingManager = PingManager.getInstanceFor(connection);
      return pingManager.pingMyServer();
   }

   @Override
   protected void doSend(String jsonRequest) throws SmackException.NotConnectedException
   {
      Packet request = new GcmPacketExtension(jsonRequest).toPacket();
      connection.sendPacket(request);
   }

   public abstract void handleStatus(String status);

   @Override
   public boolean isAuthenticated()
   {
      // Both status methods return false before the first doConfigure instead of failing on a null
      // connection.
      return connection == null ? false : connection.isAuthenticated();
   }

   @Override
   public boolean isConnected()
   {
      return connection == null ? false : connection.isConnected();
   }
}
