// Replacement for the maker's app utilities: process and package facts read from the platform.
package com.sysaren.linkme.immutable.utils;

import android.app.ActivityManager;
import android.content.Context;

public final class AppUtil {

    private AppUtil() {
    }

    /** The name of the process with this pid, or null when it is not running. */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }
}
