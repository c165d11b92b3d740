/*
 * Maps the two QoS bits of a flags value to constants and back. valueof and checkQos both mask to
 * two bits, so their final null returns are not reached.
 */
package mqtt.util;

import mpp.library.UserLog;

public enum QoS {
	AtMostOnce, AtLeastOnce, ExactlyOnce, NotAllowed;
	
	/* mask out the top 6 bits */
	public static QoS valueof(int qos)
	{
		qos &= 0x03;
		if (qos == 0x00)
			return AtMostOnce;
		if (qos == 0x01)
			return AtLeastOnce;
		if (qos == 0x02)
			return ExactlyOnce;
		if (qos == 0x03)
			return NotAllowed;
		return null;
	}

	public static QoS checkQos(int flags)
	{
		// Unlike valueof, flags are masked without shifting, and a warning is logged for any level
		// above zero.
		int qos = flags & 0x03;
		if (qos == 0x00)
			return AtMostOnce;
		if (qos == 0x01)
		{
			UserLog.writeWarning("QoS "+qos+"="+AtLeastOnce+" is not supported") ;
			return AtLeastOnce;
		}
		if (qos == 0x02)
		{
			UserLog.writeWarning("QoS "+qos+"="+ExactlyOnce+" is not supported");
			return ExactlyOnce;
		}
		if (qos == 0x03)
		{
			UserLog.writeWarning("QoS "+flags+" not allowed.");
			return NotAllowed;
		}
		return null;
	}

	public byte getCode() {
		switch (this) {
		case AtMostOnce:
			return 0;
		case AtLeastOnce:
			return 1;
		case ExactlyOnce:
			return 2;
		}
		// NotAllowed gives 3.
		return 3;
	}
	
}
