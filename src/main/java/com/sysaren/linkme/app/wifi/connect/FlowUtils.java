/*
 * Reads the remaining flow amount kept under key_app_flow_remain in the flow_name_sharepre
 * preferences, which is 0.0f when the entry is absent, and tells whether any flow is left.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;

import com.sysaren.linkme.lib.storage.ILibStorageContract;

public class FlowUtils {
    public static float getRemainingFlow(Context context) {
        return ILibStorageContract.Factory.getSingleInstance(
                context).getSharedPreference(context, "flow_name_sharepre").get("key_app_flow_remain", 0.0f);
    }

    /**
     * Only a value above zero counts, so 0.0f or a negative stored amount both mean none is left.
     */
    public static boolean hasRemainingFlow(Context context) {
        float flow = FlowUtils.getRemainingFlow(context);
        if (flow > 0) {
            return true;
        } else {
            return false;
        }
    }
}
