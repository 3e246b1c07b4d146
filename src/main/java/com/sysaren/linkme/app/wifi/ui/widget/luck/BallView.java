/*
 * Paints a ball at the top left of its own box: a black disk with a smaller disk of the ball color
 * on top, which leaves a dark rim. Its size is fixed at twice the radius plus padding, and
 * AroundCircleBall reads the radius back to place its rotation pivot.
 */
package com.sysaren.linkme.app.wifi.ui.widget.luck;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class BallView extends View {
	private PointF center;
	private float radius = 10;
	private int ballColor = Color.BLACK;
	private Paint paint;
	private Context context;

	public BallView(Context context) {
		this(context, null);
	}

	public BallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaint();
	}

	private float dpToPx(Context context, float dp) {

		float density = 1f;
		if(context != null) {
			density = context.getResources().getDisplayMetrics().density;
		}
		// The result is a float, so the added 0.5 stays in it: 2.5 dp at density 2 gives 5.5 px.
		return dp * density + 0.5f;
	}

	private void initPaint() {

		paint = new Paint();
		paint.setAntiAlias(true);
		// Starts at 10 dp; setRadius replaces it and moves the center along, so the disk stays
		// inside the 2r box.
		radius = dpToPx(context, 10);
		center = new PointF(radius, radius);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		canvas.drawCircle(center.x, center.y, radius, paint);
		//简单美化一下小球,如果上面的黑色部分画上你认为合适的颜色就恢复了铁球的黑色
		paint.setColor(ballColor);
		// The inner disk is smaller by dpToPx(2.5): a radius of 10 at density 2 leaves 4.5 px of
		// color inside a 5.5 px black ring.
		canvas.drawCircle(center.x, center.y, radius - dpToPx(context, 2.5f), paint);
	}

	public float getRadius() {
		return radius;
	}

	public void setRadius(float radius) {
		this.radius = radius;
		center.set(radius, radius);
	}

	public void setBallColor(int ballColor) {
		this.ballColor = ballColor;
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension((int) (getPaddingLeft() + 2 * radius + getPaddingRight()), (int) (getPaddingTop() + 2 * radius + getPaddingBottom()));
	}
}
