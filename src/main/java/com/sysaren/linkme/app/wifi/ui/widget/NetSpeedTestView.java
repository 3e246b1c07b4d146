/*
 * Draws a 270° speed dial with seven labelled major ticks and an indicator arc that follows the
 * last speed given to setCurrentDownloadAngle. That method maps the speed to an angle with
 * toAngle, where each of the six bands between speedThresholds takes 45°. It stores the speed and
 * angle for onDraw, calls the optional listener and queues the angle to a RenderThread. The thread
 * starts in the constructor and stops on detach, and it sleeps on the view's monitor until an
 * angle is queued. It then steps a counter toward that angle and posts invalidations.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.sysaren.linkme.immutable.log.Lg;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 网速测试仪表盘
 */

public class NetSpeedTestView extends View {

    private Context context;
    private RenderThread renderThread;

    private Paint textPaint;
    private Paint scalePaint;
    private Paint progressPaint;
    private Paint trackPaint;
    private Paint tickPaint;
    private Paint labelPaint;
    private Paint indicatorPaint;

    /**
     * Last speed passed to setCurrentDownloadAngle; onDraw hands it to drawSpeedText.
     */
    private float downloadSpeed;
    private int sweepAngle;
    /**
     * Set together with downloadSpeed; drawSpeedText shows this value in place of its argument
     * whenever it is nonzero.
     */
    private float lastSpeed;
    private boolean enabled = true;
    /**
     * Set by AngleAnimationRunnable when its animation ends; from then on that runnable's update
     * listener stops pushing speeds.
     */
    boolean animationFinished = false;

    /**
     * Label i sits at the major tick 45·i degrees along the dial, which is where the band starting
     * at speedThresholds[i] begins.
     */
    private static final String[] speedLabels = {
            "0K",
            "64K",
            "128K",
            "256K",
            "512K",
            "1M",
            "10M"};

    /**
     * Band edges for toAngle: a speed above entry i-1 and up to entry i lands between degrees
     * 45·(i-1) and 45·(i-1)+44. drawSpeedText multiplies by 1000/8, so 0.512 is shown as 64KB/s.
     */
    private static final float[] speedThresholds = {
            0.0f,
            0.512f,
            1.0f,
            2.0f,
            4.0f,
            8.0f,
            80.0f};

    /**
     * Receives the raw speed, not the angle, each time setCurrentDownloadAngle runs.
     */
    public interface ProgressListener {
        void onAngleChanged(float speed);
    }

    private ProgressListener progressListener;

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public NetSpeedTestView(Context context) {
        this(context, null);
    }

    public NetSpeedTestView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here. initialize must run before initPaints because it stores the
     * context that dpToPx reads; without it, every size would be computed at density 1.
     */
    public NetSpeedTestView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context);
        initPaints();
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 1dp at density 1.5
     * gives 1.5 + 0.5 = 2px. A null context falls back to density 1.
     */
    private int dpToPx(double dp) {
        float density = context != null ? context.getResources().getDisplayMetrics().density : 1.0f;
        return (int) (dp * density + 0.5);
    }

    private void initialize(Context context) {
        this.context = context;
        // The thread starts with the view and sleeps on the view's monitor while no angle is
        // queued. It ends when the view leaves its window.
        renderThread = new RenderThread(this);
        renderThread.setRunning(true);
        renderThread.start();
    }

    private void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(Color.parseColor("#000000"));
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(dpToPx(1));
        textPaint.setTextSize(dpToPx(15));
        textPaint.setTextAlign(Paint.Align.CENTER);

        scalePaint = new Paint();
        scalePaint.setColor(Color.parseColor("#000000"));
        scalePaint.setAntiAlias(true);
        scalePaint.setStrokeWidth(dpToPx(1));
        scalePaint.setStyle(Paint.Style.STROKE);

        progressPaint = new Paint();
        progressPaint.setColor(Color.parseColor("#DEBA1F"));
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(dpToPx(10));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setStyle(Paint.Style.STROKE);

        trackPaint = new Paint();
        trackPaint.setColor(Color.parseColor("#646464"));
        trackPaint.setAntiAlias(true);
        trackPaint.setStrokeWidth(dpToPx(1));
        trackPaint.setStyle(Paint.Style.STROKE);

        tickPaint = new Paint();
        tickPaint.setColor(Color.parseColor("#868686"));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(dpToPx(1));
        tickPaint.setAntiAlias(true);

        labelPaint = new Paint();
        labelPaint.setColor(Color.parseColor("#000000"));
        labelPaint.setStrokeWidth(dpToPx(1));
        labelPaint.setTextAlign(Paint.Align.CENTER);

        indicatorPaint = new Paint();
        indicatorPaint.setColor(Color.parseColor("#000000"));
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStrokeWidth(dpToPx(11));
        indicatorPaint.setStrokeCap(Paint.Cap.ROUND);
        indicatorPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Converts the speed with speed·1000/8, truncated to an int, and labels it KB/s below 1000,
     * otherwise MB/s rounded half up to one decimal. Example: 10 gives 1250, then 1.25, shown as
     * 1.3MB/s; 0.5 gives 62KB/s.
     */
    private void drawSpeedText(Canvas canvas, float speed) {
        if (lastSpeed != 0.0f) {
            speed = lastSpeed;
        } else {
            lastSpeed = speed;
        }
        int speedKb = (int) (speed * 1000 / 8);
        String text;
        if (speedKb < 1000) {
            text = speedKb + "KB/s";
        } else {
            BigDecimal speedMb = new BigDecimal(speedKb / 1000.0d);
            text = speedMb.setScale(1, RoundingMode.HALF_UP) + "MB/s";
        }

        // drawDial leaves the canvas turned 90°, so this turn brings the text back upright.
        canvas.rotate(-90f);

        labelPaint.setTextSize(dpToPx(47));
        // Every text ends in a four-character unit, so the digits are everything before the last
        // four characters, and the unit is drawn smaller, 80px below.
        canvas.drawText(text, 0, text.length() - 4, 0, 0, labelPaint);

        labelPaint.setTextSize(dpToPx(17));
        canvas.drawText(text, text.length() - 4, text.length(), 0, 80, labelPaint);
    }

    /**
     * Rings are drawn inward from radius. drawMinorTicks must come directly before drawMajorTicks,
     * which first restores the save the former leaves behind. drawMajorTicks then leaves the
     * canvas turned 135 + 7·45 = 450°, that is 90°, for the sweep arc and the text.
     */
    private void drawDial(Canvas canvas, int radius) {
        drawLabels(canvas, radius);
        drawScaleArc(canvas, radius - dpToPx(10));
        drawEndTicks(canvas, radius - dpToPx(10));
        drawProgressArc(canvas, radius - dpToPx(18));
        drawTrackArc(canvas, radius - dpToPx(26));
        drawMinorTicks(canvas, radius - dpToPx(26));
        drawMajorTicks(canvas, radius - dpToPx(26));
    }

    /**
     * Drawn while drawDial's 90° turn is still in effect, so start angle 45 lands at 135° on
     * screen, where the dial arcs begin.
     */
    private void drawSweepArc(Canvas canvas, int radius, int sweepAngle) {
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 45, sweepAngle, false, indicatorPaint);
    }

    /**
     * 下载网速对于角度
     */
    final int toAngle(float speed) {
        // Finds the first threshold at or above the speed, then picks the degree within that 45°
        // band whose speed step is nearest the speed's offset from the band start. Example: 5.0
        // falls in band 4..8, each degree is 4/45, the offset 1.0 is nearest degree 11, so the
        // angle is 11 + 45·4 = 191. Speeds at or below 0 give 0 and speeds above 80 give 270. A
        // speed exactly on a threshold gives 44 degrees into the lower band, so 8.0 gives 224.
        int angle = 0;
        int bandAngle = 0;
        float speedPerDegree = 0;
        int thresholdIndex = 1;
        while (thresholdIndex < NetSpeedTestView.speedThresholds.length) {
            if (speed <= NetSpeedTestView.speedThresholds[thresholdIndex]) break; // 传速跟阀值比较，得出落在哪一层

            thresholdIndex++;
        }

        if (thresholdIndex >= NetSpeedTestView.speedThresholds.length) {
            angle = 270;
        } else {
            bandAngle = 270 / (NetSpeedTestView.speedThresholds.length - 1);
            speedPerDegree = (NetSpeedTestView.speedThresholds[thresholdIndex] - NetSpeedTestView.speedThresholds[thresholdIndex - 1]) / bandAngle; // 每一度对应的网速
            float offset = speed - NetSpeedTestView.speedThresholds[thresholdIndex - 1]; // 当前下载网速与上个阀值的差值
            int i = 0;
            float[] angleStages = new float[bandAngle];

            while (i < bandAngle) {
                angleStages[i] = i * speedPerDegree;
                i++;
            }

            int angleIndex = findNearestIndex(angleStages, offset); // 角度索引

            angle = angleIndex + bandAngle * (thresholdIndex - 1);
        }
        return angle;
    }

    /**
     * 查找最接近的角度
     */
    private int findNearestIndex(float[] array, float key) {
        // Binary search for the element closest to key; it works because in an ascending array the
        // distance to key falls and then rises. When mid+1 is as close as mid, the search moves
        // right, so a tie returns the higher index. Example: {0, 1, 2} with key 1.5 returns 2.
        int low = 0;
        int hi = array.length - 1;
        if (hi < 0)
            throw new IllegalArgumentException("The array cannot be empty");

        while (low < hi) {
            final int mid = (low + hi) / 2;
            final float dmid = Math.abs(array[mid] - key);
            final float dmid_plus_1 = Math.abs(array[mid + 1] - key);
            if (dmid_plus_1 <= dmid) {
                low = mid + 1;
            } else {
                hi = mid;
            }
        }
        return hi;
    }

    /**
     * Places the seven labels at 135°, 180°, 225°, 270°, 315°, 0° and 45° on screen, using sin 45°
     * for the diagonal ones. Positive y is downward, so the first and last labels sit below the
     * centre.
     */
    private void drawLabels(Canvas canvas, int radius) {
        canvas.drawText(speedLabels[0], -(int) (radius * Math.sin(Math.toRadians(45))), (int) (radius * Math.sin(Math.toRadians(45))) + dpToPx(8), textPaint);
        canvas.drawText(speedLabels[1], -(dpToPx(5.5) + radius), dpToPx(3), textPaint);
        canvas.drawText(speedLabels[2], -(int) (radius * Math.sin(Math.toRadians(45))) - dpToPx(6), -(int) (radius * Math.sin(Math.toRadians(45))), textPaint);
        canvas.drawText(speedLabels[3], 0, -(radius - dpToPx(2)), textPaint);
        canvas.drawText(speedLabels[4], (int) (radius * Math.sin(Math.toRadians(45))) + dpToPx(6), -(int) (radius * Math.sin(Math.toRadians(45))), textPaint);
        canvas.drawText(speedLabels[5], dpToPx(3) + radius, dpToPx(3), textPaint);
        canvas.drawText(speedLabels[6], (int) (radius * Math.sin(Math.toRadians(45))), (int) (radius * Math.sin(Math.toRadians(45))) + dpToPx(8), textPaint);
    }

    private void drawScaleArc(Canvas canvas, int radius) {
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 135, 270, false, scalePaint);
    }

    /**
     * Draws a 10dp horizontal stroke outward from each end of the 270° arc, 45° below the
     * horizontal on either side.
     */
    private void drawEndTicks(Canvas canvas, int radius) {
        float startX = (float) (radius * Math.sin(Math.toRadians(45)));
        float startY = (float) (radius * Math.cos(Math.toRadians(45)));
        canvas.drawLine(startX, startY, startX + dpToPx(10), startY, scalePaint);
        canvas.drawLine(-startX, startY, -(startX + dpToPx(10)), startY, scalePaint);
    }

    private void drawProgressArc(Canvas canvas, int radius) {
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 135, 270, false, progressPaint);
    }

    private void drawTrackArc(Canvas canvas, int radius) {
        canvas.drawArc(new RectF(-radius, -radius, radius, radius), 135, 270, false, trackPaint);
    }

    /**
     * Draws 30 ticks 9° apart starting at 135°, covering the first 261° of the arc. It leaves its
     * first save in place and the canvas still rotated; drawMajorTicks relies on that save.
     */
    private void drawMinorTicks(Canvas canvas, int radius) {
        canvas.save();
        canvas.rotate(135);

        tickPaint.setStrokeWidth(dpToPx(1));
        tickPaint.setColor(Color.parseColor("#646464"));

        for (int j = 0; j < 30; j++) {
            canvas.drawLine(radius, 0, radius - dpToPx(6), 0.0f, tickPaint);
            canvas.rotate(9);
        }
        canvas.save();
        canvas.restore();
    }

    private void drawMajorTicks(Canvas canvas, int radius) {
        // Pops the save left by drawMinorTicks, undoing its rotation before this method turns the
        // canvas again.
        canvas.restore();
        canvas.save();
        canvas.rotate(135);

        tickPaint.setStrokeWidth(dpToPx(1.5));
        tickPaint.setColor(Color.parseColor("#000000"));

        for (int j = 0; j < 7; j++) {
            canvas.drawLine(radius, 0, radius - dpToPx(10), 0, tickPaint);
            canvas.rotate(45);
        }
        canvas.save();
        canvas.restore();
    }

    /**
     * Called from the animator's update listener with a speed. It queues the angle for the render
     * thread, stores the values onDraw reads and gives the listener the speed.
     */
    final void setCurrentDownloadAngle(float speed) {
        int angle = toAngle(speed);
        renderThread.offer(angle);
        downloadSpeed = speed;
        sweepAngle = angle;
        lastSpeed = speed;

        if (progressListener != null) {
            progressListener.onAngleChanged(speed);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Clears running and wakes the render thread so its loop can end.
        renderThread.setRunning(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the width less a 1dp margin on each side, used as the radius; the height is not
        // read. Example: 300px wide at density 1 gives 149, a centre at (150, 150) and an
        // arcRadius of 119.
        int width = (getWidth() - dpToPx(1) * 2) / 2;

        canvas.translate(dpToPx(1) + width, dpToPx(1) + width);

        int arcRadius = width - dpToPx(30);

        drawDial(canvas, arcRadius);

        drawSweepArc(canvas, arcRadius - dpToPx(18), sweepAngle);

        drawSpeedText(canvas, downloadSpeed);
    }

    private class RenderThread extends Thread {
        private final NetSpeedTestView view;
        private int displayedValue = 0;
        private int targetValue = 0;
        private final Integer step = Integer.valueOf(4);
        /**
         * Angles handed over from setCurrentDownloadAngle; every access holds the view's monitor,
         * which offer also notifies.
         */
        private Queue<Integer> queue = new LinkedList<>();
        private boolean running = false;

        RenderThread(NetSpeedTestView view) {
            setName(RenderThread.class.getSimpleName());
            this.view = view;
        }

        private Integer poll() {
            Integer angle;
            synchronized (this.view) {
                if (this.queue.isEmpty()) {
                    angle = null;
                } else {
                    angle = this.queue.remove();
                }
            }
            return angle;
        }

        private void offer(Integer angle) {
            synchronized (this.view) {
                this.queue.add(angle);
                this.view.notify();
            }
        }

        private void setRunning(boolean running) {
            this.running = running;
            synchronized (this.view) {
                this.view.notify();
            }
        }

        private void awaitData() {
            synchronized (this.view) {
                try {
                    // Wakes on offer or on setRunning. Both are checked under the lock first, so
                    // one that came after the empty poll is not waited past.
                    if (this.running && this.queue.isEmpty()) {
                        this.view.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void stepTowardsTarget() {
            // Moves by step until within step of the target, posting an invalidate on each move.
            // Example: from 0 toward 10 it stops at 8, and run then sets 10.
            while (Math.abs(displayedValue - targetValue) > step.intValue()) {
                if (displayedValue < targetValue) {
                    displayedValue += step.intValue();
                } else if (displayedValue > targetValue) {
                    displayedValue -= step.intValue();
                }
                postInvalidate();
            }
        }

        @Override
        public void run() {
            super.run();
            while (running) {
                Lg.i("wf_NetSpeedTestView UIRenderingThread run: "+running);
                Integer angle = poll();
                // No queued angle, so sleep until offer or setRunning wakes the thread, then check
                // running again.
                if (angle == null) {
                    awaitData();
                } else {
                    this.targetValue = angle.intValue();
                    stepTowardsTarget();
                    displayedValue = targetValue;
                    postInvalidate();
                }
            }
        }
    }

    /**
     * 获取动画时长
     */
    int getAnimDuration(float sp) {
        // Below 45° the duration stays 800ms, and each 45° band up to 180 adds 200ms. From 180 it
        // is 1600ms. Example: 191 gives 1600.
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
}
