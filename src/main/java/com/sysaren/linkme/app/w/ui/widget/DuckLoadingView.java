/*
 * Draws a duck floating on tiled water, with the picture chosen by a byte state. setState stops
 * the animators the new state does not use and requests a layout. onMeasure fixes the width at
 * 148dp, derives the height from bitmap sizes and calls computeLayout to place the body, tail,
 * water and edge rectangles. onDraw paints the current state and starts that state's animators,
 * which write shared fields (bobOffset, tiltAngle, waterX, waterOffset, direction, rect positions)
 * that the draw methods read on later frames.
 */
package com.sysaren.linkme.app.w.ui.widget;

import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.immutable.utils.UiUtil;

public class DuckLoadingView extends View
{
	//鸭子状态
	public static final byte	STATE_JUST_NEED_DUCK = 0x11;
	public static final byte	STATE_JUST_NEED_DUCK_WITH_BUBBLE = 0x12;
	public static final byte	STATE_FINISHED_HAS_DUCKTAIL = 0x20;
	public static final byte	STATE_HAS_ERR_DUCKTAIL = 0x21;
	public static final byte	STATE_NEED_DUCK_WITH_BOOK = 0x41;
	public static final byte	STATE_UNKNOW = 0x42;
	//鸭子状态,默认为带气泡的鸭子
	private byte	state = STATE_JUST_NEED_DUCK_WITH_BUBBLE;
	
	/**
	 * Drawn in place of the body bitmap only in STATE_FINISHED_HAS_DUCKTAIL, inside the body
	 * rectangle.
	 */
	private Drawable faceDrawable;
	private Bitmap bodyBitmap;
	private Rect	bodyRect = new Rect();
	
	private Drawable tailDrawable;
	private Drawable tailErrDrawable;
	private Rect tailRect  = new Rect();
	
	private Drawable waterDrawable;
	private Rect	waterRect = new Rect();
	
	/**
	 * Side strips filled with the shared paint's fill colour, set in computeLayout.
	 */
	private Rect   leftRect = new Rect();
	private Rect   rightRect = new Rect();
	/** 水波进度:0~1 */
	private float waterProgress = 0;
	/** 小块偏移 值域:0~1 */
	private float waterFraction = 0;
	/**
	 * Degrees written by tiltAnimator, ranging from -4 to 4.
	 */
	private float tiltAngle = 0;
	private float pivotX = 0;
	private float pivotY = 0;
	/** 共用到的画笔 */
	private Paint paint = new Paint();
	/** 用来对鸭子做变换的对象 */
	private Matrix matrix = new Matrix();
	/** 鸭子移动是的方向,默认为右 */
	private int direction = 1;
	/** 特殊处理,鸭子尾巴移动时和身体间的间隔 */
	private int verticalGap;
	/**泡泡，建议左右不要对称，否则上下跳动判断说是抖的时，会有点奇怪 */
	private Bitmap bubbleBitmap;
	private Rect bubbleRect = new Rect();
	
	/** 以下几个是drawable与view布局相关,需要在修改布局是确定 ***/
	/**水波X坐标，为绘制效果*/
	private int waterX;
	/**水波动画Y坐标*/
	private int waterY;
	/**水波Y坐标*/
	private int waterY2;
	/**水波动画宽度*/
	private int waterWidth;
	/**偏移X*/
	private int waterOffset;
	/** 跳动效果的基本偏移 */
	private int bobOffset = 16;
	/**基础Y值，构造计算时用到*/
	private int baseY = 16;
	/**水平方向中心位置*/
	private int centerX;
	/** 固定鸭子的X值,-1表示不固定 **/
	private float fixedX = -1;
	
	/** 垂直方向中心位置 **/
	private int centerY ;
	private Drawable	lineDrawable;
	/**
	 * Each animator field is set to null when stopped, so the start methods' null checks create a
	 * fresh animator next time.
	 */
	private ValueAnimator bobAnimator;
	private ValueAnimator moveAnimator;
	private ValueAnimator alphaAnimator;
	private ValueAnimator tiltAnimator;
	private ValueAnimator scrollAnimator;
	
	public DuckLoadingView(Context context)
	{
		this(context,null);
	}

	public DuckLoadingView(Context context , AttributeSet attrs) 
	{
		this(context,attrs,0);
	}

	public DuckLoadingView(Context context , AttributeSet attrs , int defaultStyle)
	{
		super(context,attrs,defaultStyle);
		initialize();
	}

	private void initialize()
	{
		setupPaint();
		loadDrawables();
	}

	private void setupPaint() {
		paint.setColor(Color.rgb(0xfe, 0xda, 0x2b));
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}

	private void loadDrawables() {
		faceDrawable = getContext().getResources().getDrawable(R.drawable.duck_face);
		bodyBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.duck_body);
		tailDrawable = getContext().getResources().getDrawable(R.drawable.duck_tail);
		tailErrDrawable = getContext().getResources().getDrawable(R.drawable.duck_tail_err);
		waterDrawable = getContext().getResources().getDrawable(R.drawable.duck_water);
		lineDrawable = getContext().getResources().getDrawable(R.drawable.line);
		bubbleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.buble1);
	}
	
	/**
	 * 更新line显示矩形
	 */
	private void updateLineBounds() {
		if(lineDrawable == null){
			lineDrawable = getContext().getResources().getDrawable(R.drawable.line);
		}
		// The line sits at (38dp, 24dp) at its intrinsic size; with a density of 2 that is (76,
		// 48).
		int left = UiUtil.dip2px(getContext(),38);
		int top = UiUtil.dip2px(getContext(), 24);
		Rect lineRect = new Rect(left, top, lineDrawable.getIntrinsicWidth() + left, top
		        + lineDrawable.getIntrinsicHeight());
		lineDrawable.setBounds(lineRect);
	}
	
	/**
	 * 更新气泡显示矩形
	 */
	private void updateBubbleRect() {
		if(bubbleBitmap == null){
			bubbleBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.buble1);
		}
		// The bubble's left edge sits at the body's horizontal middle and its top follows
		// bobOffset rather than the body top; a new Rect is allocated on each call.
		int left = bodyRect.left + bodyRect.width()/2;
		int top = bobOffset;
		bubbleRect = new Rect(left, top, left + bubbleBitmap.getWidth(), top + bubbleBitmap.getHeight());
	}
	
	/**
	 * 停止动画的呼吸效果
	 */
	private void stopAnimations(){
		stopBobAnimator();
		cancelAlphaAnimator();
		stopMoveAnimator();
	}
	
	private void stopBobAnimator(){
		if(bobAnimator != null){
			// end() pushes the last keyframe (16) through the listener, so body and tail settle at
			// offset 16 before the animator is dropped.
			bobAnimator.end();
			bobAnimator = null;
		}
		// Tilt and scroll are started together with the bob, so they are stopped with it.
		stopTiltAndScroll();
	}
	
	private void cancelAlphaAnimator(){
		if(alphaAnimator != null){
			// cancel() leaves tailErrDrawable at whatever alpha it last received.
			alphaAnimator.cancel();
			alphaAnimator = null;
		}
	}

	private void stopTiltAndScroll() {
		if(tiltAnimator != null){
			// end() brings tiltAngle back to the final keyframe 0, while the canceled scroll
			// leaves the water where it was.
			tiltAnimator.end();
			tiltAnimator = null;
		}
		if(scrollAnimator != null){
			scrollAnimator.cancel();
			scrollAnimator = null;
		}
	}
	
	/***
	 * 开启呼吸效果(整体呼吸)
	 * 效果：偏移 16 -> 32 -> 16,耗时3s
	 */
	private void startBobAnimator() {
		// drawAnimatedFrame calls this on every frame, so this guard stops it from rebuilding the
		// animators each time; a still-running tilt or scroll also blocks it.
		if((tiltAnimator != null && tiltAnimator.isRunning()) ||
		   (bobAnimator != null && bobAnimator.isRunning()) ||
		   (scrollAnimator != null && scrollAnimator.isRunning())){
			return;
		}
		
		bobAnimator = ValueAnimator.ofInt(16, 32, 16);
		bobAnimator.setDuration(3000);
		bobAnimator.setRepeatCount(ValueAnimator.INFINITE);
		bobAnimator.setRepeatMode(ValueAnimator.RESTART);
		bobAnimator.addUpdateListener(new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// No invalidate happens here; the redraw comes from the scroll animator started
				// alongside, which posts one per update.
				bobOffset = (Integer) animation.getAnimatedValue();
				bodyRect.offsetTo(bodyRect.left, bobOffset);
				tailRect.offsetTo(tailRect.left, bobOffset + verticalGap);
			}
		});
		
		//倾斜角动态
		startTiltAnimator();
		//启动水波动画
		startScrollAnimator();
		bobAnimator.start();
	}
	
	/**
	 * 启动移动动画
	 */
	private void startMoveAnimator(){
		if(moveAnimator != null && moveAnimator.isStarted()){
			return;
		}
		// Example: view width 296, centerX 148, body width 100, gap 20 give paddingLeft 50 and
		// range 78.
		final int width = bodyBitmap.getWidth();
		final int paddingLeft = width/2;
		final int gap = UiUtil.dip2px(getContext(), 10);
		final int range = centerX - paddingLeft - gap;
		
		// The five keyframes split the 4-second cycle into four legs of one second each. Their
		// float values only identify the current leg; the evaluator returns the body's left edge.
		moveAnimator = ValueAnimator.ofFloat(centerX, paddingLeft, centerX, getWidth() - paddingLeft, centerX);
		moveAnimator.setDuration(4000);
		moveAnimator.setRepeatMode(ValueAnimator.RESTART);
		moveAnimator.setRepeatCount(ValueAnimator.INFINITE);
		moveAnimator.setInterpolator(new LinearInterpolator());
		moveAnimator.setEvaluator(new TypeEvaluator<Object>() {

			/** 上一次计算出的位置,区间不匹配时沿用 */
			int result;

			@Override
			public Object evaluate(float fraction, Object startValue, Object endValue) {
				//从中往左运动，进行减法，右侧为开始值，左侧为0值
				if(((Float)startValue).floatValue() == centerX && ((Float)endValue).floatValue() == paddingLeft ){
					// With the example numbers, the left edge runs from 98 (the centred position)
					// down to 20, which is the gap.
					result = (int) (centerX - paddingLeft - range * fraction);
					// direction is 1 while the duck moves left and -1 while it moves right;
					// drawMovingDuck flips the bitmap by it.
					direction = 1;
				}
				//从左往中运动，进行加法，左侧为0值，右侧为结束值
				else if(((Float)startValue).floatValue() == paddingLeft && ((Float)endValue).floatValue() == centerX){
					// Returns from 20 back to 98.
					result =  (int) ((range * fraction) + gap);
					direction = -1;
				}
				//从中往右运动，进行加法
				else if(((Float)startValue).floatValue() == centerX && ((Float)endValue).floatValue() == (getWidth() - paddingLeft)){
					// Runs from 98 to 176.
					result = (int) (centerX - paddingLeft + range * fraction);
					direction = -1;
				}
				//从右往中运动，进行减法,左侧为结束值
				else if(((Float)startValue).floatValue() == getWidth() - paddingLeft && ((Float)endValue).floatValue() == (centerX)){
					// 296 - 20 - 100 - 78·fraction runs from 176 back to 98, closing the loop.
					result = (int) (getWidth() - gap - paddingLeft * 2 - range * fraction);
					direction = 1;
				}
				return result;
			}
		});
		
		moveAnimator.addUpdateListener(new AnimatorUpdateListener() {
			
			float progress;
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				//重新设置bodyRect
				bodyRect.offsetTo((int)progress, bodyRect.top);
				//偏移气泡
				bubbleRect.offsetTo(bodyRect.left + bodyRect.width()/2, bubbleRect.top);
				
				// Each frame repositions the body and bubble, then requests a redraw.
				postInvalidate();
			}
		});
		
		//开启倾斜动画
		startTiltAnimator();
		//启动水波动画
		startScrollAnimator();
		moveAnimator.start();
	}
	
	/**
	 * 开启水波滚动动画
	 */
	private void startScrollAnimator(){
		if(scrollAnimator != null && scrollAnimator.isStarted()){
			return;
		}
		// One pass takes 16 seconds at constant speed.
		scrollAnimator = ValueAnimator.ofFloat(0, 1);
		scrollAnimator.setDuration(16000);
		scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
		scrollAnimator.setRepeatMode(ValueAnimator.RESTART);
		scrollAnimator.setInterpolator(new LinearInterpolator());
		
		scrollAnimator.addUpdateListener(new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Example: width 296 and waterWidth 200 make waterX slide from 96 to 296 over a
				// pass.
				waterProgress = (Float) animation.getAnimatedValue();
				//重置水波的位置属性
				waterX = (int) (centerX*2 - waterWidth + waterWidth*waterProgress);
				
				//更新小块偏移，两倍速多滑动
				waterFraction = waterProgress*2;
				// The fine layer moves twice as fast: progress 0.7 gives 1.4, which wraps to 0.4,
				// so waterOffset is -80 for waterWidth 200.
				waterFraction = waterFraction > 1 ? waterFraction - 1 : waterFraction;
				waterOffset = -(int)(waterWidth * waterFraction);
				postInvalidate();
			}
		});
		scrollAnimator.start();
	}
	
	/**
	 * 关闭移动动画
	 */
	public void stopMoveAnimator(){
		if(moveAnimator != null){
			moveAnimator.end();
			moveAnimator = null;
		}
		stopTiltAndScroll();
	}
	
	/**
	 * 启动倾斜动画
	 */
	public void startTiltAnimator(){
		// There is no running check here, so every call replaces the field with a new animator.
		// Tilt changes are drawn by the move or scroll animator's invalidates.
		tiltAnimator = ValueAnimator.ofFloat(0, -4, 0, 4, 0);
		tiltAnimator.setDuration(4000);
		tiltAnimator.setRepeatCount(ValueAnimator.INFINITE);
		tiltAnimator.setRepeatMode(ValueAnimator.RESTART);
		tiltAnimator.addUpdateListener(new AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				tiltAngle = (Float) animation.getAnimatedValue();
			}
		});

		tiltAnimator.start();
	}
	
	/**
	 * 启动渐隐渐出效果
	 */
	public void startAlphaAnimator(){
		if(alphaAnimator != null && alphaAnimator.isRunning()){
			return;
		}
		// Pulses only the error tail, from 255 to 51 and back over 5 seconds.
		alphaAnimator = ValueAnimator.ofInt(255, 51, 255);
		alphaAnimator.setDuration(5000);
		alphaAnimator.setRepeatCount(ValueAnimator.INFINITE);
		alphaAnimator.setRepeatMode(ValueAnimator.RESTART);
		alphaAnimator.setInterpolator(new LinearInterpolator());
		alphaAnimator.addUpdateListener(new AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int alpha = (Integer) animation.getAnimatedValue();
				tailErrDrawable.setAlpha(alpha);
				postInvalidate();
			}
		});
		alphaAnimator.start();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Animators are started from drawing, after measuring has set centerX and the width they
		// read. After a detach, the next draw starts them again.
		switch (state) {
			case STATE_JUST_NEED_DUCK:
				drawMovingDuck(canvas);
				startMoveAnimator();
				break;
			case STATE_JUST_NEED_DUCK_WITH_BUBBLE:
				drawDuckBody(canvas);
				// Recomputed each frame, so the bubble follows bobOffset and the body's position.
				updateBubbleRect();
				canvas.drawBitmap(bubbleBitmap, bubbleRect.left, bubbleRect.top, paint);
				break;
			case STATE_FINISHED_HAS_DUCKTAIL:
			case STATE_HAS_ERR_DUCKTAIL:
				drawAnimatedFrame(canvas);
				break;
			case STATE_NEED_DUCK_WITH_BOOK:
				drawDuckBody(canvas);
				// Its bounds were set during onMeasure by updateLineBounds.
				lineDrawable.draw(canvas);
				break;
			case STATE_UNKNOW:
				break;
		}
	}
	
	/**
	 * 画出正在移动的鸭子
	 * 
	 * @param canvas
	 */
	private void drawMovingDuck(Canvas canvas) {
		// Rotation happens around the bitmap's origin and scale -1 mirrors it into x from -width
		// to 0, so the flipped case adds one body width. Example: left 98 and width 100 translate
		// by 198, covering 98 to 198.
		matrix.reset();
		matrix.postRotate(tiltAngle);
		matrix.postScale(direction, 1);
		//方向为-1时水平翻转,需右移一个身宽
		if(direction == -1){
			matrix.postTranslate(bodyRect.left + bodyBitmap.getWidth(), bodyRect.top);
		}else{
			matrix.postTranslate(bodyRect.left, bodyRect.top);
		}
		canvas.drawBitmap(bodyBitmap, matrix, paint);
		
		//画气泡
		matrix.setRotate(tiltAngle);
		matrix.postScale(direction, 1);
		matrix.postTranslate(bubbleRect.left, bubbleRect.top);
		canvas.drawBitmap(bubbleBitmap, matrix, paint);
		
		drawWater(canvas);
	}

	/**
	 * 更新状态为静止时画鸭子
	 * 
	 * @param canvas
	 */
	private void drawDuckBody(Canvas canvas) {
		//将鸭子的身体画出来
		canvas.drawBitmap(bodyBitmap, bodyRect.left, bodyRect.top, paint);
		drawWater(canvas);
	}

	/**
	 * 画出切换到已完成和失败状态下的动画帧
	 * 
	 * @param canvas
	 */
	private void drawAnimatedFrame(Canvas canvas) {
		if(state == STATE_FINISHED_HAS_DUCKTAIL){
			canvas.save();
			// The rotation pivot is (centerX, body bitmap height), set in computeLayout.
			canvas.rotate(tiltAngle, pivotX, pivotY);
			//画鸭子的身体
			faceDrawable.setBounds(bodyRect);
			faceDrawable.draw(canvas);
			//画鸭子的尾巴
			tailDrawable.setBounds(tailRect);
			tailDrawable.draw(canvas);
			canvas.rotate(-tiltAngle, pivotX, pivotY);
			canvas.restore();
			//切换到呼吸效果
			startBobAnimator();
		} else if(state == STATE_HAS_ERR_DUCKTAIL){
			//画鸭子的身体
			canvas.drawBitmap(bodyBitmap, bodyRect.left, bodyRect.top, paint);
			//画鸭子的有叉尾巴
			tailErrDrawable.setBounds(tailRect);
			tailErrDrawable.draw(canvas);
			
			// Guarded by isRunning, so calling it on each frame starts the pulse only once.
			startAlphaAnimator();
		}
		//画水波
		drawWater(canvas);
	}

	/**
	 * 画水波
	 * 
	 * @param canvas
	 */
	private void drawWater(Canvas canvas) {
		// waterRect keeps the waterWidth×waterHeight size from computeLayout and is only moved.
		// The two tiles cover waterX - waterWidth to waterX + waterWidth, so the band has no gap
		// on the left as waterX grows.
		waterRect.offsetTo(waterX, waterY);
		waterDrawable.setBounds(waterRect);
		waterDrawable.draw(canvas);
		
		//水波图剩余
		if(waterX >= 0)
		{
			//填充左侧剩余
			waterRect.offsetTo(waterX-waterWidth, waterY);
			waterDrawable.setBounds(waterRect);
			waterDrawable.draw(canvas);
		}
		
		//水 填充
		waterRect.offsetTo(waterOffset, waterY2);
		// The second band at waterY2 starts between 0 and -waterWidth; the tile drawn at
		// waterOffset + waterWidth fills the rest on the right.
		waterDrawable.setBounds(waterRect);
		waterDrawable.draw(canvas);
		
		//小块偏移剩余
		if(waterOffset <= centerX*2 - waterWidth){
			//小块偏移-填充右侧剩余
			waterRect.offsetTo(waterOffset+waterWidth, waterY2);
			waterDrawable.setBounds(waterRect);
			waterDrawable.draw(canvas);
		}
		
		//水面最左侧
		canvas.drawRect(leftRect, paint);
		//水面最右侧
		canvas.drawRect(rightRect, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		//鸭子实际占用高度
		int height;
		int width;
		// baseY is included because the body is laid out from a top offset.
		int bodyHeight = bodyBitmap.getHeight() + baseY;
		int waterHeight = waterDrawable.getIntrinsicHeight();
		switch (state) {
			case STATE_JUST_NEED_DUCK:
			case STATE_JUST_NEED_DUCK_WITH_BUBBLE:
			{
				//动态组件：气泡，由于影响底部坐标值，算位置需要加上去
				int bubbleHeight = (int)(bubbleBitmap.getHeight()/2.0f);
				width = UiUtil.dip2px(getContext(), 148);
				// Example: body 100, baseY 16, water 60, 18dp = 36 and half bubble 20 give 100 +
				// 16 + 60 - 36 + 20 = 160.
				height = bodyHeight + waterHeight - UiUtil.dip2px(getContext(), 18) + bubbleHeight;
				computeLayout(width, height , true);
				
				//更新气泡
				updateBubbleRect();
			}
			break;
			case STATE_FINISHED_HAS_DUCKTAIL:
			case STATE_HAS_ERR_DUCKTAIL:
			case STATE_NEED_DUCK_WITH_BOOK:
			{
				width = UiUtil.dip2px(getContext(), 148);
				height = bodyHeight + waterHeight - UiUtil.dip2px(getContext(), 18);
				computeLayout(width, height , false);
				
				//更新line显示边界
				updateLineBounds();
			}
			break;
			default:
				// STATE_UNKNOW lands here and gets the default View measurement.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
		}
		setMeasuredDimension(width, height);
	}
	
	/***
	 * 重新计算布局
	 * 
	 * @param width
	 * @param height
	 * @param hasBubble 是否有气泡
	 */
	private void computeLayout(int width, int height , boolean hasBubble) {
		//重置中心点
		centerX = width/2;
		centerY = height/2;
		//重新设置鸭子的位置属性,左边右移 1/2是为了让鸭子居中
		int bodyX = centerX - bodyBitmap.getWidth() / 2;
		//跳动偏移 + 气泡的一半高度
		int bodyY = hasBubble ? bobOffset + bubbleBitmap.getHeight()/2 : bobOffset;
		//画出的效果为长宽与getWidth()与getHeight()相同
		bodyRect.set(bodyX, bodyY, centerX + bodyBitmap.getWidth() / 2, bodyY + bodyBitmap.getHeight());
		if(fixedX != -1){
		bodyRect.offsetTo((int)fixedX, bodyRect.top);
		}
		//旋转支点
		pivotX = centerX;
		// pivotY is the bitmap height alone, not offset by bodyY.
		pivotY = bodyBitmap.getHeight();
		//重新设置鸭子尾巴的位置属性
		int tailIntsicWidth = tailDrawable.getIntrinsicWidth();
		int tailIntrinsicHeight = tailDrawable.getIntrinsicHeight();
		// The tail's right edge sits a quarter tail width past the body, so the tail overlaps the
		// body by three quarters. Example: tail width 40 spans bodyRect.right - 30 to
		// bodyRect.right + 10.
		int tailLeft =  bodyRect.right + tailIntsicWidth / 4;
		//尾巴上高下低
		verticalGap = UiUtil.dip2px(getContext(), 2);
		tailRect.set(tailLeft - tailIntsicWidth, verticalGap + bodyY, tailLeft,
				bodyY + verticalGap + tailIntrinsicHeight);
		
		//重新设置水波的位置属性
		waterWidth = waterDrawable.getIntrinsicWidth();
		// waterY is based on baseY, not bobOffset, so the water stays put while the body bobs; it
		// sits 14dp above the resting bottom of the body, and waterY2 is 18dp lower.
		int waterHeight = waterDrawable.getIntrinsicHeight();
		
		//水波动画
		waterY = (hasBubble ? baseY + bubbleBitmap.getHeight()/2 : baseY) + bodyBitmap.getHeight() - UiUtil.dip2px(getContext(), 14);
		//水波平铺
		waterY2 = waterY + UiUtil.dip2px(getContext(), 18);
		// Both positions are recomputed from the current progress, so a relayout during scrolling
		// keeps the wave phase.
		waterX = (int) (centerX*2 - waterWidth + waterWidth*waterProgress);
		//计算小水块滑动坐标
		waterOffset = -(int)(waterWidth * waterFraction);
		
		//定义水波动画矩形及两侧水面
		int edgeWidth = UiUtil.dip2px(getContext(), 30);
		waterRect.set(0, waterY, waterWidth, waterHeight + waterY);
		// 30dp strips run from the fine water layer down to the view bottom at each side.
		leftRect.set(0, waterY2, edgeWidth, height);
		rightRect.set(width - edgeWidth, waterY2, width, height);
		
		//关联drawables
		tailDrawable.setBounds(tailRect);
		tailErrDrawable.setBounds(tailRect);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Off the window nothing draws it; onDraw starts the current state's animators again.
		stopAnimations();
	}

	public void setState(byte newState) {
		// Repeating the current state is ignored, so running animators are not restarted.
		if(this.state == newState){
			return;
		}
		this.state = newState;
		switch(newState){
			case STATE_JUST_NEED_DUCK_WITH_BUBBLE:
			case STATE_NEED_DUCK_WITH_BOOK:
				stopAnimations();
				requestLayout();
				postInvalidate();
				break;
			case STATE_JUST_NEED_DUCK:
				//去掉整体呼吸和尾巴渐变效果
				stopBobAnimator();
				cancelAlphaAnimator();
				requestLayout();
				break;
			case STATE_UNKNOW:
				// No layout is requested; onDraw paints nothing in this state.
				stopAnimations();
				break;
			case STATE_FINISHED_HAS_DUCKTAIL:
				//去掉错误尾巴效果
				cancelAlphaAnimator();
				//去掉移动效果
				stopMoveAnimator();
				// After the relayout, drawAnimatedFrame starts the bob, tilt and scroll.
				requestLayout();
				break;
			case STATE_HAS_ERR_DUCKTAIL:
				//去掉之前准备好的的效果
				stopBobAnimator();
				stopMoveAnimator();
				// The alpha pulse is started by onDraw through drawAnimatedFrame.
				requestLayout();
				break;
		}
	}
	
}
