/*
 * Fills the premium screen from UserData. A premium user sees the end date and the buy button is
 * removed. Anyone else sees the offer and a button that starts an in-app purchase of the "premium"
 * item. The purchase callback touches only the info text, and only when the purchase was not paid,
 * when it shows the failure message.
 */
package pl.belteto.play4men;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.android.vending.billing.IabHelper;
import com.androidquery.AQuery;

import java.text.DateFormat;
import java.util.Date;

/**
 * Premium: until when it runs, or what it lifts and the buy button.
 */
public class Premium extends SherlockFragment {

	AQuery aq;

	public static Premium newInstance() {
		return new Premium();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_premium, container, false);
		aq = new AQuery(v);
		StaticHelper.applyFonts(v);
		if (UserData.getInstance().isPremium()) {
			// premiumEnd is multiplied by 1000 because Date takes milliseconds, so it is held in
			// seconds; the date is formatted in the device's default locale.
			String end = DateFormat.getDateInstance().format(new Date(UserData.getInstance().premiumEnd * 1000));
			aq.id(R.id.premiumInfo).text(getString(R.string.premium_do, end));
			aq.id(R.id.premiumBuyButton).gone();
		} else {
			aq.id(R.id.premiumInfo).text(R.string.premium_oferta);
			aq.id(R.id.premiumBuyButton).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View b) {
					new IabHelper().launchPurchaseFlow(getActivity(), "premium",
							new IabHelper.OnIabPurchaseFinishedListener() {

								@Override
								public void onIabPurchaseFinished(boolean paid, String sku) {
									if (!paid)
										aq.id(R.id.premiumInfo).text(R.string.zakup_nieudany);
								}
							});
				}
			});
		}
		return v;
	}
}
