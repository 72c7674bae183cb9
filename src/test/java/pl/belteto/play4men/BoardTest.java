/*
 * Robolectric tests that drive Starter's sliding menu into the board, the places list, the about
 * and premium screens and the notice banners, with every request answered by the stub backend. The
 * static helpers are shared by the tests: post() writes an entry as another phone, board() opens
 * the board and waits for a text, row() finds one row or the own rows, write() goes through the
 * add dialog, and notice() reads a banner's colour. Each test first sets backend state, then
 * launches Starter, then navigates. State is held in AppHost and the UserData singleton, so the
 * tests depend on boot() having run first.
 */
package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.StubBackend;
import pl.belteto.play4men.settings.SettingsContainer;

/** Board, places, about, premium and notices, reached from Starter's sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	/**
	 * Runs before every test, so helpers that go through AppHost never run before AppHost.boot().
	 */
	@Before
	public void boot() throws Exception {
		AppHost.boot();
	}

	/** Another phone writes on the board at the position. */
	static void post(int pid, String text, double lat, double lon) throws Exception {
		// The backend's add action takes the text Base64-encoded and the id and position as
		// decimal strings. For example, pid 7 is sent as "7", and the text bytes use the platform
		// default charset.
		AppHost.post("hydeparkX.php", "action", "add", "profileId", "" + pid, "content", Base64.getEncoder().encodeToString(text.getBytes()),
				"latitude", "" + lat, "longitude", "" + lon);
	}

	/** Opens the board from the menu; its list once it shows the text. */
	static ListView board(Starter starter, String text) {
		// AppHost.menu is generic, so the target type Hydepark decides the cast of the fragment it
		// returns.
		Hydepark hp = AppHost.menu(starter, R.id.menuHydepark);
		// The list sits inside a pull-to-refresh wrapper. getRefreshableView gives the inner
		// ListView, whose adapter row() and AppHost.rows read.
		ListView lv = ((PullToRefreshListView) hp.getView().findViewById(R.id.hydeparkPTRLV)).getRefreshableView();
		// Waiting for a known text instead of a row count means the fetch has come back and been
		// bound before any caller looks at the rows.
		assertTrue(AppHost.waitFor(() -> AppHost.rows(lv).contains(text)));
		return lv;
	}

	/** The row showing the text; with null, the texts of the rows that show a remove button. */
	static Object row(ListView lv, String text) {
		// Returns a View when a row shows the text. Otherwise it returns a String: the content
		// texts of all own rows, concatenated, or "" when there are none.
		String own = "";
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row is built fresh from the adapter with no recycled view, so rows that are off
			// screen are checked too.
			View v = lv.getAdapter().getView(i, null, lv);
			// With a text, the first matching row is returned at once, and any own texts gathered
			// up to that point are dropped.
			if (text != null && AppHost.texts(v).contains(text))
				return v;
			// A row counts as own only when its remove button exists and is visible. A missing or
			// GONE button skips the row.
			if (v.findViewById(R.id.hydeparkRemoveButton) != null && v.findViewById(R.id.hydeparkRemoveButton).getVisibility() == View.VISIBLE)
				own += AppHost.texts(v.findViewById(R.id.hpContent));
		}
		// A caller that passed a text and casts the result to View relies on that text being
		// present in some row.
		return own;
	}

	/** Entries within 500, 10, 100 km with author, date and text; the author's image opens the profile. */
	@Test
	public void boardListsEntriesByDistance() throws Exception {
		// The three posts lie at growing distance from each other. The second is about 45 km from
		// the first and the third about 250 km, so each one falls into a different step of the
		// distance button.
		int near = AppHost.phoneAt("Adam", 52.24, 21.02);
		post(near, "Coffee near the river", 52.235, 21.015);
		post(AppHost.phoneAt("Bartek", 52.4, 20.3), "Concert in the park", 52.40, 20.40);
		post(AppHost.phoneAt("Cezary", 50.06, 19.94), "Hello from the south", 50.06, 19.94);
		// Launching only after all three posts means Starter's first board fetch can already hold
		// every entry.
		Starter starter = AppHost.launch();
		// The row shows the date in the device's short date format, so the expected row is built
		// with the same formatter rather than a fixed string.
		String today = DateFormat.getDateFormat(starter).format(new Date());
		// Waiting for the farthest entry shows that the board's first range already reaches it.
		ListView lv = board(starter, "Cezary\n" + today + "\nHello from the south");
		assertTrue(AppHost.rows(lv).contains("Adam\n" + today + "\nCoffee near the river\n"));
		String[] expected = { "Coffee", "Concert", "Hello" }; // within 10, 100, 500 km
		// Each click moves the range one step. After click k, text k must show and the next,
		// farther text must not. For example, after the first click "Coffee" shows and "Concert"
		// does not. The last step has nothing farther out, so only presence is checked.
		for (int km = 0; km < 3; km++) {
			starter.findViewById(R.id.hydeparkDistanceBtn).performClick();
			// The loop variable changes on each pass, so an effectively final copy is needed for
			// the lambda.
			int k = km;
			assertTrue(AppHost.waitFor(() -> AppHost.rows(lv).contains(expected[k]) && (k == 2 || !AppHost.rows(lv).contains(expected[k + 1]))));
		}
		View row = (View) row(lv, "Coffee near the river");
		// The entry belongs to another phone, so its remove button is GONE, not merely invisible.
		assertEquals(View.GONE, row.findViewById(R.id.hydeparkRemoveButton).getVisibility());
		row.findViewById(R.id.hydeparkUserImage).performClick();
		// Robolectric records started intents instead of running them, so the profile screen is
		// checked through the intent the image tap sent.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("pl.belteto.play4men.profile.ProfileController", i.getComponent().getClassName());
		// The default 0 makes a missing extra fail the comparison with the author's id.
		assertEquals(near, i.getIntExtra("profileId", 0));
	}

	/** Leaving the board once its answer came, before the list shows it, keeps the app running. */
	@Test
	public void boardLeftBeforeItsAnswerShows() throws Exception {
		post(AppHost.phoneAt("Emil", 52.23, 21.01), "Early bird", 52.23, 21.01);
		Starter starter = AppHost.launch();
		// Starting on About makes the next click a real switch to the board.
		AppHost.menu(starter, R.id.menuAbout);
		// Clicking and then committing the transaction attaches the board, which starts its
		// request without anyone waiting for its rows.
		starter.findViewById(R.id.menuHydepark).performClick();
		starter.getSupportFragmentManager().executePendingTransactions();
		// the answer is handled off the main thread, which the main looper then shows
		for (int i = 0; i < 500 && AjaxCallback.getActiveCount() > 0; i++)
			Thread.sleep(20);
		// The wait above gives up after 500 sleeps of 20 ms, about 10 s, and carries on either
		// way. Switching back to About now leaves the board's answer queued for the main looper
		// after its fragment has been replaced. The final board() call then shows that the app
		// still opens the board and lists the entry.
		starter.findViewById(R.id.menuAbout).performClick();
		starter.getSupportFragmentManager().executePendingTransactions();
		board(starter, "Early bird");
	}

	/** Writes an entry through the board menu's add dialog. */
	static void write(Starter starter, String text) {
		// The board must be the fragment in content_frame, otherwise this cast throws.
		Hydepark hp = (Hydepark) starter.getSupportFragmentManager().findFragmentById(R.id.content_frame);
		// A fresh MenuBuilder, filled by the fragment's own onCreateOptionsMenu, lets the test
		// select the add item without an action bar.
		MenuBuilder menu = new MenuBuilder(starter);
		hp.onCreateOptionsMenu(menu, starter.getSupportMenuInflater());
		hp.onOptionsItemSelected(menu.findItem(R.id.add));
		AppHost.waitFor(() -> true);
		// The latest dialog is taken to be the add dialog, because selecting add is the last thing
		// that opened one.
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.p4MDialogInput)).setText(text);
		d.findViewById(R.id.p4mDialogButtonOK).performClick();
	}

	/** Add from the menu (one character is not sent); only the own entry has a remove button, which removes it. */
	@Test
	public void boardAddsAndRemovesOwnEntry() throws Exception {
		// The other phone's entry gives a known text to wait for and a row without a remove
		// button.
		post(AppHost.phoneAt("Dawid", 52.23, 21.01), "Lost keys at the station", 52.23, 21.01);
		Starter starter = AppHost.launch();
		board(starter, "Lost keys");
		// The one-character entry comes first. The later check that the only own text is the
		// second entry shows that "x" never reached the backend.
		write(starter, "x");
		write(starter, "Anyone up for a run?");
		assertTrue(AppHost.shows(starter, R.string.dodales_wpis_do_hp));
		ListView lv = board(starter, "Anyone up");
		// Passing null collects the own rows. Exactly one remains, because the "x" was not sent.
		assertEquals("Anyone up for a run?\n", row(lv, null));

		// Moves the main looper's clock five seconds ahead, so work posted with a delay up to then
		// runs before the remove tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		((View) row(lv, "Anyone up")).findViewById(R.id.hydeparkRemoveButton).performClick();
		assertTrue(AppHost.shows(starter, R.string.wpis_zostal_usuniety));
		// Reopening the board and waiting for the other phone's entry makes sure the list was
		// fetched again after the removal. An empty result means no own row is left.
		assertEquals("", row(board(starter, "Lost keys"), null));
	}

	/** Places nearest first with name, type, address, hours, distance and logo; a tap shows the place and the user on the map. */
	@Test
	public void placesListAndMap() throws Exception {
		Starter starter = AppHost.launch();
		ListView lv = (ListView) AppHost.<LokaleList>menu(starter, R.id.menuLokale).getView().findViewById(R.id.lokaleListView);
		// The adapter is set only once the places have arrived, so a non-null adapter is the
		// signal that they came.
		assertTrue(AppHost.waitFor(() -> lv.getAdapter() != null));
		View first = lv.getAdapter().getView(0, null, lv);
		// All texts of the first row, in view order, each followed by a newline: name, type,
		// address, opening hours, distance and description.
		assertEquals("Blue Lantern Bar\nBar\n12 Harbour Street\n18:00 - 02:00\n81 m\nQuiet bar with a small terrace and weekly quiz nights.\n",
				AppHost.texts(first));
		// AQuery keeps the requested URL in the view's tag under Constants.TAG_URL, so the logo
		// request can be checked without loading the image.
		assertEquals("http://app-backend.example/logos/1.png", first.findViewById(R.id.lokaleLogo).getTag(Constants.TAG_URL));
		// (?s) lets . match newlines. The pattern checks row order by name prefix and two
		// distances, 1.4 km in the second row and 3.4 km in the last, which shows the list runs
		// nearest first.
		assertTrue(AppHost.rows(lv).matches("(?s)Blue.*\\|Corner.*1\\.4 km.*\\|Riverside.*\\|Velvet.*\\|Olive.*\\|Iron.*\\|Steam.*3\\.4 km.*"));

		lv.performItemClick(first, 0, 0);
		AppHost.waitFor(() -> true);
		// The tap replaces content_frame with the map, whose texts list its markers.
		String map = AppHost.texts(starter.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView());
		assertTrue(map, map.contains("marker Blue Lantern Bar (12 Harbour Street) at 52.2301, 21.0112"));
		// The second marker has an empty title, hence the two spaces. Its position is the user's.
		assertTrue(map, map.contains("marker  at 52.2297, 21.0122"));
	}

	/** Version, the user id shown as profileId + 100000, and the about page asked for. */
	@Test
	public void aboutShowsVersionIdAndPage() throws Exception {
		View about = AppHost.<About>menu(AppHost.launch(), R.id.menuAbout).getView();
		// The id line is profileId plus 100000; for example, profileId 42 is shown as 100042.
		assertEquals(" \u00a9 2012-2013 Samplecorp\nv1.0\n" + (UserData.getInstance().profileId + 100000) + "\n", AppHost.texts(about));
		// Only the page address before the query string is fixed by this check.
		assertTrue(shadowOf((WebView) about.findViewById(R.id.aboutWebView)).getLastLoadedUrl().startsWith("http://app.example/android/about.html?"));
	}

	/** The offer, buying answers unpaid; a premium date set on the backend shows after the next pingpong. */
	@Test
	public void premiumOfferAndDate() throws Exception {
		Starter starter = AppHost.launch();
		View premium = AppHost.<Premium>menu(starter, R.id.menuPremium).getView();
		assertEquals(starter.getString(R.string.premium_oferta) + "\n" + starter.getString(R.string.kup_premium) + "\n", AppHost.texts(premium));
		premium.findViewById(R.id.premiumBuyButton).performClick();
		// The purchase ends unpaid. The screen's text then begins with zakup_nieudany, and
		// UserData still reports no premium.
		assertTrue(AppHost.texts(premium).startsWith(starter.getString(R.string.zakup_nieudany)));
		assertFalse(UserData.getInstance().isPremium());

		// Backend premium dates are in seconds: now in seconds plus 30 days of 86400 s.
		long until = System.currentTimeMillis() / 1000 + 30 * 86400;
		// Only the backend changes here. The app learns of it after AppHost.start(), and waiting
		// on isPremium covers that round trip.
		StubBackend.setPremium(UserData.getInstance().profileId, until);
		Starter again = AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		// until is multiplied by 1000 because Date takes milliseconds. java.text.DateFormat is
		// fully qualified because the short name DateFormat is already the imported Android class.
		assertEquals(again.getString(R.string.premium_do, java.text.DateFormat.getDateInstance().format(new Date(until * 1000))) + "\n",
				AppHost.texts(AppHost.<Premium>menu(again, R.id.menuPremium).getView()));
	}

	/** Waits for a notice (crouton) showing the text; returns its background colour, 0 if none shows. */
	static int notice(Activity activity, String text) {
		// Filled inside the wait, because findViewsWithText adds to the list it is given. Repeated
		// polls may add duplicates, but only emptiness matters.
		ArrayList<View> found = new ArrayList<View>();
		AppHost.waitFor(() -> {
			// Searches the whole decor view, so a banner placed anywhere in the window counts.
			activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		// The colour is read from the parent of the matching text view, which must have a
		// ColorDrawable background. 0 means nothing showed within the wait.
		return found.isEmpty() ? 0 : ((ColorDrawable) ((View) found.get(0).getParent()).getBackground()).getColor();
	}

	/** Info and error broadcasts show a blue and an orange notice, in Starter and in a settings screen. */
	@Test
	public void noticesInBothKindsOfScreen() throws Exception {
		Starter starter = AppHost.launch();
		// Colours come from resources, so the checks follow whatever the app defines for info and
		// error.
		int blue = starter.getResources().getColor(R.color.lightBlueAlpha);
		int orange = starter.getResources().getColor(R.color.lightOrangeAlpha);
		ApiWrapper.showInfo("Info on the start screen");
		assertEquals(blue, notice(starter, "Info on the start screen"));
		// Runs delayed work from the first notice before the second one is shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ApiWrapper.showError("Error on the start screen");
		assertEquals(orange, notice(starter, "Error on the start screen"));

		AppHost.menu(starter, R.id.menuUstawienia);
		// AppHost.follow returns the activity that the menu item started; the assignment types it
		// as SettingsContainer.
		SettingsContainer settings = AppHost.follow();
		ApiWrapper.showError("Error in settings");
		assertEquals(orange, notice(settings, "Error in settings"));
		ApiWrapper.showInfo("Info in settings");
		assertEquals(blue, notice(settings, "Info in settings"));
	}

	/** Only the app's own notices reach Starter; a notice shown when the device turns is shown again. */
	@Test
	public void noticesOnlyFromTheAppAndAfterTurning() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Starter s = AppHost.launch();
		// Registering a package makes createPackageContext succeed, so broadcasts can come from a
		// Context belonging to another package.
		PackageInfo pi = new PackageInfo();
		pi.packageName = "other.app";
		shadowOf(app.getPackageManager()).installPackage(pi);
		Context other = app.createPackageContext("other.app", 0);
		// Sends a text notice and, on the next line, a userdel flag, both with the app's own
		// bc_INFOS action. Neither may reach Starter.
		other.sendBroadcast(new Intent(ApiWrapper.bc_INFOS).putExtra("text", "other app").putExtra("style", 0));
		other.sendBroadcast(new Intent(ApiWrapper.bc_INFOS).putExtra("userdel", 1));
		ApiWrapper.showInfo("own");
		// Waiting for the app's own notice gives the earlier foreign broadcasts the same time to
		// arrive.
		assertTrue(AppHost.waitFor(() -> AppHost.texts(s.getWindow().getDecorView()).contains("own")));
		assertFalse(AppHost.texts(s.getWindow().getDecorView()).contains("other app"));
		// The userdel broadcast is checked through the fragment tagged usuniety, which must not
		// exist.
		assertNull(s.getSupportFragmentManager().findFragmentByTag("usuniety"));

		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		// With both providers off, the start should bring up the infoNoServices dialog.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AppHost.start();
		// Turning the providers back on before recreate shows that the dialog comes back from
		// saved state, not because services are still missing.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// AppHost.starter is the activity controller. recreate stands in for the device turning,
		// and get() returns the new instance.
		AppHost.starter.recreate();
		Starter turned = AppHost.starter.get();
		DialogFragment d = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("infoNoServices");
		assertTrue(AppHost.texts(d.getView()).contains(turned.getString(R.string.bladuslug)));
	}
}
