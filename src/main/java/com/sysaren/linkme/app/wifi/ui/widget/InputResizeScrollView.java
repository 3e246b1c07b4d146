/*
 * Detects a soft keyboard from changes in this scroll view's layout bottom and reports them to
 * OnKbdStateListener as -1 (first layout), -3 (bottom raised) and -2 (bottom restored). onLayout
 * keeps the largest bottom seen as maxBottom and compares each new bottom against it less
 * filterHeight. The view can also draw a bitmap overlay behind its children and run a
 * Scroller-driven scroll through startScroll and computeScroll.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.Scroller;

public class InputResizeScrollView extends ScrollView {

	/**
	 * Smallest rise of the layout bottom, in px, that counts as a keyboard; only the two-argument
	 * constructor sets it (60dp), the others leave 0 until setFilterHeight.
	 */
	private int filterHeight;
	private int maxBottom;

	public interface OnKbdStateListener {
		void onKeyboardStateChanged(int state);
	}

	private boolean initialized;
	private OnKbdStateListener listener;
	private int lastState;
	private boolean keyboardShown;
	private Scroller scroller;

	public InputResizeScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		filterHeight = (int) dipToPx(60);
		scroller = new Scroller(context);
	}

	public InputResizeScrollView(Context context) {
		super(context);
		scroller = new Scroller(context);
	}

	public InputResizeScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		scroller = new Scroller(context);
	}

	/**
	 * Converts dip units to px.
	 */
	private float dipToPx(float dip) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, Resources.getSystem().getDisplayMetrics());
	}

	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		scroller.startScroll(startX, startY, dx, dy, duration);
		invalidate();
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), -scroller.getCurrY());
			postInvalidate();
		}
	}

	/**
	 * Drawn behind the children at contentWidth by contentHeight, which only grow, so the overlay
	 * keeps its full size while a keyboard shrinks the view.
	 */
	private BitmapDrawable overlayDrawable;
	private int contentWidth;
	private int contentHeight;

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (overlayDrawable != null) {
			overlayDrawable.setBounds(0, 0, contentWidth, contentHeight);
			overlayDrawable.draw(canvas);
		}
		super.dispatchDraw(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		contentWidth = Math.max(contentWidth, r - l);
		contentHeight = Math.max(contentHeight, b - t);
		// The first layout fixes the reference bottom and reports -1; a listener registered after
		// that layout misses this event.
		if (!initialized) {
			initialized = true;
			maxBottom = b;
			if (listener != null && lastState != -1) {
				lastState = -1;
				listener.onKeyboardStateChanged(-1);
			}
		} else {
			maxBottom = maxBottom < b ? b : maxBottom;
		}
		// Counted as shown when the bottom sits more than filterHeight above the largest bottom
		// seen; e.g. maxBottom 1800, filterHeight 180 and bottom 1000 give 1800 > 1180, so -3 is
		// reported.
		if (initialized && maxBottom > filterHeight + b) {
			keyboardShown = true;
			if (listener != null && lastState != -3) {
				lastState = -3;
				listener.onKeyboardStateChanged(-3);
			}
		}
		// Counted as hidden only when the bottom returns exactly to maxBottom; lastState stops the
		// same state from being reported twice in a row.
		if (initialized && keyboardShown && maxBottom == b) {
			keyboardShown = false;
			if (listener != null && lastState != -2) {
				lastState = -2;
				listener.onKeyboardStateChanged(-2);
			}
		}
	}

	/**
	 * The previous overlay's bitmap is recycled, so it must not be drawn anywhere else afterwards.
	 * Setting the current overlay again keeps its bitmap.
	 */
	public void setBackgroundBitmap(BitmapDrawable backgroundDrawable) {
		if (overlayDrawable != null && overlayDrawable != backgroundDrawable) {
			if (overlayDrawable.getBitmap() != null) {
				overlayDrawable.getBitmap().recycle();
			}
		}
		overlayDrawable = backgroundDrawable;
		invalidate();
	}

	public void setFilterHeight(int filterHeight) {
		this.filterHeight = filterHeight;
	}

	public void setOnkbdStateListener(OnKbdStateListener listener) {
		this.listener = listener;
	}
}
