/*
 * Plain holder for one network's ssid, bssid, password and key, filled field by field after the
 * empty constructor or all at once by the full one.
 */
package com.sysaren.linkme.app.core.notification;

/**
 * title: WifiCredential
 * description: WiFi凭证信息
 */
public class WifiCredential {
    public String ssid;
    public String bssid;

    public String password;
    public String key;

    public WifiCredential() {
    }

    public WifiCredential(String ssid, String bssid, String password, String key) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.password = password;
        this.key = key;
    }
}
