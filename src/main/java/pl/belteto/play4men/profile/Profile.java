/*
 * Shows one profile read from the local neigh table and forwards its buttons to the host activity.
 * onCreateView reads the profile id from the arguments and creates the AQuery wrapper.
 * onViewCreated then calls fillSasiad, which builds the Sasiad from the row and has fillView bind
 * it to the views. The friend button is handled here against UserData. Every other button passes
 * the loaded Sasiad to the host through OnProfileInteraction, so the host must implement it. When
 * no row exists, s stays null and the activity is finished.
 */
package pl.belteto.play4men.profile;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.util.Locale;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.P4MDb;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.Sasiad;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;

public class Profile extends SFragmentBase {

	/**
	 * Set in onAttach and cleared in onDetach; receives every button action except the friend
	 * toggle.
	 */
	private OnProfileInteraction mListener;
	AQuery aq = null;
	int profileId = 0;
	Sasiad s = null;

	public static Profile newInstance(int pid) {
		Profile p = new Profile();
		Bundle args = new Bundle();
		args.putInt("profileId", pid);
		p.setArguments(args);
		return p;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnProfileInteraction) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setPortraitMode();
		// Read here rather than in onCreate, because fillSasiad needs the id and runs from
		// onViewCreated.
		profileId = getArguments().getInt("profileId");
		View v = inflater.inflate(R.layout.activity_profile, null);
		aq = new AQuery(v);
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onMessageBroadcastReceived(int senderId) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		StaticHelper.applyFonts(view.findViewById(R.id.profile_full_layout));
		StaticHelper.applyBoldFonts(view.findViewById(R.id.profileValuesLayout));
		StaticHelper.applyBoldFont((TextView) view.findViewById(R.id.profileDistance));
		// This must run after onCreateView, because fillView writes through the aq created there.
		fillSasiad(profileId);

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onDetach() {
		// Dropping the listener, the AQuery and the loaded profile on detach keeps none of them
		// tied to the old activity.
		mListener = null;
		if (aq != null) {
			aq.clear();
		}
		aq = null;
		s = null;
		super.onDetach();
	}

	View.OnClickListener profileButtonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.profileButtonFriend) {

				// The limit applies only to a non-premium user who already has 8 or more friends
				// (size > 7) and is adding someone new. An existing friend is in the list, so
				// removing one is always allowed.
				if (!UserData.getInstance().isPremium()
						&& UserData.getInstance().friends.size() > 7
						&& !UserData.getInstance().friends.contains(s.id)) {
					ApiWrapper.showInfo(Profile.this
							.getString(R.string.limit_fav));
				} else {
					// The icon follows the value toggleFriend returns: true shows the _rem image,
					// which fillView also uses for a profile that is already a friend.
					if (UserData.getInstance().toggleFriend(s.id)) {
						aq.id(R.id.profileButtonFriend).image(
								R.drawable.ios_profile_fav_rem);
					} else {
						aq.id(R.id.profileButtonFriend).image(
								R.drawable.ios_profile_fav_add);
					}
				}

			} else {

				// The view id is mapped to a ProfileController code; any other id returns without
				// calling the host.
				int opcja;
				switch (v.getId()) {
				case R.id.profile_mainImage_IB:
					opcja = ProfileController.BTN_GALERIA;
					break;
				case R.id.profileButtonChat:
					opcja = ProfileController.BTN_CHAT;
					break;
				case R.id.profileButtonEmots:
					opcja = ProfileController.BTN_EMOT_PROFILE;
					break;
				case R.id.profileButtonReport:
					opcja = ProfileController.BTN_REPORT;
					break;
				default:
					return;
				}

				// s is passed as the payload; the host casts it back to Sasiad.
				mListener.onProfileInteraction(opcja, s);
			}
		}
	};

	public void fillSasiad(int uid) {
		SQLiteDatabase db = P4MDb.getDB().getReadableDatabase();
		// The id is concatenated into the query. Only the first matching row is read.
		Cursor c = db.rawQuery("SELECT * FROM neigh WHERE pid = " + uid, null);
		if (c.moveToFirst()) {
			s = new Sasiad();
			s.id = uid;
			s.profileName = c.getString(c.getColumnIndex("name"));
			s.wiek = c.getInt(c.getColumnIndex("age"));
			s.wzrost = c.getInt(c.getColumnIndex("height"));
			s.waga = c.getInt(c.getColumnIndex("weight"));
			s.aboutMe = c.getString(c.getColumnIndex("aboutme"));
			s.lang = c.getString(c.getColumnIndex("language"));
			s.headline = c.getString(c.getColumnIndex("headline"));
			s.lookingFor = c.getString(c.getColumnIndex("lookingfor"));
			s.status = c.getInt(c.getColumnIndex("status"));
			s.rola = c.getInt(c.getColumnIndex("role"));
			s.mainImage = c.getInt(c.getColumnIndex("mainimage"));
			s.images = c.getString(c.getColumnIndex("images"));
			s.imagesSerial = c.getString(c.getColumnIndex("imagesserial"));
			s.lastOnline = c.getLong(c.getColumnIndex("lastonline"));
			s.wersja = c.getString(c.getColumnIndex("version"));
			s.distance = c.getInt(c.getColumnIndex("distance"));
			// The thumbnail URL is the fixed prefix plus the milink column. fillView loads it only
			// if the result contains "jpg".
			s.mainImageUrl = "http://media.example/profile_thumbs/"
					+ c.getString(c.getColumnIndex("milink"));
			c.close();
			fillView();
		} else {
			// With no row, s stays null and the activity is asked to finish; onResume also
			// finishes when s is null.
			c.close();
			getActivity().finish();
		}
	}

	private void fillView() {
		UserData u = UserData.getInstance();
		aq.id(R.id.pd_age).text(
				(s.wiek) > 0 ? (s.wiek + "") : getResources().getString(
						R.string.nie_ustawiono));
		Locale lang = new Locale(s.lang);
		String wzrost, waga;
		// The stored numbers are metric. A value of 0 or less is shown as the ukryte string
		// instead of a number.
		if (!u.usMeasures) {
			wzrost = s.wzrost > 0 ? (s.wzrost + "") : getActivity()
					.getResources().getString(R.string.ukryte);
			waga = s.waga > 0 ? (s.waga + "") : getActivity().getResources()
					.getString(R.string.ukryte);
		}else{
			// Math.floor returns a double, so the text keeps a decimal: 80 × 2.2046 = 176.368 is
			// shown as "176.0".
			waga = s.waga > 0 ? (Math.floor(s.waga * 2.2046) + "") : getActivity()
					.getResources().getString(R.string.ukryte);
			wzrost = getActivity().getResources().getString(R.string.ukryte);
			if (s.wzrost > 0){
				// Worked example for 180: 180 × 0.3937 = 70.87, truncated to 70 inches. That gives
				// 70 / 12 = 5 feet with 70 % 12 = 10 left over, shown as 5'10.
				int inches = (int) (s.wzrost*0.3937F);
				int feets = (int) Math.floor(inches / 12D);
				int rest = inches % 12;
				wzrost = feets+"'"+rest;
			}
		}

		aq.id(R.id.pd_height).text(wzrost);
		// A code such as "en" is shown as the language's name in the device's default locale.
		aq.id(R.id.pd_language).text(lang.getDisplayLanguage());
		aq.id(R.id.pd_lookingfor).text(lookingFor(s.lookingFor));
		aq.id(R.id.pd_role).text(rola(s.rola));
		aq.id(R.id.pd_status).text(statusZwiazku(s.status));
		aq.id(R.id.pd_weight).text(waga);
		aq.id(R.id.profileHeadline).text(s.headline);
		aq.id(R.id.profile_aboutme).text(s.aboutMe);

		// Without a jpg URL the image keeps its layout default and gets no click handler, so the
		// gallery cannot be opened from it.
		if (s.mainImageUrl.contains("jpg")) {
			aq.id(R.id.profile_mainImage_IB).image(s.mainImageUrl, true, true,
					StaticHelper.dp2px(100), R.drawable.nofoto);
			aq.id(R.id.profile_mainImage_IB).clicked(profileButtonsListener);
		}

		aq.id(R.id.profileDistance).text(
				StaticHelper.getDistanceString(s.distance));
		aq.id(R.id.profileLastOnline).text(StaticHelper.isOnline(s.lastOnline));

		aq.id(R.id.profileButtonEmots).clicked(profileButtonsListener);
		aq.id(R.id.profileButtonChat).clicked(profileButtonsListener);
		aq.id(R.id.profileButtonFriend).clicked(profileButtonsListener);
		aq.id(R.id.profileButtonReport).clicked(profileButtonsListener);

		// Sets the starting icon to match friendship, using the same two drawables as the click
		// handler.
		if (UserData.getInstance().friends.contains(s.id)) {
			aq.id(R.id.profileButtonFriend).image(R.drawable.ios_profile_fav_rem);
		} else {
			aq.id(R.id.profileButtonFriend).image(R.drawable.ios_profile_fav_add);
		}

	}

	@Override
	public void onResume() {
		// When s is null, finish is requested, but the title call below still runs. It then
		// throws, that exception is caught, and finish is requested again. Any exception from
		// finish itself is ignored.
		if (s == null)
			try {
				getSherlockActivity().finish();
			} catch (Exception e) {
			}
		try {
			setFragmentSuperTitle(s.profileName, true);
		} catch (Exception e) {
			try {
				getSherlockActivity().finish();
			} catch (Exception z) {
			}
		}
		super.onResume();
	}

	// Pobranie listy Statusu
	private String statusZwiazku(int opcja) {
		String[] sz = this.getResources().getStringArray(R.array.statusItms);
		// The stored code is used directly as the array index, so code 0 maps to the first entry
		// of statusItms.
		return sz[opcja];
	}

	// Pobranie listy Roli
	private String rola(int opcja) {
		String[] sz = this.getResources().getStringArray(R.array.roleItms);
		return sz[opcja];
	}

	// Pobranie listy przedmiotów
	private String lookingFor(String opcje) {
		// An empty string shows the nie_ustawiono text.
		if (opcje.length() >= 1) {
			StringBuilder sb = new StringBuilder();
			String[] dane = this.getResources().getStringArray(
					R.array.looForItms);
			// Only digits are kept, and each one becomes a separate index. For example, "1,3"
			// gives "13", producing entries 1 and 3 of looForItms, each followed by a space.
			String digits = opcje.replaceAll("[^0-9]", "");
			for (int z = 0; z < digits.length(); z++) {
				sb.append(dane[Integer.parseInt(Character.toString(digits.charAt(z)))])
						.append(" ");
			}
			return sb.toString();
		} else
			return this.getResources().getString(R.string.nie_ustawiono);
	}

}
