// Stand-in for the maker's environment settings: staging switch and the facts about this build and device.
package com.sysaren.linkme.immutable;

import android.app.ActivityThread;

import com.sysaren.linkme.immutable.utils.AppUtil;

public final class Environment {

    /** The channel this build is distributed through; a local build goes through none. */
    private static final String CHANNEL = "local";

    private static final String DEVICE_TYPE = "android";

    private Environment() {
    }

    /** True when the program talks to the staging servers: the JVM setting linkme.stg. */
    public static boolean isStg() {
        return Boolean.getBoolean("linkme.stg");
    }

    public static String getChannel() {
        return CHANNEL;
    }

    /** The kind of client, the same for every Android device. */
    public static String getDeviceType() {
        return DEVICE_TYPE;
    }

    /** The product the requests come from: the running application's package. */
    public static String getProduct() {
        return ActivityThread.currentApplication().getPackageName();
    }

    public static String getVersionName() {
        return AppUtil.getVersionName(ActivityThread.currentApplication());
    }
}
