/*
 * Dialog that collects either a recovery code or a login and password, depending on the flag set
 * in newInstance. onViewCreated adapts the info text, hints and password-field visibility to the
 * mode, then wires the OK and Cancel buttons. OK reads both fields and rejects a first field
 * shorter than three characters with an error. Otherwise it passes the values to the caller and
 * dismisses. Cancel only dismisses, and onDismiss drops the caller and the entered text.
 */
package pl.belteto.play4men.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.R;
import pl.belteto.play4men.StaticHelper;

public class RegisterDialog extends SherlockDialogFragment {

	public static RegisterDialog newInstance(OnRegisterDialogEntry sender, boolean withCode) {

		RegisterDialog fragment = new RegisterDialog();
		fragment.recoveryCode = withCode;
		fragment.caller = sender;
		return fragment;
	}

	/**
	 * true shows the code form, in which the password field is invisible and both inputs get the
	 * alphanumeric filter.
	 */
	boolean recoveryCode = false;
	AQuery aq;
	String login, haslo;
	OnRegisterDialogEntry caller;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.P4M_DialogWindows);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.register_dialog, container, false);
		aq = new AQuery(v);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		StaticHelper.applyBoldFonts(view);

		if (recoveryCode) {

			aq.id(R.id.registerDialogInfo).text(R.string.wprowadz_kod_odzyskania);
			aq.id(R.id.registerDialogInput).getEditText().setHint(R.string.recovery_code);
			aq.id(R.id.registerDialogPassword).getEditText().setVisibility(View.INVISIBLE);

			StaticHelper.applayAlphaNumFilter(aq.id(R.id.registerDialogInput).getEditText());
			StaticHelper.applayAlphaNumFilter(aq.id(R.id.registerDialogPassword).getEditText());

		} else {

			aq.id(R.id.registerDialogInfo).text(R.string.podaj_login_i_haslo);
			aq.id(R.id.registerDialogInput).getEditText().setHint(R.string.login);
			aq.id(R.id.registerDialogPassword).getEditText().setHint(R.string.haslo);
			aq.id(R.id.registerDialogPassword).getEditText().setVisibility(View.VISIBLE);
		}

		aq = new AQuery(view);
		TextView wpis = aq.id(R.id.registerDialogInput).getTextView();

		StaticHelper.applyFont(wpis);
		StaticHelper.applyFont(aq.id(R.id.registerDialogPassword).getTextView());

		aq.id(R.id.registerDialogButtonOK).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				login = aq.id(R.id.registerDialogInput).getEditText().getText().toString();
				haslo = aq.id(R.id.registerDialogPassword).getEditText().getText().toString();

				// Example: "ab" has length 2, so it only shows the error and the dialog stays
				// open; "abc" passes. The same minimum applies to a code and to a login.
				if (login.length() < 3) {

					ApiWrapper.showError(getString(R.string.recovery_to_short));

				} else {

					// recoveryCode tells the caller which API call to make. In code mode haslo is
					// whatever the invisible field holds.
					caller.registerDialogDidEnter(recoveryCode, login, haslo);
					dismiss();
				}
			}
		});

		aq.id(R.id.registerDialogButtonCancel).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				cancel();

			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	void cancel() {

		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		// Cleared so that a dismissed dialog no longer holds the caller fragment or the entered
		// credentials.
		aq = null;
		caller = null;
		login = haslo = null;
		super.onDismiss(dialog);

	}

}
