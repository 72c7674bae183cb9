/*
 * Shows a list of places fetched through ApiWrapper.getLokale. Each row shows name, type, address,
 * hours, distance, description and logo, and tapping a row opens the place on a map through
 * Starter.showMap. The activity's indeterminate progress spinner is turned on in onCreate and off
 * when the response arrives. The response JSONArray is kept in mojeLokale and used both by the
 * adapter and by item clicks, so row positions map straight to array indices.
 */
package pl.belteto.play4men;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;

import org.json.JSONArray;
import org.json.JSONObject;

public class LokaleList extends SFragmentBase implements AqueryCallback, AdapterView.OnItemClickListener {
	AQuery aq;
	LokaleAdapter lokaleAdapter = null;
	LayoutInflater layoutInflater = null;
	JSONArray mojeLokale;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(true);
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		View v = inflater.inflate(R.layout.fragment_lokale, container, false);
        aq = new AQuery(v);
        // The menu comes from R.menu.puste, and item selection simply defers to the superclass.
        setHasOptionsMenu(true);
        ((ListView)aq.id(R.id.lokaleListView).getView()).setCacheColorHint(0);
        return v;
	}
	
	
	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		inflater.inflate(R.menu.puste, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The request starts once the view exists, because aqueryResult sets the adapter through
		// aq.
		ApiWrapper.getInstance().getLokale(this);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onResume() {
		// The title is set again on every resume. If the activity is not a Starter, the cast fails
		// and the error is ignored.
		try {((Starter)getActivity()).setSuperTitleValue(R.string.places); } catch (Exception e) {}
		super.onResume();
	}
	
	@Override
	public void aqueryResult(String url, Object json, AjaxStatus status) {
		((SherlockFragmentActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
		// A failed request gives null, which leaves the list empty.
		if (json == null) return;
		mojeLokale = (JSONArray) json;
		// Each response replaces both the adapter and the item-click listener with ones built over
		// the new array.
		lokaleAdapter = new LokaleAdapter(mojeLokale);
		aq.id(R.id.lokaleListView).adapter(lokaleAdapter);
		aq.id(R.id.lokaleListView).getListView().setOnItemClickListener(this);
	}
	
	/**
	 * Adapter klasa dla listviewa
	 * Przechowuje jsonarray i wyswietla wlasciwe rzeczy lokale
	 * @see LokaleList
	 */
	private class LokaleAdapter extends BaseAdapter {

		private JSONArray lokale = null;
		
		public LokaleAdapter(JSONArray lokaleJson) {
			lokale = lokaleJson;
		}
		
		@Override
		public int getCount() {
			// Row count is the array length; the array is never null here because aqueryResult
			// returns early on null.
			return lokale.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int index, View contentView, ViewGroup groupView) {
			JSONObject lok = lokale.optJSONObject(index);
			if (contentView==null) 
			{
				// Fonts are applied only when a row is inflated; recycled rows keep them.
				contentView = layoutInflater.inflate(R.layout.lokale_item_logo, null);
				StaticHelper.applyFonts(contentView);
				StaticHelper.applyBoldFont(((TextView)contentView.findViewById(R.id.lokalName)));
			}
			
			// Each row gets its own AQuery, separate from the fragment's aq, which is bound to the
			// whole layout.
			AQuery itemAq = new AQuery(contentView);
			
			itemAq.id(R.id.lokalName).text(lok.optString("nazwa", ""));
			itemAq.id(R.id.lokalType).text(lok.optString("typ", ""));
			itemAq.id(R.id.lokalAddress).text(lok.optString("adres", ""));
			// optString without a default gives an empty string for missing keys, the same as the
			// three lines above with explicit defaults.
			itemAq.id(R.id.lokalGodziny).text(lok.optString("open"));
			// The distance is passed as an int, and getDistanceString turns it into display text.
			itemAq.id(R.id.lokalDistance).text(StaticHelper.getDistanceString(lok.optInt("distance")));
			itemAq.id(R.id.lokalDescription).text(lok.optString("about"));
			
			
			String logourl = lok.optString("logo");
			// A logo string of at most one character counts as no logo and shows nofoto. Longer
			// values load with memory and file caching at a 75dp target width.
			if (logourl.length() > 1) {
				itemAq.id(R.id.lokaleLogo).image(logourl, true, true, StaticHelper.dp2px(75.0f), R.drawable.nofoto);
			} else {
				itemAq.id(R.id.lokaleLogo).image(R.drawable.nofoto);
			}
			
			return contentView;
		}
	}

	@Override
	public void onMessageBroadcastReceived(int senderId) {
	}

	@Override
	public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
		// Any failure, such as an activity that is not a Starter, is ignored and no map opens.
		try {
			// position is used directly as the array index, matching how the adapter builds its
			// rows.
			JSONObject lok = mojeLokale.optJSONObject(position);
			// optDouble returns NaN for missing coordinates. Note that showMap takes longitude
			// before latitude.
			double latitude = lok.optDouble("latitude");
			double longitude = lok.optDouble("longitude");
			((Starter)getSherlockActivity()).showMap(longitude, latitude, lok.optString("nazwa"), lok.optString("adres"));
		} catch (Exception e) { }
	}
}
