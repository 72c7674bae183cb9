/*
 * Shows a list of conversations, one row per sender, grouped into unread and read sections with
 * header rows between them. A cursor loader with id 3 runs one UNION ALL query over messages
 * joined to neigh. onLoadFinished hands the resulting cursor to MsgAdapter, which binds either a
 * message row or a separator row into the same item layout. The loader is started in onCreateView
 * and restarted on every resume and every message broadcast, so new messages appear. Tapping a
 * message row opens the sender's profile, using the id kept in the row's view holder.
 */
package pl.belteto.play4men;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.util.Date;

import pl.belteto.play4men.profile.ProfileController;

public class MessageList extends SFragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private MsgAdapter msgAdapter;
	private AQuery aq;
	private SQLiteCursorLoader loader = null;

	/**
	 * Use this factory method to create a new instance of this fragment.
	 * 
	 * @return A new instance of fragment MessageList.
	 */
	public static MessageList newInstance() {
		return new MessageList();
	}

	public MessageList() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {

		// Restarting rather than initializing forces a fresh query each time the fragment returns
		// to the foreground. Id 3 must match the id used in initLoader and destroyLoader.
		getLoaderManager().restartLoader(3, null, this);

		super.onResume();
	}

	@Override
	public void onDestroy() {
		// The adapter is nulled before destroyLoader runs, and destroying the loader can call
		// onLoaderReset, which is why that method checks msgAdapter for null.
		loader = null;
		aq = null;
		msgAdapter = null;
		getLoaderManager().destroyLoader(3);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_message_list, container, false);

		aq = new AQuery(v);
		msgAdapter = new MsgAdapter(getSherlockActivity(), null, true);

		ListView mlv = aq.id(R.id.messageLV).getListView();

		// A cache color hint of 0 is transparent, so no solid color is painted behind rows while
		// scrolling.
		mlv.setCacheColorHint(0);
		mlv.setSelector(R.drawable.touchselector);
		mlv.setDivider(null);
		mlv.setAdapter(msgAdapter);
		mlv.setOnItemClickListener(this);
		getLoaderManager().initLoader(3, null, this);

		// The title is set only when the host activity is a Starter; a failed cast or any other
		// exception is ignored so the view is still returned.
		try {
			((Starter) getActivity()).setSuperTitleValue(R.string.wiadomosci);
		}
		catch (Exception e) {
		}

		return v;
	}

	@Override
	public void onMessageBroadcastReceived(int senderId) {
		getLoaderManager().restartLoader(3, null, this);
	}

	/**
	 * Builds one cursor holding every section in display order. Each grouped SELECT keeps one row
	 * per sender (nid, aliased _id as CursorAdapter needs), with arr as the newest arrival; SQLite
	 * takes the bare messages.* columns from that newest row. HAVING name is not null drops
	 * senders with no neigh match. Each section is wrapped in SELECT * FROM (...) so it can carry
	 * its own ORDER BY, which a bare UNION ALL member cannot. The first SELECT aggregates without
	 * GROUP BY, so it yields one row even when nothing matches.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		// Sections: unread = -1, unread messages, separator row, read messages
		String query =
		" SELECT messages.nid as _id , max(messages.arrived) as arr , messages.* , neigh.name , neigh.milink " +
				"FROM messages " +
				"LEFT JOIN neigh ON (nid=pid) " +
				"WHERE unread = -1 " +
				" UNION ALL " +
				" SELECT * FROM ( " +
				"SELECT * FROM (" +
				"SELECT messages.nid as _id , max(messages.arrived) as arr , messages.* , neigh.name , neigh.milink " +
				"FROM messages " +
				"LEFT JOIN neigh ON (nid=pid) " +
				"WHERE unread = 1 "
				+
				"GROUP BY _id " +
				"HAVING name is not null)" +
				" ORDER BY arr DESC " +
				")"
				+ " UNION ALL " +
				" SELECT -1, -1 , -1, -1 , -1 , '' , 0 , 0 , '' , '' " +
				" UNION ALL " +
				" SELECT * FROM ( " +
				"SELECT * FROM (" +
				"SELECT messages.nid as _id , MAX(messages.arrived) as arr , messages.* , neigh.name , neigh.milink " +
				"FROM messages " +
				"LEFT JOIN neigh ON (nid=pid) " +
				"WHERE unread = 0 "
				+
				" GROUP BY _id " +
				" HAVING name is not null)" +
				" ORDER BY arr DESC" +
				") ";

		// The query has no placeholders, so the argument array is empty.
		String[] args = new String[] {};
		loader = new SQLiteCursorLoader(Play4Men.getAppContext(), P4MDb.getDB(), query, args);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// changeCursor also closes the previous cursor.
		msgAdapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		if (msgAdapter != null) {
			msgAdapter.changeCursor(null);
		}
	}

	private class MsgAdapter extends CursorAdapter {
		LayoutInflater inflater;
		AQuery laq;
		/**
		 * Column indexes are looked up once on the first bind and reused for every later cursor,
		 * which relies on every cursor coming from the same query.
		 */
		int c_name = -1, c_content = -1, c_arrived = -1, c_type = -1, c_nid = -1, c_milink = -1;

		public MsgAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);

		}

		public MsgAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			inflater = LayoutInflater.from(context);
			laq = new AQuery(context);
		}

		@Override
		public void bindView(View v, Context context, Cursor c) {

			if (c_arrived < 0) {
				c_name = c.getColumnIndex("name");
				c_content = c.getColumnIndex("content");
				c_arrived = c.getColumnIndex("arrived");
				c_type = c.getColumnIndex("type");
				c_milink = c.getColumnIndex("milink");
				c_nid = c.getColumnIndex("nid");
			}

			MessageViewHelper vh = (MessageViewHelper) v.getTag();

			// The type decides the row kind: -1 and 0 mark separator rows, and any other value is
			// a message.
			int typ = c.getInt(c_type);

			if (typ != -1 && typ != 0) {
				vh.seperator.setVisibility(View.GONE);
				vh.messageLayout.setVisibility(View.VISIBLE);

				// arrived holds seconds; multiplying by the long 1000L gives milliseconds without
				// int overflow.
				Date kiedy = new Date(c.getLong(c_arrived) * 1000L);

				// Points the shared AQuery at this row so the id() calls below target its views.
				laq.recycle(v);
				laq.id(vh.time).text(DateFormat.getDateFormat(context).format(kiedy) + " " + DateFormat.getTimeFormat(context).format(kiedy));

				String msg;
				// MSG_LOCATION and MSG_TXT get their own text; any other type falls to default and
				// shows the graphic-message string, wherever default sits in the switch.
				switch (typ) {
				case ApiWrapper.MSG_LOCATION:
					msg = getResources().getString(R.string.wiadomo_lokalizacyjna);
					break;
				default:
					msg = getResources().getString(R.string.wiadomo_graficzna);
					break;

				case ApiWrapper.MSG_TXT:
					msg = c.getString(c_content);
					break;
				}
				laq.id(vh.content).text(msg);

				laq.id(vh.name).text(c.getString(c_name));
				// The thumbnail uses memory and file caching, is scaled to 50 dp wide, and falls
				// back to nofoto.
				laq.id(vh.image).image("http://thumbs.example/profile_thumbs/" + c.getString(c_milink), true, true, StaticHelper.dp2px(50.0f), R.drawable.nofoto);

				// The sender id is kept in the holder for onItemClick.
				vh.profileid = c.getInt(c_nid);

				v.setTag(vh);
			}
			else {
				vh.seperator.setVisibility(View.VISIBLE);
				vh.messageLayout.setVisibility(View.GONE);

				if (typ == 0) {
					vh.seperator.setText(R.string.nowe_wiadomo_ci);
				}
				else {
					vh.seperator.setText(R.string.starsze);
				}
				// Zero keeps onItemClick from opening a profile for a separator row.
				vh.profileid = 0;
				v.setTag(vh);
			}

		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View v = inflater.inflate(R.layout.msglist_item, null);
			// Views are found and fonts applied once per inflated row; bindView only reads them
			// back from the tag.
			MessageViewHelper vh = new MessageViewHelper();
			vh.name = (TextView) v.findViewById(R.id.msgListUserName);
			vh.time = (TextView) v.findViewById(R.id.msgListAdded);
			vh.content = (TextView) v.findViewById(R.id.msgListContent);
			vh.seperator = (TextView) v.findViewById(R.id.msgItemSeperator);
			vh.image = (ImageView) v.findViewById(R.id.msgListUserImage);
			vh.messageLayout = (LinearLayout) v.findViewById(R.id.msgItemMessageLL);

			StaticHelper.applyBoldFont(vh.name);
			StaticHelper.applyBoldFont(vh.time);
			StaticHelper.applyFont(vh.content);
			StaticHelper.applyBoldFonts(vh.seperator);

			v.setTag(vh);
			return v;
		}

	}

	private class MessageViewHelper {
		TextView name;
		TextView time;
		TextView content;
		TextView seperator;
		int profileid;
		ImageView image;
		LinearLayout messageLayout;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		MessageViewHelper vh = (MessageViewHelper) view.getTag();

		// Only ids of 100 or more open a profile; separators carry 0 and never pass.
		if (vh.profileid >= 100) {
			// profil
			ApiWrapper.xmppKeepInHeap = true;
			Intent profil = new Intent(getSherlockActivity(), ProfileController.class);
			profil.putExtra("profileId", vh.profileid);
			startActivity(profil);
		}

	}

}
