/*
 * Opens the settings activity from Starter's sliding menu under Robolectric. It checks each
 * settings row against the local database, shared preferences, AQuery's cache and the stub
 * backend. open() taps the menu entry and keeps the followed SettingsContainer in settings, which
 * row(), screen() and spins() then read, so open must come first. Server-side effects are seen
 * from another phone: fetched() posts to getUserX.php as that phone and reads one field of this
 * user's record.
 */
package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.androidquery.util.AQUtility;
import com.androidquery.util.Constants;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import pl.belteto.play4men.settings.SettingsContainer;
import pl.belteto.play4men.settings.SettingsGallery;
import pl.belteto.play4men.settings.SettingsGoogle;
import pl.belteto.play4men.settings.SettingsProfile;
import pl.belteto.play4men.settings.SettingsSelector;

/** The settings screens, opened from Starter's sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	SettingsContainer settings;

	@Before
	public void boot() throws Exception {
		AppHost.boot();
	}

	void open(Starter starter) throws Exception {
		AppHost.menu(starter, R.id.menuUstawienia);
		settings = AppHost.follow();
	}

	Object screen() {
		return settings.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame);
	}

	/** Taps the list's row at the position; returns the dialog shown last. */
	static Dialog tap(ListView lv, int position) {
		// Performs the click on a freshly made row view. ShadowDialog.getLatestDialog keeps
		// returning the previous dialog when the tap opens none.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, 0);
		AppHost.waitFor(() -> true);
		return ShadowDialog.getLatestDialog();
	}

	Dialog row(int position) {
		return tap((ListView) settings.findViewById(R.id.settingsSelectorLV), position);
	}

	static void press(Dialog d, int button) {
		d.findViewById(button).performClick();
		AppHost.waitFor(() -> true);
	}

	static long count(String sql) {
		return DatabaseUtils.longForQuery(P4MDb.getDB().getReadableDatabase(), sql, null);
	}

	/** Another phone fetches this one: its field as the backend gives it. */
	static String fetched(int other, String key) throws Exception {
		// The request carries the other phone's id as profileId and this phone's as userId.
		// optString gives "" for an absent key.
		return new JSONObject(AppHost.post("getUserX.php", "jsonData", new JSONObject().put("profileId", other)
				.put("userId", UserData.getInstance().profileId).toString())).optString(key);
	}

	/** Waits until another phone's fetch of this one gives the value under the key. */
	static boolean fetches(int other, String key, String value) {
		return AppHost.waitFor(() -> {
			try {
				// A failed request counts as "not yet", so polling goes on until waitFor gives up.
				return fetched(other, key).equals(value);
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Another phone sends this one a text message over HTTP. */
	static void message(int from, int to, String text) throws Exception {
		// The text goes out base64-encoded from the platform's default bytes.
		AppHost.post("msgExchangeX.php", "sendpckg", new JSONObject().put("fromId", from).put("toId", to).put("type", 1).toString(),
				"messageStr", Base64.getEncoder().encodeToString(text.getBytes()));
	}

	/** Separators and rows as the adapter lists them; each row opens its screen or its Yes/No question. */
	@Test
	public void settingsMenuRows() throws Exception {
		open(AppHost.launch());
		// Each 0 closes a row, so the list has ten rows: separators at 0, 4 and 8, screens at 1 to
		// 3, questions at 5, 7 and 9, and the cache row at 6.
		int[] texts = { R.string.profil, 0, R.string.profil, R.string.ustawienia_szczegolowe_profilu, 0, R.string.galeria,
				R.string.dodawanie_usuwanie_zdjec, 0, R.string.odzyskiwanie_profilu_tytul, R.string.ustawienia_odzyskiwanie_info, 0,
				R.string.pamiec, 0, R.string.usu_wiadomo_, R.string.usu_wiadomo_, 0, R.string.pami_podr_czna, R.string.usuniecie_cache, 0,
				R.string.lista, R.string.lista_synchro, 0, R.string.inne, 0, R.string.usuni_cie_profilu, R.string.usuniecie_profilu_z_serwera, 0 };
		StringBuilder expected = new StringBuilder();
		for (int text : texts)
			expected.append(text == 0 ? "|" : settings.getString(text) + "\n");
		ListView lv = (ListView) settings.findViewById(R.id.settingsSelectorLV);
		assertEquals(expected.toString(), AppHost.rows(lv));
		for (int separator : new int[] { 0, 4, 8 })
			assertTrue(lv.getAdapter().getView(separator, null, lv).findViewById(R.id.menuSeparatorText) != null);

		Class<?>[] screens = { SettingsProfile.class, SettingsGallery.class, SettingsGoogle.class };
		for (int i = 0; i < screens.length; i++) {
			row(i + 1);
			assertEquals(screens[i], screen().getClass());
			// Back must return to the selector before the next row is tapped.
			settings.onBackPressed();
			AppHost.waitFor(() -> true);
			assertTrue(screen() instanceof SettingsSelector);
		}
		// Pairs of row position and the question that row must ask; No dismisses each one without
		// acting.
		int[] questions = { 5, R.string.usun_wsz_wiad, 7, R.string.lista_synchro_info, 9, R.string.napewno_usunac_profil };
		for (int i = 0; i < questions.length; i += 2) {
			Dialog d = row(questions[i]);
			assertEquals(settings.getString(questions[i + 1]) + "\n", AppHost.texts(d.findViewById(R.id.yesNoDialogInfo)));
			press(d, R.id.yesNoDialogButtonNo);
		}
	}

	/** Taps the profile value with the tag; returns its dialog. */
	static Dialog edit(SettingsProfile sp, String tag) {
		// Profile values are found by view tag, "0" to "7" in screen order.
		sp.getView().findViewWithTag(tag).performClick();
		AppHost.waitFor(() -> true);
		return ShadowDialog.getLatestDialog();
	}

	static void type(SettingsProfile sp, String tag, String text) {
		Dialog d = edit(sp, tag);
		((EditText) d.findViewById(R.id.settingsDialogInput)).setText(text);
		press(d, R.id.settingsDialogButtonOK);
	}

	static void choose(SettingsProfile sp, String tag, int... positions) {
		Dialog d = edit(sp, tag);
		for (int p : positions)
			tap((ListView) d.findViewById(R.id.settingDialogLV), p);
		press(d, R.id.settingsDialogButtonOK);
	}

	/** The profile's values as the screen shows them, each ended by "|". */
	static String values(SettingsProfile sp) {
		String shown = "";
		for (int id : new int[] { R.id.pd_profileName, R.id.pd_measure, R.id.pd_age, R.id.pd_height, R.id.pd_weight, R.id.pd_status,
				R.id.pd_role, R.id.pd_lookingfor, R.id.profileHeadline, R.id.profile_aboutme })
			shown += ((TextView) sp.getView().findViewById(id)).getText() + "|";
		return shown;
	}

	/** The eight options edit the profile as shown; leaving posts the update, which another phone then fetches. */
	@Test
	public void editProfile() throws Exception {
		int other = AppHost.phoneAt("Olek", 52.23, 21.0);
		open(AppHost.launch());
		row(1);
		SettingsProfile sp = (SettingsProfile) screen();
		assertEquals("|kg / km|ukryte|ukryte|ukryte|nie podano|nie podano|nie ustawiono|||", values(sp));

		type(sp, "0", "Marek");
		// Option 1, position 1 switches the measures shown on the screen to "mile / funty".
		choose(sp, "1", 1);
		Dialog www = edit(sp, "2");
		((AbstractWheel) www.findViewById(R.id.settingsDialogSpinAge)).setCurrentItem(14);
		((AbstractWheel) www.findViewById(R.id.settingsDialogSpinHeight)).setCurrentItem(31);
		((AbstractWheel) www.findViewById(R.id.settingsDialogSpinWeight)).setCurrentItem(31);
		press(www, R.id.settingsDialogButtonOK);
		choose(sp, "3", 2);
		choose(sp, "4", 1);
		choose(sp, "5", 1, 3);
		type(sp, "6", "Out for a walk");
		type(sp, "7", "I like hiking");
		assertEquals("Marek|mile / funty|30|5'10|176|w związku|aktywny|przyjaźń związek |Out for a walk|I like hiking|", values(sp));

		// Leaving the profile screen is what posts the update.
		settings.onBackPressed();
		assertTrue(AppHost.shows(settings, R.string.profil_zostal_zaktualizowany));
		assertTrue(fetches(other, "profileName", "Marek"));
		String me = "";
		for (String key : new String[] { "age", "height", "weight", "status", "role", "lookingFor", "headline", "aboutMe" })
			me += fetched(other, key) + "|";
		// lookingFor comes back as array text: positions 1 and 3 give "[1, 3]".
		assertEquals("30|180|80|2|1|[1, 3]|Out for a walk|I like hiking|", me);
	}

	/** Taps a slot's photo, chooses the gallery in its QuickAction, and the gallery returns a photo. */
	void pick(ListView lv, int slot) throws Exception {
		lv.getAdapter().getView(slot - 1, null, lv).findViewById(R.id.settingsGalleryItemImage).performClick();
		View actions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(" " + settings.getString(R.string.galeria) + " \n " + settings.getString(R.string.aparat) + " \n", AppHost.texts(actions));
		((ViewGroup) actions).getChildAt(0).performClick();
		File photo = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// A real 64×64 PNG, so the upload has image bytes to send.
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The result answers the intent the gallery entry started and carries the file's URI.
		shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
	}

	/** Photos picked into slots are uploaded and shown; "main" makes one the profile's thumbnail; "delete" removes it. */
	@Test
	public void ownPhotos() throws Exception {
		int other = AppHost.phoneAt("Olek", 52.23, 21.0);
		open(AppHost.launch());
		row(2);
		ListView lv = (ListView) settings.findViewById(R.id.settingsGalleryLV);
		int me = UserData.getInstance().profileId;
		pick(lv, 1);
		assertTrue(fetches(other, "images", "1"));
		assertTrue(AppHost.shows(settings, R.string.wyslano_fotke));
		pick(lv, 2);
		assertTrue(fetches(other, "images", "1,2"));
		View second = lv.getAdapter().getView(1, null, lv);
		assertTrue(((String) second.findViewById(R.id.settingsGalleryItemImage).getTag(Constants.TAG_URL)).startsWith("http://media.example/profile_thumbs/" + me + "_2.jpg?"));
		// The first photo stays the main one until another is chosen.
		assertEquals(me + "_1.jpg?1", fetched(other, "milink"));

		second.findViewById(R.id.settingsGalleryItemMainImageButton).performClick();
		assertTrue(fetches(other, "milink", me + "_2.jpg?1"));
		// The main slot's image has a lightOrange background.
		assertEquals(settings.getResources().getColor(R.color.lightOrange),
				((ColorDrawable) lv.getAdapter().getView(1, null, lv).findViewById(R.id.settingsGalleryItemImage).getBackground()).getColor());
		second.findViewById(R.id.settingsGalleryItemRemoveImageButton).performClick();
		assertTrue(fetches(other, "images", "1"));
		// The second photo was the main one; once it is deleted the main image goes back to photo
		// 1.
		assertEquals(me + "_1.jpg?1", fetched(other, "milink"));

		// the network fails during an upload: an error is shown and the slot stays empty
		ServerSocket broken = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				for (;;)
					broken.accept().close();
			} catch (IOException e) {
			}
		}).start();
		ProxySelector direct = ProxySelector.getDefault();
		// Every request now goes through a proxy at that socket, so each one meets a closed
		// connection.
		ProxySelector.setDefault(ProxySelector.of((InetSocketAddress) broken.getLocalSocketAddress()));
		try {
			pick(lv, 3);
			assertTrue(AppHost.waitFor(() -> !UserData.getInstance().images.contains(3)));
		} finally {
			// Runs even if the assertion fails, so later requests go direct again.
			ProxySelector.setDefault(direct);
			broken.close();
		}
		assertTrue(AppHost.shows(settings, R.string.blad_komunikacji));
	}

	/** Own photos saved with no "looking for" chosen are read back when the app starts again, and the gallery shows them. */
	@Test
	public void ownPhotosKeptWithoutLookingFor() throws Exception {
		AppHost.registered();
		// Written before the start, so the app reads the photo list from preferences and not from
		// a fresh registration.
		RuntimeEnvironment.getApplication().getSharedPreferences("P4Muser", 0).edit().putString("images", "[1, 3]").commit();
		open(AppHost.startLocated());
		row(2);
		ListView lv = (ListView) settings.findViewById(R.id.settingsGalleryLV);
		String shown = "";
		for (int p = 0; p < lv.getAdapter().getCount(); p++)
			shown += lv.getAdapter().getView(p, null, lv).findViewById(R.id.settingsGalleryItemImage).getTag(Constants.TAG_URL) != null ? p + 1 : "";
		assertEquals("13", shown);
	}

	/** "Delete all messages": No keeps the stored messages, Yes empties the table. */
	@Test
	public void deleteAllMessages() throws Exception {
		message(AppHost.phoneAt("Piotr", 52.23, 21.0), AppHost.registered(), "Hi there");
		open(AppHost.startLocated());
		assertTrue(AppHost.waitFor(() -> count("SELECT count(*) FROM messages") == 1));
		press(row(5), R.id.yesNoDialogButtonNo);
		assertEquals(1, count("SELECT count(*) FROM messages"));
		press(row(5), R.id.yesNoDialogButtonYes);
		assertEquals(0, count("SELECT count(*) FROM messages"));
	}

	/** "Clear cache" empties AQuery's file cache. */
	@Test
	public void clearCache() throws Exception {
		open(AppHost.launch());
		File cached = new File(AQUtility.getCacheDir(settings), "cached-image");
		try (FileOutputStream out = new FileOutputStream(cached)) {
			// 2048 zero bytes, just so a file exists to be removed.
			out.write(new byte[2048]);
		}
		row(6);
		assertTrue(AppHost.waitFor(() -> !cached.exists()));
	}

	/** The action bar's progress spinner is shown. */
	boolean spins() {
		// The platform's progress_circular id is looked up by name in the window's decor view.
		return settings.getWindow().getDecorView().findViewById(settings.getResources().getIdentifier("progress_circular", "id", "android"))
				.getVisibility() == View.VISIBLE;
	}

	/** Resync empties the neighbours, fetches back the users of stored conversations, says so, and the grid reloads. */
	@Test
	public void resyncList() throws Exception {
		int sender = AppHost.phoneAt("Rafal", 52.23, 21.0);
		AppHost.phoneAt("Szymon", 52.231, 21.001);
		message(sender, AppHost.registered(), "Hello");
		Starter starter = AppHost.startLocated();
		GridView grid = ((PullToRefreshGridView) starter.findViewById(R.id.listaGridView)).getRefreshableView();
		assertTrue(AppHost.waitFor(() -> count("SELECT count(*) FROM messages") == 1 && AppHost.rows(grid).contains("Szymon")));
		AppHost.starter.pause().resume(); // the screen goes off and on: the grid takes the first fix's reload
		open(starter);
		// Starter stays paused through the resync; the grid shows the new list only after the
		// resume below.
		AppHost.starter.pause();
		row(7).findViewById(R.id.yesNoDialogButtonYes).performClick();
		assertTrue(spins());
		assertTrue(AppHost.shows(settings, R.string.lista_synchro_ok));
		assertFalse(spins());
		// Only the conversation partner is left among the neighbours: one row, with the sender's
		// pid.
		assertEquals(sender, count("SELECT max(pid) FROM neigh"));
		assertEquals(1, count("SELECT count(*) FROM neigh"));
		AppHost.starter.resume();
		assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 1));
		assertTrue(AppHost.rows(grid).contains("Rafal"));
	}
}
