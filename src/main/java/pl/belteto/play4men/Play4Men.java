/*
 * Keeps the application context in a static field set in onCreate, along with public static flags
 * and counters that screens and the test host read and reset directly. The top-profile list is
 * stored and read only through synchronized methods that copy it, so no caller ever holds the
 * stored list itself. getAppContext returns null until onCreate has run.
 */
package pl.belteto.play4men;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * Application class: the process-wide context and the flags the screens hand to each other.
 */
public class Play4Men extends Application {

	private static Context context;

	public static File tmpFile = null;
	// neighbours in the db, -1 until counted again
	public static int ileZnajomych = -1;
	public static boolean reloadList = false;
	public static boolean refetchList = false;
	public static boolean registrationProcess = false;
	public static String iabtok = "";

	private static ArrayList<TopProfileHelper> topProfiles = new ArrayList<TopProfileHelper>();
	private static HashSet<Integer> unreadSenders = new HashSet<Integer>();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
	}

	public static Context getAppContext() {
		return context;
	}

	public static File getTmpFile() {
		return tmpFile;
	}

	/**
	 * Keeps a copy: the caller clears its list right after.
	 */
	public static synchronized void addTopProfiles(ArrayList<TopProfileHelper> list) {
		// A later call replaces the stored list rather than adding to it.
		topProfiles = new ArrayList<TopProfileHelper>(list);
	}

	public static synchronized ArrayList<TopProfileHelper> getTopProfiles() {
		return new ArrayList<TopProfileHelper>(topProfiles);
	}

	public static synchronized void addUnreadSender(int senderId) {
		unreadSenders.add(senderId);
	}

	public static synchronized void clearAllUnreadSenders() {
		unreadSenders.clear();
	}
}
