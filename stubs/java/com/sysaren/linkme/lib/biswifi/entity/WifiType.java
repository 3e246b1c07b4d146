// Replacement for the maker's Wi-Fi library: the kind of a hotspot, as the server's hotspot registry names it.
package com.sysaren.linkme.lib.biswifi.entity;

public enum WifiType {
    /** Not in the registry (or of a kind the registry names that this library does not know). */
    Normal,
    Shared,
    TestShared,
    ShangHu,
    /** A carrier's hotspot; supported only while setSupportTelecom3A is on. */
    Telecom;

    static WifiType of(String name) {
        for (WifiType t : values()) {
            if (t.name().equals(name)) {
                return t;
            }
        }
        return Normal;
    }
}
