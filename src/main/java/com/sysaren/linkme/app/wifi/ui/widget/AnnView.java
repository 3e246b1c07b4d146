/*
 * Shows a banner with a status line and a colored second line, whose bar flowTopView slides
 * between a 32dp collapsed width and its measured content width. Clicks on flowTopImg call toggle.
 * Toggle picks start and end widths from expanded, hands them to animateWidth and then flips
 * expanded; expand and autoCollapse are guarded ways into toggle. When auto-close is on, each
 * expansion posts autoCloseRunnable to collapse the bar 8 seconds later. setTexts fills both text
 * views through buildSpans and hides any view whose line is empty.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.immutable.utils.UiUtil;

public class AnnView extends RelativeLayout {

	public TextView stateText;
	public TextView toBuyText;
	public View flowTopImg;
	public View flowTopView;
	/**
	 * Flipped by toggle right after the animation starts, so that animation's end listener reads
	 * the new state.
	 */
	public boolean expanded = false;
	public ValueAnimator widthAnimator;
	/**
	 * Posted by scheduleAutoClose; it goes through autoCollapse, so a bar already collapsed by
	 * hand is left alone.
	 */
	public Runnable autoCloseRunnable = new Runnable() {

		@Override
		public void run() {
			autoCollapse();
		}

	};
	private boolean autoClose;
	/**
	 * Set in init from 32dp through UiUtil.dip2px; toggle uses it as one end of the animation in
	 * both directions.
	 */
	private int collapsedWidth;

	public AnnView(Context context) {
		super(context);
		init();
	}

	public AnnView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public AnnView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}


	/**
	 * Always returns two entries. The second line is kept only when the first is non-empty, and it
	 * gets a foreground color span over its whole length; e.g. ("A", "") gives ["A", ""] and ("",
	 * "B") gives two empty strings.
	 */
	private SpannableString[] buildSpans(String firstLine, String secondLine) {
		final SpannableString[] spans;
		if (!TextUtils.isEmpty(firstLine)) {
			if (!TextUtils.isEmpty(secondLine)) {
				final SpannableString firstSpan = new SpannableString(firstLine.substring(0, firstLine.length()));
				SpannableString secondSpan = new SpannableString(secondLine);
				ForegroundColorSpan fcs = new ForegroundColorSpan(Color.parseColor("#07febf"));
				secondSpan.setSpan(fcs, 0, secondSpan.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				spans = new SpannableString[]{firstSpan, secondSpan};
			} else {
				spans = new SpannableString[]{new SpannableString(firstLine), new SpannableString("")};
			}
		} else {
			spans = new SpannableString[]{new SpannableString(""), new SpannableString("")};
		}
		return spans;
	}

	public void init() {
		collapsedWidth = UiUtil.dip2px(getContext(), 32);
		LayoutInflater.from(getContext()).inflate(R.layout.wifi_ann_view, this);
		stateText = (TextView) findViewById(R.id.tv_buyflow_state);
		toBuyText = (TextView) findViewById(R.id.tv_flow_tobuy);
		flowTopImg = findViewById(R.id.flow_top_img);
		flowTopView = findViewById(R.id.flow_top_view);
		// The image is the built-in click trigger for toggle; the text views get listeners only
		// through setOnChildClickListener.
		flowTopImg.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggle();
			}
		});
	}

	public void animateWidth(int startWidth, int endWidth) {
		// Ending a running animation, rather than cancelling it, jumps it to its final width and
		// runs its end listener before the new one starts.
		if (widthAnimator != null && widthAnimator.isRunning()) {
			widthAnimator.end();
		}
		widthAnimator = ObjectAnimator.ofInt(startWidth, endWidth);
		widthAnimator.setDuration(300);
		widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int newWidth = (Integer) animation.getAnimatedValue();
				RelativeLayout.LayoutParams params = (LayoutParams) flowTopView.getLayoutParams();
				params.width = newWidth;
				flowTopView.setLayoutParams(params);
				flowTopView.postInvalidate();
			}
		});

		widthAnimator.addListener(new AnimatorListenerAdapter() {


			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);
				stateText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
				// Once expanded, the fixed width is replaced by WRAP_CONTENT so later text changes
				// can resize the bar; a collapsed bar keeps the fixed collapsed width.
				if (expanded) {
					RelativeLayout.LayoutParams params = (LayoutParams) flowTopView.getLayoutParams();
					params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
					flowTopView.setLayoutParams(params);
					flowTopView.postInvalidate();
				}
			}
		});
		// Marquee scrolling is switched off during the resize and restored by the end listener.
		stateText.setEllipsize(null);
		widthAnimator.start();
	}

	public void setTexts(String firstLine, String secondLine) {
		SpannableString[] strings = buildSpans(firstLine, secondLine);
		UiUtil.setVisibility(this, VISIBLE);
		// strings[0] is empty exactly when firstLine is, and in that case buildSpans has also
		// emptied the second line, so both views get hidden.
		if (TextUtils.isEmpty(strings[0])) {
			stateText.setText("");
			UiUtil.setVisibility(stateText, GONE);
		} else {
			UiUtil.setVisibility(stateText, VISIBLE);
			stateText.setText(strings[0].toString());
		}

		if (TextUtils.isEmpty(strings[1])) {
			toBuyText.setText("");
			UiUtil.setVisibility(toBuyText, GONE);
		} else {
			UiUtil.setVisibility(toBuyText, VISIBLE);
			// The span itself is passed so its color shows; the first line is set as a plain
			// string.
			toBuyText.setText(strings[1]);

		}
	}


	public void expand() {
		if (expanded) {
			return;
		}
		toggle();
	}

	public void autoCollapse() {
		if (expanded) {
			toggle();
		}
	}

	public void toggle() {
		int startWidth;
		int endWidth;
		if (expanded) {
			// Collapsing starts from the current laid-out width, which may be the WRAP_CONTENT
			// result or a value from an animation still running.
			startWidth = flowTopView.getWidth();
			endWidth = collapsedWidth;
		} else {
			// Measures the content with up to 1000px of width to find the expanded target width
			// before the bar has grown.
			int widthSpec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST);
			// the raw pixel height is passed as the height measure spec
			int heightSpec = UiUtil.dip2px(getContext(), 32);
			flowTopView.measure(widthSpec, heightSpec);
			startWidth = collapsedWidth;
			endWidth = flowTopView.getMeasuredWidth();
			// The timer is armed only when expanding, and it restarts any collapse that is already
			// pending.
			if (autoClose) {
				scheduleAutoClose();
			}
		}
		animateWidth(startWidth, endWidth);
		expanded = !expanded;
	}

	public void cancelAutoClose() {
		removeCallbacks(autoCloseRunnable);
	}

	public void scheduleAutoClose() {
		// Removing first keeps at most one pending collapse, so each new expansion gets the full 8
		// seconds.
		cancelAutoClose();
		postDelayed(autoCloseRunnable, 8000);
	}

	public void stopAutoClose() {
		cancelAutoClose();
	}

	public void setAutoClose(boolean autoClose) {
		this.autoClose = autoClose;
	}

	public void setOnChildClickListener(OnClickListener listener) {
		stateText.setOnClickListener(listener);
		toBuyText.setOnClickListener(listener);
	}
}
