/*
 * Dialog that collects free text and sends it as a report on one profile id through ApiWrapper.
 * The id travels in the arguments. It reuses the hydepark dialog layout, filling its info text and
 * wiring OK to send and Cancel to close.
 */
package pl.belteto.play4men.profile;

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

public class ReportDialog extends SherlockDialogFragment {
	AQuery aq;
	TextView wpis;
	int reported = 0;
	
	public static ReportDialog newInstance(int repId) {
		ReportDialog fragment = new ReportDialog();
		// Kept in the arguments, so a recreated dialog still reports this id.
		Bundle args = new Bundle();
		args.putInt("reported", repId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The key must match the one newInstance writes.
		reported = getArguments().getInt("reported");
		setStyle(STYLE_NO_TITLE,
				R.style.P4M_DialogWindows);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The shared layout supplies the input field, info text and both buttons used in
		// onViewCreated.
		return inflater.inflate(R.layout.fragment_hydepark_dialog, container, false);
	}

	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		StaticHelper.applyBoldFonts(view);
		aq = new AQuery(view);
		wpis = aq.id(R.id.p4MDialogInput).getTextView();
		aq.id(R.id.p4mDialogInfo).text(R.string.profile_report_info);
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
	
	void sendMessage(){
		// The entered text is sent as it is, empty included, and the dialog is then closed.
		ApiWrapper.getInstance().sendReport(reported, wpis.getText().toString());
		this.dismiss();
	}
	
	void cancel(){
		this.dismiss();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// Clears the view references held by this dialog once it is dismissed.
		aq = null;
		wpis = null;
		super.onDismiss(dialog);
	}


}
