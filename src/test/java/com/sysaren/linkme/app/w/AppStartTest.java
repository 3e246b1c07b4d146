/*
 * Checks that the program starts the way the platform would run it. Robolectric builds the
 * application class named in the manifest, and its initializer must already have written its debug
 * log line. The package manager's launch intent is then resolved, and that activity is driven
 * through its whole lifecycle. ActivityTracker must report the app as in the background until an
 * activity has been set up, and as not in the background once one is resumed.
 */
package com.sysaren.linkme.app.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void programStartsThroughTheManifest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof WifiApplication);
        assertTrue(ShadowLog.getLogs().stream()
                .anyMatch(l -> l.type == Log.DEBUG && l.msg.startsWith("WifiInitializer init")));

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals("com.sysaren.linkme.app.main.MainActivity", launch.getComponent().getClassName());
        assertTrue(ActivityTracker.isRunInBackground());
        // The class is loaded by the name the launch intent carries, so the test follows the
        // manifest rather than naming the activity itself.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup();
        assertFalse(ActivityTracker.isRunInBackground());
        assertTrue(controller.get().getWindow().getDecorView().isShown());
        controller.pause().stop().destroy();
    }
}
