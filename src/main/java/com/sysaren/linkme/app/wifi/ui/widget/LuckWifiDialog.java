/*
 * Shows the connect progress for a luck hotspot and runs the connect through one of two helpers.
 * Mode 1 uses LuckConnectHelper over the nearby luck hotspots; any other mode uses
 * SingleConnectHelper for the hotspot looked up by ssid. Both helpers report into connectCallback,
 * which plays the loading view's success or failure animation, updates the text and schedules
 * notifyResult. The listener is the shared state for the outcome: whichever path reports first (a
 * result, a missing hotspot or abort) clears it, so the caller hears only once. release clears it
 * without reporting anything.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectLoadingView;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.ConnectController;
import com.sysaren.linkme.app.wifi.connect.LuckConnectHelper;
import com.sysaren.linkme.app.wifi.connect.SingleConnectHelper;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiPushListener;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

/**
 * 手气WiFi连接
 */
public class LuckWifiDialog extends BaseWifiDialog {

    private String ssid;

    private int connectMode;

    private LuckWifiListener listener;

    private TextView ssidView;
    private ConnectLoadingView loadingView;

    /**
     * The running helper, kept so that abort and release can cancel it. It is null before
     * startConnect and after either of those calls.
     */
    private ConnectController connector;

    public interface LuckWifiListener {
        void onConnectSuccess();
        void onConnectFailed(int failType, String failReason);
        void onHideCancel(boolean hide);
    }

    /**
     * Mode 0 connects the luck hotspot named by ssid, mode 1 tries the luck hotspots nearby one
     * after another (一键拼手气).
     */
    public LuckWifiDialog(Context context, String ssid, int mode, LuckWifiListener listener) {
        super(context);
        this.ssid = ssid;
        this.connectMode = mode;
        this.listener = listener;
        initView();
    }

    /**
     * Both helpers report through the same four calls: start, stats, connected ssid, failure.
     */
    private WifiPushListener connectCallback = new WifiPushListener() {
        @Override
        public void onConnectStart() {
            Lg.d("wf_LuckWifiDialog onLuckConnectStart");
        }

        @Override
        public void onConnected(String ssid) {
            Lg.d("wf_LuckWifiDialog onLuckConnectSuccess ssid:" + ssid);
            // The listener hears nothing until showSuccess calls back at the end of its animation.
            loadingView.showSuccess(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getString(R.string.connect_wifi_success));
                    if (listener != null) {
                        // onHideCancel reaches the listener at once, ahead of the delayed result,
                        // so the cancel button goes away during the wait.
                        listener.onHideCancel(true);
                    }
                    notifyResult(true);
                }
            });
        }

        @Override
        public void onConnectProgress(String ssid, int total, int current, int speed, int lightSpeed) {
            // Progress is only logged; the dialog keeps its connecting text.
            Lg.d("wf_LuckWifiDialog onLuckConnectProgress ssid:" + ssid + " total:" + total + " current:" + current);
        }

        @Override
        public void onConnectFailed() {
            Lg.d("wf_LuckWifiDialog onLuckConnectFail");
            loadingView.showFailure(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getString(R.string.connect_wifi_fail));
                    if (listener != null) {
                        listener.onHideCancel(true);
                    }
                    notifyResult(false);
                }
            });
        }
    };

    private void initView() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.pa_wifi_connect_contian, null, false);
        addContainerView(layout);

        ssidView = (TextView) findViewById(R.id.tv_wifi_ssid);
        // Mode 1 names no hotspot up front, so it shows a generic text; any other mode puts ssid
        // into the format string.
        ssidView.setText(connectMode == 1 ? context.getString(R.string.luck_wifi_connecting)
                : String.format(context.getString(R.string.wifi_connecting), ssid));

        loadingView = (ConnectLoadingView) findViewById(R.id.connect_loading_view);
    }

    @Override
    protected void startConnect() {
        loadingView.start();
        if (connectMode == 1) {
            LuckConnectHelper helper = new LuckConnectHelper(connectCallback);
            connector = helper;
            // The timeout comes from the CMS configuration.
            helper.connectLuck(CmsConfig.getSmartConnectTimeout(), -1);
        } else {
            // A null item means the hotspot is not in the Wi-Fi library's current list.
            WItem item = WifiBridge.findItemBySsid(ssid);
            if (item == null) {
                // The hotspot has left the list: reported as a failure, so the caller resets its row.
                if (listener != null) {
                    listener.onConnectFailed(0, context.getString(R.string.wifi_connect_error_link));
                    // Cleared so that a later abort or result cannot report this attempt a second
                    // time.
                    listener = null;
                }
                // The dialog closes at once, with connector still null and no helper started.
                dismiss();
                return;
            }
            SingleConnectHelper helper = new SingleConnectHelper(item, connectCallback);
            connector = helper;
            helper.connect(-1);
        }
    }

    /**
     * Cancels the attempt and reports it once as failed, with an empty reason.
     */
    @Override
    public void abort() {
        // A null connector, for example after an abort before startConnect or after the
        // missing-hotspot path, skips straight to the report.
        if (connector != null) {
            connector.cancel();
            connector = null;
        }
        if (listener != null) {
            // Unlike the failure in notifyResult, which carries a text, the reason here is empty.
            listener.onConnectFailed(0, "");
            listener = null;
        }
    }

    @Override
    protected void release() {
        if (connector != null) {
            connector.cancel();
            connector = null;
        }
        if (loadingView != null) {
            loadingView.stop();
        }
        listener = null;
        // Asks the Wi-Fi library to refresh its network detection, whatever the outcome.
        ILibBisWifiContract.Factory.getSingleInstance().refreshDetectNet(true);
    }

    /**
     * The result is reported one second after the animation ends, once, while a listener is set.
     */
    private void notifyResult(final boolean success) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Null once abort, release or an earlier report has run, so a result posted after
                // any of them is dropped.
                if (listener != null) {
                    if (success) {
                        listener.onConnectSuccess();
                    } else {
                        listener.onConnectFailed(0, context.getString(R.string.luck_wifi_connect_fail));
                    }
                    listener = null;
                }
            }
        }, delayMs);
    }
}
