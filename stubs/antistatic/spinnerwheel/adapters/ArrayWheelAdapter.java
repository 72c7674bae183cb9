// Replacement for the android-spinnerwheel library's ArrayWheelAdapter: gives a wheel the count and the texts
// of an array of items.
package antistatic.spinnerwheel.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> {

	private final T[] items;

	/** The context is taken for the callers' signature; the texts need none. */
	public ArrayWheelAdapter(Context context, T[] items) {
		this.items = items;
	}

	public int getItemsCount() {
		return items.length;
	}

	public CharSequence getItemText(int index) {
		return items[index] == null ? "" : items[index].toString();
	}
}
