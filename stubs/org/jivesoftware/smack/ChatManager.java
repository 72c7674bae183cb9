// Replacement for Smack's ChatManager: one Chat per remote user; a message from a user with no
// chat yet creates one (not created locally) and tells the chat listeners first. Messages that
// arrive before any chat listener is added (those queued for us, sent right at login) are held
// and handed over when the first listener is added.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.packet.Message;

public class ChatManager {

	private final List<ChatManagerListener> listeners = new CopyOnWriteArrayList<ChatManagerListener>();
	private final Map<String, Chat> chats = new HashMap<String, Chat>();
	private final List<Message> held = new ArrayList<Message>();

	ChatManager() {
	}

	public void addChatListener(ChatManagerListener listener) {
		List<Message> waiting;
		synchronized (this) {
			listeners.add(listener);
			waiting = new ArrayList<Message>(held);
			held.clear();
		}
		for (Message m : waiting)
			deliver(m);
	}

	void deliver(Message message) {
		// Chats are keyed by the sender's bare address only, whereas Smack first matches on the
		// message's thread id.
		String user = message.getFrom().split("/")[0];
		Chat chat;
		boolean created = false;
		synchronized (this) {
			if (listeners.isEmpty()) {
				held.add(message);
				return;
			}
			chat = chats.get(user);
			if (chat == null) {
				chat = new Chat();
				chats.put(user, chat);
				created = true;
			}
		}
		if (created)
			for (ChatManagerListener l : listeners)
				l.chatCreated(chat, false);
		chat.deliver(message);
	}
}
