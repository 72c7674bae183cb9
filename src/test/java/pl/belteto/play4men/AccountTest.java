/*
 * Robolectric tests of the account flows against the stub backend: registering, recovering a
 * profile by code or by login and password, setting an optional login, deleting a profile,
 * reacting to a profile removed elsewhere, and the notices shown when location or network is
 * missing. Each test starts from AppHost.boot, drives the real activities by tapping views, and
 * follows the activities the app starts in the order they were launched. It then checks UserData,
 * the P4Muser preferences, the local tables, and what a second phone sees over plain HTTP.
 */
package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.DatabaseUtils;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.belteto.play4men.settings.SettingsContainer;
import pl.belteto.play4men.settings.SettingsGoogle;
import pl.belteto.play4men.settings.SettingsProfile;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	Application app;

	@Before
	public void boot() throws Exception {
		// Every test needs a reset host: boot clears the app's static singletons and flags and
		// puts the device back on network with a location fix.
		app = AppHost.boot();
	}

	/** Register on the Register screen, Starter restarts and opens the profile editor. */
	@Test
	public void registerOpensProfileEditor() throws Exception {
		AppHost.start();
		// The first follow is the Register screen that Starter sends a fresh install to; follow
		// consumes launched intents in order, so the follows below must keep this order.
		SettingsContainer reg = AppHost.follow();
		reg.findViewById(R.id.registerBtnRegister).performClick();
		// Register closes itself once the backend has answered; only after that are UserData and
		// the preferences filled.
		assertTrue(AppHost.waitFor(() -> reg.isFinishing()));
		UserData u = UserData.getInstance();
		assertTrue(u.profileId > 100);
		// The secure string in memory must equal the one stored under secureString in P4Muser.
		assertEquals(u.secureString, reg.getSharedPreferences("P4Muser", 0).getString("secureString", null));
		assertTrue(u.secureString.length() > 0);

		// Finishing Register launches Starter and then the profile editor, so they are followed in
		// that order.
		Starter starter = AppHost.follow();
		SettingsContainer editor = AppHost.follow();
		// The wait lets pending work add the editor's fragment before the instanceof check; the
		// wait's own result isn't asserted.
		AppHost.waitFor(() -> editor.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) != null);
		assertTrue(editor.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) instanceof SettingsProfile);
		assertTrue(starter.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NeighboursList);
	}

	/** A too short code keeps the dialog, an unknown one is refused, the right one brings the whole profile back. */
	@Test
	public void recoverWithCode() throws Exception {
		JSONObject other = otherPhone();
		int id = other.getInt("id");
		// Gives the other profile the fields that recovery must bring back: name, age, the
		// lookingFor list and the main image slot.
		AppHost.http("manage.php?a=update", "profileId=" + id + "&profileName=TWFyZWs=&age=33&lookingFor=[1, 3]&mainImage=2");
		// Photos in slots 1 and 2 become the images set {1, 2} that is checked below.
		photo(id, 1);
		photo(id, 2);
		// A local row made before recovery; the neigh count of 0 at the end shows that recovery
		// emptied the table.
		ApiWrapper.getInstance().putUserInDB(new JSONObject().put("profileId", 7), P4MDb.getDB().getWritableDatabase());
		AppHost.start();
		SettingsContainer reg = AppHost.follow();

		// A two-letter code is refused with the too-short message, and the dialog under tag pn
		// stays open for another try.
		recover(reg, R.id.registerBtnCode, "ab", "");
		assertTrue(shows(reg, R.string.recovery_to_short));
		assertNotNull(reg.getSupportFragmentManager().findFragmentByTag("pn"));
		recover(reg, R.id.registerBtnCode, "nosuchcode1", "");
		assertTrue(shows(reg, R.string.kod_niepoprawny));
		// The other phone's secure string is the code that recovery accepts.
		recover(reg, R.id.registerBtnCode, other.getString("ss"), "");
		assertTrue(AppHost.waitFor(() -> reg.isFinishing()));

		UserData u = UserData.getInstance();
		assertEquals(id, u.profileId);
		assertEquals("Marek", u.profileName);
		assertEquals(33, u.age);
		// The form value "[1, 3]" arrives as the set {1, 3}.
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), u.lookingFor);
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), u.images);
		assertEquals(2, u.mainPhoto);
		assertEquals(other.getString("ss"), reg.getSharedPreferences("P4Muser", 0).getString("secureString", null));
		assertEquals(0, count("neigh"));
		Starter starter = AppHost.follow();
		assertTrue(starter.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof NeighboursList);
	}

	/** A wrong password is refused; login and password bring the profile back and keep the login. */
	@Test
	public void recoverWithLogin() throws Exception {
		JSONObject other = otherPhone();
		String login = "m" + other.getInt("id");
		// regPremium gives the other profile a login and a password; it must answer ok, or the
		// rest of the test checks nothing.
		assertEquals("ok", AppHost.http("regPremium.php", "profileId=" + other.getInt("id") + "&profileLogin=" + login + "&password=tajne123"));
		AppHost.start();
		SettingsContainer reg = AppHost.follow();

		// The right login with a wrong password gets the combined wrong-login-or-password message.
		recover(reg, R.id.registerBtnLogin, login, "zle1");
		assertTrue(shows(reg, R.string.zly_login_lub_haslo));
		recover(reg, R.id.registerBtnLogin, login, "tajne123");
		assertTrue(AppHost.waitFor(() -> reg.isFinishing()));
		UserData u = UserData.getInstance();
		assertEquals(other.getInt("id"), u.profileId);
		// Logging in hands back the other profile's secure string, just as recovery by code does.
		assertEquals(other.getString("ss"), u.secureString);
		// The login used is kept in P4Muser under optionalLogin.
		assertEquals(login, reg.getSharedPreferences("P4Muser", 0).getString("optionalLogin", null));
	}

	/** The optional login: too short sends nothing, one taken by another profile is refused, a free one is saved. */
	@Test
	public void optionalLogin() throws Exception {
		Starter starter = AppHost.registerInApp();
		int other = otherPhone().getInt("id");
		// Another profile takes the login t<id>, so the same login sent from this phone must be
		// refused.
		assertEquals("ok", AppHost.http("regPremium.php", "profileId=" + other + "&profileLogin=t" + other + "&password=haslo1"));
		// Row 3 of the settings list opens SettingsGoogle, which holds the optional login form.
		SettingsContainer settings = openSettings(starter, 3);
		assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) instanceof SettingsGoogle);

		// Two letters is too short, so only the message appears.
		optional(settings, "ab", "haslo1");
		assertTrue(shows(settings, R.string.login_za_krotki));
		optional(settings, "t" + other, "haslo1");
		assertTrue(shows(settings, R.string.login_w_uzyciu));
		// A refused login leaves optionalLogin unchanged in UserData.
		assertEquals("", UserData.getInstance().optionalLogin);
		optional(settings, "f" + other, "haslo1");
		assertTrue(shows(settings, R.string.login_zapisany));
		assertEquals("f" + other, settings.getSharedPreferences("P4Muser", 0).getString("optionalLogin", null));
		// The backend now accepts the saved login with the password and answers with this
		// profile's secure string.
		assertTrue(AppHost.http("loginPremium.php", "profileName=f" + other + "&password=haslo1").contains(UserData.getInstance().secureString));
	}

	/** Deleting the profile removes it on the server and here, closes settings, and other phones drop it. */
	@Test
	public void deleteProfile() throws Exception {
		// The other phone registers and reports its position first, so it is already nearby when
		// this profile reports its own.
		JSONObject other = otherPhone();
		Starter starter = AppHost.registerInApp();
		int id = UserData.getInstance().profileId;
		// A new fix makes the app fetch neighbours; the wait ends once the neigh table has rows.
		AppHost.locate(52.2297, 21.0122);
		assertTrue(AppHost.waitFor(() -> count("neigh") > 0));
		// Before the deletion, the other phone's fetch lists this profile.
		assertTrue(neighbours(other).contains("\"profileId\":" + id));

		// Row 9 opens the yes/no confirmation under tag pn, and Yes deletes the profile.
		SettingsContainer settings = openSettings(starter, 9);
		DialogFragment yesNo = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("pn");
		yesNo.getDialog().findViewById(R.id.yesNoDialogButtonYes).performClick();
		assertTrue(AppHost.waitFor(() -> settings.isFinishing()));
		// After the deletion, the stored profileId is -1 and the neigh table is empty.
		assertEquals(-1, settings.getSharedPreferences("P4Muser", 0).getInt("profileId", 0));
		assertEquals(0, count("neigh"));
		// The other phone's next fetch lists the deleted id under remove_ids.
		assertTrue(neighbours(other).contains("\"remove_ids\":[" + id + "]"));
	}

	/** Pingpong says the profile is gone: a notice, the tables emptied, and dismissing it closes Starter. */
	@Test
	public void profileGone() throws Exception {
		otherPhone();
		AppHost.registerInApp();
		UserData u = UserData.getInstance();
		AppHost.locate(52.2297, 21.0122);
		assertTrue(AppHost.waitFor(() -> count("neigh") > 0));
		// Removes the profile directly on the backend, so the app learns of it only when it next
		// starts.
		AppHost.http("removeProfile.php?pid=" + u.profileId + "&cd=" + u.secureString, null);

		Starter starter = AppHost.start();
		// The removal notice is a dialog fragment tagged usuniety that appears only after the app
		// hears back, hence the wait.
		assertTrue(AppHost.waitFor(() -> starter.getSupportFragmentManager().findFragmentByTag("usuniety") != null));
		assertTrue(dismiss(starter, "usuniety", R.string.profil_usuniety));
		assertEquals(0, count("neigh"));
		// u is the instance taken before the removal and is reset in place, so its profileId now
		// reads -1.
		assertEquals(-1, u.profileId);
	}

	/** No location provider or no network: bladuslug, dismissing closes; network location off: a prompt to the settings. */
	@Test
	public void servicesMissing() throws Exception {
		AppHost.registerInApp();
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With both location providers off, the bladuslug notice appears and its No button closes
		// Starter.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		assertTrue(dismiss(AppHost.start(), "infoNoServices", R.string.bladuslug));
		// Turning GPS back on but leaving no active network gives the same notice.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(dismiss(AppHost.start(), "infoNoServices", R.string.bladuslug));

		// With the network restored and only the network provider off, a prompt appears instead.
		// Its Yes button opens the system location settings, and Starter stays open.
		shadowOf(cm).setActiveNetworkInfo(network);
		Starter starter = AppHost.start();
		DialogFragment prompt = (DialogFragment) starter.getSupportFragmentManager().findFragmentByTag("infoNoNetwork");
		assertTrue(AppHost.texts(prompt.getView()).contains(starter.getString(R.string.brak_lokalizacji_siec)));
		prompt.getView().findViewById(R.id.yesNoDialogButtonYes).performClick();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		assertFalse(starter.isFinishing());
	}

	/** Another phone registers over HTTP and reports a position near Warsaw; its id and ss. */
	static JSONObject otherPhone() throws Exception {
		// manage.php?a=register answers with a JSON object holding the new profile's id and ss;
		// the neighbours fetch then gives that profile a position.
		JSONObject phone = new JSONObject(AppHost.http("manage.php?a=register", null));
		neighbours(phone);
		return phone;
	}

	/** The other phone's neighbours fetch. */
	static String neighbours(JSONObject phone) throws Exception {
		// Posts the phone's position as jsonData and returns the raw answer, which the tests
		// search for profileId and remove_ids.
		return AppHost.http("myNeighsA.php", "jsonData={\"profileId\":" + phone.getInt("id") + ",\"latitude\":52.23,\"longitude\":21.02}");
	}

	/** Uploads a profile photo into the slot, as the other phone's gallery does. */
	static void photo(int id, int slot) throws Exception {
		// imgId in the query is the slot. The single multipart part, with boundary b, carries the
		// image bytes, and the backend must answer ok.
		HttpURLConnection c = (HttpURLConnection) new URL(ApiWrapper.HOSTURL + "/imageManage.php?action=add&profileId=" + id + "&imgId=" + slot).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		c.getOutputStream().write("--b\r\nContent-Disposition: form-data; name=\"imageData\"; filename=\"p.jpg\"\r\n\r\njpeg\r\n--b--\r\n".getBytes());
		assertEquals("ok", new String(c.getInputStream().readAllBytes()));
	}

	/** Opens the recovery dialog with the button, types and confirms. */
	static void recover(FragmentActivity reg, int button, String input, String password) {
		reg.findViewById(button).performClick();
		// The dialog is added through a fragment transaction, so pending transactions run before
		// it is looked up by tag pn.
		reg.getSupportFragmentManager().executePendingTransactions();
		View d = reg.getSupportFragmentManager().findFragmentByTag("pn").getView();
		((TextView) d.findViewById(R.id.registerDialogInput)).setText(input);
		((TextView) d.findViewById(R.id.registerDialogPassword)).setText(password);
		d.findViewById(R.id.registerDialogButtonOK).performClick();
	}

	/** Types the optional login and password and presses the check button. */
	static void optional(FragmentActivity settings, String login, String password) {
		((TextView) settings.findViewById(R.id.optionalRegistrationLogin)).setText(login);
		((TextView) settings.findViewById(R.id.optionalRegistrationPassword)).setText(password);
		settings.findViewById(R.id.optionalRegistrationCheckButton).performClick();
	}

	/** Opens Settings from the sliding menu and taps the row. */
	static SettingsContainer openSettings(Starter starter, int row) throws Exception {
		// toggle opens the sliding menu so that its Settings entry can be clicked; the click
		// starts SettingsContainer, which follow then builds.
		starter.toggle();
		starter.findViewById(R.id.menuUstawienia).performClick();
		SettingsContainer settings = AppHost.follow();
		ListView list = (ListView) settings.findViewById(R.id.settingsSelectorLV);
		// The row view is taken from the adapter and passed with id 0; pending transactions then
		// run, so the row's fragment or dialog is present when this returns.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
		settings.getSupportFragmentManager().executePendingTransactions();
		return settings;
	}

	/** Whether the dialog under the tag shows the text, and its button closes the activity. */
	static boolean dismiss(FragmentActivity a, String tag, int text) {
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertTrue(AppHost.texts(d.getView()).contains(a.getString(text)));
		// The No button of these notices closes the activity; the result is whether the activity
		// starts finishing within ten seconds.
		d.getView().findViewById(R.id.yesNoDialogButtonNo).performClick();
		return AppHost.waitFor(() -> a.isFinishing());
	}

	/** Waits for a notice with the text in the activity's window. */
	static boolean shows(Activity a, int text) {
		return AppHost.waitFor(() -> AppHost.texts(a.getWindow().getDecorView()).contains(a.getString(text)));
	}

	static int count(String table) {
		// Counts the rows of the table in the local P4MDb database.
		return (int) DatabaseUtils.queryNumEntries(P4MDb.getDB().getReadableDatabase(), table);
	}
}
