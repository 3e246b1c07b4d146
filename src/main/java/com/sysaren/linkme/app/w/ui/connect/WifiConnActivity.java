/*
 * Shows a full-screen progress page while a smart Wi-Fi connection runs, and leaves the page when
 * the attempt ends. startConnectFlow creates a WifiConnectCallback and starts a
 * SmartConnectHelper, in automatic or retry mode according to the intent's connect type. It also
 * starts the loading view, a timed progress bar and four step icons. The helper's onEvent calls
 * drive updateStepIcons and the bottom row. onConnected and onConnectFailed set connectState, wait
 * for the loading view to play its result, then open the success page or the Wi-Fi list fail page.
 * connectState is shared with the progress animators, whose end listeners read it to choose
 * between looping, filling to 100 or stopping; onDestroy sets it to 3 and cancels the connection,
 * the net-detect callback and every tracked animator.
 */
package com.sysaren.linkme.app.w.ui.connect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.ConnectController;
import com.sysaren.linkme.app.wifi.connect.ConnectListener;
import com.sysaren.linkme.app.wifi.connect.PageRouter;
import com.sysaren.linkme.app.wifi.connect.SmartConnectHelper;
import com.sysaren.linkme.app.core.push.NotificationHelper;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectLoadingView;
import com.sysaren.linkme.app.wifi.ui.wlist.WiFiListActivity;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.util.ArrayList;
import java.util.List;

public class WifiConnActivity extends BasicActivity {
    /** 上下文 */
    private Context context;

    /** WIFI连接状态 3：初始/已销毁，2：连接中，1：失败，0：成功 */
    private int connectState = 3;

    /** 目标ssid */
    private String ssid;

    /** 连接类型 */
    private int connectType;

    /** 标记连接的来源 0：普通连接，1：从失败列表页的连接 */
    private int connectFrom = 0;

    /** 返回 */
    private ImageButton backButton;

    /** 展示提示文字* */
    private TextView tipText;

    /** 加载动画控件 */
    private ConnectLoadingView loadingView;

    /**
     * Primary progress follows the 16-second timer from startProgressAnimation; secondary progress
     * shows the short bursts from animateProgress.
     */
    private ProgressBar progressBar;

    /** 连接回调 */
    private WifiConnectCallback connectCallback;

    /** 连接方法调用 */
    private ConnectController connectTask;

    /** 创建一个网络检测回调 */
    private NetDetectCallback netDetectCallback;

    /**
     * Four rows of the bottom area that slide and fade together in showBottomItems and
     * hideBottomItems.
     */
    private LinearLayout bottomItem1;
    private LinearLayout bottomItem2;
    private LinearLayout bottomItem3;
    private LinearLayout bottomItem4;

    /**
     * Step icons in step order 0 to 3: safeIcon, certificateIcon, routerIcon, ivId;
     * updateStepIcons maps step numbers onto this order.
     */
    private ImageView safeIcon;
    private ImageView certificateIcon;
    private ImageView routerIcon;
    private ImageView ivId;
    /**
     * Loaded once in startConnectFlow and reused by every waiting icon, so it must exist before
     * updateStepIcons or a callback starts it.
     */
    private RotateAnimation rotateAnimation;

    /**
     * Last status passed to onConnectFailed; finishWithFailure turns it into text through
     * toFailPage and getFailReason.
     */
    private int failCode;

    /**
     * Each animator started here is added once and never removed, so cancelAnimators in onDestroy
     * reaches all of them, whether finished or not.
     */
    private List<Animator> runningAnimators = new ArrayList<>();

    // 记录上一次的进度值
    private int lastProgress = 0;
    // 次级进度动画时长，每次递增
    private int animDuration = 200;

    // 标记是否已经完成时间动画
    private boolean timeoutReached = false;

    // 是否第一次进入步骤0
    private boolean firstStep = true;

    @Override protected void enterAnim() {
        overridePendingTransition(2131034134, 2131034138);
    }

    @Override protected void exitAnim() {
        overridePendingTransition(2131034138, 2131034135);
    }

    /**
     * startConnectFlow reads connectType and the bound views, so both must already be set when it
     * runs; with connectType still 0 no connection task would start.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_conn);
        context = this;
        // Switched off for the life of this page and switched back on in onDestroy.
        CmsConfig.setEnabled(false);
        NotificationHelper.cancelNotification(context);
        startConnectFlow();
    }

    /**
     * Teardown order matters: connectState becomes 3 before cancelAnimators runs, and
     * cancelAnimators strips listeners before cancelling, so no end listener can restart the
     * progress loop or fill the bar after destroy.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        // 释放资源
        this.cancelConnect();
        this.unregisterNetDetect();

        // Drops pending posts, including the delayed showBottomItems that onEvent schedules.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        CmsConfig.setEnabled(true);
        connectState = 3;
        loadingView.stop();
        cancelAnimators();
        // 恢复检测
        ILibBisWifiContract.Factory.getSingleInstance().refreshDetectNet(true);
    }

    /**
     * Binds the views that every later method uses without null checks, then plays the bottom row
     * entrance.
     */
    @Override protected void initComp() {
        this.navigationBar.hidden();
        backButton = (ImageButton) findViewById(R.id.btn_title_back);
        tipText = (TextView) findViewById(R.id.tv_connect_wifi_tip);
        loadingView = (ConnectLoadingView) findViewById(R.id.connect_loading_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_circular);

        bottomItem1 = findViewById(R.id.bottom_item_1);
        bottomItem2 = findViewById(R.id.bottom_item_2);
        bottomItem3 = findViewById(R.id.bottom_item_3);
        bottomItem4 = findViewById(R.id.bottom_item_4);

        safeIcon = findViewById(R.id.iv_safe);
        certificateIcon = findViewById(R.id.iv_certificate);
        routerIcon = findViewById(R.id.iv_router);
        ivId = (ImageView) findViewById(R.id.iv_id);

        showBottomItems();
    }

    /**
     * connect_type defaults to 1 (automatic) when missing, and connect_from defaults to 0. Type 0
     * shows the SSID at once; any other type shows a generic waiting text until onEvent reports
     * step 0.
     */
    @Override protected void initData() {
        ssid = getIntent().getStringExtra("connect_ssid");
        connectType = getIntent().getIntExtra("connect_type", 1);
        connectFrom = getIntent().getIntExtra("connect_from", 0);
        Lg.d("wf_WifiConnActivity wifi connect status ssid: "+ssid+" type: "+connectType+" from: "+connectFrom);
        if (connectType != 0) {
            tipText.setText("正在确定连接顺序");
        } else {
            tipText.setText("正在连接" + ssid);
        }
        tipText.setVisibility(View.VISIBLE);
    }

    /**
     * The detect callback is created once and reused, so removeNetDetectCallback in onDestroy
     * removes the same instance that was added here.
     */
    @Override protected void initListener() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                finish();
            }
        });

        // 只创建一次
        if (netDetectCallback == null) {
            netDetectCallback = new NetDetectCallback() {
                @Override public void onNetDetectChange(NetInfo netInfo) {
                    onNetStateChanged(netInfo);
                }
            };
        }
        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(netDetectCallback);
    }

    /**
     * Does not call super, so the back key only shows a toast; the page closes through the title
     * back button, a finished attempt, or Wi-Fi being disabled.
     */
    @Override public void onBackPressed() {
        ToastUtil.toastWithIcon(context, context.getString(R.string.wifi_connect_back_press_tip),
                1560412178);
    }

    /**
     * 拉起连接
     *
     * @param connectListener 回调
     */
    private void startConnect(ConnectListener connectListener) {
        // connectTask keeps the helper so cancelConnect can stop it; the third connectSmart
        // argument, false here, is the only difference from startConnectRetry.
        SmartConnectHelper task = new SmartConnectHelper(connectListener);
        this.connectTask = task;
        task.connectSmart(context, false, false,
                CmsConfig.getSmartConnectTimeout(), -1);
    }

    /**
     * 连接回调
     */
    private class WifiConnectCallback implements ConnectListener {

        /**
         * Last step reported by onEvent, or 0 if none came; onConnectFailed marks this step's icon
         * as failed.
         */
        private int stepIndex;
        @Override public void onConnectStart() {
            Lg.d("wf_WifiConnActivity onWifiConnectStart");
        }

        /**
         * The icons and tip change only after the loading view finishes its failure display;
         * finishWithFailure then leaves the page.
         */
        @Override public void onConnectFailed(int status) {
            Lg.d("wf_WifiConnActivity onWifiConnectFail code:" + status);
            connectState = 1;
            loadingView.showFailure(new ConnectLoadingView.OnFinishListener() {
                @Override public void onFinish() {
                    updateStepIcons(stepIndex, 2);
                    setTipText("连接失败");
                    finishWithFailure();
                }
            });
            failCode = status;
        }

        /**
         * 连接的最终结果
         *
         * @param ssid 连接成功的ssid
         */
        @Override public void onConnected(String ssid) {
            Lg.d("wf_WifiConnActivity onWifiConnectSuccess ssid:" + ssid);
            connectState = 0;
            // Success ticks all four icons through step 3 with state 1, whatever step was last
            // reported.
            loadingView.showSuccess(new ConnectLoadingView.OnFinishListener() {
                @Override public void onFinish() {
                    updateStepIcons(3, 1);
                    setTipText("连接成功");
                    finishWithSuccess();
                }
            });
        }

        /**
         * 连接的过程事件
         *
         * @param ssid   当前连接的ssid
         * @param step   当前步骤 0-3，对应底部四个图标
         * @param status 状态 0:进行中;1:已通过;2:未通过
         */
        @Override public void onEvent(final String ssid, int step, int status) {
            Lg.d("wf_WifiConnActivity onWifiConnectProgress:: ssid:" + ssid + " step:" + step + " status:" + status);
            this.stepIndex = step;
            // Status 0 at step 0 means an attempt at ssid begins. The first one only resets the
            // icons. A later one hides the row, resets the icons, and shows the row again 250 ms
            // later, so the row replays its entrance for each attempt.
            if (step == 0 && status == 0) {
                tipText.setText("正在连接" + ssid);
                if (firstStep) {
                    firstStep = false;
                    resetIcons();
                } else {
                    hideBottomItems();
                    resetIcons();
                    handler.postDelayed(new Runnable() {
                        @Override public void run() {
                            showBottomItems();
                        }
                    }, 250);
                }
            } else {
                // Every other step and status pair goes to updateStepIcons; for example, step 1
                // with status 1 ticks icons 0 and 1 and spins routerIcon.
                updateStepIcons(step, status);
            }
        }
    }

    /**
     * 开始连接Wi-Fi流程
     */
    private void startConnectFlow() {
        connectCallback = new WifiConnectCallback();
        // Types other than 1 and 2 start no helper, yet the state, spinner, progress and icons
        // below still start as if a connection were running.
        if (connectType == 1) {
            // 开始自动连接
            startConnect(connectCallback);
        } else if (connectType == 2) {
            // 重试连接
            startConnectRetry(connectCallback);
        }
        // The progress animators' end listeners keep looping only while this stays 2.
        connectState = 2;
        rotateAnimation = (RotateAnimation) AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.rotate_one);
        rotateAnimation.setInterpolator(new LinearInterpolator());

        loadingView.start();
        startProgressAnimation();
        resetIcons();
    }

    /**
     * Each step owns one icon: state 0 spins it, state 1 ticks it and spins the next icon, and
     * state 2 marks it as an error. Steps above 0 also force the earlier icons to ok. Steps
     * outside 0 to 3 and unknown states change nothing.
     */
    private void updateStepIcons(int step, int state) {
        if (step == 0) {
            if (state == 1) {
                safeIcon.clearAnimation();
                safeIcon.setImageResource(R.drawable.icon_ok);
                certificateIcon.setImageResource(R.drawable.icon_wait);
                certificateIcon.startAnimation(rotateAnimation);
            } else if (state == 2) {
                safeIcon.clearAnimation();
                safeIcon.setImageResource(R.drawable.icon_error);
            } else if (state == 0) {
                safeIcon.setImageResource(R.drawable.icon_wait);
                safeIcon.startAnimation(rotateAnimation);
            }
        } else if (step == 1) {
            safeIcon.clearAnimation();
            safeIcon.setImageResource(R.drawable.icon_ok);
            if (state == 1) {
                certificateIcon.clearAnimation();
                certificateIcon.setImageResource(R.drawable.icon_ok);
                routerIcon.setImageResource(R.drawable.icon_wait);
                routerIcon.startAnimation(rotateAnimation);
            } else if (state == 2) {
                certificateIcon.clearAnimation();
                certificateIcon.setImageResource(R.drawable.icon_error);
            } else if (state == 0) {
                certificateIcon.setImageResource(R.drawable.icon_wait);
                certificateIcon.startAnimation(rotateAnimation);
            }
        } else if (step == 2) {
            safeIcon.clearAnimation();
            safeIcon.setImageResource(R.drawable.icon_ok);
            certificateIcon.clearAnimation();
            certificateIcon.setImageResource(R.drawable.icon_ok);
            if (state == 1) {
                routerIcon.clearAnimation();
                routerIcon.setImageResource(R.drawable.icon_ok);
                ivId.setImageResource(R.drawable.icon_wait);
                ivId.startAnimation(rotateAnimation);
            } else if (state == 2) {
                routerIcon.clearAnimation();
                routerIcon.setImageResource(R.drawable.icon_error);
            } else if (state == 0) {
                routerIcon.setImageResource(R.drawable.icon_wait);
                routerIcon.startAnimation(rotateAnimation);
            }
        } else if (step == 3) {
            safeIcon.clearAnimation();
            safeIcon.setImageResource(R.drawable.icon_ok);
            certificateIcon.clearAnimation();
            certificateIcon.setImageResource(R.drawable.icon_ok);
            routerIcon.clearAnimation();
            routerIcon.setImageResource(R.drawable.icon_ok);
            // Step 3 has no next icon, so state 1 only ticks ivId.
            if (state == 1) {
                ivId.clearAnimation();
                ivId.setImageResource(R.drawable.icon_ok);
            } else if (state == 2) {
                ivId.clearAnimation();
                ivId.setImageResource(R.drawable.icon_error);
            } else if (state == 0) {
                ivId.setImageResource(R.drawable.icon_wait);
                ivId.startAnimation(rotateAnimation);
            }
        }
    }

    /**
     * 重试连接
     *
     * @param connectListener 连接回调
     */
    private void startConnectRetry(ConnectListener connectListener) {
        SmartConnectHelper task = new SmartConnectHelper(connectListener);
        this.connectTask = task;

        // Same as startConnect except that the third connectSmart argument is true.
        task.connectSmart(context, false, true,
                CmsConfig.getSmartConnectTimeout(), -1);
    }

    private void resetIcons() {
        // Stops every spin first so no icon keeps rotating under its idle image.
        safeIcon.clearAnimation();
        certificateIcon.clearAnimation();
        routerIcon.clearAnimation();
        ivId.clearAnimation();

        safeIcon.setImageResource(R.drawable.icon_conn_wait);
        certificateIcon.setImageResource(R.drawable.icon_conn_wait);
        routerIcon.setImageResource(R.drawable.icon_conn_wait);
        ivId.setImageResource(R.drawable.icon_conn_wait);
    }

    private void cancelConnect() {
        // Setting connectTask to null makes repeated calls do nothing.
        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }

    /**
     * finish() only schedules the close, so the page open and the three bus events below still run
     * in this call.
     */
    private void finishWithSuccess() {
        // 返回成功结果
        setResult(RESULT_OK);
        // 结束页面
        finish();
        PageRouter.openPage(context, "",
                "paxklinkme://open?page=service&jmpsrc=2");
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(74, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(43, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(62, null));
    }

    private void finishWithFailure() {
        // A page opened from the failure list closes on failure, back to that list, instead of
        // opening the fail page again.
        if (connectFrom == 1) {
            Lg.d("wf_WifiConnActivity 失败列表页进入，失败，仍回到失败页");
            finish();
        } else {
            // 其他进来失败的情况，回到wifi列表页
            toFailPage(failCode);
            // 结束页面
            finish();
        }
    }

    private void showBottomItems() {
        // Each item rises from below to its resting place while fading in over 700 ms, with a 100
        // ms stagger: item 1 starts 180 dp down with no delay, item 4 starts 45 dp down after 300
        // ms.
        animateItem(bottomItem1, dpToPx(180), 0, 0, 1, 0);
        animateItem(bottomItem2, dpToPx(135), 0, 0, 1, 100);
        animateItem(bottomItem3, dpToPx(90), 0, 0, 1, 200);
        animateItem(bottomItem4, dpToPx(45), 0, 0, 1, 300);
    }

    private void hideBottomItems() {
        // Each item moves up by 45 to 180 dp and fades out, with durations from 200 to 800 ms and
        // the same 100 ms stagger, so item 4 ends last at 1100 ms.
        animateBottomItem(bottomItem1, -dpToPx(45), 1, 0, 200, 0);
        animateBottomItem(bottomItem2, -dpToPx(90), 1, 0, 400, 100);
        animateBottomItem(bottomItem3, -dpToPx(135), 1, 0, 600, 200);
        animateBottomItem(bottomItem4, -dpToPx(180), 1, 0, 800, 300);
    }

    /**
     * removeAllListeners comes before cancel because cancel fires onAnimationEnd, which would
     * otherwise run the progress end listeners.
     */
    private void cancelAnimators() {
        if (runningAnimators != null) {
            for (Animator anim : runningAnimators) {
                if (anim != null) {
                    anim.removeAllListeners();
                    anim.cancel();
                }
            }
        }
    }

    /**
     * Falls back to density 1 when no Application is available. Example: density 3 and 45 dp give
     * 135.5; the 0.5 is added, but the result stays a float.
     */
    private float dpToPx(double dp) {
        float density = 1;
        Application app = getApplication();
        if (app != null) {
            density = app.getResources().getDisplayMetrics().density;
        }
        return (float) (density * dp + 0.5);
    }

    /**
     * Every progress animator counts up from 0, so a new one sets the bar back to 0 before it
     * climbs.
     */
    private ValueAnimator createProgressAnimator(int endProgress, long duration) {
        ValueAnimator animator = ValueAnimator.ofInt(0, endProgress);
        animator.setDuration(duration);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    /**
     * Drives secondary progress only. On end, success fills both bars to 100. If the 16 s timer
     * has ended and the attempt is still running, another 0 to 90 sweep of 800 ms starts after 200
     * ms, looping until connectState leaves 2. Failure or destroy (1 or 3) ends the chain.
     */
    private void animateProgress(int endProgress, long duration, long delay) {
        ValueAnimator animator = createProgressAnimator(endProgress, duration);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                int currentProgress = (int) animation.getAnimatedValue();
                progressBar.setSecondaryProgress(currentProgress);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // 未失败且页面未销毁
                if (connectState != 3
                        && connectState != 1) {
                    // 连接成功，进度直接到满
                    if (connectState == 0) {
                        progressBar.setProgress(100);
                        progressBar.setSecondaryProgress(100);
                    } else if (timeoutReached) {
                        // 重新进一次计时
                        animateProgress(90, 800, 200);
                    }
                }

            }
        });
        animator.start();
        this.trackAnimator(animator);
    }

    private void startProgressAnimation() {
        // Primary progress climbs from 0 to 90 over 16 s. Each time the value first lands on 10,
        // 20 and so on up to 80, a secondary burst to that value plus 8 starts, and each burst
        // lasts 100 ms longer than the last: 10 to 18 in 200 ms, 20 to 28 in 300 ms, up to 80 to
        // 88 in 900 ms.
        ValueAnimator animator = createProgressAnimator(90, 16000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override public void onAnimationUpdate(ValueAnimator animation) {
                int currentProgress = (int) animation.getAnimatedValue();

                // lastProgress filters repeated values, so each multiple of 10 starts at most one
                // burst; a multiple skipped between frames starts none.
                if (currentProgress > lastProgress) {
                    progressBar.setProgress(currentProgress);

                    if (currentProgress < 90 && currentProgress % 10 == 0) {
                        animateProgress(currentProgress + 8, animDuration, 0);
                        animDuration = animDuration + 100;
                    }

                    lastProgress = currentProgress;
                }

            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // Once the 16 s timer ends, timeoutReached lets animateProgress keep looping while the
            // attempt runs.
            @Override public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                timeoutReached = true;
                animateProgress(90, 800, 0);
            }
        });
        animator.start();
        this.trackAnimator(animator);
    }

    private void trackAnimator(Animator animator) {
        // The contains check keeps one entry per animator; the list only grows.
        if (runningAnimators != null && animator != null) {
            if (!runningAnimators.contains(animator)) {
                runningAnimators.add(animator);
            }
        }
    }

    /**
     * 底部动画
     *
     * @param target     底部动画
     * @param endY       Y方向位移目标值
     * @param startAlpha 开始透明度
     * @param endAlpha   结束透明度
     * @param duration   动画时间
     * @param delay      延迟
     */
    private void animateBottomItem(View target, float endY, float startAlpha, float endAlpha, long duration,
                                  long delay) {
        // With a single value, translationY animates from the view's current translation to
        // endY.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("translationY", endY),
                PropertyValuesHolder.ofFloat("alpha", startAlpha, endAlpha))
                .setDuration(duration);

        animator.setStartDelay(delay);
        animator.start();
        trackAnimator(animator);
    }

    /**
     * Unlike animateBottomItem, both translation ends are given and the duration is fixed at 700
     * ms, so each item starts from a set offset even if an earlier hide left it elsewhere.
     */
    public void animateItem(View target, float startY, float endY, float startAlpha, float endAlpha, long delay) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(target,
                PropertyValuesHolder.ofFloat("translationY", startY, endY),
                PropertyValuesHolder.ofFloat("alpha", startAlpha, endAlpha))
                .setDuration(700);
        animator.setStartDelay(delay);
        animator.start();
        trackAnimator(animator);
    }

    /**
     * Only Disabled acts: it closes the page through runOnUiThread. Enabled only logs, and other
     * states are ignored.
     */
    private void onNetStateChanged(NetInfo netInfo) {
        if (netInfo.netState == NetState.Enabled) {
            Lg.d("wf_WifiConnActivity detect change wifi enabled");
        } else if (netInfo.netState == NetState.Disabled) {
            Lg.d("wf_WifiConnActivity detect change wifi disabled");
            runOnUiThread(new Runnable() {
                @Override public void run() {
                    finish();
                }
            });
        }
    }

    /**
     * 移除网络检测回调
     */
    private void unregisterNetDetect() {
        // Removes the same instance that initListener added.
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(this.netDetectCallback);
    }

    private void setTipText(String tips){
        tipText.setText(tips);
    }

    private void toFailPage(int code) {
        // Opens the Wi-Fi list in mode 2 with a readable reason; the caller finishes this page
        // afterwards.
        Intent intent = new Intent(this, WiFiListActivity.class);
        intent.putExtra("go_wifif_list_type", 2);
        intent.putExtra("fail_reason", getFailReason(code));
        startActivity(intent);
    }

    /**
     * 根据ErrorCode拿到连接失败的错误
     */
    private String getFailReason(int code) {
        // Codes 1 to 5 pick specific messages, 6 returns an empty reason without a lookup, and any
        // other code, including 0, uses the default message.
        int id = R.string.wifi_connect_error_default;
        if (code == 1) {
            id = R.string.wifi_connect_error_key;
        } else if (code == 2) {
            id = R.string.wifi_connect_error_link;
        } else if (code == 3) {
            id = R.string.wifi_connect_error_login;
        } else if (code == 4) {
            id = R.string.wifi_connect_error_timeout;
        } else if (code == 5) {
            id = R.string.wifi_switch_closed;
        } else if (code == 6) {
            return "";
        }
        return context.getString(id);
    }
}
