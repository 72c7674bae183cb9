package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

import backend.StubBackend;

/** The neighbours grid and its lists, filter, refresh and limits, the sliding menu and the ad banner. */
@RunWith(RobolectricTestRunner.class)
public class NeighboursTest {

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
	}

	/** Whether the notice shows; croutons queue by the clock, so the clock goes on while waiting. */
	static boolean notice(Activity a, int text) {
		return AppHost.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return AppHost.texts(a.getWindow().getDecorView()).contains(a.getString(text));
		});
	}

	static long hourLater() {
		return System.currentTimeMillis() / 1000 + 3600;
	}

	/** The backend last saw the phone minutes ago (no request can age a user). */
	static void seen(int id, int minutes) throws Exception {
		Field users = StubBackend.class.getDeclaredField("users");
		users.setAccessible(true);
		Object u = ((Map<?, ?>) users.get(StubBackend.start())).get(id);
		Field f = u.getClass().getDeclaredField("lastOnline");
		f.setAccessible(true);
		f.setLong(u, System.currentTimeMillis() / 1000 - minutes * 60);
	}

	static void visit(int visitor, int visited) throws Exception {
		AppHost.http(ApiWrapper.URL_VISITS, "profileId", visitor, "visitedPids", "[" + visited + "]");
	}

	/** J6: nearby users nearest first with distance and online colour; the strip shows the top profiles and opens one. */
	@Test
	public void gridShowsNeighboursNearestFirstAndTopStrip() throws Exception {
		AppHost.signIn();
		int far = AppHost.phone("Far", 52.30, 21.0122);
		int near = AppHost.phone("Near", 52.2300, 21.0122);
		AppHost.photo(near, 1);
		seen(far, 30);
		StubBackend.setPremium(far, hourLater());
		open();
		assertTrue(shows("Far|7 km|"));
		String rows = rows();
		assertTrue(rows.indexOf("Near|33 m|") < rows.indexOf("Far|7 km|"));
		View cell = grid().getAdapter().getView(AppHost.rowOf(grid(), "Near"), null, grid());
		assertEquals(0xff52ff52, ((TextView) cell.findViewById(R.id.listUserName)).getCurrentTextColor());
		assertEquals("http://thumbs.example/profile_thumbs/" + near + "_1.jpg?1",
				cell.findViewById(R.id.listUserImage).getTag(Constants.TAG_URL));
		cell = grid().getAdapter().getView(AppHost.rowOf(grid(), "Far"), null, grid());
		assertEquals(0xffccffcc, ((TextView) cell.findViewById(R.id.listUserName)).getCurrentTextColor());

		Gallery strip = (Gallery) s.findViewById(R.id.topProfileFrame);
		assertTrue(AppHost.waitFor(() -> strip.getCount() > 1));
		View top = strip.getAdapter().getView(0, null, strip);
		assertEquals(far, top.getTag());
		View second = strip.getAdapter().getView(1, null, strip);
		assertEquals("http://app-backend.example/profile_thumbs/" + near + "_1.jpg?1",
				second.findViewById(R.id.top_profile_image).getTag(Constants.TAG_URL));
		strip.performItemClick(top, 0, 0);
		assertEquals(far, shadowOf(s).getNextStartedActivity().getIntExtra("profileId", 0));
	}

	/** J7: favourites, online, random and visitors lists through the sliding menu. */
	@Test
	public void menuListsFavouritesOnlineRandomAndVisitors() throws Exception {
		int me = AppHost.signIn();
		int fav = AppHost.phone("Fav", 52.2300, 21.0122);
		int old = AppHost.phone("Old", 52.2310, 21.0122);
		seen(old, 30);
		AppHost.http(ApiWrapper.URL_FRIENDS, "profileId", me, "action", "add", "favId", fav);
		visit(fav, me);
		Thread.sleep(1100);
		visit(old, me);
		open();
		assertTrue(shows("Old"));
		menu(R.id.menuUlubione);
		assertTrue(AppHost.waitFor(() -> rows().equals("Fav|33 m|\n")));
		assertFalse(s.getSlidingMenu().isMenuShowing());
		assertEquals(s.getString(R.string.ulubione), s.sTitle.getText().toString());
		menu(R.id.menuOnline);
		assertTrue(AppHost.waitFor(() -> rows().contains("Fav") && !rows().contains("Old")));
		AppHost.phone("Late", 52.2320, 21.0122);
		menu(R.id.menuLosowe);
		assertTrue(shows("Late"));
		assertEquals(s.getString(R.string.losowe), s.sTitle.getText().toString());
		menu(R.id.menuGoscie);
		assertTrue(AppHost.waitFor(() -> s.sTitle.getText().toString().equals(s.getString(R.string.goscie))));
		assertTrue(AppHost.waitFor(() -> rows().matches("Old\\|[^|]+\\|145 m\\|\nFav\\|[^|]+\\|33 m\\|\n")));
	}

	/** J8: the list's menu item hides users without photos, swaps its icon, and the choice survives a restart. */
	@Test
	public void photosOnlyFilterTogglesAndSurvivesRestart() throws Exception {
		AppHost.signIn();
		AppHost.photo(AppHost.phone("Pic", 52.2300, 21.0122), 1);
		AppHost.phone("Bare", 52.2300, 21.0122);
		open();
		assertTrue(shows("Bare"));
		MenuItem item = filter();
		assertEquals(R.drawable.icon_zdjecia_open, shadowOf(item.getIcon()).getCreatedFromResId());
		assertTrue(AppHost.waitFor(() -> !rows().contains("Bare")));
		assertTrue(rows().contains("Pic"));

		s = AppHost.start();
		assertTrue(shows("Pic"));
		assertFalse(rows().contains("Bare"));
		item = filter();
		assertEquals(R.drawable.icon_zdjecia_close, shadowOf(item.getIcon()).getCreatedFromResId());
		assertTrue(shows("Bare"));
	}

	/** Taps the list's "photos only" item in the activity's options menu. */
	MenuItem filter() {
		RoboMenu m = new RoboMenu(s);
		s.onCreatePanelMenu(0, m);
		s.onMenuItemSelected(0, m.findItem(R.id.showImageOnly));
		return m.findItem(R.id.showImageOnly);
	}

	/** J9: pulling the grid down locates the device again; the new position gives new distances. */
	@Test
	public void pullToRefreshLocatesAndUpdatesDistances() throws Exception {
		AppHost.signIn();
		AppHost.phone("Pull", 52.2300, 21.0122);
		open();
		assertTrue(shows("Pull|33 m|"));
		PullToRefreshGridView ptr = (PullToRefreshGridView) s.findViewById(R.id.listaGridView);
		// the pull as the view's touch handlers get it: intercepted once the finger moves down
		ptr.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		ptr.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 40, 0));
		for (int y : new int[] { 100, 600 })
			ptr.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
		ptr.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 600, 0));
		assertTrue(ptr.isRefreshing());
		AppHost.fix(52.2400, 21.0122);
		assertTrue(shows("Pull|1.1 km|"));
		assertFalse(ptr.isRefreshing());
	}

	/** Scrolls the grid to its end with a fling, as a user would. */
	void scrollToEnd() {
		grid().setSelection(grid().getCount() - 1);
		AppHost.waitFor(() -> grid().getLastVisiblePosition() == grid().getCount() - 1);
		grid().fling(100);
	}

	/** J10: non-premium caps (92 users, 17 visitors, 8 favourites) with their notices; premium has none. */
	@Test
	public void nonPremiumLimitsAndPremiumWithout() throws Exception {
		int me = AppHost.signIn();
		int[] bulk = new int[95];
		for (int i = 0; i < bulk.length; i++) {
			bulk[i] = AppHost.phone("Bulk" + i, 10, 10 + i / 1000.0);
			if (i >= 8 && i < 26)
				visit(bulk[i], me);
			if (i < 8)
				AppHost.http(ApiWrapper.URL_FRIENDS, "profileId", me, "action", "add", "favId", bulk[i]);
		}
		open();
		assertTrue(AppHost.waitFor(() -> grid().getCount() == 92));
		scrollToEnd();
		assertTrue(notice(s, R.string.limit_sasiedzi));
		menu(R.id.menuGoscie);
		assertTrue(AppHost.waitFor(() -> grid().getCount() == 17));
		scrollToEnd();
		assertTrue(notice(s, R.string.limit_wizyty));
		Activity profile = firstProfile();
		profile.findViewById(R.id.profileButtonFriend).performClick();
		assertTrue(notice(profile, R.string.limit_fav));
		assertEquals(8, UserData.getInstance().friends.size());

		StubBackend.setPremium(me, hourLater());
		s = AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		menu(R.id.menuWszyscy);
		assertTrue(AppHost.waitFor(() -> grid().getCount() >= 95));
		menu(R.id.menuGoscie);
		assertTrue(AppHost.waitFor(() -> grid().getCount() == 18));
		firstProfile().findViewById(R.id.profileButtonFriend).performClick();
		assertEquals(9, UserData.getInstance().friends.size());
	}

	/** Taps the grid's first cell and follows to the profile it opens. */
	<T extends Activity> T firstProfile() throws Exception {
		grid().performItemClick(grid().getAdapter().getView(0, null, grid()), 0, 0);
		return AppHost.follow();
	}

	/** J36: the ad placeholder shows under the list for a non-premium user only. */
	@Test
	public void adBannerForNonPremiumOnly() throws Exception {
		int me = AppHost.signIn();
		open();
		assertTrue(AppHost.waitFor(() -> AppHost.texts(s.findViewById(R.id.StarterAdMobFrame)).equals("ad\n")));
		StubBackend.setPremium(me, hourLater());
		AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		s = AppHost.start();
		long later = System.currentTimeMillis() + 1500;
		AppHost.waitFor(() -> System.currentTimeMillis() > later);
		assertEquals("", AppHost.texts(s.findViewById(R.id.StarterAdMobFrame)));
	}

	/** J38: home and the menu key open and close the menu; each entry shows its screen and title; the messages entry shows the unread count. */
	@Test
	public void slidingMenuNavigatesAndShowsUnreadBadge() throws Exception {
		int me = AppHost.signIn();
		int writer = AppHost.phone("Writer", 52.2300, 21.0122);
		AppHost.http(ApiWrapper.URL_MSG, "sendpckg", "{\"toId\":" + me + ",\"fromId\":" + writer + ",\"type\":1}",
				"messageStr", "aGk=");
		open();
		assertTrue(AppHost.waitFor(() -> ApiWrapper.unreadMessages == 1));
		shadowOf(s).clickMenuItem(android.R.id.home);
		assertTrue(s.getSlidingMenu().isMenuShowing());
		P4MMenu menu = (P4MMenu) s.getSupportFragmentManager().findFragmentById(R.id.menu_frame);
		assertEquals("1\n", AppHost.texts(menu.badge));
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(s.getSlidingMenu().isMenuShowing());

		int[] entries = { R.id.menuWiadomosci, R.id.menuHydepark, R.id.menuLokale, R.id.menuGaleria, R.id.menuPremium,
				R.id.menuAbout, R.id.menuWszyscy };
		Class<?>[] screens = { MessageList.class, Hydepark.class, LokaleList.class, RandomGallery.class, Premium.class,
				About.class, NeighboursList.class };
		int[] titles = { R.string.wiadomosci, R.string.hydepark, R.string.places, R.string.galeria, R.string.premium, 0,
				R.string.wszyscy };
		for (int i = 0; i < entries.length; i++) {
			menu(entries[i]);
			AppHost.waitFor(() -> true);
			assertEquals(screens[i], s.getSupportFragmentManager().findFragmentById(R.id.content_frame).getClass());
			assertEquals(titles[i] == 0 ? "" : s.getString(titles[i]), s.sTitle.getText().toString());
			assertFalse(s.getSlidingMenu().isMenuShowing());
		}
		menu(R.id.menuUstawienia);
		assertEquals(pl.belteto.play4men.settings.SettingsContainer.class.getName(),
				shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}
}
