/*
 * Lets a profile reserve a login and password for later recovery of the profile. The fields accept
 * only the characters allowed by the alphanumeric filter, and the login starts from the saved
 * optionalLogin. The check button hides the keyboard and calls registerOptional. That method
 * checks the lengths, posts the profile id, login and password, and handles the plain-text reply.
 * Only a reply of "ok" saves the login to UserData; the password is never stored here.
 */
package pl.belteto.play4men.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFABase;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;

public class SettingsGoogle extends SFragmentBase
{
	AQuery aq;
	EditText login;
	EditText pass;

	public static SettingsGoogle newInstance()
	{
		return new SettingsGoogle();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_settings_google, container, false);
		aq = new AQuery(v);

		StaticHelper.applyBoldFonts(v);

		login = aq.id(R.id.optionalRegistrationLogin).getEditText();
		StaticHelper.applayAlphaNumFilter(login);
		login.setText(UserData.getInstance().optionalLogin);
		pass  = aq.id(R.id.optionalRegistrationPassword).getEditText();
		StaticHelper.applayAlphaNumFilter(pass);

		aq.id(R.id.optionalRegistrationCheckButton).getButton().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				v.requestFocus();
				// Both fields are given up explicitly so the keyboard closes whichever one had
				// focus before the request starts.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(login.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(pass.getWindowToken(), 0);
				registerOptional();
			}
		});

		// Any failure setting the title, such as a host activity that is not an SFABase, is
		// ignored so the view is still returned.
		try
		{
			((SFABase)getSherlockActivity()).setSuperTitleValue(R.string.odzyskiwanie_profilu_tytul, true);
		}
		catch(Exception e) { };

		return v;
	}
	@Override
	public void onMessageBroadcastReceived(int senderId)
	{

	}

	public void registerOptional()
	{
		// The login needs at least 3 characters and the password at least 4; otherwise nothing is
		// sent. For example, "ab" with any password only shows the too-short error.
		if(login.getText().toString().length()>=3 && pass.getText().toString().length()>=4)
		{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("profileId", UserData.getInstance().profileId);
			params.put("profileLogin", login.getText().toString());
			params.put("password", pass.getText().toString());

			// The progress bar is shown while the request runs, and the reply is read as a plain
			// string.
			aq.progress(R.id.optionalRegistrationProgressBar).ajax(ApiWrapper.URL_OPTREGISTER, params, String.class, new AjaxCallback<String>()
			{
				@Override
				public void callback(String url, String response, AjaxStatus status)
				{
					// Replies are compared without regard to case; a null response from a failed
					// request matches neither word and ends in the communication error.
					if ("inuse".equalsIgnoreCase(response))
					{
						ApiWrapper.showError(getResources().getString(
						        R.string.login_w_uzyciu));
						login.requestFocus();
					}
					else
					if ("ok".equalsIgnoreCase(response))
					{
						UserData.getInstance().optionalLogin = login.getText().toString();
						UserData.getInstance().synchronizePreferences();
						ApiWrapper.showInfo(getResources().getString(
								R.string.login_zapisany));
					}
					else
						ApiWrapper.showError(getResources().getString(R.string.blad_komunikacji));
				}
			});
		}
		else
			ApiWrapper.showError(getResources().getString(R.string.login_za_krotki));
	}

}
