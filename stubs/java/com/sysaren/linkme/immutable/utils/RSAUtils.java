// Stand-in for the maker's signing utilities: the random nonce that signed requests carry.
package com.sysaren.linkme.immutable.utils;

import java.security.SecureRandom;

public final class RSAUtils {

    private static final String CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final SecureRandom RANDOM = new SecureRandom();

    private RSAUtils() {
    }

    /** A random string of letters and digits of this length. */
    public static String nonce(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }
}
