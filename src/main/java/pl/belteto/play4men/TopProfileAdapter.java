/*
 * List adapter over a snapshot of Play4Men.getTopProfiles(), copied at construction and again on
 * each notifyDataSetChanged. Each row is tagged with its profile id. AQuery loads the main image
 * when its string contains "jpg"; otherwise the row shows the nofoto placeholder.
 */
package pl.belteto.play4men;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;

import java.util.ArrayList;

public class TopProfileAdapter extends BaseAdapter {

	AQuery aq = null;
	Context context;
	LayoutInflater layoutInflater;
	private ArrayList<TopProfileHelper> myTopProfiles;

	public TopProfileAdapter(Context c) {
		this.context = c;
		aq = new AQuery(context);
		layoutInflater = LayoutInflater.from(context);
		myTopProfiles = new ArrayList<TopProfileHelper>();
		myTopProfiles.addAll(Play4Men.getTopProfiles());
	}
	
	@Override
	public void notifyDataSetChanged() {
		// Takes a fresh copy before notifying, so getCount and getView see the new list.
		myTopProfiles = new ArrayList<TopProfileHelper>();
		myTopProfiles.addAll(Play4Men.getTopProfiles());
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return myTopProfiles.size();
	}

	@Override
	public Object getItem(int position) {
		// Items and ids are not exposed here; the profile id is reachable only through the row tag
		// set in getView.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		if(convertView == null)
			v = layoutInflater.inflate(R.layout.top_profile_item, null);
		else
			v = convertView;
		
		TopProfileHelper tph = myTopProfiles.get(position);
		v.setTag(tph.profileId);
		if(tph.mainImage.contains("jpg")) {
			// Caches in memory and on file, targets a width of 48dp in pixels, and falls back to
			// R.drawable.nofoto. The else branch resets recycled rows that would otherwise keep an
			// old image.
			aq.id(v.findViewById(R.id.top_profile_image)).image(tph.mainImage, true, true, StaticHelper.dp2px(48F), R.drawable.nofoto, null, -1);
		} else {
			ImageView i = (ImageView) v.findViewById(R.id.top_profile_image);
			i.setImageResource(R.drawable.nofoto);
		}
				
		return v;
	}
	
	

}
