/*
 * Plays an animated connection check. Two rings turn in opposite directions, four corner icons fly
 * out and fade, a wave view runs under a mask that pulses, and three wifi arcs light up in turn
 * before the arc group flips twice. start() launches all four sequences together. Each sequence is
 * a chain of property animators whose end callbacks start the next step, and every animator made
 * is kept in one shared list so stop() can strip their listeners and cancel them together. The end
 * of the wifi chain reads the shared state: while a run is active it posts restartRunnable to
 * replay the cycle, and after showSuccess or showFailure it swaps in the result icon and calls the
 * OnFinishListener, so a result only ever appears at a cycle boundary.
 */
package com.sysaren.linkme.app.w.ui.widget.connect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.ui.widget.luck.WaveView;

import java.util.ArrayList;
import java.util.List;

public class ConnectLoadingView extends RelativeLayout {

    /**
     * Set by showSuccess or showFailure and called when the wifi cycle ends in that state; a null
     * listener is checked for and simply skipped.
     */
    private OnFinishListener listener;
    /**
     * State codes read at the end of each wifi cycle: STATE_SUCCESS and STATE_FAILED show a
     * result, DOING replays the cycle, and STATE_NORMAL takes the cancel path.
     */
    private final int STATE_SUCCESS = 0x0;
    private final int STATE_FAILED = 0x1;
    private final int DOING = 0x2;
    private final int STATE_NORMAL = 0x3;
    /**
     * start() sets DOING, showSuccess and showFailure switch it while a cycle is running, and
     * stop() resets it to STATE_NORMAL.
     */
    private int state = STATE_NORMAL;
    private Context context;
    private WaveView waveView;
    private ImageView outerRing, innerRing, leftTopIcon, rightTopIcon, rightBottomIcon, leftBottomIcon, wifiIcon1, wifiIcon2, wifiIcon3, resultIcon, waveMask;
    private LinearLayout wifiLayout;
    /**
     * Guards start() against starting a second run on top of the first.
     */
    private boolean started = false;
    private ValueAnimator progressAnimator;
    private AnimatorListenerAdapter progressListener;
    /**
     * The helpers and setupProgressAnimator all add to this list, so cancelAnimations can reach
     * animators that were started deep inside nested callbacks.
     */
    private List<Animator> animators = new ArrayList<>();
    /**
     * Replays one cycle without calling stop(), so the visibility of the arcs and the result icon,
     * and the state, are left as they are. It is posted 300 ms after a cycle ends in DOING and is
     * removed by stop().
     */
    private Runnable restartRunnable = new Runnable() {
        @Override
        public void run() {
            startProgressAnimator();
            startRotation();
            startWifiAnimation();
            startFlyingIcons();
        }
    };

    public ConnectLoadingView(Context context) {
        this(context, null);
    }

    public ConnectLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // context must be stored before initViews and dp2px use it. initViews must also run before
        // setupProgressAnimator, which calls waveView.
        this.context = context;
        initViews();
        setupProgressAnimator();
    }

    private float dp2px(double dp) {
        // Falls back to a density of 1 when there is no context. The 0.5 is added but the result
        // stays a float, so 40 dp at density 2.0 gives 80.5 px and 37 dp at 3.0 gives 111.5 px.
        float density = (context != null) ? context.getResources().getDisplayMetrics().density : 1;
        return (float) (dp * density + 0.5);
    }

    private void addAnimator(Animator animator) {
        // Null animators and ones already in the list are skipped, so each one appears at most
        // once and is cancelled at most once per cancelAnimations pass.
        if (animators != null && animator != null && !animators.contains(animator)) {
            animators.add(animator);
        }
    }

    private void animateTranslateScale(View v, float x, float y, float from, float to, long duration) {
        // translationX and translationY get a single target, so each animates from the view's
        // current translation. The icon chains call this with 0,0 to bring an icon home, while
        // scale runs explicitly from 'from' to 'to'.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("translationX", x),
                PropertyValuesHolder.ofFloat("translationY", y),
                PropertyValuesHolder.ofFloat("scaleX", from, to),
                PropertyValuesHolder.ofFloat("scaleY", from, to)
        ).setDuration(duration);
        animator.start();
        addAnimator(animator);
    }

    private void animateTranslateScaleFade(View v, float x, float y, float from, float to, long duration, long startDelay, AnimatorListenerAdapter listener) {
        // Fades the view in from alpha 0 while it moves and scales, under an
        // AccelerateInterpolator. Each flying-icon chain opens with this, so an icon faded out in
        // the last cycle reappears here.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("translationX", x),
                PropertyValuesHolder.ofFloat("translationY", y),
                PropertyValuesHolder.ofFloat("scaleX", from, to),
                PropertyValuesHolder.ofFloat("scaleY", from, to),
                PropertyValuesHolder.ofFloat("alpha", 0f, 1f)
        ).setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.setStartDelay(startDelay);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.start();
        addAnimator(animator);
    }

    private void animateTranslateFadeInterpolated(View v, float x, float y, float from, float to, long duration, long startDelay, Interpolator interpolator, AnimatorListenerAdapter listener) {
        // Leaves scale alone and takes alpha from 'from' to 'to': passing 1,1 gives a pure move,
        // and 1,0 gives a move with a fade-out. A null interpolator keeps the animator's default.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("translationX", x),
                PropertyValuesHolder.ofFloat("translationY", y),
                PropertyValuesHolder.ofFloat("alpha", from, to)
        ).setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        if (interpolator != null) {
            animator.setInterpolator(interpolator);
        }
        animator.setStartDelay(startDelay);
        animator.start();
        addAnimator(animator);
    }

    /**
     * A LinearInterpolator keeps the speed constant; for example, 720 degrees in 1500 ms is two
     * turns at 480 degrees per second.
     */
    private void animateRotation(View v, float from, float to, long duration, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(v, "rotation", from, to)
                .setDuration(duration);
        animator.setInterpolator(new LinearInterpolator());
        animator.setStartDelay(delay);
        animator.start();
        addAnimator(animator);
    }

    /**
     * Both axes scale together. The wave-mask pulse and the wifi arcs use this.
     */
    private void animateScale(View v, float from, float to, long duration, long delay, AnimatorListenerAdapter listener) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(v,
                PropertyValuesHolder.ofFloat("scaleX", from, to),
                PropertyValuesHolder.ofFloat("scaleY", from, to)
        ).setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.setStartDelay(delay);
        animator.start();
        addAnimator(animator);
    }

    // Folding shrinks scaleX to 0 after the delay; unfolding grows it back to 1 at once
    private void animateScaleXFlip(View v, boolean isFolding, long duration, long delay, AnimatorListenerAdapter listener) {
        ObjectAnimator animator;
        if (isFolding) {
            animator = ObjectAnimator.ofFloat(v, "scaleX", 1f, 0f);
            animator.setStartDelay(delay);
        } else {
            animator = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
        }
        animator.setDuration(duration);
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
        addAnimator(animator);
    }

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot set to true, inflate returns this view itself, so root.findViewById
        // here and the plain findViewById for waveMask search the same children.
        View root = inflater.inflate(R.layout.connect_loading_view_layout, this, true);
        waveView = (WaveView) root.findViewById(R.id.wv_view);
        outerRing = (ImageView) root.findViewById(R.id.iv_outer);
        innerRing = (ImageView) root.findViewById(R.id.iv_inner);
        leftTopIcon = (ImageView) root.findViewById(R.id.iv_left_top);
        rightTopIcon = (ImageView) root.findViewById(R.id.iv_right_top);
        rightBottomIcon = (ImageView) root.findViewById(R.id.iv_right_bottom);
        leftBottomIcon = (ImageView) root.findViewById(R.id.iv_left_bottom);
        wifiLayout = (LinearLayout) root.findViewById(R.id.ll_wifi_view);
        wifiIcon1 = (ImageView) root.findViewById(R.id.iv_wifi_1);
        wifiIcon2 = (ImageView) root.findViewById(R.id.iv_wifi_2);
        wifiIcon3 = (ImageView) root.findViewById(R.id.iv_wifi_3);
        resultIcon = (ImageView) root.findViewById(R.id.iv_result);
        waveMask = (ImageView) findViewById(R.id.iv_wave_mask);
    }

    /**
     * Runs once from the constructor. The listener added here stays on progressAnimator for every
     * later cycle; cancelAnimations puts it back after taking it off.
     */
    private void setupProgressAnimator() {
        // After a 700 ms start delay the value runs for 500 ms, so from each start the end
        // callback fires at 1200 ms.
        waveView.setSpeed(400);
        progressAnimator = ValueAnimator.ofFloat(0f, 400f);
        progressAnimator.setDuration(500);
        progressAnimator.setStartDelay(700);

        progressAnimator.addListener(progressListener = new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // The mask grows to 1.3 over 300 ms after a 200 ms wait, then the waves stop, then
                // it shrinks back over 200 ms after a 100 ms wait: stopWaves comes at 1700 ms and
                // the mask is at rest at 2000 ms from start.
                animateScale(waveMask, 1f, 1.3f, 300, 200, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        waveView.stopWaves();
                        animateScale(waveMask, 1.3f, 1, 200, 100, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                    }
                });
            }

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The waves start with the animator and stop either in the mask pulse or in
                // stop().
                waveView.startWaves();
            }
        });

        // Listing it means stop() cancels it with its listener stripped, so a cancelled run never
        // starts the mask pulse.
        addAnimator(progressAnimator);
    }

    private void startProgressAnimator() {
        // cancel on a running animator fires its end listener, so the old run's mask pulse still
        // plays before the new run begins.
        if (progressAnimator.isRunning()) {
            progressAnimator.cancel();
        }
        progressAnimator.start();
    }

    private void startRotation() {
        // Both rings end on whole turns (720 and -720), so the next cycle can restart them from 0
        // with no visible jump.
        animateRotation(innerRing, 0, 720, 1500, 0);
        animateRotation(outerRing, 0, -720, 1500, 0);
    }

    private void startFlyingIcons() {
        // Each corner icon runs the same four-step chain, staggered by its first delay (400, 500,
        // 600 and 650 ms). It flies 40 dp out diagonally while fading in and scaling, steps back
        // to 37 dp in 50 ms, drifts out to 50 dp while fading out, then returns to 0 and its usual
        // scale in 100 ms. For this icon the steps end at 700, 850, 1550 and 1650 ms after start.
        animateTranslateScaleFade(leftTopIcon, -dp2px(40), -dp2px(40), 1, 1.5f, 300, 400, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateTranslateFadeInterpolated(leftTopIcon, -dp2px(37), -dp2px(37), 1, 1, 50, 100,
                        new AccelerateDecelerateInterpolator(), new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animateTranslateFadeInterpolated(leftTopIcon, -dp2px(50), -dp2px(50), 1, 0, 500, 200, null, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // Alpha stays at 0 here, so the icon returns home unseen
                                        // and shows again only when the next cycle's opening fade
                                        // runs alpha from 0.
                                        animateTranslateScale(leftTopIcon, 0, 0, 1.5f, 1, 100);
                                    }
                                });
                            }
                        });
            }
        });

        animateTranslateScaleFade(rightTopIcon, dp2px(40), -dp2px(40), 1, 1.5f, 300, 500, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateTranslateFadeInterpolated(rightTopIcon, dp2px(37), -dp2px(37), 1, 1, 50, 100,
                        new AccelerateDecelerateInterpolator(), new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animateTranslateFadeInterpolated(rightTopIcon, dp2px(50), -dp2px(50), 1, 0, 500, 100, null, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animateTranslateScale(rightTopIcon, 0, 0, 1.5f, 1, 100);
                                    }
                                });
                            }
                        });
            }
        });

        // This icon scales from 1 to 1, so it only moves and fades, and its return step likewise
        // keeps the scale at 1.
        animateTranslateScaleFade(rightBottomIcon, dp2px(40), dp2px(40), 1, 1, 300, 600, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateTranslateFadeInterpolated(rightBottomIcon, dp2px(37), dp2px(37), 1, 1, 50, 100,
                        new AccelerateDecelerateInterpolator(), new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animateTranslateFadeInterpolated(rightBottomIcon, dp2px(50), dp2px(50), 1, 0, 400, 100, null, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animateTranslateScale(rightBottomIcon, 0, 0, 1f, 1, 100);
                                    }
                                });
                            }
                        });
            }
        });

        // This icon scales to 1.2 rather than 1.5 and starts last; its return step undoes the 1.2.
        animateTranslateScaleFade(leftBottomIcon, -dp2px(40), dp2px(40), 1, 1.2f, 300, 650, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animateTranslateFadeInterpolated(leftBottomIcon, -dp2px(37), dp2px(37), 1, 1, 50, 100,
                        new AccelerateDecelerateInterpolator(), new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                animateTranslateFadeInterpolated(leftBottomIcon, -dp2px(50), dp2px(50), 1, 0, 400, 100, null, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        animateTranslateScale(leftBottomIcon, 0, 0, 1.2f, 1f, 100);
                                    }
                                });
                            }
                        });
            }
        });
    }

    private void startWifiAnimation() {
        // The arcs light one after another. Each scales up, switches to its yellow drawable at the
        // peak and settles back, while the next arc starts 50 ms later. The rises end at 450, 750
        // and 1050 ms after start, and the last settle ends at 1400 ms.
        animateScale(wifiIcon1, 1, 1.2f, 250, 200, new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                wifiIcon1.setImageResource(R.drawable.wifi_yellow_1);
                animateScale(wifiIcon1, 1.2f, 1f, 300, 50, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });

                animateScale(wifiIcon2, 1, 1.1f, 250, 50, new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        wifiIcon2.setImageResource(R.drawable.wifi_yellow_2);
                        animateScale(wifiIcon2, 1.1f, 1f, 300, 100, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });

                        animateScale(wifiIcon3, 1, 1.1f, 250, 50, new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                wifiIcon3.setImageResource(R.drawable.wifi_yellow_3);
                                animateScale(wifiIcon3, 1.1f, 1f, 300, 50, new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);
                                        // The arc group then folds and unfolds twice, 50 ms per
                                        // step with no delay, ending 200 ms later at 1600 ms.
                                        animateScaleXFlip(wifiLayout, true, 50, 0, new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                animateScaleXFlip(wifiLayout, false, 50, 0, new AnimatorListenerAdapter() {
                                                    @Override
                                                    public void onAnimationEnd(Animator animation) {
                                                        super.onAnimationEnd(animation);
                                                        animateScaleXFlip(wifiLayout, true, 50, 0, new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                super.onAnimationEnd(animation);
                                                                // The black drawables go in while scaleX is 0, so
                                                                // the swap happens while the arcs are flat and
                                                                // unseen.
                                                                wifiIcon1.setImageResource(R.drawable.wifi_black_1);
                                                                wifiIcon2.setImageResource(R.drawable.wifi_black_2);
                                                                wifiIcon3.setImageResource(R.drawable.wifi_black_3);
                                                                animateScaleXFlip(wifiLayout, false, 50, 0, new AnimatorListenerAdapter() {
                                                                    @Override
                                                                    public void onAnimationEnd(Animator animation) {
                                                                        super.onAnimationEnd(animation);
                                                                        // State is read only here. A result set while a
                                                                        // cycle runs shows when that cycle ends. If it
                                                                        // arrives during the 300 ms wait after a DOING end,
                                                                        // the restart already posted still runs and the
                                                                        // result shows one cycle later.
                                                                        if (state == STATE_SUCCESS) {
                                                                            wifiLayout.setVisibility(INVISIBLE);
                                                                            resultIcon.setImageResource(R.drawable.iv_center_success);
                                                                            resultIcon.setVisibility(VISIBLE);
                                                                            if (listener != null) {
                                                                                listener.onFinish();
                                                                            }
                                                                        } else if (state == STATE_FAILED) {
                                                                            wifiLayout.setVisibility(INVISIBLE);
                                                                            resultIcon.setImageResource(R.drawable.iv_center_failure);
                                                                            resultIcon.setVisibility(VISIBLE);
                                                                            if (listener != null) {
                                                                                listener.onFinish();
                                                                            }
                                                                        } else if (state == DOING) {
                                                                            // The wifi chain takes 1600 ms, so with this wait a
                                                                            // new cycle begins every 1900 ms.
                                                                            postDelayed(restartRunnable, 300);
                                                                        } else {
                                                                            // Reached with STATE_NORMAL.
                                                                            cancelAnimations();
                                                                        }
                                                                    }
                                                                });
                                                            }
                                                        });
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

    }

    private void cancelAnimations() {
        if (animators != null) {
            for (Animator animator : animators) {
                if (animator != null) {
                    // Listeners go before cancel because cancel fires onAnimationEnd, which would
                    // otherwise start the next chained step, the mask pulse or the state check.
                    // With no callbacks left, nothing adds to the list while it is being walked.
                    animator.removeAllListeners();
                    animator.cancel();
                }
            }
        }
        // Only progressListener comes back; the other animators are made fresh, with new
        // listeners, each cycle.
        progressAnimator.addListener(progressListener);
    }

    /**
     * Ignored while a run is active. showSuccess, showFailure and stop clear the flag so start()
     * works again: the cycle still running towards a result is stopped first, and a shown result
     * gives way to the wifi arcs.
     */
    public void start() {
        if (!started) {
            stop();
            resultIcon.setVisibility(INVISIBLE);
            wifiLayout.setVisibility(VISIBLE);
            started = true;
            // DOING must be set before the chains start, because the end of the wifi chain reads
            // it to decide whether to loop.
            state = DOING;
            startProgressAnimator();
            startRotation();
            startWifiAnimation();
            startFlyingIcons();
        }
    }

    /**
     * Only records the result and the listener. The animations keep going, and the success icon
     * appears when the current wifi cycle ends. A later call replaces the listener.
     */
    public void showSuccess(OnFinishListener listener) {
        this.listener = listener;
        state = STATE_SUCCESS;
        started = false;
    }

    /**
     * Views stay wherever the cancel leaves them, for example mid-rotation or mid-flight, until
     * the next start().
     */
    public void stop(){
        if(waveView != null) {
            waveView.stopWaves();
        }
        cancelAnimations();
        // Drops a restart posted before the stop, so a cycle that had already ended does not begin
        // again.
        removeCallbacks(restartRunnable);
        state = STATE_NORMAL;
        started =false;
    }

    /**
     * Same as showSuccess, but the failure icon appears when the cycle ends.
     */
    public void showFailure(OnFinishListener listener) {
        this.listener = listener;
        state = STATE_FAILED;
        started = false;
    }

    /**
     * Called right after the success or failure icon is shown.
     */
    public interface OnFinishListener {
        void onFinish();
    }

}
