/*
 * Drives the Starter activity under Robolectric against the stub backend. It checks the neighbours
 * grid, the lists chosen from the sliding menu, the photo filter, pull to refresh, the non-premium
 * caps, the ad banner, and the profile, favourite and gallery screens reached from the grid. Each
 * test registers this phone, seeds other phones through AppHost, then calls open() or
 * AppHost.start() and keeps the activity in s. The helpers read views from s, so they only work
 * after that. Lists arrive from background requests, so most checks poll with AppHost.waitFor.
 * boot() runs before every test and dropPhones() after it.
 */
package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import backend.StubBackend;

/** The neighbours grid and its lists, filter, refresh and limits, the sliding menu and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class NeighboursTest {

	/**
	 * The activity under test; every restart through AppHost.start replaces it, and all helpers
	 * read from the current one.
	 */
	Starter s;

	@Before
	public void boot() throws Exception {
		AppHost.boot();
	}

	@After
	public void drop() throws Exception {
		AppHost.dropPhones();
	}

	/** Launches the app; the device then reports its position at Warsaw. */
	void open() {
		s = AppHost.start();
		// The position is set after the start, so the first list is measured from it. Phones
		// seeded at latitude 52.2300 are 0.0003° north, about 0.0003 × 111 km ≈ 33 m, which cells
		// show as "33 m".
		AppHost.fix(52.2297, 21.0122);
	}

	GridView grid() {
		return ((PullToRefreshGridView) s.findViewById(R.id.listaGridView)).getRefreshableView();
	}

	/** The grid's cells as the user reads them, one a line. */
	String rows() {
		StringBuilder sb = new StringBuilder();
		for (int p = 0; p < grid().getCount(); p++)
			sb.append(AppHost.texts(grid().getAdapter().getView(p, null, grid())).replace('\n', '|')).append('\n');
		return sb.toString();
	}

	boolean shows(String text) {
		return AppHost.waitFor(() -> rows().contains(text));
	}

	/** Opens the sliding menu with the home button and taps the entry. */
	void menu(int entry) {
		shadowOf(s).clickMenuItem(android.R.id.home);
		s.findViewById(entry).performClick();
		AppHost.waitFor(() -> true);
	}

	/** Whether the notice shows; croutons queue by the clock, so the clock goes on while waiting. */
	static boolean notice(Activity a, int text) {
		return AppHost.waitFor(() -> {
			// Every poll moves the main looper's clock on by 200 ms, so croutons queued behind
			// earlier ones get their turn to show.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return AppHost.texts(a.getWindow().getDecorView()).contains(a.getString(text));
		});
	}

	/** The backend's answer to another phone's GET of the path. */
	static String ask(String path) {
		try {
			return AppHost.http(path, null);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The backend last saw the phone minutes ago (no request can age a user). */
	static void seen(int id, int minutes) throws Exception {
		// Reads StubBackend's private users map by reflection, keyed by profile id, and rewrites
		// that user's lastOnline. The field is kept in seconds, so 30 minutes becomes now/1000 −
		// 1800.
		Field users = StubBackend.class.getDeclaredField("users");
		users.setAccessible(true);
		Object u = ((Map<?, ?>) users.get(StubBackend.start())).get(id);
		Field f = u.getClass().getDeclaredField("lastOnline");
		f.setAccessible(true);
		f.setLong(u, System.currentTimeMillis() / 1000 - minutes * 60);
	}

	static void visit(int visitor, int visited) throws Exception {
		// The visited ids go out as JSON array text, here a single id such as "[7]".
		AppHost.post("visitsX.php", "profileId", "" + visitor, "visitedPids", "[" + visited + "]");
	}

	/** The phone sends a text message ("hi") to the user over HTTP. */
	static void message(int from, int to) throws Exception {
		AppHost.post("msgExchangeX.php", "sendpckg", "{\"toId\":" + to + ",\"fromId\":" + from + ",\"type\":1}",
				"messageStr", "aGk=");
	}

	String title() {
		return s.sTitle.getText().toString();
	}

	View cell(String name) {
		return grid().getAdapter().getView(AppHost.rowOf(grid(), name), null, grid());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Nearest first, with distances and online colours; the top strip opens a profile. */
	@Test
	public void gridShowsNeighboursNearestFirstAndTopStrip() throws Exception {
		AppHost.registered();
		// Far at 52.30 lies 0.0703° north, about 7.8 km, which its cell shows as "7 km". It is
		// aged 30 minutes and made premium below.
		int far = AppHost.phoneAt("Far", 52.30, 21.0122);
		int near = AppHost.phoneAt("Near", 52.2300, 21.0122);
		AppHost.photo(near, 1);
		seen(far, 30);
		StubBackend.setPremium(far, 4000000000L);
		open();
		// Waiting for the farther cell means both cells are loaded before their order is compared.
		assertTrue(shows("Far|7 km|"));
		String rows = rows();
		assertTrue(rows.indexOf("Near|33 m|") < rows.indexOf("Far|7 km|"));
		View cell = cell("Near");
		// Near was never aged and Far was aged 30 minutes, so the two name colours asserted here
		// differ.
		assertEquals(0xff52ff52, ((TextView) cell.findViewById(R.id.listUserName)).getCurrentTextColor());
		assertEquals("http://thumbs.example/profile_thumbs/" + near + "_1.jpg?1",
				cell.findViewById(R.id.listUserImage).getTag(Constants.TAG_URL));
		assertEquals(0xffccffcc, ((TextView) cell("Far").findViewById(R.id.listUserName)).getCurrentTextColor());

		Gallery strip = (Gallery) s.findViewById(R.id.topProfileFrame);
		assertTrue(AppHost.waitFor(() -> strip.getCount() > 1));
		View top = strip.getAdapter().getView(0, null, strip);
		// Far comes first in the strip although it is farther, since it is the premium one. Its
		// tag holds the profile id that the click passes on.
		assertEquals(far, top.getTag());
		View second = strip.getAdapter().getView(1, null, strip);
		assertEquals("http://app-backend.example/profile_thumbs/" + near + "_1.jpg?1",
				second.findViewById(R.id.top_profile_image).getTag(Constants.TAG_URL));
		strip.performItemClick(top, 0, 0);
		assertEquals(far, shadowOf(s).getNextStartedActivity().getIntExtra("profileId", 0));
	}

	/** A screen 400 dp wide, like any from 350 dp, has four columns of 98 dp cells. */
	@Test
	@Config(qualifiers = "w400dp")
	public void wideScreenHasFourColumns() throws Exception {
		AppHost.registered();
		AppHost.phoneAt("Wide", 52.2300, 21.0122);
		open();
		assertTrue(shows("Wide"));
		assertEquals(4, grid().getNumColumns());
		// Robolectric's default density makes one dp one pixel, so the layout width of 98 is the
		// cell's dp width.
		assertEquals(98, cell("Wide").findViewById(R.id.neightListItemRL).getLayoutParams().width);
	}

	/** Favourites, online, random and visitors lists from the sliding menu. */
	@Test
	public void menuListsFavouritesOnlineRandomAndVisitors() throws Exception {
		int me = AppHost.registered();
		int fav = AppHost.phoneAt("Fav", 52.2300, 21.0122);
		int old = AppHost.phoneAt("Old", 52.2310, 21.0122);
		seen(old, 30);
		AppHost.post("friendsManage.php", "profileId", "" + me, "action", "add", "favId", "" + fav);
		visit(fav, me);
		// The pause of over a second puts the two visits in different seconds. The visitors list
		// then shows Old, the later visitor, before Fav.
		Thread.sleep(1100);
		visit(old, me);
		open();
		assertTrue(shows("Old"));
		menu(R.id.menuUlubione);
		assertTrue(AppHost.waitFor(() -> rows().equals("Fav|33 m|\n")));
		// Choosing an entry also closes the sliding menu.
		assertFalse(s.getSlidingMenu().isMenuShowing());
		assertEquals(s.getString(R.string.ulubione), title());
		menu(R.id.menuOnline);
		// Old was aged 30 minutes, so the online list leaves it out while Fav stays.
		assertTrue(AppHost.waitFor(() -> rows().contains("Fav") && !rows().contains("Old")));
		// Late is added after the first load, so it can only appear if the random list asks the
		// backend again.
		AppHost.phoneAt("Late", 52.2320, 21.0122);
		menu(R.id.menuLosowe);
		assertTrue(shows("Late"));
		assertEquals(s.getString(R.string.losowe), title());
		menu(R.id.menuGoscie);
		assertTrue(AppHost.waitFor(() -> title().equals(s.getString(R.string.goscie))));
		// Newest visitor first: Old at 52.2310 is 0.0013° north, about 145 m, then Fav at 33 m.
		// The field between name and distance is matched but not pinned.
		assertTrue(AppHost.waitFor(() -> rows().matches("Old\\|[^|]+\\|145 m\\|\nFav\\|[^|]+\\|33 m\\|\n")));
	}

	/** "Photos only" hides users without photos, swaps its icon and survives a restart. */
	@Test
	public void photosOnlyFilterTogglesAndSurvivesRestart() throws Exception {
		AppHost.registered();
		AppHost.photo(AppHost.phoneAt("Pic", 52.2300, 21.0122), 1);
		AppHost.phoneAt("Bare", 52.2300, 21.0122);
		open();
		assertTrue(shows("Bare"));
		// option() both builds the menu and selects the item, so this call turns the filter on and
		// the handler sets the open icon.
		MenuItem item = option(R.id.showImageOnly);
		assertEquals(R.drawable.icon_zdjecia_open, shadowOf(item.getIcon()).getCreatedFromResId());
		assertTrue(AppHost.waitFor(() -> !rows().contains("Bare")));
		assertTrue(rows().contains("Pic"));

		Play4Men.reloadList = false; // no fix since: the first list must filter
		s = AppHost.start();
		assertTrue(shows("Pic"));
		// Still filtered right after the restart, so the choice was kept.
		assertFalse(rows().contains("Bare"));
		// Selecting the item again turns the filter off: the icon becomes icon_zdjecia_close and
		// Bare returns.
		item = option(R.id.showImageOnly);
		assertEquals(R.drawable.icon_zdjecia_close, shadowOf(item.getIcon()).getCreatedFromResId());
		assertTrue(shows("Bare"));
	}

	/** Taps the item in the activity's options menu. */
	MenuItem option(int id) {
		// A fresh RoboMenu is filled by the activity's own onCreatePanelMenu, then
		// onMenuItemSelected runs the handler. The item is returned so callers can read the icon
		// the handler set.
		RoboMenu m = new RoboMenu(s);
		s.onCreatePanelMenu(0, m);
		s.onMenuItemSelected(0, m.findItem(id));
		return m.findItem(id);
	}

	/** A pull locates the device again and the new position gives new distances. */
	@Test
	public void pullToRefreshLocatesAndUpdatesDistances() throws Exception {
		AppHost.registered();
		AppHost.phoneAt("Pull", 52.2300, 21.0122);
		open();
		assertTrue(shows("Pull|33 m|"));
		PullToRefreshGridView ptr = (PullToRefreshGridView) s.findViewById(R.id.listaGridView);
		// the pull as the view's touch handlers get it: intercepted once the finger moves down
		ptr.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		ptr.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 40, 0));
		// Moves to 100 and then 600 drag 590 px below the first touch at 10, and the release at
		// 600 lets the pull go. The test expects this to start a refresh.
		for (int y : new int[] { 100, 600 })
			ptr.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(ptr.isRefreshing());
		// The new position is 0.0103° north of the first, about 1.1 km from Pull. The refresh only
		// ends once the list reloads with it.
		AppHost.fix(52.2400, 21.0122);
		assertTrue(shows("Pull|1.1 km|"));
		assertFalse(ptr.isRefreshing());
	}

	/** Scrolls the grid to its end with a fling, as a user would. */
	void scrollToEnd() {
		// Jumps to the last cell and waits until it is visible. The fling then gives the grid a
		// scroll at its end, after which the caps test expects the limit notice.
		grid().setSelection(grid().getCount() - 1);
		assertTrue(AppHost.waitFor(() -> grid().getLastVisiblePosition() == grid().getCount() - 1));
		grid().fling(100);
	}

	/** Non-premium caps of 92 users, 17 visitors and 8 favourites with notices; none for premium. */
	@Test
	public void nonPremiumLimitsAndPremiumWithout() throws Exception {
		int me = AppHost.registered();
		int[] bulk = new int[95];
		for (int i = 0; i < bulk.length; i++) {
			// 95 phones near latitude 10, far from the device, spaced 0.001° in longitude. Phones
			// 8 to 25 (18 of them) visit this user, and phones 0 to 7 become its 8 favourites.
			bulk[i] = AppHost.phoneAt("Bulk" + i, 10, 10 + i / 1000.0);
			if (i >= 8 && i < 26)
				visit(bulk[i], me);
			if (i < 8)
				AppHost.post("friendsManage.php", "profileId", "" + me, "action", "add", "favId", "" + bulk[i]);
		}
		open();
		// 95 were seeded, but a non-premium user gets 92.
		assertTrue(AppHost.waitFor(() -> grid().getCount() == 92));
		scrollToEnd();
		assertTrue(notice(s, R.string.limit_sasiedzi));
		menu(R.id.menuGoscie);
		// 18 visitors were seeded and 17 are listed.
		assertTrue(AppHost.waitFor(() -> grid().getCount() == 17));
		scrollToEnd();
		assertTrue(notice(s, R.string.limit_wizyty));
		Activity profile = profile("");
		profile.findViewById(R.id.profileButtonFriend).performClick();
		// Tapping the favourite button on the first grid profile would add a ninth favourite; it
		// is refused with the notice and the count stays 8.
		assertTrue(notice(profile, R.string.limit_fav));
		assertEquals(8, UserData.getInstance().friends.size());

		StubBackend.setPremium(me, 4000000000L);
		s = AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		menu(R.id.menuWszyscy);
		// At least 95, as every bulk phone is now listed.
		assertTrue(AppHost.waitFor(() -> grid().getCount() >= 95));
		menu(R.id.menuGoscie);
		// All 18 visitors once premium.
		assertTrue(AppHost.waitFor(() -> grid().getCount() == 18));
		profile("").findViewById(R.id.profileButtonFriend).performClick();
		// The ninth favourite is accepted for premium.
		assertEquals(9, UserData.getInstance().friends.size());
	}

	/** Opens the user's profile (the first, for "") from the grid. */
	<T extends Activity> T profile(String name) throws Exception {
		AppHost.tapRow(grid(), name + "\n");
		return AppHost.follow();
	}

	/** The ad placeholder shows for a non-premium user only. */
	@Test
	public void adBannerForNonPremiumOnly() throws Exception {
		int me = AppHost.registered();
		open();
		assertTrue(AppHost.waitFor(() -> AppHost.texts(s.findViewById(R.id.StarterAdMobFrame)).equals("ad\n")));
		StubBackend.setPremium(me, 4000000000L);
		// This first restart only lets the premium state reach UserData; the second start is the
		// one checked.
		AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		s = AppHost.start();
		long later = System.currentTimeMillis() + 1500;
		// A wall-clock wait of 1.5 s, so a banner that appears late would still fail the empty
		// check.
		AppHost.waitFor(() -> System.currentTimeMillis() > later);
		assertEquals("", AppHost.texts(s.findViewById(R.id.StarterAdMobFrame)));
	}

	/** Home and the menu key toggle the menu; entries show their screens and titles; unread badge. */
	@Test
	public void slidingMenuNavigatesAndShowsUnreadBadge() throws Exception {
		int me = AppHost.registered();
		int writer = AppHost.phoneAt("Writer", 52.2300, 21.0122);
		message(writer, me);
		open();
		assertTrue(shows("Writer"));
		assertTrue(AppHost.waitFor(() -> ApiWrapper.unreadMessages == 1));
		shadowOf(s).clickMenuItem(android.R.id.home);
		assertTrue(s.getSlidingMenu().isMenuShowing());
		P4MMenu menu = (P4MMenu) s.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		assertEquals("1\n", AppHost.texts(menu.badge));
		// The menu key closes the menu that home opened.
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(s.getSlidingMenu().isMenuShowing());

		// Three parallel arrays, read by index: the entry, the fragment class expected in
		// content_frame, and the title string. A 0 title, for About, expects an empty title.
		int[] entries = { R.id.menuWiadomosci, R.id.menuHydepark, R.id.menuLokale, R.id.menuGaleria, R.id.menuPremium,
				R.id.menuAbout, R.id.menuWszyscy };
		Class<?>[] screens = { MessageList.class, Hydepark.class, LokaleList.class, RandomGallery.class, Premium.class,
				About.class, NeighboursList.class };
		int[] titles = { R.string.wiadomosci, R.string.hydepark, R.string.places, R.string.galeria, R.string.premium, 0,
				R.string.wszyscy };
		for (int i = 0; i < entries.length; i++) {
			menu(entries[i]);
			assertEquals(screens[i], s.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
			assertEquals(titles[i] == 0 ? "" : s.getString(titles[i]), title());
			assertFalse(s.getSlidingMenu().isMenuShowing());
		}
		// Settings opens as its own activity, not as a content fragment.
		menu(R.id.menuUstawienia);
		assertEquals(pl.belteto.play4men.settings.SettingsContainer.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	/** Profiles open from grid, messages, board and random gallery; three opened send the visits. */
	@Test
	public void profileOpensFromEachScreenAndVisitsReachBackend() throws Exception {
		int me = AppHost.registered();
		int anna = AppHost.phoneAt("Anna", 52.2300, 21.0122, "age", "30", "height", "180", "weight", "70", "lang", "de",
				"status", "1", "role", "2", "lookingFor", "1,3", "headerLine", "SGVsbG8=", "aboutMe", "QWJvdXQ=");
		message(AppHost.phoneAt("Bert", 52.2300, 21.0122), me);
		AppHost.post("hydeparkX.php", "action", "add", "profileId", "" + anna, "content", "SGk=", "latitude", "52.23",
				"longitude", "21.0122");
		int cleo = AppHost.phoneAt("Cleo", 52.2300, 21.0122);
		AppHost.photo(cleo, 1);
		AppHost.photo(cleo, 2);
		open();
		assertTrue(shows("Cleo"));
		Activity p = profile("Anna");
		String[] looking = s.getResources().getStringArray(R.array.looForItms);
		// lookingFor "1,3" is shown as looking[1] and looking[3], each followed by a space. The
		// language is the display name of the "de" locale in the JVM's default locale.
		String[] want = { "30", "180", "70", new Locale("de").getDisplayLanguage(),
				s.getResources().getStringArray(R.array.statusItms)[1], s.getResources().getStringArray(R.array.roleItms)[2],
				looking[1] + " " + looking[3] + " ", "Hello", "About", "33 m", s.getString(R.string.dost_pny_teraz) };
		int[] fields = { R.id.pd_age, R.id.pd_height, R.id.pd_weight, R.id.pd_language, R.id.pd_status, R.id.pd_role,
				R.id.pd_lookingfor, R.id.profileHeadline, R.id.profile_aboutme, R.id.profileDistance, R.id.profileLastOnline };
		for (int i = 0; i < fields.length; i++)
			assertEquals(want[i], text(p, fields[i]));

		menu(R.id.menuWiadomosci);
		ListView messages = (ListView) s.findViewById(R.id.messageLV);
		assertTrue(AppHost.waitFor(() -> AppHost.rowOf(messages, "Bert") >= 0));
		AppHost.tapRow(messages, "Bert");
		assertEquals("Bert", ((SFABase) AppHost.follow()).sTitle.getText().toString());

		// Switched on before the board opens the profile again: 180 cm reads 5'10, 70 kg reads
		// 154.0 and 33 m reads 108 ft.
		UserData.getInstance().usMeasures = true;
		menu(R.id.menuHydepark);
		ListView board = ((PullToRefreshListView) s.findViewById(R.id.hydeparkPTRLV)).getRefreshableView();
		assertTrue(AppHost.waitFor(() -> AppHost.rowOf(board, "Anna") >= 0));
		board.getAdapter().getView(AppHost.rowOf(board, "Anna"), null, board).findViewById(R.id.hydeparkUserImage).performClick();
		p = AppHost.follow();
		assertEquals("5'10 154.0 108 ft", text(p, R.id.pd_height) + " " + text(p, R.id.pd_weight) + " " + text(p, R.id.profileDistance));

		menu(R.id.menuGaleria);
		((ViewPager) s.findViewById(R.id.randomGalleryPager)).setCurrentItem(1);
		option(R.id.profile);
		p = AppHost.follow();
		int shown = ((RandomGallery) s.getSupportFragmentManager().findFragmentById(R.id.content_frame)).currentId;
		assertEquals(shown, p.getIntent().getIntExtra("profileId", 0));
		// Anna's visitors on the backend include this user once the profile openings have been
		// sent.
		assertTrue(AppHost.waitFor(() -> ask("visitsX.php?jsonData=" + URLEncoder.encode("{\"profileId\":" + anna + "}", StandardCharsets.UTF_8))
				.contains("\"profileId\":" + me + ",")));
	}

	/** The favourite button adds and removes, its icon follows, the backend keeps it. */
	@Test
	public void favouriteButtonAddsAndRemoves() throws Exception {
		int me = AppHost.registered();
		int fave = AppHost.phoneAt("Fave", 52.2300, 21.0122);
		open();
		assertTrue(shows("Fave"));
		ImageView button = (ImageView) profile("Fave").findViewById(R.id.profileButtonFriend);
		assertEquals(R.drawable.ios_profile_fav_add, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(R.drawable.ios_profile_fav_rem, shadowOf(button.getDrawable()).getCreatedFromResId());
		// pingpongX.php returns this user's friends list, which holds just fave after the first
		// tap and is empty after the second.
		assertTrue(AppHost.waitFor(() -> ask("pingpongX.php?pid=" + me).contains("\"friends\":[" + fave + "]")));
		button.performClick();
		assertEquals(R.drawable.ios_profile_fav_add, shadowOf(button.getDrawable()).getCreatedFromResId());
		assertTrue(AppHost.waitFor(() -> ask("pingpongX.php?pid=" + me).contains("\"friends\":[]")));
	}

	/** One gallery page per photo with its serial; after the fourth blurred for non-premium only. */
	@Test
	public void galleryBlursAfterFourthPhotoForNonPremiumOnly() throws Exception {
		int me = AppHost.registered();
		int gala = AppHost.phoneAt("Gala", 52.2300, 21.0122);
		// Slot 3 is uploaded twice, so its URLs carry version 2 and the other slots version 1.
		for (int slot : new int[] { 1, 2, 3, 4, 5, 6, 3 })
			AppHost.photo(gala, slot);
		open();
		assertTrue(shows("Gala"));
		assertEquals(pages(gala, 0), gallery("Gala"));
		StubBackend.setPremium(me, 4000000000L);
		s = AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		assertEquals(pages(gala, 1), gallery("Gala"));
	}

	/** The pages of the user's six photos (the third uploaded twice). */
	static Map<String, Boolean> pages(int id, int premium) {
		// A TreeMap keys pages by URL, so the comparison with gallery() ignores page order. Each
		// URL ends with the version and "&" plus the premium flag. Only photos 5 and 6 are
		// blurred, and only for flag 0.
		Map<String, Boolean> m = new TreeMap<String, Boolean>();
		for (int n = 1; n <= 6; n++)
			m.put("http://media.example/profile_images/" + id + "_" + n + ".jpg?" + (n == 3 ? 2 : 1) + "&" + premium,
					premium == 0 && n > 4);
		return m;
	}

	/** Opens the profile's gallery from its main photo: each page's image URL and whether blurred. */
	Map<String, Boolean> gallery(String name) throws Exception {
		Activity p = profile(name);
		p.findViewById(R.id.profile_mainImage_IB).performClick();
		AppHost.waitFor(() -> true);
		ViewPager pager = (ViewPager) p.findViewById(R.id.galleryPager);
		Map<String, Boolean> pages = new TreeMap<String, Boolean>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// The pager keeps neighbouring pages as children, so every child is recorded at each
			// step. The map drops pages seen more than once.
			pager.setCurrentItem(i, false);
			AppHost.waitFor(() -> true);
			for (int c = 0; c < pager.getChildCount(); c++)
				pages.put((String) pager.getChildAt(c).findViewById(R.id.gestureImageView).getTag(Constants.TAG_URL),
						pager.getChildAt(c).findViewById(R.id.blurInfo).getVisibility() == View.VISIBLE);
		}
		return pages;
	}

	/** Random gallery counter, the 30 pages limit with its notice, the shown photo's profile before and after a swipe. */
	@Test
	public void randomGalleryCountsLimitsAndOpensProfile() throws Exception {
		AppHost.registered();
		for (int i = 0; i < 4; i++) {
			int id = AppHost.phoneAt("Pics" + i, 52.2300, 21.0122);
			// Four users with eight photos each give 32 seeded photos.
			for (int slot = 1; slot <= 8; slot++)
				AppHost.photo(id, slot);
		}
		open();
		assertTrue(shows("Pics3"));
		// Counts photos over every stored neighbour by removing the commas from each images list.
		// Each slot number from 1 to 8 is one digit, so the digits left equal the photos.
		Cursor c = P4MDb.getDB().getReadableDatabase().rawQuery("SELECT sum(length(replace(images, ',', ''))) FROM neigh", null);
		c.moveToFirst();
		int photos = c.getInt(0);
		c.close();
		menu(R.id.menuGaleria);
		ViewPager pager = (ViewPager) s.findViewById(R.id.randomGalleryPager);
		assertEquals("1 / " + photos, text(s, R.id.randomGalleryCounter));
		assertTrue(opensOwner(pager, 0));
		// The pager is capped at 30 pages while the counter below still shows the full total.
		assertEquals(30, pager.getAdapter().getCount());
		pager.setCurrentItem(29, false);
		assertEquals("30 / " + photos, text(s, R.id.randomGalleryCounter));
		assertTrue(notice(s, R.string.limit_galeria_random));
		assertTrue(opensOwner(pager, 29));
	}

	/** Taps "Pokaż profil": whether the profile started is that of the owner of the photo at the position. */
	boolean opensOwner(ViewPager pager, int position) {
		option(R.id.profile);
		Intent started = shadowOf(s).getNextStartedActivity();
		// Builds the page at the position to read its image URL. The regex requires the id in the
		// started profile's intent, so a missing or wrong profile fails.
		View page = (View) pager.getAdapter().instantiateItem(pager, position);
		return started != null && ((String) page.findViewById(R.id.gestureImageView).getTag(Constants.TAG_URL))
				.matches("http://gallery.example/profile_images/" + started.getIntExtra("profileId", 0) + "_[1-8].jpg\\?1");
	}
}
