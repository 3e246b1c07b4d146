/*
 * Draws a loading view whose picture is chosen by a byte state: a rocket with a spinning ring,
 * bouncing icon and falling lines; the rocket fading out into a growing tick ring; a duck on
 * scrolling water (normal, or with a blinking tail); or a static no-flow or no-wifi image. Only
 * setStateWithCallback assigns the state. It cancels animators that do not belong to the new
 * state, requests a layout, and for the two end states starts the fade. onMeasure sizes the view
 * to the state's drawables and lets layoutRocket or layoutDuck fill the shared rects and centre.
 * onDraw paints from those fields and lazily starts the looping animators, whose listeners write
 * back into the same fields (rotation, iconRect, dropPoints, tiltAngle, waterX and others) for the
 * next frame.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.immutable.utils.UiUtil;

/**
 * 网络检测时的动画视图
 */
public class RocketLoadingView extends View {
	/**
	 * State codes for setState. onDraw and onMeasure switch on them; any other byte draws nothing
	 * and measures through the superclass.
	 */
	public static final byte ROCKET_START = 0x10;// 开始

	public static final byte ROCKET_END_SUCCESS = 0x11;// 成功就是结束效果
	public static final byte ROCKET_END_FAIL = 0x12;// 失败

	public static final byte DUCK_START_NORMAL = 0x20;
	public static final byte DUCK_START_ERROR = 0x21;

	/**
	 * These two states only draw a static drawable loaded on first use; no animator runs for them.
	 */
	public static final byte FLOW_NONE = 0x40;
	public static final byte WIFI_NONE = 0x41;

	/**
	 * As a state it matches no draw case, so once set the view draws nothing and no animator is
	 * restarted from onDraw.
	 */
	public static final byte ALL_CANCEL = 0x42;// 取消所有动画

	// 当前状态，默认是火箭开始
	private byte state = ROCKET_START;

	// 火箭动画相关属性
	private Rect bgRect = new Rect();
	/**
	 * Rocket icon bounds: recentred by updateRocketAlphas, then moved vertically by the bounce and
	 * fade animators.
	 */
	private Rect iconRect = new Rect();
	/**
	 * Square of side 2 * ringRadius around the centre, enlarged by updateRingBounds while the tick
	 * fades in.
	 */
	private Rect ringRect = new Rect();
	private Drawable rocketIconDrawable;
	private Drawable rocketNoFlowDrawable;
	private Drawable rocketNoWifiDrawable;
	private Drawable rocketBgDrawable;
	private Drawable rocketRotateDrawable;
	private Drawable rocketTickDrawable;
	/**
	 * Written by rotateAnimator (0 to 360 once per second) and read by drawRocket.
	 */
	private float rotation = 0;// 图片旋转角度
	/**
	 * Shared by every layout: set by layoutRocket and layoutDuck, but overwritten by loadNoFlow
	 * and loadNoWifi with their drawable's centre. drawWater uses centerX * 2 as the view width.
	 */
	private int centerX;// 图片中心点
	private int centerY;
	/**
	 * Captured when the fade starts as the icon's centred top; fade phase one moves the icon up
	 * from here by fadeDistance.
	 */
	private float iconStartY = 0;// 火箭开始消失时初始Y坐标
	/**
	 * scaleByDensity overwrites these dp values in place through UiUtil.dip2px during
	 * construction, so from then on they hold pixels.
	 */
	private int bounceDistance = 6; // dp 颠簸距离
	private int fadeDistance = 60; // dp 第一阶段消失的移动距离
	private float ringRadius = 27;// dp 圆环半径
	/**
	 * Set in layoutRocket to the tick drawable's width minus the ring diameter, so at full
	 * progress updateRingBounds makes the ring as wide as the tick image: with width 120 and
	 * radius 40, ringSize is 40 and the final half-width is 40 / 2 + 40 = 60.
	 */
	private float ringSize;// 圆环大小的最大值

	private Paint linePaint = new Paint();// 下落的线条画笔
	/**
	 * Top end of each falling line, first parked at (-100, -100) until layoutRocket places them
	 * beside the icon.
	 */
	private Point[] dropPoints = new Point[4];// 4个下落的线条
	/**
	 * Written by the three drop animators and zeroed by updateRocketAlphas.
	 */
	private int[] dropAlphas = new int[] { 0, 0, 0, 0 };// 控制下落的线条渐变，值越大，不透明度越大0代表透明
	private float[] dropDistances = new float[] { 50, 80, 40, 70 };// 下落的距离
	/**
	 * Filled by layoutRocket from iconRect.top; each drop animator moves its line down from here.
	 */
	private int[] dropStartY = new int[] { 0, 0, 0, 0 };// 下落的开始位置
	private int dropLength = 15;// dp 下落线的长度
	private ValueAnimator dropFirstAnimator;
	private ValueAnimator dropSecondAnimator;
	private ValueAnimator dropThirdAnimator;
	private ValueAnimator rotateAnimator;// 旋转动画
	private ValueAnimator bounceAnimator;// 颠簸动画
	private ValueAnimator fadeAnimator;// 消失动画
	

	// 鹅的动画相关属性
	private Rect duckBodyRect = new Rect();
	private Rect duckTailRect = new Rect();
	private Drawable duckFaceDrawable;
	private Drawable duckBodyDrawable;
	private Drawable duckTailDrawable;
	private Drawable duckTailErrDrawable;
	private Drawable duckWaterDrawable;
	private Rect waterRect = new Rect();// 波浪图片矩形
	private Rect leftWaterRect = new Rect();// 水面矩形
	private Rect rightWaterRect = new Rect();// 水面矩形
	private float tiltAngle = 0;// 鹅的倾斜角度
	private float pivotX = 0;// 鹅的倾斜旋转点，底部x
	private float pivotY = 0;// 鹅的倾斜旋转点，底部y
	private int duckTailOffset;// 鹅的尾部的位置
	/**
	 * Also the scroll step: each row moves exactly one tile width per cycle and draws a second
	 * tile one width away to fill the gap.
	 */
	private int waterWidth;// 波纹的宽度，两个波纹绘制之间的间隔
	/**
	 * Moved by waterAnimator from width - waterWidth to width over one 16 s cycle.
	 */
	private int waterX;// 波纹的X坐标，下面那层
	/**
	 * Moved by waterAnimator from 0 to -waterWidth, twice per cycle.
	 */
	private int waterX2;// 波纹的X坐标，上面那层
	private int waterRowY;// 波纹绘制的行1
	private int waterRowY2;// 波纹绘制行2
	private ValueAnimator tiltAnimator;// 倾斜动画
	private ValueAnimator bobAnimator;// 鹅身上下动画
	private ValueAnimator blinkAnimator;// 鹅尾部的眨眼动画，只会在错误的情况下才会介入
	private ValueAnimator waterAnimator;// 波浪移动动画

	private Paint waterPaint = new Paint();// 水面画笔

	public RocketLoadingView(Context context) {
		this(context, null);
	}

	public RocketLoadingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RocketLoadingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * scaleByDensity must run first, before anything reads the dp fields, and the drawables are
	 * loaded here because onMeasure, the layout methods and onDraw dereference them.
	 */
	private void initView() {
		scaleByDensity();
		initPaints();

		loadDrawables();

		// 初始化4个点
		for (int i = 0; i < dropPoints.length; i++) {
			dropPoints[i] = new Point(-100, -100);
		}
	}

	/**
	 * The body is centred horizontally with its top at 16 px, the same 16 used by onMeasure and as
	 * the bob animator's rest value. Tilting uses the pivot (centerX, bh).
	 */
	private void layoutDuck(int width, int height) {
		centerX = width / 2;
		centerY = height / 2;

		int bw = duckBodyDrawable.getIntrinsicWidth() / 2;
		int bh = duckBodyDrawable.getIntrinsicHeight();

		pivotX = centerX;
		pivotY = bh;

		duckBodyRect.set(centerX - bw, 16, centerX + bw, 16 + bh);

		final int tailWidth = duckTailDrawable.getIntrinsicWidth();
		final int tailHeight = duckTailDrawable.getIntrinsicHeight();
		// The tail's right edge sits a quarter of its width past the body's right edge, so three
		// quarters of it overlaps the body: with a 40 px tail, it spans body.right - 30 to
		// body.right + 10.
		final int tailXOffset = tailWidth / 4;

		duckTailOffset = UiUtil.dip2px(getContext(),2);
		final int tailLeftX = duckBodyRect.right + tailXOffset;
		final int tailLeftY = duckTailOffset;
		duckTailRect.set(tailLeftX - tailWidth, tailLeftY, //
				tailLeftX, tailLeftY + tailHeight);

		// 计算处理波浪
		waterWidth = duckWaterDrawable.getIntrinsicWidth();
		final int waterHeight = duckWaterDrawable.getIntrinsicHeight();
		// The lower wave row starts 14 dp above the body's bottom edge (16 + bh), and the upper
		// row 18 dp below that.
		waterRowY = bh - UiUtil.dip2px(getContext(),14) + 16;
		waterRowY2 = waterRowY + UiUtil.dip2px(getContext(),18);
		// Both rows start with a tile flush against the right edge; waterAnimator replaces these x
		// values on its first frame.
		final int waterStartX = width - waterWidth;

		waterX = waterStartX;
		waterX2 = waterStartX;
		final int waterSurfaceWidth = UiUtil.dip2px(getContext(),30);

		waterRect.set(0, waterRowY, waterWidth, waterRowY + waterHeight);
		// Solid strips 30 dp wide at each side, from the upper row down to the bottom, filled with
		// waterPaint by drawWater.
		leftWaterRect.set(0, waterRowY2, waterSurfaceWidth, height);
		rightWaterRect.set(width - waterSurfaceWidth, waterRowY2, //
				width, height);

		duckBodyDrawable.setBounds(duckBodyRect);
		duckTailDrawable.setBounds(duckTailRect);
		duckTailErrDrawable.setBounds(duckTailRect);
	}

	/**
	 * The view is measured to the background's intrinsic size, so bgRect fills the view. The
	 * rotating ring and icon drawables share bgRect until drawRocket rebinds the icon to iconRect.
	 */
	private void layoutRocket(int width, int height) {
		centerX = width / 2;
		centerY = height / 2;

		// sets the background and icon bounds
		float iconWidth = rocketBgDrawable.getIntrinsicWidth() / (float) 2;
		float iconHeight = rocketBgDrawable.getIntrinsicHeight() / (float) 2;
		bgRect.set((int) (centerX - iconWidth), (int) (centerY - iconHeight),
				(int) (centerX + iconWidth), (int) (centerY + iconHeight));
		ringRect.set((int) (centerX - ringRadius),
				(int) (centerY - ringRadius), (int) (centerX + ringRadius),
				(int) (centerY + ringRadius));

		ringSize = rocketTickDrawable.getIntrinsicWidth() - 2 * ringRadius;

		// sets the bounds
		rocketBgDrawable.setBounds(bgRect);
		rocketRotateDrawable.setBounds(bgRect);
		rocketIconDrawable.setBounds(bgRect);
		rocketTickDrawable.setBounds(ringRect);

		// Resets the alphas to the running look and recentres iconRect on the new centre, where
		// the drop lines below start.
		updateRocketAlphas(true);

		dropStartY[0] = iconRect.top + UiUtil.dip2px(getContext(),2) +
				dropLength;
		dropStartY[1] = iconRect.top;
		dropStartY[2] = iconRect.top + dropLength / 3 * 2;
		dropStartY[3] = dropStartY[2] + dropLength;
		int line34x = UiUtil.dip2px(getContext(),34);
		int line47x = UiUtil.dip2px(getContext(),47);
		dropPoints[0].set(centerX - line47x, dropStartY[0]);
		dropPoints[1].set(centerX - line34x, dropStartY[1]);
		dropPoints[2].set(centerX + line34x, dropStartY[2]);
		dropPoints[3].set(centerX + line47x, dropStartY[3]);
	}

	/**
	 * In the normal state the face and tail are drawn rotated by tiltAngle about the pivot. In the
	 * error state the body and error tail are drawn upright. The start calls are guarded by
	 * isRunning, so per-frame calls do not restart the loops. Water is drawn last in both states,
	 * over the duck's lower part.
	 */
	private void drawDuck(Canvas canvas) {
		if (state == DUCK_START_NORMAL) {
			// 鹅头
			canvas.save();
			canvas.rotate(tiltAngle, pivotX, pivotY);
			duckFaceDrawable.setBounds(duckBodyRect);
			duckFaceDrawable.draw(canvas);

			// 尾巴
			duckTailDrawable.setBounds(duckTailRect);
			duckTailDrawable.draw(canvas);
			canvas.rotate(-tiltAngle, pivotX, pivotY);
			canvas.restore();

			startDuckAnimations();
		} else if (state == DUCK_START_ERROR) {
			// 鹅身
			duckBodyDrawable.setBounds(duckBodyRect);
			duckBodyDrawable.draw(canvas);

			// 尾巴
			duckTailErrDrawable.setBounds(duckTailRect);
			duckTailErrDrawable.draw(canvas);

			startBlink();
		}

		// 波浪
		drawWater(canvas);
	}

	/**
	 * Background and icon are always drawn. ROCKET_START adds the spinning ring and drop lines.
	 * ROCKET_END_FAIL draws only the ring, frozen at the last rotation because its animator was
	 * cancelled. ROCKET_END_SUCCESS draws the tick.
	 */
	private void drawRocket(Canvas canvas) {
		rocketBgDrawable.draw(canvas);

		// Rebinding on every draw picks up the bounce and fade offsets written into iconRect.
		rocketIconDrawable.setBounds(iconRect);
		rocketIconDrawable.draw(canvas);

		if (state == ROCKET_START) {
			// 旋转动画，第一次进入会启动动画，因此，还是在这里加入，方便动画的调用
			canvas.save();
			canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
			rocketRotateDrawable.draw(canvas);
			canvas.rotate(-rotation, getWidth() / 2, getHeight() / 2);
			canvas.restore();

			drawDropLines(canvas);
			// Starting here rather than in setState means the loops begin only once the view is
			// actually drawn.
			startRotation();
		} else if (state == ROCKET_END_FAIL) {
			canvas.save();
			canvas.rotate(rotation, getWidth() / 2, getHeight() / 2);
			rocketRotateDrawable.draw(canvas);
			canvas.rotate(-rotation, getWidth() / 2, getHeight() / 2);
			canvas.restore();
		} else {
			rocketTickDrawable.draw(canvas);
		}
	}

	/**
	 * Each line is a vertical segment dropLength long with its own alpha; a line at alpha 0 is
	 * drawn but invisible.
	 */
	private void drawDropLines(Canvas canvas) {
		// draw four lines with it alpha
		for (int i = 0; i < dropPoints.length; i++) {
			linePaint.setAlpha(dropAlphas[i]);
			canvas.drawLine(dropPoints[i].x, dropPoints[i].y, dropPoints[i].x,
					dropPoints[i].y + dropLength, linePaint);
		}
	}

	/**
	 * Each of the two rows is drawn as one tile plus a neighbour, so the band keeps covering the
	 * width while the tile scrolls by one tile width per cycle.
	 */
	private void drawWater(Canvas canvas) {
		// 绘制下面那层波浪
		waterRect.offsetTo(waterX, waterRowY);
		duckWaterDrawable.setBounds(waterRect);
		duckWaterDrawable.draw(canvas);

		// 另外跟在屏幕之外的那个波浪
		if (waterX >= 0) {
			waterRect.offsetTo(waterX - waterWidth, waterRowY);
			duckWaterDrawable.setBounds(waterRect);
			duckWaterDrawable.draw(canvas);
		}

		// 2 绘制上面那层
		waterRect.offsetTo(waterX2, waterRowY2);
		duckWaterDrawable.setBounds(waterRect);
		duckWaterDrawable.draw(canvas);

		// 绘制超出屏幕右边的那个
		if (waterX2 <= (centerX * 2 - waterWidth)) {
			waterRect.offsetTo(waterX2 + waterWidth, waterRowY2);
			duckWaterDrawable.setBounds(waterRect);
			duckWaterDrawable.draw(canvas);
		}

		// Drawn after the waves so the solid side strips sit on top of both rows.
		canvas.drawRect(leftWaterRect, waterPaint);
		canvas.drawRect(rightWaterRect, waterPaint);
	}

	/**
	 * Nine drawables are loaded once here through Resources.getDrawable. The no-flow and no-wifi
	 * images are loaded lazily by their own methods.
	 */
	private void loadDrawables() {
		rocketIconDrawable = getContext().getResources().getDrawable(
				R.drawable.rocket_icon);
		rocketBgDrawable = getContext().getResources().getDrawable(
				R.drawable.rocket_bg);
		rocketRotateDrawable = getContext().getResources().getDrawable(
				R.drawable.rocket_rotate);
		rocketTickDrawable = getContext().getResources().getDrawable(
				R.drawable.rocket_tick);

		// duck drawables
		duckFaceDrawable = getContext().getResources().getDrawable(
				R.drawable.duck_face);
		duckBodyDrawable = getContext().getResources().getDrawable(
				R.drawable.duck_body);
		duckTailDrawable = getContext().getResources().getDrawable(
				R.drawable.duck_tail);
		duckTailErrDrawable = getContext().getResources().getDrawable(
				R.drawable.duck_tail_err);
		duckWaterDrawable = getContext().getResources().getDrawable(
				R.drawable.duck_water);
	}

	/**
	 * The drawable is fetched once, but its bounds and the shared centre are reset on every call
	 * (from onMeasure and onDraw). The rocket and duck layouts restore centerX and centerY on
	 * their next measure.
	 */
	private void loadNoFlow() {
		if (rocketNoFlowDrawable == null) {
			rocketNoFlowDrawable = getContext().getResources().getDrawable(
					R.drawable.rocket_no_flow);
		}

		centerX = rocketNoFlowDrawable.getIntrinsicWidth() / 2;
		centerY = rocketNoFlowDrawable.getIntrinsicHeight() / 2;
		Rect r = new Rect(0, 0, rocketNoFlowDrawable.getIntrinsicWidth(),
				rocketNoFlowDrawable.getIntrinsicHeight());
		rocketNoFlowDrawable.setBounds(r);
	}

	private void loadNoWifi() {
		if (rocketNoWifiDrawable == null) {
			rocketNoWifiDrawable = getContext().getResources().getDrawable(
					R.drawable.rocket_no_wifi);
		}

		centerX = rocketNoWifiDrawable.getIntrinsicWidth() / 2;
		centerY = rocketNoWifiDrawable.getIntrinsicHeight() / 2;
		Rect r = new Rect(0, 0, rocketNoWifiDrawable.getIntrinsicWidth(),
				rocketNoWifiDrawable.getIntrinsicHeight());
		rocketNoWifiDrawable.setBounds(r);
	}

	/**
	 * true gives the running look: tick hidden, ring and icon opaque. false hides the ring and
	 * icon but leaves the tick's alpha unchanged. Both clear the drop-line alphas, and both
	 * recentre iconRect on the current centerX and centerY.
	 */
	private void updateRocketAlphas(Boolean isVisible) {
		if (isVisible) {
			rocketTickDrawable.setAlpha(0);
			rocketRotateDrawable.setAlpha(255);
			rocketIconDrawable.setAlpha(255);
			for (int i = 0; i < dropAlphas.length; i++) {
				dropAlphas[i] = 0;
			}
		} else {
			rocketRotateDrawable.setAlpha(0);
			rocketIconDrawable.setAlpha(0);
			for (int i = 0; i < dropAlphas.length; i++) {
				dropAlphas[i] = 0;
			}
		}

		if (rocketIconDrawable != null) {
			float iconWidth = rocketIconDrawable.getIntrinsicWidth() / (float) 2;
			float iconHeight = rocketIconDrawable.getIntrinsicHeight()
					/ (float) 2;
			iconRect.set((int) (centerX - iconWidth),
					(int) (centerY - iconHeight), (int) (centerX + iconWidth),
					(int) (centerY + iconHeight));
		}
	}

	/**
	 * Line strokes are 2 dp wide with round caps. The water paint is the fill for the two side
	 * strips.
	 */
	private void initPaints() {
		// init line paint
		linePaint.setColor(Color.WHITE);
		linePaint.setStyle(Paint.Style.FILL);
		linePaint.setStrokeWidth(UiUtil.dip2px(getContext(),2));
		linePaint.setAntiAlias(true);
		linePaint.setStrokeCap(Paint.Cap.ROUND);

		waterPaint.setColor(Color.rgb(0xFE, 0xDA, 0x2B));
		waterPaint.setStyle(Paint.Style.FILL);
		waterPaint.setAntiAlias(true);
	}

	/**
	 * Each conversion replaces the field's value, so this must run exactly once per instance,
	 * before any layout or animator reads these values.
	 */
	private void scaleByDensity() {
		bounceDistance = UiUtil.dip2px(getContext(),bounceDistance);
		dropLength = UiUtil.dip2px(getContext(),dropLength);
		fadeDistance = UiUtil.dip2px(getContext(),fadeDistance);
		ringRadius = UiUtil.dip2px(getContext(),ringRadius);

		for (int i = 0; i < dropDistances.length; i++) {
			dropDistances[i] = UiUtil.dip2px(getContext(),dropDistances[i]);
		}
	}

	/**
	 * Half-width grows linearly from ringRadius to ringRadius + ringSize / 2: with radius 40,
	 * ringSize 40 and progress 0.5, the half-width is 50, giving a 100 px square around the
	 * centre.
	 */
	private void updateRingBounds(float animProgress) {
		float ringAnimWidth = ringSize * animProgress / 2 + ringRadius;
		ringRect.set((int) (centerX - ringAnimWidth),
				(int) (centerY - ringAnimWidth), (int) (centerX + ringAnimWidth),
				(int) (centerY + ringAnimWidth));
		rocketTickDrawable.setBounds(ringRect);
	}

	private void startDropAnimations() {
		if (dropFirstAnimator == null || !dropFirstAnimator.isRunning()) {
			dropFirstAnimator = ValueAnimator.ofFloat(0, 900);
			dropFirstAnimator.setDuration(900);
			dropFirstAnimator.setStartDelay(600);
			dropFirstAnimator.setInterpolator(new LinearInterpolator());
			dropFirstAnimator.setRepeatMode(ValueAnimator.RESTART);
			dropFirstAnimator.setRepeatCount(ValueAnimator.INFINITE);
			dropFirstAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float animatedValue = (Float) animation
									.getAnimatedValue();
							if (animatedValue <= 400) {
								float progress = animatedValue / 400;
								dropAlphas[0] = (int) ((1 - progress) * 255);
								dropAlphas[2] = (int) ((1 - progress) * 255);
								dropPoints[0].set(dropPoints[0].x,
										(int) (dropStartY[0] + dropDistances[0]
												* progress));
								dropPoints[2].set(dropPoints[2].x,
										(int) (dropStartY[2] + dropDistances[2]
												* progress));
							} else {
								dropAlphas[0] = 0;
								dropAlphas[2] = 0;
							}
						}
					});

			dropSecondAnimator = ValueAnimator.ofFloat(0, 600);
			dropSecondAnimator.setDuration(600);
			dropSecondAnimator.setInterpolator(new LinearInterpolator());
			dropSecondAnimator.setRepeatMode(ValueAnimator.RESTART);
			dropSecondAnimator.setRepeatCount(ValueAnimator.INFINITE);
			dropSecondAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float animatedValue = (Float) animation
									.getAnimatedValue();
							if (animatedValue <= 400) {
								float progress = animatedValue / 400;
								dropAlphas[1] = (int) ((1 - progress) * 255);
								dropPoints[1].set(dropPoints[1].x,
										(int) (dropStartY[1] + dropDistances[1]
												* progress));
							} else {
								dropAlphas[1] = 0;
							}
						}
					});

			dropThirdAnimator = ValueAnimator.ofFloat(0, 800);
			dropThirdAnimator.setDuration(800);
			dropThirdAnimator.setStartDelay(200);
			dropThirdAnimator.setInterpolator(new LinearInterpolator());
			dropThirdAnimator.setRepeatMode(ValueAnimator.RESTART);
			dropThirdAnimator.setRepeatCount(ValueAnimator.INFINITE);
			dropThirdAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float animatedValue = (Float) animation
									.getAnimatedValue();
							if (animatedValue <= 300) {
								float progress = animatedValue / 300;
								dropAlphas[3] = (int) ((1 - progress) * 255);
								dropPoints[3].set(dropPoints[3].x,
										(int) (dropStartY[3] + dropDistances[3]
												* progress));
							} else {
								dropAlphas[3] = 0;
							}
						}
					});

			dropFirstAnimator.start();
			dropSecondAnimator.start();
			dropThirdAnimator.start();
		}
	}

	/**
	 * Called from every ROCKET_START draw. The alphas are reset because a prior fade may have left
	 * the ring and icon transparent. The ring turns once per second. The icon top bounces from its
	 * centred position down bounceDistance and back every 800 ms. Only the rotation listener calls
	 * postInvalidate, and it drives the other rocket loops' redraws too.
	 */
	private void startRotation() {
		if (rotateAnimator == null || !rotateAnimator.isRunning()) {
			// 刚刚启动，并没有关闭所有的动画，因此在这里要重新加入alpha
			updateRocketAlphas(true);

			rotateAnimator = ValueAnimator.ofFloat(0, 360);
			rotateAnimator.setInterpolator(new LinearInterpolator());
			rotateAnimator.setDuration(1000);
			rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
			rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
			rotateAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							rotation = (Float) animation.getAnimatedValue();
							postInvalidate();
						}
					});

			// getHeight() matches the background's height here, because onMeasure sized the view
			// to it for the rocket states.
			final int initialIconTopY = (int) (getHeight() / (float) 2 - rocketIconDrawable
					.getIntrinsicHeight() / 2f);
			bounceAnimator = ValueAnimator.ofInt(initialIconTopY,
					initialIconTopY + bounceDistance, initialIconTopY);
			bounceAnimator.setInterpolator(new LinearInterpolator());
			bounceAnimator.setDuration(800);
			bounceAnimator.setRepeatCount(ValueAnimator.INFINITE);
			bounceAnimator.setRepeatMode(ValueAnimator.RESTART);
			bounceAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int topY = (Integer) animation.getAnimatedValue();
							iconRect.offsetTo(iconRect.left, topY);
						}
					});

			startDropAnimations();
			rotateAnimator.start();
			bounceAnimator.start();
		}
	}

	/**
	 * Animators are nulled as well as cancelled so the start methods' guards build fresh ones.
	 * rotation, iconRect and the drop fields keep their last values.
	 */
	private void cancelRotationAndDrop() {
		if (dropFirstAnimator != null) {
			dropFirstAnimator.cancel();
			dropFirstAnimator = null;
		}

		if (dropSecondAnimator != null) {
			dropSecondAnimator.cancel();
			dropSecondAnimator = null;
		}

		if (dropThirdAnimator != null) {
			dropThirdAnimator.cancel();
			dropThirdAnimator = null;
		}

		if (bounceAnimator != null) {
			bounceAnimator.cancel();
			bounceAnimator = null;
		}

		if (rotateAnimator != null) {
			rotateAnimator.cancel();
			rotateAnimator = null;
		}
	}

	/**
	 * All three loops are rebuilt only when none of them is running. The tilt swings 0, -4, 0, 4,
	 * 0 degrees over 4 s. The bob moves the body top 16 → 32 → 16 px over 3 s, with the tail top
	 * following at duckTailOffset below it.
	 */
	private void startDuckAnimations() {
		if (//
		((tiltAnimator == null) || (!tiltAnimator.isRunning())) && //
				((bobAnimator == null) || (!bobAnimator.isRunning())) && //
				((waterAnimator == null) || (!waterAnimator.isRunning()))) {
			// 鹅的左右倾斜动画
			tiltAnimator = ValueAnimator.ofFloat(0, -4, 0, 4, 0);
			tiltAnimator.setDuration(4000);
			tiltAnimator.setRepeatCount(ValueAnimator.INFINITE);
			tiltAnimator.setRepeatMode(ValueAnimator.RESTART);
			tiltAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							tiltAngle = (Float) animation.getAnimatedValue();
						}
					});

			// 鹅的上上下下动画
			bobAnimator = ValueAnimator.ofInt(16, 32, 16);
			bobAnimator.setDuration(3000);
			bobAnimator.setRepeatCount(ValueAnimator.INFINITE);
			bobAnimator.setRepeatMode(ValueAnimator.RESTART);
			bobAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int topY = (Integer) animation.getAnimatedValue();
							duckBodyRect.offsetTo(duckBodyRect.left, topY);
							duckTailRect.offsetTo(duckTailRect.left, topY
									+ duckTailOffset);
						}
					});

			// 鹅的水面流动
			waterAnimator = ValueAnimator.ofFloat(0, 1);
			waterAnimator.setDuration(16000);
			waterAnimator.setRepeatCount(ValueAnimator.INFINITE);
			waterAnimator.setRepeatMode(ValueAnimator.RESTART);
			waterAnimator.setInterpolator(new LinearInterpolator());
			waterAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float factor = (Float) animation.getAnimatedValue();
							waterX = (int) (centerX * 2 - waterWidth + waterWidth
									* factor);

							if (factor * 2 <= 1) {
								factor = factor * 2;
							} else {
								factor = factor * 2 - 1;
							}

							waterX2 = -(int) (factor * waterWidth);
							// This is the only duck-loop listener that invalidates, so the tilt
							// and bob changes appear on its redraws.
							postInvalidate();
						}
					});

			tiltAnimator.start();
			bobAnimator.start();
			waterAnimator.start();
		}
	}

	/**
	 * end() rather than cancel() on the tilt makes it jump to its final value 0, so tiltAngle
	 * returns to upright. The bob and water loops leave their last positions.
	 */
	private void cancelDuckAnimations() {
		if (bobAnimator != null) {
			bobAnimator.cancel();
			bobAnimator = null;
		}

		if (tiltAnimator != null) {
			tiltAnimator.end();
			tiltAnimator = null;
		}

		if (waterAnimator != null) {
			waterAnimator.cancel();
			waterAnimator = null;
		}
	}

	/**
	 * Listeners are removed before cancel, because cancel also delivers onAnimationEnd, which
	 * would otherwise fire the callback.
	 */
	private void cancelFade() {
		if (fadeAnimator != null) {
			fadeAnimator.removeAllListeners();
			fadeAnimator.cancel();
			fadeAnimator = null;
		}
	}

	private void cancelAll() {
		cancelRotationAndDrop();
		cancelFade();
		cancelDuckAnimations();
		cancelBlink();
	}

	private void cancelBlink() {
		if (blinkAnimator != null) {
			blinkAnimator.cancel();
			blinkAnimator = null;
		}
	}

	/**
	 * Pulses the error tail's alpha 255 → 51 → 255 every 5 s and redraws each frame. Cancelling
	 * leaves the alpha at its last value.
	 */
	public void startBlink() {
		if (blinkAnimator == null || !blinkAnimator.isRunning()) {
			blinkAnimator = ValueAnimator.ofInt(255, 51, 255);
			blinkAnimator.setDuration(5000);
			blinkAnimator.setRepeatCount(ValueAnimator.INFINITE);
			blinkAnimator.setRepeatMode(ValueAnimator.RESTART);
			blinkAnimator.setInterpolator(new LinearInterpolator());
			blinkAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							int alpha = (Integer) animation.getAnimatedValue();
							duckTailErrDrawable.setAlpha(alpha);
							postInvalidate();
						}
					});

			blinkAnimator.start();
		}
	}

	/**
	 * The animator's value equals elapsed milliseconds: 2000 ms on success, 500 ms on failure.
	 * Phase one (0–500) fades the icon and ring out and lifts the icon. Phase two (500–800) fades
	 * the tick in and grows the ring, so a failure stops after phase one. On success, nothing
	 * changes from 800 ms to the end.
	 */
	private void startFadeAnimation(final AnimationEndCallback callback,
			final boolean isSuccess) {
		if (fadeAnimator == null || !fadeAnimator.isRunning()) {

			final long duration = isSuccess ? 2000 : 500;
			fadeAnimator = ValueAnimator.ofFloat(0, duration);
			fadeAnimator.setInterpolator(new LinearInterpolator());
			fadeAnimator.setDuration(duration);
			fadeAnimator
					.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							float animatedValue = (Float) animation
									.getAnimatedValue();
							if (animatedValue <= 500) { // 阶段一
								// At 250 ms the progress is 0.5, giving icon and ring alpha 127
								// and an icon top of iconStartY - fadeDistance / 2.
								float progress = animatedValue / 500;
								rocketIconDrawable
										.setAlpha((int) ((1 - progress) * 255));
								rocketRotateDrawable
										.setAlpha((int) ((1 - progress) * 255));
								rocketTickDrawable.setAlpha(0);
								iconRect.offsetTo(iconRect.left,
										(int) (iconStartY - progress
												* fadeDistance));
							} else if (animatedValue <= 800) { // 阶段二
								// At 650 ms the progress is 0.5, giving tick alpha 127 and a ring
								// half-width of ringRadius + ringSize / 4.
								float progress = (animatedValue - 500) / 300;
								rocketIconDrawable.setAlpha(0);
								rocketRotateDrawable.setAlpha(0);
								rocketTickDrawable
										.setAlpha((int) (progress * 255));
								updateRingBounds(progress);
							}

							postInvalidate();
						}
					});
			fadeAnimator
					.addListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}

						@Override
						public void onAnimationEnd(Animator animation) {
							// The callback fires only if the view is still in an end state, so
							// switching to another state before the fade ends suppresses it.
							if ((state == ROCKET_END_FAIL || state == ROCKET_END_SUCCESS)
									&& callback != null) {
								callback.onFinished();
							}
						}

						@Override
						public void onAnimationCancel(Animator animation) {
						}

						@Override
						public void onAnimationRepeat(Animator animation) {
						}
					});

			// Taken from the centred position rather than iconRect, so the lift starts at the rest
			// height wherever the bounce left the icon.
			iconStartY = (int) (centerY - rocketIconDrawable
					.getIntrinsicHeight() / 2.0f);

			fadeAnimator.start();
		}
	}

	/**
	 * Notified once per fade, from the fade animator's end listener.
	 */
	public interface AnimationEndCallback {
		void onFinished();
	}

	public void setState(byte newState) {
		setStateWithCallback(newState, null);
	}

	/**
	 * A repeated state is ignored, so it neither restarts anything nor delivers a new callback.
	 * Each case cancels the animators that do not belong to the new state and requests a layout,
	 * because onMeasure sizes the view per state. The animators for the new state start from
	 * onDraw, apart from the fade.
	 */
	public void setStateWithCallback(byte newState, AnimationEndCallback callback) {
		if (state != newState) {
			state = newState;

			// 进入后去掉之前所有的动画在进行现有的动画
			switch (newState) {
			case ROCKET_START:
				cancelFade();
				cancelDuckAnimations();
				cancelBlink();
				requestLayout();
				break;
			case ROCKET_END_SUCCESS:
				// 其他动画先停止掉
				cancelRotationAndDrop();
				cancelDuckAnimations();
				cancelBlink();
				// Hides the ring and icon at once; from then on the fade animator sets their
				// alphas on every frame.
				updateRocketAlphas(false);
				requestLayout();
				startFadeAnimation(callback, true);
				break;
			case ROCKET_END_FAIL:
				// 其他动画先停止掉
				cancelRotationAndDrop();
				cancelDuckAnimations();
				cancelBlink();
				updateRocketAlphas(false);
				requestLayout();
				startFadeAnimation(callback, false);
				break;
			case DUCK_START_NORMAL:
				cancelRotationAndDrop();
				cancelFade();
				cancelBlink();
				requestLayout();
				break;
			case DUCK_START_ERROR:
				cancelRotationAndDrop();
				cancelFade();
				// The blink is not cancelled here: drawDuck starts it in this state and its guard
				// keeps a running blink going.
				cancelDuckAnimations();
				requestLayout();
				break;
			case FLOW_NONE:
			case WIFI_NONE:
				cancelAll();
				requestLayout();
				break;
			// No layout is requested, and because the state becomes ALL_CANCEL nothing is drawn
			// afterwards.
			case ALL_CANCEL: // 取消所有动画
				cancelAll();
			default:
				break;
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		switch (state) {
		case ROCKET_START:
		case ROCKET_END_FAIL:
		case ROCKET_END_SUCCESS:
			drawRocket(canvas);
			break;
		case DUCK_START_NORMAL:
		case DUCK_START_ERROR:
			drawDuck(canvas);
			break;
		case FLOW_NONE:
			loadNoFlow();
			rocketNoFlowDrawable.draw(canvas);
			break;
		case WIFI_NONE:
			loadNoWifi();
			rocketNoWifiDrawable.draw(canvas);
			break;
		default:
			break;
		}
	}
	

	/**
	 * For the known states the measure specs are ignored and the view takes its content size. Duck
	 * example: a 100 px body, 40 px water and 18 dp = 36 px give a height of 16 + 100 + 40 - 36 =
	 * 120. Other states fall back to the superclass.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		switch (state) {
		case ROCKET_START:
		case ROCKET_END_FAIL:
		case ROCKET_END_SUCCESS:
			// The layout runs inside measure, so the rects and centre are ready before the next
			// onDraw.
			if (rocketBgDrawable != null) {
				width = rocketBgDrawable.getIntrinsicWidth();
				height = rocketBgDrawable.getIntrinsicHeight();
				layoutRocket(width, height);
			}
			break;
		case DUCK_START_NORMAL:
		case DUCK_START_ERROR:
			if (duckBodyDrawable != null) {
				// 宽 = 148dp，高 = 16 + body的高度 + 水的高度 - 18dp
				final int bdTop = 16;
				height = bdTop + duckBodyDrawable.getIntrinsicHeight()
						+ duckWaterDrawable.getIntrinsicHeight()
						- UiUtil.dip2px(getContext(),18);
				width = UiUtil.dip2px(getContext(),148);
				layoutDuck(width, height);
			}
			break;
		case FLOW_NONE:
			loadNoFlow();
			width = rocketNoFlowDrawable.getIntrinsicWidth();
			height = rocketNoFlowDrawable.getIntrinsicHeight();
			break;
		case WIFI_NONE:
			loadNoWifi();
			width = rocketNoWifiDrawable.getIntrinsicWidth();
			height = rocketNoWifiDrawable.getIntrinsicHeight();
			break;
		default:
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		setMeasuredDimension(width, height);
	}
}
