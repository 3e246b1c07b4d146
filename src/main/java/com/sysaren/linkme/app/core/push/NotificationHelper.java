/*
 * Posts and clears the app's single Wi‑Fi notification. Each notify method first builds broadcast
 * PendingIntents aimed at NotificationReceiver, each tagged with an action string and optionally
 * the SSID under "connect_ssid". It then builds the notification and posts it under id 10. Because
 * every post and cancelNotification use that same id, a new notification replaces whatever was
 * shown before.
 */
package com.sysaren.linkme.app.core.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;

import com.sysaren.linkme.app.w.R;

public class NotificationHelper {


    /**
     * Shared builder for one-button notifications: the same PendingIntent serves as both the body
     * tap and the single action button, so either tap delivers the same broadcast.
     */
    private static Notification buildNotification(Context cxt, String title, String content, String action, PendingIntent pintent) {
        Notification notification = new NotificationCompat.Builder(cxt)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setLargeIcon(BitmapFactory.decodeResource(cxt.getResources(), R.drawable.ic_notifier_rocket))
                .setContentIntent(pintent)
                .addAction(android.R.drawable.ic_media_play, action, pintent)
                .build();

        // Also set on the flags directly, so a tap on the body removes the notification;
        // NotificationReceiver cancels id 10 itself for button taps.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return notification;
    }

    private static PendingIntent buildPendingIntent(Context cxt, String action, String ssid) {
        // Different request codes keep PendingIntents from separate calls distinct;
        // FLAG_UPDATE_CURRENT only rewrites the extras of an existing one that matches both this
        // code and the Intent.
        int requestCode = (int) System.currentTimeMillis();
        Intent intent = new Intent(cxt, NotificationReceiver.class);
        intent.setAction(action);
        // The extra is omitted for a null or empty SSID, and NotificationReceiver then reads null
        // from getStringExtra.
        if (!TextUtils.isEmpty(ssid)) {
            intent.putExtra("connect_ssid", ssid);
        }
        return PendingIntent.getBroadcast(cxt, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelNotification(Context cxt) {
        NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 10 is the one every notify method here posts under.
        nm.cancel(10);
    }

    /**
     * action is the visible button label and pendingIntentAction is the broadcast action
     * NotificationReceiver dispatches on; no SSID is attached.
     */
    public static void notifyWithAction(String title, String content, Context cxt, String action, String pendingIntentAction) {
        PendingIntent pintent = buildPendingIntent(cxt, pendingIntentAction, null);
        Notification notification = buildNotification(cxt, title, content, action, pintent);
        NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(10, notification);
    }

    /**
     * Same as notifyWithAction, except the broadcast also carries ssid as "connect_ssid".
     */
    public static void notifyWithActionAndExtra(String title, String content, Context cxt, String action, String pendingIntentAction, String ssid) {
        PendingIntent pintent = buildPendingIntent(cxt, pendingIntentAction, ssid);
        Notification notification = buildNotification(cxt, title, content, action, pintent);
        NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(10, notification);
    }

    /**
     * No content intent is set, so only the two buttons send broadcasts, and only the second
     * button's Intent carries ssid. If both request codes fall in the same millisecond, the two
     * Intents still differ by action.
     */
    public static void notifyWithTwoActions(String title, String content, Context cxt, String action1, String pendingIntentAction1, String action2, String pendingIntentAction2, String ssid) {
        PendingIntent pintent1 = buildPendingIntent(cxt, pendingIntentAction1, null);
        PendingIntent pintent2 = buildPendingIntent(cxt, pendingIntentAction2, ssid);
        Notification notification = new NotificationCompat.Builder(cxt)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setAutoCancel(true)
                .setSmallIcon(android.R.drawable.sym_action_chat)
                .setLargeIcon(BitmapFactory.decodeResource(cxt.getResources(), R.drawable.ic_notifier_rocket))
                .addAction(android.R.drawable.ic_media_play, action1, pintent1)
                .addAction(android.R.drawable.ic_media_play, action2, pintent2)
                .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager nm = (NotificationManager) cxt.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(10, notification);
    }

}
