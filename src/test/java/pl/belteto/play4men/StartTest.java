package pl.belteto.play4men;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.StubBackend;

import pl.belteto.play4men.settings.Register;
import pl.belteto.play4men.settings.SettingsContainer;

/**
 * The start: a fresh install launched as a phone would, the screen's texts printed and a
 * screenshot written to target/start.png. J1: it shows the Register screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void freshInstallShowsRegister() throws Exception {
		AppHost.boot();
		AppHost.start();
		SettingsContainer sc = AppHost.follow();
		AppHost.waitFor(() -> sc.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) != null);
		assertTrue(sc.getSupportFragmentManager().findFragmentById(R.id.SettingsContainerFrame) instanceof Register);

		View root = sc.getWindow().getDecorView();
		System.out.println("== screen: " + sc.getClass().getSimpleName() + " ==\n" + AppHost.texts(root));
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		new File("target").mkdirs();
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Only the app's own notices reach Starter; a notice shown when the device turns is shown again (J33-J35). */
	@Test
	public void noticesOnlyFromTheAppAndAfterTurning() throws Exception {
		Application app = AppHost.boot();
		Starter s = AppHost.launch();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "other.app";
		shadowOf(app.getPackageManager()).installPackage(pi);
		Context other = app.createPackageContext("other.app", 0);
		other.sendBroadcast(new Intent(ApiWrapper.bc_INFOS).putExtra("text", "other app").putExtra("style", 0));
		other.sendBroadcast(new Intent(ApiWrapper.bc_INFOS).putExtra("userdel", 1));
		ApiWrapper.showInfo("own");
		assertTrue(AppHost.waitFor(() -> AppHost.texts(s.getWindow().getDecorView()).contains("own")));
		assertFalse(AppHost.texts(s.getWindow().getDecorView()).contains("other app"));
		assertNull(s.getSupportFragmentManager().findFragmentByTag("usuniety"));

		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		AppHost.start();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		AppHost.starter.recreate();
		Starter turned = AppHost.starter.get();
		DialogFragment d = (DialogFragment) turned.getSupportFragmentManager().findFragmentByTag("infoNoServices");
		assertTrue(AppHost.texts(d.getView()).contains(turned.getString(R.string.bladuslug)));
	}

	/** Requests the server fails, and a picked file that is no image: nothing is lost, crashes or passes as sent. */
	@Test
	public void failuresLoseNothing() throws Exception {
		Application app = AppHost.boot();
		AppHost.phone("Near", ApiWrapper.wersja);
		Starter s = AppHost.launch();
		String[] other = AppHost.phone("Other", null);
		int id = Integer.parseInt(other[0]);
		Field f = StubBackend.class.getDeclaredField("server");
		f.setAccessible(true);
		HttpServer http = (HttpServer) f.get(StubBackend.start());
		String[] failing = { "getUserX", "visitsX", "myNeighsRand", "imageMessage" };
		for (String p : failing)
			http.createContext("/android/" + p + ".php", ex -> {
				ex.sendResponseHeaders(500, -1);
				ex.close();
			});
		// a neighbours answer without top profiles
		http.createContext("/android/myNeighsA.php", ex -> {
			ex.sendResponseHeaders(200, 2);
			ex.getResponseBody().write("{}".getBytes());
			ex.close();
		});
		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
		try {
			// an unread message from a sender the device doesn't know yet
			db.execSQL("INSERT INTO messages (nid, arrived, type, content, iamsender, unread) VALUES (?, 1, 1, 'hi', 0, 1)",
					new Object[] { id });
			Thread t = new Thread(ApiWrapper::countUnreadMessages);
			t.start();
			AppHost.waitFor(() -> !t.isAlive());
			assertEquals(1, ApiWrapper.unreadMessages);
			assertFalse(Play4Men.getTopProfiles().isEmpty());
			ApiWrapper.getInstance().getNeighbours();
			assertTrue(AppHost.waitFor(() -> Play4Men.getTopProfiles().isEmpty()));
			AppHost.menu(s, R.id.menuGoscie);
			AppHost.menu(s, R.id.menuLosowe);

			assertTrue(AppHost.waitFor(() -> ApiWrapper.getInstance().isXmppCapable(peer(id))));
			File jpg = new File(app.getCacheDir(), "p.jpg");
			jpg.createNewFile();
			boolean[] done = { false };
			ApiWrapper.getInstance().sentImageMessage(peer(id), jpg, (u, j, st) -> done[0] = true);
			assertTrue(AppHost.waitFor(() -> done[0]));
			assertEquals(1, DatabaseUtils.queryNumEntries(db, "messages"));
			assertFalse(db.inTransaction());
		} finally {
			for (String p : failing)
				http.removeContext("/android/" + p + ".php");
			http.removeContext("/android/myNeighsA.php");
		}
		// the chat connection is gone by the time a message is sent
		ApiWrapper.xmppServiceHelper.mXmppConnection.disconnect();
		ApiWrapper.xmppServiceHelper.sendMessage(id, ApiWrapper.MSG_TXT, "late");
		String[] got = { "" };
		assertTrue(AppHost.waitFor(() -> (got[0] += fetched(id)).contains("bGF0ZQ")));

		File text = new File(app.getCacheDir(), "t.jpg");
		new FileOutputStream(text).write("no image".getBytes());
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

	static Sasiad peer(int id) {
		Sasiad p = new Sasiad();
		p.id = id;
		p.wersja = ApiWrapper.wersja;
		return p;
	}
}
