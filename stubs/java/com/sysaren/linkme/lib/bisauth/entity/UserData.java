// Stand-in for the maker's sign-in library: the signed-in user's data.
package com.sysaren.linkme.lib.bisauth.entity;

public class UserData {

    /** The user's key for signing the Wi-Fi requests. */
    public final String secretKey;

    public UserData(String secretKey) {
        this.secretKey = secretKey;
    }
}
