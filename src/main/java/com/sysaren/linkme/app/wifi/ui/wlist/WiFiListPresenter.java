/*
 * Drives a Wi-Fi list screen: it reads the scanned list through WifiBridge, picks which numbered
 * state the view shows, and routes a tap on a network into login, rights, password, portal or
 * connect flows. Network-detection events become messages 2000–2003 on a main-looper Handler, so
 * view updates run on the main thread. The same handler carries delayed messages: 2004 for a 6 s
 * recheck, 2005 for a 10 s open timeout and 2006 for a 1 s status refresh. While any of four flags
 * is set, the view is kept on state 6; resetStates clears the flags and cancels 2004 and 2005.
 * registerListeners must run before start, and release undoes both registrations and drops every
 * queued message.
 */
package com.sysaren.linkme.app.wifi.ui.wlist;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.sysaren.linkme.app.w.manager.right.UserRightManager;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.app.wifi.connect.SettingsNavigator;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiListHelper;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BasePresenter;
import com.sysaren.linkme.lib.widget.activity.IModel;

import java.util.List;

public class WiFiListPresenter extends BasePresenter<WifiListContract.View, WifiListContract.Model>
        implements WifiListContract.Presenter {

    private Context context;
    private boolean wifiOpened;
    private boolean wifiEnabling;
    private boolean authPending;
    private boolean dialogPending;
    /**
     * Time of the last Wi-Fi open request or open event, in epoch milliseconds; consumeOpenedFlag
     * measures elapsed time from it.
     */
    private long wifiOpenTime;
    /**
     * When true, checkNetResult ignores detection results. connectWithPassword sets it, and
     * resetNetCheckSkip or message 2006 clears it.
     */
    private boolean netCheckSkipped;
    private IListListener listListener;
    private NetDetectCallback netDetectCallback;

    /**
     * Main-looper handler, so detection callbacks and delayed checks all touch the view and flags
     * on one thread. getView() may return null here, which is why each view call is guarded.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg != null) {
                int nCmd = msg.what;
                WifiListContract.View view = getView();

                switch (nCmd) {
                    case 2000:
                        Lg.d("wf_WiFiListPresenter onWiFiOpened");
                        // Clearing first cancels any pending 2004/2005 from an earlier attempt
                        // before a fresh 6 s recheck is queued below.
                        resetStates();
                        wifiOpened = true;
                        if (view != null) {
                            view.dismissTipDialog();
                            view.showState(6);
                        }
                        WifiBridge.updateList();
                        // Restarts the clock, so the 6 s recheck and consumeOpenedFlag count from
                        // the moment Wi-Fi actually came on.
                        wifiOpenTime = System.currentTimeMillis();
                        scheduleTimeout();
                        break;
                    case 2001:
                        Lg.d("wf_WiFiListPresenter onWiFiClosed");
                        if (view != null) {
                            // The password dialog is dismissed before the reset, so no dialog is
                            // left over a network list that Wi-Fi-off has emptied.
                            view.dismissPasswordDialog();
                        }
                        resetStates();
                        if (view != null) {
                            view.showState(1);
                            view.setPortalLoading(false);
                        }
                        break;
                    case 2002:
                        Lg.d("wf_WiFiListPresenter onWiFiStated");
                        NetInfo netInfo = (NetInfo) msg.obj;
                        // If netInfo is null or there is no view, nothing happens, and
                        // checkNetResult is not run either.
                        if (netInfo != null && view != null) {
                            view.showNetStatus(netInfo.ssid, msg.arg1);
                            checkNetResult(netInfo);
                        }
                        break;
                    case 2003:
                        Lg.d("wf_WiFiListPresenter onWiFiDisConnected");
                        if (view != null) {
                            view.showConnected(null);
                        }
                        break;
                    case 2004:
                        // Ends any waiting state after the 6 s delay. wifiOpened is cleared here,
                        // so isWaiting can turn false and updateViewState can leave state 6 once a
                        // list arrives.
                        resetStates();
                        if (WifiBridge.isWifiEnabled(context)) {
                            WifiBridge.updateList();
                        }
                        break;
                    // Queued only by openWifiWithTimeout, 10 s out. Any resetStates before then,
                    // such as Wi-Fi opening or a non-empty list arriving, cancels it.
                    case 2005:
                        resetStates();
                        if (view != null) {
                            view.showState(1);
                            view.showOpenWifiTimeout();
                        }
                        break;
                    case 2006:
                        // Queued by delayWifiOpenCheck. The connect paths remove it, so a connect
                        // started within the 1 s delay stops this from lifting its net-check skip.
                        resetNetCheckSkip();
                        refreshCurrentStatus();
                        break;
                }
            }
        }
    };

    public WiFiListPresenter(Context context) {
        this.context = context;
    }

    private void scheduleTimeout() {
        // Every recheck uses the same 6000 ms delay and goes through message 2004.
        scheduleDelayedCheck(6000L);
    }

    private void scheduleDelayedCheck(long delayMillis) {
        handler.sendEmptyMessageDelayed(2004, delayMillis);
    }

    /**
     * True while Wi-Fi is coming on, has just opened, or the user is away in location or
     * permission settings; updateViewState then shows state 6.
     */
    private boolean isWaiting() {
        return wifiEnabling || wifiOpened || authPending || dialogPending;
    }

    private void enableWifi() {
        // wifiEnabling is set only when a change was actually requested; if Wi-Fi is already on,
        // no flag is raised.
        if (!WifiBridge.isWifiEnabled(context)) {
            WifiBridge.setWifiEnabled(context, true);
            wifiEnabling = true;
        }
    }

    private void resetStates() {
        // Message 2006 and netCheckSkipped are left untouched; only the waiting flags and the two
        // timeout messages are reset.
        handler.removeMessages(2004);
        handler.removeMessages(2005);
        wifiEnabling = false;
        wifiOpened = false;
        dialogPending = false;
        authPending = false;
    }

    private boolean consumeOpenedFlag() {
        // Example: wifiEnabling true, wifiOpenTime = T, called at T+3500 gives 3500 > 3000, so
        // true; at T+3000 it gives false. The flag is cleared either way, so a second call returns
        // false.
        boolean justOpened = wifiEnabling
                && System.currentTimeMillis() - wifiOpenTime
                > 3000L;
        wifiEnabling = false;
        return justOpened;
    }
    @Override
    public WifiListContract.Model createModel() {
        return new WifiListModelImpl();
    }

    @Override
    public void start() {
        // Shows the connected SSID first, then loads the list and subscribes to list updates.
        refreshCurrentStatus();
        startListening();
    }

    private void startListening() {
        // listListener is assigned only in registerListeners, so that call must come first for a
        // real listener to be added here.
        getView().resetList();
        loadWifiList();
        ILibBisWifiContract.Factory.getSingleInstance().addListListener(listListener);
    }

    private void loadWifiList() {
        List<WItem> wlist = WifiBridge.getList();
        getView().showWifiList(wlist);
        handleWifiList(wlist);
    }

    private void handleWifiList(List<WItem> mWifiList) {
        // An empty or null list leaves the screen to updateViewState, which may show waiting,
        // Wi-Fi off, location off or state 2.
        if (mWifiList == null || mWifiList.isEmpty()) {
            updateViewState();
        } else {
            // A non-empty list counts as success: the waiting flags are cleared and pending
            // timeouts are cancelled before state 0 is shown.
            resetStates();
            getView().showState(0);
        }
    }

    @Override
    public IModel initModel() {
        return createModel();
    }

    @Override
    public void openSettings() {
        SettingsNavigator.openWifiSettings(context);
    }

    @Override
    public void enableWifiAndWait() {
        // Sets wifiEnabling only if Wi-Fi was off. The waiting view, list request and 6 s recheck
        // happen in both cases.
        enableWifi();
        getView().showState(6);
        WifiBridge.updateList();
        wifiOpenTime = System.currentTimeMillis();
        scheduleTimeout();
    }

    @Override
    public void openWifiWithTimeout() {
        getView().showState(6);
        // The 10 s timeout is queued before Wi-Fi is enabled. Unlike enableWifiAndWait, no list
        // update or 2004 recheck is started here.
        handler.sendEmptyMessageDelayed(2005, 10000L);
        enableWifi();
    }

    @Override
    public void recheckState() {
        updateViewState();
        // After returning from location or permission settings, a 6 s recheck is queued if none is
        // pending. Its resetStates clears authPending and dialogPending, so state 6 cannot stay
        // forever.
        if ((dialogPending || authPending) && !hasPendingCheck()) {
            scheduleTimeout();
        }
    }

    @Override
    public void updateViewState() {
        // The checks run in priority order: waiting (6), Wi-Fi off (1), location off (4),
        // otherwise state 2.
        if (isWaiting()) {
            getView().showState(6);
        } else if (!WifiBridge.isWifiEnabled(context)) {
            getView().showState(1);
        } else if (!SettingsNavigator.isLocationEnabled(context)) {
            getView().showState(4);
        } else if (consumeOpenedFlag()) {
            getView().showState(2);
        } else {
            getView().showState(2);
        }
    }

    @Override
    public void openLocationSettings() {
        // authPending keeps the view on state 6 until a reset, through a list arriving, Wi-Fi
        // opening or the 2004 recheck.
        authPending = true;
        SettingsNavigator.openLocationSettings(context);
    }

    @Override
    public void requestLocationPermission() {
        // dialogPending plays the same role for the permission screen as authPending does for
        // location settings.
        dialogPending = true;
        SettingsNavigator.openPermissionSettings(context);
    }

    @Override
    public void connect(WItem item, int wifiType) {
        Lg.d("wf_WiFiListPresenter connect ssid:" + (item == null ? "null" : item.ssid) +
                ", wifitype: " + wifiType + ", gradeType: " +
                (item == null ? "unknown" : item.gradeType));
        // The type codes seen here are 1, 3, 5 and 4; any other value falls through to the final
        // generic branch.
        if (item == null) return;
        if (wifiType == 1) {
            // Type 1 acts only when the item's connected status is 14; otherwise the tap does
            // nothing.
            if (isAuthWifi(item)) {
                if (item.paSupport == 1 && item.wifiType != WifiType.TestShared) {
                    if (AuthInfo.isLoggedIn()) {
                        // gradeType 1 skips the rights lookup, so those items go straight to
                        // authentication once the user is logged in.
                        if(item.gradeType != 1 && UserRightManager.getInstance().lacksUserRight(context, AuthInfo.getUserId())) {
                            // 没有权限
                            Lg.d("wf_WiFiListPresenter auth pingan support wifi. no right show dialog ssid:" + item.ssid);
                            getView().showRequestRightDialog();
                        } else {
                            // 已有权限
                            Lg.d("wf_WiFiListPresenter auth pingan support wifi. ssid:" + item.ssid);
                            getView().authPinganWifi(item);
                        }
                    } else {
                        Lg.d("wf_WiFiListPresenter auth pingan no login, support wifi.1 ssid:" + item.ssid);
                        getView().showLoginDialog();
                    }
                } else {
                    Lg.d("wf_WiFiListPresenter auth normal wifi. ssid:" + item.ssid);
                    // A pending 2006 is cancelled so the 1 s status refresh cannot interrupt the
                    // portal page being opened.
                    handler.removeMessages(2006);
                    getView().setPortalLoading(true);
                    getView().showPortalPage();
                }
            }
        } else if (wifiType == 3) {
            if (AuthInfo.isLoggedIn()) {
                if(item.gradeType != 1 && UserRightManager.getInstance().lacksUserRight(context, AuthInfo.getUserId())) {
                    // 没有权限
                    Lg.d("wf_WiFiListPresenter connect pingan support wifi. no right show dialog ssid:" + item.ssid);
                    getView().showRequestRightDialog();
                    return;
                }
                // A not-ready item still connects when SIM and mobile data are both available;
                // otherwise the user gets a toast or a dialog instead.
                if (!WifiBridge.isItemReady(item)) {
                    if (SettingsNavigator.isSimReady(context) == false) {
                        Lg.d("wf_WiFiListPresenter toast no simcard. ssid:" + item.ssid);
                        // 提示客户插入sim卡
                        ToastUtil.toast(context, "连接免费WiFi，需要少量流量，您可以插入手机SIM卡后重试");
                    } else if (SettingsNavigator.isSimAndMobileDataReady(context) == false) {
                        // 已插入sim卡，但未开启数据网络，显示开启数据网络的dialog
                        Lg.d("wf_WiFiListPresenter showOpenNetworkDialog dialog. ssid:" + item.ssid);
                        getView().showOpenNetworkDialog();
                    } else {
                        // 当前网络已经可以使用，可以去上网验证
                        Lg.d("wf_WiFiListPresenter abnormal pingan support wifi connect. ssid:" + item.ssid);
                        getView().connectPinganWifi(item);
                        getView().showConnecting(item.ssid);
                    }
                    // Returns here so the ready-item connect below does not run a second time.
                    return;
                }
                Lg.d("wf_WiFiListPresenter connect pingan support wifi. ssid:" + item.ssid);
                getView().connectPinganWifi(item);
                getView().showConnecting(item.ssid);
            } else {
                Lg.d("wf_WiFiListPresenter no login or no guest dialog.2 ssid:" + item.ssid);
                getView().showLoginDialog();
            }
        } else if (wifiType == 5) {
            if (AuthInfo.isLoggedIn()) {
                if(item.gradeType != 1 && UserRightManager.getInstance().lacksUserRight(context, AuthInfo.getUserId())) {
                    // 没有权限
                    Lg.d("wf_WiFiListPresenter connect luck wifi. no right show dialog ssid:" + item.ssid);
                    getView().showRequestRightDialog();
                } else {
                    // 已有权限
                    Lg.d("wf_WiFiListPresenter connect luck wifi. ssid:" + item.ssid);
                    getView().connectLuckWifi(item.ssid);
                    getView().showConnecting(item.ssid);
                }
            } else {
                Lg.d("wf_WiFiListPresenter no login or no guest dialog.3 ssid:" + item.ssid);
                getView().showLoginDialog();
            }
        } else if (wifiType == 4) {
            // A password is asked for only when the network is secured and no pre-shared key is
            // stored for the SSID; open networks and saved ones connect at once with null
            // credentials.
            if (item.security != 0 && !ILibBisWifiContract.Factory.getSingleInstance().checkPreSharedKey(context, item.ssid)) {
                Lg.d("wf_WiFiListPresenter connect unsupport wifi show input dialog. ssid:" + item.ssid);
                getView().showPasswordDialog(item);
            } else {
                Lg.d("wf_WiFiListPresenter connect unsupport wifi. ssid:" + item.ssid);
                connectWithPassword(item, null, null);
            }
        }
        else {
            // 需要输入密码的非鹏安wifi  展示输入密码dialog view
            if (item.security != 0 && !ILibBisWifiContract.Factory.getSingleInstance().checkPreSharedKey(context, item.ssid)) {
                Lg.d("wf_WiFiListPresenter connect unsupport wifi show input dialog2. ssid:" + item.ssid);
                getView().showPasswordDialog(item);
            } else {
                // 加密的wifi，密码已经被系统保存，或者开放的wifi
                Lg.d("wf_WiFiListPresenter connect unsupport open wifi. ssid:" + item.ssid);
                connectWithPassword(item, null, null);
            }
        }
    }

    @Override
    public void connectWithPassword(WItem item, String username, String password) {
        // item must be non-null, since its ssid is read at once; connect checks for null before
        // reaching this.
        Lg.d("wf_WiFiListPresenter connect pingan unsupport wifi. ssid:" + item.ssid);
        handler.removeMessages(2006);
        // Detection results are ignored from here until 2006 or resetNetCheckSkip. A stale Success
        // or Portal result then cannot change the portal view during the new connection.
        skipNetCheck();
        // 需要输入密码的非鹏安wifi  进入连接流程
        getView().connectWifi(item, username, password);
        getView().showConnecting(item.ssid);
        // 如果是开放wifi，说明强制门户，需要显示强制门户加载页面
        if(WifiListHelper.isOpen(item)) {
            getView().setPortalLoading(true);
        }
    }

    @Override
    public void refreshWifiList() {
        List<WItem> mWifiList = WifiBridge.getList();
        getView().showWifiList(mWifiList);
        // With Wi-Fi off the list is still shown, but flags and timeouts stay as they are, so an
        // open-in-progress wait is not cancelled by an empty list.
        if (WifiBridge.isWifiEnabled(context)) {
            handleWifiList(mWifiList);
        }
    }

    @Override
    public void refreshCurrentStatus() {
        // WiFiListPresenter.refreshCurrentStatus 刷新当前状态
        NetInfo currentInfo = WifiBridge.getDetectNetInfo();
        // The SSID is used only when WifiBridge reports a connection, so a stale ssid on a
        // disconnected NetInfo is not shown.
        String currentSSID = WifiBridge.isConnected(currentInfo) ? currentInfo.ssid : null;
        if (TextUtils.isEmpty(currentSSID)) {
            getView().showConnected(null);
        } else {
            getView().showConnected(currentSSID);
            // state is dereferenced without a check, so callers pass a non-null NetInfo; here it
            // is known to be connected.
            checkNetResult(currentInfo);
        }
    }

    private boolean isAuthWifi(WItem item) {
        // Status 14 is the same code handleNetState keeps as its default for a portal result.
        return WifiListHelper.getConnectedStatus(item) == 14;
    }

    @Override
    public void checkNetResult(NetInfo state) {
        // WiFiListPresenter.checkNetResultAndUpdateStatus 检测网络状态并作出相应改变
        if (!isNetCheckSkipped()) {
            // Success ends the portal loading view, and Portal opens the portal page; every other
            // capability only logs.
            if (state.netCapability == NetCapability.Success) {
                getView().setPortalLoading(false);
                Lg.d("wf_WiFiListPresenter checkNetResultAndUpdateStatus net enable");
            } else if (state.netCapability == NetCapability.Portal) {
                // 显示强制门户页面
                getView().showPortalPage();
                Lg.d("wf_WiFiListPresenter checkNetResultAndUpdateStatus showPortalPage");
            } else {
                Lg.d("wf_WiFiListPresenter checkNetResultAndUpdateStatus others state.");
            }
        }
    }

    @Override
    public void resetNetCheckSkip() {
        netCheckSkipped = false;
    }

    @Override
    public void delayWifiOpenCheck() {
        // Message 2006 fires after 1000 ms unless a connect path removes it first.
        handler.sendEmptyMessageDelayed(2006, 1000);
    }

    @Override
    public void registerListeners() {
        // A new list listener is built on each call, while the net-detect callback below is
        // created once and reused.
        listListener = new IListListener() {
            @Override
            public void onWifiEnable(boolean enabled) {
            }

            public void onListPermission() {
                Lg.d("wf_WiFiListPresenter scan wifi onListPermission");
                getView().showState(2);
            }

            @Override
            public void onListUpdate() {
                refreshWifiList();
            }
        };
        if (netDetectCallback == null) {
            netDetectCallback = new NetDetectCallback() {
                @Override
                public void onNetDetectChange(NetInfo netInfo) {
                    handleNetState(netInfo);
                }
            };
        }
        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(netDetectCallback);
    }

    private void handleNetState(NetInfo state) {
        // 14 is the default: it stays for Portal, and for failures on a current item with
        // paSupport 1 whose type is not Shared, TestShared or ShangHu.
        int resultStatus = 14;
        if (state.netState == NetState.Enabled) {
            Lg.d("wf_WiFiListPresenter detect change wifi enabled");
            handler.sendEmptyMessage(2000);
        } else if (state.netState == NetState.Disabled) {
            Lg.d("wf_WiFiListPresenter detect change wifi disabled");
            handler.sendEmptyMessage(2001);
        } else if (state.netState == NetState.Connected) {
            // UnKnown gives 11, Success 12, Portal stays 14. Example: a Fail while the current
            // item has paSupport 1 and type Shared gives 13. Capabilities not listed also give 11.
            if (state.netCapability == NetCapability.UnKnown) {
                Lg.d("wf_WiFiListPresenter detect change wifi internet unknown, " + state.ssid);
                resultStatus = 11;
            } else if (state.netCapability == NetCapability.Success) {
                resultStatus = 12;
                Lg.d("wf_WiFiListPresenter detect change wifi internet success, " + state.ssid);
            } else if (state.netCapability == NetCapability.Portal) {
                Lg.d("wf_WiFiListPresenter detect change wifi internet portal, " + state.ssid);
            } else if (state.netCapability == NetCapability.ConnectTimeout
                    || state.netCapability == NetCapability.SocketTimeout
                    || state.netCapability == NetCapability.Fail) {
                WItem item = WifiBridge.getCurrentItem();
                // A null current item also falls to the else branch and reports 13.
                if (item != null && item.paSupport == 1 && item.wifiType != WifiType.Shared
                        && item.wifiType != WifiType.TestShared && item.wifiType != WifiType.ShangHu) {
                    Lg.d("wf_WiFiListPresenter detect change wifi internet portal, " + state.ssid);
                } else {
                    resultStatus = 13;
                    Lg.d("wf_WiFiListPresenter detect change wifi internet timeout or faild, " + state.ssid);
                }
            } else {
                Lg.d("wf_WiFiListPresenter wifi internet testing. ssid:" + state.ssid);
                resultStatus = 11;
            }
            // arg1 carries the status code worked out above, and case 2002 passes it to
            // showNetStatus.
            Message msg = handler.obtainMessage();
            msg.what = 2002;
            msg.obj = state;
            msg.arg1 = resultStatus;
            handler.sendMessage(msg);
            Lg.d("wf_WiFiListPresenter detecttest change wifi ssid:" + state.ssid);
        } else if (state.netState == NetState.Disconnected) {
            Lg.d("wf_WiFiListPresenter detecttest change wifi disconnected");
            handler.sendEmptyMessage(2003);
        }
    }

    private boolean isNetCheckSkipped() {
        return netCheckSkipped;
    }

    private void skipNetCheck() {
        netCheckSkipped = true;
    }

    public void cancelTimeout() {
        // Only the 6 s recheck is cancelled; the 10 s open timeout, the 1 s refresh and the
        // waiting flags are left as they are.
        handler.removeMessages(2004);
    }

    @Override
    public void release() {
        // Unregisters both listeners, then drops every queued message, so no delayed 2004–2006
        // runs against the view after release.
        getView().resetList();
        ILibBisWifiContract.Factory.getSingleInstance().removeListListener(listListener);
        unregisterNetDetect();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private boolean hasPendingCheck() {
        // Used by recheckState so a second 6 s recheck is not stacked on one already queued.
        return handler.hasMessages(2004);
    }

    private void unregisterNetDetect() {
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(netDetectCallback);
    }

}
