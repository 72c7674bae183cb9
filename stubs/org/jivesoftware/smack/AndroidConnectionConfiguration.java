// Replacement for Smack for Android's AndroidConnectionConfiguration: the service host name on
// the chat port 5222.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

	public AndroidConnectionConfiguration(String serviceName) {
		// Uses the service name as host with a fixed port; Smack resolves the service's DNS SRV
		// record instead.
		super(serviceName, 5222);
	}
}
