/*
 * Binds each "messages" row to a chat_item view that holds a left bubble for received messages and
 * a right bubble for sent ones, chosen by iamsender. Text rows show their text. Emoticon rows show
 * one of nine drawables picked by a stored index, location rows show a fixed icon, and
 * remote-image rows load a picture from a URL built from the row. Image and location rows carry a
 * msgHelper tag, which Chat's click handler reads.
 */
package pl.belteto.play4men.profile;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.util.Date;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.R;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;

public class ChatAdapter extends CursorAdapter {

	/**
	 * Column indexes are looked up on the first bind (-1 means not yet); every cursor comes from
	 * the same query, so one lookup serves all rows.
	 */
	int ci_arrived = -1;
	int ci_content = -1;
	int ci_type = -1;
	int ci_iamsender = -1;

	/**
	 * The position in this array is the emoticon number stored as content, e.g. content "0" shows
	 * ios_emot1.
	 */
	int[] smiles = new int[] { R.drawable.ios_emot1, R.drawable.ios_emot2, R.drawable.ios_emot3, R.drawable.ios_emot4,
			R.drawable.ios_emot5, R.drawable.ios_emot6, R.drawable.ios_emot7, R.drawable.ios_emot8, R.drawable.ios_emot9 };

	private LayoutInflater layoutInflater;
	private AQuery aq;

	ImageOptions imageOpts = new ImageOptions();

	public ChatAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public ChatAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		this.layoutInflater = LayoutInflater.from(context);
		this.aq = new AQuery(context);
		this.aq.hardwareAccelerated11();

		// Images are scaled to 50dp wide, cached on file but not in memory, and fall back to
		// nofoto.
		imageOpts.anchor = 0.0f;
		imageOpts.ratio = 1.0f;
		imageOpts.targetWidth = StaticHelper.dp2px(50);
		imageOpts.fileCache = true;
		imageOpts.memCache = false;
		imageOpts.animation = -1;
		imageOpts.round = 2;
		imageOpts.fallback = R.drawable.nofoto;

	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		if (ci_arrived < 0) {
			ci_arrived = cursor.getColumnIndex("arrived");
			ci_content = cursor.getColumnIndex("content");
			ci_type = cursor.getColumnIndex("type");
			ci_iamsender = cursor.getColumnIndex("iamsender");
		}

		int czas = cursor.getInt(ci_arrived);
		// Arrival is stored in seconds and turned into milliseconds for Date: 5 becomes 5000.
		String kiedy = new Date(((long) czas) * 1000l).toLocaleString();
		int typ = cursor.getInt(ci_type);
		int iamsender = cursor.getInt(ci_iamsender);

		String content = cursor.getString(ci_content);

		// Points AQuery at this row, so the id lookups below search only inside it.
		aq.recycle(view);
		int idTime;
		int idText;
		int idImage;

		if (iamsender == 0) {
			aq.id(R.id.rightMessageRL).gone();
			aq.id(R.id.leftMessageRL).visible();

			idTime = R.id.leftMsgTime;
			idText = R.id.leftMsgText;
			idImage = R.id.leftMsgImage;
		} else {
			aq.id(R.id.rightMessageRL).visible();
			aq.id(R.id.leftMessageRL).gone();

			idTime = R.id.rightMsgTime;
			idText = R.id.rightMsgText;
			idImage = R.id.rightMsgImage;
		}

		aq.id(idTime).text(kiedy);
		if (typ == ApiWrapper.MSG_TXT) {
			aq.id(idImage).gone();
			aq.id(idText).visible().text(content);
		} else {
			aq.id(idText).gone();
			// Hidden until a type below shows it, so a recycled row keeps no earlier image.
			aq.id(idImage).gone();
			if (typ == ApiWrapper.MSG_EMOT) {
				int smile = smileIndex(content);
				if (smile >= 0) {
					aq.id(idImage).visible().image(smiles[smile]);
				} else {
					aq.id(idImage).gone();
				}
			}
			if (typ == ApiWrapper.MSG_LOCATION) {
				aq.id(idImage).visible().image(R.drawable.ios_lokale_location);
			}
			if (typ == ApiWrapper.MSG_REMOTE_IMAGE) {

				// Two path parts come from (profileId + nid) mod 10 and mod 7: 12 + 25 = 37 gives
				// 7 and 2.
				int d1 = (UserData.getInstance().profileId + cursor.getInt(cursor.getColumnIndex("nid"))) % 10;
				int d2 = (UserData.getInstance().profileId + cursor.getInt(cursor.getColumnIndex("nid"))) % 7;

				content = "http://media.example/attach/" + d1 + "/" + d2 + "/" + content;
				aq.id(idImage).visible().image(content, imageOpts);
			}
		}

		if (typ == ApiWrapper.MSG_REMOTE_IMAGE || typ == ApiWrapper.MSG_LOCATION || typ == ApiWrapper.MSG_IMAGE) {
			// The tag holds the type and content, which is the full URL for remote images. Other
			// rows get null so a recycled view keeps no earlier tag.
			view.setTag(new msgHelper(typ, content));
		} else {
			view.setTag(null);
		}
	}

	/**
	 * Returns the parsed index when it fits the array, else -1: "3" gives 3, "9" and "x" give -1.
	 */
	private int smileIndex(String content) {
		try {
			int i = Integer.parseInt(content);
			return (i >= 0 && i < smiles.length) ? i : -1;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View v = layoutInflater.inflate(R.layout.chat_item, parent, false);
		StaticHelper.applyFonts(v);
		return v;
	}

	/**
	 * Click payload passed on to the host; nazwa is filled in by Chat for location rows.
	 */
	public static class msgHelper implements java.io.Serializable {
		public msgHelper(int type, String data) {
			this.type = type;
			this.data = data;
		}

		int type;
		String data;
		String nazwa = "";
	}

}
