// Stand-in for the plug-in framework Small, which loads this plug-in into the host app.
package net.wequick.small;

import android.app.ActivityThread;
import android.content.Context;

public final class Small {

    private Small() {
    }

    /** The context of the application the plug-in runs in. */
    public static Context getContext() {
        return ActivityThread.currentApplication();
    }
}
