// Stand-in for the maker's sign-in library: starts signed out; loginAsync signs in the server replacement's local user.
package com.sysaren.linkme.lib.bisauth;

import com.sysaren.linkme.lib.bisauth.entity.UserData;

public interface ILibBisAuthContract {

    /** The bus event id sent when a user has signed in. */
    int BUS_EVENT_USER_LOGIN = 0;

    boolean isLogin();

    /** True while no user is on this device, that is, before the first sign-in. */
    boolean noneUser();

    /** The user's fields below are null while signed out. */
    String getUid();

    String getJSessionId();

    String getOpenId();

    String getMobile();

    UserData getUserData();

    /** Signs in and then sends the login bus event. */
    void loginAsync();

    final class Factory {

        private static final ILibBisAuthContract INSTANCE = new LocalAuth();

        private Factory() {
        }

        public static ILibBisAuthContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
