// Example of mqtt.broker and mqtt.client: a Broker on port 1883 with one user, a client that
// subscribes with a wildcard, and another that publishes (one message retained).
//
// java -cp target/dscserver.jar examples/MqttExample.java

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import mqtt.broker.Broker;
import mqtt.client.MqttClient;
import mqtt.util.PublishedMessage;
import mqtt.util.QoS;

/**
 * Runs an MQTT broker in process with one user, and connects three clients that log in as that
 * user. A subscriber uses the single-level wildcard, a publisher sends three messages of which one
 * is retained, and a late client subscribing afterwards with the multi-level wildcard should get
 * only the retained one. Each Client counts its connect and receive callbacks down on latches, and
 * main waits on them between steps, for at most five seconds each.
 */
public class MqttExample
{
	static class Client extends MqttClient
	{
		final CountDownLatch connected = new CountDownLatch(1);
		/**
		 * Sized by the number of messages the client should receive, so await returns once that
		 * many have arrived.
		 */
		final CountDownLatch received;

		Client(String clientId, int messages)
		{
			super(clientId, "example", "secret");
			received = new CountDownLatch(messages);
		}

		@Override
		public void received(PublishedMessage message)
		{
			System.out.println(clientId + " received " + message.getTopicName() + " = " + message.getMessage()
					+ (message.isRetain() ? " (retained)" : ""));
			received.countDown();
		}

		@Override
		public void connected()
		{
			connected.countDown();
		}

		@Override
		public void disconnected()
		{
		}
	}

	public static void main(String[] args) throws Exception
	{
		Broker broker = new Broker(null);
		Broker.addUser("example", "secret");
		broker.start();
		// Pauses so that the broker is listening before clients connect.
		Thread.sleep(500);

		Client subscriber = new Client("subscriber", 2);
		subscriber.startClient("127.0.0.1", MqttClient.MqttPort);
		subscriber.connected.await(5, TimeUnit.SECONDS);
		// home/+/temperature matches the kitchen and hall temperatures but not home/hall/humidity,
		// hence a latch of 2.
		subscriber.subscribe("home/+/temperature", QoS.AtMostOnce);

		Client publisher = new Client("publisher", 0);
		publisher.startClient("127.0.0.1", MqttClient.MqttPort);
		publisher.connected.await(5, TimeUnit.SECONDS);
		Thread.sleep(500);
		publisher.publish(new PublishedMessage("home/kitchen/temperature", "21", QoS.AtMostOnce, true), false);
		publisher.publish(new PublishedMessage("home/hall/temperature", "19", QoS.AtMostOnce, false), false);
		publisher.publish(new PublishedMessage("home/hall/humidity", "40", QoS.AtMostOnce, false), false);
		subscriber.received.await(5, TimeUnit.SECONDS);

		// Connects after the publishes, so of the three messages only the retained kitchen
		// temperature reaches home/#.
		Client late = new Client("late", 1);
		late.startClient("127.0.0.1", MqttClient.MqttPort);
		late.connected.await(5, TimeUnit.SECONDS);
		late.subscribe("home/#", QoS.AtMostOnce);
		late.received.await(5, TimeUnit.SECONDS);

		broker.stop();
		// System.exit ends the JVM even while client threads are still running.
		System.exit(0);
	}
}
