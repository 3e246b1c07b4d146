// Stand-in for the maker's device utilities: the device's identifier.
package com.sysaren.linkme.immutable.utils;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public final class DeviceUtil {

    private DeviceUtil() {
    }

    /**
     * The IMEI when the program may read it; otherwise (newer systems, no phone permission, no
     * phone) the device's ANDROID_ID.
     */
    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context) {
        String id = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            try {
                id = tm.getDeviceId();
            } catch (SecurityException e) {
                id = null;
            }
        }
        if (TextUtils.isEmpty(id)) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return id;
    }
}
