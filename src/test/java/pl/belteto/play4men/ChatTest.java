/*
 * Tests chat between the registered user and a peer phone made on the stub backend, checking both
 * what the chat list shows and what the peer receives. A peer created with version "207" gets
 * messages over a relay socket that the test reads. A peer with "0" gets them from the backend
 * inbox through msgExchangeX.php. profile() reaches the peer through Starter's grid and chat()
 * opens the chat fragment. Later helpers read the inbox, relay lines and attachment URLs. Native
 * graphics mode gives real JPEG encoding, decoding and scaling, so the widths checked are true
 * pixel widths.
 */
package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.net.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.StubBackend;

import pl.belteto.play4men.profile.Chat;
import pl.belteto.play4men.profile.ImageAttach;
import pl.belteto.play4men.profile.ProfileController;

/** Chat with another profile: what the chat shows and what the other phone gets. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

	/**
	 * The device's own profile id, set in boot() and used as sender and in attachment paths.
	 */
	int me;
	/**
	 * The peer's relay socket, handed to AppHost.relay. close() closes it after every test, even
	 * when it was never connected.
	 */
	Socket socket = new Socket();

	@Before
	public void boot() throws Exception {
		AppHost.boot();
		me = AppHost.registered();
	}

	@After
	public void close() throws Exception {
		socket.close();
	}

	/** Starter, the neighbour's cell in the grid, his profile. */
	static ProfileController profile(String[] peer) throws Exception {
		Starter starter = AppHost.start();
		GridView grid = ((PullToRefreshGridView) starter.findViewById(R.id.listaGridView)).getRefreshableView();
		// the phone keeps reporting its position until the grid holds the neighbour
		assertTrue(AppHost.waitFor(() -> {
			// Reporting 52.2297, 21.0122 on every poll is also the position the location test
			// expects in its message.
			AppHost.locate(52.2297, 21.0122);
			return cell(grid, Long.parseLong(peer[0])) >= 0;
		}));
		// The cell is looked up again after the wait, because the grid may have been rebuilt in
		// the meantime.
		int at = cell(grid, Long.parseLong(peer[0]));
		grid.performItemClick(grid.getAdapter().getView(at, null, grid), at, 0);
		// The grid click starts ProfileController, and AppHost.follow returns it.
		return AppHost.follow();
	}

	/**
	 * Scans item ids for the peer's profile id and returns -1 when it is absent, which the wait in
	 * profile() treats as "not yet".
	 */
	static int cell(GridView grid, long pid) {
		for (int i = 0; i < grid.getCount(); i++)
			if (grid.getItemIdAtPosition(i) == pid)
				return i;
		return -1;
	}

	/** The profile's chat button; waits for the chat connection when the peer can use it. */
	static ListView chat(ProfileController pc) {
		pc.findViewById(R.id.profileButtonChat).performClick();
		// The chat counts as open once the fragment in profilefragmentframe is a Chat.
		assertTrue(AppHost.waitFor(() -> shown(pc) instanceof Chat));
		return (ListView) pc.findViewById(R.id.chatListView);
	}

	/** The app's chat connection is logged in. */
	static boolean connected() {
		// Each link is checked for null in order, so a missing helper or connection reads as not
		// connected instead of throwing.
		return ApiWrapper.xmppServiceHelper != null && ApiWrapper.xmppServiceHelper.mXmppConnection != null
				&& ApiWrapper.xmppServiceHelper.mXmppConnection.isAuthenticated();
	}

	static Fragment shown(ProfileController pc) {
		return pc.getSupportFragmentManager().findFragmentById(R.id.profilefragmentframe);
	}

	/** The messages the backend holds for a phone, fetched as that phone would. */
	static JSONArray inbox(String[] phone) throws Exception {
		// Posts the peer's profileId as jsonData, the way the peer's own fetch does, and returns
		// the reply's messages array.
		return new JSONObject(AppHost.post("msgExchangeX.php", "jsonData",
				new JSONObject().put("profileId", phone[0]).toString())).getJSONArray("messages");
	}

	/** The first message the backend holds for the peer. */
	static JSONObject firstInInbox(String[] peer) throws Exception {
		// A one-element array lets the lambda replace the JSONArray it holds. A failed fetch keeps
		// the last array and the poll goes on.
		JSONArray[] a = { new JSONArray() };
		assertTrue(AppHost.waitFor(() -> {
			try {
				a[0] = inbox(peer);
			} catch (Exception e) {
			}
			// Only the first message is returned.
			return a[0].length() > 0;
		}));
		return a[0].getJSONObject(0);
	}

	/** Types a text into the chat and sends it. */
	static void say(ProfileController pc, String text) {
		((TextView) pc.findViewById(R.id.chatEditText)).setText(text);
		pc.findViewById(R.id.chatSendButton).performClick();
	}

	/** The next chat message the peer's relay connection gets, as {from, type, content}. */
	static JSONObject relayed(BufferedReader in) throws Exception {
		// Waits until a line is ready, so readLine cannot block the test when nothing arrives.
		assertTrue(AppHost.waitFor(() -> {
			try {
				return in.ready();
			} catch (Exception e) {
				return false;
			}
		}));
		// A relay line has three space-separated words: a command, an id and a Base64 JSON body,
		// as in "MSG 42 <body>". The id becomes "from" in the returned object.
		String[] w = in.readLine().split(" ");
		// java.util.Base64 is fully qualified because android.util.Base64 is imported under the
		// same name.
		return new JSONObject(new String(java.util.Base64.getDecoder().decode(w[2]))).put("from", w[1]);
	}

	static String decoded(String base64) {
		// Message content is Base64 with the platform default charset, decoded with Android's
		// decoder.
		return new String(Base64.decode(base64, Base64.DEFAULT));
	}

	/** A typed text shows as sent at once and reaches a current peer over the relay. */
	@Test
	public void textGoesOverRelayToCurrentPeer() throws Exception {
		String[] peer = AppHost.phone("Adam", "207");
		// The peer's relay connection is opened before the profile, so the message has somewhere
		// to arrive.
		BufferedReader in = AppHost.relay(peer, socket);
		ProfileController pc = profile(peer);
		ListView list = chat(pc);
		// Waiting for the app's own connection before sending makes the send take the relay path.
		assertTrue(AppHost.waitFor(ChatTest::connected));
		say(pc, "czesc");
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list).contains("czesc")));
		JSONObject m = relayed(in);
		assertEquals(me + "", m.getString("from"));
		assertEquals(1, m.getInt("type"));
		assertEquals("czesc", decoded(m.getString("content")));
		// An empty inbox shows the text was not also stored for fetching over HTTP.
		assertEquals(0, inbox(peer).length());
	}

	/** To a peer on an old version the text goes through msgExchangeX.php. */
	@Test
	public void textGoesOverHttpToOldPeer() throws Exception {
		String[] peer = AppHost.phone("Bartek", "0");
		ProfileController pc = profile(peer);
		ListView list = chat(pc);
		say(pc, "hej");
		assertTrue(AppHost.waitFor(() -> AppHost.texts(list).contains("hej")));
		JSONObject m = firstInInbox(peer);
		// Over HTTP, "from" comes back as a number, while the relay gives it as a string.
		assertEquals(me, m.getInt("from"));
		assertEquals(1, m.getInt("type"));
		assertEquals("hej", decoded(m.getString("content")));
	}

	/** The only chat row shows a loaded image in my bubble. */
	static boolean imageShown(ListView list) {
		// Requires exactly one row, so a second message makes this false.
		return list.getChildCount() == 1
				&& ((ImageView) list.getChildAt(0).findViewById(R.id.rightMsgImage)).getDrawable() instanceof BitmapDrawable;
	}

	/** A picture as a gallery or a camera would hand it over. */
	static byte[] photo(int width, int height) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A solid-colour bitmap saved as JPEG at quality 90. Only its width and height matter to
		// the tests.
		b.eraseColor(Color.rgb(40, 90, 160));
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** Where the receiver looks for an attached image: attach/(me + peer) % 10/(me + peer) % 7/name. */
	String attachUrl(String[] peer, String name) {
		// For example, me 12 and peer 207 give sum 219, so the path is attach/9/2/name, since 219
		// % 10 = 9 and 219 % 7 = 2.
		int sum = me + Integer.parseInt(peer[0]);
		return "http://media.example/attach/" + sum % 10 + "/" + sum % 7 + "/" + name;
	}

	/** The width of the image the receiver gets from attach/. */
	int attachedWidth(String[] peer, String name) throws Exception {
		// Downloads the file the receiver would get and decodes its width.
		return width(new URL(attachUrl(peer, name)).openStream().readAllBytes());
	}

	static int width(byte[] image) {
		return BitmapFactory.decodeByteArray(image, 0, image.length).getWidth();
	}

	/** The dialog shown last, once there is one. */
	static Dialog dialog() {
		// Waits because the dialog may be shown from posted work, not during the click.
		assertTrue(AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null));
		return ShadowDialog.getLatestDialog();
	}

	/** The profile's emoticon button, emoticon 3: index 2 is sent, stored as type 5 and shown as ios_emot3. */
	@Test
	public void emoticonIsSentAndShown() throws Exception {
		String[] peer = AppHost.phone("Cezary", "0");
		ProfileController pc = profile(peer);
		pc.findViewById(R.id.profileButtonEmots).performClick();
		// Emoticon views are tagged with their number. Tag "3" is sent as content "2", one less.
		dialog().getWindow().getDecorView().findViewWithTag("3").performClick();
		// The peer's version is "0", so the emoticon goes over HTTP, and it leaves before the chat
		// is opened.
		JSONObject m = firstInInbox(peer);
		assertEquals(5, m.getInt("type"));
		assertEquals("2", decoded(m.getString("content")));
		ListView list = chat(pc);
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
		ImageView emot = list.getChildAt(0).findViewById(R.id.rightMsgImage);
		// getCreatedFromResId names the resource the drawable was made from.
		assertEquals(R.drawable.ios_emot3, shadowOf(emot.getDrawable()).getCreatedFromResId());
	}

	/** Text and emoticon across recreation: the restored emoticon dialog sends, profile and chat stay open; a row rebound to type 2 drops the emoticon. */
	@Test
	public void emoticonAfterRecreateAndReboundRow() throws Exception {
		String[] peer = AppHost.phone("Henryk", "0");
		profile(peer).findViewById(R.id.profileButtonEmots).performClick();
		// Recreating the dialog's owner stands in for the device turning while the emoticon dialog
		// is open.
		dialog().getOwnerActivity().recreate();
		// dialog() now returns the dialog restored with the new activity.
		Dialog d = dialog();
		d.getWindow().getDecorView().findViewWithTag("3").performClick();
		assertEquals(5, firstInInbox(peer).getInt("type"));
		// The restored dialog's owner is the new ProfileController.
		ProfileController pc = (ProfileController) d.getOwnerActivity();
		assertFalse(pc.isFinishing());
		ListView list = chat(pc);
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
		// Changes every stored message to type 2, so the next bind sees a type the emoticon image
		// does not belong to.
		P4MDb.getDB().getWritableDatabase().execSQL("UPDATE messages SET type = 2");
		((Chat) shown(pc)).onMessageBroadcastReceived(-10);
		// A non-null tag on the row marks that it has been bound again.
		assertTrue(AppHost.waitFor(() -> list.getChildAt(0).getTag() != null));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.rightMsgImage).getVisibility());
		// ShadowActivity keeps its ActivityController in a private field. Reflection reads it so
		// the test can follow the instance created by recreate, while pc stays the old object.
		Field f = ShadowActivity.class.getDeclaredField("controller");
		f.setAccessible(true);
		ActivityController<?> c = (ActivityController<?>) f.get(shadowOf(pc));
		pc.recreate();
		assertTrue(AppHost.waitFor(() -> c.get() != pc));
		// The new instance is not finishing, so the profile and chat stay open after recreation.
		assertFalse(c.get().isFinishing());
	}

	/** A gallery pick is scaled, uploaded, stored as type 6 and shown from attach/; the peer gets a working image. */
	@Test
	public void galleryImageIsSentAndShown() throws Exception {
		String[] peer = AppHost.phone("Dawid", "0");
		ProfileController pc = profile(peer);
		ListView list = chat(pc);
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The shadow content resolver returns this 2000 x 1500 JPEG when the picked URI is opened.
		shadowOf(pc.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo(2000, 1500)));
		shadowOf(pc).clickMenuItem(R.id.chatMenuAddFromGallery);
		// Hands back the gallery's result for the intent the menu item started.
		shadowOf(pc).receiveResult(shadowOf(pc).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
		assertTrue(AppHost.waitFor(() -> imageShown(list)));
		// The content of the type 6 row is the file name used in the attach path.
		Cursor c = P4MDb.getDB().getReadableDatabase().rawQuery("SELECT content FROM messages WHERE type = 6", null);
		assertTrue(c.moveToFirst());
		File shown = new AQuery(pc).getCachedFile(attachUrl(peer, c.getString(0)));
		c.close();
		// The image shown comes from AQuery's cache for the attach URL and is 1000 px wide, half
		// of the 2000 px pick.
		assertEquals(1000, width(Files.readAllBytes(shown.toPath())));
		JSONObject m = firstInInbox(peer);
		assertEquals(6, m.getInt("type"));
		// Over HTTP, the content is Base64 of the file name, so it is decoded before building the
		// URL.
		assertEquals(1000, attachedWidth(peer, decoded(m.getString("content"))));
	}

	/** The location item asks, Yes sends "lat,lon,accuracy" as type 3; its row opens the map with both markers and circles. */
	@Test
	public void locationIsSentAndOpensOnMap() throws Exception {
		String[] peer = AppHost.phone("Emil", "0");
		ProfileController pc = profile(peer);
		ListView list = chat(pc);
		shadowOf(pc).clickMenuItem(R.id.chatAddLocation);
		// The location item first asks with czy_wylac_geo, and only Yes sends.
		assertTrue(AppHost.texts(dialog().getWindow().getDecorView()).contains(pc.getString(R.string.czy_wylac_geo)));
		dialog().findViewById(R.id.yesNoDialogButtonYes).performClick();
		JSONObject m = firstInInbox(peer);
		assertEquals(3, m.getInt("type"));
		// The position matches the one profile() reported, followed by an accuracy value.
		assertEquals("52.2297,21.0122,5.0", decoded(m.getString("content")));
		assertTrue(AppHost.waitFor(() -> list.getChildCount() == 1));
		// Tapping the location row opens the map inside profilefragmentframe, and "showing" marks
		// that the map is up.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(pc.findViewById(R.id.profilefragmentframe)).contains("showing")));
		String map = AppHost.texts(pc.findViewById(R.id.profilefragmentframe));
		assertTrue(map, map.contains("marker Emil at 52.2297, 21.0122"));
		// Pieces after a split minus one counts occurrences when the text does not end with the
		// delimiter. There are two markers and two circles around the same point.
		assertEquals(2, map.split("\nmarker ").length - 1);
		assertEquals(2, map.split("circle at 52.2297, 21.0122, radius 5.0").length - 1);
	}

	/** A camera photo's row opens ImageAttach; saving needs premium (limit_zalaczniki), then it reaches MediaStore. */
	@Test
	public void attachmentOpensAndSavesForPremiumOnly() throws Exception {
		String[] peer = AppHost.phone("Filip", "207");
		BufferedReader in = AppHost.relay(peer, socket);
		ProfileController pc = profile(peer);
		ListView list = chat(pc);
		assertTrue(AppHost.waitFor(ChatTest::connected));
		shadowOf(pc).clickMenuItem(R.id.chatMenuAddFromCamera);
		Intent camera = shadowOf(pc).getNextStartedActivity();
		// The test writes the photo to the file the camera intent named as EXTRA_OUTPUT, then
		// returns RESULT_OK with no data, as a camera app does.
		Files.write(Paths.get(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), photo(800, 600));
		shadowOf(pc).receiveResult(camera, Activity.RESULT_OK, null);
		// Over the relay, the attachment name is used as it stands, while inbox content is decoded
		// first.
		JSONObject m = relayed(in);
		assertEquals(6, m.getInt("type"));
		// This 800 px photo arrives at 800 px, while the 2000 px gallery pick arrived at 1000 px.
		assertEquals(800, attachedWidth(peer, m.getString("content")));
		assertTrue(AppHost.waitFor(() -> imageShown(list)));
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(AppHost.waitFor(() -> shown(pc) instanceof ImageAttach));
		ImageView image = (ImageView) pc.findViewById(R.id.attachImageView);
		// Waits for the full 800 px bitmap, not just any drawable.
		assertTrue(AppHost.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 800));
		shadowOf(pc).clickMenuItem(R.id.save);
		// Without premium, saving shows limit_zalaczniki instead of writing to MediaStore.
		assertTrue(AppHost.shows(pc, R.string.limit_zalaczniki));

		StubBackend.setPremium(me, System.currentTimeMillis() / 1000 + 3600);
		// A fresh start lets the app learn of the premium set on the backend, and the wait covers
		// the round trip.
		AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		shadowOf(pc).clickMenuItem(R.id.save);
		assertTrue(AppHost.shows(pc, R.string.zdj_cie_zosta_o_zapisane_w_galerii));
		// The first insert the shadow resolver recorded went into the external images table.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				shadowOf(pc.getContentResolver()).getInsertStatements().get(0).getUri());
		// a restore with the attachment open shows it again
		pc.recreate();
		// Running the main looper lets the recreated activity restore the open attachment.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The profile's report button, a reason, OK: report.php gets reporter, reported and reason; report_success shows. */
	@Test
	public void reportReachesBackend() throws Exception {
		String[] peer = AppHost.phone("Grzegorz", "0");
		ProfileController pc = profile(peer);
		// The report button opens the text dialog whose input and OK button are used on the next
		// two lines.
		pc.findViewById(R.id.profileButtonReport).performClick();
		((TextView) dialog().findViewById(R.id.p4MDialogInput)).setText("spam");
		dialog().findViewById(R.id.p4mDialogButtonOK).performClick();
		assertTrue(AppHost.shows(pc, R.string.report_success));
		// StubBackend keeps received reports in a private field, read here through reflection on
		// the instance StubBackend.start() returns.
		Field reports = StubBackend.class.getDeclaredField("reports");
		reports.setAccessible(true);
		// Everything from ", date=" on is cut off, because the date changes per run. The expected
		// string therefore keeps only its opening brackets.
		assertEquals("[{profileId=" + me + ", repoId=" + peer[0] + ", comment=spam",
				reports.get(StubBackend.start()).toString().replaceAll(", date=.*", ""));
	}
}
