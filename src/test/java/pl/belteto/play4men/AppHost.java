package pl.belteto.play4men;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import backend.StubBackend;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import pl.belteto.play4men.xmpp.P4MXmpp;

/**
 * Test host: the stub backend, a device with network and location, and what Android does between
 * the app's activities and its chat service.
 */
public class AppHost {

	static ServiceController<P4MXmpp> xmpp;

	/** A fresh install on a device with network and a location fix; the backend is up. */
	public static Application boot() throws Exception {
		StubBackend.start();
		for (String f : new String[] { "instace", "instance" }) {
			Class<?> c = f.equals("instace") ? UserData.class : P4MDb.class;
			Field fi = c.getDeclaredField(f);
			fi.setAccessible(true);
			fi.set(null, null);
		}
		Field api = ApiWrapper.class.getDeclaredField("instance");
		api.setAccessible(true);
		api.set(null, null);
		ApiWrapper.xmppServiceHelper = null;
		ApiWrapper.unreadMessages = -1;
		ApiWrapper.timerMap = new SparseArray<Long>();
		ApiWrapper.visits = new HashSet<Integer>();
		Play4Men.ileZnajomych = -1;
		Play4Men.reloadList = Play4Men.rreloadList = Play4Men.registrationProcess = false;
		// croutons wait in a static queue, behind ones of the last test's activities
		Crouton.cancelAllCroutons();
		if (xmpp != null)
			xmpp.destroy();
		xmpp = null;
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		locate(52.2297, 21.0122);
		return app;
	}

	/** The device reports a new position on both providers. */
	public static void locate(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
		for (String p : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			Location l = new Location(p);
			l.setLatitude(lat);
			l.setLongitude(lon);
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Waits until the app asks for the device's location, then the device reports the position. */
	public static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
		waitFor(() -> !shadowOf(lm).getLocationUpdateListeners().isEmpty());
		locate(lat, lon);
	}

	/** Idles the main looper until the condition holds; false after ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Starts the launcher activity. */
	public static Starter start() {
		bindXmpp();
		return Robolectric.buildActivity(Starter.class).setup().get();
	}

	/** Starts the activity the app asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow() throws Exception {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		bindXmpp();
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Creates the chat service anew, as a bind after the last unbind would, and hands its binder to bindService. */
	static void bindXmpp() {
		if (xmpp != null)
			xmpp.destroy();
		Application app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(app, P4MXmpp.class);
		xmpp = Robolectric.buildService(P4MXmpp.class, i).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, P4MXmpp.class),
				xmpp.get().onBind(i));
	}

	/** The texts of the visible TextViews under the view. */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return "";
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++)
				sb.append(texts(((ViewGroup) v).getChildAt(c)));
		return sb.toString();
	}

	/** Profiles the tests made as other phones, with their secure strings. */
	static final Map<Integer, String> phones = new HashMap<Integer, String>();

	/** The stub backend's answer to a GET, or to a form POST of names and values. */
	public static String http(String url, Object... form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			if (form.length > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < form.length; i += 2)
					sb.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode("" + form[i + 1], "UTF-8"));
				c.setDoOutput(true);
				c.getOutputStream().write(sb.toString().getBytes(StandardCharsets.UTF_8));
			}
			return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Another user's phone: registers, saves the name and the given profile fields, reports its position. */
	public static int phone(String name, double lat, double lon, Object... fields) throws Exception {
		JSONObject r = new JSONObject(http(ApiWrapper.URL_PROFILEMANAGE + "?a=register"));
		int id = r.getInt("id");
		phones.put(id, r.getString("ss"));
		Object[] f = new Object[fields.length + 4];
		f[0] = "profileId";
		f[1] = id;
		f[2] = "profileName";
		f[3] = Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
		System.arraycopy(fields, 0, f, 4, fields.length);
		http(ApiWrapper.URL_PROFILEMANAGE + "?a=update", f);
		http(ApiWrapper.URL_NEIGHS, "jsonData", new JSONObject().put("profileId", id).put("latitude", lat)
				.put("longitude", lon).put("version", ApiWrapper.wersja));
		return id;
	}

	/** The phone uploads a small JPEG as its profile photo in the slot. */
	public static void photo(int id, int slot) throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		String head = "";
		for (String[] f : new String[][] { { "profileId", "" + id }, { "imgId", "" + slot }, { "action", "add" } })
			head += "--b\r\nContent-Disposition: form-data; name=\"" + f[0] + "\"\r\n\r\n" + f[1] + "\r\n";
		head += "--b\r\nContent-Disposition: form-data; name=\"imageData\"; filename=\"p.jpg\"\r\n\r\n";
		HttpURLConnection c = (HttpURLConnection) new URL(ApiWrapper.URL_PROFILEIMAGES).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		try (OutputStream out = c.getOutputStream()) {
			out.write(head.getBytes(StandardCharsets.UTF_8));
			out.write(jpg.toByteArray());
			out.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
		}
		c.getInputStream().readAllBytes();
	}

	/** This device's user: a profile made at Warsaw, signed in as after an earlier registration. */
	public static int signIn() throws Exception {
		int id = phone("Me", 52.2297, 21.0122);
		RuntimeEnvironment.getApplication().getSharedPreferences("P4Muser", 0).edit().putInt("profileId", id)
				.putString("secureString", phones.get(id)).commit();
		return id;
	}

	/** Removes the profiles the phones made, so later tests don't meet them. */
	public static void dropPhones() {
		for (Map.Entry<Integer, String> p : phones.entrySet())
			http(ApiWrapper.HOSTURL + "/removeProfile.php?pid=" + p.getKey() + "&cd=" + p.getValue());
		phones.clear();
	}

	/** The position of the first row of the list whose texts hold the text, -1 if none. */
	public static int rowOf(AdapterView<?> list, String text) {
		for (int p = 0; p < list.getCount(); p++)
			if (texts(list.getAdapter().getView(p, null, list)).contains(text))
				return p;
		return -1;
	}

	/** Taps the first row of the list whose texts hold the text. */
	public static void tapRow(AdapterView<?> list, String text) {
		int p = rowOf(list, text);
		list.performItemClick(list.getAdapter().getView(p, null, list), p, list.getAdapter().getItemId(p));
	}
}
