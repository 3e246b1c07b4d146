/*
 * Receives WifiConnector's main-thread callbacks for start, failure code, success and step events.
 */
package com.sysaren.linkme.app.wifi.connect;

public interface ConnectListener {

    void onConnectStart();

    void onConnectFailed(int code);

    void onConnected(String ssid);

    void onEvent(String ssid, int event, int error);

}
