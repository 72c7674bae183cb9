/*
 * Single-field text dialog that edits one SettingsProfile option. The caller sets the title and
 * starting text before the view is built, because onCreateView copies myTitle and content into the
 * widgets only once. Both buttons report back through dialogDissmissed with the option id and the
 * current text. Only OK sets changed to true, so Cancel reports false.
 */
package pl.belteto.play4men.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

import pl.belteto.play4men.R;
import pl.belteto.play4men.StaticHelper;

public class SettingsDialog extends SherlockDialogFragment {

	public static SettingsDialog newInstance(SettingsProfile sp, int option, boolean withtable) {

		SettingsDialog sd = new SettingsDialog();
		sd.caller = sp;
		sd.opcja = option;
		sd.table = withtable;

		return sd;
	}

	AQuery aq;
	public EditText ed;
	public TextView tv;
	public String myTitle = "";
	public String content = "";

	int opcja = 0;
	/**
	 * Stays false unless OK was pressed, and is sent to the caller together with the text.
	 */
	boolean changed = false;
	boolean table = false;

	SettingsProfile caller;

	public SettingsDialog() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.P4M_DialogWindows);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.settings_dialog, container, false);
		aq = new AQuery(v);
		ed = aq.id(R.id.settingsDialogInput).getEditText();

		// Only the name option restricts input with the alphanumeric filter.
		if (opcja == SettingsProfile.O_NAZWA) {

			StaticHelper.applayAlphaNumFilter(ed);
		}

		tv = aq.id(R.id.settingsDialogInfo).getTextView();
		tv.setText(myTitle);

		// A null content skips setText and leaves the field as inflated.
		if (content != null) {

			ed.setText(content);
		}

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		StaticHelper.applyBoldFonts(view);

		aq.id(R.id.settingsDialogButtonCancel).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				caller.dialogDissmissed(changed, opcja, ed.getText().toString());
				dismiss();

			}
		});

		aq.id(R.id.settingsDialogButtonOK).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				changed = true;
				caller.dialogDissmissed(changed, opcja, ed.getText().toString());
				dismiss();

			}
		});

	}

	/**
	 * Takes effect only if called before onCreateView, which reads myTitle once; setContent has
	 * the same rule for content.
	 */
	public void setSettingsTitle(String t) {

		myTitle = t;

	}

	public void setContent(String s) {

		content = s;
	}

}
