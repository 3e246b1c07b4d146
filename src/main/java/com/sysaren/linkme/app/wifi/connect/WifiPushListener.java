package com.sysaren.linkme.app.wifi.connect;

/**
 * Callbacks of a connect attempt: start, progress per SSID, connected, failure.
 */
public interface WifiPushListener {

    void onConnectStart();

    void onConnected(String ssid);

    void onConnectProgress(String ssid, int total, int current, int speed, int lightSpeed);

    void onConnectFailed();
}
