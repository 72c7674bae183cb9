/*
 * Shows the conversation with one Sasiad and lets the user send text, images, emoticons and a
 * location. Rows come from the local "messages" table, filtered by the Sasiad's id, through a
 * SQLiteCursorLoader (loader id 1) whose cursor is handed to ChatAdapter. Text and location sends
 * go out through ApiWrapper, then a local copy is inserted with iamsender set and the loader is
 * restarted. Images from the gallery or camera go through a temp file and are uploaded on a
 * background thread; aqueryResult reloads the list. The czyscik runnable marks the Sasiad's
 * messages as read on its own thread when the fragment is created and after each matching
 * broadcast.
 */
package pl.belteto.play4men.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.commonsware.cwac.loaderex.acl.SQLiteCursorLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.AqueryCallback;
import pl.belteto.play4men.P4MDb;
import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFABase;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.Sasiad;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;
import pl.belteto.play4men.YesNoDialogResponse;
import pl.belteto.play4men.YesNoFragmentDialog;

public class Chat extends SFragmentBase implements LoaderManager.LoaderCallbacks<Cursor>, AqueryCallback,
                                                    AdapterView.OnItemClickListener, YesNoDialogResponse {

	/**
	 * Host activity, cast in onCreate; it gets the chat-closed, image and location events and is
	 * cleared in onDetach.
	 */
	OnProfileInteraction caller;
	ChatAdapter adapter;
	TextView messageText;
	Sasiad sasiad;
	ListView chatWindow = null;
	AQuery aq = null;
	/**
	 * Kept so onDetach can stop it; replaced each time onCreateLoader runs.
	 */
	private SQLiteCursorLoader loader = null;

	public Chat() {
	}

	/**
	 * Returns null for a null Sasiad; otherwise the Sasiad goes into the arguments bundle, which
	 * onCreate reads back.
	 */
	public static Chat newInstance(Sasiad p) {
		if (p == null) {
			return null;
		}

		Chat c = new Chat();
		Bundle args = new Bundle();
		args.putSerializable("sasiad", p);
		c.setArguments(args);

		return c;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		sasiad = (Sasiad) getArguments().getSerializable("sasiad");
		// Throws ClassCastException if the host does not implement OnProfileInteraction.
		this.caller = (OnProfileInteraction) getSherlockActivity();
		new Thread(czyscik, "setting seen").start();
		// Starts with no cursor; one is set when the first load finishes.
		this.adapter = new ChatAdapter(getActivity(), null, true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View v = inflater.inflate(R.layout.fragment_chat, container, false);
		aq = new AQuery(v);
		StaticHelper.applyFonts(v);
		messageText = aq.id(R.id.chatEditText).getTextView();
		aq.id(R.id.chatSendButton).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendMessage();
			}
		});
		// A failure here, such as a host that is not an SFABase, only leaves the title unchanged.
		try {
			((SFABase) getActivity()).setSuperTitleValue(sasiad.profileName, false);
		} catch (Exception e) {
		}
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		chatWindow = aq.id(R.id.chatListView).getListView();
		chatWindow.setCacheColorHint(0);
		chatWindow.setAdapter(adapter);
		chatWindow.setDividerHeight(0);

		chatWindow.setOnItemClickListener(this);

		// With no Sasiad there is nothing to load, so the host activity is closed instead.
		if (sasiad == null) {
			getSherlockActivity().finish();
		} else {
			// The same id 1 is used by every restartLoader call in this class, so each one
			// replaces this query's results.
			getLoaderManager().initLoader(1, null, this);
		}
	}

	public void onDetach() {
		try {
			// Tells the host the chat is gone; failures are ignored so detaching always finishes.
			caller.onProfileInteraction(ProfileController.BTN_CHAT_CLOSED, null);
		} catch (Exception e) {
		}
		caller = null;
		sasiad = null;
		aq = null;
		adapter = null;
		messageText = null;
		// Stops any pending query so its result is not delivered after the fields above are
		// cleared.
		if (loader != null) {
			loader.cancelLoad();
			loader.abandon();
		}
		super.onDetach();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.chatMenuAddFromGallery) {
			pickGallery();
		}
		// Errors such as a failed temp file are dropped, and the camera is then not opened.
		if (item.getItemId() == R.id.chatMenuAddFromCamera) {
			try {
				pickCamera();
			} catch (Exception e) {
			}
		}
		if (item.getItemId() == R.id.chatAddLocation) {
			// Dialog id 1 is the id that yesNoResponse acts on.
			YesNoFragmentDialog yesno = YesNoFragmentDialog.newInstance(Chat.this, 1, getResources().getString(
																												R.string.czy_wylac_geo));
			yesno.show(getSherlockActivity().getSupportFragmentManager(), "pn");
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onMessageBroadcastReceived(int senderId) {
		// A sender id of -10 also reloads, whichever Sasiad is open.
		if (senderId == sasiad.id || senderId == -10) {

			getLoaderManager().restartLoader(1, null, Chat.this);
			new Thread(czyscik, "setting seen").start();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// CursorAdapter needs an _id column, so nid is aliased to it; rows come oldest first by
		// arrival time in seconds.
		String query = "SELECT * , nid as _id FROM messages WHERE nid = ? ORDER BY arrived ASC";
		String[] args;
		if (sasiad == null) {
			args = new String[] { "-10" };
		} else {
			args = new String[] { sasiad.id + "" };
		}
		// Built with the application context, so the loader holds no reference to the activity.
		loader = new SQLiteCursorLoader(Play4Men.getAppContext(), P4MDb.getDB(), query, args);
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> finishedLoader, Cursor cursor) {
		// changeCursor also closes the previous cursor.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> resetLoader) {
		if (adapter != null) {
			adapter.changeCursor(null);
		}
	}

	/**
	 * Empty input sends nothing, but the field is still cleared. The text goes to the server
	 * first, and a local row is then inserted so it shows at once.
	 */
	void sendMessage() {
		if (messageText.getText().length() > 0) {
			long teraz = new Date().getTime();

			ApiWrapper.getInstance().sendTextMessage(sasiad, messageText.getText().toString());

			SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("nid", sasiad.id);
			// Arrival time is stored in whole seconds: 5,500 ms becomes 5.
			cv.put("arrived", teraz / 1000);
			cv.put("type", ApiWrapper.MSG_TXT);
			cv.put("content", messageText.getText().toString());
			// iamsender puts the row on the right-hand side in ChatAdapter; unread false keeps own
			// messages out of the unread count.
			cv.put("iamsender", true);
			cv.put("unread", false);
			db.insert("messages", null, cv);

			getLoaderManager().restartLoader(1, null, Chat.this);
		}
		messageText.setText("");
	}

	void pickGallery() {
		ApiWrapper.xmppKeepInHeap = true;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		// Request code 1 takes the gallery branch in onActivityResult.
		startActivityForResult(Intent.createChooser(intent, getText(R.string.wybierz_dostawce_zdj_)), 1);
	}

	void pickCamera() throws IOException {
		ApiWrapper.xmppKeepInHeap = true;
		// The camera writes the full-size photo to this file through EXTRA_OUTPUT, and request
		// code 2 sends it on return.
		Play4Men.tmpFile = File.createTempFile("tmp", ".jpg", Environment.getExternalStorageDirectory());
		Uri imgUri = Uri.fromFile(Play4Men.tmpFile);
		Intent intent = new Intent();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);

		startActivityForResult(intent, 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picks are ignored.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 2) {
				sendImage(Play4Men.getTmpFile());
			} else {
				try {
					// The gallery result is a content URI, so its bytes are copied into the temp
					// file, which is created if the camera has not made one yet. Errors are only
					// printed and no upload starts.
					if (Play4Men.tmpFile == null)
						Play4Men.tmpFile = File.createTempFile("tmp", ".jpg", Environment.getExternalStorageDirectory());

					// try-with-resources closes both streams before the file is sent.
					try (InputStream inputStream = Play4Men.getAppContext().getContentResolver()
							.openInputStream(data.getData());
							OutputStream outputStream = new FileOutputStream(Play4Men.tmpFile)) {
						StaticHelper.copy(inputStream, outputStream);
					}
					sendImage(Play4Men.tmpFile);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Decoding, scaling and uploading run off the UI thread. The activity is captured first so the
	 * error path can reach the UI thread, and this fragment is passed as the callback that
	 * aqueryResult answers.
	 */
	void sendImage(final File f) {
		// The spinner is turned off again in aqueryResult, or below when the upload cannot start.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		final SherlockFragmentActivity activity = getSherlockActivity();

		final Chat chat = this;
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					File bmp = StaticHelper.decodeScaledBitmap(f);
					ApiWrapper.getInstance().sendImageMessage(sasiad, bmp, chat);
				} catch (Exception e) {
					e.printStackTrace();
					// The upload never started: the spinner goes off and the user is told.
					ApiWrapper.showError(Play4Men.getAppContext().getString(R.string.blad_komunikacji));
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							activity.setSupportProgressBarIndeterminateVisibility(false);
						}
					});
				}
			}
		}, "sendImageThread").start();
	}

	@Override
	public void aqueryResult(String url, Object json, AjaxStatus status) {
		// Runs whatever the status is, so the spinner stops and the list reloads even on failure.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);

		getLoaderManager().restartLoader(1, null, Chat.this);
	}

	/**
	 * Clears the unread flag on every message from this Sasiad, then recounts unread messages;
	 * each caller starts it on a new thread.
	 */
	Runnable czyscik = new Runnable() {

		@Override
		public void run() {
			// Read once: onDetach may null the field while this thread runs.
			Sasiad s = sasiad;
			if (s != null) {
				SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
				ContentValues cv = new ContentValues();
				cv.put("unread", false);
				db.update("messages", cv, "nid = ?", new String[] { s.id + "" });

				ApiWrapper.countUnreadMessages();
			}
		}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ChatAdapter sets a tag only on image, remote-image and location rows, so clicks on other
		// rows do nothing.
		if (view.getTag() != null) {
			ChatAdapter.msgHelper mh = (ChatAdapter.msgHelper) view.getTag();
			if (mh.type == ApiWrapper.MSG_REMOTE_IMAGE || mh.type == ApiWrapper.MSG_IMAGE) {
				caller.onProfileInteraction(ProfileController.BTN_CHAT_EXTIMAGE, view.getTag());
			}
			if (mh.type == ApiWrapper.MSG_LOCATION) {
				// The location helper gets the Sasiad's name before it goes to the host.
				mh.nazwa = sasiad.profileName;
				caller.onProfileInteraction(ProfileController.BTN_CHAT_LOCATION, mh);
			}
		}
	}

	@Override
	public void yesNoResponse(int dialogID, boolean yes) {
		if (dialogID == 1 && yes) {
			ApiWrapper.getInstance().sendLocationMessage(sasiad);

			// Stored content is "latitude,longitude,accuracy", e.g. "52.2,21.0,15.0".
			String m = UserData.getInstance().latitude + "," + UserData.getInstance().longitude + ","
					+ UserData.getInstance().accuracy;

			long teraz = new Date().getTime();
			SQLiteDatabase db = P4MDb.getDB().getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("nid", sasiad.id);
			cv.put("arrived", teraz / 1000);
			cv.put("type", ApiWrapper.MSG_LOCATION);
			cv.put("content", m);
			cv.put("iamsender", true);
			cv.put("unread", false);
			db.insert("messages", null, cv);

			getLoaderManager().restartLoader(1, null, Chat.this);
		}
	}
}
