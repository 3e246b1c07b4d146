// Replacement for the maker's Wi-Fi library: the events of one connection attempt.
package com.sysaren.linkme.lib.biswifi.conn;

public final class WConnEvent {

    private WConnEvent() {
    }

    /**
     * In order: START; the key stage (RADIO, USER, CREDENTIAL); LINK_START/LINK_END (joining the
     * router); LOGIN_START/LOGIN_END (the portal login and the internet check); SPEED; CONNECTED.
     * An event that ends a step carries the step's error, if any.
     */
    public static final class ConnectEvent {
        public static final int START = 1010;
        public static final int CONNECTED = 1011;
        /** Wi-Fi switched on and the hotspot in range. */
        public static final int RADIO = 1041;
        /** A signed-in user for a hotspot whose key comes from the server. */
        public static final int USER = 1051;
        /** The key from the server. */
        public static final int CREDENTIAL = 1061;
        public static final int LINK_START = 1070;
        public static final int LINK_END = 1071;
        public static final int LOGIN_START = 1090;
        public static final int LOGIN_END = 1091;
        /** extraString: link speed and receive link speed in Mbit/s. */
        public static final int SPEED = 1120;

        private ConnectEvent() {
        }

        public static boolean isValid(int event) {
            switch (event) {
                case START: case CONNECTED: case RADIO: case USER: case CREDENTIAL: case LINK_START:
                case LINK_END: case LOGIN_START: case LOGIN_END: case SPEED:
                    return true;
                default:
                    return false;
            }
        }
    }
}
