/*
 * Shows the user's own profile fields and lets each one be edited through a dialog. onCreateView
 * inflates the layout and hands every tagged TextView to onClick. onClick reads the tag as an
 * option index, opens the matching dialog and seeds it with the current value. The dialog reports
 * back through dialogDissmissed, which writes the value into the shared UserData singleton,
 * persists it locally and redraws with fillSettings. A changed flag, shared between
 * dialogDissmissed and onPause, holds back the server upload until the fragment pauses, so several
 * edits lead to a single post.
 */
package pl.belteto.play4men.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.Set;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;

/**
 * Fragment used to edit own profile preferences
 */
public class SettingsProfile extends SFragmentBase implements View.OnClickListener {
	// list of configuration options
	public static final int O_NAZWA = 0;
	/**
	 * These values are the option codes: onClick parses them from view tags and uses them to index
	 * items, and dialogDissmissed switches on them, so they must stay aligned with the order of
	 * items (0 to 7 for the eight titles).
	 */
	public static final int O_TYP = 1;
	public static final int O_WWW = 2;
	public static final int O_STATUS = 3;
	public static final int O_ROLA = 4;
	public static final int O_LFOR = 5;
	public static final int O_HEAD = 6;
	public static final int O_ABOUT = 7;
	
	// user data
	UserData u = UserData.getInstance();
	
	// dialog titles, indexed by option
	int[] items = {R.string.nazwa, R.string.typ_daych, R.string.wiek_wzrost_waga, R.string.status_zwiazku, R.string.rola, R.string.czego_szukam, R.string.naglowek, R.string.cos_wiecej_o_mnie };
	
	/**
	 * Set by any accepted edit in dialogDissmissed and cleared in onPause right after
	 * postUpdateToServer is called.
	 */
	boolean changedSmthng = false; // if there was any change 
 
    public static SettingsProfile newInstance() {
    	return new SettingsProfile();
    }
    
    @Override
    public void onResume() {
    	setFragmentSuperTitle(R.string.ustawienia, true);
    	// The singleton is re-read on every resume so values changed on other settings screens
    	// show up; fillSettings uses aq, which onCreateView has already set by the time a fragment
    	// resumes.
    	u = UserData.getInstance();
    	fillSettings();
    	super.onResume();
    }
    
    @Override
    public void onPause() {
    	// save settings to server if anything was changed
    	if (changedSmthng) {
    		ApiWrapper.showInfo(getResources().getString(R.string.aktualizacja_profilu));
    		ApiWrapper.getInstance().postUpdateToServer();
    		// Cleared so that a later pause with no new edits does not post again.
    		changedSmthng = false;
    	}
    	super.onPause();
    }
    
	AQuery aq;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.settings_profile_layout, container, false);
	    aq = new AQuery(view);
	    StaticHelper.applyFonts(view);
	    // Only TextViews that carry a tag become clickable; their tags are the option codes parsed
	    // in onClick.
	    applayListener(view);
	    // Tapping the main photo asks the activity for settings item 1, the same code
	    // SettingsSelector sends for the gallery; the activity must implement OnSettingsSelected
	    // or the cast throws.
	    aq.id(R.id.profile_mainImage_IB).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((OnSettingsSelected)getSherlockActivity()).OnSettingsItemSelected(1);
			}
		});
	    return view;
	}
	
	@Override
	public void onMessageBroadcastReceived(int senderId) {
		// nothing to do here
	}
	
	// recursively attach this click listener to every tagged text view
    private void applayListener(View view) {
		// The view is cast to ViewGroup without a check, so the root passed in must be a
		// container; the recursion only descends into children that are themselves ViewGroups.
		for (int i=0 ; i<(((ViewGroup)view).getChildCount()) ; i++) {
			View sv = ((ViewGroup) view).getChildAt(i);
			if (sv instanceof ViewGroup) {
				applayListener(sv);
			}
			if (sv instanceof TextView) {
				if (sv.getTag()!=null) {
					sv.setOnClickListener(this);
				}
			}
		}
    }
	
    public void fillSettings() {

    	// show the optional login hint if the login is shorter than 3 chars
    	if (u.optionalLogin.length() < 3) {
    		aq.id(R.id.profileInfoOpcjonalneLogowanie).getTextView().setVisibility(View.VISIBLE);
    	} else {
    		aq.id(R.id.profileInfoOpcjonalneLogowanie).getTextView().setVisibility(View.GONE);
    	}
    	
    	aq.id(R.id.pd_profileName).text(u.profileName);
		
		// metric or US units
		String wiek, wzrost, waga;
		// A value of zero or less means hidden, and the ukryte string is shown instead of a
		// number.
		if (!u.usMeasures) {
			if (u.age>0) wiek = ""+u.age; else wiek = getActivity().getResources().getString(R.string.ukryte);
			if (u.height>0) wzrost=""+u.height; else wzrost = getActivity().getResources().getString(R.string.ukryte);
			if (u.weight>0) waga=""+u.weight; else waga = getActivity().getResources().getString(R.string.ukryte);
			
			aq.id(R.id.pd_measure).text(R.string.kg_km);
		} else {
			if (u.age>0) wiek = ""+u.age; else wiek = getActivity().getResources().getString(R.string.ukryte);
			// Weight is stored in kilograms and shown in pounds, rounded down: 80 kg gives
			// 176.368, shown as 176.
			if (u.weight>0) waga=""+(int)Math.floor(u.weight*2.2046); else waga = getActivity().getResources().getString(R.string.ukryte);
			wzrost = getActivity().getResources().getString(R.string.ukryte);
			
			aq.id(R.id.pd_measure).text(R.string.miles_lbs);

			if (u.height>0) {
				// Centimetres become whole inches, then feet plus leftover inches: 180 cm gives
				// 70.866, so 70 in, which is 5 feet and 10 inches and is shown as 5'10.
				int inches = (int) (u.height*0.3937f);
				int feets = (int) Math.floor(inches / 12.0);
				int rest = inches%12;
				wzrost=""+feets+"'"+rest;
			}
		}
			
		aq.id(R.id.pd_age).text(wiek);
		aq.id(R.id.pd_weight).text(waga);
		aq.id(R.id.pd_height).text(wzrost);
		
		
		// status and role are indexes into these string arrays, so they must stay within the array
		// bounds.
		aq.id(R.id.pd_status).text(Play4Men.getAppContext().getResources().getStringArray(R.array.statusItms)[u.status]);
		aq.id(R.id.pd_role).text(Play4Men.getAppContext().getResources().getStringArray(R.array.roleItms)[u.role]);
		aq.id(R.id.pd_lookingfor).text(lookingFor(u.lookingFor.toString()));
		aq.id(R.id.profileHeadline).text(u.headline);
		aq.id(R.id.profile_aboutme).text(u.aboutMe);
		
		// The main photo is used while it is still among the user's images; otherwise the first
		// digit character of the set's text is used, e.g. [4, 7] gives '4'. The random suffix
		// gives each request a new URL, and AQuery's memory and file caches are off; 70dp is the
		// target width and nofoto is the fallback image.
		if (UserData.getInstance().images.contains(UserData.getInstance().mainPhoto)) {
			aq.id(R.id.profile_mainImage_IB).image("http://app.example/profile_thumbs/"+UserData.getInstance().profileId+"_"+UserData.getInstance().mainPhoto+".jpg?"+StaticHelper.randomString(10), false, false, StaticHelper.dp2px(70), R.drawable.nofoto);
		} else {
			if ( UserData.getInstance().images.size() > 0 ) {
				char ss = UserData.getInstance().images.toString().replaceAll("[^0-9]", "").charAt(0);
				aq.id(R.id.profile_mainImage_IB).image("http://app.example/profile_thumbs/"+UserData.getInstance().profileId+"_"+ss+".jpg?"+StaticHelper.randomString(10), false, false, StaticHelper.dp2px(70), R.drawable.nofoto);
			}
		}
		
    }

    /**
     * Keeps only digits and commas, so "[2, 0]" becomes "2,0"; each index is mapped to looForItms
     * and followed by a space. An empty set prints "[]", which strips to "", so nie_ustawiono is
     * shown.
     */
    private String lookingFor(String opcje) {
    	
    	if (opcje.replaceAll("[^0-9,]", "").length() >= 1) {
	    	StringBuilder sb = new StringBuilder();
	    	String[] dane = getResources().getStringArray(R.array.looForItms);
	    	for (String opt:opcje.replaceAll("[^0-9,]", "").split(",")) {
	    		sb.append(dane[Integer.parseInt(opt)]).append(" ");
	    	}
	    	return sb.toString();
    	} else {
    		return getResources().getString(R.string.nie_ustawiono);
    	}
    }
    
    
	/**
	 * Callback from the settings dialogs; when changed is false, nothing happens. The type of
	 * wartosc depends on opcja: String for name, headline and about, Integer for type, status and
	 * role, int[] for O_WWW and Set<Integer> for O_LFOR. A mismatched type throws
	 * ClassCastException.
	 */
	public void dialogDissmissed(boolean changed, int opcja, Object wartosc) {
		if (changed) {
			// info about need synchronisation
			changedSmthng = true;
			// no need to synchronise network matter... item updating onPause
			
			// store updated profile data
			switch (opcja) {
				case O_NAZWA: 
					u.profileName = (String) wartosc;
					break;
				case O_TYP: 
					// 0 selects metric; any other index selects US units.
					if ((Integer)wartosc == 0) {
						u.usMeasures = false;
					} else {
						u.usMeasures = true;
					}
					break;
				case O_WWW: {
					// The array order here is age, height, weight.
					int[] www = (int[]) wartosc;
					u.age = www[0];
					u.height = www[1];
					u.weight = www[2];
					break;
				}
				case O_STATUS: 
					u.status = (Integer) wartosc;
					break;
				case O_ROLA: 
					u.role = (Integer) wartosc;
					break;
				case O_LFOR: 
					u.lookingFor = (Set<Integer>) wartosc;
					break;
				case O_HEAD: 
					u.headline = (String) wartosc;
					break;
				case O_ABOUT: 
					u.aboutMe = (String) wartosc;					
					break;
			}
			// The change is persisted locally at once; the server only receives it at onPause.
			u.synchronizePreferences(); // force write to storage
			fillSettings();
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// An untagged view keeps -1, which matches no branch; a tag that is not a number ends the
		// method early.
		int pos = -1;
		try {
			if (v.getTag() != null)
			pos = Integer.parseInt((String)v.getTag());
		} catch (Exception e) {
			return;
		}
		
		// 100 is not an option index; it routes to settings item 2, which SettingsSelector uses
		// for profile recovery.
		if (pos==100) {
			// open profile recovery
			((OnSettingsSelected)getSherlockActivity()).OnSettingsItemSelected(2);
		}
		
		if (pos == O_WWW) {
			// W-W-W numbers -> wiek, waga, wzrost
			SettingsDialogWWW sd = SettingsDialogWWW.newInstance(this, pos, u.age, u.weight, u.height);
			sd.setSettingsTitle(getResources().getString(items[pos]));			
			sd.show(getSherlockActivity().getSupportFragmentManager(), "pn");
		}
			
		if (pos == O_NAZWA || pos == O_ABOUT || pos == O_HEAD) {	
			// simple text data
			SettingsDialog sd = SettingsDialog.newInstance(this, pos, false);
			sd.setSettingsTitle(getResources().getString(items[pos]));
			switch (pos) {
				case O_NAZWA:
					sd.setContent(u.profileName); break;
				case O_ABOUT:
					sd.setContent(u.aboutMe); break;
				case O_HEAD:
					sd.setContent(u.headline); break;
			}
			
			sd.show(getSherlockActivity().getSupportFragmentManager(), "pn");		
		}
		
		if (pos == O_TYP || pos == O_LFOR || pos == O_ROLA || pos == O_STATUS) {
			// tables
			SettingsDialogTable sd = SettingsDialogTable.newInstance(this, pos);
			sd.setSettingsTitle(getResources().getString(items[pos]));
			switch (pos) {
				case O_TYP:
					// Table dialogs receive the current choice as text: "1" or "0" for units, the
					// index for status and role, and the Set's text, such as "[1, 3]", for
					// looking-for.
					sd.setContent(u.usMeasures?"1":"0"); break;
				case O_STATUS: 
					sd.setContent(""+u.status); break;
				case O_ROLA: 
					sd.setContent(""+u.role); break;
				case O_LFOR: 
					sd.setContent(u.lookingFor.toString()); break;
			}
			
			sd.show(getSherlockActivity().getSupportFragmentManager(), "pn");		
		} 
	}
	
}
