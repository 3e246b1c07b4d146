/*
 * Runs a Wi-Fi safety check as a chain of four steps (connection, security, Wi-Fi, retry) and
 * reports each step and a final verdict to a Callback. restart begins the chain; each step sets
 * its pending flag, waits or sends its request, records an ok flag, then starts the next step. The
 * security step is the one that sends a request: on an I/O thread it builds a SecurityTestRequest
 * from the current SSID, local address, a resolved DNS server address and the operator type, then
 * maps the reply code to pass or fail. After the retry step, checkAfterDelay turns the four ok
 * flags into one onResult call. reset and restart cancel stored subscriptions and clear pending
 * flags, so late callbacks do nothing.
 */
package com.sysaren.linkme.app.w.ui.test.security;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.text.TextUtils;

import com.sysaren.linkme.app.w.api.SecurityTestRequest;
import com.sysaren.linkme.app.w.api.SecurityTestResponse;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.core.util.AddressUtils;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.net.BaseStatus;
import com.sysaren.linkme.lib.net.IRequestCallBack;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

/**
 *    WiFi 安全检测辅助类
 */
public class WifiSecurityHelper {

    /**
     * Step states sent to the Callback step methods: a passed step reports stateDone and a failed
     * security check reports stateFailed.
     */
    private final int stateIdle = 0;
    private final int stateChecking = 1;
    private final int stateDone = 2;
    private final int stateFailed = 3;

    private final int resultUnknown = 0;
    private final int resultSafe = 1;
    private final int resultRisky = 2;
    private final int resultUnsafe = 3;

    /**
     * Apart from onStart and reset's onWaiting, which run on the caller's thread, events come on
     * the main thread in run order: onConnectChecked, onSecurityChecked, onWifiChecked,
     * onRetryChecked, onWaiting, then onResult.
     */
    public interface Callback {

        void onStart();

        void onConnectChecked(int okOrErr);

        void onWaiting();

        // 安全检测
        void onSecurityChecked(int state);

        void onWifiChecked(int okOrErr);

        void onRetryChecked(int okOrErr);

        void onResult(int result);
    }

    /**
     * Written on the I/O thread by requestSecurityTest with the current connection, or null when
     * there is no valid one.
     */
    private WifiInfo wifiInfo;
    /**
     * A pending flag is set when its step starts and cleared by clearPending; each delayed
     * callback acts only while its flag is still set. The ok flags hold step results; reset keeps
     * them and restart clears them through clearResults.
     */
    private boolean connectPending, connectOk;
    private boolean securityPending, securityOk;
    private boolean wifiPending, wifiOk;
    private boolean retryPending, retryOk;

    /**
     * Kept so cancelAll can unsubscribe a step that has not fired yet; a null field means that
     * step never started.
     */
    private Subscription connectSub;
    private Subscription securitySub;
    private Subscription wifiSub;
    private Subscription retrySub;

    private Context context;
    private Callback listener;

    /**
     * Stores the context and listener only; nothing runs until restart or a start method is
     * called.
     */
    public WifiSecurityHelper(Context context, Callback listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Blocking DNS lookup, called here from the I/O thread; an unknown host yields an empty
     * string, which is then sent as the parsed IP.
     */
    private String resolveHost(String host) {
        String resolved = "";
        try {
            InetAddress inetAddress = InetAddress.getByName(host);
            resolved = inetAddress.getHostAddress();
        } catch (UnknownHostException e) {
            // 解析失败时返回空串
        }
        return resolved;
    }

    /**
     * Its own subscription is not kept, so cancelAll cannot stop it; reset works instead by
     * clearing the pending flags, which makes the isAllPending test below fail.
     */
    private void checkAfterDelay(int delay) {
        cancelAll();
        notifyChecking();

        Observable.just("")
                .delay(delay, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // True only when all four steps started in this run and neither reset nor
                        // restart has cleared the flags since.
                        if (isAllPending()) {
                            clearPending();
                            if (listener != null) {
                                // Safe only if all four steps passed. Otherwise a failed
                                // connection gives resultUnknown, and a passed connection with a
                                // failed security check gives resultRisky.
                                if (connectOk && securityOk && wifiOk && retryOk) {
                                    listener.onResult(resultSafe);
                                } else {
                                    if (!connectOk) {
                                        listener.onResult(resultUnknown);      // 检测未完成
                                    }
                                    // Example: a reply of code 200 with msg N leaves securityOk
                                    // false while the Wi-Fi and retry steps still pass, so this
                                    // branch sends resultRisky.
                                    if (connectOk && !securityOk) {
                                        listener.onResult(resultRisky);         // 有风险
                                    }
                                }
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("WifiSecurityHelper ", throwable);
                    }
                });
    }

    // 安全检测请求
    private void requestSecurityTest() {
        securityPending = true;
        // Six-digit value from AddressUtils.randomInt with bounds 100000 and 999999, sent as
        // exparm and copied into the placeholder response when no reply comes back.
        final String exparm = AddressUtils.randomInt(100000, 999999) + "";
        securitySub = Observable.create(new Observable.OnSubscribe<SecurityTestResponse>() {
            @Override
            public void call(final Subscriber<? super SecurityTestResponse> subscriber) {
                // The request callback emits the reply and completes unless the subscription was
                // cancelled; the status argument is not examined.
                SecurityTestRequest securityTestRequest = new SecurityTestRequest(new IRequestCallBack<SecurityTestResponse>() {
                    @Override
                    public void onResponse(BaseStatus status, SecurityTestResponse response) {
                        if (!subscriber.isUnsubscribed()) {
                            subscriber.onNext(response);
                            subscriber.onCompleted();
                        }
                    }
                });
                try {
                    // getValidConnectionInfo returns null unless the device holds a completed
                    // connection with a usable SSID and a non-zero address.
                    wifiInfo = WifiUtils.getValidConnectionInfo(context);
                    String ssid = WifiBridge.getCurrentSsid(context);
                    // With no SSID or no valid connection, null is emitted without a request;
                    // onNext then treats it as code 404, a failed check.
                    if (TextUtils.isEmpty(ssid) || wifiInfo == null) {
                        if (subscriber != null && !subscriber.isUnsubscribed()) {
                            subscriber.onNext(null);
                            subscriber.onCompleted();
                        }
                    } else {
                        securityTestRequest.ssid = ssid;
                        // The int address from WifiInfo is turned into text by
                        // AddressUtils.longToIp.
                        securityTestRequest.localIP = AddressUtils.longToIp(wifiInfo.getIpAddress());
                        // 使用默认的DNS服务器IP，即调用框架接口处理
                        List<String> dnsConf = ILibBisWifiContract.Factory.getSingleInstance().getDnsConfig();
                        // Only the first DNS config entry is resolved; an empty list throws here
                        // and lands in the catch below.
                        securityTestRequest.parsedIP = resolveHost(dnsConf.get(0));
                        securityTestRequest.operator = ILibBisWifiContract.Factory.getSingleInstance().getCurrentItem().wifiType.name();
                        securityTestRequest.exparm = exparm;
                        securityTestRequest.exec();
                    }
                } catch (Exception e) {
                    if (subscriber != null && !subscriber.isUnsubscribed()) {
                        subscriber.onNext(null);
                        subscriber.onCompleted();
                    }
                    Lg.e("WifiSecurityHelper WiFi安检请求失败e: ", e);
                }
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<SecurityTestResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(SecurityTestResponse data) {
                        // A reply arriving after reset has cleared securityPending is dropped;
                        // restart also unsubscribes the old request.
                        if (securityPending) {
                            if (data == null) {
                                data = new SecurityTestResponse();
                                data.code = "404";
                                data.exparam = exparm;
                            }
                            Lg.i("WifiSecurityHelper WifiSecurity doSecurityTest code="
                                    + data.code + ", msg=" + data.msg);
                            // Reply codes map to data: 200 with msg Y gives 0, 200 with N gives 2,
                            // 600 gives 3, anything else including the placeholder 404 gives 1;
                            // only 0 counts as a pass.
                            if (String.valueOf(200).equals(data.code) && "Y".equals(data.msg)) {
                                data.data = 0;
                            } else if (String.valueOf(200).equals(data.code) && "N".equals(data.msg)) {
                                data.data = 2;
                            } else if ("600".equals(data.code)) {
                                data.data = 3;
                            } else {
                                data.data = 1;
                            }

                            if (data.data == 0) {             // 安全AP
                                if (listener != null) {
                                    securityOk = true;
                                    listener.onSecurityChecked(stateDone);
                                }
                            } else {                // 危险AP，不安全AP
                                if (listener != null) {
                                    securityOk = false;
                                    listener.onSecurityChecked(stateFailed);
                                }
                            }

                            // The chain continues to the Wi-Fi step whether the security check
                            // passed or failed.
                            startWifiCheck();
                        }
                    }
                });
    }

    /**
     * Unsubscribes each started step; a step that already fired or was never started is skipped.
     */
    private void cancelAll() {
        cancelConnectCheck();
        cancelSecurityCheck();
        cancelWifiCheck();
        cancelRetry();
    }

    private void cancelConnectCheck() {
        if (connectSub != null) {
            if (!connectSub.isUnsubscribed()) {
                connectSub.unsubscribe();
            }
        }
    }

    private void cancelSecurityCheck() {
        if (securitySub != null) {
            if (!securitySub.isUnsubscribed()) {
                securitySub.unsubscribe();
            }
        }
    }

    private void cancelWifiCheck() {
        if (wifiSub != null) {
            if (!wifiSub.isUnsubscribed()) {
                wifiSub.unsubscribe();
            }
        }
    }

    private void cancelRetry() {
        if (retrySub != null) {
            if (!retrySub.isUnsubscribed()) {
                retrySub.unsubscribe();
            }
        }
    }

    private void notifyStarted() {
        if (listener != null) {
            listener.onStart();
        }
    }

    private void notifyChecking() {
        if (listener != null) {
            listener.onWaiting();
        }
    }

    /**
     * 重启
     */
    public void restart() {
        cancelAll();
        clearPending();
        clearResults();

        notifyStarted();
        startConnectCheck();
    }

    /**
     * 检测连接
     */
    public void startConnectCheck() {
        // After 500 ms on the main thread, marks the connection step done and starts the security
        // step; the flag test drops the callback if reset came first.
        connectPending = true;
        connectSub = Observable.just("")
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if (connectPending) {
                            if (listener != null) {
                                connectOk = true;
                                listener.onConnectChecked(stateDone);
                            }
                            startSecurityCheck();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("WifiSecurityHelper ", throwable);
                    }
                });
    }

    /**
     * 检测安全性
     */
    public void startSecurityCheck() {
        // onResult is reached only when startConnectCheck began the run, because the final test
        // also needs connectPending.
        requestSecurityTest();
    }

    /**
     * 检测WiFi
     */
    public void startWifiCheck() {
        // Same 500 ms pattern as the connection step, leading to the retry step.
        wifiPending = true;
        wifiSub = Observable.just("")
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if (wifiPending) {
                            if (listener != null) {
                                wifiOk = true;
                                listener.onWifiChecked(stateDone);
                            }
                            startRetryCheck();
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("WifiSecurityHelper ", throwable);
                    }
                });
    }

    /**
     * Last step: after 500 ms it marks retry done and hands off to checkAfterDelay for the
     * verdict.
     */
    public void startRetryCheck() {
        retryPending = true;
        retrySub = Observable.just("")
                .delay(500, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        if (retryPending) {
                            if (listener != null) {
                                retryOk = true;
                                listener.onRetryChecked(stateDone);
                            }
                            checkAfterDelay(500);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Lg.w("WifiSecurityHelper ", throwable);
                    }
                });
    }

    /**
     * 重置
     */
    public void reset() {
        cancelAll();
        clearPending();
        notifyChecking();
    }

    /**
     * The four flags are set in chain order, so this is true only once the retry step has started.
     */
    public boolean isAllPending() {
        return connectPending && securityPending && wifiPending && retryPending;
    }

    public void clearPending() {
        connectPending = false;
        securityPending = false;
        wifiPending = false;
        retryPending = false;
    }

    public void clearResults() {
        connectOk = false;
        securityOk = false;
        wifiOk = false;
        retryOk = false;
    }
}
