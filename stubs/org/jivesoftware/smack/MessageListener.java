// Replacement for Smack's MessageListener: told of each message of a chat.
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Message;

public interface MessageListener {

	void processMessage(Chat chat, Message message);
}
