// Replacement for Smack's ConnectionConfiguration: where the chat relay is (service host name
// and port) and the connection options the app sets. The relay speaks plain text, so the
// security mode and the SASL switch are kept but change nothing on the wire.
package org.jivesoftware.smack;

public class ConnectionConfiguration {

	public enum SecurityMode {
		/**
		 * Only enabled exists here; Smack also has required and disabled.
		 */
		enabled
	}

	final String serviceName;
	final int port;
	boolean reconnectionAllowed;
	SecurityMode securityMode;
	boolean saslAuthenticationEnabled;

	public ConnectionConfiguration(String serviceName, int port) {
		this.serviceName = serviceName;
		this.port = port;
	}

	public void setReconnectionAllowed(boolean reconnectionAllowed) {
		this.reconnectionAllowed = reconnectionAllowed;
	}

	public void setSecurityMode(SecurityMode securityMode) {
		this.securityMode = securityMode;
	}

	public void setSASLAuthenticationEnabled(boolean saslAuthenticationEnabled) {
		this.saslAuthenticationEnabled = saslAuthenticationEnabled;
	}
}
