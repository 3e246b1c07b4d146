/*
 * Static pass-through to the Wi-Fi library singleton from ILibBisWifiContract.Factory. Each method
 * fetches that instance on every call and forwards to it, adding only null checks and a few
 * derived tests. Only disconnectWifi skips the library and calls the platform WifiManager.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetInfo;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetState;

import java.util.List;

public class WifiBridge {

    public static void disconnectWifi(Context context){
        // A null service from getSystemService is tolerated by the check below, and then nothing
        // is disconnected.
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if(null != wifiManager){
            wifiManager.disconnect();
        }
    }

    public static NetInfo getDetectNetInfo(){
        return ILibBisWifiContract.Factory.getSingleInstance().getDetectNetInfo();
    }

    public static void updateList(){
        ILibBisWifiContract.Factory.getSingleInstance().updateList();
    }

    public static List<WItem> getList(){
        return ILibBisWifiContract.Factory.getSingleInstance().getList();
    }

    public static int getListCount(){
        return ILibBisWifiContract.Factory.getSingleInstance().getListSize();
    }

    public static boolean isWifiEnabled(Context context){
        return ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(context);
    }

    public static boolean setWifiEnabled(Context context, boolean enabled){
        return ILibBisWifiContract.Factory.getSingleInstance().setWifiEnabled(context, enabled);
    }

    public static int getSupportCount(){
        return ILibBisWifiContract.Factory.getSingleInstance().getSupportListSize();
    }

    public static WItem getCurrentItem(){
        return ILibBisWifiContract.Factory.getSingleInstance().getCurrentItem();
    }

    public static String getCurrentSsid(Context context){
        // Null unless Wi-Fi is both enabled and connected, so callers must treat null as having no
        // current network.
        String ssid = null;
        if(ILibBisWifiContract.Factory.getSingleInstance().isWifiEnabled(context)
                && ILibBisWifiContract.Factory.getSingleInstance().isWifiConnected(context)){
            ssid = ILibBisWifiContract.Factory.getSingleInstance().getCurrentSSID(context);
        }
        return ssid;
    }

    public static boolean isConnected(NetInfo info) {
        // Needs a non-null info, the Connected state and a non-empty SSID; a Connected info with
        // an empty SSID counts as not connected.
        return (info != null) && (info.netState == NetState.Connected) && !TextUtils.isEmpty(info.ssid);
    }

    public static boolean isItemReady(WItem item) {
        // A null item returns false without asking the library.
        return (null != item) && ILibBisWifiContract.Factory.getSingleInstance().isReady(item);
    }

    public static void disconnectIfFailed(Context context, NetInfo info) {
        if ((null != context) && (info != null) && isConnected(info)) {
            // Disconnects a connected network only when its capability is anything other than
            // Success, for example Portal or Fail, and passes the detected SSID to the library.
            if (info.netCapability != NetCapability.Success) {
                ILibBisWifiContract.Factory.getSingleInstance().disconnectWifi(context, info.ssid);
            }
        }
    }

    public static int getReadyCount(){
        return ILibBisWifiContract.Factory.getSingleInstance().getReadyListSize();
    }

    public static int getSupportCountOf(int limit){
        // Forwards limit unchanged; the library decides what it bounds.
        return ILibBisWifiContract.Factory.getSingleInstance().getSupportListSize(limit);
    }

    public static WItem findItemBySsid(String ssid){
        return ILibBisWifiContract.Factory.getSingleInstance().getItemBySSID(ssid);
    }

}
