/*
 * Base class for connection controllers; onPrepare is an empty hook and cancel stops the Wifi
 * module's current connection attempt.
 */
package com.sysaren.linkme.app.wifi.connect;

import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;

public abstract class ConnectController {

    public void onPrepare() {

    }

    public void cancel() {
        ILibBisWifiContract.Factory.getSingleInstance().cancelConnect();
    }
}
