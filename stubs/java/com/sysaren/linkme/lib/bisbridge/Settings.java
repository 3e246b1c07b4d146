// Stand-in for the maker's bridge to the host app's settings: reads the host's switches from its preference file.
package com.sysaren.linkme.lib.bisbridge;

import android.content.Context;

public final class Settings {

    /** The host app's settings file and its notification switch. */
    private static final String FILE = "com.sysaren.linkme.settings";
    private static final String KEY_ALLOW_NOTIFY = "allow_notify";

    private Settings() {
    }

    /** The host's "allow notifications" switch, or defValue when the host has not set it. */
    public static boolean getAllowNotify(Context context, boolean defValue) {
        return context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE)
                .getBoolean(KEY_ALLOW_NOTIFY, defValue);
    }
}
