/*
 * Binds rows of a people cursor into square grid cells showing name, distance, thumbnail and, when
 * the cursor has a visit column, the visit time. The constructor taking autoRequery sizes cells to
 * the screen width and prepares the fallback bitmap and AQuery. newView applies that size and
 * stores the views in a Vholder tag, and bindView fills them. changeCursor resets the cached
 * column indexes and the reference time so the next bind reads the new cursor. The name color
 * reflects how many minutes ago the person was last online.
 */
package pl.belteto.play4men;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.Date;

public class NeighboursAdapter extends CursorAdapter {

	/**
	 * Cell edge in pixels; 1 means not computed, and newView then keeps the layout's own size.
	 */
	int scaleRatio = 1;
	private Bitmap nofoto = null;
	boolean visitors = false;
	/**
	 * Reference time for the last-online colors, refreshed on each changeCursor so all rows of one
	 * cursor compare against the same moment.
	 */
	Date today = new Date();
	int onlinecolor = Play4Men.getAppContext().getResources().getColor(R.color.onlineNow);
	int onlinecolorRecently = Play4Men.getAppContext().getResources().getColor(R.color.onlineRecently);

	private int c_name = -1, c_distance = -1, c_visit = -1, c_lo = -1, c_img = -1, c_pid = -1;

	private AQuery aq;

	public NeighboursAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
	}

	public NeighboursAdapter(Context context, Cursor c, boolean autoRequery) {
		super(context, c, autoRequery);
		// Decoded once and reused for rows with no image name, which avoids a network request.
		nofoto = BitmapFactory.decodeResource(Play4Men.getAppContext().getResources(), R.drawable.nofoto);

		// Grid cell size: four columns on screens from 360 dp wide, three otherwise
		if (StaticHelper.px2dp(Play4Men.getAppContext().getResources().getDisplayMetrics().widthPixels) >= 360) {
			// Width in dp minus 10, split into columns and rounded by +0.5: 360dp gives
			// (360-10)/4 -> 88dp; 320dp gives (320-10)/3 -> 103dp.
			scaleRatio = StaticHelper.dp2px((int) ((StaticHelper.px2dp(Play4Men.getAppContext().getResources().getDisplayMetrics().widthPixels) - 10) / 4.0f + 0.5f));
		}
		else {
			scaleRatio = StaticHelper.dp2px((int) ((StaticHelper.px2dp(Play4Men.getAppContext().getResources().getDisplayMetrics().widthPixels) - 10) / 3.0f + 0.5f));
		}

		aq = new AQuery(context);
		aq.hardwareAccelerated11();
	}

	@Override
	public void changeCursor(Cursor cursor) {
		today = new Date();

		// getColumnIndex returns -1 for a missing column, so visit times show only for cursors
		// that have one past index 0; a null cursor turns them off.
		if (cursor != null && cursor.getColumnIndex("visit") > 0) {
			visitors = true;
		}
		else {
			visitors = false;
		}

		// Cleared so the next bindView looks up indexes in the new cursor, whose columns may
		// differ.
		c_name = c_distance = c_visit = c_lo = c_img = c_pid = -1;
		super.changeCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		Vholder vh = (Vholder) view.getTag();

		if (c_name < 0) {
			c_name = cursor.getColumnIndex("name");
			c_distance = cursor.getColumnIndex("distance");
			c_lo = cursor.getColumnIndex("lastonline");
			c_visit = cursor.getColumnIndex("visit");
			c_img = cursor.getColumnIndex("milink");
			c_pid = cursor.getColumnIndex("pid");
		}

		vh.uname.setText(cursor.getString(c_name));
		vh.udistance.setText(StaticHelper.getDistanceString(cursor.getInt(c_distance)));
		String url = "http://thumbs.example/profile_thumbs/" + cursor.getString(c_img);

		// An empty milink leaves the URL ending in the slash, so the bundled bitmap is set
		// directly.
		if (url.endsWith("/")) {
			vh.uimage.setImageBitmap(nofoto);
		}
		else {
			// A target width of 0 keeps the downloaded image unscaled; nofoto is the fallback.
			aq.id(vh.uimage).image(url, true, true, 0, R.drawable.nofoto);
		}

		long lastSeen = (cursor.getInt(c_lo) * 1000L);
		// Minutes since last online, using integer division. For example, 9 min 59 s gives 9,
		// which uses the online color; 10 to 59 gives the recent color; 60 or more gives white.
		// The three tests cover every value, and negative ones fall under the first.
		long diff = (today.getTime() - lastSeen) / (1000 * 60);

		if (diff < 10) {
			vh.uname.setTextColor(onlinecolor);
		}
		if (diff > 9 && diff < 60) {
			vh.uname.setTextColor(onlinecolorRecently);
		}

		if (diff > 59) {
			vh.uname.setTextColor(Color.WHITE);
		}

		if (visitors) {
			vh.uvisit.setVisibility(View.VISIBLE);
			// visit holds seconds and is shown as a locale date and time.
			String kiedys = DateFormat.getDateFormat(context).format(new Date(cursor.getLong(c_visit) * 1000L)) + " "
					+ DateFormat.getTimeFormat(context).format(new Date(cursor.getLong(c_visit) * 1000L));
			vh.uvisit.setText(kiedys);
		}
		else {
			vh.uvisit.setVisibility(View.GONE);
		}

		vh.uid = cursor.getInt(c_pid);

		view.setTag(vh);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.neightlistitem, parent, false);

		// Width and height are both scaleRatio, which makes the cell square.
		if (scaleRatio > 1) {
			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(scaleRatio, scaleRatio);
			v.findViewById(R.id.neightListItemRL).setLayoutParams(lp);
		}

		// Re-roots the shared AQuery at the new view so the id lookups below search it.
		aq.recycle(v);
		StaticHelper.applyBoldFont((TextView) v.findViewById(R.id.listUserName));
		StaticHelper.applyBoldFont((TextView) v.findViewById(R.id.listUserVisit));
		StaticHelper.applyBoldFont((TextView) v.findViewById(R.id.listUserDistance));

		Vholder vh = new Vholder();
		vh.uname = aq.id(R.id.listUserName).getTextView();
		vh.udistance = aq.id(R.id.listUserDistance).getTextView();
		vh.uvisit = aq.id(R.id.listUserVisit).getTextView();
		vh.uimage = aq.id(R.id.listUserImage).getImageView();
		v.setTag(vh);

		return v;
	}

	public class Vholder {
		public TextView uname, uvisit, udistance;
		public ImageView uimage;
		public int uid;
	}

}
