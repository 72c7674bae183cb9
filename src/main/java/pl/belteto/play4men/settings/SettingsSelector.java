/*
 * Shows the top-level settings menu as a list of section headers and entries. Taps are sent either
 * to the hosting activity through OnSettingsSelected or to yes/no confirmations. Confirmations
 * come back through yesNoResponse, keyed by dialog id: 1 clears stored messages, 2 asks the server
 * to remove the profile, then wipes local data and closes the activity, and 3 rebuilds the
 * neighbour list on a background thread. List positions are fixed by the adapter's parallel
 * arrays, so the position numbers in onItemClick must stay in step with them.
 */
package pl.belteto.play4men.settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.P4MDb;
import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFABase;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;
import pl.belteto.play4men.YesNoDialogResponse;
import pl.belteto.play4men.YesNoFragmentDialog;

public class SettingsSelector extends SFragmentBase implements AdapterView.OnItemClickListener, YesNoDialogResponse {

	AQuery aq;
	
	// callback to handle selections
	OnSettingsSelected caller;
	
	public static SettingsSelector newInstance() {
		return new SettingsSelector();
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {

       // The activity must implement OnSettingsSelected, and onResume also casts it to SFABase; if
       // it is neither, a ClassCastException is thrown.
       caller = (OnSettingsSelected) getSherlockActivity();
       super.onCreate(savedInstanceState);
    }
	
    @Override
    public void onResume() {
    	((SFABase)caller).setSuperTitleValue(R.string.ustawienia, true);
    	super.onResume();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.fragment_settings_selector, container, false);
	    aq = new AQuery(v);
	    
	    aq.id(R.id.settingsSelectorLV).adapter(new SettingsSelectorAdapter(inflater));

	    ListView lv = aq.id(R.id.settingsSelectorLV).getListView();	
	    // A cache colour hint of 0 keeps the list transparent while scrolling; the dividers are
	    // removed because separator rows come from the adapter.
	    lv.setCacheColorHint(0);
	    lv.setDivider( null );
	    lv.setOnItemClickListener(this);
	    lv.setSelector(R.drawable.touchselector);
		
	    return v;
	}
	
	@Override
	public void onMessageBroadcastReceived(int senderId) {
		// nothing to do
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// when item is selected

		if (position == 1) {
			// Positions 0, 4 and 8 are separator rows and fall through every check; codes 0, 1 and
			// 2 ask the activity for profile, gallery and recovery.
			caller.OnSettingsItemSelected(0); // open settings for profile
		}
		if (position == 2) {
			caller.OnSettingsItemSelected(1); // open settings for gallery
		}
		if (position == 3) {
			caller.OnSettingsItemSelected(2); // open profile recovery
		}
		if (position == 5) {
			// Each confirmation's id (1, 3 or 2) selects the branch taken later in yesNoResponse.
			YesNoFragmentDialog yesno = YesNoFragmentDialog.newInstance(this, 1, getResources().getString(R.string.usun_wsz_wiad));
	    	yesno.show(getSherlockActivity().getSupportFragmentManager(), "pn");
		}
		if (position == 6) {
			// AQuery's cache is cleaned in the background; trigger and target sizes of 0 empty it
			// entirely.
			AQUtility.cleanCacheAsync(getSherlockActivity(), 0, 0);
			// TODO send message - cleaned!
		}
		
		if (position == 7) {
			YesNoFragmentDialog yesno = YesNoFragmentDialog.newInstance(this, 3, getResources().getString(R.string.lista_synchro_info));
	    	yesno.show(getSherlockActivity().getSupportFragmentManager(), "pn");
		}
		
		if (position == 9) {
			YesNoFragmentDialog yesno = YesNoFragmentDialog.newInstance(this, 2, getResources().getString(R.string.napewno_usunac_profil));
	    	yesno.show(getSherlockActivity().getSupportFragmentManager(), "pn");
		}
	}
	
	@Override
	public void yesNoResponse(int dialogID, boolean yes) {
		if (yes) {
			// selected yes
			if (dialogID == 1) {
				// delete any message
	    		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
	    		// WHERE 1 is always true, so every stored message is deleted; this runs on the
	    		// calling thread.
	    		db.execSQL("DELETE FROM messages WHERE 1");
	    		// TODO separate to another thread
			}
			
			if (dialogID == 2) {
				// delete profile
				AQuery query = new AQuery(Play4Men.getAppContext());
				// The reply body is never parsed; only whether it is null decides between error
				// and cleanup.
				query.ajax("http://app.example/android/removeProfile.php?pid="+UserData.getInstance().profileId+"&cd="+UserData.getInstance().secureString, String.class, new AjaxCallback<String>() {
					@Override
					public void callback(String url, String json, AjaxStatus status) {
						
						// AQuery delivers this callback on the UI thread, so touching resources
						// and finishing the activity is allowed here; a null body means the
						// request failed.
						if (json == null) {
	    					// error during connecting to server
	    					ApiWrapper.showError(getResources().getString(R.string.blad_komunikacji));
						} else {
			    			// first - clean message db
				    		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
				    		db.execSQL("DELETE FROM messages WHERE 1");
				    		db.execSQL("DELETE FROM neigh WHERE 1");
				    		
				    		// then clean user profile id
				    		UserData.getInstance().profileId = -1;
				    		UserData.getInstance().synchronizePreferences();				    		
				    		
				    		// close current activity
			    			getActivity().finish();				    		
			    		}
						
					}					
				});
			}
			
			if (dialogID == 3) {
				// Database work and ApiWrapper calls run on a separate thread named "sync",
				// started below after the progress indicator is shown.
				Runnable syncTask = new Runnable () {

					@Override
					public void run() {
						// empty neighbourhood
			    		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
			    		db.execSQL("DELETE FROM neigh WHERE 1");
			    		Play4Men.ileZnajomych = -1;
			    		ApiWrapper aw = ApiWrapper.getInstance();
			    		aw.pingpong();
			    		// fetch all the users from messages table
			    		Cursor cursor = db.rawQuery("SELECT nid FROM messages GROUP by nid", null);
			    		if (cursor.moveToFirst()) {
			    			do {
			    				aw.fetchUser(cursor.getInt(0));
			    			} while (cursor.moveToNext());
			    		}
			    		cursor.close();
			    		
			    		// views belong to the UI thread
			    		getSherlockActivity().runOnUiThread(new Runnable() {
			    			public void run() {
			    				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
			    			}
			    		});
			    		ApiWrapper.showInfo(getResources().getString(R.string.lista_synchro_ok));
			    		// Set last, after the fetch calls for every user have been issued.
			    		Play4Men.reloadList = true;
					}					
				};
				
				// show progress bar
				getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
				new Thread(syncTask, "sync").start();
			}
		}
	}
	
    
	// TODO refactor to somewhere else or add to general strategy (factory)
	private class SettingsSelectorAdapter extends BaseAdapter {
		
		/**
		 * Ten rows; the same index in items and descr describes one row, and that index is the
		 * position onItemClick receives.
		 */
		int[] items = { R.string.profil,
						R.string.profil,
						R.string.galeria,
						R.string.odzyskiwanie_profilu_tytul,
						R.string.pamiec,
						R.string.usu_wiadomo_,
						R.string.pami_podr_czna,
						R.string.lista,
						R.string.inne,
						R.string.usuni_cie_profilu
		};
		// empty description marks a separator row
		String[] descr = { "",
						getResources().getString(R.string.ustawienia_szczegolowe_profilu),
						getResources().getString(R.string.dodawanie_usuwanie_zdjec),
						getResources().getString(R.string.ustawienia_odzyskiwanie_info),
						"",
						getResources().getString(R.string.usu_wiadomo_),
						getResources().getString(R.string.usuniecie_cache),
						getResources().getString(R.string.lista_synchro),
						"",
						getResources().getString(R.string.usuniecie_profilu_z_serwera)
		};
		LayoutInflater inflater;
		
		public SettingsSelectorAdapter(LayoutInflater inflater) {
			this.inflater = inflater;
		}
		
		@Override
		public int getCount() {
			return items.length;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			View row;
			// An empty description marks a separator, which applies to positions 0, 4 and 8; each
			// call inflates a new row.
			if (descr[position].length() < 1) {
				row = inflater.inflate(R.layout.menuseperator, null);
				TextView sepText = ((TextView)row.findViewById(R.id.menuSeparatorText));
				sepText.setText(items[position]);
				StaticHelper.applyBoldFont(sepText);
			} else {
				row = inflater.inflate(R.layout.settings_selector_item, null);
				TextView name = ((TextView)row.findViewById(R.id.settingsSelectorItemName));
				TextView desc = ((TextView)row.findViewById(R.id.settingsSelectorItemDesc));
				name.setText(items[position]);
				StaticHelper.applyBoldFont(name);
				
				desc.setText(descr[position]);
				StaticHelper.applyFont(desc);
			}
			return row;
		}
		
	}
}
