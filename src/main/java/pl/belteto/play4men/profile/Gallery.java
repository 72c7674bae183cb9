/*
 * Pages through a Sasiad's profile photos in a ViewPager with a circle indicator. The photo
 * numbers and their serials come from the Sasiad's comma-separated images and imagesSerial
 * strings. Each page builds a URL from the Sasiad id, photo number and serial, plus a premium
 * flag. For non-premium users, pages from the fifth on load a tiny image and show a notice. The
 * indicator is attached in onResume and dropped in onPause.
 */
package pl.belteto.play4men.profile;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.viewpagerindicator.CirclePageIndicator;

import pl.belteto.play4men.R;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.Sasiad;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;

public class Gallery extends SFragmentBase {

	Sasiad sasiad = null;
	LayoutInflater layoutInflater = null;
	GalleryVPAdapter galleryAdapter = null;
	ViewPager pager = null;
	CirclePageIndicator indicator;
	AQuery aq;

	/**
	 * The Sasiad is set on the field directly rather than through an arguments bundle.
	 */
	public static Gallery newInstance(Sasiad sasiad) {
		Gallery g = new Gallery();
		g.sasiad = sasiad;
		return g;
	}

	public Gallery() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPortraitMode();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutInflater = inflater;
		galleryAdapter = new GalleryVPAdapter();
		// One AQuery is shared by all pages; instantiateItem repoints it at each new page.
		aq = new AQuery(container);

		return inflater.inflate(R.layout.fragment_gallery, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		if (pager != null) {
			pager.setAdapter(null);
		}
		galleryAdapter = null;
		layoutInflater = null;
		sasiad = null;
		aq = null;
	}

	@Override
	public void onPause() {
		indicator = null;
		super.onPause();
	}

	@Override
	public void onResume() {
		// Runs after onViewCreated, so the pager already exists when the indicator is bound to it.
		indicator = (CirclePageIndicator) getView().findViewById(R.id.circlePageIndicator1);
		indicator.setViewPager(pager);
		super.onResume();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		pager = (ViewPager) view.findViewById(R.id.galleryPager);
		pager.setAdapter(galleryAdapter);
		pager.setCurrentItem(0);

		super.onViewCreated(view, savedInstanceState);
	}

	private class GalleryVPAdapter extends PagerAdapter {
		String[] imgs;
		String[] serials;

		public GalleryVPAdapter() {
			try {
				// The regex drops any non-digit that comes just before a comma; "1,2,5" splits
				// into "1", "2", "5". A null string throws, and the single fallback page "0" is
				// used.
				imgs = sasiad.images.replaceAll("[^0-9],", "").split(",");
				serials = sasiad.imagesSerial.replaceAll("[^0-9],", "").split(",");
			} catch (Exception e) {
				imgs = new String[] { "0" };
				serials = new String[] { "0" };
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Serials are indexed by photo number minus one: photo "3" uses serials[2]; the fallback
			// entry "0" uses serials[0].
			String url = "http://media.example/profile_images/" + sasiad.id + "_" + imgs[position] + ".jpg?"
					+ serials[Math.max(Integer.parseInt(imgs[position]) - 1, 0)];
			View v = layoutInflater.inflate(R.layout.gallery_image_item, null);
			aq.recycle(v);

			// Appended to the URL as its last query value, 1 for premium and 0 otherwise.
			int prem = UserData.getInstance().isPremium() ? 1 : 0;

			// images past the fourth are blurred for non-premium users
			int sizer = 0;
			if (position < 4)
				sizer = 0;
			if (position > 3 && prem == 0)
				sizer = 20;

			// sizer goes to AQuery as the target width: 0 loads full size, while 20 downsamples to
			// about 20 pixels, which shows blurred once stretched.
			aq.id(R.id.gestureImageView).progress(R.id.galleryProgressBar)
					.image(url + "&" + prem, false, true, sizer, R.drawable.nofoto, null, -1);

			// The notice shows only on downsampled pages.
			if (sizer > 10) {
				aq.id(R.id.blurInfo).getView().setVisibility(View.VISIBLE);
				StaticHelper.applyBoldFonts(aq.id(R.id.blurInfo).getView());
			} else {
				aq.id(R.id.blurInfo).getView().setVisibility(View.GONE);
			}

			// The page view is also the key object, which is why isViewFromObject compares by
			// identity.
			container.addView(v);
			return v;
		}

		@Override
		public int getCount() {
			return imgs.length;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	/**
	 * Broadcasts do not affect the gallery.
	 */
	@Override
	public void onMessageBroadcastReceived(int senderId) {
	}

}
