// Replacement for Smack's Message packet: addressee, sender and body of one chat message.
package org.jivesoftware.smack.packet;

public class Message {

	public enum Type {
		normal
	}

	private final String to;
	private String from;
	private String body;

	public Message(String to, Type type) {
		// The type is ignored; Smack's Message keeps it.
		this.to = to;
	}

	public String getTo() {
		return to;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
}
