package com.sysaren.linkme.app.w.ui.connect;

import static com.sysaren.linkme.app.testing.Accounts.signIn;
import static com.sysaren.linkme.app.testing.RealTime.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sysaren.linkme.app.core.push.NotificationHelper;
import com.sysaren.linkme.app.main.MainActivity;
import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.ui.list.FailResultActivity;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.stub.server.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * The notification's connect page: the host stand-in opens it from paxklinkme://open?page=wifi&connect_*=…,
 * it connects through the Wi-Fi library on a shadowed device near the server replacement's hotspots and
 * ends on the service page, on the failure page or, cancelled, on the failure page with no reason.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectActivityTest {

    private static final String SERVICE_PAGE = "paxklinkme://open?page=service&jmpsrc=2";

    private Application app;
    private ILibBisWifiContract lib;
    private ShadowRadio device;
    private final List<Integer> bus = new ArrayList<>();
    private Subscription events;
    private ActivityController<WifiConnectActivity> page;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lib = ILibBisWifiContract.Factory.getSingleInstance();
        device = ShadowRadio.of(app);
        // frames (the page's animations) come as the test moves the clock, which it moves with real time
        // while the library connects
        ShadowChoreographer.setPaused(true);
        // the bus events after the sign-in's own (0)
        events = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .filter(e -> e.getId() != 0).subscribe(e -> bus.add(e.getId()));
    }

    @After
    public void tearDown() {
        events.unsubscribe();
        close();
    }

    @Test
    public void notificationTapJoinsTheHotspotAndEndsOnTheServicePage() throws Exception {
        signIn();
        device.near("Linkme-Mall", -50);
        scanFor("Linkme-Mall");
        NotificationHelper.notifyWithActionAndExtra("当前WiFi需要认证", "", app, "去认证",
                "wifi_connect_ac_pa_support", "Linkme-Mall");
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10);
        n.contentIntent.send();
        idle();
        Intent host = shadowOf(app).getNextStartedActivity();
        assertNotNull(host);

        open(host);
        assertFalse("the Wi-Fi notifications are muted while connecting", CmsConfig.getEnabled());
        await(() -> "连接成功".equals(text(R.id.wf_connect_sub_title)));
        assertEquals("Linkme-Mall", lib.getCurrentSSID(app));
        assertTrue(bus.isEmpty());

        idleFor(2000);
        assertTrue(page.get().isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(SERVICE_PAGE, next.getDataString());
        assertEquals(List.of(43, 62), bus);
        close();
        assertTrue(CmsConfig.getEnabled());
    }

    @Test
    public void bestFreeHotspotConnectsAndSwitchLeavesTheCurrentOne() throws Exception {
        signIn();
        device.near("Linkme-Test", -40).near("Linkme-Free", -60);
        scanFor("Linkme-Free");

        // type 1: the strongest has no internet, the next one is joined
        openLink("connect_from=0&connect_type=1");
        assertEquals("优先连接最佳免费WiFi", text(R.id.wf_connect_main_title));
        assertSucceeded();
        assertEquals("Linkme-Free", lib.getCurrentSSID(app));
        close();

        // type 2: another hotspot than the one the device is on
        device.near("Linkme-Mall", -70);
        scanFor("Linkme-Mall");
        bus.clear();
        openLink("connect_from=0&connect_type=2");
        assertEquals("优先连接最佳免费WiFi", text(R.id.wf_connect_main_title));
        assertSucceeded();
        assertEquals("Linkme-Mall", lib.getCurrentSSID(app));
    }

    @Test
    public void failureOpensTheFailurePageWithTypeAndReason() throws Exception {
        signIn();
        device.near("Linkme-Test", -40);
        scanFor("Linkme-Test");

        // type 0 on a hotspot without internet: the login step failed
        openLink("connect_from=2&connect_type=0&connect_ssid=Linkme-Test");
        await(() -> "连接失败".equals(text(R.id.wf_connect_sub_title)));
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(1500);
        assertFailurePage("WiFi认证登录失败");
        assertTrue(page.get().isFinishing());
        close();

        // type 2 with no other hotspot to switch to; started from the failure list, the reason goes back to it
        openLink("connect_from=1&connect_type=2");
        await(() -> "连接失败".equals(text(R.id.wf_connect_sub_title)));
        idleFor(1500);
        assertTrue(page.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(1, shadowOf(page.get()).getResultCode());
        Intent result = shadowOf(page.get()).getResultIntent();
        assertEquals(0, result.getIntExtra("fail_type", -1));
        assertEquals("连接失败，请稍后重试", result.getStringExtra("fail_reason"));
        close();

        // type 0 on a hotspot the library does not list: a toast, no attempt
        openLink("connect_from=2&connect_type=0&connect_ssid=Cafe-Guest");
        idle();
        assertTrue(page.get().isFinishing());
        assertEquals("无法连接该WiFi", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(bus.isEmpty());
    }

    @Test
    public void cancelButtonAppearsAfterItsDelayAndCancelsToTheFailurePage() throws Exception {
        // a saved configuration with a wrong key: the router never takes it, the attempt goes on
        device.near("Linkme-Free", -50).saved(app, "Linkme-Free", "not-the-key");
        scanFor("Linkme-Free");

        openLink("connect_from=2&connect_type=0&connect_ssid=Linkme-Free");
        idleFor(4900);
        assertEquals(View.INVISIBLE, cancelButton().getVisibility());
        idleFor(100);
        assertEquals(View.VISIBLE, cancelButton().getVisibility());
        close();

        openLink("connect_from=2&connect_type=1");
        idleFor(9900);
        assertEquals(View.INVISIBLE, cancelButton().getVisibility());
        idleFor(100);
        assertEquals(View.VISIBLE, cancelButton().getVisibility());
        cancelButton().performClick();
        assertTrue(page.get().isFinishing());
        assertFailurePage("");

        // the attempt was stopped: nothing more comes from it
        idleFor(3000);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(bus.isEmpty());
        assertNull(lib.getCurrentSSID(app));
    }

    private void assertSucceeded() throws Exception {
        await(() -> "连接成功".equals(text(R.id.wf_connect_sub_title)));
        idleFor(2000);
        assertTrue(page.get().isFinishing());
        assertEquals(SERVICE_PAGE, shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals(List.of(43, 62), bus);
    }

    private void assertFailurePage(String reason) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(FailResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("fail_type", -1));
        assertEquals(reason, next.getStringExtra("fail_reason"));
    }

    /** The host's link, as NotificationReceiver builds it, opened by the host stand-in. */
    private void openLink(String query) {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("paxklinkme://open?page=wifi&" + query)));
    }

    /** The host stand-in shows the link; the connect page it starts (among its own) is built from that start. */
    private void open(Intent hostIntent) {
        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class, hostIntent).setup();
        Intent start = null;
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (started.getComponent() != null
                    && WifiConnectActivity.class.getName().equals(started.getComponent().getClassName())) {
                start = started;
            }
        }
        host.pause().stop().destroy();
        assertNotNull(start);
        page = Robolectric.buildActivity(WifiConnectActivity.class, start).setup();
    }

    private void close() {
        if (page != null) {
            page.pause().stop().destroy();
            page = null;
        }
    }

    private String text(int id) {
        return ((TextView) page.get().findViewById(id)).getText().toString();
    }

    private View cancelButton() {
        return page.get().findViewById(R.id.wifi_connect_cancel_button);
    }

    private void scanFor(String ssid) throws Exception {
        lib.updateList();
        await(() -> lib.getItemBySSID(ssid) != null && lib.getItemBySSID(ssid).isSupport());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
