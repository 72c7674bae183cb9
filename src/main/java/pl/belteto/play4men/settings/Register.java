/*
 * Fragment that offers a new registration or recovery of an existing account, either by code or by
 * login and password. The register button calls the API wrapper directly. The two recovery buttons
 * open RegisterDialog, which reports back through registerDialogDidEnter before the matching API
 * call is made. Every request shows the progress bar first, and all of them answer through
 * aqueryResult. That method hides the bar and, on a non-null response, relaunches Starter and
 * finishes this activity.
 */
package pl.belteto.play4men.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.androidquery.callback.AjaxStatus;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.AqueryCallback;
import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.Starter;
import pl.belteto.play4men.StaticHelper;

public class Register extends SFragmentBase implements AqueryCallback, OnRegisterDialogEntry {

	public static Register newInstance() {
		return new Register();
	}

	public Register() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_register, container, false);
		StaticHelper.applyFonts(v);

		Button regBtn = (Button) v.findViewById(R.id.registerBtnRegister);
		Button recCode = (Button) v.findViewById(R.id.registerBtnCode);
		Button recLogin = (Button) v.findViewById(R.id.registerBtnLogin);

		regBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startRegister();
			}
		});

		recCode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recoverWithCodeBtn();

			}
		});

		recLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				recoverWithLoginBtn();

			}
		});

		return v;
	}

	public void recoverWithCodeBtn() {

		// The dialog keeps this fragment as its caller. true selects the code-only form, and false
		// selects the login and password form.
		RegisterDialog.newInstance(this, true).show(getSherlockActivity().getSupportFragmentManager(), "pn");
	}

	public void recoverWithLoginBtn() {

		RegisterDialog.newInstance(this, false).show(getSherlockActivity().getSupportFragmentManager(), "pn");
	}

	public void startRegister() {

		// Shown before the request; aqueryResult hides it again whatever the response is.
		getView().findViewById(R.id.registerProgressBar).setVisibility(View.VISIBLE);
		ApiWrapper.getInstance().register(this);

	}

	@Override
	public void onMessageBroadcastReceived(int senderId) {

	}

	@Override
	public void aqueryResult(String url, Object json, AjaxStatus status) {

		getView().findViewById(R.id.registerProgressBar).setVisibility(View.GONE);
		if (json != null) {

			// A URL containing "manage" sets the flag that SettingsContainer reads in onCreate,
			// where it clears the flag and opens SettingsProfile.
			if (url.contains("manage")) {

				Play4Men.registrationProcess = true;
			}

			// Any non-null response, from whichever of the three calls, relaunches Starter and
			// finishes this activity. A null response only leaves the progress bar hidden.
			Intent i = new Intent(getSherlockActivity(), Starter.class);
			getActivity().startActivity(i);
			getActivity().finish();
		}
	}

	@Override
	public void registerDialogDidEnter(boolean withCode, String login, String pass) {

		getView().findViewById(R.id.registerProgressBar).setVisibility(View.VISIBLE);
		ApiWrapper aw = ApiWrapper.getInstance();
		// The login form sends both fields. The code form sends only the first field, which holds
		// the code.
		if (!withCode) {

			aw.recoveryLogin(this, login, pass);

		} else {

			aw.recoveryFromCode(this, login);
		}
	}

}
