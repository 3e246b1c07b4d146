// Replacement for the maker's Wi-Fi library: the access point list, network detection and connecting, over the platform's WifiManager and the service.
package com.sysaren.linkme.lib.biswifi;

import android.content.Context;
import android.net.wifi.WifiInfo;

import com.sysaren.linkme.lib.biswifi.conn.ISmartConnCallback;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.list.IListListener;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetDetectCallback;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.state.IStateListener;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;

import java.util.List;

public interface ILibBisWifiContract {

    /** Takes the application context; called once when the app starts. */
    void init(Context context);

    // ---- the list: scan results joined with the service's hotspot registry

    /** Scans every intervalMs (0 stops scanning). */
    void setScanInterval(long intervalMs);

    /** Scans now. */
    void updateList();

    void addListListener(IListListener listener);

    void removeListListener(IListListener listener);

    /** Every access point in range, strongest first. */
    List<WItem> getList();

    /** The hotspots of the registry in range. */
    List<WItem> getSupportList();

    int getListSize();

    int getSupportListSize();

    /** Hotspots of the registry in range whose grade is in gradeMask (bit 0 grade 1, bit 1 grade 2). */
    int getSupportListSize(int gradeMask);

    /** Hotspots of the registry that can be joined without asking the service for a key. */
    int getReadyListSize();

    boolean isReady(WItem item);

    /** The item of that SSID (with or without quotes), or null. */
    WItem getItemBySSID(String ssid);

    /** The item of the network joined, or null. */
    WItem getCurrentItem();

    // ---- the device and the network

    boolean isWifiEnabled(Context context);

    boolean setWifiEnabled(Context context, boolean enabled);

    boolean isWifiConnected(Context context);

    /** The joined network's SSID without quotes, or null. */
    String getCurrentSSID(Context context);

    /** The connection info while joined to a network, else null. */
    WifiInfo getValidWifiInfo(Context context);

    /** The DNS servers of the Wi-Fi network. */
    List<String> getDnsConfig();

    /** Checks the joined network for internet every intervalMs (0 stops). */
    void setCheckInterval(long intervalMs);

    /** Reads the state again and, when joined, probes for internet (always when force). */
    void refreshDetectNet(boolean force);

    NetInfo getDetectNetInfo();

    void addNetDetectCallback(NetDetectCallback callback);

    void removeNetDetectCallback(NetDetectCallback callback);

    /** Answers {@link ICheckListener} codes for the hotspot ssid. */
    void checkNetWifi(Context context, String ssid, ICheckListener listener);

    /** True when the device holds a saved configuration for ssid. */
    boolean checkPreSharedKey(Context context, String ssid);

    // ---- connecting

    void addStateListener(IStateListener listener);

    void removeStateListener(IStateListener listener);

    /** Joins item within durationMs (a value of 0 or less: 30 s), reporting to the state listeners. */
    void connect(WItem item, int durationMs);

    /**
     * Tries the registry's hotspots in range whose grade is in gradeMask, best first, until one
     * gives internet or durationMs runs out; first checks the network already joined.
     * candidates: the hotspots to try instead (null: the support list); excluded: hotspots to leave out.
     */
    void connectSmart(int gradeMask, int durationMs, int intervalMs, List<WItem> candidates, List<WItem> excluded,
                      ISmartConnCallback callback);

    /** As connectSmart, moving away from the network joined now. */
    void connectSmartSwitch(int gradeMask, int durationMs, int intervalMs, List<WItem> candidates, List<WItem> excluded,
                            ISmartConnCallback callback);

    /** Tries the open access points in range, durationMs each, within timeoutMs in all. */
    void connectLuck(int durationMs, int timeoutMs, ISmartConnCallback callback);

    /** Stops the connection under way; it reports nothing more. */
    void cancelConnect();

    void disconnectWifi(Context context, String ssid);

    /** Removes the device's saved configurations of ssid. */
    void forgetWifi(Context context, String ssid);

    // ---- the user and the switches

    void setLocation(WLocation location);

    void setUserGuestToken(String token);

    void setUserDeviceId(String deviceId);

    void setUserOpenId(String openId);

    void setUserMobile(String mobile);

    void setUserSecurity(String secretKey);

    /** The session the service's key requests are made in. */
    void setUserSessionId(String sessionId);

    /** Drops the user and the keys fetched for them. */
    void userLogOff();

    /** Whether saved configurations are used instead of keys from the service. */
    void setSupportPreShared(boolean support);

    /** Whether candidates that need no key are tried before the others. */
    void setSupportDecisionTree(boolean support);

    /** Whether carriers' hotspots count as supported. */
    void setSupportTelecom3A(boolean support);

    final class Factory {

        private static final ILibBisWifiContract INSTANCE = new BisWifi();

        private Factory() {
        }

        public static ILibBisWifiContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
