// Replacement for the maker's Wi-Fi library: one event of a connection attempt.
package com.sysaren.linkme.lib.biswifi.conn;

public class WConnDetail {

    public static class Extra {
        /** Event data (SPEED: link speeds) or the server's message of an error; never null. */
        public String[] extraString = new String[0];
    }

    /** A {@link WConnEvent.ConnectEvent} code. */
    public int event;
    /** A {@link WConnError} code. */
    public int error;
    public Extra extra = new Extra();

    public WConnDetail(int event, int error, String... extraString) {
        this.event = event;
        this.error = error;
        this.extra.extraString = extraString;
    }
}
