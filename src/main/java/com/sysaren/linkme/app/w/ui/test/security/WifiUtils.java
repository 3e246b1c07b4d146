/*
 * Static Wi-Fi helpers built on a cached WifiManager: they read the current connection and DHCP
 * data, judge whether a connection is usable, turn an int address into dotted text, and derive a
 * security code from 0 to 3 from the saved network configuration, which getCurrentSecurityName
 * maps to a display label.
 */
package com.sysaren.linkme.app.w.ui.test.security;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.List;

public class WifiUtils {
    /**
     * Fetched once from the application context of the first caller and reused by every method.
     */
    private static WifiManager wifiManager;

    /**
     * Checked in order PSK, then EAP or 802.1X, then WEP key 0, so a configuration allowing both
     * PSK and EAP gives 2; matching none gives 0.
     */
    public static int getSecurityTypeOf(WifiConfiguration wc) {
        int security = 0;

        // 4: WPA2_PSK
        if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK) || wc.allowedKeyManagement.get(4)) {
            security = 2;
        } else if (wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP) || wc.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.IEEE8021X)) {
            security = 3;
        } else if (wc.wepKeys[0] != null) {
            security = 1;
        }
        return security;
    }

    public static WifiInfo getConnectionInfo(Context context) {
        return WifiUtils.getWifiManager(context).getConnectionInfo();
    }

    /**
     * Lowest byte first, matching WifiInfo's address order: 0x0101A8C0 gives 192.168.1.1.
     */
    public static String intToIp(int intIp) {
        return (intIp & 0xFF) + "."
                + ((intIp >> 8) & 0xFF) + "."
                + ((intIp >> 16) & 0xFF) + "."
                + ((intIp >> 24) & 0xFF);
    }

    /**
     * Rejects null, any SSID containing <unknown ssid>, and 0x ignoring case and surrounding
     * spaces; an empty string passes.
     */
    public static boolean isValidSsid(String ssid) {
        if (ssid == null || ssid.contains("<unknown ssid>") || "0x".equalsIgnoreCase(ssid.trim())) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Null unless the SSID is valid, the supplicant state is COMPLETED and the address is
     * non-zero, so a connection still being set up returns null.
     */
    public static WifiInfo getValidConnectionInfo(Context context) {
        WifiInfo ret;
        WifiInfo wifiInfo = getConnectionInfo(context);
        if (wifiInfo == null || !isValidSsid(wifiInfo.getSSID()) || wifiInfo.getSupplicantState() != SupplicantState.COMPLETED
                || wifiInfo.getIpAddress() == 0) {
            ret = null;
        } else {
            ret = wifiInfo;
        }
        return ret;
    }

    /**
     * Removes every double quote, not only the enclosing pair; null and empty input come back
     * unchanged.
     */
    public static String stripQuotes(String ssid) {
        return !TextUtils.isEmpty(ssid) ? ssid.replace("\"", "") : ssid;
    }

    public static DhcpInfo getDhcpInfo(Context context) {
        return WifiUtils.getWifiManager(context).getDhcpInfo();
    }

    public static DhcpInfo getDhcpInfoOrNull(Context context) {
        DhcpInfo ret;
        DhcpInfo dhcpInfo = getDhcpInfo(context);
        if (dhcpInfo == null) {
            ret = null;
        } else {
            ret = dhcpInfo;
        }
        return ret;
    }

    public static int getCurrentSecurityType(Context context) {
        int ret = 0;
        WifiManager wifiManager = WifiUtils.getWifiManager(context);
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        // A configuration must match both the unquoted SSID and the network id of the current
        // connection. No match returns 0, the same as an open network, and so does a null list
        // (Wi-Fi off or access denied).
        if (configuredNetworks == null) {
            return ret;
        }
        for (WifiConfiguration cn : configuredNetworks) {
            String configedSSID = cn.SSID.replace("\"", "");
            // Connection info is fetched again for each candidate, and the SSID is compared with
            // quotes stripped from both sides.
            if (getConnectionInfo(context).getSSID().replace("\"", "").equals(configedSSID)) {
                if (getConnectionInfo(context).getNetworkId() == cn.networkId) {
                    ret = getSecurityTypeOf(cn);
                    break;
                }
            }
        }
        return ret;
    }

    public static String getCurrentSecurityName(Context context) {
        String ret = "未知";
        int type = getCurrentSecurityType(context);
        // Codes from getCurrentSecurityType map to labels; a code with no case keeps the 未知 label.
        switch (type) {
            case 0:
                ret = "无加密";
                break;
            case 1:
                ret = "WEP";
                break;
            case 2:
                ret = "WPA/WPA2 PSK";
                break;
            case 3:
                ret = "WPA_EAP";
                break;
            case -1:
                ret = "未知";
                break;
        }
        return ret;
    }

    /**
     * Lazily cached in a static field; using the application context avoids holding on to an
     * activity.
     */
    private static WifiManager getWifiManager(Context context) {
        if (wifiManager == null) {
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        }
        return wifiManager;
    }
}
