package mqtt.util;

/* MQTT 2.2 MQTT Control Packet type
 * BROKER,CLIENT,RESERVED=0x00,CONNECT=0x10,CONNACK=0x20,PUBLISH=0x30,PUBACK=0x40,PUBREC=0x50,PUBREL=0x60,PUBCOMP=0x70,SUBSCRIBE=0x80,SUBACK=0x90,UNSUBSCRIBE=0xA0,UNSUBACK=0xB0,PINGREQ=0xC0,PINGRESP=0xD0,DISCONNECT=0xE0,RESERVED=0xF0
 * PINGREQ 0xC0 CLIENT TO BROKER ==gt; PING Request
 * PINGRES 0xD0 BROKER TO CLIENT ==gt; PING Response
 */
public enum MQTT_TYPE {
	CONNACK(0x20),
	CONNECT(0x10),
	DISCONNECT(0xE0),
	PINGREQ(0xC0),
	PINGRESP(0xD0),
	PUBACK(0x40),
	PUBCOMP(0x70),
	PUBLISH(0x30),
	PUBREC(0x50),
	PUBREL(0x60),
	SUBACK(0x90),
	SUBSCRIBE(0x80),
	UNSUBACK(0xB0),
	UNSUBSCRIBE(0xA0)
	;
	
	int code;
	
	public static final String[] ConnAckReasons =
	{
		"accepted",
		"unacceptable protocol version",
		"identifier rejected",
		"server unavailable",
		"bad user name or password",
		"not authorized",
	};

	public static MQTT_TYPE valueOf(int control)
	{
		for (MQTT_TYPE t : MQTT_TYPE.values())
			if (t.code == control)
				return t;
		return null;
	}
	
	MQTT_TYPE(int i) { code = i; }

	public byte getCode() {
		return (byte)code;
	}
	
}
