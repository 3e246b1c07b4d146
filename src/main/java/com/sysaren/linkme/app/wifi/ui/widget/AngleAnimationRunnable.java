/*
 * Animates a value from 0 to the stored angle field on a NetSpeedTestView and passes each frame to
 * setCurrentDownloadAngle. That method, like getAnimDuration, treats the value as a speed and
 * converts it with toAngle. The duration comes from getAnimDuration, and the pace is linear.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

class AngleAnimationRunnable implements Runnable {
    NetSpeedTestView view;
    float angle;

    @Override
    public void run() {
        // run must be called on a thread with a Looper, such as the main thread, because
        // ValueAnimator.start needs one.
        int animTime = this.view.getAnimDuration(this.angle);
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, this.angle);
        animator.setDuration(animTime);
        animator.addUpdateListener( new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                Float angle = (Float) valueAnimator.getAnimatedValue();
                if (!AngleAnimationRunnable.this.view.animationFinished) {
                    AngleAnimationRunnable.this.view.setCurrentDownloadAngle(angle);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                AngleAnimationRunnable.this.view.animationFinished = true;
            }
        });
        animator.setInterpolator(new LinearInterpolator()); //匀速
        animator.start();
    }
}
