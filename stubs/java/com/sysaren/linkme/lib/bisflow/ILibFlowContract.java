// Replacement for the maker's mobile-data flow library: whether a VPN carries the traffic, from ConnectivityManager.
package com.sysaren.linkme.lib.bisflow;

import android.content.Context;

public interface ILibFlowContract {

    /** A VPN carries the device's traffic. */
    int VPN_STATE_RUNNING = 20009;
    /** No VPN, or not known (before init). */
    int VPN_STATE_NONE = 0;

    /** Hands the library the application context; WifiInitializer does it at start. */
    void init(Context context);

    int getVpnState();

    /**
     * Only the app that owns a VPN can stop it, and this stand-in owns none: it opens the system
     * VPN settings, where the user switches the VPN off.
     */
    void stopVpn();

    final class Factory {

        private static final ILibFlowContract INSTANCE = new FlowService();

        private Factory() {
        }

        public static ILibFlowContract getInstance() {
            return INSTANCE;
        }
    }
}
