/*
 * Lets a fragment lock its activity to portrait and set the activity's custom title.
 */
package pl.belteto.play4men;

import android.content.pm.ActivityInfo;

import com.actionbarsherlock.app.SherlockFragment;

public abstract class SFragmentBase extends SherlockFragment implements
		OnMessageBroadcastReceived {
	/**
	 * Set by setPortraitMode and never cleared, so every later pause unlocks the orientation.
	 */
	boolean keepPortrait = false;
	public void onPause(){
		if (keepPortrait){
			getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		super.onPause();
	}
	
	public void setFragmentSuperTitle(String title, boolean center) {
		// A host that is not an SFABase only gets a printed stack trace.
		try {
			((SFABase) getActivity()).setSuperTitleValue(title, center);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setFragmentSuperTitle(int title, boolean center) {
		try {
			((SFABase) getActivity()).setSuperTitleValue(title, center);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onResume(){	
		super.onResume();
	}
	
	public void setPortraitMode(){
			keepPortrait = true;
			getSherlockActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
}
