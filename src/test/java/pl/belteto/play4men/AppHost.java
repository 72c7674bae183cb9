/*
 * Drives the app under Robolectric against a stub backend. boot resets the app's static state and
 * gives the device location and network. start and follow build activities the way Android would
 * launch them, and bindXmpp recreates the chat service before each one so that bindService reaches
 * it. waitFor and fix pump the main looper until a condition holds, up to ten seconds. The other
 * helpers act as other phones over HTTP and a socket relay, or read and tap what screens show;
 * profiles made by phoneAt stay in phones until dropPhones removes them.
 */
package pl.belteto.play4men;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import com.androidquery.callback.AjaxCallback;
import de.keyboardsurfer.android.widget.crouton.Crouton;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import backend.StubBackend;
import pl.belteto.play4men.settings.SettingsContainer;
import pl.belteto.play4men.xmpp.P4MXmpp;

/**
 * Test host: the stub backend, a device with network and location, and what Android does between
 * the app's activities and its chat service.
 */
public class AppHost {

	/**
	 * The chat service built last; it is destroyed before another one is built, so only one
	 * instance is ever live.
	 */
	static ServiceController<P4MXmpp> xmpp;
	/** The Starter launched last, to pause and resume it as Android would. */
	static ActivityController<Starter> starter;

	/** A fresh install on a device with network and a location fix; the backend is up. */
	public static Application boot() throws Exception {
		// The backend must be running before any request below or in the test.
		StubBackend.start();
		// requests of an earlier test would answer into this one
		waitFor(() -> AjaxCallback.getActiveCount() == 0);
		// Nulls the static instance fields of UserData and P4MDb by reflection, so no profile or
		// database handle from an earlier test carries over.
		for (Class<?> c : new Class<?>[] { UserData.class, P4MDb.class }) {
			Field fi = c.getDeclaredField("instance");
			fi.setAccessible(true);
			fi.set(null, null);
		}
		// ApiWrapper's instance and its public statics are reset the same way; setting
		// unreadMessages to -1 means the menu badge stays hidden.
		Field api = ApiWrapper.class.getDeclaredField("instance");
		api.setAccessible(true);
		api.set(null, null);
		ApiWrapper.xmppServiceHelper = null;
		ApiWrapper.unreadMessages = -1;
		ApiWrapper.timerMap = new SparseArray<Long>();
		ApiWrapper.visits = new HashSet<Integer>();
		Play4Men.ileZnajomych = -1;
		Play4Men.tmpFile = null;
		// Cancels pending croutons so that none from an earlier test are still shown.
		Crouton.cancelAllCroutons();
		Play4Men.reloadList = Play4Men.refetchList = Play4Men.registrationProcess = false;
		// A service left by the previous test is destroyed before the field is cleared.
		if (xmpp != null)
			xmpp.destroy();
		xmpp = null;
		Application app = RuntimeEnvironment.getApplication();
		// Both location permissions are granted, so the app's location requests aren't refused.
		shadowOf(app).grantPermissions(permission.ACCESS_FINE_LOCATION, permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Both providers get a fix at the same default position used by all tests.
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
			// The current wall-clock and elapsed-realtime stamps give a fix taken now, with an
			// accuracy of 5.
			l.setAccuracy(5);
			l.setTime(System.currentTimeMillis());
			l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
			// The fix is delivered through the provider's shadow, once per provider.
			shadowOf(lm).simulateLocation(l);
		}
	}

	/** Waits until the app asks for the device's location, then the device reports the position now. */
	public static void fix(double lat, double lon) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Application.LOCATION_SERVICE);
		// only tasks already due run, one at a time: idle() would run animation frames on, each moving the clock
		// towards the request's timeout
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// The loop ends once any location listener is registered or after 10000 ms. While the
		// looper is idle, it parks for 20,000,000 ns (that is, 20 ms) instead of spinning.
		for (long end = System.currentTimeMillis() + 10000; shadowOf(lm).getLocationUpdateListeners().isEmpty()
				&& System.currentTimeMillis() < end;)
			if (!main.isIdle())
				main.runOneTask();
			else
				LockSupport.parkNanos(20000000);
		// The position is reported either way; a listener registered in time receives it.
		locate(lat, lon);
	}

	/** Idles the main looper until the condition holds; false after ten seconds. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// idle() runs every task due on the main looper, so callbacks posted from background
			// answers run before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			// Each pass sleeps 20 ms, so a condition is polled about 500 times in ten seconds; an
			// interrupt ends the wait with false.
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
		// setup() takes the activity through create, start and resume until it is visible.
		starter = Robolectric.buildActivity(Starter.class).setup();
		return starter.get();
	}

	/** Starts the activity the app asked for last, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow() throws Exception {
		// getNextStartedActivity removes the intent it returns, so each follow consumes one
		// launch, in the order the app made them.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		bindXmpp();
		// The activity is built with the app's own intent, so its extras reach it; the class comes
		// from the intent's component name.
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(i.getComponent().getClassName()), i).setup().get();
	}

	/** Registers through the Register screen; returns the Starter it restarts (the profile editor it opens is created too). */
	public static Starter registerInApp() throws Exception {
		start();
		// On a fresh install, Starter launches Register first.
		SettingsContainer reg = follow();
		reg.findViewById(R.id.registerBtnRegister).performClick();
		// Register finishes once the backend has answered; by then Starter and the profile editor
		// have been launched, in that order.
		waitFor(() -> reg.isFinishing());
		Starter starter = follow();
		// The editor is set up but not returned.
		follow();
		return starter;
	}

	/** Another phone's request to the backend (path under /android/): posts the form, or GETs when it is null. */
	public static String http(String path, String form) throws Exception {
		// The URL is HOSTURL plus the path. With a form, setDoOutput turns the request into a
		// POST; otherwise it stays a GET.
		HttpURLConnection c = (HttpURLConnection) new URL(ApiWrapper.HOSTURL + "/" + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reads the whole answer as UTF-8; an error status makes getInputStream throw, which fails
		// the test.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Creates the chat service anew, as a bind after the last unbind would, and hands its binder to bindService. */
	static void bindXmpp() {
		if (xmpp != null)
			xmpp.destroy();
		Application app = RuntimeEnvironment.getApplication();
		Intent i = new Intent(app, P4MXmpp.class);
		// create() runs the service's onCreate. The binder from onBind is then registered, so a
		// bindService for this intent connects to this very instance.
		xmpp = Robolectric.buildService(P4MXmpp.class, i).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, P4MXmpp.class),
				xmpp.get().onBind(i));
	}

	/** Waits until the activity's window shows the text (a crouton, a dialog's message). */
	public static boolean shows(Activity a, int text) {
		return waitFor(() -> texts(a.getWindow().getDecorView()).contains(a.getString(text)));
	}

	/** The texts of the visible TextViews under the view. */
	public static String texts(View v) {
		// A hidden view hides its whole subtree, and only non-empty texts are kept, each followed
		// by a newline. For example, a visible "A" beside a gone group holding "B" yields "A\n".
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

	/** A form post to the stub backend, as another phone sends it; returns the answer. */
	public static String post(String path, String... keysAndValues) throws Exception {
		StringBuilder body = new StringBuilder();
		// Arguments come in key and value pairs, so their count must be even. Only values are
		// URL-encoded, so post(p, "a", "x y") sends a=x+y.
		for (int i = 0; i < keysAndValues.length; i += 2)
			body.append(i > 0 ? "&" : "").append(keysAndValues[i]).append('=')
					.append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		return http(path, body.toString());
	}

	/** Another phone: a named profile; with a version it also reports its position near Warsaw. Returns {id, ss}. */
	public static String[] phone(String name, String version) throws Exception {
		// With no pairs the body is empty, but it is still posted.
		JSONObject r = new JSONObject(post("manage.php?a=register"));
		String id = r.getString("id");
		// The name is sent Base64-encoded.
		post("manage.php?a=update", "profileId", id, "profileName", Base64.getEncoder().encodeToString(name.getBytes()));
		// Without a version, no position is reported.
		if (version != null)
			post("myNeighsA.php", "jsonData", new JSONObject().put("profileId", id).put("latitude", 52.23)
					.put("longitude", 21.01).put("version", version).toString());
		return new String[] { id, r.getString("ss") };
	}

	/** The device holds a profile registered earlier, as after registering; returns its id. */
	public static int registered() throws Exception {
		String[] me = phone("Me", null);
		// commit() writes synchronously, so the app finds the profile id and secure string when it
		// starts.
		RuntimeEnvironment.getApplication().getSharedPreferences("P4Muser", 0).edit()
				.putInt("profileId", Integer.parseInt(me[0])).putString("secureString", me[1]).commit();
		return Integer.parseInt(me[0]);
	}

	/** Another phone's connection to the chat relay, logged in. */
	public static BufferedReader relay(String[] phone, Socket s) throws Exception {
		// The relay listens on port 5222; the login line carries the profile id and the secure
		// string.
		s.connect(new java.net.InetSocketAddress("xmpp.chatserver.example", 5222));
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		s.getOutputStream().write(("LOGIN " + phone[0] + " " + phone[1] + "\n").getBytes());
		// Any first reply other than OK means the login failed, and the test stops here.
		if (!"OK".equals(in.readLine()))
			throw new IllegalStateException("relay login");
		return in;
	}

	/** Profiles made by phoneAt, with their secure strings. */
	static final Map<Integer, String> phones = new HashMap<Integer, String>();

	/** Another phone at the position, with the profile fields (name, value, ...) saved; dropPhones removes it. */
	public static int phoneAt(String name, double lat, double lon, String... fields) throws Exception {
		String[] p = phone(name, null);
		phones.put(Integer.valueOf(p[0]), p[1]);
		// copyOf pads with nulls up to fields.length + 2, and the fields then fill from index 2.
		// For example, fields (age, 33) give {profileId, id, age, 33}.
		String[] form = Arrays.copyOf(new String[] { "profileId", p[0] }, fields.length + 2);
		System.arraycopy(fields, 0, form, 2, fields.length);
		post("manage.php?a=update", form);
		// The position is reported with the app's own wersja as the version.
		post("myNeighsA.php", "jsonData", new JSONObject().put("profileId", p[0]).put("latitude", lat)
				.put("longitude", lon).put("version", ApiWrapper.wersja).toString());
		return Integer.parseInt(p[0]);
	}

	/** The phone uploads a small JPEG as its profile photo in the slot. */
	public static void photo(int id, int slot) throws Exception {
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		// An 8×8 RGB image, all black as created, encoded as JPEG, gives real image bytes.
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", jpg);
		String head = "";
		// Each of the three form fields opens with the boundary line --b, then comes the file
		// part's header; the closing --b-- follows the bytes.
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
		// Reading the answer completes the request; its content isn't checked.
		c.getInputStream().readAllBytes();
	}

	/** Removes the profiles phoneAt made, so later tests don't meet them. */
	public static void dropPhones() throws Exception {
		// removeProfile.php takes the id as pid and the secure string as cd, which is why phones
		// keeps the string.
		for (Map.Entry<Integer, String> p : phones.entrySet())
			http("removeProfile.php?pid=" + p.getKey() + "&cd=" + p.getValue(), null);
		phones.clear();
	}

	/** The position of the first row of the list whose texts hold the text, -1 if none. */
	public static int rowOf(AdapterView<?> list, String text) {
		// Each row view is drawn fresh from the adapter, so rows scrolled out of sight are
		// searched too.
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

	/** A phone registered earlier launches the app. */
	public static Starter launch() throws Exception {
		registered();
		return startLocated();
	}

	/** Launches the app, which takes the device's position and fetches the neighbours for it. */
	public static Starter startLocated() {
		// the fetch's answer comes off the main thread; a receiver hears of it on the main looper
		boolean[] fetched = { false };
		// The receiver is registered before start, so the broadcast of the first fetch can't be
		// missed.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				fetched[0] = true;
			}
		}, new IntentFilter(ApiWrapper.bc_FINISHED_FETCH));
		Starter s = start();
		// fix waits for the app's location request and then answers it.
		fix(52.2297, 21.0122);
		// A latitude other than 0 means UserData has taken the fix.
		waitFor(() -> UserData.getInstance().latitude != 0);
		// the fetch for the fix has answered and told the grid (a screen switched meanwhile would get the news late)
		waitFor(() -> fetched[0]);
		// waitFor with a condition that holds at once is a single idle pass of the main looper; it
		// runs whatever the broadcast queued.
		waitFor(() -> true);
		return s;
	}

	/** Opens the sliding menu and taps an entry; returns what the content frame shows then. */
	@SuppressWarnings("unchecked")
	public static <T> T menu(Starter starter, int entry) {
		// requests in flight answer first, for the same reason
		waitFor(() -> AjaxCallback.getActiveCount() == 0);
		// One idle pass delivers those answers before the menu opens.
		waitFor(() -> true);
		starter.toggle();
		starter.findViewById(entry).performClick();
		// One idle pass commits the fragment transaction that the click started, so
		// findFragmentById sees the new screen.
		waitFor(() -> true);
		return (T) starter.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The texts of a list's rows as its adapter draws them, each ended by "|". */
	public static String rows(AdapterView<?> list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list))).append("|");
		return sb.toString();
	}
}
