/*
 * Portrait activity that hosts the settings fragments in one frame. onCreate picks the first
 * fragment: Register when the profile id is below 100, otherwise SettingsProfile once after a
 * registration, otherwise SettingsSelector. Option indices passed to OnSettingsItemSelected
 * replace the frame and add back-stack entries, so Back returns to the previous fragment.
 * startInformations and stopInformations are paired with onResume and onPause.
 */
package pl.belteto.play4men.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Window;

import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFABase;
import pl.belteto.play4men.UserData;

public class SettingsContainer extends SFABase implements OnSettingsSelected {

	SherlockFragment mContent = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.settings_container);

		// Example: profileId 42 is below 100 and shows Register, while 150 goes on to the
		// registration-flag check.
		if (UserData.getInstance().profileId < 100) {

			mContent = Register.newInstance();

		} else {

			if (Play4Men.registrationProcess) {

				// The flag is cleared here so the profile screen opens only once after
				// registering; refetchList is set at the same time.
				Play4Men.registrationProcess = false;
				Play4Men.refetchList = true;
				mContent = SettingsProfile.newInstance();

			} else {

				mContent = SettingsSelector.newInstance();
			}
		}

		// The first fragment is not put on the back stack, so Back from it leaves the activity.
		switchContent(mContent, false);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		setSupportProgressBarIndeterminateVisibility(false);

	}

	/**
	 * backtrack adds the replacement to the back stack with an open transition. Without it, the
	 * previous fragment is replaced with no way back.
	 */
	public void switchContent(SherlockFragment fragment, boolean backtrack) {

		mContent = fragment;

		if (backtrack) {

			getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).replace(R.id.SettingsContainerFrame, fragment).addToBackStack(null).commit();

		} else {

			getSupportFragmentManager().beginTransaction().replace(R.id.SettingsContainerFrame, fragment).commit();
		}
	}

	@Override
	protected void onPause() {

		stopInformations();

		super.onPause();
	}

	@Override
	protected void onDestroy() {

		mContent = null;

		super.onDestroy();
	}

	@Override
	protected void onResume() {

		startInformations();

		super.onResume();
	}

	@Override
	public void onMessageBroadcastReceived(int senderId) {

	}

	@Override
	public void OnSettingsItemSelected(int opcja) {

		// 0, 1 and 2 open profile, gallery and Google settings; any other index does nothing.
		if (opcja == 0) {

			switchContent(SettingsProfile.newInstance(), true);

		}

		if (opcja == 1) {

			switchContent(SettingsGallery.newInstance(), true);

		}

		if (opcja == 2) {

			switchContent(SettingsGoogle.newInstance(), true);

		}
	}

}
