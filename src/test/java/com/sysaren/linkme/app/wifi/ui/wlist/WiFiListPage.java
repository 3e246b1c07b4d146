package com.sysaren.linkme.app.wifi.ui.wlist;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import rx.Subscription;

/**
 * The Wi-Fi list page on a shadowed device (ShadowRadio near hotspots of the server replacement) with the
 * server replacement up. The page is created and resumed but never laid out: binding a row ends in
 * WifiListAdapter.bindText's Color.parseColor("") (a blank literal of the first commit).
 */
abstract class WiFiListPage {

    Application app;
    ShadowRadio device;
    ILibBisWifiContract lib;
    final List<Integer> busEvents = new ArrayList<>();
    private Subscription bus;
    private final List<ActivityController<WiFiListActivity>> opened = new ArrayList<>();

    @Before
    public void startWorld() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        device = ShadowRadio.of(app);
        lib = ILibBisWifiContract.Factory.getSingleInstance();
        // the phone's data switch, as the platform reads it for the default data subscription
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        bus = ILibBisBusContract.Factory.getSingleInstance().toObservable().subscribe(e -> busEvents.add(e.getId()));
    }

    @After
    public void endWorld() throws Exception {
        for (ActivityController<WiFiListActivity> c : opened) {
            if (!c.get().isDestroyed()) {
                close(c);
            }
        }
        bus.unsubscribe();
    }

    /** Opens the list as its callers do: a source type and, after a failed connect, the reason. */
    WiFiListActivity open(int type, String reason) {
        Intent intent = new Intent(app, WiFiListActivity.class).putExtra("go_wifif_list_type", type);
        if (reason != null) {
            intent.putExtra("fail_reason", reason);
        }
        ActivityController<WiFiListActivity> c = Robolectric.buildActivity(WiFiListActivity.class, intent)
                .create().start().postCreate(null).resume();
        opened.add(c);
        return c.get();
    }

    /**
     * Closes the page the way the system does. Stopping sets the library's slower scan, which scans at once;
     * that scan's list reaches the page before it is destroyed.
     */
    static void close(ActivityController<WiFiListActivity> c) throws Exception {
        c.pause().stop();
        pass(Duration.ofMillis(500));
        c.destroy();
    }

    ActivityController<WiFiListActivity> controller(WiFiListActivity page) {
        for (ActivityController<WiFiListActivity> c : opened) {
            if (c.get() == page) {
                return c;
            }
        }
        throw new IllegalArgumentException();
    }

    /** Signs in, and hands the Wi-Fi library the session as the app does on the sign-in event. */
    void signIn() {
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        lib.setUserSessionId(AuthInfo.getSessionId());
    }

    /** The device has a page for each of these intent actions (a settings app). */
    void settingsApp(String... actions) {
        for (String action : actions) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = action;
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(action), info);
        }
    }

    /** Runs the main looper, the clock moving 50 ms a turn, while the library's threads work. */
    static void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 40 * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    /** Lets the clock run on for that long. */
    static void pass(Duration d) throws Exception {
        for (long t = 0; t < d.toMillis(); t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    static int rows(WiFiListActivity page) {
        RecyclerView list = page.findViewById(R.id.rv_wifi_list);
        return list.getAdapter().getItemCount();
    }

    /** The banner state showState last set (the how-to-do text's tag). */
    static Object state(WiFiListActivity page) {
        return page.findViewById(R.id.tv_how_to_do).getTag();
    }

    static String text(WiFiListActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    static boolean shown(WiFiListActivity page, int id) {
        return page.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The lines the analytics stand-in wrote for that action. */
    static List<String> tracked(String action) {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem l : ShadowLog.getLogs()) {
            if (l.msg != null && l.msg.startsWith("track " + action)) {
                lines.add(l.msg);
            }
        }
        return lines;
    }

    /** The dialog's text view that shows exactly that text, or fails. */
    static String dialogText(Dialog dialog, String text) {
        TextView view = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog", view);
        return view.getText().toString();
    }

    static void click(Dialog dialog, String text) {
        find(dialog, text).performClick();
    }

    static TextView find(Dialog dialog, String text) {
        TextView view = findText(dialog.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" in the dialog", view);
        return view;
    }

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())
                && v.getVisibility() == View.VISIBLE) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }
}
