/*
 * Runs one Wi-Fi connection attempt inside a dialog and reports the outcome through
 * `ResultListener`. Construction stores the ssid, mode and listener, builds the view, disables
 * `CmsConfig` and cancels notifications. `show`, inherited from the base, calls `startConnect`,
 * which starts the loading animation and picks a connector by mode. The connector reports to
 * `connectCallback`. On success or failure the loading view plays its finish animation, then the
 * result reaches the listener `delayMs` later. Every delivery nulls the listener, so at most one
 * `onConnected` or `onFailed` arrives; `release` drops it without reporting.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.ConnectController;
import com.sysaren.linkme.app.wifi.connect.ConnectListener;
import com.sysaren.linkme.app.wifi.connect.SmartConnectHelper;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiConnector;
import com.sysaren.linkme.app.core.push.NotificationHelper;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectLoadingView;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.widget.ToastUtil;

/**
 * 配网界面
 */
public class WifiConnectDialog extends BaseWifiDialog{

    private String ssid;

    /**
     * 1 means smart connect, 2 smart switch and 0 the hotspot named by ssid. Any other value
     * starts the loading animation but no connector.
     */
    private int connectMode;

    private ResultListener listener;

    private TextView ssidView;
    private ConnectLoadingView loadingView;

    /**
     * Current attempt, kept so `abort` and `release` can cancel it; null when no attempt is
     * running.
     */
    private ConnectController connector;

    public interface ResultListener {
        void onBusyChanged(boolean isBusy);
        void onConnected();
        void onFailed(int step, int status, String message);
    }

    public WifiConnectDialog(Context context, String ssid, int mode, ResultListener listener) {
        super(context);
        setup(ssid, mode, listener);
    }

    /**
     * Maps a failure status to a message: for example 4 gives the timeout string and 7 falls to
     * the default. Status 6 means an abort and returns an empty string without any resource
     * lookup.
     */
    private String getErrorMessage(int status){
        int id;
        switch(status){
            case 1:
                id = R.string.wifi_connect_error_key; // key
                break;
            case 2:
                id = R.string.wifi_connect_error_link; // connect
                break;
            case 3:
                id = R.string.wifi_connect_error_login; // login
                break;
            case 4:
                id = R.string.wifi_connect_error_timeout; // timeout
                break;
            case 5:
                id = R.string.wifi_switch_closed; // switch_closed
                break;
            case 6:
                return ""; //abort connect
            default:
                id = R.string.wifi_connect_error_default; // default errors
                break;
        }
        return context.getString(id);
    }

    /**
     * Connector events arrive here. Only success and failure change the view or the listener;
     * start and progress are only logged.
     */
    private ConnectListener connectCallback = new ConnectListener() {

        @Override
        public void onConnectStart() {
            Lg.d("wf_PAWiFiConnectDialog onWifiConnectStart");
        }

        @Override
        public void onConnected(final String ssid) {
            Lg.d("wf_PAWiFiConnectDialog onWifiConnectSuccess ssid:" + ssid);

            // The busy flag and the result wait until the success animation finishes.
            loadingView.showSuccess(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getResources().getString(R.string.connect_wifi_success));
                    // The listener may already be null if `abort` or `release` ran during the
                    // animation.
                    if (listener != null) {
                        listener.onBusyChanged(false);
                    }
                    notifySuccess();
                }
            });
        }

        @Override
        public void onConnectFailed(final int code) {
            Lg.d("wf_PAWiFiConnectDialog onWifiConnectFail code:" + code);

            // The failure code passes through unchanged to `notifyFailure` and then
            // `getErrorMessage`.
            loadingView.showFailure(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getResources().getString(R.string.connect_wifi_fail));
                    if (listener != null) {
                        listener.onBusyChanged(false);
                    }
                    notifyFailure(code);
                }
            });
        }

        @Override
        public void onEvent(String ssid, int step, int status) {
            Lg.d("wf_PAWiFiConnectDialog onWifiConnectProgress:: ssid:" + ssid + " step:" + step + " status:" + status);
        }
    };

    /**
     * initView must run first because it looks up ssidView and loadingView. startConnect() uses
     * loadingView once show() is called.
     */
    private void setup(String ssid, int connectMode, ResultListener listener) {
        this.ssid = ssid;
        this.connectMode = connectMode;
        this.listener = listener;
        initView();
        prepareNetwork();
        onReady();
    }

    @Override
    protected void startConnect() {
        // The animation starts before the mode check, so an unknown mode leaves it running with no
        // connector.
        loadingView.start();
        if (connectMode == 1) {
            connectSmart(connectCallback);
        } else if (connectMode == 2) {
            connectSmartSwitch(connectCallback);
        } else if (connectMode == 0) {
            connectSupport(ssid, connectCallback);
        }
    }

    @Override
    public void abort() {
        // Cancels before nulling so the running attempt stops and later callbacks find no
        // connector to reuse.
        if (connector != null) {
            connector.cancel();
            connector = null;
        }
        if (listener != null) {
            // Reports step 0 and status 6, whose message is empty, and then nulls the listener so
            // a pending delayed result is not delivered.
            listener.onFailed(0, 6, getErrorMessage(6));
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
        if (listener != null) {
            listener = null;
        }
        // Runs on every dismiss, after the connector and listener are dropped.
        ILibBisWifiContract.Factory.getSingleInstance().refreshDetectNet(true);
    }

    private void onReady() {
    }

    private void prepareNetwork() {
        // Runs once during construction, before any connect attempt starts.
        CmsConfig.setEnabled(false);
        NotificationHelper.cancelNotification(context);
    }

    /**
     * 智能配网
     */
    private void connectSmart(ConnectListener listener) {
        Lg.d("wf_PAWiFiConnectDialog doConnectSmart ssid:" + ssid);

        SmartConnectHelper helper = new SmartConnectHelper(listener);
        connector = helper;
        // Differs from `connectSmartSwitch` only in the third argument, which is false here and
        // true there. Both use the `CmsConfig` timeout.
        helper.connectSmart(context, false, false, CmsConfig.getSmartConnectTimeout(), -1);
    }

    /**
     * 极智开关
     */
    private void connectSmartSwitch(ConnectListener listener) {
        Lg.d("wf_PAWiFiConnectDialog doConnectSmartSwitch ssid:" + ssid);

        SmartConnectHelper helper = new SmartConnectHelper(listener);
        connector = helper;
        helper.connectSmart(context, false, true, CmsConfig.getSmartConnectTimeout(), -1);
    }

    /**
     * 指定热点连接
     */
    private void connectSupport(String ssid, ConnectListener listener) {
        Lg.d("wf_PAWiFiConnectDialog doConnectSupport ssid:" + ssid);

        // An ssid with no matching item shows a link-error toast and dismisses. `release` then
        // nulls the listener, so that path calls no listener method.
        WItem item = WifiBridge.findItemBySsid(ssid);
        if (item != null) {
            WifiConnector wifiConnector = new WifiConnector(item, listener);
            connector = wifiConnector;
            wifiConnector.connect(-1);
        } else {
            ToastUtil.toastWithIcon(context, context.getString(R.string.wifi_connect_error_link), R.drawable.pa_icon_prompt_btn_confirm);
            dismiss();
        }
    }

    private void initView() {
        // main view
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.pa_wifi_connect_contian, null, false);
        addContainerView(layout);

        ssidView = ((TextView) findViewById(R.id.tv_wifi_ssid));
        // The connecting string is formatted with the ssid.
        ssidView.setText(String.format(context.getResources().getString(R.string.wifi_connecting), ssid));

        loadingView = (ConnectLoadingView) findViewById(R.id.connect_loading_view);
    }

    private void notifyFailure(final int status) {
        Lg.d("wf_PAWiFiConnectDialog connect faild. ssid:" + ssid);

        // callback after 1 second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailed(0, status, getErrorMessage(status));
                    // Clearing the listener stops a later `abort` from sending a second failure.
                    listener = null;
                }
            }
        }, delayMs);
    }

    private void notifySuccess() {
        Lg.d("wf_PAWiFiConnectDialog connect success. ssid:" + ssid);

        // callback after 1 second
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onConnected();
                    // Same one-shot rule as `notifyFailure`: the listener is cleared right after
                    // `onConnected`.
                    listener = null;
                }
            }
        }, delayMs);
    }
}
