/*
 * Reacts to Wi‑Fi state and network state broadcasts by posting or clearing the single
 * notification from NotificationHelper, but only while the CMS switch is on and the app is in the
 * background. Enabling Wi‑Fi, or connecting to a network without internet, produces notification
 * text from a CMS push item, with string resources as fallback. Notifications about supported
 * networks are gated by comparing the current support list with the SSIDs saved in shared
 * preferences the last time such a notification was posted. Disabling or disconnecting Wi‑Fi, or a
 * connection check returning any code other than 2, clears the notification.
 */
package com.sysaren.linkme.app.core.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.sysaren.linkme.app.w.ActivityTracker;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.WifiStatReporter;
import com.sysaren.linkme.app.core.notification.WifiCredential;
import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.checknet.ICheckListener;
import com.sysaren.linkme.lib.storage.ILibStorageContract;

import java.util.Arrays;
import java.util.List;

public class WiFiStatusReceiver extends BroadcastReceiver {

    /**
     * Merges a CMS item over the defaults. It reads item.bssid as the title, item.password as the
     * message, item.key as the button text and item.ssid as the SSID, and callers read the
     * returned object's bssid, password and key back the same way. A null item or an empty field
     * keeps the default.
     */
    private WifiCredential buildNotificationContent(
            WifiCredential item,
            String defaultTitle,
            String notificationMsg, String notificationBtText,
            int supportSize) {
        String title = null, msg = null,
                btText = null, ssid = null;
        if (item != null) {
            title = item.bssid;
            msg = item.password;
            btText = item.key;
            ssid = item.ssid;
        }

        if (!TextUtils.isEmpty(title)) {
            defaultTitle = title;
        }

        // With a count, the CMS message is used only when it has a '$' placeholder, and everything
        // from the first to the last '$' becomes the count. For example, "Found $n$ hotspots" with
        // 3 gives "Found 3 hotspots", and a single '$' is replaced on its own. Otherwise the
        // default, already formatted with the count, stays.
        if (supportSize > 0) {
            if (!TextUtils.isEmpty(msg) && msg.contains("$")) {
                int startpos = msg.indexOf("$");
                int endpos = msg.lastIndexOf("$");
                String pre = msg.substring(0, startpos);
                String suc = msg.substring(endpos + 1, msg.length());
                notificationMsg = pre + supportSize + suc;
            }
        } else {
            if (!TextUtils.isEmpty(msg)) {
                notificationMsg = msg;
            }
        }
        if (!TextUtils.isEmpty(btText)) {
            notificationBtText = btText;
        }

        // A null SSID becomes "", so callers passing content.ssid to WifiStatReporter never pass
        // null.
        if (TextUtils.isEmpty(ssid)) {
            ssid = "";
        }
        return new WifiCredential(ssid, defaultTitle, notificationMsg, notificationBtText);
    }

    private void notifyWifiEnabled(Context context) {
        // Runs on each enable broadcast; when there are no supported networks, nothing is posted
        // or saved.
        List<WItem> supportList = ILibBisWifiContract.Factory.getSingleInstance().getSupportList();
        if (supportList != null && supportList.size() > 0) {
            Lg.i("WiFiStatusReceiver enabledNotify supportList size : " + supportList.size());

            String defaultTitle = context.getString(R.string.wifi_open_notification_title);
            // The count is passed as a string format argument, and CMS push item 1 may then
            // override each text.
            String defaultMsg = context.getString(R.string.wifi_open_notification_msg, "" + supportList.size());
            String defaultBtText = context.getString(R.string.wifi_open_notification_btn_text);

            WifiCredential content = buildNotificationContent(
                    CmsConfig.getPushItem1(),
                    defaultTitle,
                    defaultMsg, defaultBtText,
                    supportList.size());

            tryNotifyConnectPaSupport(supportList, context, content.bssid,
                    content.password, content.key, "wifi_opened", content.ssid, true);
        } else {
            Lg.i("WiFiStatusReceiver enabledNotify supportList is null or size !> 0, notify ignore");
        }
    }

    /**
     * Stored under "last_support_wifi_ssids" in the "com.sysaren.linkme.app.wifi" preferences;
     * getLastSupportSsids reads the same key with "" as the default.
     */
    private void saveLastSupportSsids(Context cxt, String ssids) {
        ILibStorageContract.Factory.getSingleInstance(cxt)
                .getSharedPreference(cxt, "com.sysaren.linkme.app.wifi").put("last_support_wifi_ssids", ssids);
    }

    private void notifyConnectPaSupport(List<WItem> list, Context cxt, String title, String msg, String bt, String action) {
        NotificationHelper.notifyWithAction(title, msg, cxt, bt, action);

        // Joins SSIDs with a trailing comma, so [A, B] becomes "A,B,"; split(",") in isNeedNotify
        // drops the trailing empty entry and gives back A and B.
        StringBuilder resultBuilder = new StringBuilder();
        for (WItem w : list) {
            resultBuilder.append(w.ssid);
            resultBuilder.append(",");
        }
        String result = resultBuilder.toString();
        Lg.i("WiFiStatusReceiver notifyConnectPaSupport save current support ssids : " + result);
        // Saved only after a notification is posted, so later checks compare against the list last
        // notified about, not the last one seen.
        saveLastSupportSsids(cxt, result);
    }

    /**
     * Gate shared by the enable path and the no-internet path; isEnabled only selects which
     * WifiStatReporter event is sent after posting.
     */
    private void tryNotifyConnectPaSupport(List<WItem> list, Context cxt,
                                           String title, String msg, String bt, String action,
                                           String ssid, boolean isEnabled) {
        String lastSupportSsids = getLastSupportSsids(cxt);
        Lg.i("WiFiStatusReceiver tryNotifyConnectPaSupport get last support ssids : " + lastSupportSsids);

        if (isNeedNotify(list, lastSupportSsids)) {
            notifyConnectPaSupport(list, cxt, title, msg, bt, action);
            if (isEnabled) {
                WifiStatReporter.pushWifiEnabled(ssid);
            } else {
                WifiStatReporter.pushApResultAboveLevel(ssid);
            }
        }
    }

    /**
     * Returns true when nothing is stored yet ("" default) or when fewer than half of the current
     * SSIDs appear in the stored list. For example, stored "A,B," with current [A, C, D] gives 1/3
     * ≈ 0.33, so it notifies, while current [A, B, C] gives 2/3, so it stays silent. Both callers
     * pass a non-empty list, so the size is never zero.
     */
    private boolean isNeedNotify(List<WItem> currentSupportList, String lastSupportWifiSsids) {
        boolean needNotify = true;
        if (!TextUtils.equals(lastSupportWifiSsids, "")) {
            String[] lastSsids = lastSupportWifiSsids.split(",");
            // A stored value of only commas splits to an empty array, which leaves needNotify
            // true.
            if (lastSsids != null && lastSsids.length > 0) {
                List<String> lastList = Arrays.asList(lastSsids);
                int matchCount = 0;
                for (int i = 0; i < currentSupportList.size(); i++) {
                    if (lastList.contains(currentSupportList.get(i).ssid)) {
                        matchCount++;
                    }
                }
                // Cast before dividing so that integer division does not truncate the ratio.
                float rate = (float) matchCount / currentSupportList.size();
                Lg.i("WiFiStatusReceiver isNeedNotify the similar percent is " + rate);
                needNotify = rate < 0.5f;
            }
        }
        return needNotify;
    }

    private void notifyConnected(final Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            Lg.i("WiFiStatusReceiver connectedNotify wifi connected to " + wifiInfo.getSSID());
            // The connected SSID is looked up in the Wi‑Fi library; if it returns no item, no
            // notification follows.
            final WItem wifiItem = ILibBisWifiContract.Factory.getSingleInstance()
                    .getItemBySSID(wifiInfo.getSSID());
            if (wifiItem != null) {
                Lg.i("WiFiStatusReceiver connectedNotify" + wifiItem.toString());
                ILibBisWifiContract.Factory.getSingleInstance()
                        .checkNetWifi(context, wifiItem.ssid, new ICheckListener() {
                            @Override
                            public void onResult(int code) {
                                Lg.i("WiFiStatusReceiver connectedNotify checkCode code is " + code);
                                // code 2: connected but without internet access
                                if (2 == code) {
                                    // A paSupport value of 1 gets a one-button notification
                                    // carrying this network's SSID, so NotificationReceiver can
                                    // open the connect page for it; this one is posted without the
                                    // last-list gate.
                                    if (1 == wifiItem.paSupport) {
                                        Lg.i("WiFiStatusReceiver connectedNotify pa support");

                                        WifiCredential credential = CmsConfig.getPushItem2();
                                        String defaultTitle = context.getString(R.string.wifi_connect_AC_pa_support_notification_title);
                                        String defaultMsg = context.getString(R.string.wifi_connect_AC_pa_support_notification_msg);
                                        String defaultBtText = context.getString(R.string.wifi_connect_AC_pa_support_notification_btn_text);
                                        WifiCredential content = buildNotificationContent(
                                                credential,
                                                defaultTitle,
                                                defaultMsg, defaultBtText,
                                                0);

                                        NotificationHelper.notifyWithActionAndExtra(
                                                content.bssid,
                                                content.password,
                                                context, content.key, "wifi_connect_ac_pa_support", wifiItem.ssid);
                                        WifiStatReporter.pushConnectPaWifi(content.ssid);
                                    } else {
                                        Lg.i("WiFiStatusReceiver connectedNotify pa not support");
                                        // When other supported networks are available, the counted
                                        // message goes through the same last-list gate as the
                                        // enable path, with isEnabled false for reporting.
                                        List<WItem> supportList = ILibBisWifiContract.Factory.getSingleInstance().getSupportList();
                                        if (supportList != null && supportList.size() > 0) {
                                            Lg.i("WiFiStatusReceiver connectedNotify currentList size is " + supportList.size());

                                            WifiCredential credential = CmsConfig.getPushItem4();
                                            String defaultTitle = context.getString(R.string.wifi_connect_no_Internet_notification_title);
                                            String defaultMsg = context.getString(R.string.wifi_connect_no_Internet_notification_msg, "" + supportList.size());
                                            String defaultBtText = context.getString(R.string.wifi_connect_no_Internet_notification_btn_text);
                                            WifiCredential content = buildNotificationContent(
                                                    credential,
                                                    defaultTitle,
                                                    defaultMsg, defaultBtText,
                                                    supportList.size());

                                            tryNotifyConnectPaSupport(supportList, context, content.bssid,
                                                    content.password, content.key, "wifi_connect_no_internet", content.ssid, false);
                                        } else {
                                            Lg.i("WiFiStatusReceiver connectedNotify supportList size !> 0");

                                            WifiCredential credential = CmsConfig.getPushItem3();
                                            String defaultTitle = context.getString(R.string.wifi_connect_AC_pa_not_support_notification_title);
                                            String defaultMsg = context.getString(R.string.wifi_connect_AC_pa_not_support_notification_msg);
                                            String defaultBtText = context.getString(R.string.wifi_connect_AC_pa_not_support_notification_btn1_text);
                                            WifiCredential content = buildNotificationContent(
                                                    credential,
                                                    defaultTitle,
                                                    defaultMsg, defaultBtText,
                                                    0);

                                            NotificationHelper.notifyWithTwoActions(
                                                    content.bssid,
                                                    content.password,
                                                    context, content.key, "wifi_connect_ac_pa_not_support",
                                                    context.getString(R.string.wifi_connect_AC_pa_not_support_notification_btn2_text),
                                                    "wifi_disconnect", wifiItem.ssid);

                                            WifiStatReporter.pushScoreUnderLevel(content.ssid);
                                        }
                                    }
                                } else {
                                    Lg.i("WiFiStatusReceiver connectedNotify wifi connected can internet cancel all notification");
                                    NotificationHelper.cancelNotification(context);
                                }
                            }
                        });
            }
        }
    }

    private String getLastSupportSsids(Context cxt) {
        return ILibStorageContract.Factory.getSingleInstance(cxt)
                .getSharedPreference(cxt, "com.sysaren.linkme.app.wifi").get("last_support_wifi_ssids", "");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) return;
        if (!CmsConfig.getEnabled()) return;

        // Only acts in the background; in the foreground every broadcast is ignored, including
        // disable events that would otherwise clear the notification.
        boolean isRunInBackground = ActivityTracker.isRunInBackground();
        Lg.i("WiFiStatusReceiver onReceive runInBackground: " + isRunInBackground);
        if (!isRunInBackground) return;

        String action = intent.getAction();
        if (action == null) return;

        Lg.i("WiFiStatusReceiver onReceive action: " + action);

        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            // A missing extra defaults to WIFI_STATE_DISABLED and so clears the notification;
            // enabling, disabling and unknown states do nothing.
            int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
            if (state == WifiManager.WIFI_STATE_ENABLED) {
                Lg.i("WiFiStatusReceiver onReceive wifi state enabled");
                notifyWifiEnabled(context);
            } else if (state == WifiManager.WIFI_STATE_DISABLED) {
                Lg.i("WiFiStatusReceiver onReceive wifi state disabled cancel all notification");
                NotificationHelper.cancelNotification(context);
            }
        } else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
            Lg.i("WiFiStatusReceiver onReceive network state changed");
            // Only CONNECTED and DISCONNECTED are acted on; other states, such as CONNECTING, are
            // ignored.
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                NetworkInfo.State state = info.getState();
                if (state.equals(NetworkInfo.State.CONNECTED)) {
                    notifyConnected(context);
                } else if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                    Lg.i("WiFiStatusReceiver onReceive wifi disconnected cancel all notification");
                    NotificationHelper.cancelNotification(context);
                }
            }
        }
    }

}
