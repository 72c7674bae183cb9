/*
 * Untitled yes/no confirmation dialog. newInstance stores the message, dialog id and callback
 * directly in fields. onViewCreated sets fonts and text and wires both buttons to report (dId,
 * answer) before dismissing. onDismiss clears the held references.
 */
package pl.belteto.play4men;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

public class YesNoFragmentDialog extends SherlockDialogFragment {
	
	String tresc = "";
	int dId = 0;
	YesNoDialogResponse caller;
	AQuery aq;
	
	public static YesNoFragmentDialog newInstance(YesNoDialogResponse sender, int dialogID, String tekst) {
		YesNoFragmentDialog fragment = new YesNoFragmentDialog();
		fragment.tresc = tekst;
		fragment.dId = dialogID;
		fragment.caller = sender;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.P4M_DialogWindows);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.yesnodialoglayout, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		StaticHelper.applyBoldFonts(view);
		aq = new AQuery(view);
		aq.id(R.id.yesNoDialogInfo).text(tresc);
		StaticHelper.applyFont(aq.id(R.id.yesNoDialogInfo).getTextView());
		
		aq.id(R.id.yesNoDialogButtonYes).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A null caller is allowed; the dialog still dismisses.
				if(caller != null)
					caller.yesNoResponse(dId, true);
				
				YesNoFragmentDialog.this.dismiss();
			}
		});
		
		aq.id(R.id.yesNoDialogButtonNo).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(caller != null)
					caller.yesNoResponse(dId, false);
				YesNoFragmentDialog.this.dismiss();
			}
		});
		
	    super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Releases the callback, message and AQuery helper so the dialog keeps no references after
		// closing.
		aq = null;
		tresc = null;
		caller = null;
		super.onDismiss(dialog);
	}

}
