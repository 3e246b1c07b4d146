// Replacement for the maker's Wi-Fi library: the progress of a connection over several hotspots.
package com.sysaren.linkme.lib.biswifi.conn;

public class WCompositeConnDetail {

    /** Every candidate failed, or there was none. */
    public static final int FAIL_ALL = 3000;
    /** The time given ran out. */
    public static final int FAIL_TIMEOUT = 3001;

    public static class Extra {
        public int code;

        public Extra(int code) {
            this.code = code;
        }
    }

    /** The number of candidates and the index of the one being tried. */
    public int size;
    public int current;
    /** Set when the whole connection failed. */
    public Extra extra;

    public WCompositeConnDetail(int size) {
        this.size = size;
    }
}
