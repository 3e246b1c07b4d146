/*
 * Draws three copies of the wifi_wave_bg drawable as rings that grow outward and fade, looping
 * every 2.5 seconds. onMeasure makes the view about 0.3 times as tall as it is wide. buildRings
 * runs on the first draw and puts the ring center below the view, so only the upper arcs show.
 * startAnimation drives one phase through a ValueAnimator, and its update listener gives each ring
 * that phase shifted by ringSpacing times its index, wrapped into 0..1, then asks for a redraw.
 * Each WaveRing turns its progress into a radius, bounds and alpha, which drawRings applies to the
 * one shared drawable.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;

import java.util.ArrayList;

public class CircleWaveAnimView extends View {
	private Paint paint;
	private ArrayList<WaveRing> rings = new ArrayList<WaveRing>();
	/**
	 * Phase of the first ring, used for the starting ring progress and inside the evaluator.
	 */
	private float startOffset = 0.15f;
	/**
	 * Phase gap between neighbouring rings; at 0.333 apart the three rings spread almost evenly
	 * over one cycle.
	 */
	private float ringSpacing = 0.333f;
	private Drawable waveDrawable;
	private ValueAnimator animator;

	public CircleWaveAnimView(Context context) {
		this(context, null);
	}

	public CircleWaveAnimView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CircleWaveAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public void init() {
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(2.0f);
		paint.setStyle(Paint.Style.STROKE);
		waveDrawable = getResources().getDrawable(R.drawable.wifi_wave_bg);
	}

	/**
	 * One drawable serves all three rings, so its alpha and bounds are set before each draw call.
	 * Rings are built here on the first draw because getWidth is zero before layout.
	 */
	protected void drawRings(Canvas canvas) {
		int i = 0;
		if (canvas != null) {
			if (this.rings.size() == 0) {
				buildRings();
			}
			for (i = 0; i < 3; i++) {
				waveDrawable.setAlpha(this.rings.get(i).getAlpha());
				this.waveDrawable.setBounds(this.rings.get(i).getBounds());
				this.waveDrawable.draw(canvas);
			}
		}

	}

	/**
	 * For a width of 400: maxRadius 120, baseRadius 140, center (200, 260). A ring's radius runs
	 * from 140 to 260, so its top edge moves from y=120, the bottom of the 120px view, up to y=0.
	 * The starting progress values are 0.15, 0.483 and 0.816.
	 */
	public void buildRings() {
		this.rings.clear();
		float baseRadiusRatio = 0.7f;
		float maxRadius = getWidth() / 2 * 0.6f;
		float baseRadius = getWidth() / 2.0f * baseRadiusRatio;

		float centerx = getWidth() / 2.0f;
		float centery = maxRadius + baseRadius;
		int i = 0;
		for (i = 0; i < 3; i++) {
			WaveRing ring = new WaveRing(baseRadius, centerx, centery, maxRadius, this.startOffset + i * this.ringSpacing);
			this.rings.add(i, ring);
		}
	}

	public void startAnimation() {
		// An animator that has started is left alone, so repeated calls don't stack animators;
		// stopAnimation sets it to null so the next call builds a fresh one.
		if (this.animator == null || !this.animator.isStarted()) {
			this.animator = ValueAnimator.ofFloat(0.0f, 1.0f);
			this.animator.setDuration(2500);
			this.animator.setRepeatCount(ValueAnimator.INFINITE);
			this.animator.setInterpolator(new LinearInterpolator());
			// Maps the linear fraction to startOffset + fraction wrapped at 1; e.g. fraction 0.9
			// gives 1.05, which is returned as 0.05.
			this.animator.setEvaluator(new TypeEvaluator() {
				@Override
				public Object evaluate(float fraction, Object startValue, Object endValue) {
					if (startOffset + fraction <= 1.0f) {
						return Float.valueOf(startOffset + fraction);
					}
					return Float.valueOf((startOffset + fraction) - 1.0f);
				}
			});
			this.animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				private float value = 0.0f;

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					this.value = ((Float) animation.getAnimatedValue()).floatValue();
					// Ring i gets value + i*0.333, wrapped once; e.g. value 0.8 gives 0.8,
					// 1.133→0.133 and 1.466→0.466. Because value stays within 0..1, every result
					// does too.
					for (int i = 0; i < rings.size(); i++) {
						rings.get(i)
								.setProgress(this.value + i
										* ringSpacing <= 1.0f ? this.value + i * ringSpacing
												: (this.value + i * ringSpacing) - 1.0f);
					}
					postInvalidate();
				}
			});
			this.animator.start();
		}
	}

	public void stopAnimation() {
		if (this.animator != null) {
			// Update listeners are removed first so no later frame changes ring progress or
			// invalidates the view.
			this.animator.removeAllUpdateListeners();
			this.animator.cancel();
			this.animator = null;
		}
	}

	public void pauseAnimation() {
		stopAnimation();
	}

	public void releaseAnimation() {
		stopAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawRings(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		float radiusRatio = 0.6f;
		// Only the width spec is read: a width of 400 gives a height of 200 * 0.6 = 120, whatever
		// the height spec says.
		int height = (int) ((width / 2) * radiusRatio);
		setMeasuredDimension(width, height);
	}

	public class WaveRing {
		private float baseRadius;
		private float centerX = 0.0f;
		private float centerY = 0.0f;
		private float radius = 0.0f;
		private float progress = 0.0f;
		private float scale = 1.0f;
		private Rect bounds = new Rect();

		/**
		 * scale is the extra radius a ring gains at progress 1, on top of baseRadius.
		 */
		public WaveRing(float baseRadius, float centerX, float centerY, float scale, float progress) {
			this.baseRadius = baseRadius;
			this.centerX = centerX;
			this.centerY = centerY;
			this.progress = progress;
			this.scale = scale;
			this.radius = (progress * scale) + baseRadius;
			this.bounds.set((int) (centerX - this.radius), (int) (centerY - this.radius), (int) (this.radius + centerX),
					(int) (this.radius + centerY));
		}

		/**
		 * Fully opaque at progress 0 and transparent at 1; e.g. progress 0.15 gives 216.
		 */
		public int getAlpha() {
			return (int) (255.0f * (1.0f - this.progress));
		}

		public void setProgress(float progress) {
			this.progress = progress;
			// the radius uses the progress clamped to 1, the alpha the raw value
			float clamped = progress > 1.0f ? 1.0f : progress;
			this.radius = (clamped * this.scale) + this.baseRadius;
			this.bounds.set((int) (this.centerX - this.radius), (int) (this.centerY - this.radius),
					(int) (this.centerX + this.radius), (int) (this.radius + this.centerY));
		}

		/**
		 * Returns the same Rect each time, which setProgress updates in place.
		 */
		public Rect getBounds() {
			return this.bounds;
		}
	}
}
