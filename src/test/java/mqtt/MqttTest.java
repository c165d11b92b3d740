package mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mqtt.broker.Broker;
import mqtt.client.MqttClient;
import mqtt.util.PublishedMessage;
import mqtt.util.QoS;
import mqtt.util.Topic;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The broker on 1883 with one user, and the project's client. */
class MqttTest
{
	static Broker broker;

	static class Client extends MqttClient
	{
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final CountDownLatch connected = new CountDownLatch(1);
		final CountDownLatch disconnected = new CountDownLatch(1);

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
		publisher.closeClient();
	}

	@Test
	void wrongPasswordIsRefused() throws Exception
	{
		Client intruder = new Client("intruder", "guess");
		assertTrue(intruder.disconnected.await(5, TimeUnit.SECONDS));
		assertEquals(1, intruder.connected.getCount());
	}

	/** A CONNECT with a will (QoS 0) as another MQTT client would send it. */
	static byte[] connectWithWill(String clientId, String topic, String message, boolean retain)
	{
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
			assertEquals("[32, 2, 0, 0]", Arrays.toString(sensor.getInputStream().readNBytes(4)), "CONNACK");
			sensor.close();
			assertEquals("sensor/" + will[0] + "/status=gone" + (will[1].equals("true") ? " retained" : ""),
					watcher.received.poll(5, TimeUnit.SECONDS));
		}
		Client late = new Client("late-watcher", "pw").subscribed("sensor/#");
		assertEquals("sensor/a/status=gone retained", late.received.poll(5, TimeUnit.SECONDS));
		assertNull(late.received.poll(500, TimeUnit.MILLISECONDS));
		late.closeClient();
		watcher.closeClient();
	}

	@Test
	void topicFilterRules()
	{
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
