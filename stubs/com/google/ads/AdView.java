// Stand-in for the AdMob SDK's AdView (no ad service here): a plain full-width "ad" placeholder banner of the
// size's height, dark text on a solid yellow; loadAd shows it, destroy takes it out of its parent.
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AdView extends TextView {

	/**
	 * adUnitId is unused here.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		setText("ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.YELLOW);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (size.heightDp * activity.getResources().getDisplayMetrics().density)));
		setVisibility(View.GONE);
	}

	public void loadAd(AdRequest request) {
		// The request is ignored and no server is asked.
		setVisibility(View.VISIBLE);
	}

	public void destroy() {
		if (getParent() != null)
			((ViewGroup) getParent()).removeView(this);
	}
}
