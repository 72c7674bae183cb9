// Replacement for the ViewBadger library's BadgeView: a small white-on-red TextView laid over its target view.
// The constructor puts a FrameLayout in the target's place (same layout params), moves the target into it and
// adds the badge on top; show() and hide() make the badge visible or gone.
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BadgeView extends TextView {

	public BadgeView(Context context, View target) {
		super(context);
		// A flat red rectangle with no margin; the library draws a rounded red shape set in a few
		// pixels from the target's edge.
		setBackgroundColor(Color.RED);
		setTextColor(Color.WHITE);
		setTypeface(Typeface.DEFAULT_BOLD);
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		setPadding(pad, 0, pad, 0);
		setVisibility(View.GONE);

		ViewGroup parent = (ViewGroup) target.getParent();
		if (parent == null)
			throw new IllegalArgumentException("the badge target has no parent");
		int index = parent.indexOfChild(target);
		ViewGroup.LayoutParams targetParams = target.getLayoutParams();
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(context);
		parent.addView(frame, index, targetParams);
		frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frame.addView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** 1 top left, 2 top right, 3 bottom left, 4 bottom right, 5 center. */
	public void setBadgePosition(int position) {
		int gravity;
		switch (position) {
		case 1:
			gravity = Gravity.TOP | Gravity.LEFT;
			break;
		case 3:
			gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		case 4:
			gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;
		case 5:
			gravity = Gravity.CENTER;
			break;
		default:
			gravity = Gravity.TOP | Gravity.RIGHT;
		}
		((FrameLayout.LayoutParams) getLayoutParams()).gravity = gravity;
		requestLayout();
	}

	/**
	 * Shows at once; the library can also fade the badge in.
	 */
	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}
}
