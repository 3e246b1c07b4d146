// Replacement for the maker's mobile-data flow library: the service behind ILibFlowContract.
package com.sysaren.linkme.lib.bisflow;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.sysaren.linkme.immutable.log.Lg;

final class FlowService implements ILibFlowContract {

    private volatile Context appContext;

    @Override
    public void init(Context context) {
        appContext = context.getApplicationContext();
    }

    @Override
    public int getVpnState() {
        Context context = appContext;
        if (context == null) {
            return VPN_STATE_NONE;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return VPN_STATE_NONE;
        }
        boolean vpn;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network active = cm.getActiveNetwork();
            NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
            vpn = caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } else {
            NetworkInfo info = cm.getActiveNetworkInfo();
            vpn = info != null && info.getType() == ConnectivityManager.TYPE_VPN && info.isConnected();
        }
        return vpn ? VPN_STATE_RUNNING : VPN_STATE_NONE;
    }

    @Override
    public void stopVpn() {
        Context context = appContext;
        if (context == null) {
            return;
        }
        Intent intent = new Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Lg.w("no VPN settings page", e);
        }
    }
}
