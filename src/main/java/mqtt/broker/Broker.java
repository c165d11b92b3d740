/*
 * Runs an MQTT broker on TCP port 1883: a listener thread accepts sockets, and for each one a read
 * thread splits the byte stream into packets for an MqttClient_TCP, while a scheduled task closes
 * the connection once its keep-alive lapses. Connected clients are registered in a shared
 * synchronized map keyed by client id, and publish sends a message to each registered client whose
 * subscription filters match its topic, one pool task per client. Registered SessionListeners hear
 * when the session set or a session's subscriptions change. An optional JSON object mapping user
 * names to hex SHA-256 password hashes controls logins, and when it is empty any login is
 * accepted.
 */
package mqtt.broker;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import mpp.library.UserLog;
import mpp.library.Util;

import mqtt.util.PublishedMessage;
import mqtt.util.Subscription;
import mqtt.util.Topic;

public class Broker
{
    private static Broker instance = null;

    /**
     * Stores itself as the static instance before loading users, because loadUsers reaches the
     * users field through getInstance; a null string gives an empty user store.
     */
    public Broker(String usersString)
    {
        instance = this;
        loadUsers(usersString);
        notifyListeners();
    }

    /*************************************************************************************************************************/
    /*                                                       Broker                                                          */
    /*************************************************************************************************************************/

    public static Broker getInstance()
    {
        // Lazily builds a Broker with no user store when none has been constructed yet.
        return instance == null ? (new Broker(null)): instance;
    }

    /**
     * Cached pool that runs the listener, one read loop per connection and the per-client publish
     * tasks, all on threads named MqttBroker.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "MqttBroker");
        }
    });
    /**
     * Ten threads that run the repeating keep-alive checks of every connection.
     */
    private static ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(10, new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            return new Thread(r, "MqttBroker");
        }
    });

    /**
     * Standard MQTT TCP port; nothing shown changes it.
     */
    private static int Port = 1883;
    MqttListener mqttListener = new MqttListener();

    /**
     * Copy-on-write, so a listener can add or remove itself while a notification loop iterates
     * without a ConcurrentModificationException.
     */
    private static CopyOnWriteArraySet<SessionListener> listeners = new CopyOnWriteArraySet<SessionListener>();

    public static void addListener(SessionListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Returns a snapshot array, so later additions or removals in the map do not affect callers
     * iterating it.
     */
    public static MqttClient[] getClients()
    {
        return getInstance().sessions.values().toArray(new MqttClient[0]);
    }

    /**
     * Fires sessionsChanged when the set of sessions changes; the public overload below fires
     * subscriptionChanged for one session.
     */
    private static void notifyListeners()
    {
    	for (final SessionListener l : listeners)
    		l.sessionsChanged();
    }

    public static void notifyListeners(MqttClient session)
    {
    	for (final SessionListener l : listeners)
    		l.subscriptionChanged(session);
    }

    public static void removeListener(SessionListener listener)
    {
        listeners.remove(listener);
    }

    /**
     * Iterates over a copy because each closeClient calls removeClient, which removes from the
     * same map; the clear afterwards empties the map whatever the closes did.
     */
    public static void terminateClients()
    {
        for (final MqttClient client : getInstance().sessions.values().toArray(new MqttClient[0]))
            client.closeClient();
        getInstance().sessions.clear();
        notifyListeners();
    }

    /**
     * Removes only if the map still holds this exact object, so when an older connection with the
     * same client id closes after a newer one registered, the newer session stays.
     */
    public static void removeClient(MqttClient client)
    {
        if (getInstance().sessions.get(client.getClientId()) == client)
            getInstance().sessions.remove(client.getClientId());
        notifyListeners();
    }

    /**
     * A second session with the same client id replaces the first in the map; the replaced one is
     * not closed here.
     */
    public static void addClient(MqttClient client)
    {
        getInstance().sessions.put(client.getClientId(), client);
        notifyListeners();
    }

    /**
     * Each client gets its own pool task, so a slow socket delays only that client, and a failed
     * send is logged instead of reaching the publisher. The task tests every subscription of the
     * client against the message's topic.
     */
    public static void publish(final PublishedMessage message)
    {
        final Topic topic = Topic.publish(message);
        for (final MqttClient client : getClients())   // this is a copy
            executor.submit(new Runnable()
            {
                public void run()
                {
                    for (final Subscription s: client.getSubscriptions())
                        if (topic.matches(s.getFilter()))
                            try
                            {
                                client.publish(message, false);
                            }
                            catch (final Throwable t)
                            {
                                UserLog.writeLog("Send "+message+" to "+client+" failed", t);
                            }
                }
            });
    }

    // Client threads add and remove sessions while a publish copies them; client ids may be null
    private Map<String, MqttClient> sessions = Collections.synchronizedMap(new HashMap<String, MqttClient>());

    /**
     * Returns at once; a failure to bind the port shows up only in the listener's log.
     */
    public void start()
    {
        executor.submit(mqttListener);
    }

    /**
     * Closing the server socket makes the blocked accept throw, which ends the listener loop; then
     * every session is closed and the Topic state cleared.
     */
    public void stop()
    {
        mqttListener.closeSocket();
        Broker.terminateClients();
        Topic.clear();
    }

    /**
     * Accept loop; socket is kept so stop can close it from another thread.
     */
    private class MqttListener implements Runnable
    {
        ServerSocket socket = null;
        public void run()
        {
            try
            {
                // listener loop
                socket = new ServerSocket(Port);
                UserLog.writeLog("Waiting for connections on "+socket);
                // Runs until accept throws, either on an error or when closeSocket is called.
                while (true)
                {
                    final Socket client = socket.accept();
                    UserLog.writeLog("Accepted incoming connection from "+client);
                    client.setKeepAlive(true);
                    client.setTcpNoDelay(true);
                    handleClient(client);
                }
            }
            catch (Throwable t)
            {
                UserLog.writeLog("Broker terminated", t);
            }
            finally
            {
               closeSocket();
            }
        }

        /**
         * Starts two tasks per connection: a blocking read loop on the cached pool and a
         * keep-alive check on the scheduled pool.
         */
        private void handleClient(final Socket client)
        {
            final MqttClient.MqttClient_TCP mqttClient = new MqttClient.MqttClient_TCP(client);
            // read thread
            executor.execute(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        UserLog.writeLog("Listening to client: "+client);
                        int control = 0;
                        // The first byte of each packet is the control byte; -1 here is a normal
                        // end of stream between packets.
                        while ((control = client.getInputStream().read()) != -1)
                        {
                            int remaining = 0;
                            int count = 0;
                            // Decodes the MQTT remaining length: each byte adds its low seven bits
                            // shifted by seven per earlier byte, and a byte without the 0x80 bit
                            // ends it. Example: bytes 0xC1 0x02 give 0x41 + (2 << 7) = 65 + 256 =
                            // 321.
                            while (true)
                            {
                                final int lengthByte = client.getInputStream().read();
                                if (lengthByte == -1)
                                    throw new EOFException("EOF while reading remaining length");
                                remaining = remaining + ((lengthByte & 0x7F) << (count++ * 7));
                                if ((lengthByte & 0x80) == 0)
                                    break;
                            }
                            // Reads the body one byte at a time; EOF inside a packet throws, so
                            // the finally still closes the client.
                            final byte[] content = new byte[remaining];
                            for (int i = 0; i < remaining; i++)
                            {
                                final int b = client.getInputStream().read();
                                if (b == -1)
                                    throw new EOFException("EOF while reading packet");
                                content[i] = (byte)b;
                            }
                            mqttClient.processPacket(control, content);
                        }
                        UserLog.writeLog("Client "+client+" EOF");
                    }
                    catch (Throwable t)
                    {
                        UserLog.writeLog("Client "+client+" terminated", t);
                    }
                    finally
                    {
                        // However the loop ends, closing removes the session, closes the socket
                        // and publishes any pending will message.
                        mqttClient.closeClient();
                    }
                }
            });

            // keep alive timeout thread
            scheduled.schedule(new Runnable()
            {
                // First runs after the keepAlive value at creation time (the default 10, since
                // CONNECT is not read yet), then reschedules itself with the client's current
                // keepAlive; a keepAlive of 0 stops the checks.
                public void run()
                {
                    if (mqttClient.isExpired())
                        mqttClient.closeClient();
                    else if (mqttClient.getKeepAlive() > 0)
                        scheduled.schedule(this, mqttClient.getKeepAlive(), TimeUnit.SECONDS);
                }
            }, mqttClient.getKeepAlive(), TimeUnit.SECONDS);
        }

        /**
         * Sets the field to null in finally, so a second call does nothing.
         */
        private void closeSocket()
        {
            if (socket != null)
                try
                {
                    socket.close();
                }
                catch (IOException e)
                {
                    UserLog.writeWarning("closing socket", e);
                }
                finally
                {
                    socket = null;
                }
        }
    }

    /**
     * Callbacks from client threads as well as the caller of stop or terminateClients.
     */
    public interface SessionListener
    {
        void sessionsChanged();
        void subscriptionChanged(MqttClient client);
    }

    /*************************************************************************************************************************/
    /*                                                       Users                                                           */
    /*************************************************************************************************************************/

    private Users users = null;
    /**
     * Replaces the whole store; a null string yields an empty store, meaning no authentication.
     */
    public static void loadUsers(String userString)
    {
        getInstance().users = new Users(userString);
    }

    public static String[] getUsers()
    {
        return (getInstance().users == null ? new String[0] : getInstance().users.getUsers()); 
    }

    /**
     * Returns null for an empty store, otherwise the JSON text of names to hashes, in the form the
     * constructor and loadUsers accept.
     */
    public static String getUserStore()
    {
    	return (getInstance().users == null ? null : getInstance().users.getUserStore());
    }

    /**
     * Creates an empty store first when none exists, so the first added user turns authentication
     * on.
     */
    public static void addUser(String user, String password)
    {
        if (getInstance().users == null)
            getInstance().users = new Users(null);
        getInstance().users.addUser(user, password);
    }

    public static boolean checkUser(String user, String password)
    {
       // With no store at all any credentials pass.
       return (getInstance().users == null ? true : getInstance().users.checkUser(user, password)); 
    }

    public static void removeUser(String user)
    {        
        if (getInstance().users != null) getInstance().users.removeUser(user);
    }

    /**
     * User store backed by a Gson JsonObject whose keys are user names and whose values are hex
     * strings from Util.getHexString of the SHA-256 digest of the UTF-8 password.
     */
    private static class Users
    {
        private JsonObject users = new JsonObject();
        private MessageDigest digest = null;

        private Users(String userString)
        {
            if (userString != null)
            {
                JsonParser parser = new JsonParser();
                users = parser.parse(userString).getAsJsonObject();
            }
            logState();
        }

        private void logState()
        {
            if (users.size() > 0)
                UserLog.writeLog("MQTT Broker running authenticated with "+users.size()+" users.");
            else
                UserLog.writeWarning("MQTT Broker running with no authentication.");
        }

        public String getUserStore()
        {
        	return (users.size() == 0 ? null : users.toString());
        }

        /**
         * One MessageDigest is reused and reset before each use; its callers checkUser and addUser
         * are synchronized so two threads do not share it at once.
         */
        MessageDigest getDigest() throws NoSuchAlgorithmException
        {
            if (digest == null)
                digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.reset();
            return digest;
        }

        /**
         * Hashes the given password and compares the hex text to the stored value. Empty store
         * gives true, an unknown user false, and a null password for a known user throws inside
         * the try, so it is logged and gives false.
         */
        private synchronized boolean checkUser(String user, String password)
        {
            if (users.size() == 0)
                return true;
            if (users.has(user))
            {
                try
                {
                    String hash = Util.getHexString(getDigest().digest(password.getBytes(StandardCharsets.UTF_8)));
                    return hash.equals(users.get(user).getAsString());
                }
                catch (Exception e)
                {
                    UserLog.writeLog("Error checking user "+user, e);
                    return false;
                }
            }
            else
                return false;
        }

        /**
         * addProperty overwrites the hash of an existing user, so this also changes a password.
         */
        public synchronized void addUser(String user, String password)
        {
            try
            {
                byte[] hash = getDigest().digest(password.getBytes(StandardCharsets.UTF_8));
                users.addProperty(user, Util.getHexString(hash));
            }
            catch (Exception e)
            {
                UserLog.writeLog("Error saving user "+user, e);
            }
            logState();
        }

        public void removeUser(String user)
        {
            users.remove(user);
            logState();
        }

        /**
         * Returns a copy of the names; changing the array does not touch the store.
         */
        public String[] getUsers()
        {
            HashSet<String> result = new HashSet<String>(users.keySet());
            return result.toArray(new String[0]);
        }
    }
}
