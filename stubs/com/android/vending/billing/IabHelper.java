package com.android.vending.billing;

import android.app.Activity;

/**
 * Stand-in for the store's in-app billing: there is no store here, so every purchase answers
 * unpaid. Premium itself only comes from the server's premium date.
 */
public class IabHelper {

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean paid, String sku);
	}

	public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(false, sku);
	}
}
