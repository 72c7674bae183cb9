/*
 * Dialog that lists fixed choices for one profile option and lets the user pick one, or several
 * for the O_LFOR option. onCreate loads the item strings for the option. SAdapter draws each row
 * with a check mark and bold font when its index is in selections, and onItemClick edits that set.
 * setContent seeds the set from the digits of a string. OK sends the result to SettingsProfile
 * through dialogDissmissed: the whole set for multiple choice, or a single parsed index otherwise.
 * Cancel sends the current set with changed false.
 */
package pl.belteto.play4men.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

import java.util.HashSet;

import pl.belteto.play4men.R;
import pl.belteto.play4men.StaticHelper;

public class SettingsDialogTable extends SherlockDialogFragment implements AdapterView.OnItemClickListener {

	public static SettingsDialogTable newInstance(SettingsProfile sp, int option) {

		SettingsDialogTable sd = new SettingsDialogTable();
		sd.caller = sp;
		sd.opcja = option;

		// Only the looking-for option allows more than one selection.
		if (option == SettingsProfile.O_LFOR) {

			sd.multiple = true;
		}

		return sd;
	}

	AQuery aq;
	public TextView tv;
	public String myTitle = "";
	public String content = "";
	HashSet<Integer> selections = new HashSet<Integer>();

	int opcja = 0;
	boolean changed = false;
	boolean multiple = false;

	SettingsProfile caller;

	/**
	 * Stays empty when onCreate matches no option, and the list then shows no rows.
	 */
	String[] items = new String[] {};

	SAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.P4M_DialogWindows);

		if (opcja == SettingsProfile.O_LFOR) {

			items = getResources().getStringArray(R.array.looForItms);
		}

		if (opcja == SettingsProfile.O_STATUS) {

			items = getResources().getStringArray(R.array.statusItms);
		}

		if (opcja == SettingsProfile.O_ROLA) {

			items = getResources().getStringArray(R.array.roleItms);
		}

		if (opcja == SettingsProfile.O_TYP) {

			// The units option builds two strings instead of reading an array resource, so index 0
			// is the kg/km entry and 1 is miles/lbs.
			items = new String[] { getResources().getString(R.string.kg_km), getResources().getString(R.string.miles_lbs) };
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.settings_dialog_table, container, false);
		aq = new AQuery(v);

		tv = aq.id(R.id.settingsDialogInfo).getTextView();
		tv.setText(myTitle);

		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		StaticHelper.applyBoldFonts(view);

		adapter = new SAdapter(getActivity().getLayoutInflater());
		aq.id(R.id.settingDialogLV).adapter(adapter);
		aq.id(R.id.settingDialogLV).itemClicked(this);

		aq.id(R.id.settingDialogLV).getListView().setDivider(null);
		aq.id(R.id.settingDialogLV).getListView().setSelector(R.drawable.touchselector);

		aq.id(R.id.settingsDialogButtonCancel).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				caller.dialogDissmissed(changed, opcja, selections);
				dismiss();

			}
		});

		aq.id(R.id.settingsDialogButtonOK).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				changed = true;

				// Multiple choice hands over the set itself.
				if (opcja == SettingsProfile.O_LFOR) {

					caller.dialogDissmissed(changed, opcja, selections);

				} else {

					try {

						// After a tap in single mode the set holds one index, so its string form
						// "[2]" reduces to "2" and parses to 2. An empty set gives "", whose parse
						// throws; the exception is caught, no result is sent, and the dialog still
						// closes.
						caller.dialogDissmissed(changed, opcja, Integer.parseInt(selections.toString().replaceAll("[^0-9]", "")));

					} catch (Exception e) {

						e.printStackTrace();
					}
				}

				dismiss();

			}
		});

	}

	public void setSettingsTitle(String t) {

		myTitle = t;

	}

	public void setContent(String s) {

		// Each remaining digit becomes one selected index. For example, "1,3" leaves "13" and
		// selects 1 and 3.
		s = s.replaceAll("[^0-9]", "");

		for (int z = 0; z < s.length(); z++) {

			try {

				selections.add(Integer.parseInt(s.charAt(z) + ""));

			} catch (Exception e) {

			}
		}

		// The adapter exists only after onViewCreated, so an earlier call just fills the set for
		// the first draw.
		if (adapter != null) {

			adapter.notifyDataSetChanged();
		}
	}

	private class SAdapter extends BaseAdapter {

		LayoutInflater in;

		public SAdapter(LayoutInflater l) {

			in = l;

		}

		@Override
		public int getCount() {

			return items.length;
		}

		@Override
		public Object getItem(int position) {

			return null;
		}

		@Override
		public long getItemId(int position) {

			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is not reused.
			View v = in.inflate(R.layout.settingsdialog_tableitem, null);

			TextView val = (TextView) v.findViewById(R.id.settingsDialogTableValue);
			ImageView check = (ImageView) v.findViewById(R.id.settingsDialogTableCheckMark);

			// Row state depends only on whether the set contains its position, so
			// notifyDataSetChanged after any set change redraws the check marks.
			if (selections.contains(position)) {

				check.setVisibility(View.VISIBLE);
				StaticHelper.applyBoldFont(val);

			} else {

				StaticHelper.applyFont(val);
				check.setVisibility(View.INVISIBLE);
			}

			val.setText(items[position]);

			return v;
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// Single choice replaces the set with the tapped row, while multiple choice toggles the
		// tapped row in or out.
		if (!multiple) {

			selections.clear();

			selections.add(position);

			adapter.notifyDataSetChanged();
		}

		else {

			if (selections.contains(position)) {

				// position is autoboxed, so this calls remove(Object); HashSet has no removal by
				// index.
				selections.remove(position);

			} else {

				selections.add(position);
			}

			adapter.notifyDataSetChanged();
		}

	}
}
