/*
 * Exercises the Wi-Fi notices end to end: each test puts scan results and connection info on the
 * shadow WifiManager, sends Wi-Fi broadcasts to the receiver registered in setUp, and reads notice
 * id 10 from the shadow NotificationManager. A notice's content or action intent is then sent, and
 * assertHostOpened checks the MainActivity launch it causes and builds that activity to see which
 * page it opens. setUp must run in order: stub server up, Wi-Fi and the CMS switch on, background
 * confirmed, then the receiver registered. near and await poll with real sleeps, so the library's
 * worker threads can answer while the main looper is idled in between.
 */
package com.sysaren.linkme.app.core.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.sysaren.linkme.app.main.MainActivity;
import com.sysaren.linkme.app.w.ActivityTracker;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.WifiHelper;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.biswebview.ActionItemActivity;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import rx.Subscription;

/**
 * The Wi-Fi notifications: WiFiStatusReceiver, registered as the tab registers it (WifiHelper), hears the
 * device's Wi-Fi broadcasts while the program is in the background and posts through NotificationHelper;
 * a tap goes to NotificationReceiver (the manifest's) and, through the host stand-in, to its page. The
 * hotspots and the internet probe are the server replacement's; the CMS texts are its "wifi" column.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiNotificationTest {

    /**
     * Kept as a string and compared with the class names of started intents.
     */
    private static final String CONNECT_PAGE = "com.sysaren.linkme.app.w.ui.connect.WifiConnectActivity";

    private Application app;
    private WifiManager wm;
    private NotificationManager nm;
    private ILibBisWifiContract lib;
    /**
     * Reused by each near call and cleared first; its size gives each access point's BSSID and
     * signal level.
     */
    private final List<ScanResult> inRange = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wm = (WifiManager) app.getSystemService(WifiManager.class);
        nm = app.getSystemService(NotificationManager.class);
        lib = ILibBisWifiContract.Factory.getSingleInstance();
        wm.setWifiEnabled(true);
        // a new process: the switch is on (Robolectric keeps static state from test to test)
        CmsConfig.setEnabled(true);
        // Notices are posted only in the background, as the foreground test shows, so a setup
        // where this fails would make every post assertion meaningless.
        assertTrue(ActivityTracker.isRunInBackground());
        WifiHelper.registerWifiReceiver(app);
    }

    @After
    public void tearDown() {
        WifiHelper.unregisterWifiReceiver(app);
    }

    @Test
    public void wifiOnNearHotspotsPostsOnceForTheSameHotspotsAndTheTapOpensTheTab() throws Exception {
        // the texts of the CMS column, as the tab loads it; "$n$" stands for the number of hotspots
        AtomicBoolean loaded = new AtomicBoolean();
        // The callback sets the flag whatever its success argument is, so await only waits for the
        // load to finish.
        CmsConfig.loadWifi(success -> loaded.set(true));
        await(loaded::get);
        // Three hotspots are in range but the text below counts 2, so not every hotspot in range
        // is counted.
        near("Linkme-Free", "Linkme-Portal", "Cafe-Guest");

        wifiState(WifiManager.WIFI_STATE_ENABLED);
        Notification n = posted();
        assertEquals("附近有免费WiFi", title(n));
        assertEquals("已为您找到2个免费WiFi，点击一键连接", text(n));
        assertEquals("去连接", n.actions[0].title.toString());

        n.contentIntent.send();
        idle();
        // Tapping the notice also removes it.
        assertNull(posted());
        // A null page class means the host opens only the tab, neither the connect page nor a web
        // page.
        assertHostOpened("paxklinkme://open?page=wifi", null);

        // the same hotspots again: no second notice; Wi-Fi off clears one
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertNull(posted());
        // A different set of hotspots counts as new, so the same state broadcast posts again,
        // counting both.
        near("Linkme-Mall", "Linkme-Test");
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertEquals("已为您找到2个免费WiFi，点击一键连接", text(posted()));
        wifiState(WifiManager.WIFI_STATE_DISABLED);
        assertNull(posted());
    }

    @Test
    public void portalHotspotWithoutInternetOffersItsConnectPageOnceSignedIn() throws Exception {
        near("Linkme-Portal");
        join("Linkme-Portal");
        List<Integer> bus = new ArrayList<>();
        Subscription events = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .subscribe(e -> bus.add(e.getId()));
        // The finally block unsubscribes, so the bus subscription does not outlive the test.
        try {
            connected();
            Notification n = awaitPosted();
            assertEquals("当前WiFi需要认证", title(n));
            assertEquals("去认证", n.actions[0].title.toString());

            // signed out: the tab, and the tab asks for sign-in
            n.contentIntent.send();
            idle();
            assertNull(posted());
            assertHostOpened("paxklinkme://open?page=wifi", null);
            assertTrue(bus.contains(47));

            // After sign-in the same connected broadcast gives a notice whose tap carries the
            // connect parameters and opens the connect page.
            ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
            connected();
            awaitPosted().contentIntent.send();
            idle();
            // The host is expected to copy connect_ssid, connect_type and connect_from from the
            // link into the page's extras, as the next asserts check.
            Intent page = assertHostOpened(
                    "paxklinkme://open?page=wifi&connect_from=2&connect_type=0&connect_user_type=0&connect_remain=1"
                            + "&connect_ssid=Linkme-Portal", CONNECT_PAGE);
            assertEquals("Linkme-Portal", page.getStringExtra("connect_ssid"));
            assertEquals(0, page.getIntExtra("connect_type", -1));
            assertEquals(2, page.getIntExtra("connect_from", -1));
        } finally {
            events.unsubscribe();
        }
    }

    @Test
    public void noInternetWithSupportedHotspotsNearOffersTheTabUntilOnline() throws Exception {
        near("Linkme-Test", "Linkme-Free");
        join("Linkme-Test");
        connected();
        // no CMS column loaded: the program's own texts, with the number of hotspots
        Notification n = awaitPosted();
        assertEquals("当前WiFi无法上网", title(n));
        assertEquals("附近有2个免费WiFi，点击换个WiFi上网", text(n));
        assertEquals("换个WiFi", n.actions[0].title.toString());

        // a network with internet clears the notice
        join("Linkme-Free");
        connected();
        // Clearing follows the library's internet check, which answers off the main thread, so
        // this polls instead of checking once.
        await(() -> posted() == null);

        // The action of the earlier notice n still opens the tab after that notice was cleared.
        n.actions[0].actionIntent.send();
        idle();
        assertHostOpened("paxklinkme://open?page=wifi", null);
    }

    @Test
    public void otherNetworkWithoutInternetOffersThePortalPageOrForgettingIt() throws Exception {
        near("Cafe-Guest");
        // A saved configuration gives the device a network to forget; its id from addNetwork is
        // passed to join so the disconnect action can remove it.
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Cafe-Guest\"";
        saved.preSharedKey = "\"cafe-key\"";
        join("Cafe-Guest", wm.addNetwork(saved));
        connected();
        Notification n = awaitPosted();
        assertEquals("当前WiFi无法上网", title(n));
        // This network gets two actions, the web login and the disconnect.
        assertEquals(2, n.actions.length);
        assertEquals("网页登录", n.actions[0].title.toString());
        assertEquals("断开WiFi", n.actions[1].title.toString());

        n.actions[0].actionIntent.send();
        idle();
        assertNull(posted());
        // The started intent is read directly because its link holds a probe URL with a time stamp
        // that is not known in advance; it is then passed to the three-argument check.
        Intent host = shadowOf(app).getNextStartedActivity();
        String probe = Uri.parse(host.getDataString()).getQueryParameter("param_url");
        assertTrue(probe, probe.startsWith("http://1.1.1.1?time="));
        Intent page = assertHostOpened(host.getDataString(), ActionItemActivity.class.getName(), host);
        assertEquals(probe, page.getStringExtra(ActionItemActivity.PARAM_URL));
        assertEquals("", page.getStringExtra(ActionItemActivity.PARAM_TITLE));

        // The tap removed the notice, so a new connected broadcast is needed before the second
        // action can be tried.
        connected();
        awaitPosted().actions[1].actionIntent.send();
        idle();
        assertNull(posted());
        // Disconnecting opens no activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // The network is forgotten asynchronously, so the test waits for the configured list to
        // empty.
        await(() -> wm.getConfiguredNetworks().isEmpty());
    }

    @Test
    public void nothingIsPostedInTheForegroundOrWhileMuted() throws Exception {
        near("Linkme-Free", "Linkme-Portal");
        // A set-up MainActivity makes the program foreground; the finally block destroys it so the
        // later checks run in the background again.
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            wifiState(WifiManager.WIFI_STATE_ENABLED);
            assertNull(posted());
        } finally {
            host.pause().stop().destroy();
        }
        // With the switch off nothing is posted; switching it back on lets the same broadcast
        // post.
        CmsConfig.setEnabled(false);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertNull(posted());
        CmsConfig.setEnabled(true);
        wifiState(WifiManager.WIFI_STATE_ENABLED);
        assertNotNull(posted());
    }

    // ---- the device

    /** Puts these access points in range and waits for the Wi-Fi library's list to hold them. */
    private void near(String... ssids) throws Exception {
        inRange.clear();
        for (String ssid : ssids) {
            ScanResult r = new ScanResult();
            r.SSID = ssid;
            // The last byte is the index plus one in hex, e.g. the third access point gets
            // 02:00:00:00:20:03.
            r.BSSID = String.format("02:00:00:00:20:%02x", inRange.size() + 1);
            r.capabilities = "[ESS]";
            // Levels fall by one per access point: -50, -51, -52.
            r.level = -50 - inRange.size();
            r.frequency = 2437;
            inRange.add(r);
        }
        // A copy is handed over, so the next near's clear cannot change what the shadow returns.
        shadowOf(wm).setScanResults(new ArrayList<>(inRange));
        // Sets make the comparison ignore order, and duplicate SSIDs collapse into one.
        Set<String> want = new TreeSet<>(List.of(ssids));
        // The library fills its list asynchronously after updateList, hence the await.
        lib.updateList();
        await(() -> {
            Set<String> have = new TreeSet<>();
            for (WItem it : lib.getList()) {
                have.add(it.ssid);
            }
            return have.equals(want);
        });
    }

    private void join(String ssid) {
        // Without an explicit id, network id 1 is used.
        join(ssid, 1);
    }

    private void join(String ssid, int networkId) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The BSSID is always the first scan result's, whatever SSID is joined.
        shadowOf(info).setBSSID("02:00:00:00:20:01");
        shadowOf(info).setNetworkId(networkId);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setRssi(-50);
        shadowOf(wm).setConnectionInfo(info);
    }

    private void wifiState(int state) {
        // Idling after the broadcast lets the receiver run on the main looper before the test
        // checks anything.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state));
        idle();
    }

    private void connected() {
        // A connected, available Wi-Fi network, the state the receiver reacts to with an internet
        // check.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
        idle();
    }

    // ---- what the user sees

    private Notification posted() {
        // Every notice here is read at id 10, so a new post replaces the last one and a cancel
        // makes this null.
        return shadowOf(nm).getNotification(10);
    }

    /** The notice posted after the library's internet check answers. */
    private Notification awaitPosted() throws Exception {
        await(() -> posted() != null);
        // one join may start more than one check: let the others answer before the test acts
        long settled = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > settled);
        return posted();
    }

    private static String title(Notification n) {
        // String.valueOf turns a missing text into "null" instead of throwing, so the assert
        // reports a mismatch.
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /**
     * The tap opened the host's main activity with this link and nothing else; built from that intent, the host
     * opens the page of that class (returned), or neither the connect page nor a web page (pageClass null).
     */
    private Intent assertHostOpened(String link, String pageClass) {
        return assertHostOpened(link, pageClass, shadowOf(app).getNextStartedActivity());
    }

    private Intent assertHostOpened(String link, String pageClass, Intent host) {
        assertNotNull(host);
        assertEquals("com.sysaren.linkme.app.main.MainActivity", host.getComponent().getClassName());
        assertTrue((host.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(link, host.getDataString());
        // Nothing other than the host launch may have been started by the tap.
        assertNull(shadowOf(app).getNextStartedActivity());

        // The host is built from the very intent the tap produced, as the system would launch it.
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class, host).setup();
        try {
            Intent page = null;
            // Drains every activity the host started, keeping only a connect or web page.
            for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Intents without a component get an empty name and are ignored.
                String name = started.getComponent() == null ? "" : started.getComponent().getClassName();
                if (name.equals(CONNECT_PAGE) || name.equals(ActionItemActivity.class.getName())) {
                    // At most one page may be opened.
                    assertNull("one page", page);
                    page = started;
                }
            }
            if (pageClass == null) {
                assertNull(page);
            } else {
                assertNotNull(page);
                assertEquals(pageClass, page.getComponent().getClassName());
            }
            return page;
        } finally {
            shown.pause().stop().destroy();
        }
    }

    private static void idle() {
        // Runs only the main-looper tasks that are due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // Each wait fails after 20 seconds of real time.
        long end = System.currentTimeMillis() + 20 * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Idling between short real sleeps runs the tasks that worker threads post to the main
            // looper while they make progress.
            idle();
            Thread.sleep(20);
        }
    }
}
