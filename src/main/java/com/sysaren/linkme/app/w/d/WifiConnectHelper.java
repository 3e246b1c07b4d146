package com.sysaren.linkme.app.w.d;

import android.content.Context;

import com.sysaren.linkme.app.core.push.NotificationHelper;

public class WifiConnectHelper {

    /**
     * The connect page joined a hotspot with internet. As WiFiStatusReceiver does for such a
     * network, the notification offering a connection is taken down.
     */
    public static void onConnected(Context context) {
        NotificationHelper.cancelNotification(context);
    }
}
