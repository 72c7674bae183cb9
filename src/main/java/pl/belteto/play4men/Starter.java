/*
 * Hosts the main screen: a sliding side menu plus one content fragment that other screens swap in
 * through switchContent, with an optional ad banner and a custom action-bar title that carries an
 * unread-message badge. onCreate sends users whose profileId is below 100 to SettingsContainer;
 * otherwise it registers with GCM, installs P4MMenu and shows NeighboursList. Each onResume checks
 * location and network, registers informBR, binds the ApiWrapper service and starts a worker
 * thread for timed pings and for location, neighbour and message fetches, then refreshes the badge
 * on the UI thread. onPause undoes the receiver and the binding. New-message broadcasts are
 * forwarded to the current fragment, and info broadcasts become Crouton banners.
 */
package pl.belteto.play4men;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.androidquery.util.AQUtility;
import com.crittercism.app.Crittercism;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.readystatesoftware.viewbadger.BadgeView;
import com.slidingmenu.lib.SlidingMenu;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import pl.belteto.play4men.settings.SettingsContainer;

public class Starter extends SlidingFragmentActivity implements OnMessageBroadcastReceived, YesNoDialogResponse {
	/**
	 * Last fragment passed to switchContent; onActivityResult and onMessageBroadcastReceived
	 * forward to it, and onDestroy clears it.
	 */
	Fragment mContent;
	AdView adView;
	/**
	 * Created lazily by refreshBadge and anchored to sTitle, which setSuperTitleValue builds.
	 */
	BadgeView badge;
    TextView sTitle;
	/**
	 * Bound to the main looper so the resume worker thread can post UI work such as showing the
	 * progress spinner.
	 */
	Handler h = new Handler(Looper.getMainLooper());

	@Override
	protected void onPause() {
		Crouton.cancelAllCroutons();
		try {
		// unregisterReceiver throws when the receiver was never registered, which happens when
		// onResume returned early, so the exception is swallowed.
		unregisterReceiver(informBR);
		} catch(Exception e) {
		}
		ApiWrapper.doUnbindService();
		super.onPause();
	}
	

	@Override
	protected void onResume() {
		// When no location provider or no network is available, checkServices shows a dialog that
		// finishes the activity, and nothing else is started.
		if(!checkServices()) {
			super.onResume();
			return;
		}
		
		// A profileId below 100 opens SettingsContainer and skips the receiver, the service
		// binding and all timed work.
		if(UserData.getInstance().profileId < 100) {
			Intent i = new Intent(getApplicationContext(), SettingsContainer.class);
			startActivity(i);
			super.onResume();
			return;
		}
		// The receiver hears both info and new-message actions, and only from senders holding the
		// app's BROADCAST permission.
		IntentFilter inFi = new IntentFilter(ApiWrapper.bc_INFOS);
		inFi.addAction(ApiWrapper.bc_NEWMESSAGES);
		registerReceiver(informBR, inFi, Manifest.permission.BROADCAST, null);
		ApiWrapper.doBindService();
		// Closes the sliding menu without animation so the activity always resumes on its content.
		getSlidingMenu().showContent(false);
		// Posted through h because the spinner must be toggled on the UI thread, while resumeRun
		// runs on a worker.
		final Runnable startProgressBar = new Runnable() {
			
			@Override
			public void run() {
				setSupportProgressBarIndeterminateVisibility(true);
			}
		};
		final Runnable resumeRun = new Runnable() {

			@Override
			public void run() {
				ApiWrapper aw = ApiWrapper.getInstance();
				if(ApiWrapper.isItTimeForThis(ApiWrapper.TIMER_PINGPONG, 600)) { //10min
				aw.pingpong();
				}
				//dobrowanie lokalizacji
				if(ApiWrapper.isItTimeForThis(ApiWrapper.TIMER_LOCATING, 900)) { //15min
					h.post(startProgressBar);
					ApiWrapper.isItTimeForThis(ApiWrapper.TIMER_FETCHNEIGH, -100);
					aw.startLocation();
				}
				//rozgladanie wokol
				if(ApiWrapper.isItTimeForThis(ApiWrapper.TIMER_FETCHNEIGH, 300) || Play4Men.refetchList) { //5min
					// The flag is cleared before fetching, so a later resume fetches only when its
					// timer is due or something sets the flag again.
					Play4Men.refetchList = false;
					h.post(startProgressBar);
					aw.getNeighbours();
				}
				if(ApiWrapper.isItTimeForThis(ApiWrapper.TIMER_MESSAGESFETCH, 15*60)) { //15min
					try {
					aw.fetchMessages();
					} catch(Exception ex) {ex.printStackTrace();}
				}
				
				
				// The badge touches views, so it is refreshed on the UI thread after the fetches
				// have been started.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						refreshBadge();
					}
				});
			}
			
		};
		// Network work stays off the UI thread; onResume carries on without waiting for it.
		Thread th = new Thread(resumeRun, "thread starter onResume");
		th.start();
		if(Play4Men.registrationProcess) {
			Intent i = new Intent(getApplicationContext(), SettingsContainer.class);
			startActivity(i);
		}
		
		//ads
		final Runnable adrunnable = new Runnable() {
			
			@Override
			public void run() {
				// The banner is built only once; a later resume leaves an existing AdView in
				// place.
				if(adView == null) {
					try {
						FrameLayout adL = (FrameLayout)findViewById(R.id.StarterAdMobFrame);
						adView = new AdView(Starter.this, AdSize.SMART_BANNER, "YOUR_ADMOB_PUBLISHER_ID");
						adL.addView(adView);
						adView.loadAd(new AdRequest());
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Non-premium users get the banner one second later, built on the UI thread from the ad
		// thread; premium users get none, and any banner left from before is destroyed.
		if(!UserData.getInstance().isPremium())
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try{
				Thread.sleep(1000);
				} catch(InterruptedException ie){}
				runOnUiThread(adrunnable);
			}
		}, "ad Thread").start();
		else {
			try {
				if(adView!=null) adView.destroy();
				adView = null;
			} catch(Exception e) {}
		}
		// Shows the current count at once; the worker refreshes it again after starting its
		// fetches.
		refreshBadge();
		
		if(ApiWrapper.isItTimeForThis(999,1800)) {
			checkNetworkLocation();
		}
		//remove notification
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels the notification with id 0 whenever the main screen resumes.
		nMgr.cancel(0);
		super.onResume();
	}
	
	
	
	/**
	 * Hides the badge when ApiWrapper.unreadMessages is zero or less; otherwise it creates the
	 * badge on the title once and shows the count, so 3 unread shows "3" at position 1 in 9-point
	 * text. Errors while building the badge are ignored.
	 */
	public void refreshBadge() {
		if (ApiWrapper.unreadMessages < 1) {
			if(badge!=null)
				badge.hide();
		}
		else {
			try {
				if(badge==null)
					badge = new BadgeView(this, sTitle);
				badge.setTextSize(9f);
				badge.setBadgePosition(1);
				badge.setText(""+ApiWrapper.unreadMessages );
				badge.show();
			} catch(Exception e) {
			}
		}
	}
	/**
	 * Handles three kinds of broadcast: a new-message action with a uid goes to
	 * onMessageBroadcastReceived; any other intent with a userdel extra shows a dialog whose
	 * dismissal finishes the activity; one with text and style shows a Crouton banner tinted by
	 * its style.
	 */
	BroadcastReceiver informBR = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().contentEquals(ApiWrapper.bc_NEWMESSAGES)) {
				if (intent.hasExtra("uid")) {
					onMessageBroadcastReceived(intent
							.getIntExtra("uid", 0));
				}
			} else if (intent.hasExtra("userdel")) {
				final InfoDialog id = InfoDialog.newInstance(
						getResources().getString(R.string.profil_usuniety));
				id.show(getSupportFragmentManager(), "usuniety");
				// Pending transactions are run so that getDialog returns the created dialog before
				// the dismiss listener is attached.
				getSupportFragmentManager().executePendingTransactions();
				try {
					id.getDialog().setOnDismissListener(
							new DialogInterface.OnDismissListener() {

								@Override
								public void onDismiss(
										DialogInterface dialog) {
									finish();
								}
							});
				} catch (Exception ex) {
				}
			} else if (intent.hasExtra("text")
					&& intent.hasExtra("style")) {
				// Unknown styles keep the light blue default, the same as INFO_INFO.
				int color = R.color.lightBlueAlpha;
				switch (intent.getIntExtra("style", ApiWrapper.INFO_INFO)) {
				case ApiWrapper.INFO_INFO:
					color = R.color.lightBlueAlpha;
					break;
				case ApiWrapper.INFO_ERROR:
					color = R.color.lightOrangeAlpha;
					break;
				}
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				View v = inflater.inflate(
						R.layout.information_layout, null);
				v.findViewById(R.id.p4m_info_frame)
						.setBackgroundColor(
								getResources().getColor(color));
				StaticHelper.applyBoldFonts(v);
				TextView tv = (TextView) v
						.findViewById(R.id.p4m_info_text);
				tv.setText(intent.getStringExtra("text"));
				Crouton.show(Starter.this, v);
			}
		}

	};

    /**
     * Builds the custom action-bar title once and reuses it; a resource of zero or less only makes
     * sure the view exists, which is how onCreate uses it with -1.
     */
    public void setSuperTitleValue(int resource) {
    	if(sTitle == null) {
    		View v = getLayoutInflater().inflate(R.layout.actionbarstyled, null);
			sTitle = (TextView)v.findViewById(R.id.p4m_ABS_title);
			StaticHelper.applyBoldFont(sTitle); 
			getSupportActionBar().setCustomView(v);
    	}
    	if(resource > 0) {
        sTitle.setText(resource);
    	}
    	
    }

    /**
     * A null value only builds the view, while an empty string, as showMap passes, blanks the
     * title.
     */
    public void setSuperTitleValue(String resource) {
    	if(sTitle == null) {
    		View v = getLayoutInflater().inflate(R.layout.actionbarstyled, null);
			sTitle = (TextView)v.findViewById(R.id.p4m_ABS_title);
			StaticHelper.applyBoldFont(sTitle); 
			getSupportActionBar().setCustomView(v);
    	}
    	if(resource != null) {
        sTitle.setText(resource);
    	}
    	
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Window features must be requested before setContentView; a failure here is only
			// logged.
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
		catch(Exception e) {e.printStackTrace();}
		
		try {
			if(UserData.getInstance().profileId > 100)
		Crittercism.setUsername("" + UserData.getInstance().profileId);
		} catch(Exception cr) {
		}
		ApiWrapper.timerMap  = new SparseArray<>();
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.activity_starter);
		
		// finish() runs right after settings are started, so this activity does not stay behind
		// the settings screen.
		if(UserData.getInstance().profileId < 100) {
			Intent i = new Intent(getApplicationContext(), SettingsContainer.class);
			startActivity(i);
			finish();
		}
		else {
		setBehindContentView(R.layout.menu_frame);
		// check if the device can use google cloudmessaging
		GCMRegistrar.checkDevice(Play4Men.getAppContext());
		// check manifest permissions
		GCMRegistrar.checkManifest(Play4Men.getAppContext());
		// only register when lacking of registration id
		final String regId = GCMRegistrar.getRegistrationId(Play4Men.getAppContext());

		if(regId.equals("")) {
		// register this app at the server
		GCMRegistrar.register(Play4Men.getAppContext(), "YOUR_GCM_SENDER_ID");
		}
		// The menu is kept in a final local so the open listener can refresh its badges each time
		// the menu slides open.
		final P4MMenu menu = new P4MMenu();
		FragmentTransaction t = this.getSupportFragmentManager().beginTransaction();
        t.replace(R.id.menu_frame, menu);
        t.commit();
		// configure the SlidingMenu
		SlidingMenu mn = getSlidingMenu();
		mn.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		mn.setShadowDrawable(R.drawable.shadow);
		mn.setShadowWidthRes(R.dimen.shadow_width);
		mn.setFadeDegree(0.35f);
		mn.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
		mn.setOnOpenListener(new SlidingMenu.OnOpenListener() {

			@Override
			public void onOpen() {
				menu.refreshBadges();
				
			}
		});
		getSupportActionBar().setIcon(R.drawable.x_menu);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		setSuperTitleValue(-1);
		setSupportProgressBarIndeterminateVisibility(false);
		
		// The first screen is added without a back-stack entry, so Back from it leaves the
		// activity.
		switchContent(new NeighboursList(), false);
		ApiWrapper.getInstance().clearOldMessages();
		}
	}


	@Override
	protected void onDestroy() {
		try {
			if(adView!=null) adView.destroy();
			adView = null;
		} catch(Exception e) {
			e.printStackTrace();
		}
		mContent = null;
		ApiWrapper.xmppKeepInHeap = false;
		ApiWrapper.doUnbindService();
		// Only when this is the last activity in its task is the AQuery cache trimmed in the
		// background: once it passes 6,000,000 bytes it is cut to 4,000,000.
		if(isTaskRoot()) {
			final long triggerSize = 6*1000*1000;
			final long targetSize = 4*1000*1000;
			AQUtility.cleanCacheAsync(this, triggerSize, targetSize);
		}
		try{
		super.onDestroy();
		}
		catch(Exception ess) {

		}
	}
	
	@Override
	public boolean onOptionsItemSelected(
			com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home icon toggles the sliding menu.
		case android.R.id.home:
			toggle();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	 /**
	  * Replaces whatever is in content_frame and records the fragment in mContent; with backstack
	  * true, Back returns to the previous fragment. The commit is asynchronous, so callers that
	  * need the fragment at once, like showMap, must execute pending transactions.
	  */
	 public void switchContent(Fragment fragment, boolean backstack) {
	        mContent = fragment;
	        if(backstack) {
	        getSupportFragmentManager()
	                .beginTransaction()
	                .replace(R.id.content_frame, fragment)
	                .addToBackStack(null).commit();
	        }
	        else
	        	getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content_frame, fragment)
               .commit();
	        getSlidingMenu().showContent();
	        
	    }
	 
	 public void changeTitle(int res) {
		 refreshBadge();
		 setSuperTitleValue(res);
	 }

	/**
	 * The call is forwarded only when the current fragment implements OnMessageBroadcastReceived;
	 * a failed cast or a null mContent is swallowed after the badge refresh.
	 */
	@Override
	public void onMessageBroadcastReceived(int senderId) {
		try {
			refreshBadge();
			((OnMessageBroadcastReceived)mContent).onMessageBroadcastReceived(senderId);
		} catch(Exception e) {
		}
		
	}
	 
	/**
	 * Pushes a map fragment onto the back stack and shows the given point beside the user's stored
	 * position with an accuracy circle. Longitude comes before latitude in the parameters, while
	 * LatLng takes latitude first.
	 */
	public void showMap(double longitude, double latitude, final String nazwa, String hint) {
		SupportMapFragment sMap = SupportMapFragment.newInstance();
		sMap.setHasOptionsMenu(true);
		switchContent(sMap, true);
		// Runs the pending replace so the map fragment is attached and getMap can return a map.
		getSupportFragmentManager().executePendingTransactions();
		final GoogleMap mMap = sMap.getMap();
		final LatLngBounds.Builder bc = new LatLngBounds.Builder();
		LatLng lokal = new LatLng(latitude, longitude);
		LatLng me = new LatLng(UserData.getInstance().latitude, UserData.getInstance().longitude);
		bc.include(lokal);
		bc.include(me);
		// once the map is laid out, fit both points and stop listening
		mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
			
			@Override
			public void onCameraChange(CameraPosition position) {
				// Both points were included, so build() has bounds to return; 50 is the padding in
				// pixels around them.
				mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bc.build(), 50));
				mMap.setOnCameraChangeListener(null);
			}
		});
		CircleOptions circleOptions = new CircleOptions()
		  .center(me) // center
		  .radius(UserData.getInstance().accuracy) // radius in meters
		  .strokeWidth(1f)
		  .strokeColor(Color.BLUE)
		  .fillColor(0x200000FF); //alpha + color blue
		mMap.addCircle(circleOptions);
		mMap.addMarker(new MarkerOptions().position(lokal).title(nazwa).snippet(hint));
		mMap.addMarker(new MarkerOptions().position(me).title(UserData.getInstance().profileName).icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_BLUE)));
		setSuperTitleValue("");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// mContent may be null or may not expect results; any failure is ignored so the
			// superclass still dispatches the result.
			mContent.onActivityResult(requestCode, resultCode, data);
		} catch (Exception e) {
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	
	
	public boolean checkServices() {
		ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Fails when neither GPS nor network location is enabled, or when there is no active
		// network, because && binds tighter than ||.
		if(!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) || cm.getActiveNetworkInfo() == null) {
		  final InfoDialog id = InfoDialog.newInstance(getString(R.string.bladuslug));
		  id.show(getSupportFragmentManager(),"infoNoServices");
		  try {
		  getSupportFragmentManager().executePendingTransactions();
		  id.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		  }
		  catch(Exception ex) {
		  }
		  // false tells onResume to skip all setup; the dialog finishes the activity when it is
		  // dismissed.
		  return false;
		}
		return true;
	}
	
	public void checkNetworkLocation() {
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if(!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			
			// Dialog id 2 is matched in yesNoResponse; neighbours are fetched anyway without
			// network location.
			YesNoFragmentDialog id = YesNoFragmentDialog.newInstance(this, 2, getString(R.string.brak_lokalizacji_siec));
			id.show(getSupportFragmentManager(), "infoNoNetwork");
			getSupportFragmentManager().executePendingTransactions();
			ApiWrapper.getInstance().getNeighbours();
		}
	}

	@Override
	public void yesNoResponse(int dialogID, boolean yes) {
		// Yes on dialog 2 opens the system location settings; other ids and No are ignored.
		if(dialogID == 2 && yes) {
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS ));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key toggles the sliding menu and is always consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			try {
			toggle();
			} catch(Exception e) {
				
			}
			return true;
		}
		else return super.onKeyDown(keyCode, event);
	}
	
}
