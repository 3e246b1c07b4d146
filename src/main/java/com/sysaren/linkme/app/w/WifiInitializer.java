/*
 * Process-wide entry point that hands the application Context to the flow, Wi-Fi and CMS
 * libraries, in that order. It also owns the single AnyDoorManager shared by every caller, and
 * both objects are created eagerly when the class loads.
 */
package com.sysaren.linkme.app.w;

import android.content.Context;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biscms.ILibBisCmsContract;
import com.sysaren.linkme.lib.bisflow.ILibFlowContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;

/**
 * title: WifiInitializer
 * description: WiFi插件初始化, 把应用的Context交给各个库
 */
public class WifiInitializer {

    private static final WifiInitializer INSTANCE = new WifiInitializer();
    private static final AnyDoorManager ANY_DOOR = new AnyDoorManager();

    /**
     * Private, so INSTANCE stays the only instance.
     */
    private WifiInitializer() {
    }

    public static WifiInitializer getInstance() {
        return INSTANCE;
    }

    public static AnyDoorManager getAnyDoor() {
        return ANY_DOOR;
    }

    public void init(Context context) {
        // The package name is read first, so a null context fails here before any library is
        // initialised.
        Lg.d("WifiInitializer init " + context.getPackageName());
        ILibFlowContract.Factory.getInstance().init(context);
        ILibBisWifiContract.Factory.getSingleInstance().init(context);
        ILibBisCmsContract.Factory.getSingleInstance().init(context);
    }
}
