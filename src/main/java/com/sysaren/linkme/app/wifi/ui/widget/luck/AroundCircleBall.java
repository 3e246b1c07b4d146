/*
 * Draws a stroked circle and keeps a small BallView child orbiting its center by rotating the
 * child about a pivot placed at that center. Attributes are read first because initViews sizes the
 * paint, circle and ball from them, and initAnimator then needs the ball view that initViews
 * creates. startSpin and stopSpin run the endless rotation and switch a hardware layer on and off
 * around it. onMeasure sizes the view to fit the circle plus one ball size on every side.
 */
package com.sysaren.linkme.app.wifi.ui.widget.luck;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import com.sysaren.linkme.app.w.R;

public class AroundCircleBall extends FrameLayout {

	/**
	 * These initializers are replaced in readAttributes by the attribute values or by its own
	 * defaults, so radius falls back to 79 px rather than 200.
	 */
	private int strokeWidth = 2;
	private int strokeColor = Color.TRANSPARENT;
	private int radius = 200;
	private int ballColor = Color.BLUE;
	private int ballSize = 10;
	private int duration;
	private int interpolatorType;
	private Paint mPaint;
	private PointF center;
	private Context context;
	private ObjectAnimator rotateAnimator;
	private BallView ballView;

	public AroundCircleBall(Context context) {
		this(context, null);
	}

	public AroundCircleBall(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AroundCircleBall(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// ViewGroups skip onDraw by default; without this the circle outline would never be drawn.
		setWillNotDraw(false);
		readAttributes(context, attrs, defStyleAttr);
		initViews();
		initAnimator();
	}

	private int dpToPx(double dp) {
		float density = 1.0f;
		if(context != null) {
			density = context.getResources().getDisplayMetrics().density;
		}
		return (int) (dp * density + 0.5);
	}

	private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
		// When an attribute is absent its default applies: stroke width 1 px, radius 79 px, ball
		// size 10 px, duration 2000 ms and interpolator type 1.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AroundCircleBall, defStyleAttr, 0);

		strokeWidth = ta.getDimensionPixelSize(R.styleable.AroundCircleBall_circle_stroke_width, 1);
		strokeColor = ta.getColor(R.styleable.AroundCircleBall_circle_stroke_color, Color.RED);
		radius = ta.getDimensionPixelSize(R.styleable.AroundCircleBall_circle_radius, 79);
		ballColor = ta.getColor(R.styleable.AroundCircleBall_ball_color, Color.BLUE);
		ballSize = ta.getDimensionPixelSize(R.styleable.AroundCircleBall_ball_size, 10);

		duration = ta.getInt(R.styleable.AroundCircleBall_ball_duration, 2000);
		interpolatorType = ta.getInt(R.styleable.AroundCircleBall_ball_interpolator, 1);

		ta.recycle();
	}

	private void initViews() {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(strokeWidth);
		mPaint.setColor(strokeColor);

		// The center is offset by ballSize because the ball reaches ballSize beyond the circle
		// line; with radius 79 and ballSize 10 the center is (89, 89).
		center = new PointF(radius + ballSize, radius + ballSize);

		ballView = new BallView(context);
		ballView.setRadius(ballSize);
		ballView.setBallColor(ballColor);

		LayoutParams ballLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The ball's box starts at (radius, 2*radius), so its center (radius+ballSize,
		// 2*radius+ballSize) sits on the circle's lowest point: with radius 79 and ballSize 10
		// that is (89, 168), exactly radius below (89, 89).
		ballLayoutParams.leftMargin = radius;
		ballLayoutParams.topMargin = radius * 2;
		ballView.setLayoutParams(ballLayoutParams);
		addView(ballView);
	}

	private void initAnimator() {
		rotateAnimator = ObjectAnimator.ofFloat(ballView, "rotation", 0, 360);
		//set rotation center
		float rotationX = ballView.getRadius();
		// The pivot is in the ball's own coordinates: (ballSize, ballSize - radius) is its center
		// moved up by radius, which is (89, 89) in the parent in the example, the circle center,
		// so 0 to 360 degrees carries the ball once around.
		float rotationY = ballView.getRadius() - radius;

		ballView.setPivotX(rotationX);
		ballView.setPivotY(rotationY);

		rotateAnimator.setDuration(duration);
		rotateAnimator.setInterpolator(getInterpolator());
		rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
	}

	private Interpolator getInterpolator() {
		// Types 1 to 4 map to linear, accelerate, decelerate and accelerate-decelerate; any other
		// value returns null.
		switch(interpolatorType) {
			case 1:
				return new LinearInterpolator();
			case 2:
				return new AccelerateInterpolator();
			case 3:
				return new DecelerateInterpolator();
			case 4:
				return new AccelerateDecelerateInterpolator();
		}
		return null;
	}

	public void startSpin() {
		if(rotateAnimator != null) {
			// The hardware layer is kept only while the rotation runs; stopSpin removes it after
			// cancelling.
			setLayerType(View.LAYER_TYPE_HARDWARE, null);
			rotateAnimator.start();
		}
	}

	public void stopSpin() {
		if(rotateAnimator != null) {
			// Cancelling leaves the ball at the angle it had reached; a later startSpin begins
			// again from 0 degrees.
			rotateAnimator.cancel();
			setLayerType(View.LAYER_TYPE_NONE, null);
		}
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.drawCircle(center.x, center.y, radius, mPaint);
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// The incoming measure specs are overridden: the size is always the padding plus twice the
		// sum of radius and ballSize, e.g. 2*(79+10) = 178 px with no padding.
		int width = getPaddingLeft() + radius * 2 + 2 * ballSize + getPaddingRight();
		int height = getPaddingTop() + radius * 2 + 2 * ballSize + getPaddingBottom();
		setMeasuredDimension(width, height);
	}
}
