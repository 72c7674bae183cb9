/*
 * Shows the image a chat message points to and lets a premium user save it to the device gallery.
 * The message helper arrives in the fragment arguments and is read back in onCreate. Its data
 * field is then used as the image URL twice: for the on-screen load in onViewCreated, and for the
 * download that a menu selection starts. A non-premium user gets only a limit notice instead of
 * the download.
 */
package pl.belteto.play4men.profile;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.UserData;

public class ImageAttach extends SFragmentBase {
	
	private AQuery aq;
	
	private ChatAdapter.msgHelper helper;

	public ImageAttach() {
		// Required empty public constructor
	}
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment ImageAttach.
	 */
	public static ImageAttach newInstance(ChatAdapter.msgHelper h) {
		ImageAttach fragment = new ImageAttach();
		Bundle args = new Bundle();
		args.putSerializable("helper", h);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The key must match the one written in newInstance; the helper has to be set here, before
		// onViewCreated reads helper.data.
		helper = (ChatAdapter.msgHelper) getArguments().getSerializable("helper");
		setPortraitMode();
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.fragment_image_attach, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		aq = new AQuery(view);
		// AQuery loads the URL with memory caching off and file caching on, at target width 0 (no
		// downscaling). It shows the progress bar while loading and falls back to the nofoto
		// drawable if loading fails.
		aq.id(R.id.attachImageView).progress(R.id.attachProgressBar).image(helper.data, false, true, 0, R.drawable.nofoto);
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onMessageBroadcastReceived(int senderId) {};
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.imageattachment, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		
		// The selected item is never checked, so every item of this menu leads here.
		if(!UserData.getInstance().isPremium()){
			ApiWrapper.showInfo(getString(R.string.limit_zalaczniki));
		}else{
			// Fetches the same URL again, this time as a Bitmap, with the progress bar shown. The
			// callback then inserts the bitmap into the system MediaStore under the title
			// Play4Men.
			aq.progress(R.id.attachProgressBar).ajax(helper.data, Bitmap.class, new AjaxCallback<Bitmap>() {

				@Override
				public void callback(String url, Bitmap object, AjaxStatus status) {
					// A failed download gives no bitmap: nothing is saved and the user is told.
					if (object == null) {
						ApiWrapper.showError(Play4Men.getAppContext().getString(R.string.blad_komunikacji));
						return;
					}
					MediaStore.Images.Media.insertImage(Play4Men.getAppContext().getContentResolver(), object, "Play4Men", "");
					ApiWrapper.showInfo(getSherlockActivity().getString(R.string.zdj_cie_zosta_o_zapisane_w_galerii));
				}
				
			});
		}
		
		return super.onOptionsItemSelected(item);
	}




}
