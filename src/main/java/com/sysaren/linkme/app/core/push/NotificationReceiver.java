/*
 * Handles taps on the notification buttons posted by NotificationHelper. onReceive closes the
 * status bar shade, removes notification id 10 and then dispatches on the broadcast action.
 * Depending on the action it opens the main activity on its Wi‑Fi tab, on a connect page for a
 * given SSID or on a web portal page, or it disconnects and forgets a network. Each of the five
 * handled actions also reports a click to WifiStatReporter.
 */
package com.sysaren.linkme.app.core.push;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;

import java.lang.reflect.Method;

public class NotificationReceiver extends BroadcastReceiver {

    /**
     * Targets the main activity by explicit component name. FLAG_ACTIVITY_NEW_TASK is needed
     * because startActivity is called from a receiver's Context, not from an Activity.
     */
    private Intent createMainIntent() {
        Intent i = new Intent();
        i.setComponent(new ComponentName("com.sysaren.linkme.app.main",
                "com.sysaren.linkme.app.main.MainActivity"));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return i;
    }

    private Uri createWifiTabUri() {
        return Uri.parse("paxklinkme://open?page=wifi");
    }

    private void openWifiTab(Context cxt) {
        Intent i = createMainIntent();
        Uri u = createWifiTabUri();
        i.setData(u);
        cxt.startActivity(i);
    }

    private void openWebPortal(Context cxt) {
        Intent i = createMainIntent();
        Uri u = createWebPortalUri();
        i.setData(u);
        cxt.startActivity(i);
        WifiStatReporter.pushGoPortalClick();
    }

    /**
     * Appends fixed connect parameters, each led by '&'. For example, SSID "Cafe Net" yields
     * ...?page=wifi&connect_from=2&connect_type=0&connect_user_type=0&connect_remain=1&connect_ssid=Cafe%20Net.
     */
    private Uri createWifiConnectUri(String ssid) {
        StringBuilder params = new StringBuilder();
        params.append("&");
        params.append("connect_from").append("=").append(2);
        params.append("&");
        params.append("connect_type").append("=").append(0);
        params.append("&");
        params.append("connect_user_type").append("=").append(0);
        params.append("&");
        params.append("connect_remain").append("=").append(1);
        params.append("&");
        // Uri.encode keeps spaces, '&' or '=' in an SSID from breaking the query string.
        params.append("connect_ssid").append("=").append(Uri.encode(ssid));

        String url = "paxklinkme://open?page=wifi" + params.toString();
        return Uri.parse(url);
    }

    /**
     * Uses the same base link, with param_url set to ApiUrls' network probe URL and param_title
     * left empty, so the query ends in "param_title=".
     */
    private Uri createWebPortalUri() {
        StringBuilder params = new StringBuilder();
        String url = ApiUrls.getNetworkProbeUrl();
        String title = "";
        params.append("&");
        params.append("param_url").append("=").append(url);
        params.append("&");
        params.append("param_title").append("=").append(title);

        String realUrl = "paxklinkme://open?page=wifi" + params.toString();
        return Uri.parse(realUrl);
    }

    private void openWifiConnectPage(Context cxt, String ssid) {
        // Reported before the login check, so clicks on both branches are counted.
        WifiStatReporter.pushGoConnectClick();
        if (AuthInfo.isLoggedIn()) {
            Intent i = createMainIntent();
            Uri u = createWifiConnectUri(ssid);
            i.setData(u);
            cxt.startActivity(i);
        } else {
            openWifiTab(cxt);
            ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(47, null));
        }
    }

    private void disconnectWifi(Context cxt, String ssid) {
        // Disconnects first, then removes the saved configuration for ssid through the Wi‑Fi
        // library; ssid comes from the "connect_ssid" extra and is null if that extra is absent.
        WifiBridge.disconnectWifi(cxt);
        ILibBisWifiContract.Factory.getSingleInstance().forgetWifi(cxt, ssid);
        WifiStatReporter.pushDisconnectClick();
    }

    /**
     * Uses the hidden StatusBarManager through reflection so the shade closes before an activity
     * starts; a null service is only logged.
     */
    private void collapseStatusBar(Context c) {
        Object statusBarService = c.getSystemService("statusbar");
        if (statusBarService == null) {
            Lg.i("NotificationReceiver collapsingNotification service is null");
        } else {
            try {
                // StatusBarManager is a hidden API; the collapse method name differs above API 16
                Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
                Method collapse;
                if (Build.VERSION.SDK_INT <= 16) {
                    collapse = statusbarManager.getMethod("collapse");
                } else {
                    collapse = statusbarManager.getMethod("collapsePanels");
                }
                collapse.setAccessible(true);
                collapse.invoke(statusBarService);
            } catch (Exception e) {
                e.printStackTrace();
                Lg.i("NotificationReceiver collapsingNotification exception");
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        if (context == null) return;
        String action = intent.getAction();
        if (action == null) return;

        // Runs for every non-null action, including ones that no branch below matches; those only
        // collapse the shade and cancel the notification.
        collapseStatusBar(context);

        // Removed here for every action, which covers taps on the buttons as well as on the body.
        NotificationHelper.cancelNotification(context);
        Lg.i("NotificationReceiver onReceive action: " + action);
        if (action.equals("wifi_opened")) {
            Lg.i("NotificationReceiver action wifi opened goWiFiTab to connect pa support wifi");
            openWifiTab(context);

            WifiStatReporter.pushGoWifiTab1Click();
        } else if (action.equals("wifi_connect_ac_pa_support")) {
            Lg.i("NotificationReceiver action connect wifi pa support go WifiConnectActivity to ac");
            String ssid = intent.getStringExtra("connect_ssid");
            openWifiConnectPage(context, ssid);
        } else if (action.equals("wifi_connect_ac_pa_not_support")) {
            Lg.i("NotificationReceiver action connect wifi pa not support go WebPortalPage to ac");
            openWebPortal(context);
        } else if (action.equals("wifi_disconnect")) {
            Lg.i("NotificationReceiver action connect wifi no internet to disconnect wifi");
            String ssid = intent.getStringExtra("connect_ssid");
            disconnectWifi(context, ssid);
        } else if (action.equals("wifi_connect_no_internet")) {
            Lg.i("NotificationReceiver action connect wifi no internet goWiFiTab to connect pa support wifi");
            openWifiTab(context);

            WifiStatReporter.pushGoWifiTab2Click();
        }
    }
}
