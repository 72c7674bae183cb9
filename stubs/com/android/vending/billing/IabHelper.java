// Stand-in for the store's in-app billing (no store here): every purchase answers unpaid.
// Premium itself only comes from the server's premium date.
package com.android.vending.billing;

import android.app.Activity;

public class IabHelper {

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean paid, String sku);
	}

	public void launchPurchaseFlow(Activity act, String sku, OnIabPurchaseFinishedListener listener) {
		// Calls back synchronously and opens no store screen.
		listener.onIabPurchaseFinished(false, sku);
	}
}
