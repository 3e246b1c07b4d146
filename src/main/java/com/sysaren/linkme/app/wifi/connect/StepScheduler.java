/*
 * Moves a step counter forward one step at a time on a Handler and calls StepListener.onStep for
 * each step reached. The delay before entering a step is looked up in the delays map; a step with
 * no entry halts the automatic advance until next or requestStep asks for more. requestStep moves
 * toward a higher step by walking every intermediate step and passes its data only to the
 * requested step. Each call that posts a move first clears the handler queue, so at most one move
 * is pending.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class StepScheduler {
    public static interface StepListener {
        public void onStep(int step, Object data);
    }

    /**
     * The no-argument Handler binds to the creating thread's Looper, so the scheduler must be
     * built on a Looper thread and onStep runs there. what 1 advances without data, and what 2
     * carries data toward a target.
     */
    private static class StepHandler extends Handler {
        private WeakReference<StepScheduler> ownerRef;

        StepHandler(WeakReference<StepScheduler> ownerRef) {
            super();
            this.ownerRef = ownerRef;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef != null) {
                StepScheduler owner = ownerRef.get();
                if (owner != null) {
                    if (msg.what == 1) {
                        owner.advanceTo(msg.arg1);
                    } else if (msg.what == 2) {
                        owner.advanceToWithData(msg.arg1, msg.obj);
                    }
                }
            }
        }
    }

    private StepListener listener;
    /**
     * Delay in milliseconds before moving into a step, keyed by that step's number.
     */
    private Map<Integer, Integer> delays;
    /**
     * The last step reported to the listener; after start, nextStep always equals step + 1.
     */
    private int step;
    private int nextStep;
    private StepHandler handler;

    @SuppressLint("UseSparseArrays")
    public StepScheduler(StepListener listener) {
        this.listener = listener;
        this.delays = new HashMap<>();

        this.handler = new StepHandler(new WeakReference<>(this));
    }

    /**
     * Does nothing when the step has no delay entry, leaving the queue as it is.
     */
    private void scheduleStep(int nextStep) {
        if (delays != null && delays.containsKey(nextStep)) {
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(1, nextStep, 0), delays.get(nextStep));
        }
    }

    /**
     * Falls back to a 500 ms pause when the next step has no entry, so a requested jump keeps
     * moving even with an empty map. The message carries the final target rather than nextStep.
     */
    private void scheduleStepWithData(int nextStep, int step, Object data) {
        if (delays != null && delays.containsKey(nextStep)) {
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(2, step, 0, data), delays.get(nextStep));
        } else {
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(2, step, 0, data), 500);
        }
    }

    /**
     * Moves by exactly one step only. A stale or skipping target is ignored; for example, at step
     * 2 a target of 2 or 4 does nothing.
     */
    private void advanceTo(int targetStep) {
        if (this.step < targetStep) {
            if (this.step + 1 == targetStep) {
                this.step = this.step + 1;
                this.nextStep = this.step + 1;

                if (listener != null) listener.onStep(this.step, null);

                this.scheduleStep(this.nextStep);
            }
        }
    }

    /**
     * For example, requestStep(4, d) from step 1 reports step 2 with null at once. It reports 3
     * with null after step 3's delay or 500 ms, then 4 with d after step 4's delay or 500 ms.
     */
    private void advanceToWithData(int targetStep, Object data) {
        if (this.step < targetStep) {
            if (this.step + 1 == targetStep) {
                this.step = this.step + 1;
                this.nextStep = this.step + 1;

                if (listener != null) listener.onStep(this.step, data);

                this.scheduleStep(this.nextStep);
            } else {
                // intermediate steps are passed without data until the requested one is reached
                this.step = this.step + 1;
                this.nextStep = this.step + 1;

                if (listener != null) listener.onStep(this.step, null);

                this.scheduleStepWithData(this.nextStep, targetStep, data);
            }
        }
    }

    /**
     * Resets to step 0 without reporting it. Step 1 follows only if delays has an entry for it.
     */
    public void start() {
        this.step = 0;
        this.nextStep = 1;

        scheduleStep(this.nextStep);
    }

    /**
     * Replaces any pending move with an immediate one. onStep still runs later from the queue, not
     * inside this call, and a target at or below the current step is ignored.
     */
    public void requestStep(int requestStep, Object data) {
        if (this.step < requestStep) {
            handler.removeCallbacksAndMessages(null);
            handler.sendMessageDelayed(handler.obtainMessage(2, requestStep, 0, data), 0);
        }
    }

    /**
     * Uses step + 1 as of now, so two calls before the handler runs request the same step and the
     * second replaces the first's data.
     */
    public void next(Object data) {
        requestStep(this.step + 1, data);
    }

    /**
     * Drops pending moves but keeps step, so requestStep or next can carry on from it.
     */
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }
}
