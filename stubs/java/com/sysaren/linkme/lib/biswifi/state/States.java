// Replacement for the maker's Wi-Fi library: the state of a single-hotspot connection, as an event.
package com.sysaren.linkme.lib.biswifi.state;

import com.sysaren.linkme.lib.biswifi.conn.WConnDetail;

public class States {

    public WConnDetail connDetail;

    public States(WConnDetail connDetail) {
        this.connDetail = connDetail;
    }
}
