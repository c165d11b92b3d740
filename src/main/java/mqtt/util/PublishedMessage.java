/*
 * Holds one PUBLISH message: topic, text, fixed-header flags and packet identifier. getMessage
 * parses a received packet from the low nibble of the control byte plus an InBuffer, while the
 * public constructors build outgoing messages. QoS, retain and dup are worked out from flags on
 * each call rather than stored apart.
 */
package mqtt.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PublishedMessage {
	private String topicName, message;
	private int flags, packetIdentifier;

	public static PublishedMessage getMessage(int control, InBuffer buffer) throws IOException
	{
		PublishedMessage result = new PublishedMessage();
		result.flags = control & 0x0F;
		result.topicName = buffer.getString();
		if (result.topicName == null)
			throw new IOException("Invalid topic name in "+buffer);
		// Flags 0x0B (dup, QoS 1, retain) shift to 5, which valueof masks to 1, AtLeastOnce, so a
		// packet identifier is read.
		QoS qos = QoS.valueof(result.flags >> 1);
		if (qos != QoS.AtMostOnce)
			result.packetIdentifier = buffer.getInt();
		// Whatever follows the identifier becomes the text, decoded as UTF-8, without moving the
		// buffer index; an empty body gives "".
		result.message = buffer.hasRemaining() ? new String(buffer.content, buffer.index, buffer.getRemaining(), StandardCharsets.UTF_8) : "";
		return result;
	}
	
	private PublishedMessage() {}

	public PublishedMessage(String topicName, String message, QoS qos, boolean retain, int packetIdentifier) {
		this(topicName, message, 0, packetIdentifier);
		// The QoS code goes into bits 1 and 2: ExactlyOnce gives 0x04, and with retain 0x05.
		flags |= qos.getCode() << 1;
		if (retain)
			flags |= 0x01;
	}

	public PublishedMessage(String topicName, String message, QoS qos, boolean retain) {
		// Packet identifier 0 is used.
		this(topicName, message, qos, retain, 0);
	}

	public PublishedMessage(String topicName, String message, int flags, int packetIdentifier) {
		super();
		this.topicName = topicName;
		this.message = message;
		this.flags = flags;
		this.packetIdentifier = packetIdentifier;
	}

	public String getMessage() {
		return message;
	}

	public int getPacketIdentifier() {
		return packetIdentifier;
	}

	public QoS getQos() {
		return QoS.valueof(flags >> 1);
	}

	public String getTopicName() {
		return topicName;
	}

	public boolean isDup() {
		if ((flags & 0x08) != 0)
			return true;
		return false;
	}

	public boolean isRetain() {
		if ((flags & 0x01) != 0)
			return true;
		return false;
	}

	@Override
	public String toString()
	{
		return "flags(0x"+Integer.toHexString(flags)+")="+toStringFlags()+" for "+topicName+(message == null ? "" : (" '"+message+"'"));
	}
	
	private String toStringFlags()
	{
		StringBuilder result = new StringBuilder();
		if (isDup())
			result.append("dup");
		if (isRetain())
			result.append((result.length() == 0 ? "" : ",")+"retain");
		if (result.length() > 0)
			result.append(",");
		result.append("QoS."+getQos());
		return "{"+result.toString()+"}";
	}
	
}
