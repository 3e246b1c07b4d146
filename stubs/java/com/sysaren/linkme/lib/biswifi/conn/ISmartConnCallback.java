// Replacement for the maker's Wi-Fi library: callbacks of a connection over several hotspots, on the main thread.
package com.sysaren.linkme.lib.biswifi.conn;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

import java.util.List;

public interface ISmartConnCallback {

    /** The check of the network already joined (connectSmart only). */
    void onCheckStart(String ssid);

    void onCheckSuccess(String ssid);

    void onCheckFail(String ssid, int code, String message);

    void onConnectStart(List<WItem> items, WCompositeConnDetail compositeDetail);

    void onConnectProgress(List<WItem> items, WCompositeConnDetail compositeDetail, WItem item, WConnDetail detail);

    void onConnectSuccess(List<WItem> items, WCompositeConnDetail compositeDetail, WItem item, WConnDetail detail);

    void onConnectFail(List<WItem> items, WCompositeConnDetail compositeDetail);
}
