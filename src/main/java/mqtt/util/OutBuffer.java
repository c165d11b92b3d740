package mqtt.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import mpp.library.UserLog;

public class OutBuffer {

	private ArrayList<Byte> buffer = new ArrayList<Byte>();

	/*The Remaining Length is the number of bytes remaining within the current packet, 
	 * including data in the variable header and the payload. The Remaining Length does 
	 * not include the bytes used to encode the Remaining Length.
	 * The Remaining Length is encoded using a variable length encoding scheme which uses 
	 * a single byte for values up to 127. Larger values are handled as follows. The least 
	 * significant seven bits of each byte encode the data, and the most significant bit 
	 * is used to indicate that there are following bytes in the representation. 
	 * Thus each byte encodes 128 values and a "continuation bit". 
	 * The maximum number of bytes in the Remaining Length field is four.
	 * 
	 */
	public byte[] getRemainingLength()
	{
		int bufferLength = buffer.size();
		ArrayList<Byte> result = new ArrayList<Byte>();
		while (bufferLength > 0)
		{
			byte encodedByte = (byte)(bufferLength & 0x7F);
			bufferLength = bufferLength >> 7;
			if (bufferLength != 0)
				encodedByte = (byte)(encodedByte | 128);
			result.add(encodedByte);
		}
		byte[] remainingLength = new byte[result.size()];
		for (int i=0; i<result.size(); ++i)
			remainingLength[i] = result.get(i);
		return remainingLength;
	}
			
	public void add(byte b)
	{
		buffer.add(b);
	}
	
	public void addInt(int i)
	{
		add((byte)((i >> 8) & 0xFF));
		add((byte)(i & 0xFF));
	}

	public void addMessage(String message)
	{
		for (byte b : message.getBytes(StandardCharsets.UTF_8))
			add(b);
	}

	public void addStringWithSize(String s)
	{
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		addInt(bytes.length);
		for (byte b : bytes)
			add(b);
	}
	
	/**
	 * QoS 2: answers a PUBREC with PUBREL and a PUBREL with PUBCOMP, for the packet identifier
	 * read from the received packet.
	 */
	public static void sendQos2Reply(MQTT_TYPE received, InBuffer buffer, Socket socket, int pause) throws IOException
	{
		OutBuffer reply = new OutBuffer();
		reply.addInt(buffer.getInt());
		if (received == MQTT_TYPE.PUBREC)
			reply.send(MQTT_TYPE.PUBREL, 0x02, socket, pause);
		else
			reply.send(MQTT_TYPE.PUBCOMP, socket, pause);
	}

	public void send(MQTT_TYPE control, Socket socket, int pause) throws IOException
	{
		send(control, 0, socket, pause);
	}
	
	public void send(MQTT_TYPE control, int flags, Socket socket, int pause) throws IOException
	{
		if (socket != null && !socket.isClosed())
		{
			OutputStream os = socket.getOutputStream();
			synchronized (socket)
			{
				os.write(control.getCode() | (0x0F & flags));
				byte[] remainingLength = getRemainingLength();
				os.write(remainingLength);
				for (int i=0; i < buffer.size(); ++i)
					os.write(buffer.get(i));
				os.flush();
				if (pause > 0)
					try {
						Thread.sleep(pause);
					} catch (InterruptedException e) {}
			}
		}
		else 
			UserLog.writeWarning("MQTT socket is closed");
	}

}
