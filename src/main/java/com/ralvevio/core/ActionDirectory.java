/*
 * Routes messages by string id from publishers to listeners through one shared instance: subscribe
 * appends a listener to that id's list, and publish calls newFeed on each listener in subscription
 * order.
 */
package com.ralvevio.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActionDirectory {
	private static ActionDirectory me;
	private Map<String,List<ActionListener>> subscriptions;

	private ActionDirectory() {
		subscriptions = new HashMap<String, List<ActionListener>>();
	}

	public static ActionDirectory getInstance() {
		if (me == null) {
			me = new ActionDirectory();
		}

		return me;
	}

	public void publish(String id, Object msg) {
		List<ActionListener> subscribers = subscriptions.get(id);

		if (subscribers != null) {
			for (ActionListener listener : subscribers) {
				listener.newFeed(id, msg);
			}
		}
	}

	public void subscribe(String id, ActionListener listener) {
		List<ActionListener> subscribers = subscriptions.get(id);

		// The first subscriber to an id creates its list, and a listener subscribed twice is
		// notified twice.
		if (subscribers == null) {
			subscribers = new ArrayList<ActionListener>();
			subscribers.add(listener);
			subscriptions.put(id, subscribers);
		}
		else {
			subscribers.add(listener);
		}
	}
}
