// Replacement for the app's HTTP server (stub backend): the /android/*.php endpoints the app
// calls, with users, positions, messages, visits, board entries, reports and photos kept in
// memory, places read from places.json beside this file, stored images served back, and the
// chat relay (ChatRelay) on port 5222. Listens on 127.0.0.1:80.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class StubBackend implements HttpHandler {

	static final int HTTP_PORT = 80;
	static final int RELAY_PORT = 5222;
	/** How many profiles topProfiles names at most, besides premium ones. */
	static final int TOP_COUNT = 10;
	/** How many users one random answer holds at most. */
	static final int RANDOM_COUNT = 30;
	static final int NO_DISTANCE = 9999999;
	static final int PHOTO_SLOTS = 8;

	static final String ABOUT = "<html><body><h3>About</h3>"
			+ "<p>Meet men nearby: profiles, photos, chat, the board and places around you.</p>"
			+ "<p>Served by the local test backend.</p></body></html>";

	static class User {
		int id;
		String secureString;
		String profileName = "";
		int age, weight, height, status, role, mainPhoto, version, serial;
		String lookingFor = "";
		String aboutMe = "";
		String headline = "";
		String lang = "pl";
		long lastOnline;
		Double latitude, longitude;
		TreeSet<Integer> images = new TreeSet<Integer>();
		int[] imageSerials = new int[PHOTO_SLOTS];
		TreeSet<Integer> favourites = new TreeSet<Integer>();
		String login, password;
		long premiumUntil;
		/** Users this profile's phone already got, with the serial it got. */
		Map<Integer, Integer> sent = new HashMap<Integer, Integer>();
		List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
		/** Visitor id to the time of its last visit (seconds). */
		Map<Integer, Long> visitors = new HashMap<Integer, Long>();
	}

	static class Entry {
		int id, profileId;
		String text;
		long added;
		double latitude, longitude;
	}

	/** Query, form or multipart fields, plus the fields of jsonData and sendpckg. */
	static class Request {
		Map<String, Object> values = new HashMap<String, Object>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		Map<String, String> fileNames = new HashMap<String, String>();

		String str(String key) {
			Object v = values.get(key);
			return v == null ? "" : v.toString();
		}

		boolean has(String key) {
			return !str(key).isEmpty();
		}

		int num(String key, int def) {
			try {
				return (int) Double.parseDouble(str(key).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}

		double dbl(String key, double def) {
			try {
				return Double.parseDouble(str(key).trim());
			} catch (NumberFormatException e) {
				return def;
			}
		}
	}

	private static StubBackend instance;

	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final List<Entry> board = new ArrayList<Entry>();
	final List<Map<String, Object>> reports = new ArrayList<Map<String, Object>>();
	/** Stored images by path: profile_images/.., profile_thumbs/.., attach/.. */
	final Map<String, byte[]> files = new HashMap<String, byte[]>();
	final List<Map<String, Object>> places;
	final SecureRandom random = new SecureRandom();
	int nextId = 101;
	int nextEntryId = 1;
	HttpServer server;
	ChatRelay relay;

	/** Starts the backend once per JVM and returns it; later calls return the same one. */
	public static synchronized StubBackend start() {
		if (instance == null) {
			try {
				StubBackend b = new StubBackend();
				b.open();
				instance = b;
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return instance;
	}

	/** Makes a profile premium until the given time (unix seconds); pingpong hands it to the app. */
	public static void setPremium(int profileId, long untilSeconds) {
		StubBackend b = start();
		synchronized (b) {
			User u = b.users.get(profileId);
			if (u == null)
				throw new IllegalArgumentException("no profile " + profileId);
			u.premiumUntil = untilSeconds;
		}
	}

	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stub backend on port " + HTTP_PORT + ", chat relay on port " + RELAY_PORT);
		Thread.currentThread().join();
	}

	@SuppressWarnings("unchecked")
	private StubBackend() throws IOException {
		InputStream in = StubBackend.class.getResourceAsStream("places.json");
		byte[] data = in != null ? in.readAllBytes() : Files.readAllBytes(Path.of("stubs/backend/places.json"));
		places = (List<Map<String, Object>>) Json.parse(new String(data, StandardCharsets.UTF_8));
	}

	private void open() throws IOException {
		// the address stubs/hosts gives the app's host names (127.0.0.1)
		InetAddress local = InetAddress.getByName("app-backend.example");
		server = HttpServer.create(new InetSocketAddress(local, HTTP_PORT), 50);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool(r -> daemon(r, "stub backend")));
		relay = new ChatRelay(this, local, RELAY_PORT);
		// the server's dispatcher thread takes the daemon state of the thread that starts it
		Thread starter = daemon(server::start, "stub backend start");
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		return t;
	}

	synchronized boolean checkLogin(int profileId, String secureString) {
		User u = users.get(profileId);
		return u != null && u.secureString.equals(secureString);
	}

	synchronized boolean exists(int profileId) {
		return users.containsKey(profileId);
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Request r = read(ex);
			Object answer;
			synchronized (this) {
				answer = answer(path, r);
			}
			if (answer == null)
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else if (answer instanceof Integer)
				send(ex, (Integer) answer, "text/plain", "refused".getBytes(StandardCharsets.UTF_8));
			else if (answer instanceof byte[])
				send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", (byte[]) answer);
			else if (answer instanceof String)
				send(ex, 200, (path.endsWith(".html") ? "text/html" : "text/plain") + "; charset=utf-8",
						((String) answer).getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private Object answer(String path, Request r) throws IOException {
		switch (path) {
		case "/android/manage.php": return manage(r);
		case "/android/myNeighsA.php": return neighbours(r);
		case "/android/myNeighsRand.php": return randomNeighbours(r);
		case "/android/getUserX.php": return getUser(r);
		case "/android/pingpongX.php": return pingpong(r);
		case "/android/friendsManage.php": return friends(r);
		case "/android/visitsX.php": return visits(r);
		case "/android/report.php": return report(r);
		case "/android/sendPush.php": return user(r, "to") != null ? "ok" : "noid";
		case "/android/msgExchangeX.php": return messages(r);
		case "/android/imageMessage.php": return imageMessage(r);
		case "/android/imageManage.php": return imageManage(r);
		case "/android/hydeparkX.php": return hydepark(r);
		case "/android/places.php": return places(r);
		case "/android/regPremium.php": return regPremium(r);
		case "/android/loginPremium.php": return loginPremium(r);
		case "/android/recovery.php": return recovery(r);
		case "/android/removeProfile.php": return removeProfile(r);
		case "/android/about.html": return ABOUT;
		}
		if (path.startsWith("/logos/") && path.endsWith(".png"))
			return logo(path);
		return files.get(path.substring(1));
	}

	// ---- reading requests

	private static Request read(HttpExchange ex) throws IOException {
		Request r = new Request();
		form(ex.getRequestURI().getRawQuery(), r);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""), r);
		else
			form(new String(body, StandardCharsets.ISO_8859_1), r);
		for (String key : new String[] { "jsonData", "sendpckg" }) {
			Object json = r.has(key) ? Json.parse(r.str(key)) : null;
			if (json instanceof Map)
				for (Map.Entry<?, ?> e : ((Map<?, ?>) json).entrySet())
					r.values.put((String) e.getKey(), e.getValue());
		}
		return r;
	}

	private static void form(String text, Request r) {
		if (text == null || text.isEmpty())
			return;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			r.values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Parts start with --boundary and a header block; a part with a filename is a file. */
	private static void multipart(byte[] body, String boundary, Request r) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-'))
				break;
			start += 2;
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, headerEnd, start);
			if (next < 0 || headersEnd < 0)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			String name = attribute(headers, "name");
			String fileName = attribute(headers, "filename");
			if (fileName != null) {
				r.files.put(name, data);
				r.fileNames.put(name, fileName);
			} else if (name != null)
				r.values.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private static String attribute(String headers, String attribute) {
		int i = headers.indexOf(" " + attribute + "=\"");
		if (i < 0)
			return null;
		int start = i + attribute.length() + 3;
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int k = 0; k < what.length; k++)
				if (data[i + k] != what[k])
					continue outer;
			return i;
		}
		return -1;
	}

	// ---- helpers

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	User user(Request r, String key) {
		return users.get(r.num(key, -1));
	}

	/** The app sends text fields as base64 (with line breaks); it shows them as stored. */
	static String decoded(String base64) {
		try {
			return new String(Base64.getMimeDecoder().decode(base64), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return base64;
		}
	}

	/** The numbers in a list the app sends as text, e.g. "[12, 34]". */
	static List<Integer> ids(String text) {
		List<Integer> l = new ArrayList<Integer>();
		for (String s : text.replaceAll("[^0-9]+", " ").trim().split(" "))
			if (!s.isEmpty())
				l.add(Integer.valueOf(s));
		return l;
	}

	/** The caller's position from the request, else its last stored one, else null. */
	static double[] origin(Request r, User caller) {
		if (r.has("latitude") && r.has("longitude"))
			return new double[] { r.dbl("latitude", 0), r.dbl("longitude", 0) };
		if (caller != null && caller.latitude != null)
			return new double[] { caller.latitude, caller.longitude };
		return null;
	}

	/** Haversine distance in metres. */
	static int distance(double[] from, double latitude, double longitude) {
		double dLat = Math.toRadians(latitude - from[0]);
		double dLon = Math.toRadians(longitude - from[1]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(from[0]))
				* Math.cos(Math.toRadians(latitude)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	static int distance(User u, double[] from) {
		if (from == null || u.latitude == null)
			return NO_DISTANCE;
		return distance(from, u.latitude, u.longitude);
	}

	static String join(Iterable<?> items) {
		StringBuilder sb = new StringBuilder();
		for (Object o : items)
			sb.append(sb.length() > 0 ? "," : "").append(o);
		return sb.toString();
	}

	/** Thumbnail name of the main photo (or the first one) with its serial, "" without photos. */
	static String milink(User u) {
		if (u.images.isEmpty())
			return "";
		int main = u.images.contains(u.mainPhoto) ? u.mainPhoto : u.images.first();
		return u.id + "_" + main + ".jpg?" + u.imageSerials[main - 1];
	}

	/** A user as the app stores it in its neigh table (putUserInDB). */
	static Map<String, Object> userJson(User u, double[] from) {
		List<Integer> serials = new ArrayList<Integer>();
		for (int s : u.imageSerials)
			serials.add(s);
		return map("profileId", u.id, "profileName", u.profileName, "age", u.age, "weight", u.weight,
				"height", u.height, "serial", u.serial, "lang", u.lang, "aboutMe", u.aboutMe,
				"headline", u.headline, "lookingFor", u.lookingFor, "status", u.status, "role", u.role,
				"mainPhoto", u.mainPhoto, "images", join(u.images), "imagesSerial", join(serials),
				"lastOnline", u.lastOnline, "version", u.version, "distance", distance(u, from),
				"milink", milink(u));
	}

	/** Whether the caller's phone holds the user as it is now. */
	static boolean knows(User caller, User u) {
		Integer serial = caller.sent.get(u.id);
		return serial != null && serial == u.serial;
	}

	/** Full objects of the users the caller does not hold yet (or holds changed); marks them held. */
	static List<Object> newUsers(User caller, Iterable<User> list, double[] from) {
		List<Object> l = new ArrayList<Object>();
		for (User u : list) {
			if (caller == null || !knows(caller, u)) {
				l.add(userJson(u, from));
				if (caller != null)
					caller.sent.put(u.id, u.serial);
			}
		}
		return l;
	}

	/** The app sends ncount 0 when its neigh table is empty: it holds nobody. */
	static void resetIfEmpty(User caller, Request r) {
		if (r.has("ncount") && r.num("ncount", -1) == 0)
			caller.sent.clear();
	}

	/** Other users with a known position, nearest to from first. */
	List<User> others(User caller, double[] from) {
		List<User> l = new ArrayList<User>();
		for (User u : users.values())
			if (u != caller && u.latitude != null)
				l.add(u);
		l.sort(Comparator.comparingInt(u -> distance(u, from)));
		return l;
	}

	static String attachPath(int from, int to, String fileName) {
		return "attach/" + ((from + to) % 10) + "/" + ((from + to) % 7) + "/" + fileName;
	}

	/** A plain one-colour square for a place logo, the colour taken from the name. */
	static byte[] logo(String path) throws IOException {
		BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int rgb = java.awt.Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
		for (int x = 0; x < 64; x++)
			for (int y = 0; y < 64; y++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- endpoints

	private Object manage(Request r) {
		if (r.str("a").equals("register")) {
			User u = new User();
			u.id = nextId++;
			StringBuilder ss = new StringBuilder();
			for (int i = 0; i < 32; i++)
				ss.append("0123456789abcdefghijklmnopqrstuvwxyz".charAt(random.nextInt(36)));
			u.secureString = ss.toString();
			u.lastOnline = now();
			users.put(u.id, u);
			return map("id", u.id, "ss", u.secureString);
		}
		if (r.str("a").equals("update")) {
			User u = user(r, "profileId");
			if (u == null)
				return "noid";
			if (r.values.containsKey("profileName"))
				u.profileName = decoded(r.str("profileName"));
			if (r.values.containsKey("aboutMe"))
				u.aboutMe = decoded(r.str("aboutMe"));
			if (r.values.containsKey("headerLine"))
				u.headline = decoded(r.str("headerLine"));
			u.age = r.num("age", u.age);
			u.weight = r.num("weight", u.weight);
			u.height = r.num("height", u.height);
			u.status = r.num("status", u.status);
			u.role = r.num("role", u.role);
			u.mainPhoto = r.num("mainImage", u.mainPhoto);
			u.version = r.num("v", u.version);
			if (r.values.containsKey("lookingFor"))
				u.lookingFor = r.str("lookingFor");
			if (r.has("lang"))
				u.lang = r.str("lang");
			if (r.values.containsKey("friends"))
				u.favourites = new TreeSet<Integer>(ids(r.str("friends")));
			u.serial++;
			return "ok";
		}
		return 400;
	}

	private Object neighbours(Request r) {
		User me = user(r, "profileId");
		if (me == null)
			return map("resp", "noid");
		if (r.has("latitude") && r.has("longitude")) {
			me.latitude = r.dbl("latitude", 0);
			me.longitude = r.dbl("longitude", 0);
		}
		me.version = r.num("version", me.version);
		me.lastOnline = now();
		resetIfEmpty(me, r);
		double[] from = origin(r, me);
		List<User> near = others(me, from);
		List<Object> update = new ArrayList<Object>();
		List<User> fresh = new ArrayList<User>();
		for (User u : near) {
			if (knows(me, u))
				update.add(map("u", u.id, "d", distance(u, from), "l", u.lastOnline));
			else
				fresh.add(u);
		}
		List<Object> removeIds = new ArrayList<Object>();
		for (Iterator<Integer> it = me.sent.keySet().iterator(); it.hasNext();) {
			Integer id = it.next();
			if (!users.containsKey(id)) {
				removeIds.add(id);
				it.remove();
			}
		}
		// premium users nearest first, then the nearest others; never empty (see topProfiles note)
		List<Object> top = new ArrayList<Object>();
		for (User u : near)
			if (u.premiumUntil > now())
				top.add(u.id);
		for (User u : near)
			if (top.size() < TOP_COUNT && !top.contains(u.id))
				top.add(u.id);
		if (top.isEmpty())
			top.add(me.id);
		return map("new", newUsers(me, fresh, from), "update", update, "remove_ids", removeIds,
				"topProfiles", top);
	}

	private Object randomNeighbours(Request r) {
		User me = user(r, "profileId");
		double[] from = origin(r, me);
		List<User> l = others(me, from);
		Collections.shuffle(l, random);
		List<Object> sample = new ArrayList<Object>();
		for (User u : l.subList(0, Math.min(RANDOM_COUNT, l.size()))) {
			sample.add(userJson(u, from));
			if (me != null)
				me.sent.put(u.id, u.serial);
		}
		return map("new", sample);
	}

	private Object getUser(Request r) {
		User me = user(r, "profileId");
		User u = user(r, "userId");
		if (u == null)
			return map();
		if (me != null)
			me.sent.put(u.id, u.serial);
		return userJson(u, origin(r, me));
	}

	private Object pingpong(Request r) {
		User me = user(r, "pid");
		if (me == null)
			return map("resp", "noid");
		me.lastOnline = now();
		resetIfEmpty(me, r);
		return map("resp", "ok", "premium", me.premiumUntil, "iab", "", "friends", new ArrayList<Integer>(me.favourites));
	}

	private Object friends(Request r) {
		User me = user(r, "profileId");
		if (me == null)
			return "noid";
		if (r.str("action").equals("add") && user(r, "favId") != null)
			me.favourites.add(r.num("favId", 0));
		else if (r.str("action").equals("del"))
			me.favourites.remove(r.num("favId", 0));
		else
			return 400;
		return "ok";
	}

	private Object visits(Request r) {
		User me = user(r, "profileId");
		if (me == null)
			return r.has("jsonData") ? map("resp", "noid") : "noid";
		if (!r.has("jsonData")) {
			for (int id : ids(r.str("visitedPids"))) {
				User u = users.get(id);
				if (u != null && u != me)
					u.visitors.put(me.id, now());
			}
			return "ok";
		}
		List<User> visitors = new ArrayList<User>();
		for (int id : me.visitors.keySet())
			if (users.containsKey(id))
				visitors.add(users.get(id));
		visitors.sort(Comparator.comparingLong(u -> -me.visitors.get(u.id)));
		List<Object> list = new ArrayList<Object>();
		for (User u : visitors)
			list.add(map("profileId", u.id, "visitDate", me.visitors.get(u.id)));
		return map("visits", list, "newusers", newUsers(me, visitors, origin(r, me)));
	}

	private Object report(Request r) {
		if (user(r, "profileId") == null)
			return "noid";
		reports.add(map("profileId", r.num("profileId", 0), "repoId", r.num("repoId", 0),
				"comment", r.str("comment"), "date", now()));
		return "ok";
	}

	private Object messages(Request r) {
		if (r.has("sendpckg")) {
			User from = user(r, "fromId");
			User to = user(r, "toId");
			if (from == null || to == null)
				return "noid";
			int type = r.num("type", 1);
			String content = r.str("messageStr");
			if (r.files.containsKey("messageStr")) {
				// an image: stored where ChatAdapter looks, handed over as a remote image
				String name = from.id + "_" + to.id + "_" + r.fileNames.get("messageStr");
				files.put(attachPath(from.id, to.id, name), r.files.get("messageStr"));
				type = 6;
				content = Base64.getEncoder().encodeToString(name.getBytes(StandardCharsets.UTF_8));
			}
			to.messages.add(map("from", from.id, "arrived", now(), "type", type, "content", content));
			return "ok";
		}
		User me = user(r, "profileId");
		if (me == null)
			return map("resp", "noid");
		resetIfEmpty(me, r);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(me.messages);
		me.messages.clear();
		List<User> senders = new ArrayList<User>();
		for (Map<String, Object> m : list) {
			User u = users.get(m.get("from"));
			if (u != null && !senders.contains(u))
				senders.add(u);
		}
		return map("messages", list, "newusers", newUsers(me, senders, origin(r, me)));
	}

	private Object imageMessage(Request r) {
		byte[] image = r.files.get("theimage");
		if (image == null || !r.has("filename") || r.str("filename").contains("/"))
			return 400;
		files.put(attachPath(r.num("from", 0), r.num("to", 0), r.str("filename")), image);
		return "ok";
	}

	private Object imageManage(Request r) {
		User me = user(r, "profileId");
		if (me == null)
			return "noid";
		int slot = r.num("imgId", 0);
		if (slot < 1 || slot > PHOTO_SLOTS)
			return 400;
		String name = me.id + "_" + slot + ".jpg";
		if (r.str("action").equals("add") && r.files.containsKey("imageData")) {
			files.put("profile_images/" + name, r.files.get("imageData"));
			files.put("profile_thumbs/" + name, r.files.get("imageData"));
			me.images.add(slot);
			me.imageSerials[slot - 1]++;
		} else if (r.str("action").equals("remove")) {
			files.remove("profile_images/" + name);
			files.remove("profile_thumbs/" + name);
			me.images.remove(slot);
		} else
			return 400;
		me.serial++;
		return "ok";
	}

	private Object hydepark(Request r) {
		if (r.str("action").equals("add")) {
			User me = user(r, "profileId");
			if (me == null || !r.has("content"))
				return 400;
			Entry e = new Entry();
			e.id = nextEntryId++;
			e.profileId = me.id;
			e.text = decoded(r.str("content"));
			e.added = now();
			e.latitude = r.dbl("latitude", 0);
			e.longitude = r.dbl("longitude", 0);
			board.add(e);
			return "ok";
		}
		if (r.str("action").equals("remove")) {
			int id = r.num("id", 0);
			int profileId = r.num("profileId", -1);
			return board.removeIf(e -> e.id == id && e.profileId == profileId) ? "ok" : (Object) 403;
		}
		double[] from = origin(r, null);
		long metres = r.num("distance", 500) * 1000L;
		List<Object> entries = new ArrayList<Object>();
		List<Object> posters = new ArrayList<Object>();
		List<User> authors = new ArrayList<User>();
		for (int i = board.size() - 1; i >= 0; i--) {
			Entry e = board.get(i);
			if (from == null || distance(from, e.latitude, e.longitude) > metres)
				continue;
			entries.add(map("hpId", e.id, "profileId", e.profileId, "wpis", e.text, "added", e.added,
					"distance", distance(from, e.latitude, e.longitude)));
			if (!posters.contains(e.profileId)) {
				posters.add(e.profileId);
				authors.add(users.get(e.profileId));
			}
		}
		List<Object> authorsJson = newUsers(null, authors, from);
		return map("posters", posters, "entries", entries, "newusers", authorsJson, "new", authorsJson);
	}

	private Object places(Request r) {
		double[] from = origin(r, null);
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : places) {
			Map<String, Object> copy = new LinkedHashMap<String, Object>(p);
			copy.put("distance", from == null ? NO_DISTANCE : distance(from,
					((Number) p.get("latitude")).doubleValue(), ((Number) p.get("longitude")).doubleValue()));
			list.add(copy);
		}
		list.sort(Comparator.comparingInt(p -> (Integer) p.get("distance")));
		return list;
	}

	private Object regPremium(Request r) {
		User me = user(r, "profileId");
		if (me == null)
			return "noid";
		String login = r.str("profileLogin");
		if (login.length() < 3 || r.str("password").length() < 4)
			return "short";
		for (User u : users.values())
			if (u != me && login.equals(u.login))
				return "inuse";
		me.login = login;
		me.password = r.str("password");
		return "ok";
	}

	private Object loginPremium(Request r) {
		for (User u : users.values())
			if (u.login != null && u.login.equals(r.str("profileName")) && u.password.equals(r.str("password")))
				return map("ss", u.secureString);
		return map("resp", "bad");
	}

	private Object recovery(Request r) {
		for (User u : users.values()) {
			if (u.secureString.equals(r.str("cd"))) {
				Map<String, Object> profile = userJson(u, null);
				profile.put("secureString", u.secureString);
				return map("profile", profile);
			}
		}
		return map();
	}

	private Object removeProfile(Request r) {
		User u = user(r, "pid");
		if (u == null || !u.secureString.equals(r.str("cd")))
			return 403;
		users.remove(u.id);
		board.removeIf(e -> e.profileId == u.id);
		for (User o : users.values()) {
			o.favourites.remove(u.id);
			o.visitors.remove(u.id);
			o.messages.removeIf(m -> m.get("from").equals(u.id));
		}
		return "ok";
	}
}
