/*
 * Pairs a topic filter with the QoS requested for it; the constructor sets both.
 */
package mqtt.util;

public class Subscription {

	String filter;
	QoS qos;
	
	public String getFilter() {
		return filter;
	}
	
	public QoS getQos() {
		return qos;
	}
	
	public String toString() {
		return "Filter: '"+filter+"' QoS: "+qos;
	}
	
	public Subscription(String filter, QoS qos) {
		super();
		this.filter = filter;
		this.qos = qos;
	}
	
}
