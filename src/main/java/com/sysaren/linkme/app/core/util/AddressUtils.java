/*
 * Small numeric helpers: a random integer in an inclusive range and an IPv4 string from a packed
 * value.
 */
package com.sysaren.linkme.app.core.util;

import java.util.Random;

public class AddressUtils {
    public static int randomInt(int min, int max) {
        // Both ends are included: with min 3 and max 5, the remainder 0–2 plus 3 gives 3 to 5.
        return Math.abs(new Random().nextInt()) % (max - min + 1) + min;
    }

    public static String longToIp(long ip) {
        StringBuilder sb = new StringBuilder();

        sb.append(ip & 0xFF).append(".");
        sb.append((ip >> 8) & 0xFF).append(".");
        sb.append((ip >> 16) & 0xFF).append(".");
        sb.append((ip >> 24) & 0xFF);

        return sb.toString();
    }
}
