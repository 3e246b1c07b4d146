/*
 * Plain holder pairing an ssid with four int counters; the empty constructor leaves them at 0 and
 * null, and the full one sets all five.
 */
package com.sysaren.linkme.app.core.notification;

/**
 * title: WifiStats
 * description:WiFi状态
 */
public class WifiStats {
    public String ssid;
    public int total;
    public int current;
    public int speed;
    public int lightSpeed;

    public WifiStats() {

    }

    public WifiStats(String ssid, int total, int current, int speed, int lightSpeed) {
        this.ssid = ssid;
        this.total = total;
        this.current = current;
        this.speed = speed;
        this.lightSpeed = lightSpeed;
    }


}
