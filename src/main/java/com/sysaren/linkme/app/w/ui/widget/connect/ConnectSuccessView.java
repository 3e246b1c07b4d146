/*
 * Plays a looping scene on a solid yellow background: a duck bitmap that rocks and bobs above two
 * rows of scrolling water, each covered by a mask bitmap. onDraw moves the origin to the bottom
 * centre and reads float fields that ValueAnimators update, and each listener calls invalidate.
 * The constructor decodes the bitmaps before any animator exists, and the water animators take
 * their range from the water bitmap's width. startAnimations creates each missing animator and
 * starts it. stopAnimations cancels the animators and drops them, so the next start builds new
 * ones.
 */
package com.sysaren.linkme.app.w.ui.widget.connect;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.util.BitmapHelper;
import com.sysaren.linkme.immutable.utils.UiUtil;

public class ConnectSuccessView extends View {

    private Bitmap duckBitmap;
    private Bitmap maskBitmap;
    private Bitmap waterBitmap;

    private ValueAnimator scrollAnimator;
    private ValueAnimator tiltAnimator;
    private ValueAnimator bobAnimatorX;
    private ValueAnimator bobAnimatorY;
    private ValueAnimator slowWaterAnimator;
    private ValueAnimator fastWaterAnimator;

    private Paint paint;

    private float scrollOffset;
    /**
     * Degrees the duck is turned about the bottom centre, between -4 and 4.
     */
    private float tiltAngle;

    /**
     * bobAnimatorX writes bobOffsetY, which lifts the duck, the back water row and the first mask.
     * bobAnimatorY writes bobOffsetX, which lifts the front row and the second mask. Both range
     * from 0 to 16 pixels.
     */
    private float bobOffsetX;
    private float bobOffsetY;

    private float slowWaterOffset;
    private float fastWaterOffset;

    /**
     * Flipped on each repeat so the restarting animators swing back and forth instead of jumping
     * back.
     */
    private boolean tiltForward = true;
    private boolean bobForwardX = true;
    private boolean bobForwardY = true;

    /**
     * 165 dp in pixels. It sets the duck's height above the bottom and the height onMeasure uses
     * when no exact height is given.
     */
    private int frameHeight;

    private Context context;

    public ConnectSuccessView(Context context) {
        this(context, null);
    }

    public ConnectSuccessView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectSuccessView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        this.context = context;

        setLayerType(LAYER_TYPE_HARDWARE, null);

        setBackgroundColor(Color.parseColor("#ffda2b"));

        initPaint();
        loadBitmaps();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // The duck is drawn first so the water rows and masks paint over its lower part. Upward y
        // offsets are negative from here.
        canvas.translate(getWidth() / 2, getHeight());

        drawDuck(canvas);
        drawWaves(canvas);
    }

    /**
     * 绘制小黄鸭
     *
     * @param canvas
     */
    private void drawDuck(Canvas canvas) {
        Matrix matrix = new Matrix();
        // Centres the duck horizontally and lifts its centre frameHeight / 2 plus the bob above
        // the bottom. postRotate turns it about the origin, the bottom centre, so the tilt swings
        // it like a pendulum rather than spinning it in place.
        matrix.postTranslate(-duckBitmap.getWidth() / 2,
                -duckBitmap.getHeight() / 2 - frameHeight / 2 - bobOffsetY);
        matrix.postRotate(tiltAngle);

        canvas.drawBitmap(duckBitmap, matrix, paint);
    }

    /**
     * 绘制水波
     *
     * @param canvas
     */
    private void drawWaves(Canvas canvas) {
        // Three copies one bitmap width apart tile the back row, with its bottom 10 dp above the
        // view's bottom. As the offset grows to one width each copy reaches where its right
        // neighbour began, so the animator's restart does not jump.
        canvas.drawBitmap(waterBitmap, -getWidth() / 2 + waterBitmap.getWidth() + fastWaterOffset,
                -waterBitmap.getHeight() - BitmapHelper.dpToPx(10, context) - bobOffsetY, paint);
        canvas.drawBitmap(waterBitmap, -getWidth() / 2 + fastWaterOffset,
                -waterBitmap.getHeight() - BitmapHelper.dpToPx(10, context) - bobOffsetY, paint);
        canvas.drawBitmap(waterBitmap, -getWidth() / 2 - waterBitmap.getWidth() + fastWaterOffset,
                -waterBitmap.getHeight() - BitmapHelper.dpToPx(10, context) - bobOffsetY, paint);

        // Rescaled to a width-by-width square on each draw, and the result replaces the field, so
        // the mask spans the current view width. Its bottom is at the view's bottom, less the bob.
        maskBitmap = BitmapHelper.scaleBitmap(maskBitmap, getWidth(), getWidth());
        canvas.drawBitmap(maskBitmap, -getWidth() / 2, -maskBitmap.getHeight() - bobOffsetY, paint);
        // The front row has two copies, with its bottom 12 dp below the view's bottom, 22 dp lower
        // than the back row. It is drawn after the first mask and covered by the mask again.
        canvas.drawBitmap(waterBitmap, -getWidth() / 2 + slowWaterOffset,
                -waterBitmap.getHeight() + BitmapHelper.dpToPx(12, context) - bobOffsetX, paint);
        canvas.drawBitmap(waterBitmap, -getWidth() / 2 - waterBitmap.getWidth() + slowWaterOffset,
                -waterBitmap.getHeight() + BitmapHelper.dpToPx(12, context) - bobOffsetX, paint);
        canvas.drawBitmap(maskBitmap, -getWidth() / 2, -maskBitmap.getHeight() - bobOffsetX, paint);
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAntiAlias(true);
    }

    private void loadBitmaps() {
        // Sizes come from the display width, not the view width, because the view may not be
        // measured yet in the constructor.
        duckBitmap = BitmapHelper.decodeScaled(getResources(), R.drawable.ducking, getScreenWidth() / 12, getScreenWidth());
        waterBitmap = BitmapHelper.decodeScaled(getResources(), R.drawable.water, getScreenWidth(), getScreenWidth());
        maskBitmap = BitmapHelper.decodeScaled(getResources(), R.drawable.watermask_new, getScreenWidth(), getScreenWidth());

        frameHeight = UiUtil.dip2px(context, 165);
    }

    private void startScrollAnimator() {
        if (scrollAnimator == null) {
            scrollAnimator = ValueAnimator.ofFloat(0, getScreenWidth());
            scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
            scrollAnimator.setDuration(15 * 1000);
            scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scrollOffset = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            scrollAnimator.setInterpolator(new LinearInterpolator());
        }
        scrollAnimator.start();
    }

    private void startTiltAnimator() {
        if (tiltAnimator == null) {
            // Runs -4 to 4 in 2 s and restarts. Flipping tiltForward negates the next pass, so it
            // runs 4 to -4 and the angle rocks without snapping back.
            tiltAnimator = ValueAnimator.ofFloat(-4, 4);
            tiltAnimator.setRepeatCount(ValueAnimator.INFINITE);
            tiltAnimator.setDuration(2 * 1000);
            tiltAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (tiltForward) {
                        tiltAngle = (float) animation.getAnimatedValue();
                    } else {
                        tiltAngle = -(float) animation.getAnimatedValue();
                    }
                    invalidate();
                }
            });
            tiltAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (tiltForward) {
                        tiltForward = false;
                    } else {
                        tiltForward = true;
                    }
                }
            });
            tiltAnimator.setInterpolator(new LinearInterpolator());
        }
        tiltAnimator.start();
    }

    /**
     * Pixel width of the default display, read from the window service.
     */
    private int getScreenWidth() {
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getWidth();
    }

    private void startBobAnimators() {
        if (bobAnimatorX == null) {
            // Rises 0 to 16 in 1.5 s. After each repeat the flag makes the next pass 16 minus the
            // value, a 3 s up-and-down cycle that starts after 1 s.
            bobAnimatorX = ValueAnimator.ofFloat(0, 16);
            bobAnimatorX.setRepeatCount(ValueAnimator.INFINITE);
            bobAnimatorX.setDuration(1500);
            bobAnimatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (bobForwardX) {
                        bobOffsetY = (float) animation.getAnimatedValue();
                        invalidate();
                    } else {
                        bobOffsetY = 16 - (float) animation.getAnimatedValue();
                        invalidate();
                    }

                }
            });
            bobAnimatorX.setInterpolator(new LinearInterpolator());
            bobAnimatorX.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (bobForwardX) {
                        bobForwardX = false;
                    } else {
                        bobForwardX = true;
                    }
                }
            });
            bobAnimatorX.setStartDelay(1000);
        }
        if (bobAnimatorY == null) {
            // The same cycle with 2 s per pass, so the two water rows drift out of step.
            bobAnimatorY = ValueAnimator.ofFloat(0, 16);
            bobAnimatorY.setRepeatCount(ValueAnimator.INFINITE);
            bobAnimatorY.setDuration(2000);
            bobAnimatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (bobForwardY) {
                        bobOffsetX = (float) animation.getAnimatedValue();
                    } else {
                        bobOffsetX = 16 - (float) animation.getAnimatedValue();
                    }
                    invalidate();
                }
            });
            bobAnimatorY.setInterpolator(new LinearInterpolator());
            bobAnimatorY.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    if (bobForwardY) {
                        bobForwardY = false;
                    } else {
                        bobForwardY = true;
                    }
                }
            });
            bobAnimatorY.setStartDelay(1000);
        }
        bobAnimatorX.start();
        bobAnimatorY.start();
    }

    /**
     * 开始水波动画
     */
    private void startWaterAnimators() {
        if (fastWaterAnimator == null) {
            // Each pass moves a row exactly one bitmap width, the tile spacing drawWaves uses.
            // This one takes 16 s and slowWaterAnimator 8 s, so slowWaterOffset moves twice as
            // fast.
            fastWaterAnimator = ValueAnimator.ofFloat(0, waterBitmap.getWidth());
            fastWaterAnimator.setRepeatCount(ValueAnimator.INFINITE);
            fastWaterAnimator.setDuration(8 * 2000);
            fastWaterAnimator.setInterpolator(new LinearInterpolator());
            fastWaterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    fastWaterOffset = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        if (slowWaterAnimator == null) {
            slowWaterAnimator = ValueAnimator.ofFloat(0, waterBitmap.getWidth());
            slowWaterAnimator.setRepeatCount(ValueAnimator.INFINITE);
            slowWaterAnimator.setDuration(8 * 1000);
            slowWaterAnimator.setInterpolator(new LinearInterpolator());
            slowWaterAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    slowWaterOffset = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        fastWaterAnimator.start();
        slowWaterAnimator.start();
    }

    public void startAnimations() {
        startScrollAnimator();
        startTiltAnimator();
        startBobAnimators();
        startWaterAnimators();
    }

    /**
     * The offset fields keep their last values, so the last frame stays on screen.
     */
    public void stopAnimations() {
        cancelAnimators(scrollAnimator, tiltAnimator, bobAnimatorX, bobAnimatorY, fastWaterAnimator, slowWaterAnimator);
        scrollAnimator = null;
        tiltAnimator = null;
        bobAnimatorX = null;
        bobAnimatorY = null;
        fastWaterAnimator = null;
        slowWaterAnimator = null;
        tiltForward = true;
        bobForwardX = true;
    }

    /**
     * The bitmaps are recycled, so the view must not be drawn again after this. The animator
     * fields stay set.
     */
    public void release() {
        duckBitmap.recycle();
        maskBitmap.recycle();
        waterBitmap.recycle();
        cancelAnimators(scrollAnimator, tiltAnimator, bobAnimatorX, bobAnimatorY, fastWaterAnimator, slowWaterAnimator);
        tiltForward = true;
        bobForwardX = true;
    }

    /**
     * Listeners are removed before cancel, so cancel's callbacks never reach this view. Null
     * entries are animators that were never created.
     */
    private void cancelAnimators(ValueAnimator... animators) {
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                animator.cancel();
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Without an exact height spec, the height is frameHeight plus 20 dp, 185 dp in all. The
        // width always comes from the spec.
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        if (heightMode != MeasureSpec.EXACTLY) {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                    frameHeight + UiUtil.dip2px(context, 20));
        } else {
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }
}
