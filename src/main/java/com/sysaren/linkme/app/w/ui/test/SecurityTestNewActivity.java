/*
 * Runs a staged Wi-Fi security check screen. After a debounced start, a connection-detail check
 * runs; its result slides the banner and starts the router check, whose result slides it again and
 * starts a device scan, and the scan result schedules the final verdict 350 ms later. Each stage
 * is driven by a listener built in createCheckers, so control passes from a helper callback, to an
 * animation end, to the next helper. While checking is set, a broadcast receiver watching Wi-Fi
 * state halts all three helpers and switches the screen to a disconnected message. The tag on the
 * next button records which state the screen is in, and onClick branches on that tag.
 */
package com.sysaren.linkme.app.w.ui.test;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.w.ui.test.entity.OnlineDeviceInfo;
import com.sysaren.linkme.app.w.ui.test.entity.WifiDetailInfo;
import com.sysaren.linkme.app.w.ui.test.security.DeviceScanner;
import com.sysaren.linkme.app.w.ui.test.security.OuiDatabaseHelper;
import com.sysaren.linkme.app.w.ui.test.security.WifiConnectionHelper;
import com.sysaren.linkme.app.w.ui.test.security.WifiSecurityHelper;
import com.sysaren.linkme.app.w.ui.test.security.WifiStateReceiver;
import com.sysaren.linkme.app.w.ui.test.security.WifiUtils;
import com.sysaren.linkme.app.w.ui.widget.connect.ImageViewWithStatus;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.UiUtil;
import com.sysaren.linkme.lib.bisnav.ILibBisNavContract;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasicActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 * Handles clicks itself for the back button, the online-device line and the next button, all
 * routed through onClick.
 */
public class SecurityTestNewActivity extends BasicActivity implements View.OnClickListener {

    private final int LEVEL_NONE = 0, LEVEL_LOW = 1, LEVEL_MID = 2, LEVEL_HIGH = 3;
    private final int RESULT_NONE = 0, RESULT_LOW = 1, RESULT_MID = 2, RESULT_HIGH = 3;

    // 开始防抖定时器
    private Subscription startSubscription;
    // 设备厂商查询订阅
    private Subscription devicesSubscription;
    // The verdict shown 350 ms after the device scan; halting the checkers cancels it
    private Subscription resultSubscription;
    // 是否正在检测
    private boolean checking;
    // 当前的等级
    private int securityLevel = LEVEL_LOW;

    /**
     * Built in createCheckers and registered in onCreate; onDestroy unregisters it, so onCreate
     * must have registered it by then.
     */
    private WifiStateReceiver wifiReceiver;
    private IntentFilter wifiFilter;

    /**
     * The three helpers run one after another: detailChecker first, then routerChecker, then
     * deviceScanner. stopAllCheckers halts all of them together.
     */
    private DeviceScanner deviceScanner;
    private WifiConnectionHelper detailChecker;
    private WifiSecurityHelper routerChecker;
    /**
     * Handed to the online-devices page by openOnlineDevicesPage. It is cleared at each debounced
     * start and in onDestroy, and refilled from each scan result.
     */
    private List<OnlineDeviceInfo> onlineDevices = new ArrayList<>();
    /**
     * Created once in onCreate, prepared on the main thread when a scan reports, read on an io
     * thread by loadOnlineDevices, and closed in onDestroy.
     */
    private OuiDatabaseHelper macLookup;


    /**
     * The scan animator spins scanImage and is dropped by setViewVisibility. The network animator
     * spins whichever progress view first started it and is dropped by hideAndStopRotation.
     */
    private ObjectAnimator scanRotateAnimator;
    private ObjectAnimator networkRotateAnimator;


    /**
     * Pixel heights converted once in bindViews. The first three are the end sizes passed to
     * expandHeight; the last two are the collapsed and expanded sizes that setViewVisibility uses
     * for scanImage.
     */
    private int onlineLayoutHeight;
    private int networkCheckHeight;
    private int detailLayoutHeight;
    private int expandedHeight;
    private int collapsedHeight;

    private RelativeLayout scanImageBg;
    private ImageView scanImage;
    private ImageView resultImage;
    private TextView resultTitle;
    private ImageView backButton;

    private ImageView onlineScanProgress;
    private RelativeLayout onlineDevicesLayout;
    private TextView onlineTitle;
    private TextView onlineClickText;

    private ImageView networkTestProgress;
    private LinearLayout networkCheckLayout;
    private TextView step1ResultText;
    private TextView step2ResultText;
    private TextView step3ResultText;
    private TextView step4ResultText;
    private ImageViewWithStatus step1Icon;
    private ImageViewWithStatus step2Icon;
    private ImageViewWithStatus step3Icon;
    private ImageViewWithStatus step4Icon;


    private LinearLayout networkDetailLayout;
    private ImageView wifiDetailProgress;
    private TextView ssidText;
    private TextView rssiText;
    private TextView pwdTypeText;
    private TextView speedText;
    private TextView ipText;
    private TextView maskText;
    private TextView macText;
    // 下一步布局
    private LinearLayout nextLayout;
    /**
     * Its tag holds the screen state read by onClick and by showStatusMessage: one of CHECK_READY,
     * CHECK_SCC, CHECK_FAIL, CLOSE_WIFI or WIFI_DISCONNECTED.
     */
    private TextView nextButton;
    // 注册WiFi监听广播
    private void registerWifiReceiver() {
        // wifiReceiver is built in createCheckers, which onCreate runs before this, so the
        // receiver exists when it is registered.
        wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(wifiReceiver, wifiFilter);
    }

    protected void initComp() {
    }

    protected void initData() {

    }

    protected void initListener() {

    }
    /**
     * Maps a check level to the row's icon and label. Only 2 counts as safe, so any other value,
     * such as the 3 that resetUi passes, shows the failed icon and 不安全.
     */
    private void updateStep1Result(int level) {
        if (level == 2) {
            step1Icon.setImageResource(R.drawable.check_success);
            step1ResultText.setText("安全");
        } else {
            step1Icon.setImageResource(R.drawable.check_failed);
            step1ResultText.setText("不安全");
        }
    }
    /**
     * Same rule as the first row, for the row fed by onSecurityChecked.
     */
    private void updateStep2Result(int level) {
        if (level == 2) {
            step2Icon.setImageResource(R.drawable.check_success);
            step2ResultText.setText("安全");
        } else {
            step2Icon.setImageResource(R.drawable.check_failed);
            step2ResultText.setText("不安全");
        }
    }
    /**
     * Same rule, for the row fed by onWifiChecked.
     */
    private void updateStep3Result(int level) {
        if (level == 2) {
            step3Icon.setImageResource(R.drawable.check_success);
            step3ResultText.setText("安全");

        } else {
            step3Icon.setImageResource(R.drawable.check_failed);
            step3ResultText.setText("不安全");
        }
    }
    /**
     * Same rule, for the row fed by onRetryChecked.
     */
    private void updateStep4Result(int level) {
        if (level == 2) {
            step4Icon.setImageResource(R.drawable.check_success);
            step4ResultText.setText("安全");
        } else {
            step4Icon.setImageResource(R.drawable.check_failed);
            step4ResultText.setText("不安全");
        }
    }
    /**
     * Builds the receiver and the three helpers. Each helper's listener starts the next stage only
     * when the banner's slide-in animation ends. Must run after bindViews, because every callback
     * writes to bound views.
     */
    private void createCheckers() {
        WifiStateReceiver.WifiStateListener stateListener = new WifiStateReceiver.WifiStateListener() {
            @Override
            public void onWifiStateChanged(int state) {
                // State changes are ignored unless a check has been started. checking is set by
                // startSecurityCheck and cleared only in onDestroy.
                if (checking && state == WifiManager.WIFI_STATE_DISABLED) {
                    Lg.i("SecurityTestNewActivity SecurityTest 系统关闭wifi");
                    stopAllCheckers();
                    // Passing GONE collapses scanImage. showStatusMessage skips the whole update
                    // if the next button already carries the same tag.
                    showStatusMessage(R.drawable.scan_bg_no_wifi_small, android.view.View.GONE, "CLOSE_WIFI",
                            "WiFi网络已经关闭");
                }
            }

            @Override
            public void onNetworkStateChanged(NetworkInfo.State state) {
                if (checking && state.equals(NetworkInfo.State.DISCONNECTED)) {
                    Lg.i("SecurityTestNewActivity SecurityTest 系统wifi断开连接");
                    stopAllCheckers();
                    showStatusMessage(R.drawable.scan_bg_no_wifi_small, android.view.View.GONE, "WIFI_DISCONNECTED",
                            "WiFi网络已经断开");
                }
            }

            @Override
            public void onWifiConnected(WifiInfo info) {
                if (checking) {
                    // Quotes are stripped from the SSID first, so an association whose SSID strips
                    // to empty does not offer a retry.
                    if (info != null && !TextUtils.isEmpty(WifiUtils.stripQuotes(info.getSSID()))) {
                        Lg.i("SecurityTestNewActivity SecurityTest 系统已连接wifi");
                        if (detailChecker == null || routerChecker == null ||
                                deviceScanner == null) {
                            return;
                        }
                        // The retry button is offered only when none of the three helpers reports
                        // being busy. If a stage is mid-run, the reconnect is left to that run.
                        if (!detailChecker.isRunning() && !routerChecker.isAllPending() && !deviceScanner.isRunning()) {
                            nextLayout.setVisibility(android.view.View.VISIBLE);
                            nextButton.setText("重新检测");
                            nextButton.setTag("CHECK_READY");
                            WifiStatReporter.securityTestRetryShow("重新连上WiFi网络");
                        }
                    }
                }
            }
        };
        wifiReceiver = new WifiStateReceiver(stateListener);
        WifiConnectionHelper.WifiConnectionListener connectionListener = new WifiConnectionHelper.WifiConnectionListener() {
            @Override
            public void onStart() {
                // Spins at 850 ms per turn; INFINITE keeps it turning until hideAndStopRotation
                // cancels the shared network animator.
                startNetworkRotation(wifiDetailProgress, 850, ObjectAnimator.INFINITE);
            }

            @Override
            public void onResult(final WifiDetailInfo info) {

                // Detail text is written before the block grows, so the expansion reveals filled
                // fields. A null result blanks the fields and collapses the block to zero height
                // with a zero-length animation.
                showWifiDetail(info);
                if (info != null) {
                    expandHeight(networkDetailLayout, 0, detailLayoutHeight, 550);
                } else {
                    collapseHeightAndHide(networkDetailLayout, 0, 0);
                }
                // 滑出动画
                animateTranslationAndAlpha(resultImage, 0, -scanImageBg.getWidth() / 4, 1, 0, 200, 0,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The slide-out moves the banner left by a quarter of the
                                // background width while fading; for a 400 px background that is 0
                                // to -100 px. The slide-in then comes back from +100 px, and the
                                // router check starts only when it ends.
                                resultImage.clearAnimation();
                                resultImage.setImageResource(R.drawable.scan_bg_wifi);
                                resultTitle.setText("正在检测网络安全");
                                // 滑入动画
                                animateTranslationAndAlphaDelayed(resultImage, scanImageBg.getWidth() / 4, 0, 0.5f, 1, 200, 0,
                                        new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                Lg.i("SecurityTestNewActivity SecurityTest doStep2 start...");
                                                // restartRouterChecker ignores this call when
                                                // routerChecker.isAllPending() reports true.
                                                restartRouterChecker();
                                            }
                                        }, new DecelerateInterpolator());
                            }
                        }, new AccelerateInterpolator());
            }

            @Override
            public void onStop() {
                // hideAndStopRotation cancels the shared network animator whatever view is passed,
                // so this also stops a spinner started for another progress view.
                hideAndStopRotation(wifiDetailProgress);
            }
        };
        detailChecker = new WifiConnectionHelper(this, connectionListener);
        WifiSecurityHelper.Callback securityCallback = new WifiSecurityHelper.Callback() {
            @Override
            public void onStart() {
                // Reuses the shared network animator field. If an animator already exists, it
                // keeps spinning the view it was built for.
                startNetworkRotation(networkTestProgress, 850, ObjectAnimator.INFINITE);
            }

            @Override
            public void onConnectChecked(int level) {
                // The four row callbacks each fill one result row as the helper reports them,
                // separately from onResult.
                updateStep1Result(level);
            }

            @Override
            public void onWaiting() {
                hideAndStopRotation(networkTestProgress);
            }

            @Override
            public void onSecurityChecked(int level) {
                updateStep2Result(level);
            }

            @Override
            public void onWifiChecked(int level) {

                updateStep3Result(level);
            }

            @Override
            public void onRetryChecked(int level) {
                updateStep4Result(level);
            }

            @Override
            public void onResult(int result) {
                // Stored for delayShowResult; showCheckResult later treats 1 as the safe verdict
                // and every other value as unsafe.
                securityLevel = result;
                // 动画显示网络检查结果
                if (result > -100) {
                    // Both branches expand the check block the same way, so the block appears
                    // whatever the result.
                    expandHeight(networkCheckLayout, 0, networkCheckHeight, 350);
                } else {
                    expandHeight(networkCheckLayout, 0, networkCheckHeight, 350);
                }
                // 滑出动画
                animateTranslationAndAlpha(resultImage, 0, -scanImageBg.getWidth() / 4, 1, 0, 200, 0,
                        new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                resultImage.clearAnimation();
                                // After the slide-out, the banner switches to the phone image,
                                // then slides back in from +width/4 with alpha 0.7 to 1. The
                                // device scan starts only when that ends.
                                resultImage.setImageResource(R.drawable.scan_bg_phone);
                                resultTitle.setText("正在检测在线设备数");
                                // 滑入动画
                                animateTranslationAndAlphaDelayed(resultImage, scanImageBg.getWidth() / 4, 0, 0.7f, 1, 200, 0,
                                        new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                super.onAnimationEnd(animation);
                                                Lg.i("SecurityTestNewActivity SecurityTest doStep3 start...");
                                                startDeviceScanner();
                                            }
                                        }, new DecelerateInterpolator());
                            }
                        }, new AccelerateInterpolator());
            }
        };
        routerChecker = new WifiSecurityHelper(this, securityCallback);
        DeviceScanner.ScanListener scanListener = new DeviceScanner.ScanListener() {
            @Override
            public void onStart() {
                // Uses the same shared network animator field as the other two progress spinners.
                startNetworkRotation(onlineScanProgress, 850, ObjectAnimator.INFINITE);
            }

            @Override
            public void onResult(List<OnlineDeviceInfo> devices) {
                // The vendor database is prepared here on the main thread, before the background
                // lookup in loadOnlineDevices reads it.
                macLookup.prepareDatabase();
                if (devices != null) {
                    // The list is filled in place rather than replaced, because the device page
                    // works on this same list object. The vendor lookup walks the scanner's own
                    // list, which holds the same device objects and which nothing clears.
                    onlineDevices.clear();
                    onlineDevices.addAll(devices);
                    // The count comes from the scanner list, which has the same size as
                    // onlineDevices right after the refill.
                    showOnlineCount(devices.size());
                    expandHeight(onlineDevicesLayout, 0, onlineLayoutHeight, 250);

                    // 加载信息
                    loadOnlineDevices(devices);

                } else {
                    // A null scan still shows the block with a zero count, and the flow still
                    // reaches delayShowResult below.
                    showOnlineCount(0);
                    expandHeight(onlineDevicesLayout, 0, onlineLayoutHeight, 250);
                }
                Lg.i("SecurityTestNewActivity SecurityTest doStep3 end And checkAllFinish...");

                // 展示最终结果
                delayShowResult();
            }

            @Override
            public void onStop() {
                hideAndStopRotation(onlineScanProgress);
            }
        };
        deviceScanner = new DeviceScanner(this, scanListener);
    }

    /**
     * Looks up every view and attaches click handling to the three clickable ones. Must run before
     * createCheckers and startSecurityCheck, whose callbacks use these fields.
     */
    private void bindViews() {
        scanImageBg = (RelativeLayout) findViewById(R.id.rl_scan_img_bg);
        scanImage = (ImageView) findViewById(R.id.iv_security_scan);
        resultImage = (ImageView) findViewById(R.id.iv_security_result);
        resultTitle = (TextView) findViewById(R.id.tv_security_result_title);
        backButton = (ImageView) findViewById(R.id.btn_title_back_security);

        onlineScanProgress = (ImageView) findViewById(R.id.online_scan_oval_progress);
        onlineDevicesLayout = (RelativeLayout) findViewById(R.id.rl_online_devices);
        onlineTitle = (TextView) findViewById(R.id.tv_online_title);
        onlineClickText = (TextView) findViewById(R.id.tv_click_online_title);

        networkTestProgress = (ImageView) findViewById(R.id.network_testing_oval_progress);
        networkCheckLayout = (LinearLayout) findViewById(R.id.ll_network_check);
        step1ResultText = (TextView) findViewById(R.id.tv_check_step1_result);
        step2ResultText = (TextView) findViewById(R.id.tv_check_step2_result);
        step3ResultText = (TextView) findViewById(R.id.tv_check_step3_result);
        step4ResultText = (TextView) findViewById(R.id.tv_check_step4_result);

        step1Icon = (ImageViewWithStatus) findViewById(R.id.iv_check_step1_img);
        step2Icon = (ImageViewWithStatus) findViewById(R.id.iv_check_step2_img);
        step3Icon = (ImageViewWithStatus) findViewById(R.id.iv_check_step3_img);
        step4Icon = (ImageViewWithStatus) findViewById(R.id.iv_check_step4_img);

        wifiDetailProgress = (ImageView) findViewById(R.id.wifi_detail_oval_progress);
        networkDetailLayout = (LinearLayout) findViewById(R.id.ll_network_detail_info);
        ssidText = (TextView) findViewById(R.id.tv_wifi_ssid);
        rssiText = (TextView) findViewById(R.id.tv_wifi_rssi);
        pwdTypeText = (TextView) findViewById(R.id.tv_wifi_pwd_type);
        speedText = (TextView) findViewById(R.id.tv_wifi_speed);
        ipText = (TextView) findViewById(R.id.tv_wifi_ip);
        maskText = (TextView) findViewById(R.id.tv_wifi_mask);
        macText = (TextView) findViewById(R.id.tv_wifi_mac);

        nextLayout = (LinearLayout) findViewById(R.id.ll_btn_next);
        nextButton = (TextView) findViewById(R.id.tv_btn_next);

        backButton.setOnClickListener(this);
        onlineClickText.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // 初始化高度
        onlineLayoutHeight = UiUtil.dip2px(this, 45.5f);
        // Converted once here; every height animation below works in these pixel values rather
        // than in dp.
        networkCheckHeight = UiUtil.dip2px(this, 182);
        detailLayoutHeight = UiUtil.dip2px(this, 318.5f);
        expandedHeight = UiUtil.dip2px(this, 177);
        collapsedHeight = UiUtil.dip2px(this, 112);

    }

    /**
     * Fills each device's vendor from its MAC prefix on an io thread, starting 50 ms after
     * subscribing. Any earlier lookup still running is unsubscribed first, so a new scan result
     * replaces it. Lists that are null or empty start no lookup.
     */
    private void loadOnlineDevices(final List<OnlineDeviceInfo> devices) {
        if (devices != null && devices.size() > 0) {
            unsubscribeDevices();
            devicesSubscription = Observable.create(new Observable.OnSubscribe<List<OnlineDeviceInfo>>() {
                @Override
                public void call(final Subscriber<? super List<OnlineDeviceInfo>> subscriber) {
                    // An unsubscribe that arrives before the io thread picks up the work skips the
                    // lookup entirely.
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    // The list here is the scanner's own list, read off the main thread. The loop
                    // stops at the next device once the lookup is unsubscribed.
                    if (devices != null && devices.size() > 0 && macLookup != null) {
                        for (int i = 0; i < devices.size() && !subscriber.isUnsubscribed(); i++) {
                            OnlineDeviceInfo deviceInfo = devices.get(i);
                            String mac = deviceInfo.getMacIp();
                            String prefix = toOuiPrefix(mac);
                            // A device whose MAC gives no prefix, or whose prefix has no known
                            // vendor, keeps whatever supplier it already had.
                            if (!TextUtils.isEmpty(prefix)) {
                                String vendor = macLookup.lookupVendor(prefix);
                                if (!TextUtils.isEmpty(vendor)) {
                                    deviceInfo.setSupplier(vendor);
                                }
                            }
                        }
                        // Emits the list once the loop ends or is stopped early; the subscriber
                        // below only logs its size.
                        subscriber.onNext(devices);
                        subscriber.onCompleted();

                    } else {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }

                }
            }).delaySubscription(50, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<List<OnlineDeviceInfo>>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                        }

                        @Override
                        public void onNext(List<OnlineDeviceInfo> deviceInfos) {
                            if (deviceInfos != null && deviceInfos.size() > 0) {
                                Lg.i("SecurityTestNewActivity WifiSecurity OnlineDevice onNext size = " + deviceInfos.size());
                            } else {
                                Lg.i("SecurityTestNewActivity WifiSecurity OnlineDevice onNext size = 0");
                            }
                        }
                    });
        }
    }

    /**
     * Normalises a MAC to its first six hex digits in upper case, so aa:bb:cc:dd:ee:ff becomes
     * AABBCC. A string with neither colons nor dashes gives an empty result. One shorter than six
     * characters after stripping is returned as stripped, without upper-casing.
     */
    private String toOuiPrefix(String mac) {
        String format = "";
        if (!TextUtils.isEmpty(mac)) {
            if (mac.contains(":")) {
                format = mac.replaceAll(":", "");
            } else if (mac.contains("-")) {
                format = mac.replaceAll("-", "");
            }
            if (!TextUtils.isEmpty(format) && format.length() >= 6) {
                format = format.substring(0, 6).toUpperCase().trim();
            }
        }
        return format;
    }


    /**
     * Called from resetUi with 3, which the row rule shows as failed on all four rows.
     */
    private void updateAllSecurityResults(int level) {
        updateStep1Result(level);
        updateStep2Result(level);
        updateStep3Result(level);
        updateStep4Result(level);
    }

    /**
     * A null detail blanks every field; resetUi and a null detail result both use this.
     */
    private void showWifiDetail(WifiDetailInfo detailInfo) {
        if (detailInfo == null) {
            ssidText.setText("");
            rssiText.setText("");
            pwdTypeText.setText("");
            speedText.setText("");
            ipText.setText("");
            maskText.setText("");
            macText.setText("");
        } else {
            ssidText.setText(detailInfo.getSsid());
            rssiText.setText(detailInfo.getRssi());
            pwdTypeText.setText(detailInfo.getPwdType());
            speedText.setText(detailInfo.getSpeed());
            ipText.setText(detailInfo.getIpAddress());
            maskText.setText(detailInfo.getMaskIp());
            macText.setText(detailInfo.getMacIpAddress());
        }
    }
    private void showOnlineCount(int count) {
        onlineTitle.setText("有" + count + "台设备连接此WiFi");
    }

    /**
     * Switches the screen to a no-Wi-Fi state unless the next button already carries this status
     * tag. Two CLOSE_WIFI reports in a row update and report once, while a WIFI_DISCONNECTED after
     * CLOSE_WIFI still redraws. The visible argument goes through setViewVisibility, so GONE
     * collapses scanImage and INVISIBLE just hides it.
     */
    private void showStatusMessage(int resId, int visible, final String status, final String wifiStatus) {
        String tagStatus = (String) nextButton.getTag();
        if (tagStatus == null || !tagStatus.equals(status)) {
            setViewVisibility(scanImage, visible);
            resultImage.clearAnimation();
            resultImage.setImageResource(resId);
            // The title is the same for both statuses; only the image, the tag and the reported
            // text differ.
            resultTitle.setText("WiFi已断开，请重新连接");
            nextLayout.setVisibility(View.VISIBLE);
            nextButton.setText("重新检测");
            nextButton.setTag(status);
            WifiStatReporter.securityTestRetryShow(wifiStatus);
        }
    }

    /**
     * The level is read when the 350 ms delay ends, not when the delay is scheduled, so the latest
     * onResult value is the one shown.
     */
    private void delayShowResult() {
        resultSubscription = Observable.just("").delay(350, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String str) {
                        showCheckResult(securityLevel);
                    }
                });
    }

    /**
     * Rechecks the radio first, so Wi-Fi turned off during the delay gives the closed-Wi-Fi screen
     * instead of a verdict. Level 1 shows the safe verdict with a go-online button; every other
     * value, including 0 and 2, shows the unsafe verdict with a finish button.
     */
    private void showCheckResult(int level) {
        // 显示最终结果,创建最终操作按钮
        // 判断wifi是否开启
        if (!WifiBridge.isWifiEnabled(this)) {
            showStatusMessage(R.drawable.scan_bg_no_wifi_small, View.GONE, "CLOSE_WIFI",
                    "WiFi网络已经关闭");
        } else {
            setViewVisibility(scanImage, View.GONE);
            nextLayout.setVisibility(View.VISIBLE);
            resultImage.clearAnimation();
            if (level == 1) {
                nextButton.setText("去上网");
                nextButton.setTag("CHECK_SCC");
                resultTitle.setText("WiFi安全性高，请放心上网");
                resultImage.setImageResource(R.drawable.scan_bg_success);
            } else {
                nextButton.setText("完成");
                nextButton.setTag("CHECK_FAIL");
                resultTitle.setText("WiFi存在安全隐患，建议更换");
                resultImage.setImageResource(R.drawable.scan_bg_fail);
            }
        }
    }


    /**
     * Returns every block, spinner and the banner to the start state and sets the tag to
     * CHECK_READY. The debounced start calls it after halting the helpers.
     */
    private void resetUi() {
        showWifiDetail(null);
        showOnlineCount(0);
        updateAllSecurityResults(3);
        if (onlineDevicesLayout.getVisibility() != View.GONE) {
            onlineDevicesLayout.setVisibility(View.GONE);
        }
        if (networkCheckLayout.getVisibility() != View.GONE) {
            networkCheckLayout.setVisibility(View.GONE);
        }
        if (networkDetailLayout.getVisibility() != View.GONE) {
            networkDetailLayout.setVisibility(View.GONE);
        }
        // Ui默认
        hideAndStopRotation(wifiDetailProgress);
        hideAndStopRotation(networkTestProgress);
        hideAndStopRotation(onlineScanProgress);
        // Also cancels and drops scanRotateAnimator, so the start action must call
        // startScanRotation after this for the ring to spin.
        setViewVisibility(scanImage, View.VISIBLE);
        resultImage.clearAnimation();
        resultImage.setImageResource(R.drawable.scan_bg_router);
        resultTitle.setText("正在检测网络详情");
        nextLayout.setVisibility(View.GONE);
        nextButton.setText("重新检测");
        nextButton.setTag("CHECK_READY");
    }


    /**
     * Each start wrapper does nothing while its helper reports busy, so a repeated trigger for a
     * stage does not start a second run.
     */
    private void startDeviceScanner() {
        if (deviceScanner != null && !deviceScanner.isRunning()) {
            deviceScanner.start();
        }
    }

    private void restartRouterChecker() {
        // Unlike the other two wrappers, this one gates on isAllPending and calls restart rather
        // than start.
        if (routerChecker != null && !routerChecker.isAllPending()) {
            routerChecker.restart();
        }
    }

    private void startDetailChecker() {
        if (detailChecker != null && !detailChecker.isRunning()) {
            detailChecker.start();
        }
    }

    /**
     * The pending debounced start is cancelled first, so a queued start cannot rerun the chain
     * after the checkers are halted. A pending verdict is cancelled as well.
     */
    private void stopAllCheckers() {
        //关闭防抖定时器
        cancelStartSubscription();
        // Unsubscribed without an isUnsubscribed check; in RxJava, unsubscribing an already
        // finished subscription has no effect.
        if (resultSubscription != null) {
            resultSubscription.unsubscribe();
        }
        if (detailChecker != null) {
            detailChecker.stop();
        }
        if (routerChecker != null) {
            // The router helper is reset rather than stopped, and restartRouterChecker and
            // onWifiConnected test its isAllPending state.
            routerChecker.reset();
        }
        if (deviceScanner != null) {
            deviceScanner.stop();
        }
    }

    /**
     * Listeners are removed before cancel, so cancelling fires no end callbacks.
     */
    private void cancelAnimators() {
        if (scanRotateAnimator != null) {
            scanRotateAnimator.removeAllListeners();
            scanRotateAnimator.removeAllUpdateListeners();
            scanRotateAnimator.cancel();
        }
        if (networkRotateAnimator != null) {
            networkRotateAnimator.removeAllListeners();
            networkRotateAnimator.removeAllUpdateListeners();
            networkRotateAnimator.cancel();
        }
    }

    private void cancelStartSubscription() {
        if (startSubscription != null && !startSubscription.isUnsubscribed()) {
            startSubscription.unsubscribe();
        }
    }

    private void unsubscribeDevices() {
        if (devicesSubscription != null && !devicesSubscription.isUnsubscribed()) {
            devicesSubscription.unsubscribe();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_title_back_security:
                finish();
                break;
            case R.id.tv_click_online_title:
                if (!UiUtil.isFastDoubleClick()) {
                    if (onlineDevices != null && onlineDevices.size() > 0) {
                        // Passes the live list, which is serialised into the intent. The page gets
                        // the contents at that moment, with vendors set only for devices the
                        // lookup has already reached.
                        openOnlineDevicesPage(onlineDevices);
                    } else {
                        ToastUtil.toast(this, "没有设备连接此WiFi");
                    }
                }
                break;
            case R.id.tv_btn_next:
                if (!UiUtil.isFastDoubleClick()) {
                    String btnTag = (String) nextButton.getTag();
                    // The two no-Wi-Fi tags only report and toast; they start nothing. A new run
                    // needs the receiver's onWifiConnected to set CHECK_READY first.
                    if (btnTag != null && btnTag.equals("CLOSE_WIFI")) {
                        WifiStatReporter.securityTestRetryClick("WiFi网络已经关闭");
                        ToastUtil.toast(this, "WiFi已断开，请重新连接");
                    } else if (btnTag != null && btnTag.equals("WIFI_DISCONNECTED")) {
                        WifiStatReporter.securityTestRetryClick("WiFi网络已经断开");
                        ToastUtil.toast(this, "WiFi已断开，请重新连接");
                    } else if (btnTag != null && btnTag.equals("CHECK_FAIL")) {
                        WifiStatReporter.securityTestOk();
                        finish();
                    } else if (btnTag != null && btnTag.equals("CHECK_READY")) {
                        WifiStatReporter.securityTestRetryClick("重新连上WiFi网络");
                        // Same 400 ms debounce as the first run started from onCreate.
                        startSecurityCheck(400L);
                    } else if (btnTag != null && btnTag.equals("CHECK_SCC")) {
                        WifiStatReporter.securityTestGotoNetwork();
                        ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(this, "paxklinkme://open?page=service&jmpsrc=3");
                        finish();
                    }else{
                        WifiStatReporter.securityTestGotoNetwork();
                        ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(this, "paxklinkme://open?page=service&jmpsrc=3");
                        finish();
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_test_activity);
        navigationBar.setVisibility(View.GONE);
        // 初始化
        bindViews();
        // Helpers are built after the views are bound, and the receiver is registered after
        // createCheckers creates it.
        createCheckers();
        // 初始化Receiver
        registerWifiReceiver();
        //mac提供者
        if (macLookup == null) {
            // mContext is inherited from BasicActivity; the database is first used when the device
            // scan reports.
            macLookup = new OuiDatabaseHelper(mContext);
        }
        //开始
        startSecurityCheck(400L);

    }

    /**
     * If Wi-Fi is off or no SSID is read, checking is still set so later receiver events apply,
     * and the matching status is shown without starting any helper. Otherwise any queued start is
     * cancelled and a new one scheduled after delay ms, so rapid retries collapse into one run.
     */
    private void startSecurityCheck(long delay) {
        if (!WifiBridge.isWifiEnabled(this)) {
            checking = true;
            showStatusMessage(R.drawable.scan_bg_no_wifi, android.view.View.INVISIBLE, "CLOSE_WIFI",
                    "WiFi网络已经关闭");
        } else {
            // 读取当前SSID，并开始各项检测
            String currentSsid = WifiBridge.getCurrentSsid(this);
            Lg.i("SecurityTestNewActivity SecurityTest ssid = " + currentSsid);
            if (TextUtils.isEmpty(currentSsid)) {
                checking = true;
                showStatusMessage(R.drawable.scan_bg_no_wifi, android.view.View.INVISIBLE, "WIFI_DISCONNECTED",
                        "WiFi网络已经断开");
            } else {
                cancelStartSubscription();
                // Cleared before the delay, so the device page opened in that window finds an
                // empty list and shows the toast.
                onlineDevices.clear();
                startSubscription = Observable.just("").delay(delay, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<String>() {
                            @Override
                            public void call(String s) {
                                checking = true;

                                // Halting first ends any run still in progress. stopAllCheckers
                                // also unsubscribes startSubscription, which at this point is the
                                // subscription that has just delivered.
                                stopAllCheckers();

                                resetUi();

                                resultImage.clearAnimation();
                                resultImage.setImageResource(R.drawable.scan_bg_router);
                                resultTitle.setText("正在检测网络详情");

                                // Turns the scan ring once per 1500 ms until a setViewVisibility
                                // call cancels it.
                                startScanRotation(scanImage, 1500, ValueAnimator.INFINITE);

                                Lg.i("SecurityTestNewActivity SecurityTest doStep1 start...");
                                startDetailChecker();
                            }
                        });
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The vendor lookup is unsubscribed before macLookup is closed, so its loop stops at the
        // next device check.
        stopAllCheckers();
        onlineDevices.clear();
        unsubscribeDevices();
        if (macLookup != null) {
            macLookup.close();
        }
        cancelAnimators();
        // Pairs with the registration in onCreate; Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered.
        unregisterReceiver(wifiReceiver);
        checking = false;
        super.onDestroy();
    }

    private void openOnlineDevicesPage(List<OnlineDeviceInfo> deviceInfos) {
        Intent intent = new Intent(this, OnlineDevicesActivity.class);
        Bundle bundle = new Bundle();
        // The Serializable cast relies on the list being an ArrayList, as onlineDevices is.
        bundle.putSerializable("tag_online_devices", (Serializable) deviceInfos);
        intent.putExtras(bundle);
        startActivityForResult(intent, 0);
    }


    // -----------------------------------------------------------------------------------------------------------------
    // 动画辅助功能
    private void startScanRotation(View view, int duration, int repeatCount) {
        // The scan animator is built only when the field is null, so duration and repeat count
        // take effect only at creation. A later call while it exists only restarts it if it has
        // stopped.
        if (view != null) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            if (scanRotateAnimator == null) {
                scanRotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
                scanRotateAnimator.setDuration(duration);
                scanRotateAnimator.setInterpolator(new LinearInterpolator());
                scanRotateAnimator.setRepeatCount(repeatCount);
                scanRotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
                scanRotateAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
            }
            if (!scanRotateAnimator.isRunning()) {
                scanRotateAnimator.start();
            }
        }
    }

    /**
     * Same pattern for the shared network animator: a linear 0 to 360 degree rotation restarted
     * each turn, 850 ms per turn for every caller here.
     */
    private void startNetworkRotation(View view, int duration, int repeatCount) {
        if (view != null) {
            if (view.getVisibility() != View.VISIBLE) {
                view.setVisibility(android.view.View.VISIBLE);
            }
            if (networkRotateAnimator == null) {
                networkRotateAnimator = ObjectAnimator.ofFloat(view, "rotation", 0f, 360f);
                networkRotateAnimator.setDuration(duration);
                networkRotateAnimator.setRepeatCount(repeatCount);
                networkRotateAnimator.setInterpolator(new LinearInterpolator());
                networkRotateAnimator.setRepeatMode(ObjectAnimator.RESTART);
                networkRotateAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
            }
            if (!networkRotateAnimator.isRunning()) {
                networkRotateAnimator.start();
            }
        }
    }

    /**
     * Hides the given view, but cancels and clears networkRotateAnimator whichever view that
     * animator was spinning; the next startNetworkRotation builds a fresh one.
     */
    private void hideAndStopRotation(View view) {
        if (view != null) {
            if (view.getVisibility() != View.GONE) {
                view.setVisibility(View.GONE);
            }
            if (networkRotateAnimator != null) {
                networkRotateAnimator.cancel();
                networkRotateAnimator = null;
            }
        }
    }

    /**
     * GONE collapses from the current height to collapsedHeight over 120 ms, then hides the view.
     * VISIBLE from INVISIBLE just shows it; from GONE it grows from collapsedHeight to
     * expandedHeight. Any non-null call also cancels and drops scanRotateAnimator, even when the
     * visibility already matches.
     */
    private void setViewVisibility(View view, int visibility) {
        if (view != null) {
            if (view.getVisibility() != visibility) {
                if (visibility == View.GONE) {
                    collapseHeightAndHide(view, collapsedHeight, 120);
                } else if (visibility == View.VISIBLE) {
                    if (view.getVisibility() == View.INVISIBLE) {
                        view.setVisibility(visibility);
                    } else {
                        expandHeight(view, collapsedHeight, expandedHeight, 120);
                    }
                } else {
                    view.setVisibility(visibility);
                }
            }
            if (scanRotateAnimator != null) {
                scanRotateAnimator.cancel();
                scanRotateAnimator = null;
            }
        }
    }


    /**
     * Plays a horizontal slide and a fade together. The listener sits on the set, so its end
     * callback runs once, after both finish. Every caller here passes a delay of 0.
     */
    private void animateTranslationAndAlpha(View view, int srcX, int destX,
                                            float srcAlpha, float destAlpha, long duration, long delay, AnimatorListenerAdapter listener, TimeInterpolator interpolator) {
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", srcX, destX);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", srcAlpha, destAlpha);

        translationX.setDuration(duration);
        alpha.setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        if (listener != null) {
            set.addListener(listener);
        }
        // A set created just above is not running, so this block runs on every call.
        if (!set.isRunning()) {
            set.cancel();
            set.play(translationX).with(alpha);
            set.setInterpolator(interpolator);
            set.setStartDelay(delay);
            set.start();
        }
    }

    /**
     * Same body as animateTranslationAndAlpha; callers use it for the slide-in half of each banner
     * swap.
     */
    private void animateTranslationAndAlphaDelayed(View view, int srcX, int destX,
                                                   float srcAlpha, float destAlpha, long duration, long delay, AnimatorListenerAdapter listener, TimeInterpolator interpolator) {
        ObjectAnimator translationX = ObjectAnimator.ofFloat(view, "translationX", srcX, destX);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, "alpha", srcAlpha, destAlpha);

        translationX.setDuration(duration);
        alpha.setDuration(duration);
        AnimatorSet set = new AnimatorSet();
        if (listener != null) {
            set.addListener(listener);
        }
        if (!set.isRunning()) {
            set.cancel();
            set.play(translationX).with(alpha);
            set.setInterpolator(interpolator);
            set.setStartDelay(delay);
            set.start();
        }
    }

    /**
     * Shows the view first, so the height frames are visible, then animates its layout height from
     * start to end pixels.
     */
    private void expandHeight(final View view, int start, int end, int duration) {
        view.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = createHeightAnimator(view, start, end, duration);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        });
        valueAnimator.start();
    }

    /**
     * The start argument is the final height: the view shrinks from its current height down to it,
     * then is set GONE. A call with (view, 0, 0) hides it after a zero-length run.
     */
    private void collapseHeightAndHide(final View view, int start, int duration) {
        int end = view.getHeight();
        ValueAnimator valueAnimator = createHeightAnimator(view, end, start, duration);
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
            }
        });
        valueAnimator.start();
    }

    /**
     * Writes the animated value into layoutParams.height on each frame; the view must already have
     * layout params, as views from the inflated layout do.
     */
    private ValueAnimator createHeightAnimator(final View view, int start, int end, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value;
                view.setLayoutParams(layoutParams);
            };
        });
        return valueAnimator;
    }
}
