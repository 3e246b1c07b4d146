/*
 * Main screen that shows the device's WiFi and mobile-data state, picks which action buttons to
 * offer, and runs the connect, authenticate and open-settings flows those buttons start. Network
 * changes come from three sources: a detect callback, a broadcast receiver and a scan-list
 * listener. They are turned into integer messages on a Handler that holds the fragment weakly, and
 * dispatchWifiMessage redraws the title, tip and buttons through the show*State and
 * updateConnectTitle helpers. Each button stores a string tag when it is drawn, and the click
 * handlers branch on that tag, so drawing and clicking must use the same tag strings. An AP wait
 * checker and a portal check task gate most redraws: while either runs, state updates are skipped,
 * and their outcome arrives later as message 997, 998 or 999. Bus events, CMS config loads and an
 * embedded anydoor panel also change the announcement, the user rights and the bottom layout
 * margin.
 */
package com.sysaren.linkme.app.w;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.wifi.connect.ApWaitChecker;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.ConnectListener;
import com.sysaren.linkme.app.wifi.connect.NetworkChangeReceiver;
import com.sysaren.linkme.app.wifi.connect.PageRouter;
import com.sysaren.linkme.app.wifi.connect.SettingsNavigator;
import com.sysaren.linkme.app.wifi.connect.ShowStateListener;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiCheckTask;
import com.sysaren.linkme.app.wifi.connect.WifiConnector;
import com.sysaren.linkme.app.wifi.connect.WifiHelper;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.core.notification.AdConfigItem;
import com.sysaren.linkme.app.core.notification.AdInfo;
import com.sysaren.linkme.app.core.push.NotificationHelper;
import com.sysaren.linkme.app.w.ui.connect.WifiAuthActivity;
import com.sysaren.linkme.app.w.ui.connect.WifiConnActivity;
import com.sysaren.linkme.app.w.ui.test.FeedBackActivity;
import com.sysaren.linkme.app.w.ui.test.NetSpeedTestActivity;
import com.sysaren.linkme.app.w.ui.test.SecurityTestNewActivity;
import com.sysaren.linkme.app.wifi.ui.widget.AnnView;
import com.sysaren.linkme.app.wifi.ui.widget.CircleWaveAnimView;
import com.sysaren.linkme.app.wifi.ui.widget.RocketLoadingView;
import com.sysaren.linkme.app.wifi.ui.widget.WalletPopup;
import com.sysaren.linkme.app.wifi.ui.widget.WifiTipPopup;
import com.sysaren.linkme.app.wifi.ui.wlist.WiFiListActivity;
import com.sysaren.linkme.app.w.manager.right.UserRightManager;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.TimeUtil;
import com.sysaren.linkme.immutable.utils.UiUtil;
import com.sysaren.linkme.lib.bisbridge.Settings;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisbus.entity.StickyEvent;
import com.sysaren.linkme.lib.biscms.ILibBisCmsContract;
import com.sysaren.linkme.lib.biscms.entity.ConfigConstant;
import com.sysaren.linkme.lib.bisflow.ILibFlowContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;
import com.sysaren.linkme.lib.location.ILibLocationContract;
import com.sysaren.linkme.lib.location.entity.Location;
import com.sysaren.linkme.lib.storage.ILibStorageContract;
import com.sysaren.linkme.lib.widget.SpecialDialog;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BaseRxFragment;
import com.pingan.anydoor.anydoorui.nativeui.AnydoorView;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * 主界面
 */

public class MainFragment extends BaseRxFragment implements View.OnClickListener, ILibLocationContract.LocationListener {
    // UI Components
    private LinearLayout connectViewLayout;
    private RocketLoadingView rocketLoadingView;
    private LinearLayout wifiWaveLayout;
    private CircleWaveAnimView circleWaveAnimView;
    private NetworkImageView activityImageView;
    private LinearLayout activityLayout;
    private AnnView annView;
    private LinearLayout connectResultLayout;
    private TextView resultTitleText;
    private ImageView loadingImg;
    private TextView resultFailTitleText;
    private ImageView loadingResultTitleImg;
    private ImageView mainSavingBg;
    private LinearLayout bottomIncludeView;
    private LinearLayout includeView;
    private LinearLayout bottomSecureDetail;
    private LinearLayout bottomSpeedDetail;
    private LinearLayout bottomReportsDetail;
    private LinearLayout mainContentBtnLayout;
    private RelativeLayout connectBtn;
    private TextView connectBtnText;
    private RelativeLayout changeButton;
    private TextView changeBtnText;
    private ImageView changeBtnProgressBar;

    private ObjectAnimator rotationAnimator;
    /**
     * Set to 3, 1 or 2 by showAnnAutoOutOnce, for no user, logged-in user and any other user; -1
     * only marks that no announcement has been shown yet.
     */
    private int currentAnnType = -1;
    /**
     * Starts at 0, which showAnnAutoOutOnce never assigns, so the first announcement always
     * differs from it and expands the announcement view.
     */
    private int lastAnnType;

    // State
    private boolean isWifiOpening;
    private boolean isAnnouncementShown = false;
    /**
     * Set by sticky event 59. showTipsOnLayout reads it so that the benefits tip is posted
     * whichever comes second, the event or the first layout of the change button.
     */
    private boolean isStickyEventPending = false;
    /**
     * Becomes true once the change button text has been laid out, so the tip popup anchored to it
     * can compute its offset from a real width.
     */
    private boolean isTitleLayoutDone = false;
    private boolean isTipsDismissed = false;
    /**
     * True only between a tap on the re-find button and the next AP check result, so the rescan
     * outcome is reported once for each user request. Closing WiFi and the open timeout both clear
     * it.
     */
    private boolean isWifiCheckRequested = false;

    // Components
    private MessageHandler handler;
    /**
     * At most one anydoor auto-collapse timer is pending; scheduleAnyDoorClose unsubscribes the
     * previous timer before it starts a new one.
     */
    private Subscription timerSubscription;
    /**
     * The context passed to onAttach. onCreate and showWifiBenefitsTip cast it to Activity, so the
     * fragment must be attached to an Activity.
     */
    private Context appContext;

    // Popups
    private WifiTipPopup tipsPopup;
    private WalletPopup walletPopup;

    // Positions
    public int anyDoorPluginHeight;
    /**
     * The two anydoor heights in pixels. They are read in initViews and read again at each
     * info-bar animation start, and updateAnyDoorMargin uses them as the bottom margin of the
     * lower layout.
     */
    public int anyDoorInfoBarHeight;

    // WiFi check tasks
    private ApWaitChecker apCheckTask;
    /**
     * Both check tasks are created in initListeners. Until then isApChecking and isPortalChecking
     * report false, and the null checks around stop and start calls skip them.
     */
    private WifiCheckTask portalCheckTask;
    /**
     * Holds the callback of the auto-authentication started from message 999, so the connector
     * reports into an object the fragment keeps a reference to.
     */
    private ConnectCallback connectTask;

    // Network detection
    private NetworkChangeReceiver netReceiver;
    /**
     * Holds the three connectivity broadcast actions the receiver listens for; it is rebuilt each
     * time registerNetReceiver runs.
     */
    private IntentFilter intentFilter;

    // Listeners
    private NetDetectCallback netDetectCallback;
    /**
     * Added to the WiFi library in initListeners and removed in onDestroy; the same instance must
     * be passed to both calls.
     */
    private IListListener listListener;

    // Activity strings
    private String activityUrl;
    /**
     * The statistic id and the target URL of the activity banner. refreshActivityBanner overwrites
     * them only with non-empty values, and a click opens the URL only when it is non-empty.
     */
    private String activityStatisticId;

    // Anydoor & animation
    public boolean isAnyDoorCollapsedForCheck;
    /**
     * At most one margin animation runs: animateMargin ends a running one before it creates the
     * next, and onDestroy cancels it.
     */
    public ValueAnimator marginAnim;

    // Loading animations
    private AnimationDrawable loadingAnim;
    /**
     * Both drawables are taken from the image views after a resource is set, so they always point
     * at the frame animation currently shown in that view.
     */
    private AnimationDrawable loadingResultAnim;

    // Dialogs
    private SpecialDialog vpnSwitchDialog;
    /**
     * Each dialog is created lazily on first use and then reused. Its click listener is set again
     * each time it is shown, so the source value captured by the latest call is the one reported.
     */
    private SpecialDialog locationDialog;
    private SpecialDialog wifiOpenFailDialog;
    private SpecialDialog dataSwitchDialog;
    private SpecialDialog loginDialog;
    private SpecialDialog simDialog;

    /**
     * Posts WiFi and check events back to the thread that created it, which is the main thread in
     * onCreateView. It holds the fragment weakly, so delayed messages such as the 10-second open
     * timeout do not keep a destroyed fragment alive.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MainFragment> fragmentRef;

        MessageHandler(WeakReference<MainFragment> ref) {
            this.fragmentRef = ref;
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the fragment has been collected is dropped silently,
            // with no redraw.
            if (fragmentRef == null) return;
            MainFragment frag = fragmentRef.get();
            if (frag == null) return;
            frag.dispatchWifiMessage(msg);
        }
    }

    /**
     * Central state switch. Codes 2000 to 2003 come from onNetStateChanged, 997 to 999 from the
     * check tasks, handlePortalState and the connect callback, 1001 from the WiFi open timeout,
     * and 996 from the anydoor teardown. Every case except 996 clears isWifiOpening first, so any
     * WiFi news ends the opening state.
     */
    private void dispatchWifiMessage(Message msg) {
        switch (msg.what) {
            // Removing 1001 cancels the open timeout armed by the open-WiFi tap, so the fail
            // dialog is not shown once WiFi really came on. initConnectTitleResult then shows the
            // checking state and starts a new AP or portal check.
            case 2000: // WiFi opened
                Lg.d("wf_MainFragment onWiFiOpened");
                isWifiOpening = false;
                dismissWifiOpenFailDialog();
                handler.removeMessages(1001);
                initConnectTitleResult();
                // If the anydoor is in state 4 when WiFi comes on, it is collapsed and
                // isAnyDoorCollapsedForCheck is set. The 997 and 998 handlers then expand it again
                // once the check is over.
                if (WifiInitializer.getAnyDoor().getAnyDoorState() == 4) {
                    isAnyDoorCollapsedForCheck = true;
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                }
                // The benefits tip is shown only while WiFi is off (see the uprank bus event), so
                // it is closed and released once WiFi is on.
                if (tipsPopup != null) {
                    tipsPopup.dismiss();
                    tipsPopup = null;
                }
                break;
            // Stops both check tasks before redrawing, so a late check result cannot replace the
            // WiFi-off screen with a connected or scanning one.
            case 2001: // WiFi closed
                Lg.d("wf_MainFragment onWiFiClosed");
                isWifiCheckRequested = false;
                isWifiOpening = false;
                handler.removeMessages(1001);
                if (apCheckTask != null) apCheckTask.stop();
                if (portalCheckTask != null) portalCheckTask.stop();
                showWifiOffState();
                dismissLocationDialog();
                dismissVpnDialog();
                dismissWifiOpenFailDialog();
                break;
            // Redraws only when no check is running, because a running check ends with 997 or 998
            // and redraws through refreshConnectTitle then. The NetInfo is the one
            // onNetStateChanged put into msg.obj.
            case 2002: // WiFi state changed (carrying NetInfo)
                isWifiOpening = false;
                Lg.d("wf_MainFragment onWiFiStated ApRunning = " + isApChecking() + ", CheckWiFi NetRunning: " + isPortalChecking());
                if (!isApChecking() && !isPortalChecking()) {
                    NetInfo connNet = (NetInfo) msg.obj;
                    if (connNet != null && connNet.netState == NetState.Connected) {
                        updateConnectTitle(connNet);
                    }
                }
                break;
            // Same guard as 2002: with no check running, the screen falls back to the scan-result
            // states in refreshWifiState.
            case 2003: // WiFi disconnected
                isWifiOpening = false;
                Lg.d("wf_MainFragment onWiFiDisConnected ApRunning = " + isApChecking() + ", CheckWiFi NetRunning: " + isPortalChecking());
                if (!isApChecking() && !isPortalChecking()) {
                    refreshWifiState();
                }
                break;

            // Internal check results
            case 997: // check ended
                // Message 997 means a check ended without success. The anydoor collapsed for the
                // check is expanded again, then the fail animation plays and the portal task is
                // stopped only when that animation finishes.
                isWifiOpening = false;
                Lg.d("wf_MainFragment onWiFiCheckEndDing");
                if (isAnyDoorCollapsedForCheck) {
                    isAnyDoorCollapsedForCheck = false;
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(true);
                }
                // The check flags are read again inside the callback, because a new check may have
                // started while the animation ran; the title is left untouched in that case.
                rocketLoadingView.setStateWithCallback(STATE_ANIM_FAIL, new RocketLoadingView.AnimationEndCallback() {
                    @Override
                    public void onFinished() {
                        portalCheckTask.stop();
                        if (!isApChecking() && !isPortalChecking()) {
                            refreshConnectTitle();
                        }
                    }
                });
                break;
            // Message 998 is also RESULT_CODE_WIFI_OK, so a successful authentication and a
            // finished AP check take the same path: expand the anydoor and redraw from the current
            // network state.
            case 998: // check finished
                isWifiOpening = false;
                Lg.d("wf_MainFragment onWiFiCheckFinish");
                if (isAnyDoorCollapsedForCheck) {
                    isAnyDoorCollapsedForCheck = false;
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(true);
                }
                if (!isApChecking() && !isPortalChecking()) {
                    refreshConnectTitle();
                }
                break;
            // Message 999 is sent by handlePortalState only for a logged-in user on a connected,
            // supported and ready WiFi. Here the current SSID is matched against the scan list
            // once more before auto-authentication starts.
            case 999: // portal found, start auto authentication
                isWifiOpening = false;
                Lg.d("wf_MainFragment onWiFiCheckPortal");
                NetInfo curNet = WifiBridge.getDetectNetInfo();
                if (WifiBridge.isConnected(curNet)) {
                    WItem wItem = WifiBridge.findItemBySsid(curNet.ssid);
                    if (wItem != null) {
                        setResultText("正在为您认证当前WiFi", false);
                        // The callback is kept in connectTask; its onConnected or onConnectFailed
                        // later posts 998 or 997, which redraws the screen.
                        connectTask = new ConnectCallback(wItem);
                        startWifiConnect(wItem, connectTask);
                    } else {
                        Lg.i("wf_MainFragment check doConnect wItem is null");
                        // Without a matching list entry, it falls back to 997, so the fail
                        // animation plays and the screen is redrawn, and the user is asked by
                        // toast to try another WiFi.
                        handler.sendEmptyMessage(997);
                        ToastUtil.toast(appContext, "WiFi认证失败，换个WiFi试试吧！");
                    }
                } else {
                    handler.sendEmptyMessage(997);
                }
                break;
            // Fires when WiFi was not reported on within 10 000 ms of the open-WiFi tap. It does
            // the same cleanup as 2001 and then offers the system WiFi settings through the fail
            // dialog.
            case 1001: // WiFi open timeout
                Lg.d("wf_MainFragment onWiFiOpenFail");
                isWifiCheckRequested = false;
                isWifiOpening = false;
                if (apCheckTask != null) apCheckTask.stop();
                if (portalCheckTask != null) portalCheckTask.stop();
                showWifiOffState();
                dismissLocationDialog();
                dismissVpnDialog();
                showWifiOpenFailDialog();
                break;

            // Anydoor
            case 996: // Anydoor closed
                // Sent 370 ms after loadCommonCmsConfig tore the anydoor down, so the bottom
                // margin is computed again without the panel.
                Lg.d("wf_MainFragment XY_Anydoor switch closed");
                updateAnyDoorMargin();
                break;
            default:
                break;
        }
    }

    // ==========================================================================
    // State display helpers
    // ==========================================================================

    /**
     * Updates the rocket state and result text for mobile data or no network.
     */
    private void updateNetworkStatusText() {
        // Both SIM checks true shows the mobile-data state. Any other case, including a SIM with
        // mobile data switched off, shows the no-network state and text.
        if (SettingsNavigator.isSimReady(appContext) && SettingsNavigator.isSimAndMobileDataReady(appContext)) {
            rocketLoadingView.setState(STATE_DETECT_MEASURE);
            setResultText("流量上网中", false);
        } else {
            rocketLoadingView.setState(STATE_DETECT_NOSIM);
            setResultText("未连接网络", false);
        }
    }

    /**
     * All show*State helpers follow one pattern: status text, tip text, hide the saving
     * background, show the button row, pick the buttons, then setConnectLayoutState. The tag given
     * to setChangeButton decides what onChangeWifiBtnClick does on the next tap.
     */
    private void showWifiOffState() {
        updateNetworkStatusText();
        setTipText("连接WiFi，请先开启WiFi开关", false);
        UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
        UiUtil.setVisibility(mainContentBtnLayout, View.VISIBLE);
        UiUtil.setVisibility(connectBtn, View.GONE);
        UiUtil.setVisibility(changeButton, View.VISIBLE);
        setChangeButton(true, "开启WiFi开关", "OpenWiFiBtn", false);
        setConnectLayoutState(40, View.INVISIBLE);
    }

    /**
     * isWifiOpening is set to true here and nowhere else. While it is true, refreshWifiStateIfIdle
     * keeps this screen instead of drawing scan results, and onResume skips its refresh. The
     * change button is disabled with a spinning icon, and its tag OpeningWiFiBtn is ignored on
     * click.
     */
    private void showWifiOpeningState() {
        isWifiOpening = true;
        updateNetworkStatusText();
        setTipText("正在开启WiFi开关", true);
        UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
        UiUtil.setVisibility(mainContentBtnLayout, View.VISIBLE);
        UiUtil.setVisibility(connectBtn, View.GONE);
        UiUtil.setVisibility(changeButton, View.VISIBLE);
        setChangeButton(false, "WiFi开启中", "OpeningWiFiBtn", false);
        setConnectLayoutState(40, View.INVISIBLE);
    }

    /**
     * Shown after a re-find tap or an enabled location switch; the disabled button with tag
     * ReFindingWiFiBtn waits for the AP check, whose result (997 or 998) redraws the screen.
     */
    private void showWifiSearchingState() {
        updateNetworkStatusText();
        setTipText("正在查找WiFi", true);
        UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
        UiUtil.setVisibility(mainContentBtnLayout, View.VISIBLE);
        UiUtil.setVisibility(connectBtn, View.GONE);
        UiUtil.setVisibility(changeButton, View.VISIBLE);
        setChangeButton(false, "正在查找WiFi", "ReFindingWiFiBtn", false);
        setConnectLayoutState(40, View.INVISIBLE);
    }

    /**
     * Routes the connected title update based on current WiFi state.
     */
    private void refreshConnectTitle() {
        // Three-way choice: WiFi off gives the off screen, WiFi on and connected gives
        // updateConnectTitle, and WiFi on but not connected gives the scan-result states.
        if (WifiBridge.isWifiEnabled(appContext)) {
            NetInfo netInfo = WifiBridge.getDetectNetInfo();
            Lg.d("wf_MainFragment update ConnectTitle Result netInfo = " + netInfo);
            if (WifiBridge.isConnected(netInfo)) {
                updateConnectTitle(netInfo);
            } else {
                refreshWifiState();
            }
        } else {
            showWifiOffState();
        }
    }

    /**
     * Routes the wifi state display based on scan results.
     */
    private void refreshWifiState() {
        // An empty scan list gives the not-found screen. Otherwise the supported count decides:
        // for example, 12 networks with 3 supported show "found 3 free WiFi", and 12 with 0
        // supported show the unconnected screen.
        if (WifiBridge.getListCount() == 0) {
            showNoWifiFoundState();
        } else {
            int supportCount = WifiBridge.getSupportCount();
            if (supportCount > 0) {
                showFoundWifiState(supportCount);
            } else {
                showUnconnectedState();
            }
        }
    }

    /**
     * An empty scan list is blamed on location. With the location switch on, the button opens the
     * app's permission settings; with it off, it opens the location switch. Both variants offer a
     * white re-find button.
     */
    private void showNoWifiFoundState() {
        updateNetworkStatusText();
        UiUtil.setVisibility(mainContentBtnLayout, View.VISIBLE);
        if (SettingsNavigator.isLocationEnabled(appContext)) {
            setTipText("没有查找到WiFi，可能是位置权限未开启", false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(connectBtn, View.VISIBLE);
            setConnectButton(true, "开启位置权限", "OpenAppPositionBtn");
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "重新查找", "ReFindWiFiBtn", true);
        } else {
            setTipText("查找免费WiFi，请先开启手机定位开关", false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(connectBtn, View.VISIBLE);
            setConnectButton(true, "开启定位开关", "OpenLocalPositionBtn");
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "重新查找", "ReFindWiFiBtn", true);
        }
        setConnectLayoutState(20, View.INVISIBLE);
    }

    /**
     * The count shown is the supported count passed in by refreshWifiState.
     */
    private void showFoundWifiState(int count) {
        updateNetworkStatusText();
        setTipText("已为您找到" + count + "个免费WiFi", false);
        UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
        UiUtil.setVisibility(mainContentBtnLayout, View.VISIBLE);
        UiUtil.setVisibility(connectBtn, View.GONE);
        UiUtil.setVisibility(changeButton, View.VISIBLE);
        // If at least one supported network is ready, the button does a one-tap connect
        // (ConnectWiFiBtn); otherwise it only opens the WiFi list (OpenWiFiListBtn).
        if (WifiBridge.getReadyCount() > 0) {
            setChangeButton(true, "一键连WiFi", "ConnectWiFiBtn", false);
        } else {
            setChangeButton(true, "去连WiFi", "OpenWiFiListBtn", false);
        }
        setConnectLayoutState(40, View.INVISIBLE);
    }

    private void showUnconnectedState() {
        // Networks exist but none is supported. Only a SIM with mobile data off gets a tip and a
        // button that opens the data settings; both other cases hide the tip and offer the WiFi
        // list.
        updateNetworkStatusText();
        UiUtil.setVisibility(mainContentBtnLayout, View.VISIBLE);
        UiUtil.setVisibility(connectBtn, View.GONE);
        if (SettingsNavigator.isSimReady(appContext) && SettingsNavigator.isSimAndMobileDataReady(appContext)) {
            setTipText(null, false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "去连WiFi", "OpenWiFiListBtn", false);
        } else if (SettingsNavigator.isSimReady(appContext)) {
            setTipText("连接免费WiFi，请先开启流量开关", false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "开启流量开关", "OpenNetworkDataBtn", false);
        } else {
            setTipText(null, false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "去连WiFi", "OpenWiFiListBtn", false);
        }
        setConnectLayoutState(40, View.INVISIBLE);
    }

    // ==========================================================================
    // Click handlers
    // ==========================================================================

    /**
     * Handle announcement click action.
     */
    private void handleAnnClick() {
        // The tag comes from setAnnouncement and is cleared by hideAnnouncement, so a hidden or
        // never-set announcement does nothing on click.
        if (annView == null) return;
        String tag = (String) annView.stateText.getTag();
        if (tag != null && tag.equals("BannerTag")) {
            AdInfo bannerItem = CmsConfig.getBannerItem();
            if (bannerItem != null) {
                PageRouter.openPage(appContext, "", bannerItem.url);
                WifiStatReporter.remainTimeHistoryClick(bannerItem.id);
            }
        } else if (tag != null && tag.equals("RegisterTag")) {
            // A missing register item or one with an empty title, and an item with an empty URL,
            // all lead to the login page; only a titled item with a URL opens that URL.
            AdInfo registerItem = CmsConfig.getRegisterGuideItem();
            if (registerItem != null && !TextUtils.isEmpty(registerItem.title)) {
                if (TextUtils.isEmpty(registerItem.url)) {
                    PageRouter.openLoginPage(appContext);
                } else {
                    PageRouter.openPage(appContext, "", registerItem.url);
                }
                WifiStatReporter.remainTimeHistoryClick(registerItem.id);
            } else {
                PageRouter.openLoginPage(appContext);
            }
        } else if (tag != null && tag.equals("externalTag")) {
            // The external tag uses the same banner item as BannerTag but reports a top-banner
            // click instead of a history click.
            AdInfo bannerItem = CmsConfig.getBannerItem();
            if (bannerItem != null) {
                PageRouter.openPage(appContext, "", bannerItem.url);
                WifiStatReporter.topBannerClick();
            }
        }
    }

    /**
     * Handle change WiFi button click based on current button tag.
     */
    private void onChangeWifiBtnClick() {
        // Branches on the tag the last show*State or updateConnectTitle call gave the change
        // button. Tags with no matching branch fall through to the last else and only log.
        String tag = (String) changeBtnText.getTag();
        if (tag != null && tag.equals("OpenWiFiBtn")) {
            // Clearing any pending 1001 first means repeated taps keep exactly one 10-second
            // timeout. Message 2000 or 2001 removes it again when the system reports the result.
            handler.removeMessages(1001);
            handler.sendEmptyMessageDelayed(1001, 10000);
            showWifiOpeningState();
            WifiBridge.setWifiEnabled(appContext, true);
            // Reports 2 when a SIM is ready and mobile data is on, and 1 otherwise.
            WifiStatReporter.openWifiClick(SettingsNavigator.isSimReady(appContext)
                    && SettingsNavigator.isSimAndMobileDataReady(appContext) ? 2 : 1);
            Lg.i("wf_MainFragment check click and start open wifi task");
        } else if (tag != null && tag.equals("OpeningWiFiBtn")) {
            // Opening wifi, nothing to do
        } else if (tag != null && tag.equals("ReFindWiFiBtn")) {
            Lg.i("wf_MainFragment check click start checking ap task");
            // The AP check starts with true here and with false from showNetworkCheckingState. The
            // flag makes its result handler report the rescan outcome.
            isWifiCheckRequested = true;
            showWifiSearchingState();
            if (apCheckTask != null) apCheckTask.startCheck(true);
        } else if (tag != null && tag.equals("ReFindingWiFiBtn")) {
            // Finding wifi, nothing to do
        } else if (tag != null && tag.equals("OpenNetworkDataBtn")) {
            Lg.i("wf_MainFragment check click start go mobile data setting");
            SettingsNavigator.openDataRoamingSettings(appContext);
            WifiStatReporter.openMobileBtnClick();
        } else if (tag != null && tag.equals("OpenWiFiListBtn")) {
            // Opening the list requires a login; a guest gets the login dialog with source "5"
            // instead.
            if (AuthInfo.isLoggedIn()) {
                Lg.i("wf_MainFragment check click start goToWiFiListActivity");
                WifiStatReporter.connWifiClick(getStatusByWifiInfo());
                openWifiListActivity(1);
            } else {
                Lg.i("wf_MainFragment check click not login not guest connected support wifi open data dialog");
                showLoginDialog("5");
            }
        } else if (tag != null && tag.equals("ChangeWiFiBtn")) {
            Lg.i("wf_MainFragment check click change btn ---*** change wifi ***---");
            if (AuthInfo.isLoggedIn()) {
                WifiStatReporter.connectClickSource2("y");
            } else {
                WifiStatReporter.connectClickSource2("other");
            }
            // Change mode (true) and smart connect (false, for ConnectWiFiBtn) share
            // connectWithVpnCheck; the flag only changes which activity type and report source
            // follow.
            connectWithVpnCheck(true);
        } else if (tag != null && tag.equals("ConnectWiFiBtn")) {
            Lg.i("wf_MainFragment check click connect btn ===*** smart connect ***===");
            if (AuthInfo.isLoggedIn()) {
                WifiStatReporter.connectClickSource1("y");
            } else {
                WifiStatReporter.connectClickSource1("other");
            }
            connectWithVpnCheck(false);
        } else {
            Lg.i("wf_MainFragment check click other btn and nothing to do");
        }
    }

    /**
     * Handle connect button click based on current button tag.
     */
    private void onConnectBtnClick() {
        // Branches on the connect button tag, which only showNoWifiFoundState and
        // updateConnectTitle set; its three tags are the auth and the two location buttons.
        String tag = (String) connectBtnText.getTag();
        if (tag != null && tag.equals("AuthWiFiBtn")) {
            Lg.i("wf_MainFragment check auth is auth wifi start check");
            checkWifiAuth();
        } else if (tag != null && tag.equals("OpenAppPositionBtn")) {
            Lg.i("wf_MainFragment check auth weather has app permission");
            WifiStatReporter.locationBtnClick(1);
            openAppPermissionSettings();
        } else if (tag != null && tag.equals("OpenLocalPositionBtn")) {
            Lg.i("wf_MainFragment check auth weather has location permission");
            WifiStatReporter.locationBtnClick(2);
            // When the location switch is already on, the tap starts a rescan instead of opening
            // settings, so the label can be out of date without leading to a useless settings
            // page.
            if (SettingsNavigator.isLocationEnabled(appContext)) {
                Lg.i("wf_MainFragment check auth has location and checking ap task");
                showWifiSearchingState();
                if (apCheckTask != null) apCheckTask.startCheck(true);
            } else {
                openLocationSettings();
            }
        }
    }

    // ==========================================================================
    // Auth & WiFi actions
    // ==========================================================================

    /**
     * Check WiFi authentication state and either auth or show data dialog.
     */
    private void checkWifiAuth() {
        // The current SSID is matched against the scan list; paSupport 1 marks a supported
        // network. Supported networks go through the login, rights and readiness checks; other
        // known networks open the network probe page; an SSID not in the list does nothing.
        WItem currItem = WifiBridge.findItemBySsid(WifiBridge.getCurrentSsid(appContext));
        if (currItem != null && currItem.paSupport == 1) {
            WifiStatReporter.clickAcWifi(1);
            Lg.d("wf_MainFragment check auth ssid: " + currItem.ssid + ", wifitype: " +
                    currItem.wifiType + ", gradeType: " + currItem.gradeType);
            if (AuthInfo.isLoggedIn()) {
                // With a gradeType other than 1 and lacksUserRight true, the wallet popup is shown
                // instead of authenticating.
                if (currItem.gradeType != 1 && UserRightManager.getInstance().lacksUserRight(appContext, AuthInfo.getUserId())) {
                    Lg.i("wf_MainFragment check auth is login and do not has right will show dialog");
                    showWalletPopup();
                } else if (WifiBridge.isItemReady(currItem)) {
                    Lg.i("wf_MainFragment check auth is login and will auth one support wifi");
                    startConnectActivity(0);
                } else {
                    Lg.i("wf_MainFragment check auth SIM");
                    handleDataState("2");
                }
            } else {
                Lg.i("wf_MainFragment check auth not login not guest connected support wifi open data dialog");
                showLoginDialog("2");
            }
        } else if (currItem != null) {
            Lg.i("wf_MainFragment check auth is other wifi is not xingyun support, will goto web portal");
            PageRouter.openPage(appContext,"", ApiUrls.getNetworkProbeUrl());
            WifiStatReporter.clickAcWifi(2);
        } else {
            Lg.i("wf_MainFragment check auth current wifi is disconnect");
        }
    }

    // ==========================================================================
    // Dialog helpers
    // ==========================================================================

    private void showWifiOpenFailDialog() {
        // The dialog is built once and reused; only its click listener is replaced on each show.
        if (wifiOpenFailDialog == null) {
            SpecialDialog dialog = new SpecialDialog(appContext);
            dialog.setTitle("WiFi开关开启失败");
            dialog.setMessage("WiFi开关开启失败，请前往系统设置开启");
            dialog.showNegitiveButton(true);
            dialog.showPositiveButton(true);
            dialog.setNegativeButton("取消");
            dialog.setPositiveButton("去开启");
            dialog.setCloseButtonInvisible();
            wifiOpenFailDialog = dialog;
        }
        // Skipped while the dialog is already showing, so the show statistic is not reported twice
        // for one dialog.
        if (!wifiOpenFailDialog.isShowing()) {
            wifiOpenFailDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            wifiOpenFailDialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            WifiStatReporter.noWifiOpen(SettingsNavigator.isSimAndMobileDataReady(appContext) ? 2 : 1);
                            wifiOpenFailDialog.dismiss();
                            openWifiSettings();
                            break;
                    }
                }
            });
            wifiOpenFailDialog.show();
            WifiStatReporter.noWifi(SettingsNavigator.isSimReady(appContext)
                    && SettingsNavigator.isSimAndMobileDataReady(appContext) ? 2 : 1);
        }
    }

    /**
     * This and the other dismiss helpers accept a dialog that was never created, so callers need
     * no null check.
     */
    private void dismissWifiOpenFailDialog() {
        if (wifiOpenFailDialog != null && wifiOpenFailDialog.isShowing()) {
            wifiOpenFailDialog.dismiss();
        }
    }

    private void openWifiSettings() {
        SettingsNavigator.openWifiSettings(appContext);
    }

    private void dismissDataDialog() {
        if (dataSwitchDialog != null && dataSwitchDialog.isShowing()) {
            dataSwitchDialog.dismiss();
        }
    }

    private void openDataSettings() {
        SettingsNavigator.openDataRoamingSettings(appContext);
    }

    private void dismissLoginDialog() {
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.dismiss();
        }
    }

    private void dismissSimDialog() {
        if (simDialog != null && simDialog.isShowing()) {
            simDialog.dismiss();
        }
    }

    private void dismissVpnDialog() {
        if (vpnSwitchDialog != null && vpnSwitchDialog.isShowing()) {
            vpnSwitchDialog.dismiss();
        }
    }

    private void dismissLocationDialog() {
        if (locationDialog != null && locationDialog.isShowing()) {
            locationDialog.dismiss();
        }
    }

    private void openLocationSettings() {
        SettingsNavigator.openLocationSettings(appContext);
    }

    private void openAppPermissionSettings() {
        SettingsNavigator.openPermissionSettings(appContext);
    }

    // ==========================================================================
    // Event handling
    // ==========================================================================

    /**
     * Handle auth complete result UI update.
     */
    private void onWifiAuthSuccess() {
        // When the fragment is visible, the service page is opened from the fixed in-app link;
        // otherwise the user only gets a toast. In both cases the two bus events are sent
        // afterwards.
        if (isVisible()) {
            PageRouter.openPage(appContext, "", "paxklinkme://open?page=service&jmpsrc=2");
        } else {
            ToastUtil.toast(appContext, "WiFi认证成功，请放心上网！");
        }
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(BUS_EVENT_PA_WIFI_AUTHEN_SUCCESS, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(BUS_EVENT_FLOW_INDICATOR_TOOLTIP, null));
    }

    /**
     * Schedule anydoor to collapse after 5 seconds if folding is configured.
     */
    private void scheduleAnyDoorClose() {
        // Does nothing unless the CMS config folds the anydoor. Otherwise, after 5 seconds on the
        // main thread it collapses the anydoor, and a newer call replaces an older pending timer.
        if (!CmsConfig.isAnyDoorFolded()) return;
        if (timerSubscription != null && !timerSubscription.isUnsubscribed()) {
            timerSubscription.unsubscribe();
        }
        timerSubscription = Observable.timer(5, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .map(new Func1<Long, Object>() {
                    @Override
                    public Object call(Long l) {
                        WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                        return null;
                    }
                }).subscribe();
        // The timer is also handed to the base fragment's subscribe, as every Rx subscription in
        // this fragment is.
        subscribe(timerSubscription);
    }

    // ==========================================================================
    // UI helpers
    // ==========================================================================

    /**
     * Show wallet/benefits popup.
     */
    private void showWalletPopup() {
        // While one wallet popup is showing, further calls return; otherwise a new popup is built
        // with the title, content and URL of the current pay item.
        if (walletPopup != null && walletPopup.isShowing()) return;
        walletPopup = new WalletPopup(getActivity());
        final AdConfigItem adConfigItem = CmsConfig.getPayItem();
        walletPopup.setTitle(adConfigItem.title);
        walletPopup.setContent(adConfigItem.content);
        final String url = adConfigItem.url;
        walletPopup.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (walletPopup != null && walletPopup.isShowing()) {
                    if (!isVisible()) {
                        walletPopup.setAllowAutoDismiss(false);
                    }
                    walletPopup.dismiss();
                }
            }
        });
        walletPopup.setOnConfirmClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WifiStatReporter.userRightsClick();
                walletPopup.dismissWithOutAnima();
                // Before the wallet page opens, disconnectIfFailed gets the current detect info,
                // and the popup closes without animation so the page opens at once.
                WifiBridge.disconnectIfFailed(appContext, WifiBridge.getDetectNetInfo());
                PageRouter.openPage(appContext, "理财钱包", url);
            }
        });
        walletPopup.showPopupWindow();
        WifiStatReporter.userRightsShow();
    }

    /**
     * Update the bottom layout margin based on current anydoor state.
     */
    private void updateAnyDoorMargin() {
        // Margin table: with the anydoor open, state 4 uses the plugin height, state 0 the
        // info-bar height and any other state 0. When the tool row (includeView) is visible, 8 dp
        // is added. Example: plugin height 300 px at density 2 gives 316 px.
        if (WifiInitializer.getAnyDoor().isAnyDoorOpen()) {
            if (includeView.getVisibility() == View.VISIBLE) {
                if (WifiInitializer.getAnyDoor().getAnyDoorState() == 4) {
                    setBottomMargin(bottomIncludeView, anyDoorPluginHeight + UiUtil.dip2px(getActivity(), 8));
                } else if (WifiInitializer.getAnyDoor().getAnyDoorState() == 0) {
                    setBottomMargin(bottomIncludeView, anyDoorInfoBarHeight + UiUtil.dip2px(getActivity(), 8));
                } else {
                    setBottomMargin(bottomIncludeView, UiUtil.dip2px(getActivity(), 8));
                }
            } else {
                if (WifiInitializer.getAnyDoor().getAnyDoorState() == 4) {
                    setBottomMargin(bottomIncludeView, anyDoorPluginHeight);
                } else if (WifiInitializer.getAnyDoor().getAnyDoorState() == 0) {
                    setBottomMargin(bottomIncludeView, anyDoorInfoBarHeight);
                } else {
                    setBottomMargin(bottomIncludeView, 0);
                }
            }
        } else {
            if (includeView.getVisibility() == View.VISIBLE) {
                setBottomMargin(bottomIncludeView, UiUtil.dip2px(getActivity(), 8));
            } else {
                setBottomMargin(bottomIncludeView, 0);
            }
        }
    }

    /**
     * Pause the wave animation and set the wave layout visibility.
     */
    private void setWaveVisible(int state) {
        // The wave is paused in every case, so showWifiConnectedLayout without the wave leaves it
        // visible but still.
        if (!isAdded() || circleWaveAnimView == null) return;
        circleWaveAnimView.pauseAnimation();
        UiUtil.setVisibility(wifiWaveLayout, state);
    }

    /**
     * Set connect view layout state, result layout, margins, and wave.
     *
     * @param topMargin   Top margin in dp for changeButton.
     * @param waveVisible Visibility of the wave layout.
     */
    private void setConnectLayoutState(int topMargin, int waveVisible) {
        // Margins here are in dp and converted by setMarginsDp.
        setMarginsDp(connectViewLayout, 0, 5, 0, 70);
        // The not-connected layout: a small top gap and a 70 dp bottom gap, with the change
        // button's top margin given by the caller (20 or 40 dp).
        setMarginsDp(connectBtn, 0, 30, 0, 5);
        setMarginsDp(changeButton, 0, topMargin, 0, 0);
        setMarginsDp(connectResultLayout, 0, 25, 0, 0);
        // The tool row must be hidden before updateAnyDoorMargin runs, because the margin it picks
        // depends on the row's visibility.
        UiUtil.setVisibility(includeView, View.GONE);
        updateAnyDoorMargin();
        setWaveVisible(waveVisible);
    }

    /**
     * Configure announcement view with text and type.
     *
     * @param type    Announcement type: 0=register, 1=banner, 2=external link.
     * @param title   Main announcement text.
     * @param content Optional secondary text.
     */
    private void setAnnouncement(int type, String title, String content) {
        // Empty or null content becomes an empty second line. The auto-expand check runs before
        // the tag is set, so handleAnnClick sees the new tag on the next tap.
        if (annView == null) return;
        if (!TextUtils.isEmpty(content)) {
            annView.setTexts(title, content);
        } else {
            annView.setTexts(title, "");
        }
        showAnnAutoOutOnce();
        switch (type) {
            case 0:
                annView.stateText.setTag("RegisterTag");
                break;
            case 1:
                annView.stateText.setTag("BannerTag");
                break;
            case 2:
                annView.stateText.setTag("externalTag");
                break;
            default:
                break;
        }
    }

    /**
     * Show wifi connected layout with specified margins and wave animation.
     *
     * @param topMargin Top margin in dp for changeButton.
     * @param showWave  Whether to show the wave animation.
     */
    private void showWifiConnectedLayout(int topMargin, boolean showWave) {
        // The connected layout: the bottom gap grows to 170 dp and the tool row is shown, and only
        // then is updateAnyDoorMargin called, so that it adds the 8 dp for the visible row.
        setMarginsDp(connectViewLayout, 0, 0, 0, 170);
        setMarginsDp(connectBtn, 0, 15, 0, 5);
        setMarginsDp(changeButton, 0, topMargin, 0, 0);
        setMarginsDp(connectResultLayout, 0, 10, 0, 0);
        UiUtil.setVisibility(includeView, View.VISIBLE);
        updateAnyDoorMargin();
        if (showWave) {
            showWaveAnim();
        } else {
            setWaveVisible(View.VISIBLE);
        }
    }

    // ==========================================================================
    // Lifecycle
    // ==========================================================================

    @Override
    public void onAttach(Context context) {
        // appContext must be set here, before onCreate, which already uses it for CMS caching, the
        // location listener and the anydoor.
        super.onAttach(context);
        appContext = context;
    }

    /**
     * Subscribes to the bus before any view exists, so events arriving early must not touch views.
     * The sticky tip is deferred through isStickyEventPending until layout. The host must be an
     * Activity because of the cast for the anydoor.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerBusEvents();
        registerStickyEvents();
        CmsConfig.cacheOpenAdUrl(appContext);
        refreshWifiBenefits();
        ILibLocationContract.Factory.getInstance().addListener(this);
        // The WiFi receiver is registered here only when the allow-notify setting is false; the
        // portal popup bus events register and unregister it at other times.
        if (!Settings.getAllowNotify(appContext, false)) {
            WifiHelper.registerWifiReceiver(appContext);
        }
        initNetDetectCallback();
        WifiInitializer.getAnyDoor().attachActivity((Activity) appContext);
        scheduleAnyDoorClose();
    }

    /**
     * Order matters: the handler must exist before initListeners and startNetDetect, because
     * startNetDetect calls onNetStateChanged at once and that posts messages.
     * initConnectTitleResult starts a check first, so the initial 2002 or 2003 is suppressed while
     * that check runs.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_main_new, container, false);
        handler = new MessageHandler(new WeakReference<>(this));
        initViews(rootView);
        initListeners();
        loadCmsConfig();
        initConnectTitleResult();
        startNetDetect();
        refreshAnnouncementView();
        WifiHelper.requestPermissions(getActivity(), appContext);
        registerNetReceiver();
        return rootView;
    }

    /**
     * Stops the announcement auto-close timer so it does not fire against a view that is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (annView != null) {
            annView.stopAutoClose();
        }
    }

    /**
     * Releases animations, the receiver, popups, listeners and both tasks.
     * removeCallbacksAndMessages(null) drops pending messages and the delayed tip runnables, so
     * none of them runs after destruction.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        WifiInitializer.getAnyDoor().destroyAnyDoor();
        if (marginAnim != null) {
            marginAnim.cancel();
        }
        if (circleWaveAnimView != null) {
            circleWaveAnimView.releaseAnimation();
        }
        if (rocketLoadingView != null) {
            rocketLoadingView.setState(STATE_RELEASE_RES);
        }
        if (netReceiver != null) {
            appContext.unregisterReceiver(netReceiver);
        }
        if (tipsPopup != null) {
            tipsPopup.dismiss();
            tipsPopup = null;
        }
        if (walletPopup != null) {
            walletPopup.dismissWithOutAnima();
        }
        stopNetDetect();
        ILibBisWifiContract.Factory.getSingleInstance().removeListListener(listListener);
        if (apCheckTask != null) apCheckTask.stop();
        if (portalCheckTask != null) portalCheckTask.stop();
        isWifiOpening = false;
        if (handler != null) handler.removeCallbacksAndMessages(null);
    }

    /**
     * While the fragment is started it asks for a scan every 10 000 ms and a check every 60 000
     * ms; onStop relaxes these to 30 000 and 120 000.
     */
    @Override
    public void onStart() {
        super.onStart();
        ILibBisWifiContract.Factory.getSingleInstance().setScanInterval(10000);
        ILibBisWifiContract.Factory.getSingleInstance().setCheckInterval(60000);
    }

    /**
     * When the connect button still asks for location or permission, the user may be returning
     * from those settings, so the title is refreshed. This is skipped while WiFi is opening or a
     * check runs, so their screens are not replaced.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshActivityBanner();
        WifiInitializer.getAnyDoor().resumeAnyDoor();
        if (annView != null) {
            annView.setAutoClose(true);
            annView.scheduleAutoClose();
        }
        if (connectBtnText != null) {
            String tag = (String) connectBtnText.getTag();
            if (tag != null && tag.equals("OpenAppPositionBtn")) {
                Lg.i("wf_MainFragment onResume weather has app permission");
                if (!isWifiOpening && !isApChecking() && !isPortalChecking()) {
                    refreshConnectTitle();
                }
            } else if (tag != null && tag.equals("OpenLocalPositionBtn")) {
                Lg.i("wf_MainFragment onResume weather has location permission");
                if (!isWifiOpening && !isApChecking() && !isPortalChecking()) {
                    refreshConnectTitle();
                }
            }
        }
    }

    /**
     * Auto-close is turned off as well as stopped, so nothing schedules it again until onResume
     * turns it back on.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (annView != null) {
            annView.stopAutoClose();
            annView.setAutoClose(false);
        }
    }

    /**
     * Restores the slower background scan and check intervals and pauses the anydoor until the
     * next onStart and onResume.
     */
    @Override
    public void onStop() {
        super.onStop();
        ILibBisWifiContract.Factory.getSingleInstance().setScanInterval(30000);
        ILibBisWifiContract.Factory.getSingleInstance().setCheckInterval(120000);
        WifiInitializer.getAnyDoor().pauseAnyDoor();
    }

    /**
     * Every handled click collapses the anydoor first. The button and bottom-row clicks are also
     * dropped when UiUtil reports a fast double click, so one tap starts at most one flow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.connect_btn:
                if (!UiUtil.isFastDoubleClick()) {
                    Lg.i("wf_MainFragment check click btn auth support connect wifi");
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                    onConnectBtnClick();
                }
                break;
            case R.id.change_button:
                if (!UiUtil.isFastDoubleClick()) {
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                    Lg.i("wf_MainFragment check click btn wifi connect state tag");
                    onChangeWifiBtnClick();
                }
                break;
            case R.id.ll_activity_wifi:
            case R.id.iv_activity_wifi:
                WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                // The activity banner opens only when refreshActivityBanner has stored a non-empty
                // URL.
                if (!TextUtils.isEmpty(activityUrl)) {
                    WifiStatReporter.jumpToActivity("wifi", activityStatisticId);
                    PageRouter.openPage(appContext, "", activityUrl);
                }
                break;
            case R.id.bottom_secure_detail:
                if (!UiUtil.isFastDoubleClick()) {
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                    startActivity(new Intent(appContext, SecurityTestNewActivity.class));
                    WifiStatReporter.securityTestClick();
                }
                break;
            case R.id.bottom_speed_detail:
                if (!UiUtil.isFastDoubleClick()) {
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                    Intent speedIntent = new Intent(appContext, NetSpeedTestActivity.class);
                    speedIntent.putExtra("wifiName", WifiBridge.getCurrentSsid(appContext));
                    startActivity(speedIntent);
                    WifiStatReporter.speedTestClick();
                }
                break;
            case R.id.bottom_reports_detail:
                if (!UiUtil.isFastDoubleClick()) {
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                    startActivity(new Intent(appContext, FeedBackActivity.class));
                    WifiStatReporter.reportClick();
                }
                break;
            case R.id.tv_buyflow_state:
            case R.id.tv_flow_tobuy:
                if (!UiUtil.isFastDoubleClick()) {
                    handleAnnClick();
                    WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Hiding the fragment also hides the anydoor, and showing it again refreshes the activity
     * banner and shows the anydoor.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refreshActivityBanner();
            WifiInitializer.getAnyDoor().setAnyDoorVisible(true);
        } else {
            WifiInitializer.getAnyDoor().setAnyDoorVisible(false);
        }
    }

    // ==========================================================================
    // Initialization helpers
    // ==========================================================================

    /**
     * Bind views and set OnClick listeners for various buttons.
     */
    private void initViews(View rootView) {
        // Binds every view and sets its initial visibility: wave, saving background, tool row,
        // button row and connect button start hidden until the first state is drawn.
        connectViewLayout = (LinearLayout) rootView.findViewById(R.id.ll_connect_view);
        rocketLoadingView = (RocketLoadingView) rootView.findViewById(R.id.iv_checkAp_rocket_view);
        wifiWaveLayout = (LinearLayout) rootView.findViewById(R.id.ll_wifi_wave_view);
        UiUtil.setVisibility(wifiWaveLayout, View.INVISIBLE);
        circleWaveAnimView = (CircleWaveAnimView) rootView.findViewById(R.id.wifi_wave_view);
        circleWaveAnimView.pauseAnimation();

        activityImageView = (NetworkImageView) rootView.findViewById(R.id.iv_activity_wifi);
        activityLayout = (LinearLayout) rootView.findViewById(R.id.ll_activity_wifi);
        annView = (AnnView) rootView.findViewById(R.id.iv_announce_wifi);
        connectResultLayout = (LinearLayout) rootView.findViewById(R.id.ll_connect_result);
        resultTitleText = (TextView) rootView.findViewById(R.id.title_result);
        loadingImg = (ImageView) rootView.findViewById(R.id.img_loading);
        resultFailTitleText = (TextView) rootView.findViewById(R.id.title_result_fail);
        loadingResultTitleImg = (ImageView) rootView.findViewById(R.id.img_loading_result_title);
        mainSavingBg = (ImageView) rootView.findViewById(R.id.img_main_saving_bg);
        UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
        bottomIncludeView = (LinearLayout) rootView.findViewById(R.id.ll_bottom_include_view);
        includeView = (LinearLayout) rootView.findViewById(R.id.ll_include_view);
        UiUtil.setVisibility(includeView, View.GONE);
        bottomSecureDetail = (LinearLayout) rootView.findViewById(R.id.bottom_secure_detail);
        bottomSpeedDetail = (LinearLayout) rootView.findViewById(R.id.bottom_speed_detail);
        bottomReportsDetail = (LinearLayout) rootView.findViewById(R.id.bottom_reports_detail);
        mainContentBtnLayout = (LinearLayout) rootView.findViewById(R.id.ll_main_content_btn);
        UiUtil.setVisibility(mainContentBtnLayout, View.GONE);
        connectBtn = (RelativeLayout) rootView.findViewById(R.id.connect_btn);
        connectBtnText = (TextView) rootView.findViewById(R.id.connect_btn_text);
        UiUtil.setVisibility(connectBtn, View.GONE);
        changeButton = (RelativeLayout) rootView.findViewById(R.id.change_button);
        changeBtnText = (TextView) rootView.findViewById(R.id.change_btn_text);
        changeBtnProgressBar = (ImageView) rootView.findViewById(R.id.change_btn_progressBar);

        annView.setOnChildClickListener(this);
        bottomSecureDetail.setOnClickListener(this);
        bottomSpeedDetail.setOnClickListener(this);
        bottomReportsDetail.setOnClickListener(this);
        connectBtn.setOnClickListener(this);
        changeButton.setOnClickListener(this);
        activityImageView.setOnClickListener(this);
        activityLayout.setOnClickListener(this);
        // The change button text is the anchor of the benefits tip, so its first layout is what
        // allows the tip to be shown.
        showTipsOnLayout(changeBtnText);

        // Collapse anydoor on touch
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Any touch that reaches the root view collapses the anydoor. Returning false
                // leaves the event unconsumed.
                WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                return false;
            }
        });

        // Initial heights; the info-bar animation listener reads both again at each animation
        // start.
        anyDoorPluginHeight = WifiInitializer.getAnyDoor().getPluginHeight();
        anyDoorInfoBarHeight = WifiInitializer.getAnyDoor().getInfoBarHeight();
    }

    /**
     * Sets only the bottom margin, and only when the view's layout params support margins; other
     * views are left unchanged.
     */
    private void setBottomMargin(View view, int bottomMargin) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).bottomMargin = bottomMargin;
            view.requestLayout();
        }
    }

    /**
     * Set margins on a view in dp (left, top, right, bottom).
     */
    private void setMarginsDp(View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        // Each argument is converted from dp to pixels separately; for example, 70 dp at density 3
        // is 210 px.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) layoutParams).setMargins(
                    UiUtil.dip2px(appContext, leftDp),
                    UiUtil.dip2px(appContext, topDp),
                    UiUtil.dip2px(appContext, rightDp),
                    UiUtil.dip2px(appContext, bottomDp));
            view.requestLayout();
        }
    }

    /**
     * Animate the bottom margin of a view between two heights.
     */
    private void animateMargin(final View target, int fromHeight, int toHeight, long durationMs) {
        // end() jumps a running animation to its final value and fires its end listener before the
        // new one is created.
        if (marginAnim != null && marginAnim.isRunning()) {
            marginAnim.end();
        }
        // The inherited static ofInt yields a plain int ValueAnimator with no target. The update
        // listener applies each frame's value as the bottom margin.
        marginAnim = ObjectAnimator.ofInt(new int[]{fromHeight, toHeight});
        marginAnim.setDuration(durationMs);
        marginAnim.setInterpolator(new AccelerateInterpolator());
        marginAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int h = (Integer) animation.getAnimatedValue();
                setBottomMargin(target, h);
            }
        });
        marginAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // When the animation ends, the margin is snapped to the value the current anydoor
                // state and tool-row visibility require, so heights that changed during the
                // animation are corrected.
                updateAnyDoorMargin();
                marginAnim.cancel();
            }
        });
        marginAnim.start();
    }

    /**
     * Move the bottom layout along with the anydoor info bar animation.
     */
    private void animateBottomLayout(boolean isExpanded, int infoBarHeight, int pluginHeight, long duration) {
        // On expand, the margin animates from info-bar height to plugin height, the 5-second
        // auto-collapse is scheduled and the plugin is reported. On collapse while open, it
        // animates back 350 ms faster, for example 500 ms becomes 150 ms. With the anydoor closed,
        // the margin is set directly.
        if (includeView == null) return;
        if (isExpanded) {
            if (includeView.getVisibility() == View.VISIBLE) {
                animateMargin(bottomIncludeView, UiUtil.dip2px(getActivity(), 8) + infoBarHeight,
                        UiUtil.dip2px(getActivity(), 8) + pluginHeight, duration);
            } else {
                animateMargin(bottomIncludeView, infoBarHeight, pluginHeight, duration);
            }
            scheduleAnyDoorClose();
            WifiStatReporter.anyDoorPlugin();
        } else if (WifiInitializer.getAnyDoor().isAnyDoorOpen()) {
            if (includeView.getVisibility() == View.VISIBLE) {
                animateMargin(bottomIncludeView, UiUtil.dip2px(getActivity(), 8) + pluginHeight,
                        UiUtil.dip2px(getActivity(), 8) + infoBarHeight, duration - 350);
            } else {
                animateMargin(bottomIncludeView, pluginHeight, infoBarHeight, duration - 350);
            }
        } else if (includeView.getVisibility() == View.VISIBLE) {
            setBottomMargin(bottomIncludeView, UiUtil.dip2px(getActivity(), 8));
        } else {
            setBottomMargin(bottomIncludeView, 0);
        }
    }

    /**
     * Registers a one-shot global layout listener that removes itself through the API 16 method
     * name or the older misspelled one, so the tip logic runs only on the first layout.
     */
    private void showTipsOnLayout(final TextView target) {
        target.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    target.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    target.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                isTitleLayoutDone = true;
                // When the sticky event has already arrived, the tip is posted 500 ms later;
                // otherwise onStickyEvent posts it, because isTitleLayoutDone is now true.
                if (isStickyEventPending) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showWifiBenefitsTip();
                        }
                    }, 500);
                }
            }
        });
    }

    /**
     * Start the loading animation on the given imageview.
     */
    private void startLoadingAnim(ImageView imageView) {
        // The drawable is stopped before start, because starting a running frame animation does
        // nothing; this way it plays from its first frame.
        UiUtil.setVisibility(imageView, View.VISIBLE);
        imageView.setImageResource(R.drawable.three_point_loading_black);
        loadingResultAnim = (AnimationDrawable) imageView.getDrawable();
        if (loadingResultAnim != null) {
            loadingResultAnim.stop();
            loadingResultAnim.start();
        }
    }

    // ==========================================================================
    // Bus event handling
    // ==========================================================================

    /**
     * Reload the common CMS config and close anydoor when it is switched off.
     */
    private void loadCommonCmsConfig() {
        // Acts only when the common config's anydoor column reads "0". It then collapses, hides,
        // destroys and resets the anydoor, and after 370 ms message 996 recomputes the bottom
        // margin without it.
        CmsConfig.loadCommon(new ILibBisCmsContract.LoaderCallback() {
            @Override
            public void onLoadComplete(boolean success) {
                if (!"0".equals(ILibBisCmsContract.Factory.getSingleInstance()
                        .getStringItem(ConfigConstant.Column.COMMON_ANY_DOOR))) return;
                WifiInitializer.getAnyDoor().setAnyDoorExpanded(false);
                WifiInitializer.getAnyDoor().setAnyDoorVisible(false);
                WifiInitializer.getAnyDoor().destroyAnyDoor();
                WifiInitializer.getAnyDoor().resetAnyDoor();
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(996, 370);
                }
            }
        });
    }

    /**
     * Bus event ids that onBusEvent compares against; they must equal the ids the senders use.
     */
    static final int BUS_EVENT_USER_LOGIN = 0;
    static final int BUS_EVENT_USER_LOGOUT = 23;
    static final int BUS_EVENT_USER_READ_LOCAL = 24;
    static final int BUS_EVENT_USER_CARD_COUNT_UPDATED = 27;
    static final int BUS_EVENT_USER_ASSET_VALUE_IN_TOTAL_UPDATED = 36;
    static final int BUS_EVENT_FRONT_ENTRY_NOTIFICATION = 47;
    static final int BUS_EVENT_PORTAL_POPUP_SHOW_REQUEST = 60;
    static final int BUS_EVENT_PORTAL_POPUP_CLOSE_REQUEST = 59;
    static final int BUS_EVENT_PORTAL_POPUP_DERANK = 65;
    static final int BUS_EVENT_PORTAL_POPUP_UPRANK = 66;
    static final int BUS_EVENT_ANNOUNCEMENT_REFRESH = 64;
    static final int BUS_EVENT_USER_RIGHT_UPDATED = 72;
    static final int BUS_EVENT_USER_RIGHT_PAY = 73;
    static final int BUS_EVENT_USER_RIGHT_ACTIVATE = 75;
    static final int BUS_EVENT_USER_RIGHT_EXPIRED = 74;
    static final int BUS_EVENT_CONFIRM_RIGHT = 71;
    static final int BUS_EVENT_PA_WIFI_AUTHEN_SUCCESS = 43;
    static final int BUS_EVENT_FLOW_INDICATOR_TOOLTIP = 62;

    /**
     * Equal to the check-finished message 998, so a successful authentication redraws through the
     * same handler case.
     */
    static final int RESULT_CODE_WIFI_OK = 998;

    /**
     * State codes passed to the rocket view's setState and setStateWithCallback.
     */
    static final byte STATE_DETECT_MEASURE = 0x40;
    static final byte STATE_DETECT_NOSIM = 0x41;
    private static final byte STATE_RELEASE_RES = 0x42;
    static final byte STATE_ANIM_FAIL = 18;
    private static final byte STATE_CHECK_ANIM_FALLBACK = 33;
    private static final byte STATE_ANIM_SUCCESS = 17;
    private static final byte STATE_ANIM_FALLBACK = 32;
    private static final byte STATE_ANIM_DEFAULT = 16;

    /**
     * Events are taken on an io thread and handled on the main thread. Exceptions inside one event
     * are caught so the stream survives. An error terminates an Rx stream, so the error handler
     * subscribes again.
     */
    private void registerBusEvents() {
        subscribe(ILibBisBusContract.Factory.getSingleInstance().toObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<BusEvent>() {
            @Override
            public void call(BusEvent busEvent) {
                try {
                    onBusEvent(busEvent);
                } catch (Exception e) {
                    Lg.e("Exception", e);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Lg.e("registerBus Throwable", throwable);
                registerBusEvents();
            }
        }));
    }

    /**
     * Dispatches by event id. Login reloads user info and rights, and logout tells the WiFi
     * library and resets the announcement. The card-count and asset-total events are received but
     * do nothing.
     */
    private void onBusEvent(BusEvent event) {
        if (event == null) return;
        Lg.d("wf_MainFragment onRxBus event getId = " + event.getId());
        if (event.getId() == BUS_EVENT_USER_LOGIN) {
            WifiHelper.initUserInfo(appContext);
            refreshUserRights();
        } else if (event.getId() == BUS_EVENT_USER_LOGOUT) {
            ILibBisWifiContract.Factory.getSingleInstance().userLogOff();
            onLogout();
        } else if (event.getId() == BUS_EVENT_USER_READ_LOCAL) {
            WifiHelper.initUserInfo(appContext);
        } else if (event.getId() == BUS_EVENT_USER_CARD_COUNT_UPDATED) {
        } else if (event.getId() == BUS_EVENT_USER_ASSET_VALUE_IN_TOTAL_UPDATED) {
        } else if (event.getId() == BUS_EVENT_FRONT_ENTRY_NOTIFICATION) {
            // The front-entry event shows the login dialog (source "4") only while the fragment is
            // added to its activity.
            if (isAdded()) {
                showLoginDialog("4");
            }
        } else if (event.getId() == BUS_EVENT_PORTAL_POPUP_SHOW_REQUEST) {
            WifiHelper.registerWifiReceiver(appContext);
        } else if (event.getId() == BUS_EVENT_PORTAL_POPUP_CLOSE_REQUEST) {
            WifiHelper.unregisterWifiReceiver(appContext);
            NotificationHelper.cancelNotification(appContext);
        } else if (event.getId() == BUS_EVENT_PORTAL_POPUP_DERANK) {
            // A derank sets isTipsDismissed and closes any tip popup; an uprank shows the tip only
            // to a user who is not logged in while WiFi is off.
            isTipsDismissed = true;
            if (tipsPopup != null) {
                tipsPopup.dismiss();
                tipsPopup = null;
            }
        } else if (event.getId() == BUS_EVENT_PORTAL_POPUP_UPRANK) {
            if (!AuthInfo.isLoggedIn() && !WifiBridge.isWifiEnabled(appContext)) {
                showWifiBenefitsTip();
            }
        } else if (event.getId() == BUS_EVENT_ANNOUNCEMENT_REFRESH) {
            // Reloads the WiFi CMS config and then shows the banner as type 2, so a tap on it
            // reports a top-banner click.
            CmsConfig.loadWifi(new ILibBisCmsContract.LoaderCallback() {
                @Override
                public void onLoadComplete(boolean success) {
                    AdInfo bannerItem = CmsConfig.getBannerItem();
                    if (bannerItem != null && !TextUtils.isEmpty(bannerItem.title)) {
                        setAnnouncement(2, bannerItem.title, bannerItem.subtitle);
                        WifiStatReporter.topBannerShow();
                    }
                }
            });
        } else if (event.getId() == BUS_EVENT_USER_RIGHT_UPDATED || event.getId() == BUS_EVENT_USER_RIGHT_PAY || event.getId() == BUS_EVENT_USER_RIGHT_ACTIVATE || event.getId() == BUS_EVENT_USER_RIGHT_EXPIRED) {
            // Any of the four rights events fetches the rights again; a rights confirmation polls
            // them instead, and only for a logged-in user.
            refreshWifiBenefits();
        } else if (event.getId() == BUS_EVENT_CONFIRM_RIGHT) {
            if (AuthInfo.isLoggedIn()) {
                UserRightManager.getInstance().pollUserRight(appContext, AuthInfo.getUserId(), 3000, 5);
            }
        }
    }

    /**
     * Register sticky events.
     */
    private void registerStickyEvents() {
        // Same pattern as registerBusEvents, applied to the sticky stream, which can deliver
        // events posted before this subscription existed.
        subscribe(ILibBisBusContract.Factory.getSingleInstance().toStickyObservable().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<StickyEvent>() {
            @Override
            public void call(StickyEvent stickyEvent) {
                try {
                    onStickyEvent(stickyEvent);
                } catch (Exception e) {
                    Lg.e("Exception:", e);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Lg.e("registerBus Throwable", throwable);
                registerStickyEvents();
            }
        }));
    }

    /**
     * Show the WiFi benefits tip once the change button has been laid out.
     */
    private void onStickyEvent(StickyEvent stickyEvent) {
        // Only sticky id 59 is handled. The tip is posted now if the change button is already laid
        // out; otherwise showTipsOnLayout posts it after the first layout.
        if (stickyEvent == null) return;
        if (stickyEvent.getId() == 59) {
            isStickyEventPending = true;
            if (isTitleLayoutDone && handler != null) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showWifiBenefitsTip();
                    }
                }, 500);
            }
        }
    }

    // ==========================================================================
    // WiFi connection
    // ==========================================================================

    /**
     * Start the WiFi auto-auth process for a given WItem.
     */
    private void startWifiConnect(WItem wItem, ConnectListener callback) {
        // Reports the start with SSID, BSSID and app id, then connects with a 30 000 ms limit; the
        // result reaches the given ConnectListener.
        WifiStatReporter.autoAuthStart(wItem.ssid, wItem.bssid, wItem.appId);
        WifiConnector connector = new WifiConnector(wItem, callback);
        Lg.i("wf_MainFragment check doConnect Support start at: " + TimeUtil.getCurrentTime());
        connector.connect(30 * 1000);
    }

    /**
     * Both checks read false before initListeners has created the tasks, so early callers treat
     * the screen as idle.
     */
    private boolean isApChecking() {
        return apCheckTask != null && apCheckTask.isChecking();
    }

    private boolean isPortalChecking() {
        return portalCheckTask != null && portalCheckTask.isRunning();
    }

    /**
     * Handles the result of the portal auto-authentication.
     */
    private class ConnectCallback implements ConnectListener {
        /**
         * Keeps the list entry so the end report can send its BSSID and app id.
         */
        private WItem item;

        public ConnectCallback(WItem wItem) {
            item = wItem;
        }

        /**
         * A failure reports the end with result 2 and posts 997, which plays the fail animation
         * and redraws, then shows a retry toast.
         */
        @Override
        public void onConnectFailed(int switchStateOrXmlCode) {
            Lg.i("wf_MainFragment check doConnect Fail end at: " + TimeUtil.getCurrentTime());
            WifiStatReporter.autoAuthEnd(item.ssid, item.bssid, item.appId, 2);
            handler.sendEmptyMessage(997);
            ToastUtil.toast(appContext, "WiFi认证失败，换个WiFi试试吧！");
        }

        /**
         * Success reports result 1 with the SSID passed in, plays the success animation, and only
         * when it ends stops the portal task, posts 998 to redraw and announces the success.
         */
        @Override
        public void onConnected(String ssid) {
            Lg.i("wf_MainFragment check doConnect Success end at: " + TimeUtil.getCurrentTime());
            refreshWifiBenefits();
            setResultText("认证成功", false);
            WifiStatReporter.autoAuthEnd(ssid, item.bssid, item.appId, 1);
            rocketLoadingView.setStateWithCallback(STATE_ANIM_SUCCESS, new RocketLoadingView.AnimationEndCallback() {
                @Override
                public void onFinished() {
                    portalCheckTask.stop();
                    handler.sendEmptyMessage(RESULT_CODE_WIFI_OK);
                    onWifiAuthSuccess();
                }
            });
        }

        /**
         * The remaining two listener methods are left empty; only success and failure change the
         * screen.
         */
        @Override
        public void onEvent(String event, int switchStateOrXmlCode, int messageCode) {}

        @Override
        public void onConnectStart() {}
    }

    /**
     * Posts 999 only when the device is connected, the user is logged in, the network is supported
     * (paSupport 1), rights are not missing for a gradeType other than 1, and the item is ready.
     * Every other path posts 997, so the check always ends with one message.
     */
    private void handlePortalState() {
        NetInfo netInfo = WifiBridge.getDetectNetInfo();
        if (!WifiBridge.isConnected(netInfo)) {
            Lg.i("wf_MainFragment check PortalState network is not connected");
            handler.sendEmptyMessage(997);
            return;
        }
        if (AuthInfo.isLoggedIn()) {
            WItem item = WifiBridge.findItemBySsid(netInfo.ssid);
            if (item == null || item.paSupport != 1) {
                Lg.i("wf_MainFragment check PortalState is not xingyun support wifi");
                handler.sendEmptyMessage(997);
                return;
            }
            Lg.d("wf_MainFragment check PortalState ssid: " + item.ssid + ", wifitype: " + item.wifiType + ", gradeType: " + item.gradeType);
            if (item.gradeType != 1 && UserRightManager.getInstance().lacksUserRight(appContext, AuthInfo.getUserId())) {
                Lg.i("wf_MainFragment check PortalState is not has right to auto authen wifi portal");
                handler.sendEmptyMessage(997);
                return;
            } else if (WifiBridge.isItemReady(item)) {
                Lg.i("wf_MainFragment check PortalState is ready wifi will auto authen portal");
                handler.sendEmptyMessage(999);
                return;
            } else {
                Lg.i("wf_MainFragment check PortalState is not ready wifi");
                handler.sendEmptyMessage(997);
                return;
            }
        }
        Lg.i("wf_MainFragment check PortalState user account is not ready");
        handler.sendEmptyMessage(997);
    }

    /**
     * Refresh wifi state if tasks are not running.
     */
    private void refreshWifiStateIfIdle() {
        // Does nothing while a check runs. With WiFi on but not connected, it draws scan results,
        // or only the status text while WiFi is opening. With WiFi off and not opening, it draws
        // the off screen. A connected state is left to message 2002.
        if (isApChecking() || isPortalChecking()) return;
        if (WifiBridge.isWifiEnabled(appContext)) {
            NetInfo netInfo = WifiBridge.getDetectNetInfo();
            if (!WifiBridge.isConnected(netInfo)) {
                if (!isWifiOpening) {
                    refreshWifiState();
                } else {
                    updateNetworkStatusText();
                }
            }
        } else if (!isWifiOpening) {
            showWifiOffState();
        }
    }

    /**
     * Get current wifi status code based on network info.
     *
     * @return Status code (1-6).
     */
    public int getStatusByWifiInfo() {
        // Connected: Success gives 6, Portal gives 5, a timeout or failure on a supported,
        // non-shared network gives 5 and on any other network 4, and any other capability gives 1.
        // Not connected: no SIM gives 3, SIM without data gives 1, SIM with data gives 2.
        int code;
        NetInfo netInfo = WifiBridge.getDetectNetInfo();
        if (WifiBridge.isConnected(netInfo)) {
            if (netInfo.netCapability == NetCapability.Success) {
                code = 6;
            } else if (netInfo.netCapability == NetCapability.Portal) {
                code = 5;
            } else if (netInfo.netCapability == NetCapability.ConnectTimeout ||
                    netInfo.netCapability == NetCapability.SocketTimeout ||
                    netInfo.netCapability == NetCapability.Fail) {
                WItem item = WifiBridge.findItemBySsid(netInfo.ssid);
                // This supported-and-not-shared test also appears in onNetStateChanged and
                // updateConnectTitle; the three must stay identical, or the reported code, the
                // check result and the screen will disagree.
                if (item != null && item.paSupport == 1 && item.wifiType != WifiType.Shared
                        && item.wifiType != WifiType.TestShared && item.wifiType != WifiType.ShangHu) {
                    code = 5;
                } else {
                    code = 4;
                }
            } else {
                code = 1;
            }
        } else {
            code = SettingsNavigator.isSimReady(appContext) ? 1 : 3;
            if (SettingsNavigator.isSimAndMobileDataReady(appContext)) {
                code = 2;
            }
        }
        return code;
    }

    // ==========================================================================
    // Network detection
    // ==========================================================================

    /**
     * Register network change receiver for wifi and mobile data.
     */
    private void registerNetReceiver() {
        // Acts only when a SIM is ready. State 0 with data off, or state 1 with data on, redraws
        // if idle. Data coming on also closes the data, login and SIM dialogs, which were asking
        // for it.
        NetworkChangeReceiver.NetworkListener netListener = new NetworkChangeReceiver.NetworkListener() {
            @Override
            public void onNetworkChanged(int state) {
                if (SettingsNavigator.isSimReady(appContext) && !SettingsNavigator.isSimAndMobileDataReady(appContext)
                        && state == 0) {
                    Lg.i("wf_MainFragment NetsState 移动数据 未开启");
                    refreshWifiStateIfIdle();
                } else if (SettingsNavigator.isSimReady(appContext) && SettingsNavigator.isSimAndMobileDataReady(appContext)
                        && state == 1) {
                    Lg.i("wf_MainFragment NetsState 移动数据 已开启");
                    dismissDataDialog();
                    dismissLoginDialog();
                    dismissSimDialog();
                    refreshWifiStateIfIdle();
                }
            }
        };
        // A view made again replaces the receiver of the earlier view, which is unregistered first.
        if (netReceiver != null) {
            // Unregisters the receiver first because onCreateView can run again for the same
            // fragment, and each call registers a new receiver.
            appContext.unregisterReceiver(netReceiver);
        }
        netReceiver = new NetworkChangeReceiver(netListener);
        intentFilter = new IntentFilter();
        // These are the Android WiFi network-state, WiFi on/off and connectivity-change broadcast
        // actions.
        intentFilter.addAction("android.net.wifi.STATE_CHANGE");
        intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        appContext.registerReceiver(netReceiver, intentFilter);
    }

    /**
     * Handle network state changes from NetDetect.
     */
    private void onNetStateChanged(NetInfo netInfo) {
        // Turns detect info into handler messages and into the portal task result: 0 for WiFi
        // disabled, 1 for working internet or a failing unsupported network, and 2 for a portal or
        // a failing supported non-shared network. Unknown capability sets no result.
        Lg.d("wf_MainFragment detect change handleNetDetect ApRunning = " + isApChecking() + ", CheckWiFi NetRunning: " + isPortalChecking());
        if (netInfo.netState == NetState.Enabled) {
            Lg.d("wf_MainFragment detect change wifi enabled");
            handler.sendEmptyMessage(2000);
        } else if (netInfo.netState == NetState.Disabled) {
            Lg.d("wf_MainFragment detect change wifi disabled");
            portalCheckTask.setResult(0);
            handler.sendEmptyMessage(2001);
        } else if (netInfo.netState == NetState.Connected) {
            if (netInfo.netCapability == NetCapability.UnKnown) {
                Lg.d("wf_MainFragment detect change wifi internet unknown, " + netInfo.ssid);
            } else if (netInfo.netCapability == NetCapability.Success) {
                Lg.d("wf_MainFragment detect change wifi internet success, " + netInfo.ssid);
                portalCheckTask.setResult(1);
            } else if (netInfo.netCapability == NetCapability.Portal) {
                Lg.d("wf_MainFragment detect change wifi internet portal, " + netInfo.ssid);
                portalCheckTask.setResult(2);
            } else if (netInfo.netCapability == NetCapability.ConnectTimeout || netInfo.netCapability == NetCapability.SocketTimeout) {
                Lg.d("wf_MainFragment detect change wifi internet timeout, " + netInfo.ssid);
                WItem item = WifiBridge.findItemBySsid(netInfo.ssid);
                if (item != null && item.paSupport == 1 && item.wifiType != WifiType.Shared
                        && item.wifiType != WifiType.TestShared && item.wifiType != WifiType.ShangHu) {
                    portalCheckTask.setResult(2);
                } else {
                    portalCheckTask.setResult(1);
                }
            } else if (netInfo.netCapability == NetCapability.Fail) {
                Lg.d("wf_MainFragment detect change wifi internet fail, " + netInfo.ssid);
                WItem item = WifiBridge.findItemBySsid(netInfo.ssid);
                if (item != null && item.paSupport == 1 && item.wifiType != WifiType.Shared
                        && item.wifiType != WifiType.TestShared && item.wifiType != WifiType.ShangHu) {
                    portalCheckTask.setResult(2);
                } else {
                    portalCheckTask.setResult(1);
                }
            }
            // The connected state reaches the screen only when no check runs; otherwise the task
            // result set above ends the check, and that check's message redraws.
            if (!isApChecking() && !isPortalChecking()) {
                Message msg = handler.obtainMessage();
                msg.what = 2002;
                msg.obj = netInfo;
                handler.sendMessage(msg);
            }
        } else if (netInfo.netState == NetState.Disconnected) {
            Lg.d("wf_MainFragment detect change wifi disconnected");
            // The 2003 handler checks the same condition again, because a check can start between
            // posting and handling.
            if (!isApChecking() && !isPortalChecking()) {
                handler.sendEmptyMessage(2003);
            }
        }
    }

    /**
     * Update title layout after connected to a wifi.
     */
    private void updateConnectTitle(NetInfo netInfo) {
        // Chooses title, tip and buttons from the capability. Unknown shows a loading check,
        // Success shows the saving background and the wave, and Portal, or a failing supported
        // network, offers authentication. A failing other network offers only a change, and any
        // other capability offers the list.
        String ssid = netInfo.ssid;
        Lg.d("wf_MainFragment update Title ssid: " + ssid + ", netCapability: " + netInfo.netCapability);
        UiUtil.setVisibility(mainContentBtnLayout, View.VISIBLE);
        if (netInfo.netCapability == NetCapability.UnKnown) {
            rocketLoadingView.setState(STATE_ANIM_FALLBACK);
            setResultText("正在检测能否上网", true);
            setTipText("已连接 " + ssid, false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(connectBtn, View.GONE);
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "一键换WiFi", "ChangeWiFiBtn", false);
            showWifiConnectedLayout(20, false);
        } else if (netInfo.netCapability == NetCapability.Success) {
            rocketLoadingView.setState(STATE_ANIM_FALLBACK);
            setResultText("WiFi上网中", false);
            setTipText("已安全连接 " + ssid, false);
            UiUtil.setVisibility(mainSavingBg, View.VISIBLE);
            UiUtil.setVisibility(connectBtn, View.GONE);
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "换其它WiFi", "OpenWiFiListBtn", false);
            showWifiConnectedLayout(20, true);
        } else if (netInfo.netCapability == NetCapability.Portal) {
            rocketLoadingView.setState(STATE_CHECK_ANIM_FALLBACK);
            setResultText("此WiFi认证后即可上网", false);
            setTipText("已连接 " + ssid, false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(connectBtn, View.VISIBLE);
            // The auth button calls checkWifiAuth; the white change button beside it starts a
            // change-mode connect.
            setConnectButton(true, "立即认证", "AuthWiFiBtn");
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "一键换WiFi", "ChangeWiFiBtn", true);
            setConnectLayoutState(20, View.VISIBLE);
        } else if (netInfo.netCapability == NetCapability.ConnectTimeout ||
                netInfo.netCapability == NetCapability.SocketTimeout ||
                netInfo.netCapability == NetCapability.Fail) {
            WItem item = WifiBridge.findItemBySsid(ssid);
            if (item != null && item.paSupport == 1 && item.wifiType != WifiType.Shared
                    && item.wifiType != WifiType.TestShared && item.wifiType != WifiType.ShangHu) {
                rocketLoadingView.setState(STATE_CHECK_ANIM_FALLBACK);
                setResultText("此WiFi认证后即可上网", false);
                setTipText("已连接 " + ssid, false);
                UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
                UiUtil.setVisibility(connectBtn, View.VISIBLE);
                setConnectButton(true, "立即认证", "AuthWiFiBtn");
                UiUtil.setVisibility(changeButton, View.VISIBLE);
                setChangeButton(true, "一键换WiFi", "ChangeWiFiBtn", true);
                setConnectLayoutState(20, View.VISIBLE);
            } else {
                rocketLoadingView.setState(STATE_CHECK_ANIM_FALLBACK);
                setResultText("此WiFi不能上网", false);
                setTipText("已连接 " + ssid, false);
                UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
                UiUtil.setVisibility(connectBtn, View.GONE);
                UiUtil.setVisibility(changeButton, View.VISIBLE);
                setChangeButton(true, "一键换WiFi", "ChangeWiFiBtn", false);
                // With only the change button shown, the not-connected layout uses the 40 dp top
                // gap, as in the other single-button screens.
                setConnectLayoutState(40, View.VISIBLE);
            }
        } else {
            rocketLoadingView.setState(STATE_ANIM_FALLBACK);
            setResultText("已连接 " + ssid, false);
            setTipText(null, false);
            UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
            UiUtil.setVisibility(connectBtn, View.GONE);
            UiUtil.setVisibility(changeButton, View.VISIBLE);
            setChangeButton(true, "去连WiFi", "OpenWiFiListBtn", false);
            showWifiConnectedLayout(20, false);
        }
    }

    /**
     * Show the network checking state and start the matching check task.
     */
    private void showNetworkCheckingState(String ssid) {
        // An empty SSID means no connection, so the AP check runs; otherwise the portal check runs
        // for the connected network. All buttons stay hidden until the check's 997 or 998 redraws
        // the screen.
        rocketLoadingView.setState(STATE_ANIM_DEFAULT);
        if (TextUtils.isEmpty(ssid)) {
            setResultText("正在检测网络状态", true);
            setTipText(null, false);
            if (apCheckTask != null) apCheckTask.startCheck(false);
        } else {
            setResultText("正在检测网络状态", true);
            setTipText("已连接 " + ssid, false);
            if (portalCheckTask != null) portalCheckTask.start();
        }
        UiUtil.setVisibility(mainSavingBg, View.INVISIBLE);
        UiUtil.setVisibility(connectBtn, View.GONE);
        UiUtil.setVisibility(changeButton, View.GONE);
        UiUtil.setVisibility(mainContentBtnLayout, View.GONE);
        setConnectLayoutState(40, View.INVISIBLE);
    }

    // ==========================================================================
    // Announcement management
    // ==========================================================================

    /**
     * Show registration announcement.
     */
    private void showRegisterAnnouncement() {
        // A missing register item or one with an empty title hides the announcement instead of
        // showing a blank one.
        AdInfo registerGuideItem = CmsConfig.getRegisterGuideItem();
        if (registerGuideItem == null || TextUtils.isEmpty(registerGuideItem.title)) {
            hideAnnouncement();
        } else {
            setAnnouncement(0, registerGuideItem.title, registerGuideItem.subtitle);
        }
    }

    /**
     * Show WiFi benefits tip popup and save show date.
     */
    private void showWifiBenefitsTip() {
        // Skips when the fragment is detached or the context is not an Activity. The horizontal
        // offset is half the anchor width minus 10 dp; for example, 200 px at density 2 gives 100
        // - 20 = 80 px.
        if (!isAdded() || !(appContext instanceof Activity)) return;
        tipsPopup = new WifiTipPopup((Activity) appContext);
        tipsPopup.setOffsetX(changeBtnText.getWidth() / 2 - UiUtil.dip2px(appContext, 10));
        tipsPopup.setOffsetY(0);
        tipsPopup.showPopupWindow(changeBtnText);
        // Stores today's date under the wifi_benefits_show key in the service preference file.
        ILibStorageContract.Factory.getSingleInstance(appContext)
                .getSharedPreference(appContext, "com.sysaren.linkme.app.service")
                .put("wifi_benefits_show", TimeUtil.getToday());
    }

    /**
     * Refresh rights, CMS config and the announcement after login.
     */
    private void refreshUserRights() {
        // Runs after login: fetches rights, reloads both CMS configs and redraws the announcement
        // for the logged-in user.
        refreshWifiBenefits();
        loadCmsConfig();
        loadCommonCmsConfig();
        refreshAnnouncementView();
    }

    /**
     * Called by the location library, to which onCreate adds this fragment as listener; the
     * location is handed on to WifiHelper.
     */
    public void OnLocationChanged(Location location) {
        WifiHelper.updateLocation(location);
    }

    /**
     * Fetch WiFi benefits when user is logged in.
     */
    private void refreshWifiBenefits() {
        // Does nothing for a user who is not logged in, since the fetch needs a user id.
        if (AuthInfo.isLoggedIn()) {
            UserRightManager.getInstance().fetchUserRight(appContext, AuthInfo.getUserId());
        }
    }

    /**
     * User logged out, update announcement view and CMS config.
     */
    private void onLogout() {
        // The common config is reloaded with no callback, so, unlike loadCommonCmsConfig, the
        // anydoor switch is not checked again here.
        refreshAnnouncementView();
        CmsConfig.loadCommon(null);
    }

    /**
     * Initialize listeners for various events.
     */
    private void initListeners() {
        // Each info-bar animation reads both heights again before moving the bottom layout along
        // with it.
        WifiInitializer.getAnyDoor().setInfoBarAnimListener(new AnydoorView.InfoBarAnimListener() {
            @Override
            public void onAnimationStart(boolean isExpanded, long duration) {
                anyDoorPluginHeight = WifiInitializer.getAnyDoor().getPluginHeight();
                anyDoorInfoBarHeight = WifiInitializer.getAnyDoor().getInfoBarHeight();
                animateBottomLayout(isExpanded, anyDoorInfoBarHeight, anyDoorPluginHeight, duration);
            }
        });

        // WiFi list monitor
        listListener = new IListListener() {
            @Override
            public void onListUpdate() {
                refreshWifiStateIfIdle();
            }
            @Override
            public void onListPermission() {}
            @Override
            public void onWifiEnable(boolean enabled) {}
        };
        // Every scan-list update redraws through refreshWifiStateIfIdle, so updates during a check
        // or while connected leave the screen unchanged.
        ILibBisWifiContract.Factory.getSingleInstance().addListListener(listListener);

        // A found AP stops the portal task and posts 998, and no AP posts 997. The rescan outcome
        // is reported as Y or N from the list size, once for each user request.
        apCheckTask = new ApWaitChecker(getActivity(), new ShowStateListener() {
            @Override
            public void onStateChanged(boolean result) {
                Lg.i("wf_MainFragment find AP onAPCheckFinish");
                if (result) {
                    portalCheckTask.stop();
                    handler.sendEmptyMessage(998);
                } else {
                    handler.sendEmptyMessage(997);
                }
                if (isWifiCheckRequested) {
                    isWifiCheckRequested = false;
                    WifiStatReporter.reScanWifiResult(WifiBridge.getListCount() > 0 ? "Y" : "N");
                }
            }
        });

        // Results -1, 0 and 1 end with 997. Result 2 (portal) goes through handlePortalState only
        // when CMS turns auto-authentication on; otherwise it also ends with 997.
        portalCheckTask = new WifiCheckTask(8000, new WifiCheckTask.CheckCallback() {
            @Override
            public void onResult(int result) {
                switch (result) {
                    case -1:
                    case 0:
                    case 1:
                        Lg.i("wf_MainFragment check result network is finish code: " + result);
                        handler.sendEmptyMessage(997);
                        break;
                    case 2:
                        if (CmsConfig.isAutoAuthOpen()) {
                            handlePortalState();
                        } else {
                            Lg.i("wf_MainFragment check portal auto authen wifi is closed");
                            handler.sendEmptyMessage(997);
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Initialize display state for views.
     */
    private void initConnectTitleResult() {
        // Used at view creation and when WiFi comes on: it starts the matching check with the
        // checking screen, or shows the off screen when WiFi is disabled.
        if (WifiBridge.isWifiEnabled(appContext)) {
            NetInfo netInfo = WifiBridge.getDetectNetInfo();
            Lg.d("wf_MainFragment initConnectTitleResult netInfo = " + netInfo);
            if (WifiBridge.isConnected(netInfo)) {
                showNetworkCheckingState(netInfo.ssid);
            } else {
                showNetworkCheckingState(null);
            }
        } else {
            showWifiOffState();
        }
    }

    /**
     * Create the net detect callback once.
     */
    private void initNetDetectCallback() {
        // Created once, so onDestroy removes the same instance that startNetDetect added.
        if (netDetectCallback == null) {
            netDetectCallback = new NetDetectCallback() {
                @Override
                public void onNetDetectChange(NetInfo netInfo) {
                    onNetStateChanged(netInfo);
                }
            };
        }
    }

    /**
     * Start network detection.
     */
    private void startNetDetect() {
        // Subscribes for changes, then handles the current detection info right away, so the
        // screen is right even if no change ever arrives, and a change between the two is not lost.
        ILibBisWifiContract.Factory.getSingleInstance().addNetDetectCallback(netDetectCallback);
        // Called on the main thread from onCreateView, so the direct onNetStateChanged call posts
        // its messages in order with the others.
        NetInfo netInfo = ILibBisWifiContract.Factory.getSingleInstance().getDetectNetInfo();
        onNetStateChanged(netInfo);
    }

    /**
     * Stop network detection.
     */
    private void stopNetDetect() {
        // Must get the same callback instance that was added; initNetDetectCallback keeps one for
        // the fragment's lifetime.
        ILibBisWifiContract.Factory.getSingleInstance().removeNetDetectCallback(netDetectCallback);
    }

    /**
     * Refresh announcement view based on login state.
     */
    private void refreshAnnouncementView() {
        // With no user at all, the register guide is shown; otherwise the CMS banner is shown as
        // type 1 when it has a title, and the announcement is hidden when it does not.
        if (AuthInfo.hasNoUser()) {
            showRegisterAnnouncement();
        } else {
            AdInfo bannerItem = CmsConfig.getBannerItem();
            if (bannerItem == null || TextUtils.isEmpty(bannerItem.title)) {
                hideAnnouncement();
            } else if (annView != null) {
                setAnnouncement(1, bannerItem.title, bannerItem.subtitle);
            }
        }
    }

    /**
     * Hide announcement view.
     */
    private void hideAnnouncement() {
        // Clearing the tag makes handleAnnClick ignore taps on the now invisible view.
        if (annView != null) {
            annView.stateText.setTag(null);
            UiUtil.setVisibility(annView, View.INVISIBLE);
        }
    }

    /**
     * Refresh activity banner with current CMS config.
     */
    private void refreshActivityBanner() {
        // A missing activity item or an empty image URL hides the banner image. Otherwise the
        // image is loaded through the shared image loader, with the same fallback drawable for
        // error and loading.
        ConfigConstant.Item activityItem = ILibBisCmsContract.Factory.getSingleInstance().getItem(ConfigConstant.Column.COMMON_ACTIVITY);
        if (activityImageView == null) return;
        if (activityItem == null) {
            UiUtil.setVisibility(activityImageView, View.INVISIBLE);
            return;
        }
        if (!TextUtils.isEmpty(activityItem.cfgImgUrl)) {
            UiUtil.setVisibility(activityImageView, View.VISIBLE);
            activityImageView.setImageUrl(activityItem.cfgImgUrl,
                    ILibStorageContract.Factory.getSingleInstance(appContext).getImageCacheManager().getImageLoader());
            activityImageView.setErrorImageResId(R.drawable.huodong);
            activityImageView.setDefaultImageResId(R.drawable.huodong);
            if (!TextUtils.isEmpty(activityItem.statisticId)) {
                activityStatisticId = activityItem.statisticId;
            }
            if (!TextUtils.isEmpty(activityItem.url)) {
                activityUrl = activityItem.url;
            }
        } else {
            UiUtil.setVisibility(activityImageView, View.INVISIBLE);
        }
    }

    // ==========================================================================
    // UI set helpers
    // ==========================================================================

    /**
     * Set result text and show/hide loading animation.
     */
    private void setResultText(String text, boolean showLoading) {
        // With loading on, the dot animation is set and restarted from its first frame; with
        // loading off, the image is hidden and a running animation stopped.
        resultTitleText.setText(text);
        if (showLoading) {
            UiUtil.setVisibility(loadingImg, View.VISIBLE);
            loadingImg.setImageResource(R.drawable.three_point_loading_b);
            loadingAnim = (AnimationDrawable) loadingImg.getDrawable();
            if (loadingAnim != null) {
                loadingAnim.stop();
                loadingAnim.start();
            }
        } else {
            UiUtil.setVisibility(loadingImg, View.GONE);
            loadingAnim = (AnimationDrawable) loadingImg.getDrawable();
            if (loadingAnim != null && loadingAnim.isRunning()) {
                loadingAnim.stop();
            }
        }
    }

    /**
     * Set tip text and show/hide loading animation.
     */
    private void setTipText(String text, boolean showLoading) {
        // A null or empty text clears and hides the tip line and stops its animation, so callers
        // pass null to remove the tip.
        if (!TextUtils.isEmpty(text)) {
            UiUtil.setVisibility(resultFailTitleText, View.VISIBLE);
            resultFailTitleText.setText(text);
            if (showLoading) {
                startLoadingAnim(loadingResultTitleImg);
            } else {
                stopLoadingAnim(loadingResultTitleImg);
            }
        } else {
            resultFailTitleText.setText("");
            UiUtil.setVisibility(resultFailTitleText, View.INVISIBLE);
            stopLoadingAnim(loadingResultTitleImg);
        }
    }

    /**
     * Configure the connect button; a disabled button shows the rotating progress icon.
     */
    private void setConnectButton(boolean enabled, String text, String tag) {
        // An enabled button shows its text, stops the spinner and reports its first show.
        // addTrackBtnShow must run before the tag is set, because it compares against the old tag.
        // A disabled button hides the text, starts the spinner and reports nothing.
        if (enabled) {
            UiUtil.setVisibility(connectBtnText, View.VISIBLE);
            connectBtn.setEnabled(true);
            connectBtn.setBackgroundResource(R.drawable.connect_btn_bgs_grays_selector);
            stopRotateAnim();
            connectBtnText.setText(text);
            int color = appContext.getResources().getColor(R.color.connect_btn_bgs_text_white_selector);
            connectBtnText.setTextColor(color);
            addTrackBtnShow(tag);
            connectBtnText.setTag(tag);
        } else {
            UiUtil.setVisibility(connectBtnText, View.INVISIBLE);
            connectBtn.setEnabled(false);
            connectBtn.setBackgroundResource(R.drawable.connect_btn_bgs_grays_selector);
            // The spinner is the change button's progress icon; the connect button has no spinner
            // of its own.
            startRotateAnim();
            connectBtnText.setText(text);
            int color = appContext.getResources().getColor(R.color.connect_btn_bgs_text_white_selector);
            connectBtnText.setTextColor(color);
            connectBtnText.setTag(tag);
        }
    }

    /**
     * Configure the change button; whiteStyle selects the white background and gray text.
     */
    private void setChangeButton(boolean enabled, String text, String tag, boolean whiteStyle) {
        // Same enabled and disabled rules as setConnectButton. whiteStyle picks the white
        // background with gray text, otherwise the gray background with white text.
        if (enabled) {
            UiUtil.setVisibility(changeBtnText, View.VISIBLE);
            changeButton.setEnabled(true);
            if (whiteStyle) {
                changeButton.setBackgroundResource(R.drawable.connect_btn_bgs_white_selector);
            } else {
                changeButton.setBackgroundResource(R.drawable.connect_btn_bgs_grays_selector);
            }
            stopRotateAnim();
            changeBtnText.setText(text);
            if (whiteStyle) {
                int color = appContext.getResources().getColor(R.color.connect_btn_bgs_text_grays_selector);
                changeBtnText.setTextColor(color);
            } else {
                int color = appContext.getResources().getColor(R.color.connect_btn_bgs_text_white_selector);
                changeBtnText.setTextColor(color);
            }
            addTrackBtnShow(tag);
            changeBtnText.setTag(tag);
        } else {
            UiUtil.setVisibility(changeBtnText, View.INVISIBLE);
            changeButton.setEnabled(false);
            if (whiteStyle) {
                changeButton.setBackgroundResource(R.drawable.connect_btn_bgs_white_selector);
            } else {
                changeButton.setBackgroundResource(R.drawable.connect_btn_bgs_grays_selector);
            }
            startRotateAnim();
            changeBtnText.setText(text);
            if (whiteStyle) {
                int color = appContext.getResources().getColor(R.color.connect_btn_bgs_text_grays_selector);
                changeBtnText.setTextColor(color);
            } else {
                int color = appContext.getResources().getColor(R.color.connect_btn_bgs_text_white_selector);
                changeBtnText.setTextColor(color);
            }
            changeBtnText.setTag(tag);
        }
    }

    /**
     * Start wave animation if the fragment is added.
     */
    private void showWaveAnim() {
        // Skips when the fragment is detached or the view was never bound; otherwise makes the
        // wave visible and runs it.
        if (!isAdded() || circleWaveAnimView == null) return;
        UiUtil.setVisibility(wifiWaveLayout, View.VISIBLE);
        circleWaveAnimView.startAnimation();
    }

    /**
     * Start rotating the progress icon of the change button.
     */
    private void startRotateAnim() {
        // Built lazily with one turn every 400 ms, linear, repeating forever; it is started only
        // when not already running.
        if (changeBtnProgressBar == null) return;
        UiUtil.setVisibility(changeBtnProgressBar, View.VISIBLE);
        if (rotationAnimator == null) {
            rotationAnimator = ObjectAnimator.ofFloat(changeBtnProgressBar, "rotation", 0.0f, 360.0f);
            rotationAnimator.setDuration(400);
            rotationAnimator.setInterpolator(new LinearInterpolator());
            rotationAnimator.setRepeatCount(ObjectAnimator.INFINITE);
            rotationAnimator.setRepeatMode(ObjectAnimator.RESTART);
        }
        if (!rotationAnimator.isRunning()) {
            rotationAnimator.start();
        }
    }

    /**
     * Stop loading animation on the given imageview.
     */
    private void stopLoadingAnim(ImageView imageView) {
        // Hides the image and stops its frame animation if one is running; the drawable stays set.
        UiUtil.setVisibility(imageView, View.GONE);
        loadingResultAnim = (AnimationDrawable) imageView.getDrawable();
        if (loadingResultAnim != null && loadingResultAnim.isRunning()) {
            loadingResultAnim.stop();
        }
    }

    /**
     * Stop rotation animation on the progress bar.
     */
    private void stopRotateAnim() {
        // Cancels and drops the animator, so the next startRotateAnim builds a new one from angle
        // 0.
        if (changeBtnProgressBar == null) return;
        UiUtil.setVisibility(changeBtnProgressBar, View.GONE);
        if (rotationAnimator != null) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
    }

    // ==========================================================================
    // Connect flow and dialogs
    // ==========================================================================

    /**
     * Connect with VPN pre-check.
     */
    private void connectWithVpnCheck(boolean changeMode) {
        // When the flow library reports VPN state 20009, the switch dialog asks first; any other
        // state goes straight to the checks.
        if (ILibFlowContract.Factory.getInstance().getVpnState() == 20009) {
            Lg.i("wf_MainFragment check smart vpn running and will show vpn switch dialog");
            showVpnSwitchDialog(changeMode);
        } else {
            connectAfterCheck(changeMode);
        }
    }

    /**
     * Connect to wifi after login, list and support checks pass.
     */
    private void connectAfterCheck(boolean changeMode) {
        // Decision tree: not logged in gives the login dialog, an empty list the location check,
        // and no supported network the WiFi list. Missing rights with supported networks of kind 2
        // show the wallet popup. Any ready network starts the connect activity; otherwise the SIM
        // and data checks run.
        if (AuthInfo.isLoggedIn()) {
            if (WifiBridge.getListCount() > 0) {
                if (WifiBridge.getSupportCount() > 0) {
                    if (WifiBridge.getSupportCountOf(2) > 0 && UserRightManager.getInstance().lacksUserRight(appContext, AuthInfo.getUserId())) {
                        Lg.i("wf_MainFragment check connect has list is login and do not has right will show dialog");
                        showWalletPopup();
                    } else if (WifiBridge.getReadyCount() > 0) {
                        Lg.i("wf_MainFragment check connect is " + (AuthInfo.isLoggedIn() ? "login" : "guest") + " will goto " + (changeMode ? "change" : "smart") + " connect all wifi");
                        // Example: logged in, 10 networks, 4 supported, none of kind 2, 2 ready,
                        // smart mode, so startConnectActivity(1) opens the connect activity.
                        startConnectActivity(changeMode ? 2 : 1);
                    } else {
                        Lg.i("wf_MainFragment check connect SIM");
                        handleDataState(changeMode ? "3" : "1");
                    }
                } else {
                    Lg.i("wf_MainFragment check connect no support wifi, will goto fail result activity");
                    openWifiListActivity(changeMode ? 5 : 3);
                }
            } else {
                Lg.i("wf_MainFragment check connect and will show location permission dialog");
                checkLocationPermission(changeMode ? 3 : 1);
            }
        } else {
            Lg.i("wf_MainFragment check connect not login not guest will show open data dialog");
            showLoginDialog(changeMode ? "3" : "1");
        }
    }

    /**
     * Check sim and mobile data state before connecting.
     */
    private void handleDataState(String mobileDataCheckType) {
        // No SIM gives the SIM dialog, and a SIM without data gives the data dialog. Otherwise the
        // source maps to a connect type: "2" gives 0 (auth activity), "3" gives 2, and any other
        // value gives 1.
        if (!SettingsNavigator.isSimReady(appContext)) {
            showSimDialog(mobileDataCheckType);
        } else {
            if (SettingsNavigator.isSimReady(appContext) && !SettingsNavigator.isSimAndMobileDataReady(appContext)) {
                showDataSwitchDialog(mobileDataCheckType);
            } else {
                int connectType = 1;
                if (mobileDataCheckType.equals("2")) {
                    connectType = 0;
                } else if (mobileDataCheckType.equals("3")) {
                    connectType = 2;
                }
                startConnectActivity(connectType);
            }
        }
    }

    /**
     * Show the location dialog when location is off, else open the wifi list.
     */
    private void checkLocationPermission(int source) {
        // With location off, the dialog asks to turn it on; with it on, the list opens as type 4
        // even though the scan found nothing.
        if (!SettingsNavigator.isLocationEnabled(appContext)) {
            Lg.i("wf_MainFragment check have no location permission will show dialog");
            showLocationDialog(source);
        } else {
            openWifiListActivity(4);
        }
    }

    /**
     * Load CMS config for Wifi category and refresh UI.
     */
    private void loadCmsConfig() {
        // Ignores failed loads and loads that finish after the fragment is detached; otherwise it
        // passes three CMS switches to the WiFi library and redraws the announcement and activity
        // banner.
        CmsConfig.loadWifi(new ILibBisCmsContract.LoaderCallback() {
            @Override
            public void onLoadComplete(boolean success) {
                if (!isAdded() || !success) return;
                ILibBisWifiContract.Factory.getSingleInstance().setSupportPreShared(CmsConfig.isSavedPasswordsOpen());
                ILibBisWifiContract.Factory.getSingleInstance().setSupportDecisionTree(CmsConfig.isDecisionTreeOpen());
                ILibBisWifiContract.Factory.getSingleInstance().setSupportTelecom3A(CmsConfig.isDianxinAaaOpen());
                refreshAnnouncementView();
                refreshActivityBanner();
            }
        });
    }

    /**
     * Start connect activity with the connection type.
     */
    private void startConnectActivity(int connectType) {
        // Type 0 opens the auth activity and every other type the connect activity; the current
        // SSID and the type are passed as extras.
        String ssid = WifiBridge.getCurrentSsid(appContext);
        Lg.i("wf_MainFragment check end connect ssid：" + ssid + "，connectType：" + connectType +
                "，login：" + AuthInfo.isLoggedIn() + "，support ：" + WifiBridge.getSupportCount() + "，to connect activity");
        Intent intent;
        if (connectType == 0) {
            intent = new Intent(appContext, WifiAuthActivity.class);
        } else {
            intent = new Intent(appContext, WifiConnActivity.class);
        }
        intent.putExtra("connect_from", 0);
        intent.putExtra("connect_type", connectType);
        intent.putExtra("connect_ssid", ssid);
        startActivity(intent);
    }

    /**
     * Show dialog when mobile data is off.
     */
    private void showDataSwitchDialog(final String source) {
        // The source is captured by the listener set on this show, so the cancel and confirm
        // reports carry the source of the latest call.
        if (dataSwitchDialog == null) {
            SpecialDialog dialog = new SpecialDialog(appContext);
            dialog.setTitle("流量开关未开启");
            dialog.setMessage("连接免费WiFi需要极少量手机流量，请开启流量开关");
            dialog.showNegitiveButton(true);
            dialog.showPositiveButton(true);
            dialog.setNegativeButton("取消");
            dialog.setPositiveButton("去开启");
            dialog.setCloseButtonInvisible();
            dataSwitchDialog = dialog;
        }
        if (!dataSwitchDialog.isShowing()) {
            dataSwitchDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            dataSwitchDialog.dismiss();
                            WifiStatReporter.openMobileDataCancelClick(source);
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            dataSwitchDialog.dismiss();
                            openDataSettings();
                            WifiStatReporter.openMobileDataOkClick(source);
                            break;
                    }
                }
            });
            dataSwitchDialog.show();
            WifiStatReporter.mobileConnShow(source);
        }
    }

    /**
     * Show dialog when VPN is running.
     */
    private void showVpnSwitchDialog(final boolean changeMode) {
        // Confirming stops the VPN and calls connectAfterCheck directly, so the VPN state is not
        // checked a second time.
        if (vpnSwitchDialog == null) {
            SpecialDialog dialog = new SpecialDialog(appContext);
            dialog.setNoTitle();
            dialog.setCloseButtonInvisible();
            dialog.showNegitiveButton(true);
            dialog.showPositiveButton(true);
            dialog.setMessage("星云流量已开启，是否切换使用WiFi");
            dialog.setPositiveButton("切换");
            dialog.setNegativeButton("取消");
            vpnSwitchDialog = dialog;
        }
        if (!vpnSwitchDialog.isShowing()) {
            vpnSwitchDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            vpnSwitchDialog.dismiss();
                            WifiStatReporter.cancelFlowOpenOneConnectClick();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            vpnSwitchDialog.dismiss();
                            ILibFlowContract.Factory.getInstance().stopVpn();
                            connectAfterCheck(changeMode);
                            WifiStatReporter.switchFlowOpenOneConnectClick();
                            break;
                    }
                }
            });
            vpnSwitchDialog.show();
        }
    }

    /**
     * Open wifi list activity with given type.
     */
    private void openWifiListActivity(int connectType) {
        // Types passed in this file: 1 from the list button, 3 and 5 when no network is supported,
        // 4 after the location check, and 6 from the SIM dialog.
        Lg.d("wf_MainFragment check end login：" + AuthInfo.isLoggedIn() + "，support wifi：" +
                WifiBridge.getSupportCount() + "，to result activity");
        Intent intent = new Intent(appContext, WiFiListActivity.class);
        intent.putExtra("go_wifif_list_type", connectType);
        startActivity(intent);
    }

    /**
     * Show dialog when user not logged in.
     */
    private void showLoginDialog(final String source) {
        // Sources used in this file: "1" and "3" from connect, "2" from auth, "4" from the
        // front-entry bus event and "5" from the list button.
        if (loginDialog == null) {
            SpecialDialog dialog = new SpecialDialog(appContext);
            dialog.setTitle("提示");
            dialog.setMessage("登录后才能连接WiFi，只需一次登录，快速连接亿万WiFi热点");
            dialog.showNegitiveButton(true);
            dialog.showPositiveButton(true);
            dialog.setNegativeButton("取消");
            dialog.setPositiveButton("去登录");
            dialog.setCloseButtonInvisible();
            loginDialog = dialog;
        }
        if (!loginDialog.isShowing()) {
            loginDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            loginDialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            WifiStatReporter.noUserGoLogin(source);
                            loginDialog.dismiss();
                            PageRouter.openLoginPage(appContext);
                            break;
                    }
                }
            });
            loginDialog.show();
            WifiStatReporter.noUserShow(source);
        }
    }

    /**
     * Show dialog when location is off.
     */
    private void showLocationDialog(final int source) {
        // Shown from checkLocationPermission with source 1 for smart connect or 3 for change mode;
        // both reports also pass 2.
        if (locationDialog == null) {
            SpecialDialog dialog = new SpecialDialog(appContext);
            dialog.setTitle("手机定位开关未开启");
            dialog.setMessage("开启手机定位开关，即可查找免费WiFi");
            dialog.showNegitiveButton(true);
            dialog.showPositiveButton(true);
            dialog.setNegativeButton("取消");
            dialog.setPositiveButton("去开启");
            dialog.setCloseButtonInvisible();
            locationDialog = dialog;
        }
        if (!locationDialog.isShowing()) {
            locationDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            locationDialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            WifiStatReporter.locationPermissionOpen(source, 2);
                            locationDialog.dismiss();
                            openLocationSettings();
                            break;
                    }
                }
            });
            locationDialog.show();
            WifiStatReporter.locationPermissionShow(source, 2);
        }
    }

    /**
     * Show dialog when sim card is not ready.
     */
    private void showSimDialog(final String source) {
        // Confirming opens the WiFi list as type 6, so a phone without a SIM can still pick a
        // network by hand.
        if (simDialog == null) {
            SpecialDialog dialog = new SpecialDialog(appContext);
            dialog.setTitle("手机未插入SIM卡");
            dialog.setMessage("连接免费WiFi需要极少量流量，您可以插入手机SIM卡后重试，或前往WiFi列表连接");
            dialog.showNegitiveButton(true);
            dialog.showPositiveButton(true);
            dialog.setNegativeButton("取消");
            dialog.setPositiveButton("去WiFi列表");
            dialog.setCloseButtonInvisible();
            simDialog = dialog;
        }
        if (!simDialog.isShowing()) {
            simDialog.setOnClickListener(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            simDialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            WifiStatReporter.noSimOpen(source);
                            simDialog.dismiss();
                            openWifiListActivity(6);
                            break;
                    }
                }
            });
            simDialog.show();
            WifiStatReporter.noSimShow(source);
        }
    }

    /**
     * Public so it can be called from outside, but here it is only called from the two button
     * setters.
     */
    public void addTrackBtnShow(String tag) {
        // Reports a button as shown only when its tag differs from the current tags of both
        // buttons (the two never share a tag, so this is the tag of the button being drawn).
        // Callers therefore run this before they set the new tag, so drawing the same button
        // again is not reported twice.
        if (!tag.equals(changeBtnText.getTag()) && !tag.equals(connectBtnText.getTag())) {
            if (tag.equals("OpenNetworkDataBtn")) {
                WifiStatReporter.openMobileBtnShow();
            } else if (tag.equals("ReFindWiFiBtn")) {
                WifiStatReporter.reScanWifiShow();
            } else if (tag.equals("OpenAppPositionBtn")) {
                WifiStatReporter.locationBtnShow(1);
            } else if (tag.equals("OpenLocalPositionBtn")) {
                WifiStatReporter.locationBtnShow(2);
            } else if (tag.equals("OpenWiFiBtn")) {
                WifiStatReporter.openWifiShow(SettingsNavigator.isSimReady(appContext) && SettingsNavigator.isSimAndMobileDataReady(appContext) ? 2 : 1);
            }
        }
    }

    /**
     * Expands the announcement only when the user kind changed since the last announcement, so
     * redraws for the same user do not pop it open again.
     */
    public void showAnnAutoOutOnce() {
        if (AuthInfo.hasNoUser()) {
            currentAnnType = 3;
        } else if (AuthInfo.isLoggedIn()) {
            currentAnnType = 1;
        } else {
            currentAnnType = 2;
        }
        if (lastAnnType != currentAnnType && annView != null) {
            annView.expand();
        }
        lastAnnType = currentAnnType;
    }
}
