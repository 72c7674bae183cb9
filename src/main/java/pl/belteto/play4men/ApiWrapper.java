/*
 * Client for the backend and for local storage. Each method builds a parameter map or JSON string
 * from the UserData singleton and fires an AQuery request. Its callback writes the answer into the
 * SQLite tables neigh, messages and visits through P4MDb, then reports back by broadcast or
 * through an AqueryCallback. Messages go over the bound P4MXmpp service when isXmppCapable allows
 * it, and otherwise as an HTTP post to the message endpoint. Static state is shared across the
 * app: the XMPP service reference set by mConnection, throttle timestamps, pending visit ids and
 * the cached unread count. Most requests send UserData.profileId, which register or
 * recoveryFromCode fills in.
 */
package pl.belteto.play4men;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.util.Base64;
import android.util.SparseArray;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.LocationAjaxCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.belteto.play4men.xmpp.LocalBinder;
import pl.belteto.play4men.xmpp.P4MXmpp;

/**
 * Used through the lazily created instance from getInstance; the static members work without one.
 */
public class ApiWrapper {

	String TAG = "ApiWrapper";

	/**
	 * Thumbnail addresses are built by appending a neigh.milink value to THUMBS, as getNeighbours
	 * does.
	 */
	public static final String HOSTURL = "http://app-backend.example/android";
	public static final String THUMBS = "http://app-backend.example/profile_thumbs/";
	public static final String ATTACHURL = "http://app-backend.example/attach/";

	/**
	 * Endpoint scripts; every request URL in this class is one of these, sometimes with query
	 * parameters appended.
	 */
	public static final String URL_NEIGHS = HOSTURL+"/myNeighsA.php";
	public static final String URL_PUSHNOTIFY = HOSTURL+"/sendPush.php";
	public static final String URL_PINGPONG = HOSTURL+"/pingpongX.php";
	public static final String URL_PROFILEMANAGE = HOSTURL+"/manage.php";
	public static final String URL_PROFILEIMAGES = HOSTURL+"/imageManage.php";
	public static final String URL_IMAGEMESSAGE = HOSTURL+"/imageMessage.php";
	public static final String URL_FRIENDS = HOSTURL+"/friendsManage.php";
	public static final String URL_HP = HOSTURL+"/hydeparkX.php";
	public static final String URL_PLACES = HOSTURL+"/places.php";
	public static final String URL_RAND_NEIGHS = HOSTURL+"/myNeighsRand.php";
	public static final String URL_MSG = HOSTURL+"/msgExchangeX.php";
	public static final String URL_VISITS = HOSTURL+"/visitsX.php";
	public static final String URL_GETUSER = HOSTURL+"/getUserX.php";
	public static final String URL_OPTREGISTER = HOSTURL+"/regPremium.php";
	public static final String URL_LOGINTOSS = HOSTURL+"/loginPremium.php";
	public static final String URL_RECOVERY = HOSTURL+"/recovery.php";
	public static final String URL_REPORT = HOSTURL+"/report.php";


	/**
	 * Broadcast actions: NEWMESSAGES after fetchMessages stores incoming messages, FINISHED_FETCH
	 * at the end of a neighbour fetch, and INFOS for showError and showInfo texts and the
	 * deleted-user notice.
	 */
	public final static String bc_NEWMESSAGES = "pl.belteto.p4m.bc.message";
	public final static String bc_FINISHED_FETCH = "pl.belteto.p4m.bc.ff";
	public final static String bc_INFOS = "pl.belteto.p4m.bc.inform";

	/**
	 * Type codes stored in messages.type and sent as the package type. fetchMessages skips
	 * MSG_IMAGE entries and treats MSG_ADMIN_FOTO_REMOVE as an instruction rather than a message.
	 */
	public static final int MSG_TXT = 1;
	public static final int MSG_IMAGE = 2;
	public static final int MSG_LOCATION = 3;
	public static final int MSG_ADMIN_FOTO_REMOVE = 4;
	public static final int MSG_EMOT = 5;
	public static final int MSG_REMOTE_IMAGE = 6;
	
	/**
	 * Values of the style extra on INFOS broadcasts.
	 */
	public static final int INFO_INFO = 0;
	public static final int INFO_ERROR = 1;

	/**
	 * Sent to the server as the version in neighbour fetches and profile updates.
	 */
	public static final String wersja = "207";

	/**
	 * Set by mConnection when the service binds, and cleared on disconnect or by doUnbindService.
	 * It is null while unbound, and isXmppCapable turns that into false through its catch.
	 */
	public static P4MXmpp xmppServiceHelper;
	/**
	 * While true, doUnbindService leaves the service bound; doBindService resets it to false.
	 */
	public static boolean xmppKeepInHeap = false;

	/**
	 * Keys for isItTimeForThis, each with its own last-run timestamp in timerMap.
	 */
	public static final int TIMER_FETCHNEIGH = 1;
	public static final int TIMER_PINGPONG = 2;
	public static final int TIMER_LOCATING = 3;
	public static final int TIMER_MESSAGESFETCH = 4;
	
	/**
	 * Binding callback that doBindService passes to bindService. It is a single static object, so
	 * doUnbindService unbinds the same connection.
	 */
	public static final ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(
				ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the object we can use to
			// interact with the service.  Because we have bound to a explicit
			// service that we know is running in our own process, we can
			// cast its IBinder to a concrete class and directly access it.
			xmppServiceHelper = (P4MXmpp) ((LocalBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			xmppServiceHelper = null;
		}
	};
	/**
	 * Last time, in milliseconds, that each TIMER_* key was allowed to run.
	 */
	public static SparseArray<Long> timerMap = new SparseArray<Long>();
	/**
	 * Profile ids seen since the last upload; addVisit flushes it.
	 */
	public static HashSet<Integer> visits = new HashSet<Integer>();
	
	/**
	 * Cached unread count; -1 means not yet counted, so getUnreadMessagesCount recomputes it.
	 */
	public static int unreadMessages = -1;
	private static ApiWrapper instance = null;

	/**
	 * AQuery bound to the application context, used for every request of the instance.
	 */
	private AQuery aq;

	public ApiWrapper(boolean debug) {
		aq = new AQuery(Play4Men.getAppContext());
	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized ApiWrapper getInstance() {
		if (instance == null)
			instance = new ApiWrapper(true);
		return instance;
	}

	/**
	 * Being a set, repeated visits to one profile count once. On the third distinct id, the set is
	 * sent in its toString form, e.g. [3, 7, 9], and then cleared, so ids go up in batches of
	 * three.
	 */
	public static synchronized void addVisit(int uid) {
		visits.add(uid);
		if (visits.size() > 2) {
			ApiWrapper.getInstance().putVisits(visits.toString());
			visits.clear();
		}
	}
	
	/**
	 * Only non-premium users lose old messages. The delete runs on its own thread so the caller
	 * doesn't wait for the database.
	 */
	public void clearOldMessages() {
		if (!UserData.getInstance().isPremium()) {
			Runnable clearMsg = new Runnable() {
				@Override
				public void run() {
					SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
					Date d = new Date();
					// messages older than 30 days
					int mies = (int) ((d.getTime() - 30L * 24 * 60 * 60 * 1000) / 1000);
					String s[] = { mies + "" };
					db.execSQL("DELETE FROM messages WHERE arrived < ?", s);
				}
			};
			new Thread(clearMsg, "clean messages").start();
		}
	}

	/**
	 * Posts the visited-ids string for the current profile on a new thread; the response is not
	 * read.
	 */
	public void putVisits(String lista) {
		Runnable v = new Runnable() {
			@Override
			public void run() {
				HashMap<String, Object> p = new HashMap<String, Object>(2);
				p.put("profileId", UserData.getInstance().profileId);
				p.put("visitedPids", lista);

				AjaxCallback<String> cb = new AjaxCallback<String>();
				cb.url(ApiWrapper.URL_VISITS).type(String.class).params(p);
				
				aq.ajax(cb);
			}
		};
		new Thread(v, "visits").start();
	}

	/**
	 * True only when the XMPP connection is authenticated and s.wersja, parsed as an int, lies
	 * between 143 and 898 or is above 904. For example, 207 passes, 900 fails and 905 passes. A
	 * null service, a null connection or a non-numeric wersja throws, and the catch gives false.
	 */
	public boolean isXmppCapable(Sasiad s) {
		boolean b = false;
		try {
			if (xmppServiceHelper.mXmppConnection.isAuthenticated()) {
				int v = Integer.parseInt(s.wersja);
				if (v > 142 && v < 899)
					b = true;
				else if (v > 904)
					b = true;
			}
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	/**
	 * Fire-and-forget add or delete of a favourite on the server. The local friends set is not
	 * changed here; pingpong later replaces it from the server's answer.
	 */
	public void syncFriends(int friendId, boolean add) {
		Map<String, Object> cv = new HashMap<String, Object>();
		if (add)
			cv.put("action", "add");
		else
			cv.put("action", "del");
		cv.put("profileId", UserData.getInstance().profileId);
		cv.put("favId", friendId);

		AjaxCallback<String> cb = new AjaxCallback<String>();
		cb.url(ApiWrapper.URL_FRIENDS).type(String.class).params(cv);

		aq.ajax(cb);
	}

	/**
	 * Posts the recipient and sender ids to the push endpoint after each XMPP send; the empty
	 * callback ignores the result.
	 */
	public void sendNotificationToServer(Sasiad s) {
		Map<String, Object> cv = new HashMap<String, Object>();
		cv.put("to", s.id + "");
		cv.put("profileId", "" + UserData.getInstance().profileId);

		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
			}
		};
		cb.url(ApiWrapper.URL_PUSHNOTIFY).type(String.class).params(cv);

		aq.ajax(cb);
	}

	/**
	 * Unlike the text and location sends, the XMPP send here runs on the calling thread. Falls
	 * back to oldFashionSend when isXmppCapable is false.
	 */
	public void sendEmot(Sasiad s, int emotId) {
		if (isXmppCapable(s)) {
			xmppServiceHelper.sendMessage(
					s.id, 
					MSG_EMOT, 
					emotId + "");
			sendNotificationToServer(s);
		} else
			oldFashionSend(s, MSG_EMOT, emotId + "");
	}

	/**
	 * Heartbeat request whose query carries the profile id and the local neighbour count from
	 * countNeighInDB, which may query the database on first use.
	 */
	public void pingpong() {
		String url = ApiWrapper.URL_PINGPONG+"?pid="+UserData.getInstance().profileId+"&ncount="+countNeighInDB();
				
		AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// A missing body or a missing resp key is reported as a communication error, and
				// nothing is applied.
				if (json == null || json.isNull("resp")){
					showError(Play4Men.getAppContext().getResources().getString(R.string.blad_komunikacji));
				} else if (json.optString("resp").equalsIgnoreCase("noid")) {
					userDeleted();
				} else {
					if (!json.isNull("premium")) {
						// Each key is applied only when present. The 9999 default is used when
						// premium is present but not a number.
						UserData.getInstance().premiumEnd = json.optLong("premium", 9999);
					}
					if (!json.isNull("iab")){
						Play4Men.iabtok = json.optString("iab");
					}
					if (!json.isNull("friends")){
						JSONArray fr = json.optJSONArray("friends");
						if (fr!=null){
							// The friends set is rebuilt and swapped in whole, so readers never
							// see a half-filled set. Entries that aren't ints become 0 through
							// optInt.
							HashSet<Integer> tmpFr = new HashSet<Integer>();
							for (int i = 0; i < fr.length(); i++) {
								tmpFr.add(fr.optInt(i));
							}
							UserData.getInstance().friends = tmpFr;
						}
					}
					// Any non-null reconnect value rebuilds the XMPP connection. Failures are
					// ignored so that the preferences below still get saved.
					if (!json.isNull("reconnect")){
						if (xmppServiceHelper!=null){
							try {
								xmppServiceHelper.createConnection();
							} catch (Exception e) {
							}
						}
					}
					// Persists whichever fields were changed above.
					UserData.getInstance().synchronizePreferences();
				}
			}
		};
		// The callback is delivered off the main thread; it only touches data and broadcasts.
		cb.uiCallback(false);

		aq.ajax(url, JSONObject.class, -1, cb);
	}

	/**
	 * Broadcasts the deletion first so listeners can react. It then sets the profile id to -1,
	 * persists it, and empties messages and neigh; WHERE 1 matches every row.
	 */
	public void userDeleted() {
		Intent in = new Intent(bc_INFOS);
		in.putExtra("userdel", -1);
		Play4Men.getAppContext().sendBroadcast(in, Manifest.permission.BROADCAST);

		UserData.getInstance().profileId = -1;
		UserData.getInstance().synchronizePreferences();
		// wyrzucic wszystko z bazy !
		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
		db.execSQL("DELETE FROM messages WHERE 1");
		db.execSQL("DELETE FROM neigh WHERE 1");
	}

	/**
	 * The XMPP send and push run on a new thread so the caller returns at once; otherwise AQuery
	 * queues the HTTP fallback.
	 */
	public void sendTextMessage(final Sasiad s, final String tresc) {
		if (isXmppCapable(s)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					xmppServiceHelper.sendMessage(s.id, MSG_TXT, tresc);
					sendNotificationToServer(s);
				}
			};
			new Thread(r, "sendTextMessageThread").start();
		} else {
			oldFashionSend(s, MSG_TXT, tresc);
		}
	}

	public void sendLocationMessage(final Sasiad s) {

		// Content is latitude, longitude and accuracy from UserData, joined by commas, e.g.
		// 52.23,21.01,15.0.
		final String content = UserData.getInstance().latitude + ","
				+ UserData.getInstance().longitude + ","
				+ UserData.getInstance().accuracy;

		if (isXmppCapable(s)) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					xmppServiceHelper.sendMessage(s.id, MSG_LOCATION, content);
					sendNotificationToServer(s);
				}
			};
			new Thread(r, "sendTextMessageThread").start();
		} else {
			oldFashionSend(s, MSG_LOCATION, content);
		}

	}

	/**
	 * Uploads the image file to the image endpoint under a generated name, then records a local
	 * outgoing MSG_REMOTE_IMAGE row with that name as its content.
	 */
	public void sendImageMessage(final Sasiad s, final File img,
			final AqueryCallback caller) {
		// The name is profileId_recipientId_random.jpg, e.g. 17_42_ plus ten random characters
		// plus .jpg, so repeated uploads to one recipient get distinct names.
		final String filename = UserData.getInstance().profileId + "_" + s.id
				+ "_" + StaticHelper.randomString(10) + ".jpg";

		Map<String, Object> cv = new HashMap<String, Object>();
		cv.put("from", UserData.getInstance().profileId);
		cv.put("to", s.id);
		cv.put("filename", filename);
		// A File value in the params makes AQuery post the request as a multipart upload.
		cv.put("theimage", img);

		if (isXmppCapable(s)) {
			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					long teraz = new Date().getTime();

					// Without a server answer, nothing goes over XMPP and no local row is written;
					// the caller still gets the null result.
					if (json == null) {
						showError(Play4Men.getAppContext().getResources()
								.getString(R.string.blad_komunikacji));
						caller.aqueryResult(url, json, status);
						return;
					}
					// Only the file name travels over XMPP, as the MSG_REMOTE_IMAGE content.
					xmppServiceHelper.sendMessage(s.id, MSG_REMOTE_IMAGE, filename);
					sendNotificationToServer(s);

					SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("nid", s.id);
					// arrived is in seconds, matching the cutoff in clearOldMessages.
					cv.put("arrived", teraz / 1000);
					cv.put("type", MSG_REMOTE_IMAGE);
					cv.put("content", filename);
					cv.put("iamsender", true);
					cv.put("unread", false); // nie moja != nie nieprzeczytana
												// :)
					db.insert("messages", null, cv);
					caller.aqueryResult(url, json, status);

				}
			};
			cb.url(URL_IMAGEMESSAGE).type(String.class).params(cv);

			aq.ajax(cb);
		} else {

			// In this branch the local row is written whatever the upload returned, including
			// null.
			AjaxCallback<String> cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					long teraz = new Date().getTime();

					SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
					ContentValues cv = new ContentValues();
					cv.put("nid", s.id);
					cv.put("arrived", teraz / 1000);
					cv.put("type", MSG_REMOTE_IMAGE);
					cv.put("content", filename);
					cv.put("iamsender", true);
					cv.put("unread", false);

					db.insert("messages", null, cv);
					caller.aqueryResult(url, json, status);
				}
			};
			cb.url(URL_IMAGEMESSAGE).type(String.class).params(cv);

			aq.ajax(cb);

			// The file itself is also posted to the message endpoint with a MSG_IMAGE package. The
			// caller's aqueryResult therefore runs twice here, once per request, in whichever
			// order they finish.
			String sendpkg = "";
			try {
				JSONObject pkg = new JSONObject();
				pkg.put("toId", s.id);
				pkg.put("fromId", UserData.getInstance().profileId);
				pkg.put("type", MSG_IMAGE);
				sendpkg = pkg.toString();
			} catch (Exception e) {
				e.printStackTrace();
				showError("Error!");
			}
			cv = new HashMap<String, Object>();
			cv.put("sendpckg", sendpkg);
			cv.put("messageStr", img);

			cb = new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json, AjaxStatus status) {
					caller.aqueryResult(url, json, status);
				}
			};
			cb.url(ApiWrapper.URL_MSG).type(String.class).params(cv);

			aq.ajax(cb);

		}

	}

	/**
	 * HTTP fallback. sendpckg is a JSON object with toId, fromId and type, e.g.
	 * {"toId":42,"fromId":17,"type":1}, and messageStr is the Base64 of the content bytes. If the
	 * JSON cannot be built, sendpckg stays empty and the request is still sent.
	 */
	public void oldFashionSend(Sasiad s, int typ, String content) {
		String sendpkg = "";

		try {
			JSONObject pkg = new JSONObject();
			pkg.put("toId", s.id);
			pkg.put("fromId", UserData.getInstance().profileId);
			pkg.put("type", typ);
			sendpkg = pkg.toString();
		} catch (Exception e) {
			e.printStackTrace();
			showError("Error!");
		}
		Map<String, Object> cv = new HashMap<String, Object>();
		cv.put("sendpckg", sendpkg);
		cv.put("messageStr", Base64.encodeToString(content.getBytes(),
				Base64.DEFAULT));

		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				// Only a missing body is reported; the response text is not inspected.
				if (json == null)
					showError(Play4Men.getAppContext().getResources()
							.getString(R.string.blad_komunikacji));
			}
		};
		cb.url(ApiWrapper.URL_MSG).type(String.class).params(cv);

		aq.ajax(cb);
	}

	/**
	 * Adds a post at the current coordinates, with the text Base64-encoded. The confirmation shows
	 * only for status codes 200 through 298; failures are silent.
	 */
	public void sendHPEntry(String s) {
		Map<String, Object> cv = new HashMap<String, Object>();

		cv.put("longitude", UserData.getInstance().longitude);
		cv.put("latitude", UserData.getInstance().latitude);
		cv.put("content", Base64.encodeToString(s.getBytes(), Base64.DEFAULT));
		cv.put("action", "add");
		cv.put("profileId",
				UserData.getInstance().profileId + "");

		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() > 199 && status.getCode() < 299) {
					showInfo(Play4Men.getAppContext().getResources()
							.getString(R.string.dodales_wpis_do_hp));
				}
			}
		};

		cb.url(ApiWrapper.URL_HP).type(String.class).params(cv);
		aq.ajax(cb);
	}

	/**
	 * Reports profile repId with a free-text reason. The success notice appears for codes 200 to
	 * 298, and nothing appears otherwise.
	 */
	public void sendReport(int repId, String reason) {
		Map<String, Object> cv = new HashMap<String, Object>();

		cv.put("profileId", UserData.getInstance().profileId);
		cv.put("repoId", repId);
		cv.put("comment", reason);

		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() > 199 && status.getCode() < 299) {
					showInfo(Play4Men.getAppContext().getResources()
								.getString(R.string.report_success));
				}
			}
		};

		cb.url(ApiWrapper.URL_REPORT).type(String.class).params(cv);
		aq.ajax(cb);
	}

	/**
	 * Removes post hpid of the current profile, with the same status rule as sendHPEntry for the
	 * notice.
	 */
	public void removeHPEntry(int hpid) {
		Map<String, Object> cv = new HashMap<String, Object>();

		cv.put("profileId", UserData.getInstance().profileId + "");
		cv.put("action", "remove");
		cv.put("id", hpid + "");

		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				if (status.getCode() > 199 && status.getCode() < 299) {
					showInfo(Play4Men.getAppContext().getResources()
							.getString(R.string.wpis_zostal_usuniety));
				}
			}
		};

		cb.url(ApiWrapper.URL_HP).type(String.class).params(cv);
		aq.ajax(cb);
	}

	/**
	 * AQuery calls the method named aqueryResult on caller by reflection, passing the JSONArray
	 * result.
	 */
	public void getLokale(AqueryCallback caller) {
		Map<String, Object> cv = new HashMap<String, Object>();

		cv.put("longitude", UserData.getInstance().longitude);
		cv.put("latitude", UserData.getInstance().latitude);

		aq.ajax(URL_PLACES, cv, JSONArray.class, caller, "aqueryResult");
	}

	/**
	 * Fetches posts within the given distance. Authors listed under new are stored in neigh before
	 * the caller gets the JSON. When the answer is null, the caller is never called.
	 */
	public void getHydepark(int distance, AqueryCallback caller) {
		Map<String, Object> cv = new HashMap<String, Object>();

		cv.put("longitude", UserData.getInstance().longitude);
		cv.put("latitude", UserData.getInstance().latitude);
		cv.put("distance", distance);

		AjaxCallback<JSONObject> hpCallback = new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {

					SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();

					if (!json.isNull("new")) {
						// The transaction is marked successful even after a parse error, so users
						// stored before the failing entry are kept.
						db.beginTransaction();
						try {
							JSONArray newUsers = json.getJSONArray("new");
							for (int i = 0; i < newUsers.length(); i++) {
								JSONObject u = newUsers.getJSONObject(i);
								putUserInDB(u, db);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						db.setTransactionSuccessful();
						db.endTransaction();
					}

					caller.aqueryResult(url, json, status);

				}
			}
		};
		hpCallback.uiCallback(false);

		aq.ajax(URL_HP, cv, JSONObject.class, hpCallback);
	}

	/**
	 * Blocks the calling thread until the answer arrives. Returns false when the server answers
	 * without profileName or when anything throws, for example on a null result.
	 * countUnreadMessages deletes the messages of senders that get false.
	 */
	public boolean fetchUser(int userId) {
		try {
			JSONObject p = new JSONObject();
			p.put("longitude", UserData.getInstance().longitude);
			p.put("latitude", UserData.getInstance().latitude);
			p.put("userId", userId);
			p.put("profileId", UserData.getInstance().profileId);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("jsonData", p.toString());

			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>();
			cb.url(ApiWrapper.URL_GETUSER).type(JSONObject.class);
			cb.params(params);

			aq.sync(cb);

			// a failed request says nothing of the user; false only when the server answers without him
			if (cb.getStatus().getCode() != 200)
				return true;
			JSONObject u = cb.getResult();
			if (!u.has("profileName"))
				return false;
			else {
				SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
				putUserInDB(u, db);
				return true;
			}

		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Synchronized so two first calls don't both run the query. recoveryFromCode resets the cache
	 * to -1 after emptying neigh, which forces a recount.
	 */
	public static synchronized int countNeighInDB() {
		// zwraca ilosc sasiadow w bazie. Ustawia tez zmienna ileZnajomych,
		// zeby dluzej nie liczyc
		if (Play4Men.ileZnajomych < 0) {
			SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
			Cursor c = db.rawQuery("SELECT count(1) FROM neigh", null);
			c.moveToFirst();
			Play4Men.ileZnajomych = c.getInt(0);
			c.close();
		}
		return Play4Men.ileZnajomych;
	}
	
	/**
	 * Full neighbour refresh. It sends the local count, profile id, position and version, then
	 * applies the server's changes to neigh in this order: removals, distance updates, new users.
	 * Finally it builds the ordered top-profile list and broadcasts FINISHED_FETCH.
	 */
	public void getNeighbours() {
		final ArrayList<Integer> tmpTopProfiles = new ArrayList<Integer>();
		final SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();

		// Same cache fill as countNeighInDB, done here without its lock.
		if (Play4Men.ileZnajomych < 0) {
			Cursor c = db.rawQuery("SELECT count(1) FROM neigh", null);
			c.moveToFirst();
			Play4Men.ileZnajomych = c.getInt(0);
			c.close();
		}

		try {

			JSONObject jsonData = new JSONObject();
			jsonData.put("ncount", Play4Men.ileZnajomych);
			jsonData.put("profileId", UserData.getInstance().profileId);
			jsonData.put("longitude", UserData.getInstance().longitude);
			jsonData.put("latitude", UserData.getInstance().latitude);
			jsonData.put("version", wersja);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("jsonData", jsonData.toString());

			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json,
						AjaxStatus status) {
					// A null answer shows an error and returns without the FINISHED_FETCH
					// broadcast.
					if (json == null) {
						showError(Play4Men
								.getAppContext()
								.getResources()
								.getString(R.string.blad_komunikacji));
						return;
					}

					if (!json.isNull("topProfiles")) {
						try {
							for (int i = 0; i < json
									.getJSONArray("topProfiles").length(); i++) {
								tmpTopProfiles.add(json.getJSONArray(
										"topProfiles").getInt(i));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (!json.isNull("remove_ids")) {
						try {
							StringBuilder sb = new StringBuilder();
							for (int i = 0; i < json.getJSONArray("remove_ids")
									.length(); i++) {
								sb.append(
										json.getJSONArray("remove_ids").getInt(
												i)).append(",");
							}
							// The trailing 0 closes the list after the last comma: ids 5 and 8
							// give 5,8,0, so the IN clause stays well formed. Messages of removed
							// neighbours are deleted too.
							sb.append("0");
							db.beginTransaction();
							db.execSQL("DELETE FROM neigh WHERE pid in ("
									+ sb.toString() + ")");
							db.execSQL("DELETE FROM messages WHERE nid in ("
									+ sb.toString() + ")");
							db.setTransactionSuccessful();
							db.endTransaction();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					if (!json.isNull("update")) {

						try {

							db.beginTransaction();
							JSONArray updates = json.getJSONArray("update");
							for (int i = 0; i < updates.length(); i++) {
								JSONObject uAct = updates.getJSONObject(i);

								ContentValues cv = new ContentValues();
								// A missing d falls back to 9999999, the same default distance
								// putUserInDB uses, and a missing l falls back to 0. A missing u
								// targets pid 0.
								cv.put("distance",
										uAct.optInt("d", 9999999 // DEFAULT DISTANCE
										));
								cv.put("lastonline", uAct.optInt("l", 0));
								db.update(
										"neigh",
										cv,
										"pid = ?",
										new String[] { uAct.optInt("u", 0)
												+ "" });
							}
							db.setTransactionSuccessful();
							db.endTransaction();

						} catch (Exception e) {
							e.printStackTrace();
						}

					}

					// Stored before the top-profile lookup below, so new top users are already in
					// neigh.
					if (!json.isNull("new")) {
						db.beginTransaction();
						try {
							JSONArray newUsers = json.getJSONArray("new");
							for (int i = 0; i < newUsers.length(); i++) {
								JSONObject u = newUsers.getJSONObject(i);
								putUserInDB(u, db);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						db.setTransactionSuccessful();
						db.endTransaction();
					}

					ArrayList<TopProfileHelper> tmpTopProfilesSasiad = new ArrayList<TopProfileHelper>();

					if (!tmpTopProfiles.isEmpty()) {
						// Turns the list's toString, e.g. [12, 34], into 12 and 34 as bind
						// arguments for the placeholders.
						String[] sTpr = tmpTopProfiles.toString().replaceAll(
								"[^0-9,]", "").split(",");
						Cursor c = db.rawQuery(
								"SELECT * FROM neigh WHERE pid in ("
										+ StaticHelper.makePlaceholders(tmpTopProfiles
												.size()) + ")", sTpr);
						if (c.moveToFirst()) {
							do {
								TopProfileHelper tph = new TopProfileHelper();
								tph.mainImage = THUMBS
										+ c.getString(c.getColumnIndex("milink"));
								// Column 0 is taken as the profile id.
								tph.profileId = c.getInt(0);
								tmpTopProfilesSasiad.add(tph);
							} while (c.moveToNext());
						}
						c.close();
					}

					// The IN query returns rows in database order. This loop restores the server's
					// order, and ids absent from neigh are dropped.
					ArrayList<TopProfileHelper> topProfileServ = new ArrayList<TopProfileHelper>();
					// tu w odpowiedniej kolejnosci
					for (Integer pid : tmpTopProfiles) {
						for (TopProfileHelper h : tmpTopProfilesSasiad) {
							if (h.profileId == pid) {
								topProfileServ.add(h);
							}
						}
					}

					Play4Men.addTopProfiles(topProfileServ);
					tmpTopProfilesSasiad.clear();
					topProfileServ.clear();

					Intent broadcast = new Intent(bc_FINISHED_FETCH);
					broadcast.putExtra("error", false);
					Play4Men.getAppContext().sendBroadcast(broadcast);

				}
			};

			cb.uiCallback(false);

			aq.ajax(URL_NEIGHS, params, JSONObject.class, cb);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Shows text through an INFOS broadcast that only receivers holding the app's BROADCAST
	 * permission get; showInfo does the same with style INFO_INFO.
	 */
	public static void showError(String s) {
		Intent in = new Intent(bc_INFOS);
		in.putExtra("text", s);
		in.putExtra("style", INFO_ERROR);
		Play4Men.getAppContext().sendBroadcast(in, Manifest.permission.BROADCAST);
	}

	public static void showInfo(String s) {
		Intent in = new Intent(bc_INFOS);
		in.putExtra("text", s);
		in.putExtra("style", INFO_INFO);
		Play4Men.getAppContext().sendBroadcast(in, Manifest.permission.BROADCAST);
	}

	/**
	 * Keeps an existing authenticated service. In any other state, including a null helper, it
	 * clears the reference and binds anew on a background thread. xmppServiceHelper stays null
	 * until onServiceConnected fires, so sends made right after this take the HTTP path.
	 */
	public static void doBindService() {
		xmppKeepInHeap = false;
		// jesli serwis juz dziala, nie uruchamiamy ponownie
		try {
			if (!xmppServiceHelper.mXmppConnection.isAuthenticated()) {
				xmppServiceHelper = null;
			}
		} catch (Exception e) {
			xmppServiceHelper = null;
		}
		if (xmppServiceHelper == null)
			new Thread(new Runnable() {
				@Override
				public void run() {
					Play4Men.getAppContext().bindService(
							new Intent(Play4Men.getAppContext(), P4MXmpp.class),
							mConnection, Context.BIND_AUTO_CREATE);
				}
			}).start();

	}

	/**
	 * Unbinds and stops the service unless xmppKeepInHeap is set. Errors such as unbinding when
	 * not bound are printed and ignored.
	 */
	public static void doUnbindService() {
		try {
			if (!xmppKeepInHeap) {
				Play4Men.getAppContext().unbindService(mConnection);
				Play4Men.getAppContext().stopService(
						new Intent(Play4Men.getAppContext(), P4MXmpp.class));
				xmppServiceHelper = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true and records the current time when the key has never run, or last ran at least
	 * minSecondsBetween seconds ago. Otherwise it returns false and leaves the timestamp alone.
	 * With 60 seconds, a call 30 s after the last allowed one returns false, and a call at 70 s
	 * returns true and restarts the window.
	 */
	public static synchronized boolean isItTimeForThis(int what, int minSecondsBetween) {
		long teraz = new Date().getTime();
		if (timerMap.indexOfKey(what)>-1){
			if ((teraz - timerMap.get(what)) < (minSecondsBetween * 1000)) {
				return false;
			}
			else {
				timerMap.put(what, teraz);
				return true;
			}
		} else {
			timerMap.put(what, teraz);
			return true;
		}
	}

	/**
	 * Asks AQuery for a location with a 30 s timeout, up to 4 iterations, tolerance 1 and accuracy
	 * 10. Each non-null fix is saved to UserData and persisted, then triggers getNeighbours and
	 * marks the list for reload.
	 */
	public void startLocation() {
		LocationAjaxCallback loc = new LocationAjaxCallback() {
			@Override
			public void callback(String url, Location loc, AjaxStatus status) {
				if (loc != null) {
					UserData.getInstance().latitude = loc.getLatitude();
					UserData.getInstance().longitude = loc.getLongitude();
					UserData.getInstance().accuracy = loc.getAccuracy();

					UserData.getInstance().synchronizePreferences();
					getNeighbours();
					Play4Men.reloadList = true;
				}
			}
		};
		loc.timeout(30000);
		loc.iteration(4);

		loc.tolerance(1);
		loc.accuracy(10);

		loc.uiCallback(false);

		loc.async(Play4Men.getAppContext());
	}

	/**
	 * Upserts visit entries into visits as vid and visit date, and stores unknown visitors from
	 * newusers in neigh, all in one transaction. The caller always gets the result, null included.
	 */
	public void getVisitors(final AqueryCallback caller) {
		try {
			JSONObject data = new JSONObject();
			data.put("latitude", UserData.getInstance().latitude);
			data.put("longitude", UserData.getInstance().longitude);
			data.put("profileId", UserData.getInstance().profileId);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("jsonData", data.toString());

			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json,
						AjaxStatus status) {
					SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
					db.beginTransaction();

					if (json != null && !json.isNull("visits")) {
						JSONArray visitArray = json.optJSONArray("visits");
						if (visitArray != null) {
							for (int i = 0; i < visitArray.length(); i++) {
								JSONObject visit = visitArray.optJSONObject(i);

								ContentValues cv = new ContentValues(2);
								cv.put("vid", visit.optInt("profileId", 0));
								cv.put("visit", visit.optInt("visitDate", 0));
								db.replace("visits", null, cv);
							}
						}
					}

					if (json != null && !json.isNull("newusers")) {
						JSONArray newUsers = json.optJSONArray("newusers");
						if (newUsers != null) {
							for (int i = 0; i < newUsers.length(); i++) {
								JSONObject u = newUsers.optJSONObject(i);
								putUserInDB(u, db);
							}
						}
					}

					db.setTransactionSuccessful();
					db.endTransaction();

					caller.aqueryResult(url, json, status);
				}
			};

			aq.ajax(URL_VISITS, params, JSONObject.class, cb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern as getVisitors, for a random set of users delivered under new.
	 */
	public void getRandomNeighbours(final AqueryCallback caller) {
		try {
			JSONObject data = new JSONObject();
			data.put("latitude", UserData.getInstance().latitude);
			data.put("longitude", UserData.getInstance().longitude);
			data.put("profileId", UserData.getInstance().profileId);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("jsonData", data.toString());

			AjaxCallback<JSONObject> cb = new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject json,
						AjaxStatus status) {
					SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
					db.beginTransaction();

					if (json != null && !json.isNull("new")) {
						JSONArray newUsers = json.optJSONArray("new");
						if (newUsers != null) {
							for (int i = 0; i < newUsers.length(); i++) {
								JSONObject u = newUsers.optJSONObject(i);
								putUserInDB(u, db);
							}
						}
					}

					db.setTransactionSuccessful();
					db.endTransaction();

					caller.aqueryResult(url, json, status);
				}
			};

			aq.ajax(URL_RAND_NEIGHS, params, JSONObject.class, cb);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the whole local profile. Free-text fields go Base64-encoded and the sets go in their
	 * toString form, e.g. [1, 3]. The callback shows the updated notice whatever the status, then
	 * refreshes the neighbours.
	 */
	public void postUpdateToServer() {
		UserData ud = UserData.getInstance();

		Map<String, Object> p = new HashMap<String, Object>();
		p.put("profileName", Base64.encodeToString(ud.profileName.getBytes(),
				Base64.DEFAULT));
		p.put("profileId", ud.profileId);
		p.put("age", ud.age);
		p.put("weight", ud.weight);
		p.put("height", ud.height);
		p.put("status", ud.status);
		p.put("role", ud.role);
		p.put("lookingFor", ud.lookingFor.toString());
		p.put("mainImage", ud.mainPhoto);
		p.put("aboutMe",
				Base64.encodeToString(ud.aboutMe.getBytes(), Base64.DEFAULT));
		p.put("headerLine",
				Base64.encodeToString(ud.headline.getBytes(), Base64.DEFAULT));
		p.put("lang", Locale.getDefault().getLanguage());
		
		p.put("friends", ud.friends.toString());
		
		AjaxCallback<String> cb = new AjaxCallback<String>() {
			@Override
			public void callback(String url, String json, AjaxStatus status) {
				showInfo(Play4Men
						.getAppContext()
						.getResources()
						.getString(R.string.profil_zostal_zaktualizowany));
				getNeighbours();
			}
		};

		cb.url(URL_PROFILEMANAGE + "?a=update&v=" + wersja).type(
				String.class).params(p);

		aq.ajax(cb);
	}

	/**
	 * Uploads the file for image slot imageId; AQuery calls caller.aqueryResult with the String
	 * answer.
	 */
	public void addImageToProfile(int imageId, File f, AqueryCallback caller) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("profileId", UserData.getInstance().profileId);
		p.put("imgId", imageId);
		p.put("action", "add");
		p.put("imageData", f);

		aq.ajax(URL_PROFILEIMAGES, p, String.class, caller, "aqueryResult");
	}

	/**
	 * Fire-and-forget removal; the local image list is not changed here.
	 */
	public void removeImageFromProfile(int imageId) {
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("profileId", UserData.getInstance().profileId);
		p.put("imgId", imageId);
		p.put("action", "remove");

		AjaxCallback<String> cb = new AjaxCallback<String>();
		cb.url(URL_PROFILEIMAGES).type(String.class).params(p);

		aq.ajax(cb);
	}

	/**
	 * Polls for messages. New senders are stored first so countUnreadMessages can join the
	 * messages to a name. Messages are then inserted as unread, followed by a NEWMESSAGES
	 * broadcast with uid -10 and the notification sound.
	 */
	public void fetchMessages() throws Exception {
		JSONObject o = new JSONObject();
		o.put("profileId", UserData.getInstance().profileId);
		o.put("longitude", UserData.getInstance().longitude);
		o.put("latitude", UserData.getInstance().latitude);
		o.put("ncount", countNeighInDB());

		Map<String, Object> p = new HashMap<String, Object>();
		p.put("jsonData", o.toString());

		aq.ajax(URL_MSG, p, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json,
							AjaxStatus status) {
						if (json == null)
							return;
						SQLiteDatabase db = P4MDb.getDB()
								.getWritableDatabase();
						if (!json.isNull("newusers")) {
							JSONArray newUsers = json.optJSONArray("newusers");
							if (newUsers != null) {
								db.beginTransaction();
								for (int i = 0; i < newUsers.length(); i++) {
									JSONObject u = newUsers.optJSONObject(i);
									putUserInDB(u, db);
								}
								db.setTransactionSuccessful();
								db.endTransaction();
							}
						}

						if (!json.isNull("messages")) {
							JSONArray messages = json.optJSONArray("messages");
							if (messages != null) {
								db.beginTransaction();
								for (int i = 0; i < messages.length(); i++) {
									JSONObject u = messages.optJSONObject(i);
									ContentValues cv = new ContentValues();
									// MSG_IMAGE entries are dropped without writing a row.
									if (u.optInt("type") != MSG_IMAGE) {
										// A photo-removal notice passes the parsed content to
										// UserData.images.remove and skips the row. If the content
										// doesn't parse, the catch falls through and the entry is
										// stored like a normal message.
										if (u.optInt("type") == MSG_ADMIN_FOTO_REMOVE){
											try {
												UserData.getInstance().images.remove(
														Integer.parseInt( u.optString("content","-1")));	
												showInfo(Play4Men
														.getAppContext()
														.getResources()
														.getString(R.string.zdjecie_odrzucone));
												continue;
											} catch (Exception e) {
											}
										}
										cv.put("nid", u.optString("from"));
										cv.put("arrived", u.optInt("arrived"));
										cv.put("type", u.optInt("type"));
										// Content arrives Base64-encoded, the same way
										// oldFashionSend sends it.
										cv.put("content", new String(Base64
												.decode(
														u
																.optString("content"),
														Base64.DEFAULT)));
										cv.put("iamsender", false);
										cv.put("unread", true);
										db.insert("messages", null, cv);
									}
								}
								db.setTransactionSuccessful();
								db.endTransaction();
								Intent broadcast = new Intent(bc_NEWMESSAGES);
								broadcast.putExtra("uid", -10);
								Play4Men.getAppContext().sendBroadcast(
										broadcast, Manifest.permission.BROADCAST);
								try {
									Uri notification = RingtoneManager
											.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
									Ringtone r = RingtoneManager
											.getRingtone(
													Play4Men.getAppContext(),
													notification);
									r.play();
								} catch (Exception e) {					
									// wlaczone "powiadom o wiadomosci" ale na tablecie bez dzwieku zwykle
									// toteż nie jest to żaden błąd i nie należy nic o tym wyświetlać
								}
							}
						}
						
						// Runs even when nothing new arrived, so unreadMessages is refreshed on
						// every poll.
						ApiWrapper.countUnreadMessages();
					}
				}.uiCallback(false));
	}

	/**
	 * Counts unread message rows, not senders. A row whose sender has no neigh entry triggers a
	 * blocking fetchUser: true counts the row, false queues the sender for deletion. Example:
	 * three unread from a known user plus one from a sender the server no longer returns gives 3,
	 * and that sender's messages are deleted.
	 */
	public synchronized static int countUnreadMessages(){
		int r = 0;
		HashSet<Integer> toRemove = new HashSet<Integer>();
		
		// The unread-sender list is rebuilt from scratch each time, so stale senders disappear.
		Play4Men.clearAllUnreadSenders();
		SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
		Cursor c = db.rawQuery(
				"SELECT messages.nid , neigh.name FROM messages LEFT JOIN neigh ON (nid=pid) WHERE unread = ?",
				new String[]{"1"});
		if (c.moveToFirst()) {
			do {
				if (c.getString(1) == null) { // nadawca nieznany lokalnie
					if (ApiWrapper.getInstance().fetchUser(c.getInt(0))) {
						r++;
						Play4Men.addUnreadSender(c.getInt(0));
					} else {
						toRemove.add(c.getInt(0));
					}
					// Usunięte konto, do kosza :)
				} else {
					Play4Men.addUnreadSender(c.getInt(c
							.getColumnIndex("nid")));
					r++;
				}
			} while (c.moveToNext());
		}
		c.close();
		// Deletion errors are swallowed; the count already leaves these rows out.
		try {
			if (toRemove.size() > 0) {
				String[] nids = new String[toRemove.size()];
				int i = 0;
				for (Integer idtir : toRemove) {
					nids[i++] = idtir + "";
				}
				db
						.execSQL(
								"DELETE FROM messages WHERE nid in (" + StaticHelper.makePlaceholders(toRemove.size()) + ")",
								nids);
			}
		} catch (Exception e) {
		}
		unreadMessages = r;
		return r;
	}
	
	/**
	 * Returns the cached count, recounting when it is still -1 or when force is set.
	 */
	public synchronized static int getUnreadMessagesCount(boolean force){
		
		if (unreadMessages == -1 || force) {
			unreadMessages = countUnreadMessages();
		}
		
		return unreadMessages;
	}
	
	/**
	 * Upserts one user into neigh through replace, with defaults for missing keys such as name
	 * Anonim and distance 9999999. A null object is skipped, which is what optJSONObject yields
	 * for a non-object entry.
	 */
	public void putUserInDB(JSONObject u, SQLiteDatabase inDB) {
		if (u!=null){
			ContentValues cv = new ContentValues();
			cv.put("name", u.optString("profileName", "Anonim"));
			cv.put("pid", u.optInt("profileId", 0));
			cv.put("age", u.optInt("age", 0));
			cv.put("weight", u.optInt("weight", 0));
			cv.put("height", u.optInt("height", 0));
			cv.put("serial", u.optInt("serial", 0));
			cv.put("language", u.optString("lang", "pl"));
			cv.put("aboutme", u.optString("aboutMe", ""));
			cv.put("headline", u.optString("headline", ""));
			cv.put("lookingfor", u.optString("lookingFor", ""));
			cv.put("status", u.optInt("status", 0));
			cv.put("role", u.optInt("role", 0));
			cv.put("mainimage", u.optInt("mainPhoto", 0));
			cv.put("images", u.optString("images", ""));
			cv.put("imagesserial", u.optString("imagesSerial", ""));
			cv.put("lastonline", u.optInt("lastOnline", 0));
			cv.put("version", u.optInt("version", 0));
			cv.put("distance", u.optInt("distance", 9999999));
			cv.put("milink", u.optString("milink"));
	
			inDB.replace("neigh", "", cv);
		}
	}
	
	/* logowanie premium !*/
	public void recoveryLogin(final AqueryCallback sender, String login, String pass){
		// Posts the login and password; a resp key in the answer means the credentials were
		// rejected. On success the login is saved and the returned ss is redeemed through
		// recoveryFromCode, which then calls sender. If the answer has neither resp nor ss, sender
		// is never called.
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("profileName", login);
		p.put("password", pass);
		
		aq.ajax(ApiWrapper.URL_LOGINTOSS, p, JSONObject.class, new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject r, AjaxStatus status) {
				if (r==null){
					showError(Play4Men.getAppContext()
									.getResources()
									.getString(R.string.blad_komunikacji));
					sender.aqueryResult(url, null, status);
					return;
				}

				if (!r.isNull("resp")){
					showError(
							Play4Men.getAppContext().getResources().getString(R.string.zly_login_lub_haslo));
					sender.aqueryResult(url, null, status);
				} else {
					// ustawic login !
					if (!r.isNull("ss")){
						UserData.getInstance().optionalLogin = login;
						UserData.getInstance().synchronizePreferences();
						recoveryFromCode(sender, r.optString("ss"));
					}
				}
				
			}
		});
		
	}
	
	/**
	 * Creates a new profile. The answer must contain both id and ss, which are stored as profileId
	 * and secureString and persisted. Any other outcome shows a communication error and passes
	 * null to sender.
	 */
	public void register(final AqueryCallback sender){
		aq.ajax(URL_PROFILEMANAGE +"?a=register", JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject r, AjaxStatus status) {

				if (r==null){
					// nowa rejestracja i nie ma connect !???
					showError(Play4Men.getAppContext()
							.getResources()
							.getString(R.string.blad_komunikacji));
					sender.aqueryResult(url, null,status);
					return;
				}
				
				if (r.isNull("id") || r.isNull("ss")){
					showError(Play4Men.getAppContext()
							.getResources()
							.getString(R.string.blad_komunikacji));
					sender.aqueryResult(url, null,status);
					return;
				} else {
					UserData.getInstance().profileId = r.optInt("id");
					UserData.getInstance().secureString = r.optString("ss");
					UserData.getInstance().synchronizePreferences();
					sender.aqueryResult(url, r, status);
				}
				
			}

		});
	}
	
	/**
	 * Restores a whole profile from a recovery code: the server's profile overwrites UserData.
	 * Then neigh is emptied and the neighbour count is reset to -1, so the next fetch rebuilds the
	 * list from zero.
	 */
	public void recoveryFromCode(final AqueryCallback sender, String code){
		aq.ajax(URL_RECOVERY+"?cd="+code, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject r, AjaxStatus status) {
				
				if (r==null){
					showError(Play4Men
								.getAppContext()
								.getResources()
								.getString(R.string.blad_komunikacji));
					sender.aqueryResult(url, null,status);
					return;
				}
				
				if (!r.isNull("profile")){
					JSONObject ru = r.optJSONObject("profile");
					// odwrotnie niż rejestracja !
					UserData u = UserData.getInstance();
					u.profileId = ru.optInt("profileId");
					u.profileName= ru.optString("profileName");
					u.age= ru.optInt("age");
					u.weight=ru.optInt("weight");
					u.height=ru.optInt("height");
					u.aboutMe = ru.optString("aboutMe");
					u.headline = ru.optString("headline");
					u.role = ru.optInt("role");
					u.status = ru.optInt("status");
					u.secureString = ru.optString("secureString");
					u.lookingFor.clear();
					u.images.clear();
					String lookingForStr = ru.optString("lookingFor");
					// lookingFor and images arrive as digit strings, one value per character: 135
					// becomes 1, 3 and 5. Non-digit characters are skipped by the catch.
					for (int i = 0;i<lookingForStr.length();i++){
						try {
							u.lookingFor.add(Integer.parseInt(Character.toString(lookingForStr.charAt(i))));	
						} catch (Exception e) {
						}
					}
					String imagesStr = ru.optString("images");
					for (int i = 0;i<imagesStr.length();i++){
						try {
							u.images.add(Integer.parseInt(Character.toString(imagesStr.charAt(i))));
						} catch (Exception e) {
						}
					}
					u.mainPhoto = ru.optInt("mainPhoto");
					u.synchronizePreferences();
					// i wypuścić, niech się pobiorą dokładnie jeszcze raz
					P4MDb.getDB().getWritableDatabase()
								.execSQL("DELETE FROM neigh WHERE 1");
					Play4Men.ileZnajomych = -1;
					sender.aqueryResult(url, r, status);
					return;
				} else {
					// Without a profile in the answer the code is rejected, and sender gets null.
					showError(Play4Men
							.getAppContext()
							.getResources()
							.getString(R.string.kod_niepoprawny));
					sender.aqueryResult(url, null,status);
				}
				
				
			}
		});
	}
}
