// Replacement for the maker's app utilities: process and package facts read from the platform.
package com.sysaren.linkme.immutable.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.List;

public final class AppUtil {

    private AppUtil() {
    }

    /** The name of the process with this pid, or null when it is not running. */
    public static String getProcessName(Context context, int pid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null || am.getRunningAppProcesses() == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
            if (info.pid == pid) {
                return info.processName;
            }
        }
        return null;
    }

    /** True when some activity on the device answers the intent. */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        return !context.getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /** This package's version name from its manifest, or null when it names none. */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The IMSI of the SIM that carries mobile data: the SIM whose number is this mobile number if
     * one is, otherwise the default data SIM. Empty when there is no SIM or no right to read it.
     */
    public static String getImsiOfNetworking(Context context, String mobile) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return "";
        }
        try {
            int subId = SubscriptionManager.getDefaultDataSubscriptionId();
            SubscriptionManager sm = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            List<SubscriptionInfo> infos = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (!TextUtils.isEmpty(mobile) && infos != null) {
                for (SubscriptionInfo info : infos) {
                    if (PhoneNumberUtils.compare(mobile, info.getNumber())) {
                        subId = info.getSubscriptionId();
                    }
                }
            }
            TelephonyManager sim = SubscriptionManager.isValidSubscriptionId(subId)
                    ? tm.createForSubscriptionId(subId) : tm;
            String imsi = sim.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (SecurityException e) {
            return "";
        }
    }
}
