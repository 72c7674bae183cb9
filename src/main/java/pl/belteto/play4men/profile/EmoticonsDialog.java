/*
 * Dialog of image buttons for sending an emoticon to one Sasiad. Every ImageButton in the layout,
 * at any depth, gets the same listener. It reads the button's tag as a 1-based number, sends it
 * through ApiWrapper as a 0-based index and stores a local MSG_EMOT row with that index as
 * content. The dialog then closes; it does not reload any list itself.
 */
package pl.belteto.play4men.profile;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.Date;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.P4MDb;
import pl.belteto.play4men.R;
import pl.belteto.play4men.Sasiad;

public class EmoticonsDialog extends SherlockDialogFragment {

	Sasiad sasiad = null;

	public EmoticonsDialog() {
	}

	public static EmoticonsDialog newInstance(Sasiad s) {
		EmoticonsDialog ed = new EmoticonsDialog();
		Bundle args = new Bundle();
		args.putSerializable("sasiad", s);
		ed.setArguments(args);
		return ed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The style has to be set before super.onCreate for it to apply to the dialog.
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.P4M_DialogWindows);
		sasiad = (Sasiad) getArguments().getSerializable("sasiad");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_emoticons_dialog, container, false);
	}

	/**
	 * Walks the view tree depth first, so buttons inside nested groups get the listener too.
	 */
	void applayListener(View view) {
		for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			View sv = ((ViewGroup) view).getChildAt(i);
			if (sv instanceof ViewGroup)
				applayListener(sv);
			if (sv instanceof ImageButton) {
				sv.setOnClickListener(emotListener);
			}
		}
	}

	View.OnClickListener emotListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Each button's tag must be a numeric String; tag "1" sends 0, which is the first
			// entry of ChatAdapter's smiles array.
			sendEmot(Integer.parseInt((String) view.getTag()) - 1);
		}

	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		applayListener(view);

		view.findViewById(R.id.emoticonsCancelButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		super.onViewCreated(view, savedInstanceState);
	}

	void sendEmot(int numer) {
		ApiWrapper.getInstance().sendEmot(sasiad, numer);

		long teraz = new Date().getTime();
		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("nid", sasiad.id);
		cv.put("arrived", teraz / 1000);
		cv.put("type", ApiWrapper.MSG_EMOT);
		// Saved as the 0-based number, which ChatAdapter parses back to pick the drawable.
		cv.put("content", numer);
		cv.put("iamsender", true);
		cv.put("unread", false);
		db.insert("messages", null, cv);

		dismiss();
	}

}
