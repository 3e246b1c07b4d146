package com.sysaren.linkme.app.wifi.connect;

/**
 * Callbacks for a push channel: open, message, per-SSID action, close.
 */
public interface WifiPushListener {

    void onOpen();

    void onMessage(String data);

    void onAction(String ssid, int type, int state, int detail, int err);

    void onClose();
}
