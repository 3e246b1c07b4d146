// Replacement for the maker's Wi-Fi library: the detected state of the Wi-Fi network.
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public class NetInfo {

    public final NetState netState;
    /** Without quotes; null unless connected. */
    public final String ssid;
    public final NetCapability netCapability;

    public NetInfo(NetState netState, String ssid, NetCapability netCapability) {
        this.netState = netState;
        this.ssid = ssid;
        this.netCapability = netCapability;
    }

    public boolean same(NetInfo o) {
        return o != null && netState == o.netState && netCapability == o.netCapability
                && (ssid == null ? o.ssid == null : ssid.equals(o.ssid));
    }

    @Override
    public String toString() {
        return "NetInfo{" + netState + ", ssid=" + ssid + ", " + netCapability + "}";
    }
}
