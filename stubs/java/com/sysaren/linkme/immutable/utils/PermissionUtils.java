// Stand-in for the maker's permission utilities: checks of the permissions this app holds.
package com.sysaren.linkme.immutable.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {

    private PermissionUtils() {
    }

    /** True when the app may read the location, precise or coarse. */
    public static boolean hasLocationPermission(Context context) {
        return hasSelfPermissions(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || hasSelfPermissions(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** True when the app holds every one of these permissions. */
    public static boolean hasSelfPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
