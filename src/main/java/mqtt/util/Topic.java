/*
 * Keeps one static registry of MQTT topics keyed by name, creating a topic the first time a
 * message is published to it and recording that topic's retained message. Listeners in a shared
 * static set are told when the set of topics changes and when a topic receives a message. The
 * wildcard matcher compares a filter with topic names level by level, and getMatching uses it to
 * pick registered topics.
 */
package mqtt.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import mpp.library.UserLog;

public class Topic {

	/**
	 * Being a HashSet, adding the same listener twice still notifies it only once per event.
	 */
	private static HashSet<TopicListener> listeners = new HashSet<TopicListener>();
	private static HashMap<String, Topic> topics = new HashMap<String, Topic>();

	public static void addListener(TopicListener listener) {
		listeners.add(listener);
	}

	public static void clear() {
		topics.clear();
		notifyListeners();
	}

	public static Topic[] getTopics() {
		return topics.values().toArray(new Topic[0]);
	}

	private static void notifyListeners() {
		for (TopicListener listener : listeners) {
			listener.topicsChanged();
		}
	}

	private static void notifyListeners(final String topic) {
		for (TopicListener listener : listeners) {
			listener.messagesChanged(topic);
		}
	}

	public static Topic publish(PublishedMessage message) {
		Topic topic = topics.get(message.getTopicName());
		if (topic == null) {
			topic = new Topic(message.getTopicName());
		}
		// A retained message with a non-empty payload is stored; an empty one clears it.
		if (message.isRetain()) {
			topic.retained = message.getMessage().length() > 0 ? message : null;
		}
		// Listeners hear about every publish, retained or not, and after topicsChanged when the
		// topic was just created.
		notifyListeners(topic.topicName);
		return topic;
	}

	public static void removeListener(TopicListener listener) {
		listeners.remove(listener);
	}

	private PublishedMessage retained = null;
	private String topicName;

	private Topic(String topicName) {
		// Empty names and names holding a wildcard are only logged, so the object is never
		// registered and its name stays null.
		if (topicName == null || topicName.length() == 0 || topicName.contains("+") || topicName.contains("#")) {
			UserLog.writeError(topicName + " is not valid");
		} else {
			this.topicName = topicName;
			topics.put(topicName, this);
			notifyListeners();
		}
	}

	public PublishedMessage getRetained() {
		return retained;
	}

	public String getTopicName() {
		return topicName;
	}

	public static Topic[] getMatching(String filter) {
		ArrayList<Topic> result = new ArrayList<Topic>();
		for (Topic t : topics.values()) {
			if (t.matches(filter)) {
				result.add(t);
			}
		}
		return result.toArray(new Topic[0]);
	}

	public static boolean matches(String filter, String topicName) {
		// topics starting with $ are not matched by a leading wildcard
		if (topicName.startsWith("$")) {
			if (filter.startsWith("#") || filter.startsWith("+")) {
				return false;
			}
		}
		// A # anywhere but the final character rejects the filter, so "a/#/b" never matches.
		int pound = filter.indexOf('#');
		if (pound != -1) {
			if (pound != (filter.length() - 1)) {
				return false;
			}
		}

		// The -1 limit keeps trailing empty levels, so "a/" splits into "a" and "" and only
		// matches names that also end in a slash.
		String[] filters = filter.split("/", -1);
		String[] levels = topicName.split("/", -1);
		// Filter "a/+" against "a/b/c" passes both levels, yet fails below because the level
		// counts are 2 and 3.
		for (int i = 0; i < filters.length; ++i) {
			if ("+".equals(filters[i])) {
				// + matches anything
				continue;
			} else if ("#".equals(filters[i])) {
				// # is the last thing, and can match as many levels as it wants
				return true;
			} else if (i >= levels.length) {
				// level to be matched doesn't exist in topic
				return false;
			} else {
				// exact match (might be "")
				if (!filters[i].equals(levels[i])) {
					return false;
				}
			}
		}
		// if filter ends in / then topic should as well
		if (filters.length == levels.length) {
			return true;
		}
		return false;
	}

	public boolean matches(String filter) {
		return matches(filter, topicName);
	}

	public interface TopicListener {

		void messagesChanged(String topic);

		void topicsChanged();
	}
}
