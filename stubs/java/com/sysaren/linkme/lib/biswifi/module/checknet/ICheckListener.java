// Replacement for the maker's Wi-Fi library: result of checkNetWifi, called on the main thread.
package com.sysaren.linkme.lib.biswifi.module.checknet;

public interface ICheckListener {

    int NOT_CONNECTED = 0;
    int ONLINE = 1;
    /** Connected to that hotspot without internet (a portal not signed in, or no link). */
    int NO_INTERNET = 2;

    void onResult(int code);
}
