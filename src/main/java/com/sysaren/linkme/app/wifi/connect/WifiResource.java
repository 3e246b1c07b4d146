package com.sysaren.linkme.app.wifi.connect;

/**
 * Something a connect holds on to (a lock, a listener, a pending check) until the next connect
 * starts or the page goes away; release lets it go.
 */
public interface WifiResource {

    void release();
}
