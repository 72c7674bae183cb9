// Replacement for Smack's Chat: the conversation with one remote user; hands its incoming
// messages to its listeners.
package org.jivesoftware.smack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;

public class Chat {

	private final List<MessageListener> listeners = new CopyOnWriteArrayList<MessageListener>();

	Chat() {
	}

	public void addMessageListener(MessageListener listener) {
		listeners.add(listener);
	}

	void deliver(Message message) {
		for (MessageListener l : listeners)
			l.processMessage(this, message);
	}
}
