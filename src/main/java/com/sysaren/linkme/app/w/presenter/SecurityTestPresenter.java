/*
 * Turns three system broadcasts into the page's callbacks. One receiver, registered on the
 * activity, feeds onBroadcast, which sorts the broadcast by action and asks the Wi-Fi library for
 * the current SSID when one is needed. Availability passes through setNetworkAvailable, which
 * drops repeats. start and destroy bracket the registration. The receiver field and the last
 * availability are the state these methods share.
 */
package com.sysaren.linkme.app.w.presenter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;

/**
 * Watches the Wi-Fi radio and the Wi-Fi network for the security test page, from start() until
 * destroy(). The page hears the SSID of the network joined, the radio's state with the SSID joined
 * at that time (quoted as WifiInfo gives it, null when none), and whether the Wi-Fi network is up,
 * each change of it once.
 */
public class SecurityTestPresenter {
    private final Activity activity;
    private final Callback callback;
    private BroadcastReceiver receiver;
    /**
     * Null until the first availability report, so that first report always reaches the page;
     * after it, only changes get through.
     */
    private Boolean networkAvailable;

    public SecurityTestPresenter(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void start() {
        // A second start would register a second receiver and every callback would fire twice.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onBroadcast(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        activity.registerReceiver(receiver, filter);
    }

    public void destroy() {
        if (receiver != null) {
            // Nulled after unregistering, so a repeated destroy does nothing and a later start can
            // register again.
            activity.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private void onBroadcast(Intent intent) {
        String action = intent.getAction();
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            // A broadcast without the extra reads as WIFI_STATE_UNKNOWN. The SSID passed along is
            // whatever is joined now, and may be null.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
            Lg.i("SecurityTestPresenter wifi state: " + state);
            callback.onWifiStateChange(currentSsid(), state);
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info == null) {
                return;
            }
            // On a connected Wi-Fi network the SSID goes out twice: once as an update and once
            // with the radio reported as enabled. Availability is set to true even when the
            // library returns no valid Wi-Fi info.
            if (info.isConnected()) {
                String ssid = currentSsid();
                if (ssid != null) {
                    callback.onWifiSsidUpdate(ssid);
                    callback.onWifiStateChange(ssid, WifiManager.WIFI_STATE_ENABLED);
                }
                setNetworkAvailable(true);
            } else if (info.getState() == NetworkInfo.State.DISCONNECTED) {
                setNetworkAvailable(false);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // The no-connectivity flag wins over the network info. Otherwise only Wi-Fi info
            // counts: for example, a mobile network coming up leaves availability as it was.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                setNetworkAvailable(false);
            } else if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
                setNetworkAvailable(info.isConnected());
            }
        }
    }

    private void setNetworkAvailable(boolean available) {
        // Example: the reports true, true, false reach the page as true, then false.
        if (networkAvailable == null || networkAvailable != available) {
            networkAvailable = available;
            Lg.i("SecurityTestPresenter network available: " + available);
            callback.onNetworkAvailabilityChange(available);
        }
    }

    private String currentSsid() {
        WifiInfo info = ILibBisWifiContract.Factory.getSingleInstance().getValidWifiInfo(activity);
        return info == null ? null : info.getSSID();
    }

    public interface Callback {
        void onWifiSsidUpdate(String ssid);

        void onWifiStateChange(String ssid, int state);

        void onNetworkAvailabilityChange(boolean available);
    }
}
