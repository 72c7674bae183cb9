// Replacement for the SlidingMenu library's SlidingFragmentActivity: an ActionBarSherlock fragment activity
// whose window content is a SlidingMenu; setContentView puts the activity's layout above the menu and
// setBehindContentView puts the menu layout behind it, so both are found by findViewById.
package com.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean menuInWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
		if (!menuInWindow) {
			menuInWindow = true;
			super.setContentView(slidingMenu);
		}
	}

	/**
	 * Nothing checks that this was called; the library throws after onCreate when no menu layout
	 * was set.
	 */
	public void setBehindContentView(int layoutResID) {
		slidingMenu.setMenu(getLayoutInflater().inflate(layoutResID, null));
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	public void toggle() {
		slidingMenu.toggle();
	}
}
