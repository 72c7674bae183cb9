// Replacement for Smack for Android's SmackAndroid: the chat client here speaks the stub
// backend's line protocol over a plain socket and needs no Android-side set-up, so init only
// hands out the one instance.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid {

	private static SmackAndroid instance;

	private SmackAndroid() {
	}

	/**
	 * The context is ignored; Smack for Android uses it for DNS and connectivity set-up.
	 */
	public static synchronized SmackAndroid init(Context context) {
		if (instance == null)
			instance = new SmackAndroid();
		return instance;
	}
}
