/*
 * Single callback reporting whether something is now showing (true) or hidden (false).
 */
package com.sysaren.linkme.app.wifi.connect;

public interface ShowStateListener {

    void onStateChanged(boolean showing);
}
