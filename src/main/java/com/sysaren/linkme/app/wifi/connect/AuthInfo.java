/*
 * Static accessors over the auth library's single instance, plus a device id from DeviceUtil. Each
 * call fetches the instance again, so results follow the current login state and nothing is cached
 * here.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;

import com.sysaren.linkme.immutable.utils.DeviceUtil;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.bisauth.entity.UserData;

public class AuthInfo {

  public static String getDeviceId(Context context) {
    return DeviceUtil.getDeviceId(context);
  }

  public static boolean isLoggedIn() {
    return ILibBisAuthContract.Factory.getSingleInstance().isLogin();
  }

  public static boolean hasNoUser() {
    return ILibBisAuthContract.Factory.getSingleInstance().noneUser();
  }

  public static String getUserId() {
    return ILibBisAuthContract.Factory.getSingleInstance().getUid();
  }

  public static String getSessionId() {
    return ILibBisAuthContract.Factory.getSingleInstance().getJSessionId();
  }

  public static String getOpenId() {
    return ILibBisAuthContract.Factory.getSingleInstance().getOpenId();
  }

  public static String getSecretKey() {
    // When the auth library returns no user data, the secret key comes back as null rather than
    // raising a NullPointerException.
    UserData userData = ILibBisAuthContract.Factory.getSingleInstance().getUserData();
    return userData != null ? userData.secretKey : null;
  }

  public static String getMobileNumber() {
    return ILibBisAuthContract.Factory.getSingleInstance().getMobile();
  }
}
