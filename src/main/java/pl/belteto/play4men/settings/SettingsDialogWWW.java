/*
 * Shows a dialog with three cyclic wheels for age, height and weight, starts them at the values
 * passed to newInstance, and hands the chosen values back to the calling SettingsProfile. Each
 * wheel's first item is a "hidden" label, and the rest are consecutive numbers. Change listeners
 * turn a wheel index back into a value: age is 16 plus the index, height is 149 plus the index,
 * and weight is 49 plus the index. So index 0 of every wheel lands on a sentinel value, and OK
 * turns that value into 0 before calling back. Cancel just closes the dialog without calling the
 * caller.
 */
package pl.belteto.play4men.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.androidquery.AQuery;

import pl.belteto.play4men.R;
import pl.belteto.play4men.StaticHelper;
import pl.belteto.play4men.UserData;

public class SettingsDialogWWW extends SherlockDialogFragment
{
	/**
	 * Receives the result through dialogDissmissed; newInstance sets it, and OK dereferences it.
	 */
	SettingsProfile caller;
	AQuery		aq;
	public TextView tv;
	public String	myTitle = "";
	public String content   = "";
	/**
	 * Opaque to this dialog: it is handed back unchanged to the caller so the caller can tell
	 * which setting was edited.
	 */
	int				option  = 0;

	boolean			changed = false;

	/**
	 * Hold real values, not wheel indexes, with 0 meaning hidden on the way in and out;
	 * out-of-range values are reset before the wheels are positioned.
	 */
	int				currentAge = 0;
	int				currentWeight = 0;
	int				currentHeight = 0;

	boolean			scrollingNow = false;

	public static SettingsDialogWWW newInstance(SettingsProfile settings, int option,
	        int curAge, int curWeight, int curHeight)
	{
		SettingsDialogWWW dialog = new SettingsDialogWWW();
		dialog.caller = settings;
		dialog.option = option;

		dialog.currentAge = curAge;
		dialog.currentWeight = curWeight;
		dialog.currentHeight = curHeight;


		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, R.style.P4M_DialogWindows);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// myTitle is read here, so setSettingsTitle must be called before the view is created to
		// take effect.
		View v = inflater.inflate(R.layout.settings_dialog_www, container, false);
		aq = new AQuery(v);

		tv = aq.id(R.id.settingsDialogInfo).getTextView();
		tv.setText(myTitle);
		return v;
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		StaticHelper.applyBoldFonts(view);

		AbstractWheel ageWheel = (AbstractWheel) view.findViewById(R.id.settingsDialogSpinAge);
		AbstractWheel heightWheel = (AbstractWheel) view.findViewById(R.id.settingsDialogSpinHeight);
		AbstractWheel weightWheel = (AbstractWheel) view.findViewById(R.id.settingsDialogSpinWeight);


		ageWheel.setVisibleItems(5);
		heightWheel.setVisibleItems(5);
		weightWheel.setVisibleItems(5);

		int front = 0;

		// One hidden entry plus ages 17 to 69 (53 items) fills all 54 slots.
		CharSequence[] t = new CharSequence[54];

		t[front++] = getResources().getString(R.string.ukryte);

		for(int i=17;i<70;i++) t[front++] = ""+i;

		ageWheel.setViewAdapter(new ArrayWheelAdapter<CharSequence>(getSherlockActivity(), t));
		ageWheel.setCyclic(true);
		ageWheel.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
			{
				// Index 0 gives 16, the hidden sentinel; index 1 gives 17, the first age shown.
				currentAge = 16 + newValue;
			}
		});

		front = 0;

		// One hidden entry plus 70 values from 50 to 119 fills 71 slots.
		CharSequence[] t3 = new CharSequence[71];

		t3[front++] = getResources().getString(R.string.ukryte);

		// Only the label changes with usMeasures; the stored weight stays in kilograms, with pound
		// labels rounded up.
		if(UserData.getInstance().usMeasures)
			for(int i=50;i<120;i++) t3[front++] = ""+((int)Math.ceil(i*2.2f))+" lbs";
		else
			for(int i=50;i<120;i++) t3[front++] = ""+i+" kg";

		weightWheel.setViewAdapter(new ArrayWheelAdapter<CharSequence>(getSherlockActivity(), t3));
		weightWheel.setCyclic(true);
		weightWheel.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
			{
				// Index 0 gives 49 (hidden); index 21 gives 70 kg.
				currentWeight = newValue + 49;
			}
		});

		front = 0;
		CharSequence[] t2 = new CharSequence[71];

		t2[front++] = getResources().getString(R.string.ukryte);

		if(UserData.getInstance().usMeasures)
		{
			for(int i=150;i<220;i++)
			{
				// Example: 180 cm gives 70.9 inches, which rounds to 71: 5 feet and 11 inches left,
				// shown as 5'11" (180cm).
				int feet = (int)Math.floor(Math.round(i/2.54d)/12d);

				double left = Math.round(i/2.54d) - feet*12;

				int inches = (int)left;

				t2[front++] = ""+feet+"'"+inches+"\" ("+i+"cm)";
			}
		}
		else
		for(int i=150;i<220;i++) t2[front++] = ""+i+" cm";

		heightWheel.setViewAdapter(new ArrayWheelAdapter<CharSequence>(getSherlockActivity(), t2));
		heightWheel.setCyclic(true);
		heightWheel.addChangingListener(new OnWheelChangedListener()
		{
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue)
			{
				// The value is always centimetres, so item 31 gives 180 even when it is shown as
				// 5'11".
				currentHeight = newValue + 149;
			}
		});

		// An incoming 0 (hidden) or any out-of-range value becomes the sentinel, which selects
		// item 0; for example age 30 selects item 14.
		if(currentAge<16 || currentAge>69)  currentAge = 16;
		ageWheel.setCurrentItem(currentAge-16);

		if(currentHeight<149 || currentHeight >219) currentHeight = 149;
		heightWheel.setCurrentItem(currentHeight-149);

		if(currentWeight<49 || currentWeight >119) currentWeight = 49;
		weightWheel.setCurrentItem(currentWeight-49);


		aq.id(R.id.settingsDialogButtonCancel).clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});

		aq.id(R.id.settingsDialogButtonOK).clicked(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				changed = true;
				// The sentinels become 0 so the caller gets 0 for a hidden field.
				if (currentAge == 16) currentAge = 0;
				if (currentWeight == 49) currentWeight = 0;
				if (currentHeight == 149) currentHeight = 0;

				// The array order is age, height, weight, which is not the order of the fields.
				caller.dialogDissmissed(changed, option, new int[]{currentAge, currentHeight, currentWeight} );
				dismiss();
			}
		});


	}

	public void setSettingsTitle(String t)
	{
		myTitle = t;
	}

	public void setContent(String s)
	{
		content = s;
	}


}
