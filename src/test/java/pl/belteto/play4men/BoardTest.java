package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.text.format.DateFormat;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.internal.view.menu.MenuBuilder;
import com.androidquery.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.StubBackend;
import pl.belteto.play4men.profile.ProfileController;
import pl.belteto.play4men.settings.SettingsContainer;

/** Board, places, about, premium and notices, reached from Starter's sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest {

	@Before
	public void boot() throws Exception {
		AppHost.boot();
	}

	static void post(int pid, String text, double lat, double lon) throws Exception {
		AppHost.http("hydeparkX.php", "action=add&profileId=" + pid + "&content=" + AppHost.base64(text) + "&latitude=" + lat + "&longitude=" + lon);
	}

	/** The texts of the list's rows as the adapter draws them. */
	static String rows(android.widget.AbsListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(AppHost.texts(lv.getAdapter().getView(i, null, lv))).append("|");
		return sb.toString();
	}

	static ListView list(Hydepark hp) {
		return ((PullToRefreshListView) hp.getView().findViewById(R.id.hydeparkPTRLV)).getRefreshableView();
	}

	/** The list's row that shows the text. */
	static View row(ListView lv, String text) {
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (AppHost.texts(lv.getAdapter().getView(i, null, lv)).contains(text))
				return lv.getAdapter().getView(i, null, lv);
		return null;
	}

	/** J21: entries within 500, 10, 100 km; the author's image opens the profile. */
	@Test
	public void boardListsEntriesByDistance() throws Exception {
		int near = AppHost.otherPhone("Adam", 52.24, 21.02);
		post(near, "Coffee near the river", 52.235, 21.015);
		post(AppHost.otherPhone("Bartek", 52.4, 20.3), "Concert in the park", 52.40, 20.40);
		post(AppHost.otherPhone("Cezary", 50.06, 19.94), "Hello from the south", 50.06, 19.94);
		Starter starter = AppHost.startRegistered();
		Hydepark hp = AppHost.menu(starter, R.id.menuHydepark);
		ListView lv = list(hp);
		String today = DateFormat.getDateFormat(starter).format(new Date());
		assertTrue(AppHost.waitFor(() -> rows(lv).contains("Cezary\n" + today + "\nHello from the south")));
		assertTrue(rows(lv).contains("Adam\n" + today + "\nCoffee near the river"));
		View distance = hp.getView().findViewById(R.id.hydeparkDistanceBtn);
		distance.performClick();
		assertTrue(AppHost.waitFor(() -> !rows(lv).contains("Cezary")));
		assertTrue(rows(lv).contains("Coffee near the river") && !rows(lv).contains("Bartek"));
		distance.performClick();
		assertTrue(AppHost.waitFor(() -> rows(lv).contains("Bartek")));
		assertFalse(rows(lv).contains("Cezary"));
		distance.performClick();
		assertTrue(AppHost.waitFor(() -> rows(lv).contains("Cezary")));

		View row = row(lv, "Coffee near the river");
		assertEquals(View.GONE, row.findViewById(R.id.hydeparkRemoveButton).getVisibility());
		row.findViewById(R.id.hydeparkUserImage).performClick();
		android.content.Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ProfileController.class.getName(), i.getComponent().getClassName());
		assertEquals(near, i.getIntExtra("profileId", 0));
	}

	/** Writes an entry through the board menu's add dialog. */
	static void write(Starter starter, Hydepark hp, String text) {
		MenuBuilder menu = new MenuBuilder(starter);
		hp.onCreateOptionsMenu(menu, starter.getSupportMenuInflater());
		hp.onOptionsItemSelected(menu.findItem(R.id.add));
		AppHost.waitFor(() -> true);
		Dialog d = ShadowDialog.getLatestDialog();
		((TextView) d.findViewById(R.id.p4MDialogInput)).setText(text);
		d.findViewById(R.id.p4mDialogButtonOK).performClick();
		AppHost.waitFor(() -> true);
	}

	/** The texts of the list's rows that show a remove button. */
	static String own(ListView lv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			if (v.findViewById(R.id.hydeparkRemoveButton) != null && v.findViewById(R.id.hydeparkRemoveButton).getVisibility() == View.VISIBLE)
				sb.append(AppHost.texts(v.findViewById(R.id.hpContent)));
		}
		return sb.toString();
	}

	/** J21: add from the menu (one character is not sent); only the own entry has a remove button, which removes it. */
	@Test
	public void boardAddsAndRemovesOwnEntry() throws Exception {
		post(AppHost.otherPhone("Dawid", 52.23, 21.01), "Lost keys at the station", 52.23, 21.01);
		Starter starter = AppHost.startRegistered();
		Hydepark hp = AppHost.menu(starter, R.id.menuHydepark);
		View decor = starter.getWindow().getDecorView();
		write(starter, hp, "x");
		write(starter, hp, "Anyone up for a run?");
		assertTrue(AppHost.waitFor(() -> AppHost.texts(decor).contains(starter.getString(R.string.dodales_wpis_do_hp))));
		ListView lv = list(AppHost.menu(starter, R.id.menuHydepark));
		assertTrue(AppHost.waitFor(() -> rows(lv).contains("Lost keys")));
		assertEquals("Anyone up for a run?\n", own(lv));

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(AppHost.texts(decor).contains(starter.getString(R.string.dodales_wpis_do_hp)));
		row(lv, "Anyone up for a run?").findViewById(R.id.hydeparkRemoveButton).performClick();
		assertTrue(AppHost.waitFor(() -> AppHost.texts(decor).contains(starter.getString(R.string.wpis_zostal_usuniety))));
		ListView after = list(AppHost.menu(starter, R.id.menuHydepark));
		assertTrue(AppHost.waitFor(() -> rows(after).contains("Lost keys")));
		assertEquals("", own(after));
	}

	/** J22: places nearest first with name, type, address, hours, distance and logo; a tap shows the place and the user on the map. */
	@Test
	public void placesListAndMap() throws Exception {
		Starter starter = AppHost.startRegistered();
		LokaleList places = AppHost.menu(starter, R.id.menuLokale);
		ListView lv = (ListView) places.getView().findViewById(R.id.lokaleListView);
		assertTrue(AppHost.waitFor(() -> lv.getAdapter() != null));
		View first = lv.getAdapter().getView(0, null, lv);
		assertEquals("Blue Lantern Bar\nBar\n12 Harbour Street\n18:00 - 02:00\n81 m\nQuiet bar with a small terrace and weekly quiz nights.\n",
				AppHost.texts(first));
		assertEquals("http://app-backend.example/logos/1.png", first.findViewById(R.id.lokaleLogo).getTag(Constants.TAG_URL));
		assertTrue(rows(lv).matches("(?s)Blue Lantern.*\\|Corner Cup.*1\\.4 km.*\\|Riverside.*\\|Velvet.*\\|Olive.*\\|Iron Gym.*\\|Steam Point.*3\\.4 km.*"));

		lv.performItemClick(first, 0, 0);
		AppHost.waitFor(() -> true);
		String map = AppHost.texts(starter.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView());
		assertTrue(map, map.contains("marker Blue Lantern Bar (12 Harbour Street) at 52.2301, 21.0112"));
		assertTrue(map, map.contains("marker  at 52.2297, 21.0122"));
	}

	/** J31: version, the user id shown as profileId + 100000, and the about page asked for. */
	@Test
	public void aboutShowsVersionIdAndPage() throws Exception {
		Starter starter = AppHost.startRegistered();
		View about = AppHost.<About>menu(starter, R.id.menuAbout).getView();
		assertEquals(" \u00a9 2012-2013 Samplecorp\nv1.0", ((TextView) about.findViewById(R.id.aboutInfo)).getText().toString());
		assertEquals("" + (UserData.getInstance().profileId + 100000), ((TextView) about.findViewById(R.id.aboutUserId)).getText().toString());
		assertTrue(shadowOf((WebView) about.findViewById(R.id.aboutWebView)).getLastLoadedUrl().startsWith("http://app.example/android/about.html?"));
	}

	/** J32: the offer, buying answers unpaid; a premium date set on the backend shows after the next pingpong. */
	@Test
	public void premiumOfferAndDate() throws Exception {
		Starter starter = AppHost.startRegistered();
		View premium = AppHost.<Premium>menu(starter, R.id.menuPremium).getView();
		TextView info = (TextView) premium.findViewById(R.id.premiumInfo);
		assertEquals(starter.getString(R.string.premium_oferta), info.getText().toString());
		premium.findViewById(R.id.premiumBuyButton).performClick();
		assertEquals(starter.getString(R.string.zakup_nieudany), info.getText().toString());
		assertFalse(UserData.getInstance().isPremium());

		long until = System.currentTimeMillis() / 1000 + 30 * 86400;
		StubBackend.setPremium(UserData.getInstance().profileId, until);
		Starter again = AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		View shown = AppHost.<Premium>menu(again, R.id.menuPremium).getView();
		assertEquals(again.getString(R.string.premium_do, java.text.DateFormat.getDateInstance().format(new Date(until * 1000))),
				((TextView) shown.findViewById(R.id.premiumInfo)).getText().toString());
		assertEquals(View.GONE, shown.findViewById(R.id.premiumBuyButton).getVisibility());
	}

	/** The background colour of the notice showing the text, 0 when none shows. */
	static int notice(Activity activity, String text) {
		AppHost.waitFor(() -> AppHost.texts(activity.getWindow().getDecorView()).contains(text));
		java.util.ArrayList<View> found = new java.util.ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? 0 : ((ColorDrawable) ((View) found.get(0).getParent()).getBackground()).getColor();
	}

	/** J33: info and error broadcasts show a blue and an orange notice, in Starter and in a settings screen. */
	@Test
	public void noticesInBothKindsOfScreen() throws Exception {
		Starter starter = AppHost.startRegistered();
		int blue = starter.getResources().getColor(R.color.lightBlueAlpha);
		int orange = starter.getResources().getColor(R.color.lightOrangeAlpha);
		ApiWrapper.showInfo("Info on the start screen");
		assertEquals(blue, notice(starter, "Info on the start screen"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		ApiWrapper.showError("Error on the start screen");
		assertEquals(orange, notice(starter, "Error on the start screen"));

		AppHost.menu(starter, R.id.menuUstawienia);
		SettingsContainer settings = AppHost.follow();
		ApiWrapper.showError("Error in settings");
		assertEquals(orange, notice(settings, "Error in settings"));
		ApiWrapper.showInfo("Info in settings");
		assertEquals(blue, notice(settings, "Info in settings"));
	}
}
