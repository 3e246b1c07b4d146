/*
 * Draws a 270° gauge: a grey background arc with seven ticks, a yellow progress arc and a needle
 * that both follow sweepAngle, and yellow ticks up to the needle. The first positive setProgress
 * after construction or reset runs a linear animation from 0 to that speed. Once that animation
 * ends or markFinished is called, setProgress sets the angle directly. startLoading and
 * stopLoading run frameTicker on the view's message queue, lighting 0 to 7 extra ticks in turn.
 * reset cancels the stored sweep, re-arms setProgress and eases the gauge back to zero.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * 网速测试仪表盘
 */

public class NewNetSpeedTestView extends View {

    private Paint backgroundPaint;
    private Paint tickPaint;
    private Paint pointerPaint;
    private Paint progressPaint;

    /**
     * Degrees 0 to 270 from toAngle; onDraw uses it for both the progress arc and the needle.
     */
    private int sweepAngle;

    /**
     * Last speed shown; reset animates down from it when it is positive.
     */
    private float currentSpeed;

    /**
     * True between startLoading and stopLoading; it gates both frameTicker and drawFrameTicks.
     */
    private boolean animating = false;
    private Context context;
    private int frame = 0;
    /**
     * Advances frame every 300ms. After frame 7 lights all seven ticks, it waits 3000ms and then
     * wraps to 0. Each run reposts itself, so one chain keeps going until stopLoading removes it.
     */
    private Runnable frameTicker = new Runnable() {
        int delay = 300;

        @Override
        public void run() {
            if (animating) {
                frame = (frame + 1) % 8;
                if (animating) {
                    delay = frame == 7 ? 3000 : 300;
                    postDelayed(frameTicker, delay);
                    postInvalidate();
                }
            }
        }
    };
    /**
     * Only the first positive setProgress after construction or reset may start the sweep
     * animation.
     */
    private boolean canStart = true;
    /**
     * False until the sweep ends or markFinished runs. While it is false, setProgress drops values
     * after the first. Once it is true, the sweep's updates are ignored and setProgress sets
     * angles directly.
     */
    private boolean finished = false;
    /**
     * Kept so reset can cancel a sweep still in progress.
     */
    private ValueAnimator sweepAnimator;
    /**
     * 阀值
     */
    private static final float[] speedThresholds = {
            0.0f,
            0.512f,
            1.0f,
            2.0f,
            4.0f,
            8.0f,
            80.0f};

    public NewNetSpeedTestView(Context context) {
        this(context, null);
    }

    public NewNetSpeedTestView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewNetSpeedTestView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Set before initPaints, because dpToPx reads it for the density.
        this.context = context;
        initPaints();
    }

    private int dpToPx(double dp) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1.0f;
        return (int) (dp * density + 0.5);
    }

    private void initPaints() {

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.parseColor("#ececec"));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(dpToPx(10));
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setStyle(Paint.Style.STROKE);

        tickPaint = new Paint();
        tickPaint.setColor(Color.parseColor("#ececec"));
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(dpToPx(5));
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStyle(Paint.Style.STROKE);

        pointerPaint = new Paint();
        pointerPaint.setColor(Color.parseColor("#181817"));
        pointerPaint.setAntiAlias(true);
        pointerPaint.setStrokeWidth(dpToPx(4));
        pointerPaint.setStrokeCap(Paint.Cap.ROUND);
        pointerPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        progressPaint = new Paint();
        progressPaint.setColor(Color.parseColor("#ffda2b"));
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(dpToPx(11));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);
    }

    private void drawBase(Canvas canvas, int radius) {
        // The background arc shares its radius with the progress arc drawn in onDraw; the ticks
        // sit 12dp further in.
        drawBackgroundArc(canvas, radius - dpToPx(18));
        drawTicks(canvas, radius - dpToPx(30));
    }

    private void drawProgressArc(Canvas canvas, int radius, int sweepAngle) {
        // Starts at 135° like the background arc; each helper here restores its rotations, so no
        // turn carries over.
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 135, sweepAngle, false, progressPaint);
    }


    /**
     * 获取动画时长
     */
    private int getAnimDuration(float sp) {
        // The speed is first turned into an angle: 800ms below 45°, then 200ms more per 45° band,
        // up to 1600ms from 180°. Example: speed 5.0 gives 191°, so 1600ms.
        int animDuration = 800;
        int angle = toAngle(sp);
        if (angle >= 45) {
            if (angle >= 45 && angle < 90) {
                animDuration = 1000;
            } else if (angle >= 90 && angle < 135) {
                animDuration = 1200;
            } else if (angle >= 135 && angle < 180) {
                animDuration = 1400;
            } else if (angle >= 180) {
                animDuration = 1600;
            }
        }

        return animDuration;

    }

    private void drawBackgroundArc(Canvas canvas, int radius) {
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 135, 270, false, backgroundPaint);
    }


    private void drawPointer(Canvas canvas, int radius, int angle) {

        canvas.drawCircle(0, 0, dpToPx(8), pointerPaint);

        // ro is the needle's screen angle. sin(90° − ro) and cos(90° − ro) equal cos ro and sin
        // ro, so (dx, dy) is 80dp along the needle and (sx, sy) is 5dp along it. Example: angle 0
        // gives ro 135 and a tip near (−57dp, 57dp), at the lower left.
        float ro = 135 + angle;
        double a = dpToPx(5);
        double b = dpToPx(80);
        float sx = (float) (a * Math.sin(((90 - ro) / 180) * Math.PI));
        float sy = (float) (a * Math.cos(((90 - ro) / 180) * Math.PI));
        float dx = (float) (b * Math.sin(((90 - ro) / 180) * Math.PI));
        float dy = (float) (b * Math.cos(((90 - ro) / 180) * Math.PI));

        // A triangle from the tip back to two base points 2dp either side of (sx, sy) along x. The
        // needle length is fixed and does not use radius.
        Path path = new Path();
        path.moveTo(dx, dy);
        path.lineTo(sx + dpToPx(2), sy);
        path.lineTo(sx - dpToPx(2), sy);
        path.close();
        canvas.drawPath(path, pointerPaint);

        // litTicks counts the major ticks at or below the pointer. Example: angle 191 gives 5,
        // lighting the ticks at 0, 45, 90, 135 and 180.
        if (angle > 0) {
            int litTicks = 0;
            if (angle < 45) {
                litTicks = 1;
            } else if (angle >= 45 && angle < 90) {
                litTicks = 2;
            } else if (angle >= 90 && angle < 135) {
                litTicks = 3;
            } else if (angle >= 135 && angle < 180) {
                litTicks = 4;
            } else if (angle >= 180 && angle < 225) {
                litTicks = 5;
            } else if (angle >= 225 && angle < 270) {
                litTicks = 6;
            } else if (angle >= 270) {
                litTicks = 7;
            }
            canvas.save();
            canvas.rotate(135.0f);
            // tickPaint is shared, but drawTicks sets its own colour and width every time, so this
            // yellow does not carry into the grey ticks.
            tickPaint.setColor(Color.parseColor("#ffda2b"));
            tickPaint.setStrokeWidth(dpToPx(6));
            for (int j = 0; j < litTicks; j++) {
                canvas.drawLine(radius, 0, radius - dpToPx(8), 0.0f, tickPaint);
                canvas.rotate(45);
            }
            canvas.restore();
        }
    }

    private void drawTicks(Canvas canvas, int radius) {
        canvas.save();
        canvas.rotate(135.0f);

        tickPaint.setColor(Color.parseColor("#ececec"));
        tickPaint.setStrokeWidth(dpToPx(5));

        for (int j = 0; j < 7; j++) {
            canvas.drawLine(radius, 0, radius - dpToPx(8), 0.0f, tickPaint);
            canvas.rotate(45);
        }
        canvas.restore();
    }

    private void animateTo(float sp) {
        // Animates the speed, not the angle, from 0 to sp; each frame goes through
        // setCurrentProcessAngle unless finished is already set.
        int animTime = getAnimDuration(sp);
        ValueAnimator animator = sweepAnimator = ValueAnimator.ofFloat(0.0f, sp);
        animator.setDuration(animTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float angle = (Float) valueAnimator.getAnimatedValue();
                if (!finished) {
                    setCurrentProcessAngle(angle);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                finished = true;
            }
        });
        animator.setInterpolator(new LinearInterpolator()); //匀速
        animator.start();
    }

    private void animateToZero(float sp) {
        // Eases from sp down to 0. Its updates are not gated by finished, and it is not stored in
        // sweepAnimator.
        int animTime = getAnimDuration(sp);
        ValueAnimator animator = ValueAnimator.ofFloat(sp, 0.0f);
        animator.setDuration(animTime);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float angle = (Float) valueAnimator.getAnimatedValue();
                setCurrentProcessAngle(angle);
            }
        });
        animator.setInterpolator(new DecelerateInterpolator()); //减速
        animator.start();
    }

    /**
     * 找到与速度对应的角度
     */
    private int toAngle(float speed) {
        // Each threshold band takes 270/6 = 45°, and the speed is matched to the nearest whole
        // degree in its band. Example: 0.75 is in band 0.512..1.0, each degree is 0.488/45, and
        // the offset 0.238 is nearest degree 22, so the angle is 22 + 45 = 67. Speeds above 80
        // give 270.
        int angle = 0;
        int stage;
        float range;
        int thresholdIndex = 1;
        while (thresholdIndex < speedThresholds.length) {
            if (speed <= speedThresholds[thresholdIndex]) break;
            thresholdIndex++;
        }

        if (thresholdIndex >= speedThresholds.length) {
            angle = 270;
        } else {
            // 当前阶段占的角度范围
            stage = 270 / (speedThresholds.length - 1);
            // 当前阶段每一度对应的数值
            range = (speedThresholds[thresholdIndex] - speedThresholds[thresholdIndex - 1]) / stage;
            // 速度小刻度在当前阶段的相对数值
            float line = speed - speedThresholds[thresholdIndex - 1];
            int i = 0;
            float[] stages = new float[stage];
            while (i < stage) {
                stages[i] = i * range;
                i++;
            }
            // 小刻度在stages集合中最接近的索引
            int index = findNearestIndex(stages, line);
            angle = index + stage * (thresholdIndex - 1);
        }
        return angle;
    }

    /**
     * 查找最接近的角度
     */
    private int findNearestIndex(float[] array, float target) {
        // Binary search for the nearest element of an ascending array; a tie moves right, so the
        // higher index wins. An empty array throws, but toAngle always passes 45 entries.
        int low = 0;
        int hi = array.length - 1;
        if (hi < 0)
            throw new IllegalArgumentException("The array cannot be empty");

        while (low < hi) {
            final int mid = (low + hi) / 2;
            final float dmid = Math.abs(array[mid] - target);
            final float dmid_plus_1 = Math.abs(array[mid + 1] - target);
            if (dmid_plus_1 <= dmid) {
                low = mid + 1;
            } else {
                hi = mid;
            }
        }
        return hi;
    }

    private void drawFrameTicks(Canvas canvas, int radius) {
        // Lights the first frame ticks, from 0 to 7, over the grey ones at the same radius as the
        // needle's lit ticks.
        if (animating) {
            canvas.save();
            canvas.rotate(135.0f);
            tickPaint.setColor(Color.parseColor("#ffda2b"));
            tickPaint.setStrokeWidth(dpToPx(6));
            for (int j = 0; j < frame; j++) {
                canvas.drawLine(radius, 0, radius - dpToPx(8), 0.0f, tickPaint);
                canvas.rotate(45);
            }
            canvas.restore();
        }
    }

    /**
     * Takes a speed and stores both it and its angle; postInvalidate allows calls from off the UI
     * thread.
     */
    private void setCurrentProcessAngle(float speed) {
        int angle = toAngle(speed);
        sweepAngle = angle;
        this.currentSpeed = speed;
        postInvalidate();
    }

    public void startLoading() {
        // The guard keeps a second frameTicker chain from being posted while one is running.
        if (!animating) {
            animating = true;
            frame = 0;
            post(frameTicker);
        }
    }

    public void setProgress(float sp) {
        // Example: after reset, setProgress(3) starts the sweep toward 3, and setProgress(5) while
        // it runs is dropped. Once the sweep ends, setProgress(5) moves straight to 191°. A zero
        // or negative value before the sweep ends does nothing.
        if (sp > 0 && canStart) {
            canStart = false;
            animateTo(sp);
        } else if (finished) {
            setCurrentProcessAngle(sp);
        }
    }

    public void stopLoading() {
        // removeCallbacks drops the pending tick, and clearing animating stops a tick already
        // running from reposting.
        animating = false;
        removeCallbacks(frameTicker);
    }

    public void reset() {
        // Re-arms setProgress for a new animated start. A sweep still running is cancelled first,
        // or its end would set finished again.
        if (sweepAnimator != null) {
            sweepAnimator.cancel();
        }
        canStart = true;
        finished = false;
        // Animates down from the shown speed, or just sets 0 when no speed is shown.
        if (currentSpeed > 0) {
            animateToZero(currentSpeed);
        } else {
            setCurrentProcessAngle(0);
        }
    }

    public void markFinished() {
        // Marks the sweep done and zeroes the gauge, so later setProgress calls set angles
        // directly.
        finished = true;
        setCurrentProcessAngle(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the width less a 1dp margin on each side, used as the radius; the height is not
        // read. Example: 300px at density 1 gives 149 and a centre at (150, 150).
        int width = (getWidth() - dpToPx(1) * 2) / 2;

        canvas.translate(dpToPx(1) + width, dpToPx(1) + width);

        drawBase(canvas, width);

        drawProgressArc(canvas, width - dpToPx(18), sweepAngle);

        drawPointer(canvas, width - dpToPx(30), sweepAngle);

        // Drawn last so the loading ticks sit over both the grey ticks and the needle-lit ticks.
        drawFrameTicks(canvas, width - dpToPx(30));
    }
}
