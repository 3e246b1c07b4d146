package com.sysaren.linkme.app.w;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * title: ActivityTracker
 * description: 记录已启动的Activity数量, 判断应用是否在后台
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    /** The tracker of the running application; each application registers its own. */
    private static ActivityTracker current;

    private int startedCount = 0;

    public ActivityTracker() {
        current = this;
    }

    /** True while none of the program's activities is started. */
    public static boolean isRunInBackground() {
        return current == null || current.startedCount <= 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
