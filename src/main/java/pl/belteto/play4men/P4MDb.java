/*
 * Opens the app's local SQLite database of messages, neighbour profiles and visits through one
 * shared helper. getDB lazily builds a single instance on the application context at schema
 * version 11, and onCreate runs the three CREATE statements on first open. Any version change
 * drops all three tables and recreates them empty, so cached data is thrown away rather than
 * migrated.
 */
package pl.belteto.play4men;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class P4MDb extends SQLiteOpenHelper {

	/**
	 * Shared helper built on first getDB call.
	 */
	private static P4MDb instance = null;

	private String msg = "CREATE  TABLE \"messages\" ("
			+ "\"nid\" INTEGER NOT NULL , " + "\"arrived\" INTEGER NOT NULL , "
			+ "\"type\" INTEGER NOT NULL , "
			+ "\"content\" TEXT NOT NULL , "
			+ "\"iamsender\" BOOL NOT NULL , \"unread\" BOOL NOT NULL )";

	/**
	 * pid is UNIQUE, so it can serve as the cursor _id; lastonline and distance back the neighbour
	 * list's filters and ordering.
	 */
	private String neigh = "CREATE TABLE \"neigh\" ("
			+ "\"pid\" integer NOT NULL  UNIQUE , " + 
		            "\"name\" VARCHAR NOT NULL , "
			+ "\"age\" integer NOT NULL , " + "\"weight\" integer NOT NULL , "
			+ "\"height\" integer NOT NULL , "
			+ "\"language\" varchar NOT NULL , "
			+ "\"aboutme\" text NOT NULL , \"headline\" text NOT NULL , "
			+ "\"lookingfor\" text NOT NULL , "
			+ "\"status\" integer NOT NULL , " + "\"role\" integer NOT NULL , "
			+ "\"mainimage\" integer NOT NULL , "
			+ "\"images\" varchar NOT NULL , "
			+ "\"imagesserial\" varchar NOT NULL , "
			+ "\"serial\" integer NOT NULL , "
			+ "\"lastonline\" INTEGER NOT NULL , " + "\"version\" string , "
			+ "\"distance\" INTEGER NOT NULL ,"
			+ "\"milink\" STRING )";

	// zawiera pole : visitorId : whenLastVisited
	private String visitors = "CREATE TABLE \"visits\" (\"vid\" integer not null unique , "
			+ "\"visit\" integer not null) ";

	/**
	 * Synchronized so two threads calling first cannot create two helpers over the same file.
	 */
	public static synchronized P4MDb getDB() {
		if (instance == null)
			instance = new P4MDb();
		return instance;
	}

	public P4MDb(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);

	}

	public P4MDb() {
		super(Play4Men.getAppContext(), "p4mdb.db", null, 11);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(msg);
		db.execSQL(neigh);
		db.execSQL(visitors);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// No per-version migration: every upgrade discards all stored rows before recreating the
		// tables.
		db.execSQL("DROP table if exists neigh");
		db.execSQL("DROP table if exists messages");
		db.execSQL("DROP table if exists visits");
		db.execSQL(msg);
		db.execSQL(neigh);
		db.execSQL(visitors);

	}
}
