// Replacement for the maker's Wi-Fi library: listener of the detected network state, called on the main thread.
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public interface NetDetectCallback {

    void onNetDetectChange(NetInfo netInfo);
}
