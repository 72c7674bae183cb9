/*
 * Dialog that shows a given text with the app's fonts and closes on its single button.
 */
package pl.belteto.play4men;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

public class InfoDialog extends SherlockDialogFragment {
	AQuery aq;
	/**
	 * Text to display, taken from the arguments in onCreate.
	 */
	String tresc = "";
	
	/**
	 * The text is kept in the arguments, so a dialog the system recreates shows it too.
	 */
	public static InfoDialog newInstance(String tekst) {
		InfoDialog f = new InfoDialog();
		Bundle args = new Bundle();
		args.putString("tresc", tekst);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Relies on the instance having come from newInstance, which is what puts "tresc" into the
		// arguments.
		tresc = getArguments().getString("tresc");
		setStyle(STYLE_NO_TITLE, R.style.P4M_DialogWindows);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.infodialog, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		StaticHelper.applyBoldFonts(view);
        aq = new AQuery(view);
        // The text is set before the regular font is applied to the same view.
        aq.id(R.id.yesNoDialogInfo).text(tresc);
        StaticHelper.applyFont(aq.id(R.id.yesNoDialogInfo).getTextView());
        
        // The button with id yesNoDialogButtonNo only dismisses the dialog; no result is passed
        // back.
        aq.id(R.id.yesNoDialogButtonNo).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
        super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		aq = null;
		tresc = null;
		super.onDismiss(dialog);
	}
}
