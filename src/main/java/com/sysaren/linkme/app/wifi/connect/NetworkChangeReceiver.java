/*
 * Broadcast receiver that watches connectivity changes and forwards only mobile-data changes to
 * its listener. A connected and available mobile network reports 1, while a mobile network in any
 * other state reports 0. Wifi and other network types are only logged, so the listener never hears
 * about them.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sysaren.linkme.immutable.log.Lg;

public class NetworkChangeReceiver extends BroadcastReceiver {
    private NetworkListener listener;

    public NetworkChangeReceiver(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Ignores null input and any action other than CONNECTIVITY_ACTION, so registering it for
        // extra actions has no effect.
        if (null != context && null != intent && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                // Counts as connected only when the state is CONNECTED and the network is also
                // available; a CONNECTED but unavailable mobile network falls to the else branch
                // and reports 0.
                if (NetworkInfo.State.CONNECTED == info.getState() && info.isAvailable()) {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        Lg.i("wf_MobileNetworks NetsState WiFi网络 已连上");
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Lg.i("wf_MobileNetworks NetsState 移动数据网络 已开启");
                        // The listener is optional; with null the change is only logged.
                        if (listener != null) {
                            listener.onNetworkChanged(1);
                        }
                    } else {
                        Lg.i("wf_MobileNetworks NetsState UnKnown.");
                    }
                } else {
                    if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                        Lg.i("wf_MobileNetworks NetsState WiFi网络 未连接");
                    } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Lg.i("wf_MobileNetworks NetsState 移动数据网络 未开启");
                        if (listener != null) {
                            listener.onNetworkChanged(0);
                        }
                    } else {
                        Lg.i("wf_MobileNetworks NetsState UnKnown..");
                    }
                }
            } else {
                // Without the network info extra nothing is reported to the listener.
                Lg.i("wf_MobileNetworks NetsState getNetworkInfo info = null");
            }
        }
    }

    public interface NetworkListener {
        void onNetworkChanged(int netState);
    }
}
