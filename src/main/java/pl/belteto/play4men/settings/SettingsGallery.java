/*
 * Lets the user manage eight numbered profile photo slots: upload an image from the gallery or the
 * camera into a slot, delete a slot, or mark one as the main photo. One click handler serves every
 * button in the list and decodes the action and the slot from the button's tag. Choosing an image
 * source starts another activity. Its result is copied into the shared Play4Men.tmpFile and
 * uploaded on a background thread. The slot is added to UserData before the upload and removed
 * again in aqueryResult if no result comes back. imageClicked carries the chosen slot from the
 * click through to that callback.
 */
package pl.belteto.play4men.settings;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import pl.belteto.play4men.ApiWrapper;
import pl.belteto.play4men.AqueryCallback;
import pl.belteto.play4men.Play4Men;
import pl.belteto.play4men.R;
import pl.belteto.play4men.SFragmentBase;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;

public class SettingsGallery extends SFragmentBase implements View.OnClickListener, AqueryCallback
{
	/**
	 * Tag bases: each button's tag is its base plus the slot number 1 to 8, so 103 deletes slot 3,
	 * 203 makes slot 3 main, and 303 picks an image for slot 3.
	 */
	static final int BUTTONS_DEL = 100;
	static final int BUTTONS_MAIN = 200;
	static final int BUTTONS_IMAGE = 300;

	SGAdapter adapter;

	AQuery aq;

	QuickAction	imgSrc;

	/**
	 * Slot number (1 to 8) of the last image button clicked; it is read again in storeImage and
	 * aqueryResult.
	 */
	int			imageClicked = 0;

	// Whether the upload running now marked a slot that was empty.
	boolean		slotAdded;

	public static SettingsGallery newInstance()
	{
		return new SettingsGallery();
	}
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		imgSrc = new QuickAction(getSherlockActivity(), QuickAction.HORIZONTAL);

		// The action ids 1 and 2 are matched in onItemClick to choose between the gallery and the
		// camera.
		ActionItem gal = new ActionItem(1, " "+getResources().getString(R.string.galeria)+" ");
		ActionItem cam = new ActionItem(2, " "+getResources().getString(R.string.aparat)+" ");

		imgSrc.addActionItem(gal);
		imgSrc.addActionItem(cam);



		imgSrc.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener()
		{
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId)
			{
				if (actionId == 1)
				{
					// GALERIA
					try
					{
						pickGallery();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (actionId == 2)
				{
					// APARAT
					try
					{
						pickCamera();
					}
					catch (Exception e)
					{
						e.printStackTrace();
						ApiWrapper.showError("Blad dostepu do aparatu");
					}
				}
			}
		});

	}

	@Override
	public void onResume()
	{
		setPortraitMode();

		// Redraws the rows when the fragment comes back, for example after returning from the
		// picker or the camera.
		if(adapter!=null)
			adapter.notifyDataSetChanged();

		super.onResume();
	}
	@Override
	public void onDestroy()
	{
		adapter = null;
		aq = null;

		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_settings_gallery, container, false);
		aq = new AQuery(v);

		ListView lv = aq.id(R.id.settingsGalleryLV).getListView();

		lv.setCacheColorHint(0);

		StaticHelper.applyFont(aq.id(R.id.settingsGalleryInfo).getTextView());

		adapter = new SGAdapter();
		lv.setAdapter(adapter);

		return v;
	}
	@Override
	public void onMessageBroadcastReceived(int senderId)
	{

	}

	@Override
	public void onClick(View v)
	{
		int tag = (Integer) v.getTag();

		// Ranges are checked from the highest base down; a tag of exactly 200 or 300 would match
		// none of these actions, but the adapter only sets 101 to 108, 201 to 208 and 301 to 308.
		if(tag > BUTTONS_IMAGE)
		{
			// The slot is remembered before the popup is shown, because the picker result arrives
			// later in onActivityResult.
			imageClicked = tag-BUTTONS_IMAGE;
			imgSrc.show(v);
		}
		else
		{
			if(tag>BUTTONS_MAIN && tag<BUTTONS_IMAGE)
			{
				// klick setting main
				UserData.getInstance().mainPhoto = tag-BUTTONS_MAIN;
				UserData.getInstance().synchronizePreferences();
				// Main-photo changes are saved locally and then pushed to the server; deletes go
				// through a separate server call with the slot number.
				ApiWrapper.getInstance().postUpdateToServer();
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
			if(tag<BUTTONS_MAIN)
			{
				// del
				UserData.getInstance().images.remove(tag-BUTTONS_DEL);
				UserData.getInstance().synchronizePreferences();
				ApiWrapper.getInstance().removeImageFromProfile(tag - BUTTONS_DEL);
				if(adapter!=null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	void pickGallery() throws IOException
	{
		ApiWrapper.xmppKeepInHeap = true;

		Intent intent = new Intent();

		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);

		// Request code 1 marks the gallery; onActivityResult treats every non-camera code that
		// way.
		startActivityForResult(Intent.createChooser(intent,
		    getText(R.string.wybierz_dostawce_zdj_)), 1);
	}

	void pickCamera() throws IOException
	{
		// The camera writes its picture straight into this file through EXTRA_OUTPUT, and
		// storeImage later reads the same file.
		Play4Men.tmpFile = File.createTempFile("tmp", ".jpg", Environment.getExternalStorageDirectory());

		Uri imgUri = Uri.fromFile(Play4Men.tmpFile);

		ApiWrapper.xmppKeepInHeap = true;

		Intent intent = new Intent();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
		intent.setAction("android.media.action.IMAGE_CAPTURE");

		startActivityForResult(intent, 2);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or failed pick does nothing, so no slot is added.
		if (resultCode == Activity.RESULT_OK)
		{
			if (requestCode == 2)
			{
				storeImage(Play4Men.tmpFile);
			}
			else
			{
				try
				{
					// The gallery path copies the chosen content into the shared temp file,
					// creating it first if the camera has never run, so both sources upload from a
					// local file.
					if(Play4Men.tmpFile==null)
						Play4Men.tmpFile = File.createTempFile("tmp", ".jpg", Environment.getExternalStorageDirectory());

					try (InputStream in = Play4Men.getAppContext().getContentResolver().openInputStream(data.getData());
						OutputStream out = new FileOutputStream(Play4Men.tmpFile))
					{
						StaticHelper.copy(in, out);
					}

					storeImage(Play4Men.tmpFile);

				}
				catch (Exception e)
				{
					e.printStackTrace();
					ApiWrapper.showError("Blad odczytu zdjecia");
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * An alias for this fragment, used where an inner class needs the fragment as a listener or
	 * callback.
	 */
	final SettingsGallery gallery = this;


	void storeImage(final File imageFile)
	{
		// The slot is recorded locally before the upload ends, and taken back if the upload fails.
		// The upload runs off the UI thread and reports back through aqueryResult, with gallery as
		// the callback.
		slotAdded = UserData.getInstance().images.add(imageClicked);
		UserData.getInstance().synchronizePreferences();
		// The spinner is turned off again in aqueryResult, on success and on failure alike.
		getSherlockActivity().setSupportProgressBarIndeterminateVisibility(true);
		new Thread(
			new Runnable() {
				public void run() {
					try
					{
						ApiWrapper.getInstance().addImageToProfile(imageClicked, StaticHelper.decodeScaledBitmap(imageFile), gallery);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						// reported as a failed upload
						AQUtility.post(new Runnable() {
							public void run() {
								aqueryResult(null, null, null);
							}
						});
					}
				}
			}, "sendImageThread").start();
	}

	@Override
	public void aqueryResult(String url, Object json, AjaxStatus status)
	{
		try
		{
			// Any exception here is ignored so that the rollback below still runs.
			getSherlockActivity().setSupportProgressBarIndeterminateVisibility(false);
		}
		catch(Exception e) {};

		// A network or server error gives no result.
		if(json==null && slotAdded)
		{
			UserData.getInstance().images.remove(imageClicked);
			UserData.getInstance().synchronizePreferences();
		}

		// Once onDestroy has cleared the adapter, no message is shown, but the rollback above has
		// already run.
		if(adapter!=null)
		{
			adapter.notifyDataSetChanged();
			if(json==null)
				ApiWrapper.showError(getResources().getString(R.string.blad_komunikacji));
			else
				ApiWrapper.showInfo(getResources().getString(R.string.wyslano_fotke));
		}
	}

	private class SGAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// The row count is fixed: row position 0 to 7 stands for slot 1 to 8, whether or not
			// the slot holds an image.
			return 8;
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			int imgId = position + 1;
			VHelper c = null;

			// Listeners and fonts are set up only for newly inflated rows; a recycled row reuses
			// its VHelper from the tag.
			if (convertView == null)
			{
				convertView = getActivity().getLayoutInflater().inflate(R.layout.settings_gallery_item, null);
				c = new VHelper();

				c.del  = (Button) convertView.findViewById(R.id.settingsGalleryItemRemoveImageButton);
				c.main = (Button) convertView.findViewById(R.id.settingsGalleryItemMainImageButton);
				c.img  = (ImageButton) convertView.findViewById(R.id.settingsGalleryItemImage);

				c.del.setOnClickListener(gallery);
				c.main.setOnClickListener(gallery);
				c.img.setOnClickListener(gallery);

				StaticHelper.applyFont(c.main);
				StaticHelper.applyFont(c.del);

			}
			else
			{
				c = (VHelper)convertView.getTag();
			}

			// Filled slots load the server thumbnail with a new random query string each time, so
			// a cached copy under the same URL is not reused; empty slots show the placeholder.
			if(UserData.getInstance().images.contains(imgId))
				aq.id(c.img).image("http://media.example/profile_thumbs/"+UserData.getInstance().profileId+"_"+imgId+ ".jpg?"+StaticHelper.randomString(20), true, true, StaticHelper.dp2px(100), R.drawable.nofoto, null, -1);
			else
				c.img.setImageResource(R.drawable.nofoto);


			if(UserData.getInstance().mainPhoto==imgId)
				c.img.setBackgroundColor(getResources().getColor(R.color.lightOrange));
			else
				c.img.setBackgroundColor(getResources().getColor(R.color.p4m_border_of_images));

			// Tags are rewritten on every call, so a recycled row always carries the slot number
			// of its current position.
			c.del.setTag( imgId + BUTTONS_DEL);
			c.main.setTag( imgId + BUTTONS_MAIN);
			c.img.setTag( imgId + BUTTONS_IMAGE);

			convertView.setTag(c);

			return convertView;
		}

	}

	private class VHelper
	{
		Button del;
		Button main;
		ImageButton img;
	}

}
