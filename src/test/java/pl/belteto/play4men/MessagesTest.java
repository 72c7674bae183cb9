/*
 * Tests messages arriving for the registered user: fetched from the backend at Starter's start,
 * arriving live over the relay, an admin rejection of type 4, removal of old rows depending on
 * premium, and requests that fail. send() stores a message for me on the backend as another phone.
 * relay() writes a line on socket, so AppHost.relay must have logged a phone in on that socket
 * first. count() runs a one-number query on the local database. The socket belongs to one test and
 * is closed after it; a test that switches phones closes it and opens a new one.
 */
package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.Socket;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.StubBackend;
import pl.belteto.play4men.profile.ProfileController;

/** Receiving messages and clearing old ones. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * The registered user's profile id, the recipient of every message sent here.
	 */
	int me;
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

	/** Another phone leaves a message on the backend (msgExchangeX.php). */
	void send(String[] from, int type, String content) throws Exception {
		// sendpckg addresses the message from the phone's id to me. messageStr carries the
		// content, which callers pass already Base64-encoded for text.
		AppHost.post("msgExchangeX.php", "sendpckg", new JSONObject().put("toId", me).put("fromId", from[0])
				.put("type", type).toString(), "messageStr", content);
	}

	/** The phone logged in on the relay socket sends me a text, as the app's chat service would. */
	void relay(String text) throws Exception {
		// The JSON body is type 1 text, time in seconds and Base64 content. The whole body is then
		// Base64-encoded again into a "MSG <id> <body>" line ended by a newline.
		String body = new JSONObject().put("type", 1).put("time", System.currentTimeMillis() / 1000)
				.put("content", base64(text)).toString();
		socket.getOutputStream().write(("MSG " + me + " " + java.util.Base64.getEncoder().encodeToString(body.getBytes()) + "\n").getBytes());
	}

	static String base64(String text) {
		return Base64.encodeToString(text.getBytes(), Base64.DEFAULT);
	}

	static int count(String sql) {
		// The query must return at least one row, as count(*) always does, because the result of
		// moveToFirst is not checked.
		Cursor c = P4MDb.getDB().getReadableDatabase().rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** A waiting message is fetched on Starter's resume; badges, the message list's sections, the profile, read. */
	@Test
	public void waitingMessageIsFetchedListedAndRead() throws Exception {
		String[] adam = AppHost.phone("Adam", "0");
		// The message waits on the backend before Starter starts, so only the fetch on start can
		// bring it in.
		send(adam, 1, base64("hej"));
		Starter starter = AppHost.start();
		// The action bar's custom view shows the unread count, here "1".
		assertTrue(AppHost.waitFor(() -> AppHost.texts(starter.getSupportActionBar().getCustomView()).contains("1\n")));
		// The home item opens the sliding menu, whose Wiadomosci entry also shows the count.
		shadowOf(starter).clickMenuItem(android.R.id.home);
		View menu = starter.findViewById(R.id.menu_frame);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(menu).contains("1\n")));
		menu.findViewById(R.id.menuWiadomosci).performClick();
		// Three children: the new-messages header, the one message row, and the older-messages
		// header.
		assertTrue(AppHost.waitFor(() -> starter.findViewById(R.id.messageLV) != null
				&& ((ListView) starter.findViewById(R.id.messageLV)).getChildCount() == 3));
		ListView list = (ListView) starter.findViewById(R.id.messageLV);
		assertTrue(AppHost.texts(list).matches("(?s)Nowe wiadomości\nAdam\n.*hej\nStarsze\n"));
		// Child 1 is the message row between the two headers.
		list.performItemClick(list.getChildAt(1), 1, 0);
		ProfileController pc = AppHost.follow();
		assertEquals("Adam", AppHost.texts(pc.getSupportActionBar().getCustomView()).trim());
		ListView chat = ChatTest.chat(pc);
		assertTrue(AppHost.waitFor(() -> AppHost.texts(chat).contains("hej")));
		// Reading the chat brings the unread count back to 0, and the menu badge disappears with
		// it.
		assertTrue(AppHost.waitFor(() -> ApiWrapper.unreadMessages == 0));
		shadowOf(starter).clickMenuItem(android.R.id.home);
		assertFalse(AppHost.texts(menu).contains("1\n"));
	}

	/** Live over the relay: an open chat reloads with the message; an unknown sender is fetched (getUserX.php) and stored. */
	@Test
	public void liveMessageReachesOpenChat() throws Exception {
		// Adam's version "207" allows the relay, while the stranger's null version does not.
		String[] adam = AppHost.phone("Adam", "207");
		String[] stranger = AppHost.phone("Obcy", null);
		ListView chat = ChatTest.chat(ChatTest.profile(adam));
		assertTrue(AppHost.waitFor(ChatTest::connected));
		// The stranger logs in on the relay socket, so the next relay() line comes from a sender
		// the device has not stored yet.
		AppHost.relay(stranger, socket);
		relay("z daleka");
		// The message is stored unread, and the sender's name is fetched and stored in neigh.
		assertTrue(AppHost.waitFor(() -> count("SELECT count(*) FROM messages WHERE unread = 1") == 1));
		assertEquals(1, count("SELECT count(*) FROM neigh WHERE name = 'Obcy' AND pid = " + stranger[0]));
		// The socket is swapped for one on which Adam is logged in.
		socket.close();
		socket = new Socket();
		AppHost.relay(adam, socket);
		relay("siema");
		assertTrue(AppHost.waitFor(() -> AppHost.texts(chat).contains("siema")));
		// The open chat shows only Adam's message; the stranger's stays out of it.
		assertFalse(AppHost.texts(chat).contains("z daleka"));
	}

	/** A type 4 message (photo rejected) drops that photo from the profile and tells the user. */
	@Test
	public void rejectedPhotoIsRemoved() throws Exception {
		// The P4Muser preferences start the user with photos 1 and 2.
		RuntimeEnvironment.getApplication().getSharedPreferences("P4Muser", 0).edit()
				.putString("images", "[1, 2]").commit();
		String[] admin = AppHost.phone("Admin", null);
		// The type 4 content names the rejected photo, here "2".
		send(admin, 4, "2");
		Starter starter = AppHost.start();
		assertTrue(AppHost.shows(starter, R.string.zdjecie_odrzucone));
		assertEquals("[1]", UserData.getInstance().images.toString());
		// The rejection is not kept as a message.
		assertEquals(0, count("SELECT count(*) FROM messages"));
	}

	/** Waits until no "clean messages" thread runs. */
	static boolean cleaned() {
		// Looks through every live thread for that name and is true once none has it.
		return Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("clean messages"));
	}

	/** At Starter's start a non-premium user's messages older than 30 days are deleted; a premium user's stay. */
	@Test
	public void oldMessagesClearedForNonPremiumOnly() throws Exception {
		long now = System.currentTimeMillis() / 1000;
		// Rows 31 and 29 days old, at 86400 s per day, on either side of the 30-day limit.
		for (long arrived : new long[] { now - 31 * 86400, now - 29 * 86400 }) {
			ContentValues cv = new ContentValues();
			cv.put("nid", 555);
			cv.put("arrived", arrived);
			cv.put("type", 1);
			cv.put("content", "stara");
			cv.put("iamsender", false);
			cv.put("unread", false);
			P4MDb.getDB().getWritableDatabase().insert("messages", null, cv);
		}
		AppHost.start();
		assertTrue(AppHost.waitFor(MessagesTest::cleaned));
		// Only the 29-day row remains after the start.
		assertEquals(1, count("SELECT count(*) FROM messages WHERE arrived > " + (now - 30 * 86400)));
		assertEquals(1, count("SELECT count(*) FROM messages"));

		StubBackend.setPremium(me, now + 3600);
		AppHost.start();
		assertTrue(AppHost.waitFor(() -> UserData.getInstance().isPremium()));
		// Every remaining row is moved 40 days back, past the limit, so only premium can keep it.
		P4MDb.getDB().getWritableDatabase().execSQL("UPDATE messages SET arrived = ?", new Object[] { now - 40 * 86400 });
		AppHost.start();
		assertTrue(AppHost.waitFor(MessagesTest::cleaned));
		assertEquals(1, count("SELECT count(*) FROM messages"));
	}

	/** Requests the server fails, and a picked file that is no image: nothing is lost, crashes or passes as sent. */
	@Test
	public void failuresLoseNothing() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A phone on the app's own version, so the located start has a neighbour.
		AppHost.phone("Near", ApiWrapper.wersja);
		Starter s = AppHost.startLocated();
		String[] other = AppHost.phone("Other", null);
		int id = Integer.parseInt(other[0]);
		// Reaches the stub's private HttpServer to add handlers that override some answers.
		Field f = StubBackend.class.getDeclaredField("server");
		f.setAccessible(true);
		HttpServer http = (HttpServer) f.get(StubBackend.start());
		String[] failing = { "getUserX", "visitsX", "myNeighsRand", "imageMessage" };
		for (String p : failing)
			http.createContext("/android/" + p + ".php", ex -> {
				// Answers 500 with no body; -1 means no response body.
				ex.sendResponseHeaders(500, -1);
				ex.close();
			});
		// a neighbours answer without top profiles
		http.createContext("/android/myNeighsA.php", ex -> {
			// The length 2 is the byte length of "{}".
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
		try {
			// an unread message from a sender the device doesn't know yet
			db.execSQL("INSERT INTO messages (nid, arrived, type, content, iamsender, unread) VALUES (?, 1, 1, 'hi', 0, 1)",
					new Object[] { id });
			// Counting runs on its own thread while the sender lookup fails, and the count still
			// includes the message.
			Thread t = new Thread(ApiWrapper::countUnreadMessages);
			t.start();
			AppHost.waitFor(() -> !t.isAlive());
			assertEquals(1, ApiWrapper.unreadMessages);
			assertFalse(Play4Men.getTopProfiles().isEmpty());
			ApiWrapper.getInstance().getNeighbours();
			// After an answer without top profiles, the list becomes empty instead of keeping the
			// old ones.
			assertTrue(AppHost.waitFor(() -> Play4Men.getTopProfiles().isEmpty()));
			// Opening the guests and random screens while their requests fail must not crash.
			AppHost.menu(s, R.id.menuGoscie);
			AppHost.menu(s, R.id.menuLosowe);

			// peer() carries the app's own version, and the wait lasts until the peer counts as
			// able to use the chat connection.
			assertTrue(AppHost.waitFor(() -> ApiWrapper.getInstance().isXmppCapable(peer(id))));
			File jpg = new File(app.getCacheDir(), "p.jpg");
			jpg.createNewFile();
			boolean[] done = { false };
			// An empty file and a failing upload. The callback must still run, no message row may
			// be added, and no transaction may stay open.
			ApiWrapper.getInstance().sendImageMessage(peer(id), jpg, (u, j, st) -> done[0] = true);
			assertTrue(AppHost.waitFor(() -> done[0]));
			assertEquals(1, DatabaseUtils.queryNumEntries(db, "messages"));
			assertFalse(db.inTransaction());
		} finally {
			// Removing the handlers lets the stub answer these paths normally again.
			for (String p : failing)
				http.removeContext("/android/" + p + ".php");
			http.removeContext("/android/myNeighsA.php");
		}
		// the chat connection is gone by the time a message is sent
		ApiWrapper.xmppServiceHelper.mXmppConnection.disconnect();
		ApiWrapper.xmppServiceHelper.sendMessage(id, ApiWrapper.MSG_TXT, "late");
		String[] got = { "" };
		// Each poll's answer is appended, so the encoded text is found even if an earlier fetch
		// handed it over.
		assertTrue(AppHost.waitFor(() -> (got[0] += fetched(id)).contains("bGF0ZQ")));

		File text = new File(app.getCacheDir(), "t.jpg");
		new FileOutputStream(text).write("no image".getBytes());
		// A file that is not an image decodes to null.
		assertNull(StaticHelper.decodeScaledBitmap(text));
	}

	/** The phone's waiting messages, as its fetch hands them over. */
	static String fetched(int id) {
		try {
			return AppHost.post("msgExchangeX.php", "jsonData", "{\"profileId\":" + id + "}");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A bare Sasiad with only the id and the app's version, as isXmppCapable and sendImageMessage
	 * use it here.
	 */
	static Sasiad peer(int id) {
		Sasiad p = new Sasiad();
		p.id = id;
		p.wersja = ApiWrapper.wersja;
		return p;
	}
}
