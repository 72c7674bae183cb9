// Replacement for Smack's XMPPException: a failed connect or login.
package org.jivesoftware.smack;

public class XMPPException extends Exception {

	private static final long serialVersionUID = 1L;

	public XMPPException(String message) {
		super(message);
	}

	public XMPPException(String message, Throwable cause) {
		super(message, cause);
	}
}
