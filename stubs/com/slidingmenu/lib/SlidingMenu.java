// Replacement for the SlidingMenu library's SlidingMenu: a layout with the menu (behind view) under the
// content; showing the menu makes the behind view visible and shifts the content right so that only
// behindOffset pixels of it stay on screen, with the shadow drawn at its left edge and the content dimmed by
// the fade degree. A drag from the left margin opens the menu, a tap on the shifted content closes it.
package com.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;

	public interface OnOpenListener {
		void onOpen();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int behindOffset;
	private Drawable shadow;
	private int shadowWidth;
	private float fadeDegree;
	/**
	 * Starting at -1 means no edge drag opens the menu until setTouchModeAbove(TOUCHMODE_MARGIN)
	 * is called, whereas the library starts in margin mode.
	 */
	private int touchModeAbove = -1;
	private OnOpenListener openListener;
	private boolean menuShowing;
	private final int marginWidth;
	private final int touchSlop;
	private float downX;
	private boolean tracking;
	private boolean closeOnUp;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		marginWidth = (int) (48 * getResources().getDisplayMetrics().density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setContent(View content) {
		above.removeAllViews();
		above.addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View menu) {
		behind.removeAllViews();
		behind.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behind.getLayoutParams()).rightMargin = behindOffset;
		behind.requestLayout();
		applyState();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		applyState();
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		openListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	/**
	 * The switch is immediate with no slide, and a drag opens the menu only once it passes the
	 * touch slop, rather than the content following the finger as in the library.
	 */
	public void showMenu() {
		if (menuShowing)
			return;
		menuShowing = true;
		applyState();
		if (openListener != null)
			openListener.onOpen();
	}

	public void showContent() {
		showContent(true);
	}

	/** The switch is immediate; animate is accepted and not used. */
	public void showContent(boolean animate) {
		menuShowing = false;
		applyState();
	}

	public void toggle() {
		if (menuShowing)
			showContent();
		else
			showMenu();
	}

	private void applyState() {
		behind.setVisibility(menuShowing ? View.VISIBLE : View.GONE);
		above.setTranslationX(menuShowing ? Math.max(0, getWidth() - behindOffset) : 0);
		// Dims the content by fadeDegree, whereas the library fades the menu behind in as it
		// opens.
		above.setAlpha(menuShowing ? 1 - fadeDegree : 1);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyState();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (menuShowing && shadow != null) {
			int right = (int) above.getTranslationX();
			shadow.setBounds(right - shadowWidth, 0, right, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			closeOnUp = menuShowing && downX >= above.getTranslationX();
			tracking = !menuShowing && touchModeAbove == TOUCHMODE_MARGIN && downX < marginWidth;
			return closeOnUp;
		}
		if (action == MotionEvent.ACTION_MOVE && tracking && ev.getX() - downX > touchSlop) {
			tracking = false;
			showMenu();
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_MOVE && tracking && ev.getX() - downX > touchSlop) {
			tracking = false;
			showMenu();
		} else if (action == MotionEvent.ACTION_UP && closeOnUp) {
			closeOnUp = false;
			showContent();
		}
		return tracking || closeOnUp || action != MotionEvent.ACTION_DOWN;
	}
}
