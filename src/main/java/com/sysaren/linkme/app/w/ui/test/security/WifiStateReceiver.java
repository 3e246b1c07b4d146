package com.sysaren.linkme.app.w.ui.test.security;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysaren.linkme.immutable.log.Lg;

/**
 * Hands the security check the Wi-Fi broadcasts it registers for: the radio state, the Wi-Fi
 * network state, and a Wi-Fi connection seen in either the network state or the connectivity
 * broadcast.
 */
public class WifiStateReceiver extends BroadcastReceiver {
    private WifiStateListener listener;

    public WifiStateReceiver(WifiStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || listener == null) return;
        String action = intent.getAction();
        if (action == null) return;

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            Lg.i("WifiStateReceiver wifi state: " + state);
            listener.onWifiStateChanged(state);
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            // The listener is given a state only when the broadcast carries one.
            if (info != null && info.getState() != null) {
                Lg.i("WifiStateReceiver network state: " + info.getState());
                listener.onNetworkStateChanged(info.getState());
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    listener.onWifiConnected(WifiUtils.getValidConnectionInfo(context));
                }
            }
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // Only a Wi-Fi network that is connected counts; other types are left to their own
            // broadcasts.
            if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
                Lg.i("WifiStateReceiver connectivity: wifi connected");
                listener.onWifiConnected(WifiUtils.getValidConnectionInfo(context));
            }
        }
    }

    public interface WifiStateListener {
        void onWifiStateChanged(int state);

        void onNetworkStateChanged(NetworkInfo.State state);

        void onWifiConnected(WifiInfo info);
    }
}
