// Replacement for the maker's Wi-Fi library: what the internet check of the joined network found.
package com.sysaren.linkme.lib.biswifi.module.detectnet;

public enum NetCapability {
    UnKnown,
    Success,
    Portal,
    ConnectTimeout,
    SocketTimeout,
    Fail
}
