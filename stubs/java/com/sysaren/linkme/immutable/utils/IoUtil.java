// Stand-in for the maker's stream utilities.
package com.sysaren.linkme.immutable.utils;

import java.io.IOException;
import java.io.InputStream;

public final class IoUtil {

    private IoUtil() {
    }

    /** Reads the stream to its end and closes it, also when reading fails. */
    public static byte[] readAllBytesAndClose(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}
