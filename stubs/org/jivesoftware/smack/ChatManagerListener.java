// Replacement for Smack's ChatManagerListener: told of each new chat.
package org.jivesoftware.smack;

public interface ChatManagerListener {

	void chatCreated(Chat chat, boolean createdLocally);
}
