package com.sysaren.linkme.app.testing;

import static org.junit.Assert.assertNotNull;

import org.robolectric.shadows.ShadowLog;

/** What the program wrote to the log (the analytics stand-in writes each action as "track ACTION ..."). */
public final class Logs {

    private Logs() {
    }

    /** How many lines hold that text. */
    public static long logged(String part) {
        return ShadowLog.getLogs().stream().filter(l -> l.msg != null && l.msg.contains(part)).count();
    }

    /** The rest of the last tracked line that starts so; fails if there is none. */
    public static String tracked(String prefix) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith("track " + prefix)) {
                found = item.msg.substring(("track " + prefix).length());
            }
        }
        assertNotNull(prefix, found);
        return found;
    }
}
