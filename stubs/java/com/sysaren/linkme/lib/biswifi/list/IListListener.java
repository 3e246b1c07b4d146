// Replacement for the maker's Wi-Fi library: listener of the access point list, called on the main thread.
package com.sysaren.linkme.lib.biswifi.list;

public interface IListListener {

    void onListUpdate();

    void onWifiEnable(boolean enabled);

    /** Scanning needs the location permission, which the app lacks. */
    void onListPermission();
}
