// Stand-in for the maker's sign-in library: the sign-in behind ILibBisAuthContract, for one local user.
package com.sysaren.linkme.lib.bisauth;

import android.content.Context;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisauth.entity.UserData;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;

import net.wequick.small.Small;

final class LocalAuth implements ILibBisAuthContract {

    /** The local user, as the server replacement's data file holds it. */
    private static final class User {
        final String uid = "10001";
        final String jsessionId = "JSESSION-10001";
        final String openId = "OPENID-10001";
        final String mobile = "13800000001";
        final UserData data = new UserData("SECRET-10001");
    }

    private volatile User user;

    /** The application the user signed in within; a new application (process) starts signed out. */
    private volatile Context signedInApp;

    private User current() {
        return signedInApp == Small.getContext() ? user : null;
    }

    @Override
    public boolean isLogin() {
        return current() != null;
    }

    @Override
    public boolean noneUser() {
        return current() == null;
    }

    @Override
    public String getUid() {
        User u = current();
        return u == null ? null : u.uid;
    }

    @Override
    public String getJSessionId() {
        User u = current();
        return u == null ? null : u.jsessionId;
    }

    @Override
    public String getOpenId() {
        User u = current();
        return u == null ? null : u.openId;
    }

    @Override
    public String getMobile() {
        User u = current();
        return u == null ? null : u.mobile;
    }

    @Override
    public UserData getUserData() {
        User u = current();
        return u == null ? null : u.data;
    }

    @Override
    public void loginAsync() {
        user = new User();
        signedInApp = Small.getContext();
        Lg.i("signed in as " + user.uid);
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(BUS_EVENT_USER_LOGIN, null));
    }
}
