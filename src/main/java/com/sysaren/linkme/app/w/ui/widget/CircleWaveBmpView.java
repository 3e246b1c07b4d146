/*
 * Draws a fixed number of expanding rings, each a copy of one drawable whose radius and alpha
 * follow a progress value from 0 to 1. The per-wave lists are parallel and indexed by wave.
 * refreshWaves derives the geometry from the measured width and staggers the waves a third of a
 * cycle apart, and updateWave turns one progress into radius, alpha and bounds. start waits for
 * the first measure and runs one catch-up animator per wave from its staggered progress to 1,
 * which then hands over to an endless 0-to-1 loop; stop cancels them and restores the staggered
 * layout.
 */
package com.sysaren.linkme.app.w.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.sysaren.linkme.app.w.R;

import java.util.List;
import java.util.Vector;

public class CircleWaveBmpView extends View {

    /**
     * Ring centre. onDraw shifts the canvas right by half the width, so centerX 0 is the
     * horizontal middle.
     */
    private int centerX, centerY;

    /**
     * Extra radius a wave gains between progress 0 and 1, set to 0.8 times minRadius.
     */
    private float radiusRange = 0.0F;
    // 最小半径
    private int minRadius;

    // 波纹数目
    private int waveCount = 3;

    // 画笔
    private Paint paint;

    // 冲击波的图像
    private Drawable background;

    // 冲击波半径大小集合
    private List<Float> radii;

    // 冲击波透明度集合
    private List<Integer> alphas;

    // 冲击波的四周边界集合
    private List<Rect> bounds;

    // 冲击波属性动画集合
    private List<ValueAnimator> animators;

    // 冲击波属性值集合
    private List<Float> progresses;

    /**
     * False from a successful start until the next stop, so repeated start calls do not build a
     * second set of animators.
     */
    private boolean canStart = true;

    // 冲击波是否已停止刷新
    private boolean stopped = true;

    // 已测量大小
    private boolean measured = false;

    // 已释放
    private boolean destroyed = false;

    // 延迟开始
    private boolean pendingStart = false;

    // 初始比例
    private float initialProgress = 0.8F;

    // 动画时长
    private long waveDuration = 3000L;

    public CircleWaveBmpView(Context context) {
        this(context, null);
    }

    public CircleWaveBmpView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The lists must exist before init, which adds one entry per wave to them.
     */
    public CircleWaveBmpView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        radii = new Vector<>();
        alphas = new Vector<>();
        bounds = new Vector<>();
        animators = new Vector<>();
        progresses = new Vector<>();

        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public CircleWaveBmpView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        radii = new Vector<>();
        alphas = new Vector<>();
        bounds = new Vector<>();
        animators = new Vector<>();
        progresses = new Vector<>();

        init();
    }

    /**
     * 停止时属性动画监听
     *
     * @param index 冲击波索引
     */
    private AnimatorListenerAdapter createEndListener(final int index) {
        // Runs when a wave's catch-up animator ends and puts an endless loop animator in the same
        // slot, so the wave keeps cycling at its staggered phase. cancel also reports an end, and
        // stop sets stopped before cancelling, so the stopped check keeps a cancel from starting
        // new loops.
        return new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ValueAnimator loopAnimator = createLoopAnimator(index, index == 0);
                if (!stopped) {
                    if (index < animators.size()) {
                        animators.set(index, loopAnimator);
                        animators.get(index).start();
                    }
                }
            }
        };
    }

    /**
     * 创建属性动画
     */
    private ValueAnimator createAnimator(float progress, int index, boolean last, AnimatorListenerAdapter listener) {
        ValueAnimator animator = ValueAnimator.ofFloat(progress, 1.0F);
        // Duration is scaled by the distance left so the speed matches the loop animator: progress
        // 0.8 with 3000 ms runs 0.8 to 1 in 600 ms, the same rate as 0 to 1 in 3000 ms.
        animator.setDuration((long) (waveDuration * (1.0F - progress)));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(createUpdateListener(index, last));
        animator.addListener(listener);

        return animator;
    }

    /**
     * 创建循环动画
     */
    private ValueAnimator createLoopAnimator(int index, boolean last) {
        // Each pass restarts at 0, so a ring that reached full size jumps back to the smallest,
        // fully opaque ring.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0F, 1.0F);
        animator.setDuration(waveDuration);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(createUpdateListener(index, last));

        return animator;
    }

    /**
     * 更新冲击波的半径和透明度
     */
    private void updateWave(int index, float progress) {
        if (index < radii.size() && index < alphas.size()) {
            // Radius grows and alpha fades linearly: at progress 0.5 with minRadius 400 and
            // radiusRange 320, the radius is 560 and the alpha 127.
            radii.set(index, minRadius + radiusRange * progress);
            alphas.set(index, (int) (255 * (1.0F - progress)));

            setWaveBounds(index, (int) (minRadius + radiusRange * progress));
        }
    }

    /**
     * 更新所有冲击波的大小
     */
    private void refreshWaves(boolean invalidate) {
        // minRadius is 0.4 of the width. For width 1000 it is 400, radiusRange is 320 and centerY
        // is 900. The height is 500, so the smallest ring just touches the bottom edge and the
        // largest (720) reaches 180 from the top. Only upper arcs show.
        minRadius = (int) (getMeasuredWidth() / 5.0F / 2.0F * 4.0F);
        radiusRange = minRadius * 0.8F;
        centerX = 0;
        centerY = (int) (minRadius + getMeasuredWidth() / 2.0F);
        for (int i = 0; i < progresses.size(); i++) {
            if (i == 0) {
                progresses.set(0, initialProgress);
            } else {
                // Wave i sits i thirds of a cycle behind wave 0. With 0.8 and three waves this
                // gives 0.8, about 0.467 and about 0.133, and waveDuration cancels out.
                progresses.set(i, (float) ((waveDuration * initialProgress - 1.0 * waveDuration * i / waveCount) / waveDuration));
            }
            updateWave(i, progresses.get(i));
        }
        if (invalidate) {
            invalidate();
        }
    }

    /**
     * 属性动画
     *
     * @param index 冲击波索引
     * @param last  是否负责刷新界面
     */
    private ValueAnimator.AnimatorUpdateListener createUpdateListener(final int index, final boolean last) {
        // Every wave writes the shared lists, but only wave 0 (last true) requests a redraw, so
        // each frame is drawn once.
        return new WaveUpdateListener(index, last) {
            @Override
            public void onAnimationUpdate(final ValueAnimator valueAnimator) {
                updateWave(getIndex(), (float) valueAnimator.getAnimatedValue());

                if (isLast()) {
                    postInvalidate();
                }
            }
        };
    }

    private void init() {
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setAlpha(100);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(1.0F);

        for (int i = 0; i < waveCount; i++) {
            radii.add(0.0F);
            alphas.add(100);
            bounds.add(new Rect(0, 0, 0, 0));
            progresses.add(0.0F);
        }

        background = getResources().getDrawable(R.drawable.wifi_wave_bg);
    }

    /**
     * 启动所有的波纹动画
     */
    private void startAnimators() {
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                animator.start();
            }
        }
    }

    /**
     * 销毁所有波纹的属性动画
     */
    private void cancelAnimators() {
        for (ValueAnimator animator : animators) {
            if (animator != null) {
                animator.cancel();
                animator.removeAllUpdateListeners();
                animator.removeAllListeners();
            }
        }
        animators.clear();
    }

    /**
     * 停止刷新
     *
     * @return true表示停止刷新
     */
    private boolean isStopped() {
        return stopped;
    }

    /**
     * 是否在刷新
     *
     * @return true表示在刷新
     */
    private boolean isRunning() {
        return !stopped;
    }

    /**
     * Already running or released returns at once. Before the first measure the request is parked
     * in pendingStart for onDraw to replay.
     */
    public synchronized void start() {
        if (this.isRunning() || this.destroyed) {
            return;
        }

        if (!measured) {
            this.pendingStart = true;
            return;
        }

        if (!canStart) {
            return;
        }

        stopped = false;

        // 清空属性动画
        animators.clear();

        // 初始化所有层级的属性动画
        for (int i = 0; i < waveCount; i++) {
            if (i < progresses.size()) {
                ValueAnimator animator = createAnimator(progresses.get(i), i, i == 0, createEndListener(i));
                if (!stopped) {
                    animators.add(animator);
                }
            }
        }

        canStart = false;

        if (!stopped) {
            startAnimators();
        }
    }

    /**
     * 设置冲击波大小
     */
    public void setWaveBounds(int index, int radius) {
        // A square of side 2 * radius around the shared centre, into which onDraw scales the
        // drawable.
        if (index < bounds.size()) {
            bounds.get(index).set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        }
    }

    /**
     * refreshWaves resets progresses to the staggered values, so the next start begins from the
     * same layout instead of where the rings stopped.
     */
    public synchronized void stop() {
        // A start still waiting for the first measure is dropped too.
        if (!measured) {
            pendingStart = false;
        }

        if (this.isStopped())
            return;

        stopped = true;

        cancelAnimators();
        canStart = true;
        refreshWaves(true);
    }

    /**
     * destroyed keeps start from running again, and the null background makes onDraw return at
     * once. The cleared lists turn later wave updates into no-ops through the index checks.
     */
    public void release() {
        destroyed = true;
        stop();
        background = null;
        radii.clear();
        alphas.clear();
        progresses.clear();
        bounds.clear();
    }

    abstract class WaveUpdateListener implements ValueAnimator.AnimatorUpdateListener {

        // 冲击波索引
        private int index;

        // 是否负责刷新界面
        private boolean last;

        public WaveUpdateListener(int index, boolean last) {
            this.index = index;
            this.last = last;
        }

        public int getIndex() {
            return index;
        }

        public boolean isLast() {
            return last;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (background == null)
            return;

        canvas.drawColor(Color.TRANSPARENT);
        // Integer division drops half a pixel on odd widths.
        canvas.translate(getWidth() / 2, 0);

        for (int i = 0; i < alphas.size(); i++) {
            paint.setAlpha(alphas.get(i));
            background.setAlpha(alphas.get(i));
            background.setBounds(bounds.get(i));
            background.draw(canvas);
        }

        // 延迟开始
        if (pendingStart) {
            // Cleared before start so the deferred start runs once. By now measured is true and
            // the wave sizes are known.
            pendingStart = false;
            start();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // 高度设为宽度的一半
        setMeasuredDimension(width, width / 2);
        // Runs before measured is set, so a start reached afterwards finds waves sized from this
        // width.
        refreshWaves(false);
        measured = true;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 根据控件大小改变而改变每个波纹的大小
        refreshWaves(false);
    }
}
