/*
 * Dialog in which the user types a new post. OK sends the text with ApiWrapper.sendHPEntry and
 * closes the dialog; Cancel only closes it. The view references are set in onViewCreated and
 * cleared on dismiss.
 */
package pl.belteto.play4men;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

public class HydeparkDialog extends SherlockDialogFragment {
	AQuery aq;
	TextView wpis;
	
	public static HydeparkDialog newInstance() {
		return new HydeparkDialog();
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// No title bar; the window takes the app's dialog theme.
		setStyle(STYLE_NO_TITLE, R.style.P4M_DialogWindows);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_hydepark_dialog, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		StaticHelper.applyBoldFonts(view);
        aq = new AQuery(view);
        wpis = aq.id(R.id.p4MDialogInput).getTextView();
        StaticHelper.applyFont(wpis);
        
        aq.id(R.id.p4mDialogButtonOK).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
        aq.id(R.id.p4mDialogButtonCancel).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				cancel();
			}
		});
        super.onViewCreated(view, savedInstanceState);
	}
	
	void sendMessage() {
		// Empty or one-character text is not sent, so "a" is dropped and "ab" is sent. The dialog
		// closes either way.
		if (wpis.getText().toString().length()>1)
			ApiWrapper.getInstance().sendHPEntry(wpis.getText().toString());
		dismiss();
	}
	
	void cancel() {
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		aq = null;
		wpis = null;
		super.onDismiss(dialog);
	}
}
