/*
 * Drives the screen shown after a WiFi connection attempt fails. onConnectResult picks the title,
 * hint and button by fail type, then either scans nearby networks or refreshes the current one.
 * For logged-in users without remaining flow it queries compensation, which requestObtain can then
 * claim. Network-detect callbacks arrive through netDetectCallback and are forwarded to a
 * main-looper Handler whose messages update the view, while list updates arrive through
 * listListener. registerListeners must run before onConnectResult because listListener is only
 * created there, and destroy undoes the registrations and drops queued messages.
 */
package com.sysaren.linkme.app.wifi.ui.list;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sysaren.linkme.app.w.api.FailObtainResponse;
import com.sysaren.linkme.app.w.api.FailQueryResponse;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiResource;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.widget.activity.BasePresenter;
import com.sysaren.linkme.lib.widget.activity.IModel;

import java.util.List;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class FailResultPresenterImpl extends BasePresenter<
        FailResultContract.FailResultView,
        FailResultContract.FailResultModel>
        implements FailResultContract.FailResultPresenterContract {

    /**
     * Released and cleared by releaseResource before each new connection and on destroy.
     */
    private WifiResource wifiResource;

    private IListListener listListener;

    /**
     * While true, updateNetStatus ignores detected states and so never shows the portal login. It
     * is set by startScanning and connectWifi and cleared only by the public disableNetChecking.
     */
    private boolean netChecking;

    /**
     * Time of the last WiFi enable, in milliseconds; refreshList waits 3000 ms past it before
     * showing the empty-list status. It stays 0 until enableWifi or an opened message, so an empty
     * list before then shows status 4 at once.
     */
    private long wifiOpenTime;
    /**
     * Notice texts from the last successful compensation query. requestObtain reuses them to
     * restore the action-2 button after a failed claim, and they stay null if no query has
     * succeeded.
     */
    private String notObtainNotice;
    private String titleNotice;

    @Override
    public IModel initModel() {
        return createModel();
    }

    /**
     * Public and overridable, so a subclass can return another model from initModel.
     */
    public FailResultContract.FailResultModel createModel() {
        return new FailResultModelImpl();
    }

    /**
     * Runs on whatever thread the detect library calls back on, so it only logs and posts a
     * message, and the view work happens in uiHandler on the main looper. Only Connected carries
     * the NetInfo as msg.obj, and a state outside these four posts nothing.
     */
    private void onNetInfoChanged(final NetInfo detectNetInfo) {
        if (detectNetInfo.netState == NetState.Enabled) {
            Lg.d("wf_FailResultPresenter detect change wifi enabled");
            uiHandler.sendEmptyMessage(MSG_WIFI_OPENED);
        } else if (detectNetInfo.netState == NetState.Disabled) {
            Lg.d("wf_FailResultPresenter detect change wifi disabled");
            uiHandler.sendEmptyMessage(MSG_WIFI_CLOSED);
        } else if (detectNetInfo.netState == NetState.Connected) {
            // The capability checks only log; every Connected state is posted regardless of its
            // capability.
            if (detectNetInfo.netCapability == NetCapability.UnKnown)
                Lg.d("wf_FailResultPresenter detect change wifi internet unknown, " + detectNetInfo.ssid);
            else if (detectNetInfo.netCapability == NetCapability.Success)
                Lg.d("wf_FailResultPresenter detect change wifi internet success, " + detectNetInfo.ssid);
            else if (detectNetInfo.netCapability == NetCapability.Portal)
                Lg.d("wf_FailResultPresenter detect change wifi internet portal, " + detectNetInfo.ssid);
            else if (detectNetInfo.netCapability == NetCapability.ConnectTimeout
                    || detectNetInfo.netCapability == NetCapability.SocketTimeout)
                Lg.d("wf_FailResultPresenter detect change wifi internet timeout, " + detectNetInfo.ssid);
            else if (detectNetInfo.netCapability == NetCapability.Fail)
                Lg.d("wf_FailResultPresenter detect change wifi internet fail, " + detectNetInfo.ssid);

            Message msg = uiHandler.obtainMessage();
            msg.what = MSG_WIFI_STATED;
            msg.obj = detectNetInfo;
            uiHandler.sendMessage(msg);
        } else if (detectNetInfo.netState == NetState.Disconnected) {
            Lg.d("wf_FailResultPresenter detect change wifi disconnected");
            uiHandler.sendEmptyMessage(MSG_WIFI_DIS_CONNECTED);
        }
    }

    private NetDetectCallback netDetectCallback;

    /**
     * Removes the same instance that registerListeners added, which is why that callback is
     * created once and kept in a field.
     */
    private void unregisterNetDetect() {
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(netDetectCallback);
    }

    /**
     * Subscribes on the io scheduler and observes on the main thread, so the view calls below run
     * on the UI thread. The loading bar is dismissed on every path, and the caller owns the
     * returned Subscription.
     */
    public Subscription requestObtain(String deviceId, String imsi) {
        return getModel().fetchFailObtain(deviceId, imsi)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<FailObtainResponse>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        getAssistView().dismissLoadingBar();
                        getView().showMessage("领取失败，网络异常，请检查后重试");
                        getView().showActionButton("立即领取", 2, notObtainNotice, titleNotice);
                        Lg.w("wf_FailResultPresenter ", e);
                    }

                    @Override
                    public void onNext(FailObtainResponse failObtainResponse) {
                        if (failObtainResponse == null) {
                            getAssistView().dismissLoadingBar();
                            getView().showMessage("领取失败，网络异常，请检查后重试");
                            getView().showActionButton("立即领取", 2, notObtainNotice, titleNotice);
                        } else if (failObtainResponse.isOK() && failObtainResponse.data != null) {
                            getAssistView().dismissLoadingBar();
                            getView().showResult(failObtainResponse.data.titleNotice
                                    , failObtainResponse.data.successNotice
                                    , failObtainResponse.data.buttonNotice);
                            getView().showActionButton(failObtainResponse.data.buttonNotice == null ?
                                    "去使用" : failObtainResponse.data.buttonNotice, 1, failObtainResponse.data.successNotice, titleNotice);
                        } else if (failObtainResponse.code() == 1004) {
                            getAssistView().dismissLoadingBar();
                            getView().setButtonVisible(false);
                            getView().showErrorMessage("领取失败，" + failObtainResponse.msg);
                        } else {
                            // For any other failure, an expired session triggers an async login.
                            // The action-2 button is then restored with the last query's notices
                            // so the user can try again.
                            getAssistView().dismissLoadingBar();
                            if (failObtainResponse.expire())
                                ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
                            getView().showMessage("领取失败，" + failObtainResponse.msg);
                            getView().showActionButton("立即领取", 2, notObtainNotice, titleNotice);
                        }
                    }
                });
    }

    /**
     * Hides the button and disconnects WiFi first, then queries compensation after 2000 ms. The
     * button reappears only when userTotalLeft is above 0, so a value of 0 keeps it hidden. Errors
     * are only logged, and an expired session triggers an async login without showing the button.
     */
    private void checkCompensation() {
        getView().setButtonVisible(false);
        getView().disconnectWifi();
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                Subscription subscription = getModel().fetchFailQuery()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Subscriber<FailQueryResponse>() {

                            public void handleQueryResponse(FailQueryResponse failQueryResponse) {
                                if (failQueryResponse != null
                                        && failQueryResponse.isOK()
                                        && failQueryResponse.data != null
                                        && failQueryResponse.data.userTotalLeft > 0) {
                                    getView().setButtonVisible(true);
                                    // Stored on the presenter rather than the subscriber so
                                    // requestObtain can reuse them later.
                                    FailResultPresenterImpl.this.titleNotice = failQueryResponse.data.titleNotice;
                                    FailResultPresenterImpl.this.notObtainNotice = failQueryResponse.data.notObtainNotice;
                                    getView().showActionButton("立即领取", 2,
                                            FailResultPresenterImpl.this.notObtainNotice, titleNotice);
                                } else if (failQueryResponse != null && failQueryResponse.expire()) {
                                    ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
                                }
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                Lg.w("wf_FailResultPresenter ", e);
                            }

                            @Override
                            public void onNext(FailQueryResponse failQueryResponse) {
                                handleQueryResponse(failQueryResponse);
                            }
                        });
                // The subscription is created inside the delayed runnable and cannot be returned,
                // so it is handed to the view for tracking.
                getView().trackSubscription(subscription);
            }
        }, 2000);
    }

    /**
     * Codes 0 and 3 show the fail reason and refresh without enabling net checking. Code 1 and
     * any other code start scanning, which suppresses the portal prompt. In every case a
     * logged-out user gets no button. Users with flow left get "去使用" directly, and the others wait
     * for the compensation query.
     */
    public void onConnectResult(int failType, String failReason, boolean hasRemainingFlow) {
        // Types 0 and 3 differ only in the title text. Both refresh without touching netChecking,
        // so a detected portal can still bring up the login.
        if (failType == 0) {
            refreshWifiState();
            getView().setTitleText("连接失败");
            getView().setTopIcon(true);
            if (!TextUtils.isEmpty(failReason)) {
                getView().showHint(true, failReason);
            } else {
                getView().showHint(false, null);
            }
            if (AuthInfo.isLoggedIn()) {
                if (hasRemainingFlow) {
                    getView().setButtonVisible(true);
                    getView().showActionButton("去使用", 1, "您还有示例流量可使用，上网同样快哦", "其他上网方式");
                } else {
                    checkCompensation();
                }
            } else {
                getView().setButtonVisible(false);
            }
        } else if (3 == failType) {
            refreshWifiState();
            getView().setTitleText("解锁失败");
            getView().setTopIcon(true);
            if (!TextUtils.isEmpty(failReason)) {
                getView().showHint(true, failReason);
            } else {
                getView().showHint(false, null);
            }
            if (AuthInfo.isLoggedIn()) {
                if (hasRemainingFlow) {
                    getView().setButtonVisible(true);
                    getView().showActionButton("去使用", 1, "您还有示例流量可使用，上网同样快哦", "其他上网方式");
                } else {
                    checkCompensation();
                }
            } else {
                getView().setButtonVisible(false);
            }
        } else if (1 == failType) {
            // startScanning runs before the view updates, so the 5000 ms timer 1001 starts at
            // once; connectWifi stops it later.
            startScanning();
            getView().setTopIcon(false);
            getView().setTitleText("附近没有可用WiFi");
            getView().showHint(true, "换个地方试试吧");
            if (AuthInfo.isLoggedIn()) {
                if (hasRemainingFlow) {
                    getView().setButtonVisible(true);
                    getView().showActionButton("去使用", 1, "您还有示例流量可使用，上网同样快哦", "其他上网方式");
                } else {
                    checkCompensation();
                }
            } else {
                getView().setButtonVisible(false);
            }
        } else {
            startScanning();
            getView().setTopIcon(false);
            getView().setTitleText("周围没有免费WiFi");
            getView().showHint(false, "");
            if (AuthInfo.isLoggedIn()) {
                if (hasRemainingFlow) {
                    getView().setButtonVisible(true);
                    getView().showActionButton("去使用", 1, "您还有示例流量可使用，上网同样快哦", "其他上网方式");
                } else {
                    checkCompensation();
                }
            } else {
                getView().setButtonVisible(false);
            }
        }
    }

    /**
     * Order matters here. netChecking is set before refreshSsid so that refreshSsid's
     * updateNetStatus call returns early and no portal prompt appears, and listening starts after
     * the SSID is shown.
     */
    private void startScanning() {
        enableNetChecking();
        refreshSsid();
        getView().startTimer(1001, 5 * 1000);
        startListening();
    }

    /**
     * Unlike startScanning, this leaves netChecking as it is and starts no timer, so refreshSsid
     * may still show the portal login.
     */
    private void refreshWifiState() {
        refreshSsid();
        startListening();
    }

    private boolean isNetChecking() {
        return this.netChecking;
    }

    private void enableNetChecking() {
        this.netChecking = true;
    }

    /**
     * Records the open time for refreshList's 3000 ms grace period and starts timer 1000 for 5000
     * ms. The same steps run again when the detect callback reports WiFi enabled.
     */
    public void enableWifi(Context context) {
        WifiBridge.setWifiEnabled(context, true);
        getView().showStatusImage(3);
        WifiBridge.updateList();
        wifiOpenTime = System.currentTimeMillis();
        getView().startTimer(1000, 5 * 1000);
    }

    /**
     * Null items are ignored. TestShared items go to the view's own connect path, and paSupport 1
     * items need login; without it, the data dialog opens and the list locks on that SSID. Other
     * items connect directly when open (security 0) or when a pre-shared key is already known for
     * the SSID, and otherwise prompt for a password.
     */
    public void onItemClick(WItem item, Context context) {
        if (item != null) {
            if (item.wifiType == WifiType.TestShared) {
                getView().connectLuckWifi(item.ssid);
            } else if (item.paSupport == 1) {
                if (AuthInfo.isLoggedIn()) {
                    getView().showAutoConnect(item);
                    getView().clearLockedSsid();
                    getView().unlockItems();
                } else {
                    getView().showOpenDataDialog();
                    getView().lockItems(item.ssid);
                }
            } else {
                if (item.security == 0) {
                    getView().clearLockedSsid();
                    connectWifi(context, item, null, null);
                    getView().unlockItems();
                } else if (ILibBisWifiContract.Factory.getSingleInstance().checkPreSharedKey(context, item.ssid)) {
                    getView().clearLockedSsid();
                    connectWifi(context, item, null, null);
                    getView().unlockItems();
                } else {
                    getView().showPasswordInput(item);
                }
            }
        }
    }

    /**
     * Stops scan timer 1001 and sets netChecking so portal detection during the attempt does not
     * show the login. The old resource is released before the view starts the new connection.
     */
    public void connectWifi(Context context, WItem wItem, String username, String password) {
        getView().stopTimer(1001);
        enableNetChecking();
        getView().showConnectingSsid(wItem.ssid);
        releaseResource();
        getView().connectWifi(wItem, username, password);
        getView().setPortalLoading(true);
    }

    /**
     * Acts only when netChecking is false: a Portal capability shows the portal login, while
     * Success and all other states only log.
     */
    public void updateNetStatus(NetInfo detectNetInfo) {
        if (isNetChecking()) {
            return;
        }
        if (detectNetInfo.netCapability == NetCapability.Success) {
            Lg.d("wf_FailResultPresenter updateStatusCheckNetResult net enable");
        } else if (detectNetInfo.netCapability == NetCapability.Portal) {
            getView().showPortalLogin();
        } else {
            Lg.d("wf_FailResultPresenter updateStatusCheckNetResult others state");
        }
    }

    /**
     * Unlike updateWifiList, an empty list within 3000 ms of wifiOpenTime keeps the current status
     * image. For example, with WiFi enabled at t, an empty update at t+1000 leaves status 3, while
     * one at t+4000 shows 4.
     */
    public void refreshList() {
        List<WItem> list = WifiBridge.getList();
        getView().showWifiList(list);
        if (list != null && list.size() != 0) {
            getView().showStatusImage(5);
        } else if (System.currentTimeMillis() - wifiOpenTime > 3 * 1000) {
            getView().showStatusImage(4);
        }
    }

    /**
     * listListener is rebuilt on every call, while netDetectCallback is reused so
     * unregisterNetDetect removes the same instance. This must run before startListening registers
     * listListener.
     */
    public void registerListeners() {
        listListener = new IListListener() {
            @Override
            public void onListUpdate() {
                Lg.d("wf_FailResultPresenter onListUpdate");
                refreshList();
            }

            @Override
            public void onListPermission() {
                getAssistView().showToast("获取WiFi失败，请打开地理位置权限");
            }

            @Override
            public void onWifiEnable(boolean b) {
            }
        };

        if (netDetectCallback == null) {
            netDetectCallback = new NetDetectCallback() {
                @Override
                public void onNetDetectChange(NetInfo netInfo) {
                    onNetInfoChanged(netInfo);
                }
            };
        }

        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(netDetectCallback);
    }

    /**
     * Timer 1002 runs for 20000 ms and is stopped when the detect callback reports WiFi enabled.
     */
    public void retryWifi(Context context) {
        getView().showStatusImage(2);
        getView().startTimer(1002, 20 * 1000);
        WifiBridge.setWifiEnabled(context, true);
    }

    /**
     * Shows the current list before registering the listener, so the view is filled even if no
     * update arrives.
     */
    private void startListening() {
        getView().resetList();
        updateWifiList();
        ILibBisWifiContract.Factory.getSingleInstance().addListListener(listListener);
    }

    public void disableNetChecking() {
        this.netChecking = false;
    }

    private void releaseResource() {
        if (wifiResource != null) {
            wifiResource.release();
            wifiResource = null;
        }
    }

    /**
     * Used when listening starts: an empty list shows status 4 at once, with no grace period.
     */
    private void updateWifiList() {
        List<WItem> list = WifiBridge.getList();
        getView().showWifiList(list);
        if (list != null && list.size() != 0) {
            getView().showStatusImage(5);
        } else {
            getView().showStatusImage(4);
        }
    }

    /**
     * Reads the detected SSID. Only a non-empty SSID also runs updateNetStatus, which itself does
     * nothing while netChecking is set.
     */
    public void refreshSsid() {
        String ssid = ILibBisWifiContract.Factory.getSingleInstance().getDetectNetInfo().ssid;
        if (TextUtils.isEmpty(ssid)) {
            getView().showConnectedSsid(null);
        } else {
            getView().showConnectedSsid(ssid);
            updateNetStatus(ILibBisWifiContract.Factory.getSingleInstance().getDetectNetInfo());
        }
    }

    /**
     * Removing all handler messages keeps already posted detect states from reaching the view
     * after teardown.
     */
    public void destroy() {
        getView().resetList();
        releaseResource();
        ILibBisWifiContract.Factory.getSingleInstance().removeListListener(listListener);
        unregisterNetDetect();
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Message what codes used only within uiHandler; they only need to be distinct from each
     * other.
     */
    private static final int MSG_WIFI_OPENED = 0x7d0;
    private static final int MSG_WIFI_CLOSED = 0x7d1;
    private static final int MSG_WIFI_STATED = 0x7d2;
    private static final int MSG_WIFI_DIS_CONNECTED = 0x7d3;
    /**
     * Bound to the main looper, so every view call triggered by detect callbacks runs on the UI
     * thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                switch (msg.what) {

                    // Stops retry timer 1002, then repeats enableWifi's steps without toggling
                    // WiFi again.
                    case MSG_WIFI_OPENED:
                        Lg.d("wf_FailResultPresenter onWiFiOpened");
                        getView().stopTimer(1002);
                        getView().showStatusImage(3);
                        WifiBridge.updateList();
                        wifiOpenTime = System.currentTimeMillis();
                        getView().startTimer(1000, 5 * 1000);
                        break;
                    case MSG_WIFI_CLOSED:
                        Lg.d("wf_FailResultPresenter onWiFiClosed");
                        getView().stopTimer(1000);
                        getView().showStatusImage(1);
                        break;
                    case MSG_WIFI_STATED:
                        Lg.d("wf_FailResultPresenter onWiFiStated");
                        // msg.obj is the NetInfo posted by onNetInfoChanged for the Connected
                        // state.
                        NetInfo netInfo = (NetInfo) msg.obj;
                        if (netInfo != null) {
                            getView().showConnectedSsid(netInfo.ssid);
                            updateNetStatus(netInfo);
                        }
                        break;
                    case MSG_WIFI_DIS_CONNECTED:
                        Lg.d("wf_FailResultPresenter onWiFiDisConnected");
                        getView().showConnectedSsid(null);
                        break;
                    default:
                        break;
                }
            }
        }
    };

}
