/*
 * Shows the screen reached after a WiFi connection fails or no usable network is found, and acts
 * as the view half of an MVP pair with FailResultPresenterImpl. The failure type and reason come
 * from intent extras, from connect-dialog callbacks or from onActivityResult. initData maps the
 * type to a stats tag and passes it, with the remaining-flow state, to the presenter's
 * onConnectResult. The presenter then drives this view through the contract methods: it fills the
 * WiFi list, sets status images and action buttons, schedules timer codes on the main-thread
 * handler, and opens password, connect and message dialogs. On success, the auto-connect and luck
 * dialog listeners jump to the service page, and on failure they re-enter initData; the
 * unsupported-WiFi listener schedules an SSID refresh instead. onStart and onStop tighten and
 * relax the WiFi library's scan and check intervals, and onDestroy dismisses every dialog and
 * drains the handler.
 */
package com.sysaren.linkme.app.wifi.ui.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.app.wifi.connect.FlowUtils;
import com.sysaren.linkme.app.wifi.connect.LuckWifiPrefs;
import com.sysaren.linkme.app.wifi.connect.PageRouter;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.wifi.ui.widget.BaseWifiDialog;
import com.sysaren.linkme.app.wifi.ui.widget.LuckWifiDialog;
import com.sysaren.linkme.app.wifi.ui.widget.PasswordInputDialog;
import com.sysaren.linkme.app.wifi.ui.widget.UnsupportWifiDialog;
import com.sysaren.linkme.app.wifi.ui.widget.WifiConnectDialog;
import com.sysaren.linkme.app.wifi.ui.widget.WifiGuideDialog;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.AppUtil;
import com.sysaren.linkme.immutable.utils.DeviceUtil;
import com.sysaren.linkme.immutable.utils.UiUtil;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.bisnav.ILibBisNavContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.widget.SpecialDialog;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.sysaren.linkme.lib.widget.activity.BaseMVPActivity;
import com.sysaren.linkme.lib.widget.activity.BasePresenter;

import java.util.List;

import rx.Subscription;

/**
 * The generic parameter binds getPresenter() to FailResultPresenterImpl. The class is also the
 * click listener for the close, try-scan and next buttons, and onClick dispatches on the view id.
 */
public class FailResultActivity extends BaseMVPActivity<FailResultPresenterImpl> implements View.OnClickListener,
        FailResultContract.FailResultView {

    /**
     * Defaults to 0 when the intent lacks the extra. initData maps 0 to "confail", 1 to "no_list"
     * and any other value to "no_freelist". The connect-dialog failure callbacks and
     * onActivityResult overwrite it.
     */
    private int failType;
    /**
     * May be null when the extra is absent; it is passed to the presenter unchanged.
     */
    private String failReason;
    /**
     * Set in initData and attached to every stats report fired by the buttons and result dialog,
     * so it stays null until initData first runs.
     */
    private String failTag;

    /**
     * Armed and disarmed by the presenter through setPortalLoading, and consumed by
     * showPortalLogin.
     */
    private boolean pendingRedirect;

    /**
     * headerView is inflated on its own and added as the list header, so containerView and the
     * other header views scroll with the list instead of staying fixed in the activity layout.
     */
    private View containerView, headerView;
    /**
     * Visible only while the adapter has no rows; see updateStageVisibility.
     */
    private LinearLayout stageView;
    private TextView titleText;
    private TextView tipsText;
    private ImageView closeButton;
    /**
     * Its tag holds the Integer action type set by showActionButton, which onClick reads back.
     */
    private TextView nextButton;
    private ImageView topIcon;
    /**
     * stateText lives in the scrolling header and stateTopText in the fixed layout. setTitleText
     * writes both, and the scroll listener slides stateTopText by changing its top margin.
     */
    private TextView stateText, stateTopText;
    private TextView reasonText;
    private ImageView statusIcon;
    private TextView statusTipText;
    /**
     * Its tag, 6 or 7, is set in showStatusImage and decides what a click does in onClick.
     */
    private TextView tryScanView;
    private ListView wifiListView;
    /**
     * Created in initListener and set to null in onDestroy. The contract methods that touch it
     * assume they run between those two points.
     */
    private WifiListAdapter adapter;

    private PasswordInputDialog passwordDialog;
    /**
     * Only the SSID is kept, and the click handler looks the item up again through WifiBridge. A
     * network that has vanished since the dialog opened therefore gets a toast instead of a
     * connect attempt.
     */
    private String selectedSsid;

    /**
     * One instance is reused by every message dialog: showErrorMessage, showMessage, showResult,
     * showOpenDataDialog and showOpenFailedDialog. Each call reconfigures it and replaces its
     * click listener.
     */
    private SpecialDialog specialDialog;

    /**
     * Makes the luck-WiFi exposure report fire at most once per activity instance.
     */
    private boolean hasReported = false;

    /**
     * Shared by connectLuckWifi (mode 0) and showOneKeyLuckDialog (mode 1). Each of them dismisses
     * the previous dialog and replaces it, and both report to luckWifiListener.
     */
    private LuckWifiDialog luckWifiDialog;

    private WifiGuideDialog luckTipDialog;

    /**
     * Rebuilt on each showAutoConnect call; its results come back through paListener.
     */
    private WifiConnectDialog paDialog;

    /**
     * Rebuilt on each connectWifi call; its results come back through unsupportListener.
     */
    private UnsupportWifiDialog unsupportDialog;

    @Override
    public void disconnectWifi() {
        WifiBridge.disconnectWifi(getApplicationContext());
    }

    @Override
    public void setTitleText(String text) {
        // Both labels get the same text so the floating top title matches the one in the header.
        stateText.setText(text);
        stateTopText.setText(text);
    }

    @Override
    public void showConnectingSsid(String ssid) {
        // Passing null clears the connecting marker, as unsupportListener does after either
        // result.
        adapter.setConnectingSsid(ssid);
    }

    @Override
    public void connectWifi(WItem item, String username, String password) {
        // The earlier dialog is dismissed before the field is overwritten, so it is not left on
        // screen with no reference to it.
        dismissDialog(unsupportDialog);
        unsupportDialog = new UnsupportWifiDialog(this, item, username, password, unsupportListener);
        // The dialog cannot be dismissed by back or an outside touch and shows only the negative
        // button. The positive branch does nothing, and the negative branch aborts the attempt;
        // results reach unsupportListener, which is passed to the constructor.
        setupConfirmDialog(unsupportDialog, "WiFi连接中", "取消连接", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        unsupportDialog.abort();
                        break;
                }
            }
        });
        unsupportDialog.show();
    }


    @Override
    public void setTopIcon(boolean connectFailed) {
        // true selects fail_top_icon and false selects scan_fial_icon.
        topIcon.setBackgroundResource(connectFailed ? R.drawable.fail_top_icon : R.drawable.scan_fial_icon);
    }

    @Override
    public void setButtonVisible(boolean isVisible) {
        // GONE rather than INVISIBLE, so a hidden action area takes no space in the header.
        containerView.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showActionButton(String buttonText, int type, String tips, String title) {
        nextButton.setText(buttonText);
        // The type is boxed into an Integer tag that onClick unboxes. For example, type 2 makes a
        // later tap claim the compensation.
        nextButton.setTag(type);
        // null tips or title become empty strings, so text left over from an earlier call is
        // cleared.
        tipsText.setText(tips == null ? "" : tips);
        titleText.setText(title == null ? "" : title);
    }

    @Override
    public void showConnectedSsid(String ssid) {
        adapter.setConnectedSsid(ssid);
    }

    /**
     * Called from showWifiList the first time shared entries appear, and from the adapter's
     * luck-icon click. Any dialog still showing is replaced by a fresh one whose single positive
     * button closes it.
     */
    public void showLuckWifiTip() {
        dismissDialog(luckTipDialog);
        luckTipDialog = new WifiGuideDialog(this);
        luckTipDialog.setTitle("手气WiFi");
        luckTipDialog.showNegitiveButton(false);
        luckTipDialog.showPositiveButton(true);
        luckTipDialog.setPositiveButton("知道了");
        luckTipDialog.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        luckTipDialog.dismiss();
                        break;
                }
            }
        });
        luckTipDialog.show();

    }

    @Override
    public void showWifiList(List<WItem> items) {
        // The stage view is recomputed from the new row count, so the empty-state stage hides as
        // soon as any row exists.
        adapter.updateItems(items);
        updateStageVisibility(adapter.getRowCount());
        // The tip shows once across launches, because the preference is marked as shown before the
        // dialog opens. For example, the first list with 2 shared entries shows it, and no later
        // list does.
        if (adapter.getTestSharedCount() > 0 && LuckWifiPrefs.getInstance().isFirstShow(this)) {
            LuckWifiPrefs.getInstance().setFirstShowed(this, true);
            showLuckWifiTip();
        }
        // Reports the shared count of the first list that has any; later lists with other counts
        // are not reported again.
        if (!hasReported && adapter.getTestSharedCount() > 0) {
            WifiStatReporter.fastConnectLuckWifiShow(adapter.getTestSharedCount());
            hasReported = true;
        }

    }

    @Override
    public void setPortalLoading(boolean loading) {
        // Only arms or disarms the flag; nothing opens until showPortalLogin runs.
        pendingRedirect = loading;
    }

    @Override
    public void showPortalLogin() {
        // The flag is cleared before opening, so the portal login page opens at most once per
        // arming. onDestroy also disarms it.
        if (pendingRedirect) {
            pendingRedirect = false;
            PageRouter.openPage(context, "", ApiUrls.getNetworkProbeUrl());
        }
    }

    @Override
    public void showHint(boolean show, String msg) {
        // The message is set only when showing; a hidden reason line is GONE and keeps its old
        // text.
        if (show) {
            reasonText.setVisibility(View.VISIBLE);
            reasonText.setText(msg);
        } else {
            reasonText.setVisibility(View.GONE);
        }
    }

    @Override
    public void lockItems(String ssid) {
        adapter.lockItems(ssid);
    }

    @Override
    public void showAutoConnect(WItem item) {
        dismissDialog(paDialog);
        // The dialog gets only the SSID from the item; its results come back through paListener.
        paDialog = new WifiConnectDialog(this, item.ssid, 0, paListener);
        setupConfirmDialog(paDialog, "WiFi连接中", "取消连接", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        paDialog.abort();
                        break;
                }
            }
        });
        paDialog.show();
    }

    /**
     * Shared setup for the three connect dialogs: a title, only the negative button with the given
     * label, and no dismissal by the back key or an outside touch. The caller's listener handles
     * the button, and a null dialog is ignored.
     */
    private void setupConfirmDialog(BaseWifiDialog dialog, String title, String negative, DialogInterface.OnClickListener listener) {
        if (dialog != null) {
            dialog.setTitle(title);
            dialog.showPositiveButton(false);
            dialog.showNegitiveButton(true);
            dialog.setNegativeButton(negative);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.setOnClickListener(listener);
        }
    }

    @Override
    public void trackSubscription(Subscription subscription) {
        // Passes the subscription to the base activity's subscribe, the same call
        // claimCompensation uses, so presenter work is tracked by this page.
        subscribe(subscription);
    }

    @Override
    public void stopTimer(int what) {
        // Removes only queued messages with that code; runnables queued by postDelayed stay
        // queued.
        handler.removeMessages(what);
    }

    @Override
    public void unlockItems() {
        adapter.unlockItems();
    }

    @Override
    public void startTimer(int msg, int delay) {
        // handleMessage acts on 1000, 1001 and 1002; any other code is delivered and ignored.
        handler.sendEmptyMessageDelayed(msg, delay);
    }

    @Override
    public void postDelayed(Runnable runnable, int delay) {
        // Runs on the main looper; onDestroy's removeCallbacksAndMessages(null) drops these tasks
        // as well.
        handler.postDelayed(runnable, delay);
    }

    @Override
    public void showStatusImage(int type) {
        Lg.i("wf_FailResultActivity showListStatus: " + type);
        // Cases 1 to 4 call showListEmpty, which forces the stage view visible, before setting the
        // status row. A value outside 1 to 5 changes nothing.
        switch (type) {
            // wifi closed
            case 1:
                showListEmpty();
                statusIcon.setImageResource(R.drawable.wifi_is_closed);
                statusIcon.setVisibility(View.VISIBLE);
                statusTipText.setText(getString(R.string.wifi_is_closed));
                statusTipText.setVisibility(View.VISIBLE);
                tryScanView.setText(getString(R.string.wifi_start_open));
                // Tag 7 makes a later try-scan click call retryWifi.
                tryScanView.setTag(7);
                tryScanView.setVisibility(View.VISIBLE);
                break;
            // wifi opening
            case 2:
                showListEmpty();
                statusIcon.setImageResource(R.drawable.wifi_is_opening);
                statusIcon.setVisibility(View.VISIBLE);
                statusTipText.setText(getString(R.string.wifi_is_opening));
                statusTipText.setVisibility(View.VISIBLE);
                // INVISIBLE rather than GONE keeps the button's space, so the status row does not
                // shift while waiting.
                tryScanView.setVisibility(View.INVISIBLE);
                break;
            // list being fetched
            case 3:
                showListEmpty();
                statusIcon.setImageResource(R.drawable.wifi_list_getting);
                statusIcon.setVisibility(View.VISIBLE);
                statusTipText.setText(getString(R.string.wifi_list_is_getting));
                statusTipText.setVisibility(View.VISIBLE);
                tryScanView.setVisibility(View.INVISIBLE);
                break;
            // list empty
            case 4:
                showListEmpty();
                // WiFi is checked again here. If it is on, the empty image appears with tag 6,
                // which rescans via enableWifi. If it is off, the same closed-state row as case 1
                // appears, with tag 7.
                if (WifiBridge.isWifiEnabled(mContext)) {
                    statusIcon.setImageResource(R.drawable.wifi_list_empty);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusTipText.setText(getString(R.string.wifi_list_is_empty));
                    statusTipText.setVisibility(View.VISIBLE);
                    tryScanView.setText(getString(R.string.wifi_list_try_again));
                    tryScanView.setTag(6);
                    tryScanView.setVisibility(View.VISIBLE);
                } else {
                    statusIcon.setImageResource(R.drawable.wifi_is_closed);
                    statusIcon.setVisibility(View.VISIBLE);
                    statusTipText.setText(getString(R.string.wifi_is_closed));
                    statusTipText.setVisibility(View.VISIBLE);
                    tryScanView.setText(getString(R.string.wifi_start_open));
                    tryScanView.setTag(7);
                    tryScanView.setVisibility(View.VISIBLE);
                }
                break;
            // list shown
            case 5:
                // If WiFi is off by now, nothing changes and the previous status row stays.
                if (WifiBridge.isWifiEnabled(mContext)) {
                    showList();
                    statusIcon.setVisibility(View.GONE);
                    statusTipText.setVisibility(View.GONE);
                    tryScanView.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * A showing dialog is dismissed first, then the same instance is reused; it is created lazily
     * on first use.
     */
    private void ensureSpecialDialog() {
        if (specialDialog != null && specialDialog.isShowing())
            specialDialog.dismiss();
        if (specialDialog == null) {
            specialDialog = new SpecialDialog(this);
        }
    }

    @Override
    public void showErrorMessage(String msg) {
        ensureSpecialDialog();
        specialDialog.setNoTitle();
        specialDialog.setMessage(msg);
        specialDialog.showOneButton(true);
        specialDialog.setPositiveButton("知道了");
        specialDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    FailResultActivity.this.specialDialog.dismiss();
                }
            }
        });
        specialDialog.show();
    }

    @Override
    public void showMessage(String msg) {
        ensureSpecialDialog();
        specialDialog.setNoTitle();
        specialDialog.setMessage(msg);
        specialDialog.showOneButton(true);
        specialDialog.setPositiveButton("重试");
        specialDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    claimCompensation();
                }
            }
        });
        specialDialog.show();
    }

    @Override
    public void showResult(String title, String msg, String positive) {
        ensureSpecialDialog();
        specialDialog.setNoTitle();
        specialDialog.setMessage(msg == null ? "" : msg);
        specialDialog.showOneButton(true);
        specialDialog.setPositiveButton(positive == null ? "" : positive);
        specialDialog.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    openLoginPage();
                    finish();
                    WifiStatReporter.viewStatusOfBuyClick(failTag);
                }
            }
        });
        specialDialog.show();

    }

    @Override
    public void showOpenDataDialog() {
        ensureSpecialDialog();
        specialDialog.setNoTitle();
        specialDialog.setMessage("连接WiFi需要消耗极少量的流量，请检查网络后重试");

        specialDialog.showNegitiveButton(false);
        specialDialog.showPositiveButton(true);
        specialDialog.setPositiveButton("知道了");
        specialDialog.setCloseButtonInvisible();
        specialDialog.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        FailResultActivity.this.specialDialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        });
        specialDialog.show();
        WifiStatReporter.guestGuideOpenDataClick();
    }


    /**
     * These are dp values used by onScroll, where top = SCROLL_MARGIN_TOP + SCROLL_MAX_TOP −
     * offset, clamped to the range SCROLL_MIN_TOP to SCROLL_MAX_TOP. For example, offset 0 gives
     * 188, clamped to 46; offset 150 gives 38; offset 200 gives −12, raised to 7.
     */
    public static final int SCROLL_MIN_TOP = 7;
    public static final int SCROLL_MAX_TOP = 46;
    public static final int SCROLL_MARGIN_TOP = 142;


    /**
     * The stage is visible only when count is 0. Visibility is changed only when it differs, and a
     * null stageView (before initComp) is ignored.
     */
    public void updateStageVisibility(int count) {
        if (stageView != null) {
            if (count > 0) {
                if (stageView.getVisibility() != View.GONE)
                    stageView.setVisibility(View.GONE);
            } else {
                if (stageView.getVisibility() != View.VISIBLE)
                    stageView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Estimates the list scroll in dp as the first visible position times a row height, plus how
     * far the first child sits above the top. It returns 0 when the list has no children yet.
     * onScroll calls it only when the first visible item is 0, so the height lookup reads that
     * same first child. For example, a first child at top −120 px gives 120 px, which px2dip
     * converts (40 dp at density 3.0).
     */
    private int getListScrollOffset(ListView listView) {
        View firstChild = listView.getChildAt(0);
        if (firstChild == null)
            return 0;

        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int childOffset = -firstChild.getTop();
        int childHeight = listView.getChildAt(firstVisiblePosition).getHeight();
        return UiUtil.px2dip(this, firstVisiblePosition * childHeight + childOffset);
    }


    /**
     * Null-safe, and dismisses only a dialog that is showing.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Handles results of the auto-connect dialog opened by showAutoConnect.
     */
    WifiConnectDialog.ResultListener paListener = new WifiConnectDialog.ResultListener() {

        @Override
        public void onConnected() {
            Lg.d("wf_FailResultActivity OnPAWiFiConnectConnectSuccess");
            dismissDialog(paDialog);
            // On success it jumps to the service page through the navigation contract and sends
            // bus events 43 and 62. Unlike the luck listener, it leaves this page open.
            ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(FailResultActivity.this, "paxklinkme://open?page=service&jmpsrc=2");
            ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(43, null));
            ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(62, null));
        }

        @Override
        public void onFailed(int failType, int errno, String msg) {
            Lg.d("wf_FailResultActivity OnPAWiFiConnectFaild errorMsg: " + msg);
            dismissDialog(paDialog);
            // Stores the new failure and reruns initData, which recomputes failTag and reports the
            // page again before handing the result to the presenter. setSelection(0) scrolls back
            // to the header so the refreshed action area is in view.
            FailResultActivity.this.failType = failType;
            FailResultActivity.this.failReason = msg;
            setButtonVisible(true);
            initData();
            wifiListView.setSelection(0);

        }

        @Override
        public void onBusyChanged(boolean isBusy) {
            if (paDialog != null && paDialog.isShowing()) {
                paDialog.hiddenNegitiveButton(true);
            }
        }
    };


    @Override
    public void clearLockedSsid() {
        adapter.clearLockedSsid();
    }

    @Override
    public void connectLuckWifi(String ssid) {
        // Reports the attempt, replaces any luck dialog, and builds one in mode 0 for the given
        // SSID.
        Lg.i("wf_FailResultActivity go to connect luck wifi ssid:" + ssid);
        WifiStatReporter.connectLuckWifi();
        dismissDialog(luckWifiDialog);
        luckWifiDialog = new LuckWifiDialog(context, ssid, 0, luckWifiListener);
        setupConfirmDialog(luckWifiDialog, "手气WiFi连接中", "取消解锁", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        // Here the negative button both aborts and dismisses, whereas the other
                        // two connect dialogs only call abort.
                        luckWifiDialog.abort();
                        luckWifiDialog.dismiss();
                        break;
                }
            }
        });
        luckWifiDialog.show();
    }

    /**
     * Shared by both luck dialogs, so mode 0 and mode 1 get the same success and failure handling.
     */
    LuckWifiDialog.LuckWifiListener luckWifiListener = new LuckWifiDialog.LuckWifiListener() {

        @Override
        public void onConnectSuccess() {
            Lg.d("wf_FailResultActivity onLuckWiFiConnectSuccess");
            dismissDialog(luckWifiDialog);
            ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(mContext, "paxklinkme://open?page=service&jmpsrc=2");
            ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(43, null));
            ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(62, null));
            // After the jump and the bus events, success also closes this page.
            finish();
        }


        @Override
        public void onHideCancel(boolean isBusy) {
            if (luckWifiDialog != null && luckWifiDialog.isShowing()) {
                luckWifiDialog.hiddenNegitiveButton(true);
            }
        }


        @Override
        public void onConnectFailed(int failType, String failReason) {
            Lg.d("wf_FailResultActivity onLuckWiFiConnectFaild failReason: " + failReason);
            dismissDialog(luckWifiDialog);
            // Uses the same re-entry path as paListener.onFailed and onActivityResult: store the
            // failure, show the action area, rerun initData and scroll to the top.
            FailResultActivity.this.failType = failType;
            FailResultActivity.this.failReason = failReason;
            Lg.d("wf_FailResultActivity onActivityResult mFailType: " + FailResultActivity.this.failType);

            setButtonVisible(true);
            initData();
            wifiListView.setSelection(0);

        }

    };

    /**
     * On success the SSID is marked as connected. Both outcomes clear the connecting marker and
     * queue code 1001 after one second, which makes the presenter stop net checking and refresh
     * the SSID.
     */
    UnsupportWifiDialog.UnsupportWifiListener unsupportListener = new UnsupportWifiDialog.UnsupportWifiListener() {

        @Override
        public void onConnectSuccess(String ssid) {
            Lg.d("wf_FailResultActivity OnUnSupportWiFiConnectSuccess ssid: " + ssid);
            dismissDialog(unsupportDialog);
            showConnectingSsid(null);
            showConnectedSsid(ssid);
            startTimer(1001, 1000);
        }

        @Override
        public void onConnectFailed() {
            Lg.d("wf_FailResultActivity OnUnSupportWiFiConnectFaild");
            dismissDialog(unsupportDialog);
            showConnectingSsid(null);
            startTimer(1001, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills failType and failReason, which initData later reads.
        readIntentExtras();
        setContentView(R.layout.activity_fail_result);
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra yields 0, which is the "confail" case in initData.
            failType = intent.getIntExtra("fail_type", 0);
            failReason = intent.getStringExtra("fail_reason");
            Lg.d("wf_FailResultActivity mFailType: " + failType);
        }
    }

    /**
     * Shows the loading bar, collects the device id, the mobile number and the IMSI matched to
     * that number, and sends the request through the presenter. The subscription is tracked by
     * this page.
     */
    private void claimCompensation() {
        showLoadingBar("领取中");
        String imei = DeviceUtil.getDeviceId(mContext.getApplicationContext());
        String phone = AuthInfo.getMobileNumber();
        String imsi = AppUtil.getImsiOfNetworking(mContext.getApplicationContext(), phone);
        subscribe(getPresenter().requestObtain(imei, imsi));
    }

    /**
     * Bound to the main looper, so every code and posted task runs on the UI thread whatever
     * thread sent it.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // refresh the list while wifi is on
                case 1000:
                    // Skipped while WiFi is off; nothing in this branch queues 1000 again.
                    if (WifiBridge.isWifiEnabled(mContext))
                        getPresenter().refreshList();
                    break;

                case 1001:
                    getPresenter().disableNetChecking();
                    getPresenter().refreshSsid();
                    break;
                // opening wifi failed
                case 1002:
                    // Shows the WiFi-closed status row (tag 7), then the dialog that offers the
                    // system settings.
                    showStatusImage(1);
                    showOpenFailedDialog();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_close:
                finish();
                break;
            case R.id.tv_try_scan:
                // Tag 6 (empty list, try again) calls enableWifi and reports a rescan. Tag 7 (WiFi
                // closed) calls retryWifi and reports an open-WiFi click.
                int status = (Integer) tryScanView.getTag();
                switch (status) {
                    case 6:
                        getPresenter().enableWifi(mContext.getApplicationContext());
                        WifiStatReporter.reScanWifiClick(failTag);
                        break;
                    case 7:
                        getPresenter().retryWifi(mContext.getApplicationContext());
                        WifiStatReporter.openWifiSourceClick(failTag);
                        break;
                }
                break;
            case R.id.btn_next:
                // The tag comes from showActionButton: 1 opens login and closes this page, 2
                // claims the compensation, and any other value is ignored. A null tag throws when
                // unboxed.
                int type = (Integer) nextButton.getTag();
                switch (type) {
                    case 1:
                        openLoginPage();
                        closePage();
                        WifiStatReporter.usePaFlowClick(failTag);
                        break;
                    case 2:
                        claimCompensation();
                        WifiStatReporter.flowOfConnectFailedClick(failTag);
                        break;
                }
                break;
        }
    }

    public void closePage() {
        finish();
    }

    public void openLoginPage() {
        // Navigates with the application context rather than this activity.
        PageRouter.openLoginPage(mContext.getApplicationContext());
    }

    @Override
    protected void enterAnim() {
        overridePendingTransition(R.anim.scale_show, R.anim.zero_alpha);
    }

    @Override
    protected void exitAnim() {
        overridePendingTransition(R.anim.zero_alpha, R.anim.zero_alpha_hide);
    }

    @Override
    protected void initComp() {
        // The header layout is inflated with no parent and attached by addHeaderView, so its views
        // must be found on headerView, not on the activity.
        navigationBar.hidden();
        closeButton = (ImageView) findViewById(R.id.iv_left_close);
        stateTopText = (TextView) findViewById(R.id.tv_fail_state_top);

        headerView = View.inflate(this, R.layout.activity_fail_result_header, null);
        containerView = headerView.findViewById(R.id.rl_act_container);
        stateText = (TextView) headerView.findViewById(R.id.tv_fail_state);
        reasonText = (TextView) headerView.findViewById(R.id.tv_fail_reason);
        topIcon = (ImageView) headerView.findViewById(R.id.iv_top_icon);
        tipsText = (TextView) headerView.findViewById(R.id.tv_act_tips);
        titleText = (TextView) headerView.findViewById(R.id.tv_act_tittle);
        nextButton = (TextView) headerView.findViewById(R.id.btn_next);

        wifiListView = (ListView) findViewById(R.id.lv_wifi_list);
        // initListener sets the adapter afterwards. On older Android versions, adding a header
        // after setAdapter throws, so this must run first.
        wifiListView.addHeaderView(headerView);
        stageView = (LinearLayout) findViewById(R.id.wifi_stage_view);
        tryScanView = (TextView) findViewById(R.id.tv_try_scan);
        statusTipText = (TextView) findViewById(R.id.tv_list_status_tip);
        statusIcon = (ImageView) findViewById(R.id.iv_list_status);
    }

    @Override
    protected void initData() {
        // For example, failType 2 or −1 both give "no_freelist"; only 0 and 1 have their own tags.
        if (failType == 0) {
            failTag = "confail";
        } else if (1 == failType) {
            failTag = "no_list";
        } else {
            failTag = "no_freelist";
        }
        WifiStatReporter.connectFailedPage(failTag);
        // The presenter gets the current type and reason, plus whether data flow remains, and
        // decides from these what the header shows.
        getPresenter().onConnectResult(failType, failReason, FlowUtils.hasRemainingFlow(context.getApplicationContext()));
    }

    @Override
    protected void initListener() {
        tryScanView.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        getPresenter().registerListeners();
        // Adapter callbacks: the luck entry opens the one-key dialog, a row click forwards its
        // WItem to the presenter, and the luck icon reports and shows the tip.
        adapter = new WifiListAdapter(context, new WifiListAdapter.WifiListListener() {

            @Override
            public void onLuckWifiClick() {
                showOneKeyLuckDialog();
            }

            @Override
            public void onItemClick(int position) {
                Lg.d("wf_FailResultActivity wifi list click position: " + position);
                // A position with no item (null) is ignored.
                WItem item = adapter.getWifiItem(position);
                if (item != null) {
                    getPresenter().onItemClick(item, mContext.getApplicationContext());
                }
            }

            @Override
            public void onLuckIconClick() {
                WifiStatReporter.whatIsLuckWifi();
                showLuckWifiTip();
            }

        });
        wifiListView.setAdapter(adapter);
        wifiListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // move the top title along with the list header
                if (firstVisibleItem == 0) {
                    int top = -getListScrollOffset(wifiListView) + SCROLL_MARGIN_TOP + SCROLL_MAX_TOP;
                    if (top < SCROLL_MIN_TOP) {
                        top = SCROLL_MIN_TOP;
                    } else if (top > SCROLL_MAX_TOP) {
                        top = SCROLL_MAX_TOP;
                    }
                    // The cast requires stateTopText's parent in the layout to be a
                    // RelativeLayout.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) stateTopText.getLayoutParams();
                    params.topMargin = UiUtil.dip2px(FailResultActivity.this, top);
                    stateTopText.setLayoutParams(params);
                }
            }
        });
    }

    public FailResultPresenterImpl createPresenter() {
        return new FailResultPresenterImpl();
    }

    @Override
    public BasePresenter initPresenter() {
        // Delegates to createPresenter, so both return a new FailResultPresenterImpl.
        return createPresenter();
    }

    @Override
    public void resetList() {
        // A null list empties the adapter, and the stage is recomputed from the resulting row
        // count.
        adapter.updateItems(null);
        updateStageVisibility(adapter.getRowCount());
    }

    /**
     * Keeps the list visible so its header stays on screen, and forces the stage visible by
     * passing 0 whatever the row count.
     */
    public void showListEmpty() {
        Lg.d("wf_FailResultActivity showListEmpty");
        if (wifiListView != null) {
            wifiListView.setVisibility(View.VISIBLE);
        }
        updateStageVisibility(0);
    }

    public void showList() {
        Lg.d("wf_FailResultActivity showList");
        if (wifiListView != null) {
            wifiListView.setVisibility(View.VISIBLE);
        }
        // Unlike showListEmpty, this uses the real row count, so the stage hides when rows exist.
        updateStageVisibility(adapter.getRowCount());
    }

    /**
     * The positive button opens the system WiFi settings if an activity resolves that intent, and
     * otherwise shows a toast. The negative button dismisses the dialog.
     */
    public void showOpenFailedDialog() {
        ensureSpecialDialog();
        specialDialog.setNoTitle();
        specialDialog.setCloseButtonInvisible();
        specialDialog.setMessage(getString(R.string.wifi_open_failed_tip));
        specialDialog.setPositiveButton(getString(R.string.wifi_list_buy_do));
        specialDialog.setNegativeButton(getString(R.string.wifi_list_buy_cancel));

        specialDialog.setPadding(0, 0, 0, 0);

        specialDialog.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.WIFI_SETTINGS");
                        if (AppUtil.isIntentAvailable(mContext, intent)) {
                            mContext.startActivity(intent);
                        } else {
                            ToastUtil.toast(mContext, getString(R.string.wifi_open_failed_go_system_setting));
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        specialDialog.dismiss();
                        break;
                }
            }
        });
        specialDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Lg.d("wf_FailResultActivity failResult onActivityResult requestCode: " + requestCode + "\t resultCode: " + resultCode);
        // Only request code 0 is handled. RESULT_OK closes this page; result code 1 with data
        // re-enters initData with the returned failure; any other code is ignored.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK) {
                finish();
            } else if (resultCode == 1 && intent != null) {
                failType = intent.getIntExtra("fail_type", 0);
                failReason = intent.getStringExtra("fail_reason");
                Lg.d("wf_FailResultActivity onActivityResult mFailType: " + failType);
                setButtonVisible(true);
                initData();
                wifiListView.setSelection(0);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed, so none stays attached to the finishing window and
        // the connect dialogs, released on dismiss, call back no more.
        dismissDialog(passwordDialog);
        dismissDialog(specialDialog);
        dismissDialog(luckWifiDialog);
        dismissDialog(luckTipDialog);
        dismissDialog(paDialog);
        dismissDialog(unsupportDialog);
        getPresenter().destroy();
        // Drops every pending message and runnable, so neither queued codes 1000/1001/1002 nor
        // postDelayed tasks run against a destroyed page.
        handler.removeCallbacksAndMessages(null);
        getPresenter().disableNetChecking();
        pendingRedirect = false;
        adapter = null;
        super.onDestroy();
    }

    // scan and check more often while this page is visible
    @Override
    public void onStart() {
        super.onStart();
        // Ten-second scans and one-minute checks while visible; onStop restores 30 s and 120 s.
        ILibBisWifiContract.Factory.getSingleInstance().setScanInterval(10000L);
        ILibBisWifiContract.Factory.getSingleInstance().setCheckInterval(60000L);
    }

    @Override
    public void onStop() {
        super.onStop();
        ILibBisWifiContract.Factory.getSingleInstance().setScanInterval(30000L);
        ILibBisWifiContract.Factory.getSingleInstance().setCheckInterval(120000L);
    }


    @Override
    public void showPasswordInput(WItem item) {
        // Keeps only the SSID for the click handler, which looks the item up again.
        selectedSsid = item.ssid;
        // A showing dialog has its fields cleared and is dismissed; the instance is created lazily
        // and reused.
        if (passwordDialog != null && passwordDialog.isShowing()) {
            passwordDialog.clear();
            passwordDialog.dismiss();
        }

        if (passwordDialog == null) {
            passwordDialog = new PasswordInputDialog(this);
        }

        passwordDialog.setNegativeButton("取消");
        passwordDialog.setPositiveButton("连接");

        // Security type 3 asks for a username and password; any other type asks for a password
        // only.
        if (item.security == 3) {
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
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Looks the item up again by SSID, so a network gone from the scan results
                    // gets a toast.
                    WItem item = WifiBridge.findItemBySsid(selectedSsid);
                    if (item != null) {
                        String username = passwordDialog.getUsername();
                        String pass = passwordDialog.getPassword();
                        if (item.security == 3) {
                            // Both fields must be non-empty for type 3; after a connect request
                            // the locked SSID in the adapter is cleared.
                            if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(pass)) {
                                passwordDialog.clear();
                                getPresenter().connectWifi(context.getApplicationContext(), item, username, pass);
                                adapter.clearLockedSsid();
                            } else {
                                ToastUtil.toast(context, R.string.wifi_list_input_username_warn);
                            }
                        } else {
                            if (!TextUtils.isEmpty(pass)) {
                                getPresenter().connectWifi(context.getApplicationContext(), item, null, pass);
                                adapter.clearLockedSsid();
                            } else {
                                ToastUtil.toast(context, R.string.wifi_list_input_password_warn);
                            }
                        }
                    } else {
                        ToastUtil.toast(context, R.string.wifi_list_connect_not_exist_warn);
                    }
                }
                // The fields are cleared after every button press, including cancel and a failed
                // input check.
                passwordDialog.clear();
            }
        });
        passwordDialog.show();

    }

    public void showOneKeyLuckDialog() {

        Lg.i("wf_FailResultActivity fast connect one key luck wifi");
        WifiStatReporter.fastConnectLuckWifi();
        // The one-key dialog targets the SSID the device currently reports, not a list item.
        String ssid = WifiBridge.getCurrentSsid(mContext);
        dismissDialog(luckWifiDialog);
        // Mode 1 with the current SSID; connectLuckWifi passes mode 0 with its SSID.
        luckWifiDialog = new LuckWifiDialog(mContext, ssid, 1, luckWifiListener);
        setupConfirmDialog(luckWifiDialog, "一键拼手气中", "取消解锁", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        luckWifiDialog.abort();
                        luckWifiDialog.dismiss();
                        break;
                }
            }
        });
        luckWifiDialog.show();
    }
}
