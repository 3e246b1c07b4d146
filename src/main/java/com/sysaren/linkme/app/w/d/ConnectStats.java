package com.sysaren.linkme.app.w.d;

import com.sysaren.linkme.lib.tracking.ILibTrackingContract;
import com.sysaren.linkme.lib.tracking.entity.DataRecordType.Actions;

/**
 * Tracking of the connect page's cancel button. "preferred" is the best-free-hotspot connect
 * (types 1 and 2), "saved" the connect to the one hotspot named (type 0).
 */
public class ConnectStats {

    public static void trackPreferredShown() {
        record(Actions.WIFI_CONNECT_CANCEL_SHOW, "preferred");
    }

    public static void trackSavedShown() {
        record(Actions.WIFI_CONNECT_CANCEL_SHOW, "saved");
    }

    public static void trackPreferredCancel() {
        record(Actions.WIFI_CONNECT_CANCEL_CLICK, "preferred");
    }

    public static void trackSavedCancel() {
        record(Actions.WIFI_CONNECT_CANCEL_CLICK, "saved");
    }

    private static void record(Actions action, String type) {
        ILibTrackingContract.Factory.getSingleInstance().getDataRecord()
                .recordActionKeyValue(action, "type", type);
    }
}
