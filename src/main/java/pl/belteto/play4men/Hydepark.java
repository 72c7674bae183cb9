/*
 * Lists nearby posts in a pull-to-refresh list. The user can cycle the search radius, open an
 * author's profile, remove their own posts and write a new one from the menu. Every fetch calls
 * ApiWrapper.getHydepark with the current radius and this fragment as callback. aqueryResult
 * parses the JSON into HPHelper rows in a fresh list and swaps it into wpisy on the UI thread,
 * where HPAdapter reads it. onDestroy nulls the list, adapter and views, so both UI-thread
 * runnables check ptrl before touching them.
 */
package pl.belteto.play4men;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.belteto.play4men.profile.ProfileController;

public class Hydepark extends SherlockFragment implements AqueryCallback {
	AQuery aq = null;
	LayoutInflater layoutInflater = null;
	HPAdapter hpadapter;
	ArrayList<HPHelper> wpisy = new ArrayList<HPHelper>();
	PullToRefreshListView ptrl = null;
	/**
	 * Radius passed to getHydepark; the distance button cycles it 10, 100, 500 and back to 10.
	 */
	int currentDistance = 500;
	/**
	 * Current user's profile id, read once from UserData; rows whose author matches it get a
	 * remove button.
	 */
	int myId = 0;
	
	public static Hydepark newInstance() {
		return new Hydepark();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		myId = UserData.getInstance().profileId;
		((Starter)getActivity()).setSuperTitleValue(R.string.hydepark);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hpadapter = new HPAdapter();
        layoutInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_hydepark, container, false);
        aq = new AQuery(v);
        aq.id(R.id.hydeparkDistanceBtn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three ifs run in order and all test the old currentDistance, which is
				// assigned only after them. From 100, the second if sets 500, and the third does
				// not match because currentDistance is still 100. Any other value falls back to 10
				// without changing the icon.
				int nd = 10;
				if (currentDistance==10) {
					nd = 100;
					((ImageButton)v).setImageResource(R.drawable.hydepark_distancer_100km);
				}
				if (currentDistance==100) {
					nd = 500;
					((ImageButton)v).setImageResource(R.drawable.hydepark_distancer_500km);
				}
				if (currentDistance==500) {
					nd = 10;
					((ImageButton)v).setImageResource(R.drawable.hydepark_distancer_10km);
				}
				
				try {
					// Shows the spinner for a button-triggered fetch; aqueryResult or nullHack
					// ends it.
					ptrl.setRefreshing();
				} catch (Exception e) { }
				
				currentDistance = nd;
				fetchEntries();
			}
		});
        
        ptrl = (PullToRefreshListView) aq.id(R.id.hydeparkPTRLV).getView();
        // A cache colour hint of 0 stops the list painting a solid colour behind rows while
        // scrolling.
        ptrl.getRefreshableView().setCacheColorHint(0);
        ptrl.setAdapter(hpadapter);
        ptrl.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				fetchEntries();
			}
		});
        return v;
	}

	@Override
	public void onDestroy() {
		// Detaching the adapter first stops the list reading wpisy before it is cleared and
		// nulled.
		ptrl.setAdapter(null);
		aq = null;
		wpisy.clear();
		wpisy = null;
		hpadapter = null;
		ptrl = null;
		super.onDestroy();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The first load starts only once the view exists, because the result handler uses ptrl
		// and hpadapter.
		fetchEntries();
		super.onViewCreated(view, savedInstanceState);
	}
	
	/**
	 * Rows are read from wpisy by position. getItem and getItemId return a fixed null and 0, so
	 * any caller must index wpisy itself.
	 */
	private class HPAdapter extends BaseAdapter implements View.OnClickListener {

		@Override
		public int getCount() {
			return wpisy.size();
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
		public View getView(int position, View content, ViewGroup parent) {
			HPHelper h = wpisy.get(position);
			if (content==null) 
			{
				// A freshly inflated row gets its image click listener and fonts once; recycled
				// rows keep them.
				content = layoutInflater.inflate(R.layout.hydepark_item, null);
				aq.recycle(content);
				aq.id(R.id.hydeparkUserImage).getView().setOnClickListener(this);
				StaticHelper.applyBoldFonts(content);
				StaticHelper.applyFont((TextView)aq.id(R.id.hpContent).getView());
			}
			aq.recycle(content);
			// Loads the author thumbnail with memory and file caching at a 50dp target width, with
			// nofoto as the fallback.
			aq.id(R.id.hydeparkUserImage).image(h.imgurl, true, true, StaticHelper.dp2px(50.0f), R.drawable.nofoto,null,-1);
			// The row's HPHelper is stored on the image so the adapter's onClick can read the
			// author id from it.
			aq.id(R.id.hydeparkUserImage).tag(h);
			aq.id(R.id.hpAdded).text(h.added);
			aq.id(R.id.hpUserName).text(h.profileName);
			aq.id(R.id.hpContent).text(h.wpis);
			
			// Only the current user's own posts get the remove button, which carries the post id
			// in its tag. Because rows are recycled, the else branch must hide the button again.
			if (h.uid==myId) {
				aq.id(R.id.hydeparkRemoveButton).visible();
				aq.id(R.id.hydeparkRemoveButton).tag(h.postId);
				aq.id(R.id.hydeparkRemoveButton).clicked(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ApiWrapper.getInstance().removeHPEntry((Integer)v.getTag());
					}
				});
			} else {
				aq.id(R.id.hydeparkRemoveButton).gone();
			}
			
			content.setTag(h);
			return content;
		}
		
		@Override
		public void onClick(View v) {
			try {
				HPHelper h =  (HPHelper) v.getTag();
				Intent i = new Intent(getSherlockActivity(),ProfileController.class);
				i.putExtra("profileId", h.uid);
				ApiWrapper.xmppKeepInHeap = true;
				startActivity(i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * This ends the refresh spinner and redraws the unchanged list. It runs on the UI thread,
	 * where views must be touched, unless onDestroy has dropped them meanwhile.
	 */
	void nullHack() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (ptrl == null) return;
				ptrl.onRefreshComplete();
				hpadapter.notifyDataSetChanged();
			}
		});
	}
	
	private class HPHelper {
		int uid = 0;
		int postId = 0;
		String profileName = "";
		String imgurl = "";
		String wpis = "";
		String added = "";
	}
	
	@Override
	public void aqueryResult(String url, Object json, AjaxStatus status) {
		// Rows are built into a new list and assigned to wpisy only on the UI thread, so the
		// adapter never sees a half-filled list.
		final ArrayList<HPHelper> wpisytmp = new ArrayList<HPHelper>();
		// Authors are indexed by profileId so each entry finds its poster in one lookup; a
		// duplicate id keeps the last object.
		SparseArray<JSONObject> tmpUsers = new SparseArray<JSONObject>();
		
		JSONObject res = (JSONObject) json;
		
		// If any of the three keys is missing, the refresh ends and the shown list stays
		// unchanged.
		if (res.isNull("posters") || res.isNull("entries") || res.isNull("newusers")) {
			nullHack();
			return;
		}
		
		JSONArray users = res.optJSONArray("newusers");
		for (int i=0;i<users.length();i++) {
			JSONObject u = users.optJSONObject(i);
			tmpUsers.put(u.optInt("profileId"), u);
		}
		
		JSONArray posts = res.optJSONArray("entries");
		for (int i=0;i<posts.length();i++) {
			JSONObject e = posts.optJSONObject(i);
			JSONObject u = tmpUsers.get(e.optInt("profileId"));
			// An author missing from newusers is shown without name and photo.
			if (u == null) u = new JSONObject();
			HPHelper h = new HPHelper();
			h.profileName = u.optString("profileName");
			h.uid = e.optInt("profileId");
			h.wpis = e.optString("wpis");
			// added is in seconds. Casting to long before multiplying by 1000 keeps values above
			// about 2.1 million seconds from overflowing int.
			Date s = new Date((long)e.optInt("added")*1000); 
			// Formats with the device's short date format, so only the date is shown and not the
			// time.
			h.added = DateFormat.getDateFormat(getActivity()).format(s);
			h.postId = e.optInt("hpId");
			h.imgurl = "http://app.example/profile_thumbs/"+u.optString("milink");
			wpisytmp.add(h);
		}
		
		// update ui
		getActivity().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The screen may have been left, and onDestroy dropped the views, meanwhile.
				if (ptrl == null) return;
				ptrl.onRefreshComplete();
				wpisy = wpisytmp;
				hpadapter.notifyDataSetChanged();
			}
		});
	}
	
	private void fetchEntries() {
		// The response arrives in aqueryResult.
		ApiWrapper.getInstance().getHydepark(currentDistance,this);
	}
	
	@SuppressLint("CommitTransaction")
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
		// Any menu item opens the post dialog. show() commits the transaction, which is also added
		// to the back stack.
		HydeparkDialog hd = new HydeparkDialog();
        FragmentTransaction ft = getSherlockActivity().getSupportFragmentManager().beginTransaction().addToBackStack(null);
        hd.show(ft,null);
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, com.actionbarsherlock.view.MenuInflater inflater) {
		// Menu items come from R.menu.hydepark, and every selection goes to onOptionsItemSelected.
		inflater.inflate(R.menu.hydepark, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
