package com.sysaren.linkme.app.core.notification;

/**
 * title: WifiStats
 * description:WiFi状态
 */
public class WifiStats {
    public String ssid;
    public int level;
    public int count;
    public int interval;
    public int timeout;

    /**
     * Leaves ssid null and every int at 0. No field is checked for range.
     */
    public WifiStats() {

    }

    public WifiStats(String ssid, int level, int count, int interval, int timeout) {
        this.ssid = ssid;
        this.level = level;
        this.count = count;
        this.interval = interval;
        this.timeout = timeout;
    }


}
