// Replacement for the maker's Wi-Fi library: one access point of the list, a scan result joined with the server's hotspot registry.
package com.sysaren.linkme.lib.biswifi.entity;

public class WItem {

    /** Without quotes. */
    public String ssid;
    public String bssid;
    /** Signal in dBm. */
    public int level;
    /** 0 open, 1 WEP, 2 WPA/WPA2 personal, 3 account (802.1X). */
    public int security;
    /** 1 when the service can sign in to this hotspot's portal for the user. */
    public int paSupport;
    public WifiType wifiType = WifiType.Normal;
    public int gradeType;
    public String appId;
    /** A configuration saved on the device is used instead of a password. */
    public boolean preShared;
    /** True when the hotspot is in the registry. */
    private boolean support;

    /** An item for a scanned access point; registry fields come from {@link #join}. */
    public WItem(String ssid, String bssid, int level, int security) {
        this.ssid = unquote(ssid);
        this.bssid = bssid;
        this.level = level;
        this.security = security;
    }

    /** Joins the registry's entry for this hotspot. */
    public void join(String typeName, int paSupport, int security, int gradeType, String appId) {
        this.wifiType = WifiType.of(typeName);
        this.paSupport = paSupport;
        this.security = security;
        this.gradeType = gradeType;
        this.appId = appId;
        this.support = true;
    }

    public boolean isSupport() {
        return support;
    }

    /** Compares two SSIDs with or without the quotes the platform puts around them. */
    public static boolean equalsSSID(String a, String b) {
        return a != null && b != null && unquote(a).equals(unquote(b));
    }

    public static String unquote(String ssid) {
        if (ssid != null && ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WItem && equalsSSID(ssid, ((WItem) o).ssid);
    }

    @Override
    public int hashCode() {
        return ssid == null ? 0 : unquote(ssid).hashCode();
    }

    @Override
    public String toString() {
        return "WItem{ssid=" + ssid + ", bssid=" + bssid + ", level=" + level + ", security=" + security
                + ", paSupport=" + paSupport + ", wifiType=" + wifiType + ", gradeType=" + gradeType
                + ", appId=" + appId + ", preShared=" + preShared + "}";
    }
}
