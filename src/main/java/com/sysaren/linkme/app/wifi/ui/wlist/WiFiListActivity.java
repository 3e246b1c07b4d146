/*
 * Runs the WiFi list screen for a presenter: the presenter pushes state, list data and connect
 * requests into the view methods here, and user clicks call back into the presenter. The status
 * panel above the list is driven by one integer status kept as the tag of howToDoText; showState
 * redraws only when that tag changes, and onHowToDoClick reads the same tag to choose an action.
 * Each connect path opens its own dialog, dismissing a showing one of that kind first, and its
 * listener updates the adapter and, on success, usually opens the service page and finishes.
 * selectedItem is written by list clicks and read by several later callbacks, so those callbacks
 * assume a list click came first.
 */
package com.sysaren.linkme.app.wifi.ui.wlist;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.PageRouter;
import com.sysaren.linkme.app.wifi.connect.SettingsNavigator;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiListHelper;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.core.notification.AdConfigItem;
import com.sysaren.linkme.app.wifi.ui.widget.BaseWifiDialog;
import com.sysaren.linkme.app.wifi.ui.widget.LuckWifiDialog;
import com.sysaren.linkme.app.wifi.ui.widget.PasswordInputDialog;
import com.sysaren.linkme.app.wifi.ui.widget.UnsupportWifiDialog;
import com.sysaren.linkme.app.wifi.ui.widget.WalletPopup;
import com.sysaren.linkme.app.wifi.ui.widget.WifiAuthDialog;
import com.sysaren.linkme.app.wifi.ui.widget.WifiConnectDialog;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.widget.ImageInCenterSpan;
import com.sysaren.linkme.lib.widget.Spanny;
import com.sysaren.linkme.lib.widget.SpecialDialog;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BaseMVPActivity;
import com.sysaren.linkme.lib.widget.activity.BasePresenter;

import java.util.List;

/**
 * Implements the presenter's view contract; the BaseMVPActivity hooks below build the views,
 * listeners and presenter, and the Activity lifecycle methods tune scanning and recheck state.
 */
public class WiFiListActivity extends BaseMVPActivity<WiFiListPresenter> implements WifiListContract.View{
    /**
     * Prefix for most log lines here; the catch in dismissDialog logs with its own text instead.
     */
    private final String logTag = "wf_WiFiListActivity ";

    /**
     * Codes passed to WifiStatReporter.wifiListShowError from showState.
     */
    private final int REQUEST_NO_WIFI = 1;
    private final int REQUEST_LOCATION = 2;
    private final int REQUEST_WIFI_SWITCH = 3;

    /**
     * Codes passed to WifiStatReporter.wifiListHowToDoClick for user clicks.
     */
    private final int REPORT_LOCATION_PERMISSION = 1;
    private final int REPORT_LOCATION = 2;
    private final int REPORT_WIFI_SWITCH = 3;
    private final int REPORT_REFRESH = 4;
    private final int REPORT_MOBILE_DATA = 5;

    /**
     * Read from the intent in initParcel, defaulting to -1 when absent; only positive values are
     * reported to WifiStatReporter.
     */
    private int goWifiListType;             //WiFi列表来源类型
    /**
     * Written from the intent's fail_reason extra and from the luck and connect failure callbacks,
     * where it is also shown as a toast.
     */
    private String failReason;

    /**
     * Set by showState on every status change; any non-zero status, including 6 (loading), counts
     * as an error, and onResume then asks the presenter to recheck.
     */
    private boolean hasErrorStatus = false;         //列表是否处于非正常状态
    /**
     * Lets onResume tell the resume right after creation apart from later returns to the screen.
     */
    private boolean firstResume = true;             //是否是第一次onResume

    private SpecialDialog tipDialog;                        //提示
    private PasswordInputDialog passwordDialog;             //密码输入
    private LuckWifiDialog luckWifiDialog;                  //幸运wifi
    private UnsupportWifiDialog unsupportedWifiDialog;      //不支持wifi
    private WifiConnectDialog connectWifiDialog;            //wifi连接
    private WifiAuthDialog authDialog;                      //wifi去认证

    /* UI */
    private LinearLayout statusLayout;          //状态悬浮框
    private LinearLayout wifiListLayout;        //wifi 列表框
    private ImageView statusImage;              //状态图片
    private ImageView loadingImage;             //状态加载指示
    private TextView statusReasonText;          //状态原因
    private TextView tipsText;                  //小贴士问题
    private TextView howToDoText;               //what to do
    private ImageView tipsGoToImage;            //小贴士跳转图标
    private RecyclerView wifiListView;          //WiFi列表
    private TextView locationPermissionText;    //开启定位权限
    private TextView refreshText;               //刷新
    private WifiListAdapter adapter;            //列表适配器
    private AnimationDrawable loadoutAnim;      //wifi获取加载中动画
    private Context context;                    //上下文

    /**
     * The tip dialog is reused: a showing one is dismissed but kept, and a new one is made only
     * when the field is null, so each caller must set its own title, message, buttons and listener
     * before show. dismissTipDialog relies on the dismiss half alone.
     */
    private void ensureTipDialog() {
        if (tipDialog != null && tipDialog.isShowing()) {
            tipDialog.dismiss();
        }
        if (tipDialog == null) {
            tipDialog = new SpecialDialog(this);
        }
    }

    /**
     * 设置弹出框为可关闭弹出框
     *
     * @param dialog  弹出框
     * @param listener 回调事件
     */
    private void setupCloseableDialog(BaseWifiDialog dialog, DialogInterface.OnClickListener listener) {
        // A null dialog is ignored. The dialog loses its title and both standard buttons, gains a
        // close button and cannot be cancelled with back; every caller in this class passes a
        // listener that calls abort on the dialog when which is 0.
        if (dialog != null) {
            dialog.showPositiveButton(false);
            dialog.showNegitiveButton(false);
            dialog.showTitle(false);
            dialog.setCloseButtonVisible();
            dialog.setCancelable(false);
            dialog.setOnClickListener(listener);
        }
    }

    /**
     * 弹出提示
     *
     * @param tips 提示信息
     */
    private void showToast(String tips) {
        ToastUtil.toast(this, tips);
    }

    /**
     * howTodo onclick
     */
    private void onHowToDoClick() {
        // Nothing to do before showState has set a status tag.
        if (howToDoText == null || howToDoText.getTag() == null) {
            return;
        }

        // The tag is always an Integer written by showState. Statuses 2, 6 and any unknown
        // value do nothing on click.
        int status = (Integer)howToDoText.getTag();

        Lg.d(logTag + "onHow2DoClick reason=" + status);

        // Stays -1 for statuses that send no click report, such as 5; the refresh button in
        // clickListener reports REPORT_REFRESH on its own.
        int reportType = -1;

        switch (status) {
            case 1:     // WiFi开关未开启
                // Status 1 tries to turn WiFi on; if that times out, the presenter can answer with
                // showOpenWifiTimeout.
                getPresenter().openWifiWithTimeout();
                reportType = REPORT_WIFI_SWITCH;
                break;

            case 2:     // 没有找到WiFi热点
                break;

            case 4:     // 定位服务未开启
                getPresenter().openLocationSettings();
                reportType = REPORT_LOCATION;
                break;

            case 5:     // 点击刷新
                getPresenter().enableWifiAndWait();
                break;

            default:

                break;
        }

        if (reportType > 0) {
            WifiStatReporter.wifiListHowToDoClick(reportType);
        }
    }

    /**
     * 退出并跳转首页
     */
    private void jumpToServiceAndFinish(){
        // Opens the service page through a route URL, then sends bus events 74, 43 and 62 with no
        // payload before finishing this activity.
        PageRouter.openPage(context, "", "paxklinkme://open?page=service&jmpsrc=2");

        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(74, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(43, null));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(62, null));
        finish();
    }

    /**
     * 隐藏所有的dialog
     */
    private void dismissAllDialogs() {
        // Unlike dismissDialog, each dialog here is dismissed whether or not it shows, and every
        // field is nulled, so listener checks such as luckWifiDialog != null fail afterwards.
        if (tipDialog != null) {
            tipDialog.dismiss();
            tipDialog = null;
        }

        if (passwordDialog != null) {
            passwordDialog.dismiss();
            passwordDialog = null;
        }

        if (luckWifiDialog != null) {
            luckWifiDialog.dismiss();
            luckWifiDialog = null;
        }

        if (unsupportedWifiDialog != null) {
            unsupportedWifiDialog.dismiss();
            unsupportedWifiDialog = null;
        }

        if (connectWifiDialog != null) {
            connectWifiDialog.dismiss();
            connectWifiDialog = null;
        }

        if (authDialog != null) {
            authDialog.dismiss();
            authDialog = null;
        }
    }

    /* 回调 - 点击事件 */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Dispatches by view id; the location permission action requests the permission and
            // then calls recheckState right away in the same click.
            switch (view.getId()) {
                case R.id.tv_how_to_do:
                    onHowToDoClick();
                    break;

                case R.id.tv_check_location_permission:
                    WifiStatReporter.wifiListHowToDoClick(REPORT_LOCATION_PERMISSION);
                    getPresenter().requestLocationPermission();
                    getPresenter().recheckState();
                    break;

                case R.id.tv_refresh_list:
                    WifiStatReporter.wifiListHowToDoClick(REPORT_REFRESH);
                    getPresenter().enableWifiAndWait();
                    break;

                default:
                    break;
            }
        }
    };

    /* 回调 - 幸运WiFi */
    LuckWifiDialog.LuckWifiListener luckWifiListener = new LuckWifiDialog.LuckWifiListener() {
        @Override
        public void onConnectSuccess() {
            Lg.d(logTag + "onLuckWiFiConnectSuccess");
            // Reads selectedItem from the last list click; the adapter marks that ssid as
            // connected before the dialog closes and the page jumps away.
            showConnected(selectedItem.ssid);
            dismissDialog(luckWifiDialog);      //弹出框消失
            jumpToServiceAndFinish();           //页面跳转
        }

        @Override
        public void onConnectFailed(int failType, String failReason) {
            Lg.d(logTag + "onLuckWiFiConnectFaild failReason: " + failReason + " faildType:" + failType);
            dismissDialog(luckWifiDialog);         //弹出框消失
            WiFiListActivity.this.failReason = failReason;
            // The failure text from the dialog is kept in failReason and shown as a toast;
            // showConnecting(null) then passes a null ssid to the adapter's connecting marker and
            // scrolls to the top.
            showToast(failReason);
            showConnecting(null);
        }

        @Override
        public void onHideCancel(boolean hide) {
            // The hide argument is ignored; while the dialog shows, true is always passed to
            // hiddenNegitiveButton.
            if(luckWifiDialog != null && luckWifiDialog.isShowing()){
                luckWifiDialog.hiddenNegitiveButton(true);
            }
        }
    };

    /* 回调 - 不支持的WiFi */
    UnsupportWifiDialog.UnsupportWifiListener unsupportedWifiListener = new UnsupportWifiDialog.UnsupportWifiListener() {
        @Override
        public void onConnectFailed() {
            Lg.d(logTag + "OnUnSupportWiFiConnectFaild");
            dismissDialog(unsupportedWifiDialog);       //弹出框消失
            // Clears pendingLogin, so a later showPortalPage will not open the probe page for this
            // failed attempt.
            setPortalLoading(false);
            // Both the failure and success paths of this dialog call delayWifiOpenCheck.
            getPresenter().delayWifiOpenCheck();
            showConnecting(null);
        }

        @Override
        public void onConnectSuccess(String ssid) {
            Lg.d(logTag + "OnUnSupportWiFiConnectSuccess ssid: " + ssid);
            dismissDialog(unsupportedWifiDialog);      //弹出框消失
            showConnected(ssid);
            getPresenter().delayWifiOpenCheck();

            // Only when WifiListHelper.isOpen returns false for the selected item does success
            // leave the screen; otherwise the list stays up with the ssid marked connected.
            if (!WifiListHelper.isOpen(selectedItem)) {
                jumpToServiceAndFinish();           //页面跳转
            }
        }
    };

    /* 回调 - WiFi连接 */
    WifiConnectDialog.ResultListener connectWifiListener = new WifiConnectDialog.ResultListener() {
        @Override
        public void onBusyChanged(boolean hide) {
            // As with the luck dialog, the flag passed in is ignored and the negative button is
            // hidden whenever the dialog shows.
            if (connectWifiDialog != null && connectWifiDialog.isShowing()) {
                connectWifiDialog.hiddenNegitiveButton(true);
            }
        }

        @Override
        public void onConnected() {
            Lg.d(logTag + "OnPAWiFiConnect ConnectSuccess");
            // Same success order as the luck dialog: mark connected from selectedItem, close the
            // dialog, then open the service page and finish.
            showConnected(selectedItem.ssid);
            dismissDialog(connectWifiDialog);            //弹出框消失
            jumpToServiceAndFinish();               //页面跳转
        }

        @Override
        public void onFailed(int errorCode, int status, String errorMsg) {
            Lg.d(logTag + "OnPAWiFiConnect ConnectFaild errorMsg: " + errorMsg);
            dismissDialog(connectWifiDialog);         //弹出框消失
            failReason = errorMsg;
            showToast(failReason);
            showConnecting(null);
        }
    };

    /* 回调 - WiFi去认证 */
    WifiAuthDialog.AuthListener authListener = new WifiAuthDialog.AuthListener() {
        @Override
        public void onAuthFailed() {
            Lg.d(logTag + "OnPAWiFiAuth AuthFaild");
            dismissDialog(authDialog);         //弹出框消失
            // A failed auth keeps the user on the list; only the dialog closes and the list
            // returns to its top.
            wifiListView.scrollToPosition(0);
        }

        @Override
        public void onAuthSuccess() {
            Lg.d(logTag + "OnPAWiFiAuth AuthSuccess");
            dismissDialog(authDialog);      //弹出框消失
            jumpToServiceAndFinish();           //页面跳转
        }

        @Override
        public void onHideCancel(boolean hide) {
            if(authDialog != null && authDialog.isShowing()){
                authDialog.hiddenNegitiveButton(true);
            }
        }
    };

    //
    //                      View
    //
    /* 是否需要打开网络检测页 */
    private boolean pendingLogin;
    /* 待登录的wifi的 ssid  */
    private String pendingSsid;
    /* 被选中的WiFi */
    private WItem selectedItem;

    /**
     * Each call builds a new presenter bound to this view; initPresenter delegates here.
     */
    public WiFiListPresenter createPresenter() {
        return new WiFiListPresenter(this);
    }

    @Override
    public void showState(int status) {
        if (howToDoText == null) {
            return;
        }

        // 未设置过状态时按“获取中”处理
        int startTag = howToDoText.getTag() == null ? 6 : (Integer) howToDoText.getTag();

        if (startTag != status) {
            // A running loading animation belongs only to status 6, so it is stopped and its image
            // hidden before any other status is drawn.
            if (loadoutAnim != null) {
                loadoutAnim.stop();
                loadoutAnim = null;
                loadingImage.setVisibility(View.GONE);
            }

            Lg.d(logTag + "showListStatus status=" + status);

            int visibility = View.VISIBLE;
            int statusIcon = 0;
            String statusTips = null;
            boolean showLocationGuide = false;
            boolean showRefreshGuide = false;
            int reportType = -1;
            boolean showStatusFrame = true;
            // 0 is the only status that counts as normal.
            hasErrorStatus = status != 0;

            switch (status) {
                case 0:     // 列表获取成功
                    visibility = View.INVISIBLE;
                    showStatusFrame = false;
                    break;

                case 1:     // WiFi开关未开启
                    // The color span runs from index 8 to the string's length of 18, covering
                    // 开启WiFi开关 and the two trailing spaces, and the go_to icon is appended after
                    // them.
                    setSpannedStatus(howToDoText, "查找WiFi，请开启WiFi开关  ", 8, "查找WiFi，请开启WiFi开关  ".length(), R.drawable.go_to);
                    visibility = View.VISIBLE;
                    statusIcon = R.drawable.not_open_wifi;
                    // Status reports use the REQUEST_* codes. Click reports in onHowToDoClick use
                    // the REPORT_* codes. The two sets share the values 1 to 3 and are told apart
                    // only by wifiListShowError versus wifiListHowToDoClick.
                    reportType = REQUEST_WIFI_SWITCH;
                    statusTips = "WiFi开关未开启";
                    break;

                case 2:     // 没有找到WiFi热点
                    statusIcon = R.drawable.without_wifi;
                    statusTips = "没有找到WiFi热点";
                    // sStart -1 and sourceId -1 give plain text with no color and no icon; this is
                    // the only status that shows the location permission and refresh guides.
                    setSpannedStatus(howToDoText, "附近没有WiFi，或者位置权限未开启", -1, 0, -1);
                    showLocationGuide = true;
                    showRefreshGuide = true;
                    reportType = REQUEST_NO_WIFI;
                    break;

                case 4:     // 定位服务未开启
                    statusIcon = R.drawable.not_open_localpermission;
                    statusTips = "定位服务未开启";
                    setSpannedStatus(howToDoText, "查找WiFi，请开启定位服务  ", 8, "查找WiFi，请开启定位服务  ".length(), R.drawable.go_to);
                    reportType = REQUEST_LOCATION;
                    break;

                case 5:     // 附近没有WiFi
                    statusIcon = R.drawable.without_wifi;
                    statusTips = "附近没有WiFi";
                    // sStart -1 skips the color span; only the refresh icon is appended.
                    setSpannedStatus(howToDoText, "点击刷新", -1, -1, R.drawable.refresh_wifi);
                    break;

                case 6:     // WiFi列表获取中
                    // While loading, the how-to-do text is hidden and the loading image plays; the
                    // cast expects the three_point_loading_b resource to be an AnimationDrawable.
                    visibility = View.INVISIBLE;
                    loadingImage.setVisibility(View.VISIBLE);

                    loadingImage.setImageResource(R.drawable.three_point_loading_b);
                    loadoutAnim = (AnimationDrawable) loadingImage.getDrawable();
                    loadoutAnim.start();
                    statusIcon = R.drawable.search_wifi;
                    statusTips = "WiFi列表获取中";
                    break;

                // An unknown status leaves icon 0 and null text, keeps the frame visible and is
                // still stored in the tag.
                default:
                    break;
            }

            if (reportType > 0) {
                WifiStatReporter.wifiListShowError(reportType);
            }

            // Both guides are hidden for every status except 2.
            locationPermissionText.setVisibility(showLocationGuide ? View.VISIBLE : View.GONE);
            refreshText.setVisibility(showRefreshGuide ? View.VISIBLE : View.GONE);

            if (statusImage != null) {
                statusImage.setImageResource(statusIcon);
            }

            if (statusReasonText != null) {
                statusReasonText.setText(statusTips);
            }

            if (statusLayout != null) {
                statusLayout.setVisibility(showStatusFrame ? View.VISIBLE : View.GONE);
            }

            howToDoText.setVisibility(visibility);
            // The tag is written last; onHowToDoClick and the next showState both read it.
            howToDoText.setTag(status);
        }
    }

    @Override
    public void showPasswordDialog(WItem detailInfo) {
        // The detailInfo argument is not used; the ssid comes from selectedItem, so a list click
        // must come before this call.
        pendingSsid = selectedItem.ssid;

        // A showing password dialog is cleared and replaced, so only one is on screen; a hidden
        // one is simply overwritten.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.clear();
            passwordDialog.dismiss();
            passwordDialog = null;
        }

        passwordDialog = new PasswordInputDialog(this);
        passwordDialog.setNegativeButton("取消");
        passwordDialog.setPositiveButton("连接");

        // Security 3 asks for username and password; any other value asks for a password only.
        if (selectedItem.security == 3) {
            passwordDialog.setTitle("请输入账号和密码");
            passwordDialog.showUsername();
        } else {
            passwordDialog.setTitle("请输入密码");
            passwordDialog.showPassword();
        }

        passwordDialog.setCloseButtonInvisible();

        passwordDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {   // 连接
                    // The item is looked up again by the ssid saved when the dialog opened, so a
                    // network that has left WifiBridge's list gets the not-exist toast instead of
                    // a connect.
                    WItem item = WifiBridge.findItemBySsid(pendingSsid);

                    if (item != null) {
                        String username = passwordDialog.getUsername();
                        String password = passwordDialog.getPassword();

                        if (item.security == 3) {      //账号+密码

                            // Security 3 needs both fields non-empty; the other branch needs only
                            // the password, and passes null as username.
                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
                                passwordDialog.clear();
                                getPresenter().connectWithPassword(item, username, password);
                            } else {
                                ToastUtil.toast(context, R.string.wifi_list_input_username_warn);
                            }
                        } else {
                            if (!TextUtils.isEmpty(password)) {
                                getPresenter().connectWithPassword(item, null, password);
                            } else {
                                ToastUtil.toast(context, R.string.wifi_list_input_password_warn);
                            }
                        }
                    } else {
                        ToastUtil.toast(context, R.string.wifi_list_connect_not_exist_warn);
                    }
                }
                // Runs after every button, including cancel and after a validation toast.
                passwordDialog.clear();
            }
        });

        passwordDialog.show();
    }

    @Override
    public void connectWifi(WItem detailInfo, String userName, String passWord) {
        dismissDialog(unsupportedWifiDialog);      //弹出框消失
        unsupportedWifiDialog = new UnsupportWifiDialog(this, detailInfo, userName, passWord, unsupportedWifiListener);
        setupCloseableDialog(this.unsupportedWifiDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        unsupportedWifiDialog.abort();
                        break;

                    default:
                        break;
                }
            }
        });

        unsupportedWifiDialog.show();
    }

    @Override
    public void showConnected(String ssid) {
        // Marks the ssid as connected in the adapter and brings the list back to its top so the
        // marked row is in view.
        adapter.onConnectedSsid(ssid);
        wifiListView.scrollToPosition(0);
    }

    @Override
    public void showNetStatus(String ssid, int status) {
        adapter.onNetStatusChanged(ssid, status);
    }

    @Override
    public void showWifiList(List<WItem> list) {
        // A null or empty list hides the list frame; the adapter still receives the list as given,
        // null included.
        if (list != null && !list.isEmpty()) {
            wifiListLayout.setVisibility(View.VISIBLE);
        } else {
            wifiListLayout.setVisibility(View.GONE);
        }

        adapter.setItems(list);
    }

    @Override
    public void setPortalLoading(boolean loading) {
        // pendingLogin is a one-shot flag. It is consumed and reset by showPortalPage.
        pendingLogin = loading;
    }

    @Override
    public void showOpenWifiTimeout() {
        ensureTipDialog();
        tipDialog.setNoTitle();
        tipDialog.setCloseButtonInvisible();
        tipDialog.setMessage(getString(R.string.wifi_open_failed_tip));
        tipDialog.setPositiveButton("去开启");
        tipDialog.setNegativeButton(getString(R.string.wifi_list_buy_cancel));
        tipDialog.setPadding(0, 0, 0, 0);

        tipDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        tipDialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        getPresenter().openSettings();
                        break;

                    default:
                        break;
                }
            }
        });

        tipDialog.show();
    }

    @Override
    public void connectPinganWifi(WItem item) {
        // A showing connect dialog is closed before the new one replaces the field.
        dismissDialog(connectWifiDialog);
        connectWifiDialog = new WifiConnectDialog(this, item.ssid, 0, connectWifiListener);
        setupCloseableDialog(this.connectWifiDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        connectWifiDialog.abort();
                        break;

                    default:
                        break;
                }
            }
        });

        connectWifiDialog.show();
    }

    @Override
    public void showConnecting(String ssid) {
        adapter.onConnectingSsid(ssid);
        wifiListView.scrollToPosition(0);
    }

    @Override
    public void authPinganWifi(WItem connectInfo) {
        // Same replace-then-show pattern as connectPinganWifi, for the auth dialog.
        dismissDialog(authDialog);
        authDialog = new WifiAuthDialog(this, connectInfo, authListener);
        setupCloseableDialog(authDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        authDialog.abort();
                        break;

                    default:
                        break;
                }
            }
        });

        authDialog.show();
    }

    @Override
    public void connectLuckWifi(String ssid) {
        // for luck wifi
        Lg.i(logTag+"go to connect luck wifi ssid:"+ssid);
        dismissDialog(luckWifiDialog);
        // Built with the stored context, which onCreate sets to this activity.
        luckWifiDialog = new LuckWifiDialog(context, ssid, 0, luckWifiListener);
        setupCloseableDialog(luckWifiDialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        luckWifiDialog.abort();
                        break;

                    default:
                        break;
                }
            }
        });
        luckWifiDialog.show();
    }

    @Override
    public void dismissPasswordDialog() {
        // Dismisses only if showing and keeps the reference, unlike dismissAllDialogs.
        dismissDialog(passwordDialog);
    }

    @Override
    public void dismissTipDialog() {
        // Goes through ensureTipDialog, so it also creates an unshown tip dialog when none exists
        // yet.
        ensureTipDialog();
    }

    @Override
    public void resetList() {
        // Clears the adapter only; unlike showWifiList with an empty list, the list frame's
        // visibility is left as it was.
        adapter.setItems(null);
    }

    @Override
    public void showPortalPage() {
        // Opens the network probe page at most once per setPortalLoading(true), because the flag
        // is cleared before opening.
        if (pendingLogin) {
            pendingLogin = false;
            PageRouter.openPage(context, "", ApiUrls.getNetworkProbeUrl());
        }
    }

    @Override
    public void showLoginDialog() {
        // The reused tip dialog gets both buttons turned back on, since setupCloseableDialog-style
        // states or setNoTitle from earlier uses may linger on the same instance.
        ensureTipDialog();
        tipDialog.setTitle("提示");
        tipDialog.setMessage("登录后才能连接WiFi，只需一次登录，快速连接亿万WiFi热点");
        tipDialog.showNegitiveButton(true);
        tipDialog.showPositiveButton(true);
        tipDialog.setNegativeButton("取消");
        tipDialog.setPositiveButton("去登录");
        tipDialog.setCloseButtonInvisible();

        tipDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Only the positive button has its own action here.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    //操作建议 - 去登录
                    PageRouter.openLoginPage(context);
                }
            }
        });

        tipDialog.show();
    }

    @Override
    public void showOpenNetworkDialog() {
        ensureTipDialog();

        tipDialog.setTitle("流量开关未开启");
        tipDialog.setMessage("连接免费WiFi需要极少量手机流量，请开启流量开关");
        tipDialog.showNegitiveButton(true);
        tipDialog.showPositiveButton(true);
        tipDialog.setPositiveButton("去开启");
        tipDialog.setNegativeButton("取消");
        tipDialog.setCloseButtonInvisible();

        tipDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:     //操作建议 - 去打开流量
                        // The click is reported with REPORT_MOBILE_DATA before opening the data
                        // roaming settings and closing the dialog.
                        WifiStatReporter.wifiListHowToDoClick(REPORT_MOBILE_DATA);      // 数据统计
                        SettingsNavigator.openDataRoamingSettings(WiFiListActivity.this);
                        tipDialog.dismiss();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        tipDialog.dismiss();
                        break;

                    default:
                        break;
                }
            }
        });

        tipDialog.show();
    }

    @Override
    public void showRequestRightDialog() {
        // A new popup is built only when none is showing, so repeated calls while it is up do
        // nothing.
        if (walletPopup == null || !walletPopup.isShowing()) {
            walletPopup = new WalletPopup(getActivity());
            AdConfigItem config = CmsConfig.getPayItem();

            walletPopup.setContent(config.content);
            walletPopup.setTitle(config.title);
            // The url is captured from the CMS pay item when the popup is built, so the confirm
            // click uses that value even if the config changes later.
            final String url = config.url;

            walletPopup.setOnCloseClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (walletPopup != null && walletPopup.isShowing()) {
                        walletPopup.dismiss();
                    }
                }
            });

            walletPopup.setOnConfirmClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On confirm the click is reported, the popup closes without animation,
                    // WifiBridge.disconnectIfFailed runs with the detected network info, and the
                    // wallet page opens with the captured url.
                    WifiStatReporter.userRightsClick();
                    walletPopup.dismissWithOutAnima();
                    WifiBridge.disconnectIfFailed(context, WifiBridge.getDetectNetInfo());
                    PageRouter.openPage(context, "理财钱包", url);
                }
            });

            walletPopup.showPopupWindow();
            // The show is reported only after showPopupWindow is called.
            WifiStatReporter.userRightsShow();
        }
    }

    //
    //                      BaseMVPActivity
    //
    @Override
    protected void enterAnim() {
        // Slide-up entry and slide-down exit make the screen act like a sheet over the previous
        // page.
        overridePendingTransition(R.anim.slide_up_dialog, R.anim.activity_factory);
    }

    @Override
    protected void exitAnim() {
        overridePendingTransition(R.anim.activity_factory, R.anim.slide_down_dialog);
    }

    /**
     * 初始化组件资源
     */
    @Override
    protected void initComp() {
        // Must run before initListener, which attaches click listeners to these views, and before
        // any showState call, which returns early while howToDoText is null.
        statusLayout = (LinearLayout) findViewById(R.id.ll_status);
        statusImage = (ImageView) findViewById(R.id.img_status);
        loadingImage = (ImageView) findViewById(R.id.img_loading);
        statusReasonText = (TextView) findViewById(R.id.tv_status_reason);
        howToDoText = (TextView) findViewById(R.id.tv_how_to_do);
        wifiListView = (RecyclerView) findViewById(R.id.rv_wifi_list);
        tipsText = (TextView) findViewById(R.id.tv_tips);
        tipsGoToImage = (ImageView) findViewById(R.id.img_tips_go_to);
        wifiListLayout = (LinearLayout) findViewById(R.id.ll_wifi_list);
        locationPermissionText = (TextView)findViewById(R.id.tv_check_location_permission);
        refreshText = (TextView)findViewById(R.id.tv_refresh_list);
    }

    /**
     * 初始化显示数据
     */
    @Override
    protected void initData() {
        setTitle("WiFi列表");
        // navigationBar comes from BaseMVPActivity; the left icon is set to a close image.
        navigationBar.setLeftIcon(R.drawable.close); // 退出
        initParcel();
    }

    /**
     * 初始化监听器
     */
    @Override
    protected void initListener() {
        howToDoText.setOnClickListener(clickListener);
        locationPermissionText.setOnClickListener(clickListener);
        refreshText.setOnClickListener(clickListener);

        // The adapter is created here, so view methods that touch it (showConnected, showWifiList,
        // resetList and others) need initListener to have run.
        adapter = new WifiListAdapter(this, new WifiListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, int wifiType, WItem wItem) {
                // Every non-null item becomes selectedItem and is passed to connect; for wifiType
                // 1, connect status 12 or 13 only adds a toast first and does not stop the
                // connect.
                if(wItem != null){
                    selectedItem = wItem;

                    if(wifiType == 1) {
                        int connectStatus = WifiListHelper.getConnectedStatus(wItem);
                        if (connectStatus == 12) {
                            ToastUtil.toast(WiFiListActivity.this, "正在使用当前WiFi上网，请勿重复连接");
                        } else if (connectStatus == 13) {
                            ToastUtil.toast(WiFiListActivity.this, "当前WiFi不能上网，换个WiFi试试");
                        }
                    }

                    getPresenter().connect(wItem, wifiType);
                }
            }
        });
        wifiListView.setLayoutManager(new LinearLayoutManager(this));
        wifiListView.setAdapter(this.adapter);

        // Listeners are registered before start so results from start can reach this view.
        getPresenter().registerListeners();
        getPresenter().start();
    }

    /**
     * 初始化presenter
     */
    @Override
    public BasePresenter initPresenter() {
        return createPresenter();
    }

    //
    //                      Activity base
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setContentView; dialogs, toasts and PageRouter calls use this field.
        context = this;
        setContentView(R.layout.activity_wifi_list);
    }

    @Override
    protected void onDestroy() {
        // Dialogs and the wallet popup are dismissed before the presenter is released, so none
        // stays attached to a finishing window.
        dismissAllDialogs();
        // Dialogs and the popup are closed before the presenter is released.
        if (walletPopup != null) {
            walletPopup.dismissWithOutAnima();
        }

        // Resets the flag initParcel sets, so the next opening of this screen can toast its fail
        // reason again.
        WifiListHelper.setShowedFailReason(this, false);
        getPresenter().release();
        getPresenter().resetNetCheckSkip();
        pendingLogin = false;
        adapter = null;

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume follows creation and is skipped; later resumes recheck only while the
        // last status was non-zero.
        if (firstResume) {
            firstResume = false;
        } else if (!firstResume && hasErrorStatus) {
            getPresenter().recheckState();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // While started, the WiFi library scans every 10 * 1000 and checks every 60 * 1000; onStop
        // sets 30 * 1000 and 2 * 60 * 1000.
        ILibBisWifiContract.Factory.getSingleInstance().setScanInterval(10 * 1000);
        ILibBisWifiContract.Factory.getSingleInstance().setCheckInterval(60 * 1000);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any pending presenter timeout is cancelled when the screen stops.
        getPresenter().cancelTimeout();
        ILibBisWifiContract.Factory.getSingleInstance().setScanInterval(30 * 1000);
        ILibBisWifiContract.Factory.getSingleInstance().setCheckInterval(2 * 60 * 1000);
    }

    //
    //                      Functions
    //
    /**
     *  初始化传入的数据
     */
    private void initParcel(){
        Intent intent = getIntent();
        if(intent != null) {
            /* 获取来源类型 */
            goWifiListType = intent.getIntExtra("go_wifif_list_type", -1);
            if(goWifiListType > 0) {
                WifiStatReporter.goWifiListType(goWifiListType, WifiListHelper.getNetworkStatus(this));          //记录来源
            }

            // The fail reason toast appears once until onDestroy resets the flag; when the extra
            // is empty the flag stays false.
            if(!WifiListHelper.isShowedFailReason(this)){
                Lg.d(logTag + "mGoWiFiListType: " + goWifiListType);
                failReason = intent.getStringExtra("fail_reason");
                if (!TextUtils.isEmpty(failReason)) {
                    ToastUtil.toast(this, failReason);
                    WifiListHelper.setShowedFailReason(this, true);
                }
            }
        }
    }

    /**
     * 初始化状态文字
     *
     * @param textView   targetView
     * @param status     显示的文字
     * @param sStart     spann 开始
     * @param sStop      spann 结束
     * @param sourceId   显示图标
     */
    private void setSpannedStatus(@NonNull TextView textView, String status, int sStart, int sStop, int sourceId) {
        // A null text becomes empty. A color span is added only when sStart is above 0, with both
        // ends clamped to the text length; e.g. sStart 8 and sStop 18 on an 18-character text
        // color indexes 8 to 17. A positive sourceId appends an empty string carrying an
        // ImageInCenterSpan with that icon.
        if(status == null){
            status = "";
        }
        Spanny spannable =  new Spanny(status);
        /* 字体颜色 */
        if (sStart > 0) {
            spannable.setSpan(
                    new ForegroundColorSpan(Color.parseColor("#5382ba")),
                    Math.min(Math.max(sStart, 0), status.length()),
                    Math.min(sStop, status.length()),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        if(sourceId > 0){
            Drawable rightImgDrawable = getResources().getDrawable(sourceId);

            if(rightImgDrawable != null) {
                rightImgDrawable.setBounds(0, 0, rightImgDrawable.getMinimumWidth(), rightImgDrawable.getMinimumHeight());
                spannable.append("", new ImageInCenterSpan(this, sourceId));
            }
        }
        textView.setText(spannable);
    }

    /**
     * 弹出框消失
     */
    private void dismissDialog(Dialog dialog){
        // Only a showing dialog is dismissed, and any exception from dismiss is logged rather than
        // thrown; the field is not nulled.
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Lg.e("WiFiListActivity dialog.dimiss() ", e);
            }
        }
    }

    /* 广告项 */
    private WalletPopup walletPopup;
}
