/*
 * Runs the project's Broker on the MQTT port with one user, whose password it is given as a hex
 * SHA-256 digest. MqttClient subclasses connect as that user and queue each message as
 * "topic=message", adding " retained" for retained ones; latches record connect and disconnect.
 * The tests cover wildcard routing, retained messages and their clearing, QoS 1 and 2 exchanges,
 * wills, a wrong password, a CONNECT cut off after one byte, the bytes of CONNECT and SUBSCRIBE
 * seen by a fake broker socket, and Topic filter rules. The broker is started once for the class,
 * so the tests share it and its retained messages.
 */
package mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mpp.library.UserLog;
import mqtt.broker.Broker;
import mqtt.client.MqttClient;
import mqtt.util.PublishedMessage;
import mqtt.util.QoS;
import mqtt.util.Topic;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The broker on 1883 with one user, and the project's client. In name order, the fake broker test
 * sees the run's first SUBSCRIBE.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MqttTest
{
	/**
	 * Shared by all tests; started before the first and stopped after the last.
	 */
	static Broker broker;

	static class Client extends MqttClient
	{
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);

		/**
		 * Starts connecting as soon as it is built, as the test user with the given password.
		 */
		Client(String clientId, String password) throws Exception
		{
			super(clientId, "alice", password);
			startClient("127.0.0.1", MqttPort);
		}

		@Override
		public void received(PublishedMessage message)
		{
			received.add(message.getTopicName() + "=" + message.getMessage() + (message.isRetain() ? " retained" : ""));
		}

		@Override
		public void connected()
		{
			connected.countDown();
		}

		@Override
		public void disconnected()
		{
			disconnected.countDown();
		}

		/**
		 * Waits for the connection, subscribes at QoS 0, then sleeps 300 ms so the subscription is
		 * in place before anything is published.
		 */
		Client subscribed(String filter) throws Exception
		{
			assertTrue(connected.await(5, TimeUnit.SECONDS));
			subscribe(filter, QoS.AtMostOnce);
			Thread.sleep(300);
			return this;
		}
	}

	@BeforeAll
	static void start() throws Exception
	{
		// The broker holds the hex SHA-256 of "pw", while clients send "pw" itself. The 500 ms
		// sleep gives the broker time to listen.
		broker = new Broker("{\"alice\":\"" + mpp.library.Util.getHexString(
				java.security.MessageDigest.getInstance("SHA-256").digest("pw".getBytes(StandardCharsets.UTF_8))) + "\"}");
		broker.start();
		Thread.sleep(500);
	}

	@AfterAll
	static void stop()
	{
		broker.stop();
	}

	@Test
	void publishedMessagesReachMatchingSubscribers() throws Exception
	{
		Client subscriber = new Client("sub", "pw").subscribed("house/+/temp");
		Client publisher = new Client("pub", "pw");
		assertTrue(publisher.connected.await(5, TimeUnit.SECONDS));
		// humidity does not match house/+/temp, so only temp arrives, and the 500 ms poll confirms
		// nothing else does.
		publisher.publish(new PublishedMessage("house/hall/humidity", "40", QoS.AtMostOnce, false), false);
		publisher.publish(new PublishedMessage("house/hall/temp", "19", QoS.AtMostOnce, false), false);
		assertEquals("house/hall/temp=19", subscriber.received.poll(5, TimeUnit.SECONDS));
		assertNull(subscriber.received.poll(500, TimeUnit.MILLISECONDS));
		subscriber.closeClient();
		publisher.closeClient();
	}

	@Test
	void retainedMessageIsSentOnALaterSubscribe() throws Exception
	{
		Client publisher = new Client("retainer", "pw");
		assertTrue(publisher.connected.await(5, TimeUnit.SECONDS));
		publisher.publish(new PublishedMessage("garage/door", "open", QoS.AtMostOnce, true), false);
		publisher.publish(new PublishedMessage("garage/light", "on", QoS.AtMostOnce, false), false);
		Thread.sleep(300);
		Client late = new Client("late", "pw").subscribed("garage/#");
		assertEquals("garage/door=open retained", late.received.poll(5, TimeUnit.SECONDS));
		assertNull(late.received.poll(500, TimeUnit.MILLISECONDS));
		late.closeClient();
		// An empty retained message on the same topic clears the kept one. light was never
		// retained, so "later" gets nothing.
		publisher.publish(new PublishedMessage("garage/door", "", QoS.AtMostOnce, true), false);
		Thread.sleep(300);
		Client later = new Client("later", "pw").subscribed("garage/#");
		assertNull(later.received.poll(500, TimeUnit.MILLISECONDS), "an empty retained message clears the kept one");
		later.closeClient();
		publisher.closeClient();
	}

	@Test
	void qosOneAndTwoExchangesKeepPublisherAndSubscriberConnected() throws Exception
	{
		Client subscriber = new Client("qos-sub", "pw").subscribed("qos/#");
		Client publisher = new Client("qos-pub", "pw");
		assertTrue(publisher.connected.await(5, TimeUnit.SECONDS));
		// Packet identifiers 1 and 2. Arrival order is not fixed, so a set is compared, and the
		// latches show that neither side dropped during the acknowledgement exchanges.
		publisher.publish(new PublishedMessage("qos/1", "one", QoS.AtLeastOnce, false, 1), false);
		publisher.publish(new PublishedMessage("qos/2", "two", QoS.ExactlyOnce, false, 2), false);
		Set<String> received = new HashSet<String>();
		for (int i = 0; i < 2; i++)
			received.add(subscriber.received.poll(5, TimeUnit.SECONDS));
		assertEquals(Set.of("qos/1=one", "qos/2=two"), received);
		assertFalse(publisher.disconnected.await(1, TimeUnit.SECONDS));
		assertEquals(1, subscriber.disconnected.getCount());
		subscriber.closeClient();
		publisher.closeClient();
	}

	@Test
	void connectClaimsOnlyTheGivenCredentialsAndSubscribeHasAnIdentifier() throws Exception
	{
		// The fake broker only records bytes and never sends a CONNACK.
		try (ServerSocket fakeBroker = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			MqttClient anonymous = new MqttClient("anon", null, null)
			{
				@Override
				public void received(PublishedMessage message)
				{
				}

				@Override
				public void connected()
				{
				}

				@Override
				public void disconnected()
				{
				}
			};
			anonymous.startClient("127.0.0.1", fakeBroker.getLocalPort());
			try (Socket socket = fakeBroker.accept())
			{
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// 0x10 is CONNECT, and the next byte is the remaining length. connect[7] is the
				// flags byte after the 2-byte length, the 4-byte "MQTT" and the level byte. 16 = 6
				// + 1 level + 1 flags + 2 keep alive + 6 for "anon" with its length.
				assertEquals(0x10, in.readUnsignedByte());
				byte[] connect = in.readNBytes(in.readUnsignedByte());
				assertEquals(0x02, connect[7], "clean session only");
				assertEquals(16, connect.length, "protocol, level, flags, keep alive and client id");
				anonymous.subscribe("a/b", QoS.AtMostOnce);
				// 0x82 is SUBSCRIBE with its required flag bits. After the length byte comes the
				// packet identifier, which must not be 0.
				assertEquals(0x82, in.readUnsignedByte());
				in.readUnsignedByte();
				assertNotEquals(0, in.readUnsignedShort());
			}
			anonymous.closeClient();
		}
	}

	@Test
	void brokerEndsAClientThatClosesAfterItsControlByte() throws Exception
	{
		// Only the CONNECT control byte is sent before closing. UserLog is then polled for about 5
		// s for a record with this socket's local port and "terminated".
		Socket socket = new Socket("127.0.0.1", MqttClient.MqttPort);
		socket.getOutputStream().write(0x10);
		socket.close();
		String port = "port=" + socket.getLocalPort() + ",";
		boolean ended = false;
		for (int i = 0; i < 50 && !ended; i++)
		{
			Thread.sleep(100);
			ended = Arrays.stream(UserLog.getLogRecords()).map(Object::toString)
					.anyMatch(record -> record.contains(port) && record.contains("terminated"));
		}
		assertTrue(ended);
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		// With the wrong password, disconnected fires and connected never does.
		Client intruder = new Client("intruder", "guess");
		assertTrue(intruder.disconnected.await(5, TimeUnit.SECONDS));
		assertEquals(1, intruder.connected.getCount());
	}

	/** A CONNECT with a will (QoS 0) as another MQTT client would send it. */
	static byte[] connectWithWill(String clientId, String topic, String message, boolean retain)
	{
		// Level 4. The flags set username and password (0xC0), will (0x04), clean session (0x02)
		// and, on request, will retain (0x20); keep alive is 0 then 60, so 60 s. The payload is
		// client id, will topic, will message, user and password. The remaining length is written
		// as one byte, so the body must stay under 128 bytes.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeString(body, "MQTT");
		body.write(4);
		body.write(0xC0 | 0x04 | 0x02 | (retain ? 0x20 : 0));
		body.write(0);
		body.write(60);
		for (String s : new String[] { clientId, topic, message, "alice", "pw" })
			writeString(body, s);
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(0x10);
		packet.write(body.size());
		packet.writeBytes(body.toByteArray());
		return packet.toByteArray();
	}

	static void writeString(ByteArrayOutputStream out, String s)
	{
		// Two-byte big-endian length, then the UTF-8 bytes.
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		out.write(bytes.length >> 8);
		out.write(bytes.length & 0xFF);
		out.writeBytes(bytes);
	}

	@Test
	void willIsPublishedWhenAClientDropsAndKeptOnlyWhenAskedToRetain() throws Exception
	{
		Client watcher = new Client("watcher", "pw").subscribed("sensor/+/status");
		for (String[] will : new String[][] { { "a", "true" }, { "b", "false" } })
		{
			Socket sensor = new Socket("127.0.0.1", MqttClient.MqttPort);
			sensor.getOutputStream().write(connectWithWill("sensor-" + will[0], "sensor/" + will[0] + "/status", "gone",
					Boolean.parseBoolean(will[1])));
			// 32 is CONNACK, 2 its length, then flags 0 and return code 0 for accepted.
			assertEquals("[32, 2, 0, 0]", Arrays.toString(sensor.getInputStream().readNBytes(4)), "CONNACK");
			// Closing without DISCONNECT must make the broker publish the will, with " retained"
			// only for sensor a.
			sensor.close();
			assertEquals("sensor/" + will[0] + "/status=gone" + (will[1].equals("true") ? " retained" : ""),
					watcher.received.poll(5, TimeUnit.SECONDS));
		}
		// Only sensor a's will was retained, so a late subscriber receives that one alone.
		Client late = new Client("late-watcher", "pw").subscribed("sensor/#");
		assertEquals("sensor/a/status=gone retained", late.received.poll(5, TimeUnit.SECONDS));
		assertNull(late.received.poll(500, TimeUnit.MILLISECONDS));
		late.closeClient();
		watcher.closeClient();
	}

	@Test
	void topicFilterRules()
	{
		// + matches exactly one level. # also matches the parent level but only as the last level,
		// and it does not reach topics starting with $. A trailing slash adds an empty level.
		assertTrue(Topic.matches("a/+/c", "a/b/c"));
		assertFalse(Topic.matches("a/+/c", "a/b/d"));
		assertFalse(Topic.matches("a/+", "a/b/c"));
		assertTrue(Topic.matches("a/#", "a"));
		assertTrue(Topic.matches("#", "a/b/c"));
		assertFalse(Topic.matches("a/#/c", "a/b/c"));
		assertFalse(Topic.matches("#", "$SYS/uptime"));
		assertTrue(Topic.matches("$SYS/#", "$SYS/uptime"));
		assertFalse(Topic.matches("a/", "a"));
	}
}
