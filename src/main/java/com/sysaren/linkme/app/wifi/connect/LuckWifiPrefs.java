/*
 * Lazily created singleton that keeps one boolean under "has_first_show_luck_wifi" in the
 * "com.sysaren.linkme.app.wifi" preferences. isFirstShow returns the negated flag, so it is true
 * until setFirstShowed(context, true) is stored, and false stored there makes it true again.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;

import com.sysaren.linkme.lib.storage.ILibStorageContract;

public class LuckWifiPrefs {
    private static LuckWifiPrefs ref;

    private LuckWifiPrefs() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static LuckWifiPrefs getInstance() {
        if (ref == null) {
            ref = new LuckWifiPrefs();
        }

        return ref;
    }

    public void setFirstShowed(Context context, boolean show) {
        ILibStorageContract.Factory.getSingleInstance(context).getSharedPreference(context, "com.sysaren.linkme.app.wifi")
                .put("has_first_show_luck_wifi", show);
    }

    public boolean isFirstShow(Context context) {
        return !ILibStorageContract.Factory.getSingleInstance(context).getSharedPreference(context, "com.sysaren.linkme.app.wifi")
                .get("has_first_show_luck_wifi", false);
    }
}
