// Replacement for the maker's Wi-Fi library: why a step of a connection attempt failed.
package com.sysaren.linkme.lib.biswifi.conn;

public final class WConnError {

    public static final int NONE = 0;
    public static final int WIFI_DISABLED = 1;
    public static final int OUT_OF_RANGE = 2;
    public static final int NO_USER = 3;
    /** The server refused the key (msg in the detail's extra). */
    public static final int CREDENTIAL_REFUSED = 4;
    public static final int SERVER_UNREACHABLE = 5;
    public static final int CONFIG_REJECTED = 6;
    public static final int TIMEOUT = 7;
    public static final int PORTAL_LOGIN_FAILED = 8;
    public static final int NO_INTERNET = 9;

    private WConnError() {
    }

    /** Every error ends the attempt on that hotspot. */
    public static boolean isUnContinuable(int error) {
        return error != NONE;
    }
}
