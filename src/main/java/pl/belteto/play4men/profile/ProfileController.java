/*
 * Hosts a profile screen and the screens reached from it, all in one fragment frame. onCreate
 * takes profileId from the intent, records a visit and shows Profile without a back-stack entry.
 * Profile and other fragments then report actions through onProfileInteraction. Each action either
 * swaps in a new fragment on the back stack (gallery, chat, image, map) or shows a dialog
 * (emoticons, report). mContent tracks the fragment on screen, and message broadcasts are
 * forwarded to it.
 */
package pl.belteto.play4men.profile;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.WindowManager;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnCameraChangeListener;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.OnMessageBroadcastReceived;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFABase;
import pl.belteto.play4men.Sasiad;
import pl.belteto.play4men.UserData;
import pl.belteto.play4men.YesNoDialogResponse;

public class ProfileController extends SFABase implements OnProfileInteraction, YesNoDialogResponse{	
	
	/**
	 * Set by switchContent; onMessageBroadcastReceived forwards to whatever this holds.
	 */
	Fragment mContent = null;
	
	/**
	 * Action codes passed as opcja to onProfileInteraction.
	 */
	public static final int BTN_GALERIA = 1;
	public static final int BTN_CHAT = 2;
	public static final int BTN_EMOT_PROFILE = 3;
	public static final int BTN_CHAT_CLOSED = -2;
	public static final int BTN_CHAT_EXTIMAGE = 5;
	public static final int BTN_CHAT_LOCATION = 6;
	public static final int BTN_REPORT = 7;
	
	int currentOption = 0;
	int profileId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_controller);
		setSuperTitle();
	    getWindow().setFormat(PixelFormat.RGBA_8888);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
    	setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	if(getIntent().hasExtra("profileId")){
    		profileId = getIntent().getIntExtra("profileId", 0);
    	}else{
    		// finish only schedules the close, so execution continues below with profileId still
    		// 0.
    		finish();
    	}
    	if(profileId == 0) finish();
    	
    	// Runs once per onCreate, including when the activity is recreated.
    	ApiWrapper.addVisit(profileId);
    	mContent = Profile.newInstance(profileId);
    	// No back-stack entry, so Back from the profile leaves the activity.
    	switchContent(mContent, false);
    	getSupportActionBar().setDisplayShowHomeEnabled(false);

	}
	
    public void switchContent(Fragment fragment, boolean backtrack) {
        if (fragment != null) {
        	mContent = fragment;
        	// With backtrack, the replacement goes on the back stack, so Back returns to the
        	// previous fragment.
        	if(backtrack){
        		getSupportFragmentManager()
        		.beginTransaction()
        		.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
        		.replace(R.id.profilefragmentframe, fragment)
        		.addToBackStack(null).commit();
        	}else{
        		getSupportFragmentManager()
        		.beginTransaction()
        		.replace(R.id.profilefragmentframe, fragment).commit();
        	}
        }
    }
	
	@Override
	public void onProfileInteraction(int opcja, Object att) {

		if(opcja == BTN_CHAT_EXTIMAGE){
			// The payload is the chat message helper; ImageAttach reads its data as the image URL.
			switchContent(ImageAttach.newInstance((ChatAdapter.msgHelper)att), true);
		}

		if(opcja == BTN_CHAT_LOCATION){
			ChatAdapter.msgHelper h = (ChatAdapter.msgHelper) att;
			// The data string is expected as "lat,lon,accuracy". For example, "52.2,21.0,30" gives
			// lat 52.2, lon 21.0 and a 30 m circle. showMap takes the longitude first.
			String[] dane = h.data.split(",");
			double lat = Double.parseDouble(dane[0]);
			double lon = Double.parseDouble(dane[1]);
			double acc = Double.parseDouble(dane[2]);
			showMap(lon, lat, acc, h.nazwa);
		}
	
		// The gallery check stands alone, and the remaining codes sit in its else branch. The
		// image and location codes above also reach that branch but match nothing there.
		if(opcja == BTN_GALERIA){
			Sasiad sasiad = (Sasiad) att;
			if (sasiad != null){
				// The gallery opens only when the images field holds at least one digit.
				if(!sasiad.images.matches(".*[0-9].*")) return;			
				switchContent(Gallery.newInstance(sasiad), true);
			}
		}else{
			if(opcja == BTN_EMOT_PROFILE){
				Sasiad sasiad = (Sasiad) att;
		        // The dialog transaction is added to the back stack, so Back removes the dialog.
		        FragmentTransaction ft = getSupportFragmentManager().beginTransaction().addToBackStack(null);
		        EmoticonsDialog.newInstance(sasiad).show(ft, null);
			}
			if(opcja == BTN_CHAT){
				Sasiad sasiad = (Sasiad) att;
				if (sasiad == null) return;
				switchContent(Chat.newInstance(sasiad), true);
			}
			
			if(opcja == BTN_REPORT){
				// Reports the profile this activity was opened for, not the payload.
				ReportDialog.newInstance(profileId).show(getSupportFragmentManager(), "ynd");
			}
		}
	}

	@Override
	public void yesNoResponse(int dialogID, boolean yes) {
	}
	
	public void showMap(double longitude, double latitude, double accuracy, String nazwa) {
		SupportMapFragment sMap = SupportMapFragment.newInstance();
		sMap.setHasOptionsMenu(true);
		switchContent(sMap, true);

		// Runs the pending replace at once, so the map fragment is attached before getMap is
		// called on it.
		getSupportFragmentManager().executePendingTransactions();
		
		final GoogleMap mMap = sMap.getMap();

		final LatLngBounds.Builder bc = new LatLngBounds.Builder();
		
		final LatLng him = new LatLng(latitude,longitude);
		final LatLng me = new LatLng(UserData.getInstance().latitude, UserData.getInstance().longitude);
		
		bc.include(him);
		bc.include(me);
		
		// Fitting both points is put off until the first camera change, once the map has a size.
		// The listener then removes itself, so later moves by the user are kept. The 50 is the
		// padding in pixels around the bounds.
		mMap.setOnCameraChangeListener(new OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition arg0) {
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));
				mMap.setOnCameraChangeListener(null);
			}
		});
		
		// The own position gets a circle whose radius is the stored accuracy in meters. The fill
		// is blue with a low alpha of 0x20; the other user's circle uses the same alpha in green.
		CircleOptions mycircleOptions = new CircleOptions()
	    .center(me)
	    .radius(UserData.getInstance().accuracy) // In meters
	    .strokeWidth(1F).strokeColor(Color.BLUE).fillColor(0x200000FF);

		mMap.addCircle(mycircleOptions);

		// Instantiates a new CircleOptions object and defines the center and radius

		CircleOptions hiscircleOptions = new CircleOptions().center(him).radius(accuracy)
		.strokeWidth(1F).strokeColor(Color.GREEN).fillColor(0x2000FF00);

		mMap.addCircle(hiscircleOptions);

	    mMap.addMarker(new MarkerOptions()
	        .position(him)
	        .title(nazwa));
	    
	    mMap.addMarker(new MarkerOptions()
	    .position(me)
	    .title(UserData.getInstance().profileName)
	    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
	    
	}

	@Override
	protected void onPause() {
		// stopInformations here and startInformations in onResume run as a pair around the visible
		// period.
		this.stopInformations();
		super.onPause();
	}

	@Override
	protected void onResume() {
		this.startInformations();
		super.onResume();
	}

	@Override
	public void onMessageBroadcastReceived(int senderId) {
		// Any exception is swallowed, including the cast failure when the current fragment does
		// not implement the broadcast interface.
		try{((OnMessageBroadcastReceived)mContent).onMessageBroadcastReceived(senderId);
		}catch(Exception e){};
	}

}
