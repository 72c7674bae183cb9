/*
 * Shows a swipeable gallery of profile images taken in random order from the local neigh table.
 * prepareGallery turns each row into one RGItem per image and shuffles them, and the pager adapter
 * builds each page's image URL from its entry. Page changes update the counter and store the
 * page's profile uid in currentId, which the options menu uses to open that profile.
 */
package pl.belteto.play4men;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;

import java.util.ArrayList;
import java.util.Collections;

import pl.belteto.play4men.profile.ProfileController;

public class RandomGallery extends SFragmentBase {
	
	/**
	 * One gallery page: the image file name with its query part, and the profile id it belongs to.
	 */
	private class RGItem {
		String milink;
		int uid;		
	}
	
	public static RandomGallery newInstance(){
		return new RandomGallery();
	}
	
	AQuery aq;
	int currentId = 0;
	
	public void onCreate(Bundle savedInstanceState){
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}	
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {		
		// Locks the screen to portrait here, and SFragmentBase.onPause unlocks it again. A host
		// that is not a Starter just keeps its current title.
		setPortraitMode();
		try {
			((Starter) getActivity()).setSuperTitleValue(R.string.galeria);
		} catch(Exception e) {}
		return inflater.inflate(R.layout.fragment_random_gallery, container,
                false);		
	}
	
	@Override
	public void onMessageBroadcastReceived(final int senderId) {}
	
	ArrayList<RGItem> theImages = new ArrayList<RGItem>();
	
	GalleryVPAdapter adapter;
	
	private class GalleryVPAdapter extends PagerAdapter {
		
		public GalleryVPAdapter(){}


		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			final RGItem item = theImages.get(position);
			final String url = "http://gallery.example/profile_images/" + item.milink;
			
			final View v = getSherlockActivity().getLayoutInflater().inflate(R.layout.random_gallery_item,
					null);
			
			// Points aq at the new page view, so the id lookups below find that page's image and
			// progress bar rather than the fragment root's.
			aq.recycle(v);
			
			aq.id(R.id.gestureImageView).progress(R.id.galleryProgressBar).image(url, false,
					true, 0, R.drawable.nofoto,
					null, -1);
			container.addView(v);
			return v;
		}


		@Override
		public int getCount() {
			// Premium users, and lists of 30 or fewer, get every image; otherwise the count is
			// capped, so 45 images give 30 pages.
			return UserData.getInstance().isPremium()||theImages.size()<=30?theImages.size():30;
		}


		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			container.removeView((View)object);			
		}


		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}		
	}
	
	public void updateCounter(final int pos){
		TextView t = (TextView) getView().findViewById(R.id.randomGalleryCounter);
		t.setText((pos+1) + " / " + theImages.size());
		// pos is zero-based, so the notice appears on the 30th page, which is the last one a
		// non-premium user can reach.
		if(!UserData.getInstance().isPremium()&&pos+1>29){
			ApiWrapper.showInfo(getString(R.string.limit_galeria_random));
		}
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// aq must exist before the adapter is set, because instantiateItem reuses it for every
		// page.
		aq = new AQuery(view);
		
		aq.id(R.id.randomGalleryCzekajka).getView().setVisibility(View.VISIBLE);
		prepareGallery();
		aq.id(R.id.randomGalleryCzekajka).getView().setVisibility(View.GONE);
		
		ViewPager vp = (ViewPager) aq.id(R.id.randomGalleryPager).getView();
		adapter = new GalleryVPAdapter();
		
		vp.setOnPageChangeListener(new OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int arg0) {				
				updateCounter(arg0);
				currentId = theImages.get(arg0).uid;
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {}
		});
		
		vp.setAdapter(adapter);
		
		super.onViewCreated(view, savedInstanceState);
	}

	public void prepareGallery(){
		Cursor c = P4MDb.getDB().getReadableDatabase().rawQuery("SELECT pid, images, imagesserial FROM neigh WHERE length(images) > 0 ORDER BY random()", null);
		ArrayList<RGItem> tmp = new ArrayList<RGItem>();
		if(c.moveToFirst()){
			do {
				RGItem i;
				// Example: pid 512 with images "1,3" and imagesserial "7,8,9" gives im "13" and is
				// {"7","8","9"}, so the pages are 512_1.jpg?7 and 512_3.jpg?9.
				String im = c.getString(1).replaceAll("[^0-9]", ""); 
				String[] is = c.getString(2).replaceAll("[^0-9,]", "").split(",");
				for(int z = 0; z < im.length(); z++){ 
					int ic = Integer.parseInt(Character.toString(im.charAt(z)));
					i = new RGItem();
					i.uid = c.getInt(0);
					i.milink = i.uid + "_" + ic + ".jpg?";					
					try {
					  i.milink = i.milink + is[ic-1];
					} catch (Exception e) {
						// Image number 0, or a number past the end of the serial list, has no
						// serial, so a random 3-character query part is used instead.
						i.milink = i.milink + StaticHelper.randomString(3);
					}
					tmp.add(i);
				}
			} while(c.moveToNext());
			
			// Shuffling mixes the images of different profiles, which the SQL ordering alone would
			// keep together.
			Collections.shuffle(tmp);
			// With no matching rows, theImages stays as it was and the counter is not set.
			theImages = tmp;
			updateCounter(0);
			currentId = theImages.get(0).uid;
		}
		c.close();
	}
	
	@Override
	public void onDestroy() {
		theImages.clear();
		theImages = null;
		aq = null;
		super.onDestroy();
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only ids above 100 open a profile.
		if(currentId > 100){
			Intent profil = new Intent(getSherlockActivity(), ProfileController.class);
			profil.putExtra("profileId", currentId);
			ApiWrapper.xmppKeepInHeap = true;
			startActivity(profil);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.random_gallery, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
}
