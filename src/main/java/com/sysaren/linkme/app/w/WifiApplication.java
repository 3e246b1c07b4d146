/*
 * Application entry point that registers an ActivityTracker for activity lifecycle callbacks and
 * then runs WifiInitializer only in the process whose name matches the package name. Other
 * processes that start this Application still get the tracker but skip initialisation and log why.
 */
package com.sysaren.linkme.app.w;

import android.app.Application;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.AppUtil;

import net.wequick.small.Small;

/**
 * title: WifiApplication
 * description:WiFi应用
 */
public class WifiApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        ((Application) getApplicationContext()).registerActivityLifecycleCallbacks(new ActivityTracker());

        int pid = android.os.Process.myPid();
        String processName = AppUtil.getProcessName(this, pid);
        Lg.d(processName + "WifiApplication onCreate.");

        //进程名和应用包名一致的才进行初始化
        String packageName = Small.getContext().getPackageName();
        // If getProcessName yields null, equals returns false, so initialisation is skipped rather
        // than throwing.
        if (packageName.equals(processName)) {
            WifiInitializer.getInstance().init(Small.getContext());
        } else {
            Lg.d(String.format("WifiApplication进程名 %s 不同于 应用包名 %s, 终止初始化", processName, packageName));
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        Lg.d("wifi application terminate.");
    }
}
