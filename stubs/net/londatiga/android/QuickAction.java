// Replacement for the QuickAction library's QuickAction: a PopupWindow shown under an anchor view holding one
// button per ActionItem in a row (HORIZONTAL) or a column (VERTICAL); a tap on a button calls the listener with
// the item's position and action id and dismisses the popup.
package net.londatiga.android;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	private final Context context;
	private final LinearLayout items;
	private final PopupWindow popup;
	private OnActionItemClickListener listener;

	public QuickAction(Context context, int orientation) {
		this.context = context;
		items = new LinearLayout(context);
		items.setOrientation(orientation == VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		items.setBackgroundColor(Color.DKGRAY);
		popup = new PopupWindow(items, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(Color.DKGRAY));
		popup.setOutsideTouchable(true);
	}

	public void addActionItem(final ActionItem action) {
		final int pos = items.getChildCount();
		TextView button = new TextView(context);
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		button.setPadding(pad, pad, pad, pad);
		button.setTextColor(Color.WHITE);
		// Only the title is shown; the library's items also show an icon.
		button.setText(action.getTitle());
		button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onItemClick(QuickAction.this, pos, action.getActionId());
				// Always dismisses, whereas the library keeps the popup open for a sticky item.
				popup.dismiss();
			}
		});
		items.addView(button);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// A plain drop-down with no arrow pointing at the anchor, unlike the library's popup.
		popup.showAsDropDown(anchor);
	}
}
