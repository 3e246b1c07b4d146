/*
 * Static helpers that prepare the environment for the Wifi module. They request runtime
 * permissions and, once location is granted, restart location updates. They also register a Wifi
 * broadcast receiver, pass location fixes into the module and copy user identity values into it.
 * The receiver is kept in a static field shared by the register and unregister calls.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.sysaren.linkme.app.core.push.WiFiStatusReceiver;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.immutable.utils.PermissionUtils;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.tool.map.WLocation;
import com.sysaren.linkme.lib.location.ILibLocationContract;
import com.sysaren.linkme.lib.location.entity.Location;
import com.sysaren.linkme.lib.widget.ToastUtil;
import com.tbruyelle.rxpermissions.RxPermissions;

import rx.functions.Action1;

public class WifiHelper {

    /**
     * Holds the receiver created by the most recent registerWifiReceiver; unregisterWifiReceiver
     * removes that instance.
     */
    private static WiFiStatusReceiver wifiReceiver;

    /**
     * The activity is used only to build the permission request; context is used for the checks,
     * toasts and location setup after the result arrives.
     */
    public static void requestPermissions(Activity activity, final Context context) {
        RxPermissions rxPermissions = new RxPermissions(activity);
        rxPermissions.request(Manifest.permission.ACCESS_FINE_LOCATION
                , Manifest.permission.ACCESS_COARSE_LOCATION
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        Lg.i("wf_MainFragment 权限请求结果：" + aBoolean);
                        // Each permission is checked again on its own, so the user gets one toast
                        // for each permission still missing whatever the combined result was.
                        if (!PermissionUtils.hasLocationPermission(context)) {
                            ToastUtil.toast(context, "您没有授权定位权限，请在设置中打开该授权");
                        } else {
                            // When location is granted but there is no current fix, updates are
                            // restarted by removing them, initialising with the application
                            // context and requesting them again, in that order.
                            if (ILibLocationContract.Factory.getInstance().getCurrentLocation() == null) {
                                ILibLocationContract.Factory.getInstance().removeLocationUpdate();
                                ILibLocationContract.Factory.getInstance().init(context.getApplicationContext());
                                ILibLocationContract.Factory.getInstance().requestLocationUpdate();
                            }
                        }
                        if (!PermissionUtils.hasSelfPermissions(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ToastUtil.toast(context, "您没有授予写存储权限，请在设置中打开该授权");
                        }
                        if (!PermissionUtils.hasSelfPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                            ToastUtil.toast(context, "您没有授予读取手机状态权限，请在设置中打开该授权");
                        }
                    }
                });
    }

    /**
     * Registers for both Wifi state changes and network state changes on the application context,
     * so the registration outlives the calling screen. Each call creates a new receiver and
     * replaces the static reference.
     */
    public static void registerWifiReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiReceiver = new WiFiStatusReceiver();
        context.getApplicationContext().registerReceiver(wifiReceiver, intentFilter);
    }

    /**
     * A null location is ignored; otherwise province, city, coordinates and altitude are copied
     * into a WLocation and passed to the module.
     */
    public static void updateLocation(Location location) {
        if (location != null) {
            WLocation wLocation = new WLocation();
            wLocation.setProvince(location.getProvince());
            wLocation.setCity(location.getCity());
            wLocation.setLongitude(location.getLongitude());
            wLocation.setLatitude(location.getLatitude());
            wLocation.setAltitude(location.getAltitude());

            String type = location.getType();
            // A non-empty type containing the checked substring maps to 0; an empty, null or other
            // type maps to 1.
            if (!TextUtils.isEmpty(type) && type.contains("baidu")) {
                wLocation.setType(0);
            } else {
                wLocation.setType(1);
            }

            ILibBisWifiContract.Factory.getSingleInstance().setLocation(wLocation);
        }
    }

    /**
     * Uses the application context and the static receiver, so it matches a previous
     * registerWifiReceiver call.
     */
    public static void unregisterWifiReceiver(Context context) {
        context.getApplicationContext().unregisterReceiver(wifiReceiver);
    }

    /**
     * Sets the guest token to an empty string and copies device id, open id, mobile number, secret
     * key and session id from AuthInfo into the module.
     */
    public static void initUserInfo(Context context) {
        ILibBisWifiContract.Factory.getSingleInstance().setUserGuestToken("");
        ILibBisWifiContract.Factory.getSingleInstance().setUserDeviceId(AuthInfo.getDeviceId(context));
        ILibBisWifiContract.Factory.getSingleInstance().setUserOpenId(AuthInfo.getOpenId());
        ILibBisWifiContract.Factory.getSingleInstance().setUserMobile(AuthInfo.getMobileNumber());
        ILibBisWifiContract.Factory.getSingleInstance().setUserSecurity(AuthInfo.getSecretKey());
        ILibBisWifiContract.Factory.getSingleInstance().setUserSessionId(AuthInfo.getSessionId());
    }
}
