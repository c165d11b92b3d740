/*
 * Reads a received packet body front to back: an index moves over the byte array as callers take
 * single bytes, two-byte big-endian integers and length-prefixed UTF-8 strings. The fields have
 * package access, so PublishedMessage reads the payload tail straight from content and index.
 */
package mqtt.util;

import java.nio.charset.StandardCharsets;

import mpp.library.UserLog;

public class InBuffer {

	byte[] content;
	int index = 0;
	
	public InBuffer(byte[] content) {
		super();
		this.content = content;
	}

	public byte getByte() {
		return content[index++];
	}
	
	public int getInt() {
		// With fewer than two bytes left, the result is -1 and the index stays put; bytes 0x01
		// 0x2C give 300.
		int result = -1;
		if (index+1 < content.length)
		{
			result = ((content[index] & 0xFF) << 8) + (content[index+1] & 0xFF);
			index += 2;
		}
		return result;
	}
	
	public String getString()
	{
		String result = null;
		int length = getInt();
		// A zero length, a -1 from getInt or an overrun logs and returns null.
		if (length > 0 && index + length <= content.length)
		{
			result = new String(content, index, length, StandardCharsets.UTF_8);
			index += length;
		}
		else {
			String problem = "Invalid string length "+length+" request in "+this;
			UserLog.writeLog(problem);
		}
		return result;
	}
	
	int getRemaining()
	{
		return content.length - index;
	}
	
	public boolean hasRemaining() {
		if (index < content.length)
			return true;
		return false;
	}
	
	@Override
	public String toString()
	{
		final StringBuilder result = new StringBuilder();
		for (int i=0; i<content.length; ++i)
		{
			if (Character.isISOControl(content[i]))
				result.append("~"+Integer.toHexString(content[i])+" ");
			else
				result.append(Character.valueOf((char)content[i]));
		}
		return result.toString();
	}
	
}
