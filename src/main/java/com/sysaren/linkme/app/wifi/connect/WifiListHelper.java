/*
 * Turns the detected network state and list items into integer status codes, and keeps one boolean
 * flag in a named shared preference. getNetworkStatus grades the current connection, while
 * getConnectedStatus grades a given item against the detected network through the SSID match in
 * isItemConnected. Both read NetInfo through WifiBridge, treat the three timeout or failure
 * capabilities alike, and split that case on paSupport and wifiType.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;
import android.text.TextUtils;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.entity.WifiType;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.storage.ILibStorageContract;

public class WifiListHelper {
    /**
     * The item must be non-null, since its ssid is read; the match uses exact String.equals, so a
     * difference in case or surrounding quotes makes two SSIDs differ.
     */
    public static boolean isItemConnected(WItem item) {
        NetInfo info = WifiBridge.getDetectNetInfo();
        return (info != null) && WifiBridge.isConnected(info)
                && isSameSsid(info.ssid, item.ssid);
    }

    public static int getNetworkStatus(Context context) {
        // Codes: 1 or 2 when not connected (2 when SIM and mobile data are ready), 3 for Success,
        // 4 for Portal, 4 or 5 for the timeout and failure capabilities, 6 for any other
        // capability.
        int resultStatus = 2;

        NetInfo info = WifiBridge.getDetectNetInfo();
        WItem currentItem = WifiBridge.getCurrentItem();

        if (info != null) {
            if (WifiBridge.isConnected(info)) {
                if (info.netCapability == NetCapability.Success) {
                    resultStatus = 3;
                } else if (info.netCapability == NetCapability.Portal) {
                    resultStatus = 4;
                } else if ((info.netCapability == NetCapability.ConnectTimeout) ||
                        (info.netCapability == NetCapability.SocketTimeout) ||
                        (info.netCapability == NetCapability.Fail)) {
                    // A failed check gives 4, like a portal, only for a current item with
                    // paSupport 1 whose type is none of Shared, TestShared or ShangHu; a null
                    // current item gives 5.
                    if ((null != currentItem)
                            && (1 == currentItem.paSupport)
                            && (WifiType.Shared != currentItem.wifiType)
                            && (WifiType.TestShared != currentItem.wifiType)
                            && (WifiType.ShangHu != currentItem.wifiType)
                            ) {
                        resultStatus = 4;
                    } else {
                        resultStatus = 5;
                    }
                } else {
                    resultStatus = 6;
                }
            } else {
                // Info that is present but not connected falls back to the same mobile-data test
                // as missing info.
                if (SettingsNavigator.isSimAndMobileDataReady(context)) {
                    resultStatus = 2;
                } else {
                    resultStatus = 1;
                }
            }
        } else {
            if (SettingsNavigator.isSimAndMobileDataReady(context)){
                resultStatus = 2;
            } else {
                resultStatus = 1;
            }
        }

        return resultStatus;
    }

    public static int getConnectedStatus(WItem wItem){
        // 14 survives for Portal, and for failed checks on an item with paSupport 1 outside the
        // three excluded types.
        int result = 14;
        NetInfo info = WifiBridge.getDetectNetInfo();

        if((null == wItem) || TextUtils.isEmpty(wItem.ssid) || (null == info)){
            // No item, an empty SSID or no detected info all give 10, the same code as an item
            // that is not the connected one.
            result = 10;
        }else {
            if (isItemConnected(wItem)) {
                if (info.netCapability == NetCapability.Success) {
                    // Returns early, so this case skips the log below.
                    return 12;
                }else if ((info.netCapability == NetCapability.ConnectTimeout) ||
                        (info.netCapability == NetCapability.SocketTimeout) ||
                        (info.netCapability == NetCapability.Fail)) {
                    if((null == wItem)
                                    || (1 != wItem.paSupport)
                                    || (WifiType.Shared == wItem.wifiType)
                                    || (WifiType.TestShared == wItem.wifiType)
                                    || (WifiType.ShangHu == wItem.wifiType)
                    ){
                        result = 13;
                    }
                }else if(info.netCapability != NetCapability.Portal){
                    // Any capability not matched above, other than Portal, gives 11.
                    result = 11;
                }
            } else {
                result = 10;
            }

            Lg.d("wf_WiFiListHelper checkConnectedNetWorkStatus ssid=" + wItem.ssid + " status=" + result );
        }

        return result;
    }

    private static boolean isSameSsid(final String srcSSID, final String currentSSID) {
        // A null current SSID gives false, and a null source with a non-null current SSID also
        // gives false through equals.
        return ((null != currentSSID) && currentSSID.equals(srcSSID));
    }

    public static boolean isOpen(WItem wItem) {
        // A security value of 0 counts as open; a null item is not open.
        return (null != wItem) && (0 == wItem.security);
    }

    public static boolean isPreShared(WItem wItem) {
        return (null != wItem) && wItem.preShared;
    }

    public static void setShowedFailReason(Context context, boolean isFailReasonShowed){
        // Written to the same preference file and key that isShowedFailReason reads.
        ILibStorageContract.Factory.getSingleInstance(context)
                .getSharedPreference(context, "com.sysaren.linkme.app.wifi")
                .put("wifi_lsit_showed_faild_reason", isFailReasonShowed);
    }

    public static boolean isShowedFailReason(Context context){
        // False until setShowedFailReason has stored a value.
        return ILibStorageContract.Factory.getSingleInstance(context)
                .getSharedPreference(context,"com.sysaren.linkme.app.wifi")
                .get("wifi_lsit_showed_faild_reason",false);
    }
}
