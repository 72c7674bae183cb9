/*
 * Shows broadcast notices as Crouton pop-ups, forwards new-message broadcasts to subclasses and
 * manages a custom action bar title. startInformations registers the receiver and binds the
 * service, and stopInformations undoes both. Calls must be paired, because unregistering a
 * receiver that is not registered throws.
 */
package pl.belteto.play4men;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

public abstract class SFABase extends SherlockFragmentActivity implements
		OnMessageBroadcastReceived {
	TextView sTitle;
	/**
	 * Handles bc_NEWMESSAGES by passing the uid extra to onMessageBroadcastReceived. Any other
	 * action shows the text extra in a pop-up, but only when both text and style are present.
	 */
	BroadcastReceiver informBR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().contentEquals(ApiWrapper.bc_NEWMESSAGES)) {
				if (intent.hasExtra("uid")) {
					onMessageBroadcastReceived(intent.getIntExtra("uid", 0));
				}
			} else {
				if (intent.hasExtra("text") && intent.hasExtra("style")) {
					int color;
					// INFO_ERROR gets orange; INFO_INFO and any unknown style get blue.
					switch (intent.getIntExtra("style", ApiWrapper.INFO_INFO)) {
					case ApiWrapper.INFO_INFO:
						color = R.color.lightBlueAlpha;
						break;
					case ApiWrapper.INFO_ERROR:
						color = R.color.lightOrangeAlpha;
						break;
					default:
						color = R.color.lightBlueAlpha;
					}
					LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					View v = inflater.inflate(R.layout.information_layout, null);

					v.findViewById(R.id.p4m_info_frame).setBackgroundColor(
							getResources().getColor(color));
					StaticHelper.applyBoldFonts(v);
					((TextView) v.findViewById(R.id.p4m_info_text))
							.setText(intent.getStringExtra("text"));
					// Cancelling first means a new notice replaces any one still on screen.
					Crouton.cancelAllCroutons();
					Crouton.show(SFABase.this, v);
				}
			}
		}
	};

	public void stopInformations() {
		unregisterReceiver(informBR);
		ApiWrapper.doUnbindService();
	}

	public void startInformations() {
		IntentFilter intentF = new IntentFilter(ApiWrapper.bc_INFOS);
		intentF.addAction(ApiWrapper.bc_NEWMESSAGES);
		// Only senders holding this app's BROADCAST permission reach the receiver.
		registerReceiver(informBR, intentF, Manifest.permission.BROADCAST, null);
		ApiWrapper.doBindService();
	}

	/**
	 * Replaces the plain action bar title with an inflated custom view and keeps its TextView in
	 * sTitle.
	 */
	public void setSuperTitle(){		
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		final View v = getLayoutInflater().inflate(R.layout.actionbarstyled,
				null);
		sTitle = (TextView) v.findViewById(R.id.p4m_ABS_title);
		StaticHelper.applyBoldFont(sTitle);

		getSupportActionBar().setCustomView(v);
	}

	public void setSuperTitleValue(String val, boolean center) {
		// Builds the custom title view on first use, so callers need not call setSuperTitle first.
		if (sTitle == null) {
			setSuperTitle();
		}
		sTitle.setText(val);
		if (!center) {
			sTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else {
			sTitle.setGravity(Gravity.CENTER);
		}
	}
	
	public void setSuperTitleValue(int val, boolean center) {
		if (sTitle == null) {
			setSuperTitle();
		}
		sTitle.setText(val);
		if (!center) {
			sTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		} else {
			sTitle.setGravity(Gravity.CENTER);
		}
	}
	
	public void onBackPressed(){
		ApiWrapper.xmppKeepInHeap = true;
		super.onBackPressed();
	}

}
