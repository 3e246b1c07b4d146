package com.sysaren.linkme.app.w.d;

/**
 * How long the connect page runs before it offers its cancel button. The switch and the
 * smart-connect timeout the page also reads are CmsConfig's.
 */
public class WifiScanController {

    /**
     * Types 1 and 2 try the best free hotspots one after another, so the button comes later.
     */
    private static final long PREFERRED_CANCEL_DELAY = 10 * 1000;
    /**
     * Type 0 joins the one hotspot the notification named.
     */
    private static final long SAVED_CANCEL_DELAY = 5 * 1000;

    public static long getPreferredCancelDelay() {
        return PREFERRED_CANCEL_DELAY;
    }

    public static long getSavedCancelDelay() {
        return SAVED_CANCEL_DELAY;
    }
}
