/*
 * Draws a four-step progress bar across the screen: four grey dots at 1/8, 3/8, 5/8 and 7/8 of the
 * screen width, joined by grey lines, with a two-line label under each dot and icons drawn over
 * them. setState picks the current step (stage 1 to 4) and an icon mode (1 to 3). Each step before
 * the current one gets a fixed icon. The current step is driven by ValueAnimators that write
 * lineProgress, scale and rotation and call invalidate so onDraw repaints. In mode 1, moving to a
 * later stage first grows a highlighted line from the previous dot; the line's end listener then
 * starts the icon's scale and rotate animations.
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
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.util.DisplayUtil;
import com.sysaren.linkme.immutable.utils.UiUtil;

/**
 *
 * 连接过程的四步进度条。
 *
 */
public class ConnectBottomView extends View {
    // 画笔
    private Paint linePaint;
    private Paint activePaint;
    private Paint bitmapPaint;
    private Paint textPaint;
    // 上下文和屏幕宽度
    private Context context;
    private int screenWidth;
    /**
     * Dot radius and basic length unit for every position drawn.
     */
    private float unitSize;
    // 控制动画相关的数值
    private float lineProgress;
    /**
     * Scale and rotation in degrees for the current step's icon only; completed steps always draw
     * at scale 1.2 and angle 0.
     */
    private float scale;
    private float rotation;
    // 图标资源
    private Bitmap checkIcon;
    private Bitmap doIcon;
    private Bitmap failIcon;

    // 动画实例
    private ValueAnimator scaleAnimator;
    private ValueAnimator rotateAnimator;
    private ValueAnimator lineAnimator;
    // 模式和阶段
    private int mode;
    /**
     * Current step from 1 to 4, or 0 after reset. mode picks the current icon: 1 checkIcon, 2
     * doIcon, 3 failIcon, anything else none.
     */
    private int stage;

    public ConnectBottomView(Context context) {
        this(context, null);
    }

    public ConnectBottomView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //1. 初始化
        this.context = context;
        this.screenWidth = getScreenWidth();
        // Integer division truncates: a 1080 px screen gives 22, not 22.5.
        this.unitSize = this.screenWidth / 48;


        //2. 画笔文字
        initPaints();

        //3. 按不同分辨率缩放。对画图资源
        loadIcons();
    }

    // 获取屏幕宽度
    private int getScreenWidth() {
        // Width of the default display, not of this view, so the layout assumes the view spans the
        // full screen width.
        return ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();
    }
    /**
     * Each icon is decoded through DisplayUtil for the target size and then scaled to exactly
     * screenWidth/24 square, 45 px on a 1080 px screen, close to the 2*unitSize diameter of a dot.
     */
    private void loadIcons() {
        // 创建原始的Bitmap
        checkIcon = DisplayUtil.decodeSampledBitmap(getResources(), R.drawable.icon_check, this.screenWidth / 24, this.screenWidth / 24);
        checkIcon = DisplayUtil.scaleBitmap(checkIcon, this.screenWidth / 24, this.screenWidth / 24);

        failIcon = DisplayUtil.decodeSampledBitmap(getResources(), R.drawable.icon_fail, this.screenWidth / 24, this.screenWidth / 24);
        failIcon = DisplayUtil.scaleBitmap(failIcon, this.screenWidth / 24, this.screenWidth / 24);

        doIcon = DisplayUtil.decodeSampledBitmap(getResources(), R.drawable.icon_do, this.screenWidth / 24, this.screenWidth / 24);
        doIcon = DisplayUtil.scaleBitmap(doIcon, this.screenWidth / 24, this.screenWidth / 24);
    }
    // 初始化画笔
    private void initPaints() {

        linePaint = new Paint();

        linePaint.setColor(Color.argb(255, 223, 223, 223));
        linePaint.setAntiAlias(true);
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        linePaint.setStrokeWidth(UiUtil.dip2px(context, 2));

        activePaint = new Paint();

        activePaint.setColor(Color.argb(255, 249, 193, 0));
        activePaint.setAntiAlias(true);
        activePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        activePaint.setStrokeWidth(UiUtil.dip2px(context, 2));


        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        bitmapPaint.setFilterBitmap(true);
        bitmapPaint.setDither(true);
        bitmapPaint.setAntiAlias(true);

        textPaint = new Paint();

        textPaint.setStrokeWidth(UiUtil.dip2px(context, 6));
        textPaint.setTextSize(UiUtil.dip2px(context, 10));
        textPaint.setColor(Color.argb(255, 24, 24, 23));
        textPaint.setDither(true); // 获取跟清晰的图像采样
        textPaint.setAntiAlias(true);
        // Centre alignment makes each label's x the centre of its dot.
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    // 绘制四个步骤的标签
    private void drawLabels(Canvas canvas) {
        // Each label has two lines, at 30dp and 42dp plus two units from the top, centred under
        // the dots at 1/8, 3/8, 5/8 and 7/8 of the width.
        canvas.drawText("检测WiFi", this.screenWidth / 8,
                UiUtil.dip2px(context, 30F) + this.unitSize * 2, textPaint);
        canvas.drawText("安全性", this.screenWidth / 8,
                UiUtil.dip2px(context, 42F) + this.unitSize * 2, textPaint);

        canvas.drawText("获取上网", this.screenWidth * 3 / 8,
                UiUtil.dip2px(context, 30F) + this.unitSize * 2, textPaint);
        canvas.drawText("凭证", this.screenWidth * 3 / 8,
                UiUtil.dip2px(context, 42F) + this.unitSize * 2, textPaint);

        canvas.drawText("连接", this.screenWidth * 5 / 8,
                UiUtil.dip2px(context, 30F) + this.unitSize * 2, textPaint);
        canvas.drawText("路由器", this.screenWidth * 5 / 8,
                UiUtil.dip2px(context, 42F) + this.unitSize * 2, textPaint);

        canvas.drawText("登录", this.screenWidth * 7 / 8,
                UiUtil.dip2px(context, 30F) + this.unitSize * 2, textPaint);
        canvas.drawText("上网账号", this.screenWidth * 7 / 8,
                UiUtil.dip2px(context, 42F) + this.unitSize * 2, textPaint);
    }



    // 启动缩放动画
    private void startScaleAnimation() {
        // Cancelling restarts a running scale from 0. The animator is built once and reused until
        // releaseAnimators drops it.
        if (scaleAnimator != null) {
            scaleAnimator.cancel();
        }
        if (scaleAnimator == null) {
            // Overshoots to 1.6 and settles at 1.2 over 500 ms, ending at the scale completed
            // icons are drawn with.
            scaleAnimator = ValueAnimator.ofFloat(0, 1.6f, 1.2f);
            scaleAnimator.setDuration(500);
            scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    scale = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
        }
        scaleAnimator.start();
    }

    // 绘制进度条
    private void drawProgressLines(Canvas canvas) {

        // 绘制前两个节点之间的线条进度
        if (stage == 2) {
            // Stage N draws full highlighted segments between all earlier dots and a partial one
            // of length lineProgress leaving dot N-1. Each starts one unit right of a dot's
            // centre, at its edge. Stage 1 draws no highlighted line.
            canvas.drawLine(this.screenWidth / 8 + this.unitSize, unitSize * 1.6f,
                    this.screenWidth / 8 + unitSize + lineProgress, unitSize * 1.6f, activePaint);
        }

        //  绘制中间两个节点之间的线条进度
        if (stage == 3) {
            canvas.drawLine(this.screenWidth / 8 + this.unitSize, unitSize * 1.6f,
                    this.screenWidth * 3 / 8 + unitSize, unitSize * 1.6f, activePaint);
            canvas.drawLine(this.screenWidth * 3 / 8 + this.unitSize, unitSize * 1.6f,
                    this.screenWidth * 3 / 8 + unitSize + lineProgress, unitSize * 1.6f, activePaint);
        }

        // 绘制后两个节点之间的线条进度
        if (stage == 4) {
            canvas.drawLine(this.screenWidth / 8 + this.unitSize, unitSize * 1.6f,
                    this.screenWidth * 3 / 8 + unitSize, unitSize * 1.6f, activePaint);
            canvas.drawLine(this.screenWidth * 3 / 8 + this.unitSize, unitSize * 1.6f,
                    this.screenWidth * 5 / 8 + unitSize, unitSize * 1.6f, activePaint);
            canvas.drawLine(this.screenWidth * 5 / 8 + this.unitSize, unitSize * 1.6f,
                    this.screenWidth * 5 / 8 + unitSize + lineProgress, unitSize * 1.6f, activePaint);
        }
    }

    // 启动线条绘制动画
    private void startLineAnimation() {
        // Hides the new stage's icon while the line grows; the scale animation brings it back at
        // the end.
        scale = 0;
        if (lineAnimator == null) {
            // The end value is one full gap between dot edges, 1080 / 4 - 2 * 22 = 226 px on a
            // 1080 px screen, and is fixed when the animator is first built.
            lineAnimator = ValueAnimator.ofFloat(0, this.screenWidth / 4 - 2 * this.unitSize);
            lineAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    lineProgress = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            lineAnimator.setInterpolator(new DecelerateInterpolator());
            lineAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Pins the line to its full length, then starts the icon animations at the new
                    // stage.
                    lineProgress = screenWidth / 4 - 2 * unitSize;
                    startScaleAnimation();
                    startRotateAnimation();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

            });

        }
        lineAnimator.start();
    }


    // 绘制图标
    private void drawIcons(Canvas canvas) {

        // 绘制已完成步骤的静态图标
        if (stage == 2) {
            // Completed steps always use mode 2 at scale 1.2 with no rotation, whatever the
            // current mode is.
            drawIcon(canvas, 1, 2, 1.2f, 0);
        }
        if (stage == 3) {
            drawIcon(canvas, 1, 2, 1.2f, 0);
            drawIcon(canvas, 2, 2, 1.2f, 0);
        }
        if (stage == 4) {
            drawIcon(canvas, 1, 2, 1.2f, 0);
            drawIcon(canvas, 2, 2, 1.2f, 0);
            drawIcon(canvas, 3, 2, 1.2f, 0);
        }
        // 绘制即将要绘制的步骤的动画图标
        drawIcon(canvas, stage, mode, scale, rotation);
    }

    // 绘制单个图标
    private void drawIcon(Canvas canvas, int positionid, int mode, float scale, float rotation) {
        Bitmap drawIcon = getIconBitmap(mode);
        Matrix drawMatrix = buildIconMatrix(positionid, scale, rotation);

        if (drawIcon != null) {
            canvas.drawBitmap(drawIcon, drawMatrix, bitmapPaint);
        }

    }

    /**
     * Returns null for any mode other than 1, 2 or 3.
     */
    private Bitmap getIconBitmap(int mode) {
        Bitmap drawIcon = null;
        if (mode == 1) {
            drawIcon = checkIcon;
        }
        if (mode == 2) {
            drawIcon = doIcon;
        }
        if (mode == 3) {
            drawIcon = failIcon;
        }
        return drawIcon;
    }
    // 启动旋转动画
    private void startRotateAnimation() {
        scale = 0;
        if (rotateAnimator == null) {
            rotateAnimator = ValueAnimator.ofFloat(0, 360);
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    rotation = (float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            // Repeats forever at one turn per second with linear timing, until stopAnimators
            // cancels it.
            rotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
            rotateAnimator.setDuration(1000);
            rotateAnimator.setInterpolator(new LinearInterpolator());

        }
        rotateAnimator.start();
    }

    // 构建图标的变换矩阵
    private Matrix buildIconMatrix(int positionid, float scale, float rotation) {
        Matrix matrix = new Matrix();
        float positionx = 0;
        float positiony = this.unitSize * 1.6f;

        // A positionid outside 1 to 4 leaves x at 0.
        if (positionid == 1) {
            positionx = this.screenWidth / 8;
        }
        if (positionid == 2) {
            positionx = this.screenWidth * 3 / 8;
        }
        if (positionid == 3) {
            positionx = this.screenWidth * 5 / 8;
        }
        if (positionid == 4) {
            positionx = this.screenWidth * 7 / 8;
        }

        // Moves the icon's top-left so its centre lands on the dot, then scales and rotates about
        // that same centre. checkIcon's size serves for every icon because loadIcons scales all
        // three to the same square.
        matrix.postTranslate(positionx - checkIcon.getWidth() / 2f, positiony - checkIcon.getHeight() / 2f);
        matrix.postScale(scale, scale, positionx, positiony);
        // Depends on the view's mode field, not the icon being drawn; static icons pass 0 degrees,
        // so only the current icon turns, and only in mode 1.
        if (mode == 1) {
            matrix.postRotate(rotation, positionx, positiony);
        }

        return matrix;
    }

    // 停止和释放动画
    private void stopAnimators(ValueAnimator... animators) {
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                // Listeners are removed before cancel because cancel fires onAnimationEnd, and for
                // the line animator that would start the scale and rotate animations again.
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
                animator.cancel();
            }
        }
    }

    // 取消动画
    private void cancelAnimators() {
        // Leaves the animators in place with no listeners, unlike releaseAnimators.
        stopAnimators(scaleAnimator, lineAnimator, rotateAnimator);
    }

    // 重置动画
    private void releaseAnimators() {
        stopAnimators(scaleAnimator, lineAnimator, rotateAnimator);
        // Nulling them makes the next start method build a fresh animator with its listeners
        // attached.
        scaleAnimator = null;
        lineAnimator = null;
        rotateAnimator = null;
    }

    /**
     * The call order sets the stacking: grey lines, highlighted progress, dots over the line ends,
     * labels, then icons on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        // 绘制静态线条
        drawDividerLines(canvas);

        // 绘制进度线条
        drawProgressLines(canvas);

        // 绘制四个步骤的点
        drawStepDots(canvas);

        // 绘制所有文字标签
        drawLabels(canvas);

        // 绘制所有步骤的图标
        drawIcons(canvas);


    }

    /**
     * Dots of radius unitSize centred 1.6 units down, so each dot's top edge sits 0.6 units below
     * the top.
     */
    private void drawStepDots(Canvas canvas) {
        canvas.drawCircle(this.screenWidth / 8, unitSize * 1.6f, unitSize, linePaint);
        canvas.drawCircle(this.screenWidth * 3 / 8, unitSize * 1.6f, unitSize, linePaint);
        canvas.drawCircle(this.screenWidth * 5 / 8, unitSize * 1.6f, unitSize, linePaint);
        canvas.drawCircle(this.screenWidth * 7 / 8, unitSize * 1.6f, unitSize, linePaint);
    }

    /**
     * Three segments, each from one dot's right edge to the next dot's left edge, the same span
     * the line animation fills.
     */
    private void drawDividerLines(Canvas canvas) {
        canvas.drawLines(new float[]{
                        //线条1
                        this.screenWidth / 8 + unitSize, unitSize * 1.6f,
                        this.screenWidth * 3 / 8 - unitSize, unitSize * 1.6f,

                        //线条2
                        this.screenWidth * 3 / 8 + unitSize, unitSize * 1.6f,
                        this.screenWidth * 5 / 8 - unitSize, unitSize * 1.6f,

                        //线条3
                        this.screenWidth * 5 / 8 + unitSize, unitSize * 1.6f,
                        this.screenWidth * 7 / 8 - unitSize, unitSize * 1.6f
                }
                , linePaint);
    }

    /**
     * Animations stop first, so their updates no longer request redraws. Drawing a recycled bitmap
     * fails, so the view must not be drawn after this.
     */
    public void recycleBitmaps() {
        cancelAnimators();
        if (checkIcon != null) {
            checkIcon.recycle();
        }
        if (doIcon != null) {
            doIcon.recycle();
        }
        if (failIcon != null) {
            failIcon.recycle();
        }
    }

    // 回到初始状态：停止动画，不显示任何步骤
    public void reset() {
        releaseAnimators();
        // Stage 0 with mode 0 shows no icon and no highlighted line, while the grey track and
        // labels still draw.
        this.stage = 0;
        this.mode = 0;
        this.lineProgress = 0;
        this.scale = 0;
        this.rotation = 0;
        invalidate();
    }

    /**
     * Drops all running animations first, so a repeated call mid-animation starts over from the
     * new state. Mode 1 at stage 1 animates the icon in place, since no earlier dot exists to draw
     * a line from. Mode 1 at a later stage grows the line first, and the icon follows when it
     * ends. Modes 2 and 3 only scale the icon in, and any other mode starts nothing.
     */
    public void setState(int stageId, int mode) {
        releaseAnimators();
        this.stage = stageId;
        this.mode = mode;

        if (mode == 1) {
            if (stage == 1) {
                startScaleAnimation();
                startRotateAnimation();
            } else {
                startLineAnimation();
            }
        }

        if (mode == 2) {
            startScaleAnimation();
        }
        if (mode == 3) {
            startScaleAnimation();
        }
    }

}
