// Replacement for the android-spinnerwheel library's WheelVerticalView: a vertical wheel drawing its visible
// items' texts in rows with the current one highlighted in the middle row. A vertical drag moves the current
// item by the rows dragged (at least one), a tap on the upper or lower half moves it by one.
package antistatic.spinnerwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Items move only when the finger lifts and jump straight to the new item, unlike the library's
 * wheel, which scrolls with the finger, carries on after a fling and animates into place; the rows
 * here are drawn texts, where the library lays out the views its adapter builds.
 */
public class WheelVerticalView extends AbstractWheel {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint bandPaint = new Paint();
	private final int touchSlop;
	private float downY;

	public WheelVerticalView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics());
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(Color.GRAY);
		currentPaint.set(paint);
		currentPaint.setColor(Color.BLACK);
		currentPaint.setTypeface(Typeface.DEFAULT_BOLD);
		bandPaint.setColor(0xFFDDDDDD);
		setBackgroundColor(Color.WHITE);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	private int rowHeight() {
		return (int) (paint.getTextSize() * 2);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++)
			width = Math.max(width, currentPaint.measureText(adapter.getItemText(i).toString()));
		setMeasuredDimension(resolveSize((int) width + rowHeight(), widthMeasureSpec),
				resolveSize(rowHeight() * visibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (adapter == null || adapter.getItemsCount() == 0)
			return;
		int count = adapter.getItemsCount();
		float row = (float) getHeight() / visibleItems;
		int middle = visibleItems / 2;
		canvas.drawRect(0, middle * row, getWidth(), (middle + 1) * row, bandPaint);
		for (int r = 0; r < visibleItems; r++) {
			int index = currentItem + r - middle;
			if (cyclic)
				index = ((index % count) + count) % count;
			else if (index < 0 || index >= count)
				continue;
			Paint p = r == middle ? currentPaint : paint;
			float baseline = r * row + (row - p.ascent() - p.descent()) / 2;
			canvas.drawText(adapter.getItemText(index).toString(), getWidth() / 2f, baseline, p);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			float dy = event.getY() - downY;
			if (Math.abs(dy) > touchSlop) {
				int rows = Math.max(1, Math.round(Math.abs(dy) * visibleItems / getHeight()));
				setCurrentItem(currentItem + (dy < 0 ? rows : -rows));
			} else {
				setCurrentItem(currentItem + (event.getY() < getHeight() / 2f ? -1 : 1));
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
