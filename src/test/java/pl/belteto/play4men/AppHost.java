package pl.belteto.play4men;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import backend.StubBackend;
import com.androidquery.callback.AjaxCallback;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import pl.belteto.play4men.xmpp.P4MXmpp;

/**
 * Test host: the stub backend, a device with network and location, and what Android does between
 * the app's activities and its chat service.
 */
public class AppHost {

	static ServiceController<P4MXmpp> xmpp;
	/** The Starter launched last, to pause and resume it as Android would. */
	static ActivityController<Starter> starter;

	/** A fresh install on a device with network and a location fix; the backend is up. */
	public static Application boot() throws Exception {
		StubBackend.start();
		// requests of an earlier test would answer into this one
		waitFor(() -> AjaxCallback.getActiveCount() == 0);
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
		starter = Robolectric.buildActivity(Starter.class).setup();
		return starter.get();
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

	/** Plain HTTP to the backend as another phone would: a GET, or a form POST when form is given. */
	public static String http(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://app-backend.example/android/" + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Text as the app sends it: base64, form-encoded. */
	public static String base64(String text) {
		return URLEncoder.encode(Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
	}

	/** Another phone: registers, names itself and reports its position; returns its profile id. */
	public static int otherPhone(String name, double lat, double lon) throws Exception {
		int id = new JSONObject(http("manage.php?a=register", null)).getInt("id");
		http("manage.php?a=update", "profileId=" + id + "&profileName=" + base64(name));
		http("myNeighsA.php", "jsonData=" + URLEncoder.encode(new JSONObject().put("profileId", id)
				.put("latitude", lat).put("longitude", lon).toString(), StandardCharsets.UTF_8));
		return id;
	}

	/** This phone registered before: its id and secure string kept as the app keeps them; returns the id. */
	public static int registerPhone() throws Exception {
		JSONObject r = new JSONObject(http("manage.php?a=register", null));
		UserData u = UserData.getInstance();
		u.profileId = r.getInt("id");
		u.secureString = r.getString("ss");
		u.synchronizePreferences();
		return u.profileId;
	}

	/** A registered phone launches the app, which takes the device's position. */
	public static Starter startRegistered() throws Exception {
		registerPhone();
		return startLocated();
	}

	/** Launches the app and lets the device report its position until the app has it. */
	public static Starter startLocated() {
		Starter s = start();
		waitFor(() -> {
			locate(52.2297, 21.0122);
			return UserData.getInstance().latitude != 0;
		});
		// the neighbours fetched for the fix have come in and been told (a screen switched meanwhile would get the news late)
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> ApiWrapper.bc_FINISHED_FETCH.equals(i.getAction())));
		waitFor(() -> true);
		return s;
	}

	/** Opens the sliding menu and taps an entry; returns what the content frame shows then. */
	@SuppressWarnings("unchecked")
	public static <T> T menu(Starter starter, int entry) {
		// requests in flight answer first: a screen switched meanwhile would get their news late
		waitFor(() -> AjaxCallback.getActiveCount() == 0);
		waitFor(() -> true);
		starter.toggle();
		starter.findViewById(entry).performClick();
		waitFor(() -> true);
		return (T) starter.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** The texts of a list's rows as its adapter draws them, each ended by "|". */
	public static String rows(AbsListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(texts(list.getAdapter().getView(i, null, list))).append("|");
		return sb.toString();
	}

	/** Waits for a notice (crouton) showing the text; returns its background colour, 0 if none shows. */
	public static int notice(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		waitFor(() -> {
			activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
			return !found.isEmpty();
		});
		return found.isEmpty() ? 0 : ((ColorDrawable) ((View) found.get(0).getParent()).getBackground()).getColor();
	}
}
