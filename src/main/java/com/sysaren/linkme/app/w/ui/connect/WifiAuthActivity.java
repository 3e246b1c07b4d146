/*
 * Shows a Wi-Fi authentication screen that connects to the SSID named in the starting Intent and
 * reports progress until the connection succeeds or fails. A WifiConnector's callbacks arrive in
 * WifiConnectListener, which sets the shared state field and updates the three step icons. When
 * the loading view finishes its success or failure display, the screen either opens the next page
 * and posts bus events, or opens the failure list. A timed progress bar runs alongside, and its
 * end listeners read state to decide whether to fill to 100, keep looping or stop. Losing Wi-Fi
 * closes the screen, and onDestroy cancels the connection, the network callback and every tracked
 * animator.
 */
package com.sysaren.linkme.app.w.ui.connect;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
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
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiConnector;
import com.sysaren.linkme.app.core.push.NotificationHelper;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectLoadingView;
import com.sysaren.linkme.app.wifi.ui.wlist.WiFiListActivity;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * wifi验证
 */
public class WifiAuthActivity extends BasicActivity {

    /**
     * Read by the progress animators' end listeners to choose between filling, looping or
     * stopping; set by the listener callbacks and reset to STATUS_INIT in onDestroy.
     */
    private int state = STATUS_INIT; // 当前连接状态

    private String ssid; // 连接的wifi
    /**
     * Only CONNECT_TYPE_EXIST makes startConnect begin a connection.
     */
    private int connectType;
    /**
     * CONNECT_FROM_FAIL_LIST makes a failure simply close this screen instead of opening the
     * failure list again.
     */
    private int connectFrom;
    /**
     * Stored by onConnectFailed and turned into text by failReasonText when the failure list
     * opens.
     */
    private int failCode;
    private Context context; // 上下文

    private NetDetectCallback netDetectCallback; // 网络变化回调
    /**
     * Held so cancelConnect can stop it; null when no connection was started or after cancelling.
     */
    private ConnectController connectTask;
    private WifiConnectListener callback;

    private ImageButton backButton;
    private ProgressBar progressBar;
    ConnectLoadingView loadingView;
    private TextView tipView;

    private ImageView safeIcon, certificateIcon, idIcon;

    private LinearLayout bottomItem1, bottomItem2, bottomItem4;
    /**
     * A single RotateAnimation instance shared by all three icons, loaded in startConnect.
     */
    private RotateAnimation spinAnimation;

    // 状态常量说明
    private static final int STATUS_SUCCESS = 0;   //成功
    private static final int STATUS_FAILURE = 1;   //失败
    private static final int STATUS_CONNECT = 2;   //连接中
    private static final int STATUS_INIT = 3;      //初始

    /**
     * Highest value the main animation has applied; frames at or below it are ignored, so the
     * primary bar never moves backwards.
     */
    private int lastProgress = 0;
    /**
     * Set when the 16 s main animation ends; from then on each secondary animation that ends while
     * still connecting starts another one.
     */
    private boolean progressTimedOut = false;


    // 进度动画相关变量
    private static final int STEP1_END = 90;
    /**
     * Duration of the next secondary burst, growing by 100 ms per burst, so bursts started at 10,
     * 20 and 30 last 200, 300 and 400 ms.
     */
    private int stepDuration = 200;
    /**
     * Every animator started here is collected so cancelAnimators can stop them all in onDestroy.
     */
    private List<Animator> animators = new ArrayList<>();


    /**
     * 创建进度动画
     */
    private ValueAnimator createProgressAnimator(int to, long duration) {
        // Always starts at 0, so each secondary burst redraws the secondary bar from empty up to
        // its target.
        ValueAnimator anim = ValueAnimator.ofInt(0, to);
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        return anim;
    }

    /**
     * 注销网络变化监听
     */
    private void unregisterNetCallback() {
        // Removal needs the same instance that initListener registered.
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(this.netDetectCallback);
    }

    /**
     * 打开失败列表
     */
    private void openFailList(int failCode) {
        Intent intent = new Intent(this, WiFiListActivity.class);
        intent.putExtra("go_wifif_list_type", WIFI_LIST_TYPE_FAILURE);
        // The failure list receives readable text, not the numeric code.
        intent.putExtra("fail_reason", failReasonText(failCode));
        this.startActivity(intent);
    }

    protected void enterAnim() {
        overridePendingTransition(2131034134, 2131034138);
    }

    protected void exitAnim() {
        overridePendingTransition(2131034138, 2131034135);
    }

    protected void initComp() {
        navigationBar.hidden();
        // These views must be found here before startConnect, updateStatusIcons or the entrance
        // animations use them.
        this.backButton = (ImageButton) this.findViewById(R.id.btn_title_back);
        this.tipView = (TextView) this.findViewById(R.id.tv_connect_wifi_tip);
        this.loadingView = (ConnectLoadingView) this.findViewById(R.id.connect_loading_view);
        this.progressBar = (ProgressBar) this.findViewById(R.id.connect_progress_bar);
        bottomItem1 = findViewById(R.id.bottom_item_1);
        bottomItem2 = findViewById(R.id.bottom_item_2);
        bottomItem4 = findViewById(R.id.bottom_item_4);
        safeIcon = findViewById(R.id.iv_safe);
        certificateIcon = findViewById(R.id.iv_certificate);
        idIcon = findViewById(R.id.iv_id);

        // 入场动画
        playEntranceAnimations();
    }

    // result: 0 进行中, 1 成功, 2 失败
    private void updateStatusIcons(int step, int result) {
        // Steps 0, 2 and 3 drive the safe, certificate and id icons in order. Result 1 marks the
        // step ok and starts the next icon spinning, and result 2 shows the error image. Any other
        // step, such as 1, changes nothing. Example: step 2 with result 1 sets safe and
        // certificate to ok and starts idIcon spinning.
        switch (step) {
            case 0:
                if (result == 1) {
                    safeIcon.clearAnimation();
                    safeIcon.setImageResource(R.drawable.icon_ok);
                    certificateIcon.setImageResource(R.drawable.icon_wait);
                    certificateIcon.startAnimation(spinAnimation);

                } else if (result == 2) {
                    safeIcon.clearAnimation();
                    safeIcon.setImageResource(R.drawable.icon_error);

                } else if (result == 0) {
                    safeIcon.setImageResource(R.drawable.icon_wait);
                    safeIcon.startAnimation(spinAnimation);
                }
                break;
            case 2:
                // Reaching step 2 implies step 0 passed, so the safe icon is forced to ok before
                // the certificate icon is updated.
                safeIcon.clearAnimation();
                safeIcon.setImageResource(R.drawable.icon_ok);
                if (result == 1) {
                    certificateIcon.clearAnimation();
                    certificateIcon.setImageResource(R.drawable.icon_ok);
                    idIcon.setImageResource(R.drawable.icon_wait);
                    idIcon.startAnimation(spinAnimation);
                } else if (result == 2) {
                    certificateIcon.clearAnimation();
                    certificateIcon.setImageResource(R.drawable.icon_error);
                } else if (result == 0) {
                    certificateIcon.setImageResource(R.drawable.icon_wait);
                    certificateIcon.startAnimation(spinAnimation);
                }
                break;
            case 3:
                // At step 3 both earlier icons are forced to ok, whatever their previous image.
                safeIcon.clearAnimation();
                safeIcon.setImageResource(R.drawable.icon_ok);
                certificateIcon.clearAnimation();
                certificateIcon.setImageResource(R.drawable.icon_ok);
                if (result == 1) {
                    idIcon.clearAnimation();
                    idIcon.setImageResource(R.drawable.icon_ok);
                } else if (result == 2) {
                    idIcon.clearAnimation();
                    idIcon.setImageResource(R.drawable.icon_error);

                } else if (result == 0) {
                    idIcon.setImageResource(R.drawable.icon_wait);
                    idIcon.startAnimation(spinAnimation);
                }
                break;
        }

    }

    /**
     * 动画效果
     */
    private void animateProgress(int targetPercent, long duration, long delay) {

        // Animates only the secondary progress; the primary progress belongs to
        // startProgressAnimation.
        final ValueAnimator anim = createProgressAnimator(targetPercent, duration);
        anim.setStartDelay(delay); // 设置延迟时间
        anim.addUpdateListener(valueAnimator -> {
            int animProgress = (int) valueAnimator.getAnimatedValue();
            progressBar.setSecondaryProgress(animProgress);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                super.onAnimationEnd(animator);
                // On success both bars fill to 100. While still connecting after the main
                // animation has ended, another 800 ms burst to 90 is queued 200 ms later, so the
                // secondary bar keeps pulsing until state leaves STATUS_CONNECT. Init or failure
                // ends the chain.
                if (state != STATUS_INIT && state != STATUS_FAILURE) {
                    if (state == STATUS_SUCCESS) {
                        progressBar.setProgress(100);
                        progressBar.setSecondaryProgress(100);
                    } else {
                        if (progressTimedOut) {
                            animateProgress(STEP1_END, 800, 200);
                        }
                    }
                }
            }
        });
        anim.start();
        trackAnimator(anim);

    }

    /**
     * 渐变动画收集
     */
    private void trackAnimator(Animator animator) {
        // Ignores null and animators already in the list, so each appears once.
        if (animators != null && animator != null && !animators.contains(animator)) {
            animators.add(animator);
        }
    }

    /**
     * 处理网络变化
     */
    private void handleNetChange(NetInfo netInfo) {
        // Only Disabled acts; Enabled is just logged and any other state is ignored.
        if (netInfo.netState == NetState.Enabled) {  //网络开启
            Lg.d("wf_WifiAuthActivity detect change wifi enabled");
        } else  if (netInfo.netState == NetState.Disabled) {  // 网络关闭
            Lg.d("wf_WifiAuthActivity detect change wifi disabled");
            // runOnUiThread makes finish run on the main thread, whichever thread delivered the
            // callback.
            this.runOnUiThread(new Runnable() { // 主线程执行

                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    protected void initData() {
        // Missing extras fall back to CONNECT_TYPE_UNEXIST and CONNECT_FROM_NONE, and the SSID may
        // then be null.
        this.ssid = this.getIntent().getStringExtra(INTENT_CONNECT_SSID);
        this.connectType = this.getIntent().getIntExtra(INTENT_CONNECT_TYPE, CONNECT_TYPE_UNEXIST);
        this.connectFrom = this.getIntent().getIntExtra(INTENT_CONNECT_FROM, CONNECT_FROM_NONE);
        Lg.d("wf_WifiAuthActivity wifi connect status ssid: " + this.ssid + " type: " + this.connectType + " from: " + this.connectFrom);
        // The tip names the SSID only for an existing connection type.
        tipView.setText(this.connectType == CONNECT_TYPE_EXIST ? "正在认证" + ssid : "正在确定连接顺序");
        tipView.setVisibility(View.VISIBLE);
    }

    protected void initListener() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title back button closes the screen, unlike the system back key, which only
                // shows a toast because onBackPressed does not call super.
                finish();
            }
        });

        // The callback is created once and reused, so the instance registered here is the one
        // unregisterNetCallback removes.
        if (this.netDetectCallback == null) {
            this.netDetectCallback = new NetDetectCallback() {

                public void onNetDetectChange(NetInfo netInfo) {
                    handleNetChange(netInfo); // 处理网络变化
                }
            };
        }
        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(this.netDetectCallback);
    }

    private void connectWifi(String ssid, ConnectListener listener) {
        // An SSID with no matching item cannot be connected: the user gets an error toast and the
        // screen closes.
        WItem wItem = WifiBridge.findItemBySsid(ssid);
        if (wItem != null) {
            WifiConnector connector = new WifiConnector(wItem, listener);
            // Kept so cancelConnect in onDestroy can stop this connector.
            this.connectTask = connector;
            connector.connect(-1);
        } else {
            ToastUtil.toastWithIcon(context, context.getString(R.string.wifi_connect_error_link), 1560412178);
            finish();
        }
    }

    // 失败原因文字
    private String failReasonText(int failCode) {

        // Unknown codes keep the default message; for example, failCode 4 maps to the timeout
        // string.
        int resId = R.string.wifi_connect_error_default;

        if (failCode == FAIL_KEY) {
            resId = R.string.wifi_connect_error_key;

        } else if (failCode == FAIL_TOKEN) {
            resId = R.string.wifi_connect_error_link;

        } else if (failCode == FAIL_AUTH) {
            resId = R.string.wifi_connect_error_login;

        } else if (failCode == FAIL_TIMEOUT) {
            resId = R.string.wifi_connect_error_timeout;

        } else if (failCode == FAIL_SWITCH) {
            resId = R.string.wifi_switch_closed;

        } else if (failCode == FAIL_PAGE) {
            // FAIL_PAGE yields empty text without any resource lookup.
            return "";
        }

        return this.context.getString(resId);
    }

    /**
     * 返回键
     */
    @Override
    public void onBackPressed() {
        // 提示不能主动退出
        ToastUtil.toastWithIcon(context, context.getString(R.string.wifi_connect_back_press_tip), 1560412178);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_wifi_auth);
        // Set before startConnect, because connectWifi's error toast and later callbacks use it.
        this.context = this;
        // Disabled for this screen's lifetime and re-enabled in onDestroy.
        CmsConfig.setEnabled(false);
        NotificationHelper.cancelNotification(this.context);
        // startConnect reads connectType and touches the views, so both must already be set up
        // when it runs.
        startConnect();

    }

    /**
     * 开始连接
     *
     */
    private void startConnect() {
        this.callback = new WifiConnectListener();
        // Only an existing connection type starts connectWifi; otherwise the animations run
        // without a connector.
        if (this.connectType == CONNECT_TYPE_EXIST) {
            connectWifi(this.ssid, this.callback);
        }

        // Must be STATUS_CONNECT before any progress animator ends, or their end listeners stop
        // instead of looping.
        this.state = STATUS_CONNECT;
        // The linear interpolator set below keeps the spin at a constant speed.
        spinAnimation = (RotateAnimation) AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_one);

        // 设置旋转插值器
        spinAnimation.setInterpolator(new LinearInterpolator());
        loadingView.start();
        startProgressAnimation();
        // All three icons return to the waiting image without spinning.
        resetStatusIcons();
    }

    private void resetStatusIcons() {
        // Running spins are cleared first so no rotation carries over onto the reset images.
        safeIcon.clearAnimation();
        certificateIcon.clearAnimation();
        idIcon.clearAnimation();

        safeIcon.setImageResource(R.drawable.icon_conn_wait);
        certificateIcon.setImageResource(R.drawable.icon_conn_wait);
        idIcon.setImageResource(R.drawable.icon_conn_wait);
    }

    /**
     * 取消连接
     */
    private void cancelConnect() {
        if (this.connectTask != null) {
            this.connectTask.cancel(); // 取消连接
            // Nulling the field makes a repeated call do nothing.
            this.connectTask = null;
        }

    }

    private void finishWithSuccess() {
        // The caller receives RESULT_OK; then PageRouter opens the next page and three bus events
        // with fixed ids are posted.
        this.setResult(RESULT_OK);
        this.finish();
        PageRouter.openPage(context, "", "paxklinkme://open?page=service&jmpsrc=2");
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(74, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(43, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(62, null));
    }

    /**
     * 结束
     */
    private void finishWithFailure() {
        // 失败列表调用进入的直接返回
        if (this.connectFrom == CONNECT_FROM_FAIL_LIST) {
            // Coming from the failure list, this screen only closes, so the user lands back on
            // that list.
            Lg.d("wf_WifiAuthActivity 失败列表页进入，失败，仍回到失败页");
            this.finish();
        } else {
            // The failure list is opened with the text for the stored failCode before this screen
            // closes.
            this.openFailList(this.failCode);
            this.finish(); // 结束
        }
    }

    /**
     * 进度动画
     */
    private void startProgressAnimation() {
        // The primary bar climbs to 90 over 16 s with accelerate-decelerate easing and never
        // reaches 100 by itself; only the success end in animateProgress sets 100.
        final ValueAnimator anim = createProgressAnimator(STEP1_END, 16 * 1000);

        anim.addUpdateListener(animation -> {
            int animatedValue = (int) animation.getAnimatedValue();
            if (animatedValue > lastProgress) { // 确保进度不会回退
                progressBar.setProgress(animatedValue);

                // A burst starts only when a frame lands exactly on a multiple of ten below 90;
                // values skipped between frames start none. Example: value 30 starts a secondary
                // burst to 38.
                if (animatedValue < STEP1_END && animatedValue % 10 == 0) {
                    animateProgress(animatedValue + 8, stepDuration, 0);
                    stepDuration += 100;
                }
                lastProgress = animatedValue; // 更新最后进度
            }
        });

        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Set before the burst starts so that burst's end listener keeps the loop going.
                progressTimedOut = true;
                animateProgress(STEP1_END, 800, 0);
            }
        });

        anim.start();
        trackAnimator(anim);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The connector is cancelled and the network callback removed so no callback reaches the
        // destroyed screen.
        this.cancelConnect(); // 取消连接

        this.unregisterNetCallback();

        if (this.handler != null) {
            this.handler.removeCallbacksAndMessages(null);
        }

        CmsConfig.setEnabled(true);
        // With state at STATUS_INIT, any end listener that still runs stops the chain instead of
        // looping.
        state = STATUS_INIT;
        loadingView.stop();
        cancelAnimators();
        // Asks the Wi-Fi library to refresh its network detection once this screen closes.
        ILibBisWifiContract.Factory.getSingleInstance().refreshDetectNet(true);

    }

    /**
     * 连接监听
     */
    private class WifiConnectListener implements ConnectListener {

        /**
         * Step from the latest onEvent, 0 until one arrives; on failure that step's icon gets the
         * error image.
         */
        private int lastStep;

        /**
         * 连接开始
         */
        @Override
        public void onConnectStart() {
            Lg.d("wf_WifiAuthActivity onWifiConnectStart");
        }

        @Override
        public void onConnectFailed(int failCode) {
            Lg.d("wf_WifiAuthActivity onWifiConnectFail code:" + failCode);
            WifiAuthActivity.this.state = STATUS_FAILURE;
            // The icon, the tip text and the screen exit change only once the loading view
            // finishes its failure display.
            loadingView.showFailure(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    updateStatusIcons(lastStep, 2);
                    setTipText("认证失败");
                    finishWithFailure();
                }
            });
            WifiAuthActivity.this.failCode = failCode;
        }

        // 连接成功
        @Override
        public void onConnected(final String ssid) {
            Lg.d("wf_WifiAuthActivity onWifiConnectSuccess ssid:" + ssid);
            WifiAuthActivity.this.state = STATUS_SUCCESS;
            // The final icons and the exit happen only after the loading view finishes its success
            // display.
            loadingView.showSuccess(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    updateStatusIcons(3, 1);
                    setTipText("认证成功");
                    finishWithSuccess();
                }
            });
        }

        // 连接进度
        @Override
        public void onEvent(final String ssid, final int step, int status) {
            Lg.d("wf_WifiAuthActivity onWifiConnectProgress:: ssid:" + ssid + " step:" + step + " status:" + status);
            // 重新认证刷新状态
            lastStep = step;
            // Step 0 with status 0 starts a fresh authentication round: the tip is reset and all
            // icons return to waiting, without spinning.
            if (step == 0 && status == 0) {
                tipView.setText("正在认证" + ssid);
                resetStatusIcons();
                return;
            }
            // Other events go to updateStatusIcons, with status read as 0 in progress, 1 success
            // and 2 failure.
            updateStatusIcons(step, status);
        }

    }

    private void setTipText(String s) {
        tipView.setText(s);
    }

    /**
     * translationY goes from startY to endY and alpha from startAlpha to endAlpha, over 700 ms after
     * delay.
     */
    public void slideInView(View view, float startY, float endY, float startAlpha, float endAlpha, long delay) {
        // Tracked below so onDestroy cancels it even if the screen closes mid-slide.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(
                view,
                PropertyValuesHolder.ofFloat("translationY", startY, endY),
                PropertyValuesHolder.ofFloat("alpha", startAlpha, endAlpha)
        ).setDuration(700);
        animator.setStartDelay(delay);
        animator.start();
        trackAnimator(animator);
    }


    private void playEntranceAnimations() {
        // 向上滑动进场
        slideInView(bottomItem1, 300f, 0f, 0f, 1f, 0);
        // Delays of 0, 100 and 300 ms stagger the three items as they slide up 300 pixels and fade
        // in.
        slideInView(bottomItem2, 300f, 0f, 0f, 1f, 100);
        slideInView(bottomItem4, 300f, 0f, 0f, 1f, 300);

    }

    private void cancelAnimators() {
        if (animators != null) {
            // Listeners are removed before cancel because cancel triggers onAnimationEnd, which
            // could otherwise start another secondary burst.
            for (Animator animator : animators) {
                if (animator != null) {
                    animator.removeAllListeners();
                    animator.cancel();
                }
            }
        }
    }


    // 常量
    private final static String INTENT_CONNECT_SSID = "connect_ssid"; // 连接ssid

    private final static String INTENT_CONNECT_TYPE = "connect_type"; // 连接类型

    private final static String INTENT_CONNECT_FROM = "connect_from"; // 连接来源

    /**
     * Values of the INTENT_CONNECT_TYPE extra; only CONNECT_TYPE_EXIST starts a connection.
     */
    private final static int CONNECT_TYPE_EXIST = 0;  // 存在连接

    private final static int CONNECT_TYPE_UNEXIST = 1;  // 不存在连接

    private final static int CONNECT_FROM_NONE = 0;  // 未知

    private final static int CONNECT_FROM_FAIL_LIST = 1;  // 失败列表调用

    /**
     * Failure codes received by onConnectFailed and mapped to text by failReasonText.
     */
    public static final int FAIL_KEY = 1; // 密码

    public static final int FAIL_TOKEN = 2; // 连接

    public static final int FAIL_AUTH = 3; // 登陆

    public static final int FAIL_TIMEOUT = 4; // 超时


    public static final int FAIL_SWITCH = 5; // wifi开关关闭

    public static final int FAIL_PAGE = 6; // 页面

    /**
     * Value passed as the list-type extra when openFailList starts WiFiListActivity.
     */
    public static final int WIFI_LIST_TYPE_FAILURE = 2; // 失败

}
