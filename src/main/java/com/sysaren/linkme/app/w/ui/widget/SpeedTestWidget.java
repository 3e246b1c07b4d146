/*
 * Draws a 270-degree speed gauge on a transparent SurfaceView, fed by a SpeedTestTask whose speed
 * reports arrive through the TestCallback methods. angleForSpeed turns each reported speed into a
 * whole-degree level. That level goes onto a queue read by a DrawThread, which animates an arc
 * toward it 4 degrees per frame and repaints the centred speed text on each frame. The widget and
 * its draw thread share that queue, guarded by the widget's own monitor, which the thread also
 * waits on when idle. The draw thread exists only from surfaceCreated on, so startTest,
 * startDrawing and setDownloadAngle must be called while the surface is alive.
 */
package com.sysaren.linkme.app.w.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.sysaren.linkme.immutable.utils.UiUtil;

import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.Queue;

/**
 *
 * 测速控件，通过startTest，可开始绘制进度。
 *
 */
public class SpeedTestWidget extends SurfaceView implements SurfaceHolder.Callback, SpeedTestTask.TestCallback {

    private static final String TAG = SpeedTestWidget.class.getSimpleName();
    /**
     * Speed breakpoints for the gauge: each of the six gaps between neighbours gets an equal
     * 45-degree share of the 270-degree sweep, so the scale is piecewise linear and gives low
     * speeds more room; anything above 80 pins the arc at 270.
     */
    private static final float speedSteps[] = {0, 0.512f, 1, 2, 4, 8, 80};
    /**
     * Transparent-white-transparent colour stops for the SweepGradient built in drawFrame.
     */
    private static final int gradientColors[] = { Color.TRANSPARENT, Color.WHITE, Color.TRANSPARENT };
    private Paint labelPaint, arcPaint;
    private Paint speedPaint;
    private RectF arcBounds;
    private Path arcPath;
    private Context context;
    private DrawThread drawThread;
    private SpeedTestTask speedTestTask;
    private boolean running = false;
    /**
     * Gauge level from 0 to 270 last computed in setDownloadAngle; postRedraw replays it onto a
     * newly created surface.
     */
    private int downloadLevel;
    private SpeedTestListener progressListener;
    /**
     * Holds the last speed passed to setDownloadAngle, not an angle; drawSpeedText prefers it over
     * the draw thread's copy when it is non-zero.
     */
    private float downloadAngle;
    private static int angleMargin = 3;
    /**
     * Evaluates to 3 - 225 = -222 degrees, so the 270-degree arc runs clockwise from -222 to 48
     * with the gap at the bottom; drawFrame subtracts the same margin from the sweep.
     */
    private static final int startAngle = angleMargin - 225;

    public SpeedTestWidget(Context context) {
        super(context);
        init(context);
    }

    public SpeedTestWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SpeedTestWidget(Context context, AttributeSet attrs,
                           int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private float dipToPx(double dip) {
        return UiUtil.dip2px(context,(float) dip);
    }

    /**
     * Binary search over an ascending array for the index of the element closest to value; on a
     * tie it moves right, so the larger index wins. For [0, 0.5, 1] and 0.6: at m=1 the distance
     * is 0.1 against 0.4 at index 2, so high becomes 1; at m=0 it is 0.6 against 0.1, so low
     * becomes 1 and 1 is returned. Values outside the range clamp to the first or last index.
     */
    public static int findNearestIndex(float[] array, float value) {
        int low = 0, high = array.length - 1;
        if (high < 0) {
            throw new IllegalArgumentException("The array cannot be empty");
        }
        while (low < high) {
            int m = (low + high) / 2;
            float true_dist = Math.abs(array[m] - value);
            float next_dist = Math.abs(array[m + 1] - value);
            // Moving right only when the next element is at least as close keeps the closest
            // element inside [low, high].
            if (next_dist <= true_dist) {
                low = m + 1;
            } else {
                high = m;
            }
        }
        return high;
    }

    /**
     * Strokes one arc over arcBounds with round caps; the gradient set here, centred on the view,
     * replaces the shader drawFrame installed just before.
     */
    private void drawProgressArc(float startAngle, float sweepAngle, Canvas canvas) {
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        arcPaint.setAntiAlias(true);
        int sweepBGcolor[] = new int[]{Color.parseColor("#181817") ,Color.parseColor("#000000")};
        float position[] = new  float[]{0.4f ,0.5f ,0.6f ,0.7f ,0.9f ,1f};
        SweepGradient gradient = new SweepGradient(getWidth() / 2, getHeight() / 2, sweepBGcolor , null );
        arcPaint.setShader(gradient);
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, arcPaint);
    }

    /**
     * Puts the surface above the window with a transparent pixel format, so only what the draw
     * thread paints shows; registering the callback is what later creates the draw thread in
     * surfaceCreated.
     */
    private void init(Context context) {
        this.context = context;
        setZOrderOnTop(true);
        final SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
    }

    /**
     * Draws the speed as a large number at the centre of the arc, with its unit 40dp below. If the
     * stored downloadAngle is non-zero it wins over the angle passed in; otherwise the passed
     * value is stored and used. A speed of 4 gives 4 * 1000 / 8 = 500, shown as "500KB/s"; 10
     * gives 1250, which becomes 1.25 and rounds half-up to "1.3MB/s".
     */
    private void drawSpeedText(Canvas canvas, float angle) {
        float downloadSpeed;
        if (this.downloadAngle != 0) {
            downloadSpeed = this.downloadAngle;
        } else {
            this.downloadAngle = angle;
            downloadSpeed = angle;
        }
        // The int cast truncates, so fractions of a KB/s are dropped.
        int speedVal = (int) (downloadSpeed * 1000 / 8);
        String speedStr;
        if (speedVal < 1000) {
            speedStr = speedVal + "KB/s";
        } else {
            BigDecimal speedValue = new BigDecimal((double) speedVal / 1000);
            BigDecimal bigDecimal = speedValue.setScale(1, BigDecimal.ROUND_HALF_UP);
            speedStr = bigDecimal + "MB/s";
        }

        if (speedPaint == null) {
            speedPaint = new Paint();
            speedPaint.setColor(Color.BLACK);
            speedPaint.setAntiAlias(true);
        }
        speedPaint.setTextAlign(Paint.Align.CENTER);
        speedPaint.setTextSize(dipToPx(47));
        // Both unit suffixes are exactly four characters, so length minus 4 separates the number
        // from the unit.
        canvas.drawText(speedStr, 0, speedStr.length()-4, arcBounds.centerX(), arcBounds.centerY() , speedPaint);
        speedPaint.setTextAlign(Paint.Align.CENTER);
        speedPaint.setTextSize(dipToPx(17));
        int start = speedStr.length()-4;
        int end = speedStr.length();
        canvas.drawText(speedStr, start , end , arcBounds.centerX(), arcBounds.centerY() + dipToPx(40), speedPaint);
    }

    /**
     * Maps a speed to a whole-degree gauge angle from 0 to 270. It finds the first breakpoint at
     * or above the speed, takes that segment's base angle and adds the nearest of 45 evenly spaced
     * sub-steps. A speed of 0 stops at i=1 and gives 0, and a negative speed also lands on index
     * 0.
     */
    private int angleForSpeed(float speed) {
        int i = 1;
        for (; i < speedSteps.length; i++) {
            if (speed <= speedSteps[i]) {
                break;
            }
        }
        // Only speeds above the last breakpoint get here.
        if (i >= speedSteps.length) {
            return 270;
        }
        int preAngle = 270 / (speedSteps.length - 1);
        int pre = (i - 1) * preAngle;
        float speedPerDegree = (speedSteps[i] - speedSteps[i - 1]) / preAngle;
        // Each speedSteps segment gets 270 / 6 = 45 degrees, and the offset into it is matched to
        // 45 evenly spaced samples (0..44). For example, speed 5 lies in segment 4..8, so
        // speedPerDegree = 4 / 45 ≈ 0.089, the offset of 1 maps to index 11, and the result is
        // 180 + 11 = 191.
        int value = findNearestIndex(makeArray(preAngle, speedPerDegree), speed - speedSteps[i - 1]);
        return pre + value;
    }

    /**
     * Returns count values 0, step, 2*step and so on, ascending as long as step is positive, which
     * findNearestIndex relies on.
     */
    private float[] makeArray(int count, float step) {
        float[] input = new float[count];
        for (int i = 0; i < count; i++) {
            input[i] = i * step ;
        }
        return input;
    }

    @Override
    public void onTestComplete() {
        startDrawing();
    }

    @Override
    public void onSpeedUpdate(float speed) {
        setDownloadAngle(speed);
    }

    /**
     * One second later, if a non-zero level has been set, queues 0 and then that level, so the new
     * draw thread sweeps the arc from 0 back up to the last reading.
     */
    private void postRedraw() {
        postDelayed(new Runnable() {
            public void run() {
                if(downloadLevel != 0) {
                    /*
                     * trigger redraw
                     */
                    drawThread.enqueueTarget(0);
                    drawThread.enqueueTarget(downloadLevel);
                }
            }
        }, 1000);
    }

    /**
     * Built lazily on the first frame because getWidth and getHeight are only known after layout.
     * The arc box is inset 41dp on every side and computed only once, so later size changes are
     * not picked up.
     */
    private void initArcPaint() {
        if (arcBounds == null || arcPaint == null) {
            arcBounds = new RectF();
            int width = getWidth();
            int height = getHeight();
            float labelHeight = dipToPx(41);
            float left = 0+labelHeight;
            float top = 0+labelHeight;
            float right = width -labelHeight;
            float bottom = height - labelHeight;
            arcBounds.set(left, top, right, bottom);
            arcPaint = new Paint();
            arcPaint.setStyle(Paint.Style.STROKE);
            arcPaint.setAntiAlias(true);
            arcPaint.setStrokeWidth(dipToPx(10));
        }
    }

    /**
     * arcPath traces the full 270-degree track from startAngle and reads arcBounds, so this must
     * run after initArcPaint.
     */
    private void initLabelAndPath() {
        if (labelPaint == null) {
            labelPaint = new Paint();
            labelPaint.setTextSize(dipToPx(13.3));
            labelPaint.setColor(Color.BLACK);
            arcPath = new Path();
            arcPath.addArc(arcBounds, startAngle, 270);
        }
    }

    /**
     * Unlike startTest, this neither zeroes the gauge nor starts a task.
     */
    public void startDrawing() {
        drawThread.setRunning(true);
        if (progressListener != null) {
            progressListener.onDrawingStarted();
        }
    }

    /**
     * Runs startTest one second later on the view's message queue with the given context and URL.
     */
    public void startTestDelayed(final Context context, final String url) {
        postDelayed(new Runnable() {
            public void run() {
                startTest(context, url);
            }
        }, 1000);
    }

    /**
     * Called by the draw thread once per frame with its animated angle and the latest speed.
     * Angles up to the 3-degree margin draw no arc; at 191 the sweep is 188 degrees starting from
     * -222.
     */
    protected void drawFrame(Canvas canvas, int currentAngle, float angle) {
        initArcPaint();
        initLabelAndPath();

        arcPaint.setColor(Color.parseColor("#4172f2"));
        SweepGradient gradient = new SweepGradient(arcBounds.centerX(), arcBounds.centerY(), gradientColors, null);
        arcPaint.setShader(gradient);

        if (currentAngle > angleMargin) {
            drawProgressArc(startAngle, currentAngle - angleMargin, canvas);
        }
        drawSpeedText(canvas, angle);
    }

    /**
     * The gauge is first queued back to 0. Any task still running is told to stop before its
     * replacement is created and started.
     */
    public void startTest(Context context, String url) {
        drawThread.setRunning(true);
        if (progressListener != null) {
            progressListener.onReset();
        }
        setDownloadAngle(0);
        if (speedTestTask != null) {
            speedTestTask.setRunning(false);
        }
        speedTestTask = new SpeedTestTask(context, this, url);
        speedTestTask.setRunning(true);
        speedTestTask.start();
    }

    /***
     * 停止线程的运行，重新绘制下，把速度置0.
     */
    public void stop() {
        if (speedTestTask != null) {
            speedTestTask.setRunning(false);
        }
        if (drawThread != null) {
            setDownloadAngle(0);
            drawThread.drawFrame();
        }
    }

    /**
     * Takes a speed, not an angle. It converts the speed to a gauge level and queues that level as
     * the draw thread's next target. The raw value goes to the thread for the text and into
     * downloadAngle, and listeners receive it too.
     */
    public void setDownloadAngle(float angle) {
        int level = angleForSpeed(angle);

        drawThread.enqueueTarget(level);
        drawThread.setAngle(angle);
        downloadLevel = level;

        this.downloadAngle = angle;
        if (progressListener != null) {
            progressListener.onAngleChanged(angle);
        }
    }

    /**
     * onAngleChanged gets each speed passed to setDownloadAngle; onReset fires at the start of
     * startTest; onDrawingStarted fires from startDrawing.
     */
    public interface SpeedTestListener {
        void onAngleChanged(float angle);

        void onReset();

        void onDrawingStarted();
    }

    public void reset() {
        if (speedTestTask != null) {
            speedTestTask.setRunning(false);
        }
        if (drawThread != null) {
            setDownloadAngle(0);
            drawThread.drawFrame();
        }
    }

    public void setProgressListener(SpeedTestListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Animation thread for the gauge. Targets are consumed in queue order, so every queued level
     * is animated to in turn rather than jumping to the newest.
     */
    private class DrawThread extends Thread {
        private SpeedTestWidget widget;
        private SurfaceHolder holder;
        private boolean running;
        private Canvas canvas;
        private final Integer animationSpeed = 4;
        private int targetAngle = 0;
        private int currentAngle = 0;
        private float angle;

        /**
         * Touched only inside the widget's monitor, because the widget adds targets while this
         * thread removes them.
         */
        private Queue<Integer> targets = new LinkedList<Integer>();

        public DrawThread(SurfaceHolder holder,
                          SpeedTestWidget widget) {
            this.holder = holder;
            this.running = false;
            this.widget = widget;
            setName(DrawThread.class.getSimpleName());
        }

        /**
         * Returns null instead of throwing when nothing is queued.
         */
        private Integer pollTarget() {
            synchronized (widget) {
                return targets.isEmpty() ? null : targets.remove();
            }
        }

        private void waitForTarget() {
            synchronized (widget) {
                try {
                    // Checked under the lock, so a target or a stop that came after the empty
                    // poll is not waited past.
                    if (running && targets.isEmpty()) {
                        widget.wait();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }

        private void animateToTarget() {
            // The angle steps 4 degrees per frame until it is within 4 of the target, or until the
            // thread is stopped. run() then snaps it to the exact value.
            while (running && Math.abs(currentAngle - targetAngle) > animationSpeed.intValue()) {
                if (currentAngle < targetAngle) {
                    currentAngle += animationSpeed.intValue();
                } else if (currentAngle > targetAngle) {
                    currentAngle -= animationSpeed.intValue();
                }

                drawFrame();
            }
        }

        /**
         * lockCanvas returns null when the surface is not ready, and the frame is then skipped.
         * The canvas is cleared to transparent first because the locked canvas may still hold an
         * earlier frame.
         */
        private void drawFrame() {
            canvas = holder.lockCanvas();
            if (canvas != null) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                widget.drawFrame(canvas, currentAngle,angle);
                holder.unlockCanvasAndPost(canvas);
            }
        }

        public void setAngle(Float angle) {
            this.angle = angle;
        }

        /**
         * Adds under the monitor and wakes the thread if it is waiting in waitForTarget.
         */
        public void enqueueTarget(Integer target) {
            synchronized (widget) {
                targets.add(target);
                widget.notify();
            }
        }

        /**
         * The flag is written before the notify, so a thread woken from waitForTarget re-checks it
         * in run and exits once it is false.
         */
        public void setRunning(boolean running) {
            this.running = running;
            synchronized (widget) {
                widget.notify();
            }
        }

        /**
         * Loops until setRunning(false). With an empty queue it waits; otherwise it animates to
         * the next target and snaps to it. Going from 0 to a target of 10, animateToTarget draws 4
         * and 8 and then stops, because 2 is within one step; the final frame draws exactly 10.
         */
        @Override
        public void run() {
            super.run();

            while (running) {
                Integer target = pollTarget();
                if (target == null) {
                    waitForTarget();
                } else {
                    targetAngle = target.intValue();
                    animateToTarget();
                    // make currentAngle == targetAngle
                    currentAngle = targetAngle;
                    //must at least draw for speed text
                    drawFrame();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new thread is made for each new surface, since a finished Thread cannot be started
        // again; postRedraw then restores the last level.
        drawThread = new DrawThread(holder, this);
        drawThread.setRunning(true);
        drawThread.start();
        postRedraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        drawThread.setRunning(false);
        // The surface goes once this returns, so the draw thread must be done with it first.
        try {
            drawThread.join();
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        if (speedTestTask != null) {
            speedTestTask.setRunning(false);
        }
    }
}
