/*
 * Draws expanding, fading circles centered in the view. While the view is running, a
 * self-reposting runnable adds a Ripple about every speed milliseconds. onDraw sizes and fades
 * each ripple by its age, drops ripples older than duration, and keeps redrawing every 10 ms until
 * none remain. The largest radius comes from the view size unless setMaxRadius has fixed it.
 */
package com.sysaren.linkme.app.wifi.ui.widget.luck;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class WaveView extends View {

	private Paint paint;
	private Interpolator interpolator;

	private List<Ripple> ripples = new ArrayList<>();
	private int color;
	/**
	 * Replaced in readAttributes by the attribute value or by 3000 ms.
	 */
	private long duration = 2000;
	private float initialRadius;
	private float maxRadius;
	private int speed = 800;
	private float maxRadiusRate = 0.85f;
	private boolean maxRadiusSet;
	private long lastRippleTime;
	private boolean running;
	/**
	 * Reposts itself while running is true; once stopWaves clears the flag, the next run neither
	 * adds a ripple nor reposts.
	 */
	private Runnable rippleRunnable = new Runnable() {
		@Override
		public void run() {
			if(running) {
				addRipple();
				postDelayed(rippleRunnable, speed);
			}
		}
	};

	public WaveView(Context context) {
		this(context, null);
	}

	public WaveView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		readAttributes(context, attrs, defStyleAttr);
		initPaint();
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.WaveView, defStyleAttr, 0);
		duration = ta.getInt(R.styleable.WaveView_circle_life_duration, 3000);
		initialRadius = ta.getDimensionPixelSize(R.styleable.WaveView_initial_circle_radius, 100);
		color = ta.getColor(R.styleable.WaveView_wave_color, Color.RED);
		ta.recycle();
	}

	private void initPaint() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		interpolator = new LinearOutSlowInInterpolator();
	}

	private void addRipple() {
		long now = System.currentTimeMillis();
		// A ripple that comes less than speed ms after the previous one is dropped, so ripples
		// stay at least speed ms apart however many times the runnable runs.
		if(now - lastRippleTime < speed) {
			return;
		}
		ripples.add(new Ripple());
		invalidate();
		lastRippleTime = now;
	}

	public void startWaves() {
		if(!running) {
			running = true;
			// Runs the first step at once on the calling thread, adding a ripple right away and
			// scheduling the next.
			rippleRunnable.run();
		}
	}

	public void stopWaves() {
		running = false;
		ripples.clear();
		invalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		for(Iterator<Ripple> it = ripples.iterator(); it.hasNext(); ) {
			Ripple ripple = it.next();
			float radius = ripple.getRadius();
			// A ripple lives for duration ms from its creation; after that it is removed through
			// the iterator, which allows deleting while looping.
			if(System.currentTimeMillis() - ripple.startTime < duration) {
				paint.setAlpha(ripple.getAlpha());
				canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, paint);
			} else {
				it.remove();
			}
		}
		if(ripples.size() > 0) {
			// This delayed redraw drives the animation: onDraw runs again about every 10 ms while
			// any ripple remains, and the loop stops once the list is empty.
			postInvalidateDelayed(10);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if(!maxRadiusSet) {
			// Example: a 400 x 300 view with rate 0.85 gives 300 * 0.85 / 2 = 127.5 px; a rate set
			// later applies only on the next size change.
			maxRadius = Math.min(w, h) * maxRadiusRate / 2;
		}
	}

	public void setColor(int color) {
		// Changes the paint directly; the color field read from attributes keeps its old value.
		paint.setColor(color);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setInitialRadius(float initialRadius) {
		this.initialRadius = initialRadius;
	}

	public void setInterpolator(Interpolator interpolator) {
		this.interpolator = interpolator;
		if(this.interpolator == null) {
			this.interpolator = new LinearInterpolator();
		}
	}

	public void setMaxRadius(float maxRadius) {
		this.maxRadius = maxRadius;
		maxRadiusSet = true;
	}

	public void setMaxRadiusRate(float maxRadiusRate) {
		this.maxRadiusRate = maxRadiusRate;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
	}

	public void setStyle(Paint.Style style) {
		paint.setStyle(style);
	}

	/**
	 * Reads the outer duration, radii and interpolator on every call, so changing them also
	 * affects ripples already on screen.
	 */
	private class Ripple {

		private long startTime = System.currentTimeMillis();

		float getRadius() {
			// Fraction of its life elapsed; with a linear interpolator, initial radius 100, max
			// 200 and duration 3000, the radius after 1500 ms is 150.
			float percent = (System.currentTimeMillis() - startTime) * 1.0f / duration;
			return initialRadius + interpolator.getInterpolation(percent) * (maxRadius - initialRadius);
		}

		int getAlpha() {
			// Alpha follows how far the radius has grown between the initial and max values: at
			// 150 in the example the fraction is 0.5 and the alpha is 255 - 127.5, cast to 127.
			float percent = (getRadius() - initialRadius) / (maxRadius - initialRadius);
			return (int) (255 - interpolator.getInterpolation(percent) * 255);
		}
	}
}
