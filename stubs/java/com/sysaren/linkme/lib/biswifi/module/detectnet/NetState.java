// Replacement for the maker's Wi-Fi library: the Wi-Fi link's state.
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public enum NetState {
    /** Just switched on, not joined. */
    Enabled,
    Disabled,
    Connected,
    Disconnected
}
