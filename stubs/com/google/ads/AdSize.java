// Stand-in for the AdMob SDK's AdSize (no ad service here): the banner height in dp.
package com.google.ads;

public class AdSize {

	/**
	 * Fixed at 50 dp; the SDK's smart banner varies with screen height.
	 */
	public static final AdSize SMART_BANNER = new AdSize(50);

	final int heightDp;

	private AdSize(int heightDp) {
		this.heightDp = heightDp;
	}
}
