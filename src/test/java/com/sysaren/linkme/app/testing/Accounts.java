package com.sysaren.linkme.app.testing;

import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;

/** The user of the sign-in stand-in. */
public final class Accounts {

    private Accounts() {
    }

    /** Signs in and hands the Wi-Fi library the user, as the app does on the sign-in event. */
    public static void signIn() {
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
        lib.setUserOpenId(AuthInfo.getOpenId());
        lib.setUserMobile(AuthInfo.getMobileNumber());
        lib.setUserSessionId(AuthInfo.getSessionId());
    }
}
