/*
 * Connects an open hotspot, one the system has saved, or one with a key the user typed, and shows
 * the progress. startConnect first saves a typed key as a system network configuration; a
 * WifiConnector then joins the hotspot and reports to connectCallback. On failure or abort, the
 * configuration this attempt added is removed again; on success it is kept. The outcome reaches
 * the listener once: after the loading animation and delay, or at once on abort. release drops the
 * listener silently. addedNetworkId and listener decide what cleanup and reporting are still due.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectLoadingView;
import com.sysaren.linkme.app.wifi.connect.ConnectListener;
import com.sysaren.linkme.app.wifi.connect.WifiConnector;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

/**
 * 非鹏安WiFi连接：开放的、系统已保存密码的或用户输入密码的热点
 */
public class UnsupportWifiDialog extends BaseWifiDialog {

    private WItem item;
    private String userName;
    private String password;

    private UnsupportWifiListener listener;

    private TextView ssidView;
    private ConnectLoadingView loadingView;

    private WifiConnector connector;
    /** The configuration this attempt added for the key typed, noValue when none. */
    private int addedNetworkId = noValue;

    public interface UnsupportWifiListener {
        void onConnectSuccess(String ssid);
        void onConnectFailed();
    }

    /**
     * userName is used only for security 3 (account and password); both are null for an open
     * hotspot or one whose key the system has saved.
     */
    public UnsupportWifiDialog(Context context, WItem item, String userName, String password, UnsupportWifiListener listener) {
        super(context);
        this.item = item;
        this.userName = userName;
        this.password = password;
        this.listener = listener;
        initView();
    }

    private ConnectListener connectCallback = new ConnectListener() {
        @Override
        public void onConnectStart() {
            Lg.d("wf_UnsupportWifiDialog onConnectStart");
        }

        @Override
        public void onConnectFailed(int state) {
            Lg.d("wf_UnsupportWifiDialog onConnectFail code:" + state);
            // Removed before the animation starts, so the key is gone even if the dialog is
            // released before the result is posted.
            forgetCredential();
            loadingView.showFailure(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getString(R.string.connect_wifi_fail));
                    notifyResult(null);
                }
            });
        }

        @Override
        public void onConnected(final String ssid) {
            Lg.d("wf_UnsupportWifiDialog onConnectSuccess ssid:" + ssid);
            // Reset on success, so the saved configuration outlives the dialog and a later abort
            // no longer removes it.
            addedNetworkId = noValue;
            loadingView.showSuccess(new ConnectLoadingView.OnFinishListener() {
                @Override
                public void onFinish() {
                    ssidView.setText(context.getString(R.string.connect_wifi_success));
                    notifyResult(ssid);
                }
            });
        }

        @Override
        public void onEvent(String ssid, int event, int error) {
            Lg.d("wf_UnsupportWifiDialog onConnectProgress ssid:" + ssid + " step:" + event + " status:" + error);
        }
    };

    private void initView() {
        View layout = LayoutInflater.from(getContext()).inflate(R.layout.pa_wifi_connect_contian, null, false);
        addContainerView(layout);

        ssidView = (TextView) findViewById(R.id.tv_wifi_ssid);
        // The connecting text names the hotspot from item.ssid.
        ssidView.setText(String.format(context.getString(R.string.wifi_connecting), item.ssid));

        loadingView = (ConnectLoadingView) findViewById(R.id.connect_loading_view);
    }

    /**
     * A key the user typed is saved as the system's configuration of the hotspot first; the
     * library then joins the hotspot through it.
     */
    @Override
    protected void startConnect() {
        loadingView.start();
        // With no password nothing is saved and addedNetworkId stays noValue, so forgetCredential
        // removes nothing later.
        if (!TextUtils.isEmpty(password)) {
            saveCredential();
        }
        connector = new WifiConnector(item, connectCallback);
        connector.connect(-1);
    }

    /**
     * Security 1 is WEP, 2 a pre-shared key, 3 an account with a password (PEAP).
     */
    private void saveCredential() {
        WifiConfiguration config = new WifiConfiguration();
        // WifiConfiguration expects the SSID and text keys wrapped in double quotes; a hotspot
        // named Cafe is stored as "Cafe" with the quotes.
        config.SSID = "\"" + item.ssid + "\"";
        if (item.security == 1) {
            // WEP uses key management NONE, with the key in slot 0, which also serves as the
            // transmit slot.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepKeys[0] = "\"" + password + "\"";
            config.wepTxKeyIndex = 0;
        } else if (item.security == 3) {
            // The account login sets both EAP key managements, uses PEAP as the method and passes
            // userName as the identity.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
            config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
            config.enterpriseConfig.setIdentity(userName);
            config.enterpriseConfig.setPassword(password);
        } else {
            // Any other security value, including 2, is treated as a pre-shared key.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            config.preSharedKey = "\"" + password + "\"";
        }
        // addNetwork returns the new configuration's id, or -1 if the system refused it;
        // forgetCredential later removes this id.
        addedNetworkId = wifiManager().addNetwork(config);
        Lg.d("wf_UnsupportWifiDialog saved ssid:" + item.ssid + " networkId:" + addedNetworkId);
    }

    /**
     * A key typed for an attempt that failed or was aborted is not kept, so the next attempt asks
     * for it again.
     */
    private void forgetCredential() {
        // The guard and the reset make repeated calls, such as a failure followed by abort, remove
        // the network at most once.
        if (addedNetworkId != noValue) {
            wifiManager().removeNetwork(addedNetworkId);
            addedNetworkId = noValue;
        }
    }

    private WifiManager wifiManager() {
        // Looked up through the application context rather than the dialog's own context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Cancels the attempt and reports it once as failed.
     */
    @Override
    public void abort() {
        if (connector != null) {
            connector.cancel();
            connector = null;
        }
        // Runs before the report, so the typed key is already removed by the time the caller hears
        // of the failure.
        forgetCredential();
        if (listener != null) {
            listener.onConnectFailed();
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
     * One second after the animation ends: the ssid on success, null on failure; once, while a
     * listener is set.
     */
    private void notifyResult(final String ssid) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Null after abort, release or an earlier report, so a result posted after any of
                // them is dropped.
                if (listener != null) {
                    if (ssid != null) {
                        listener.onConnectSuccess(ssid);
                    } else {
                        listener.onConnectFailed();
                    }
                    listener = null;
                }
            }
        }, delayMs);
    }
}
