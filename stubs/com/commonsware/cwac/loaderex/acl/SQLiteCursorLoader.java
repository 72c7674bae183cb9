// Replacement for the cwac-loaderex library's SQLiteCursorLoader (support-library flavour): an AsyncTaskLoader
// running a raw query with its arguments on the helper's readable database in the background. It keeps the last
// cursor for redelivery and closes cursors that are replaced, cancelled or left behind at reset.
package com.commonsware.cwac.loaderex.acl;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Unlike the library's loader, this one offers no insert, update, delete, replace or execSQL
 * helpers that write and then reload; it only runs the query.
 */
public class SQLiteCursorLoader extends AsyncTaskLoader<Cursor> {

	private final SQLiteOpenHelper helper;
	private final String rawQuery;
	private final String[] args;
	private Cursor cursor;

	public SQLiteCursorLoader(Context context, SQLiteOpenHelper helper, String rawQuery, String[] args) {
		super(context);
		this.helper = helper;
		this.rawQuery = rawQuery;
		this.args = args;
	}

	@Override
	public Cursor loadInBackground() {
		Cursor result = helper.getReadableDatabase().rawQuery(rawQuery, args);
		// fills the cursor window here, off the main thread
		result.getCount();
		return result;
	}

	@Override
	public void deliverResult(Cursor result) {
		if (isReset()) {
			if (result != null)
				result.close();
			return;
		}
		Cursor old = cursor;
		cursor = result;
		if (isStarted())
			super.deliverResult(result);
		if (old != null && old != result && !old.isClosed())
			old.close();
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null)
			deliverResult(cursor);
		if (takeContentChanged() || cursor == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor result) {
		if (result != null && !result.isClosed())
			result.close();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed())
			cursor.close();
		cursor = null;
	}
}
