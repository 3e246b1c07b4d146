/*
 * Drives the one-tap connect page (WifiConnActivity) and the authenticate page (WifiAuthActivity)
 * end to end against the server replacement, plus their shared ConnectLoadingView on its own.
 * setUp starts the server, pauses the choreographer, grants location and collects every bus event
 * id. A test places hotspots with ShadowRadio, optionally joins one, and waits for a scan to list
 * it as supported. It then builds a page with open(), runs the main looper through await() until
 * the page finishes, and checks the tip text, step icons, next started activity and collected bus
 * ids. close() ends the page's life and must run before checks that depend on destruction, such as
 * CmsConfig being re-enabled.
 */
package com.sysaren.linkme.app.w.ui.connect;

import static com.sysaren.linkme.app.testing.Accounts.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.widget.connect.ConnectLoadingView;
import com.sysaren.linkme.app.wifi.connect.CmsConfig;
import com.sysaren.linkme.app.wifi.connect.WifiBridge;
import com.sysaren.linkme.app.wifi.ui.wlist.WiFiListActivity;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import rx.Subscription;

/**
 * The one-tap connect page (types 1 and 2) and the authenticate page (type 0), each started with the intent
 * the Wi-Fi tab builds (MainFragment.startConnectActivity), on a device near hotspots of the server
 * replacement (ShadowRadio plays the radio).
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectPagesTest {

    /**
     * The deep link a page opens after success; assertSucceeded compares the next started intent's
     * data with it.
     */
    private static final String SERVICE_LINK = "paxklinkme://open?page=service&jmpsrc=2";

    private Application app;
    private ILibBisWifiContract lib;
    private ShadowRadio radio;
    /**
     * Cleared by open(), so each assertion sees only the events sent since that page started.
     */
    private final List<Integer> busEvents = new ArrayList<>();
    private Subscription bus;
    /**
     * Null whenever no page is alive; tearDown closes a page a test left open.
     */
    private ActivityController<? extends Activity> page;

    @Before
    public void setUp() {
        StubServer.start();
        // the clock moves only as the test runs the main looper, not with each animation frame
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lib = ILibBisWifiContract.Factory.getSingleInstance();
        radio = ShadowRadio.of(app);
        bus = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .subscribe(e -> busEvents.add(e.getId()));
    }

    @After
    public void tearDown() {
        if (bus != null) {
            bus.unsubscribe();
        }
        if (page != null) {
            close();
        }
        // Undoes the pause set in setUp.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void oneTapConnectJoinsAHotspotThenOpensTheServicePage() throws Exception {
        // The hotspot is in range but not joined, so the page itself has to join it.
        signedInNear("Linkme-Free", false);

        Activity activity = open(1);
        // The CMS setting is off while the page is open and back on only after close(), as checked
        // at the end.
        assertFalse(CmsConfig.getEnabled());
        // the host's transition, named by number in the page, is one of this program's anims
        assertEquals("anim", app.getResources().getResourceTypeName(
                shadowOf(activity).getPendingTransitionEnterAnimationResourceId()));
        await(activity::isFinishing);

        assertEquals("Linkme-Free", lib.getCurrentSSID(app));
        // A connect success marks all four steps with the ok icon, including the router step that
        // authentication lacks.
        assertSucceeded(activity, "连接成功", R.id.iv_safe, R.id.iv_certificate, R.id.iv_router, R.id.iv_id);
        close();
        assertTrue(CmsConfig.getEnabled());
    }

    @Test
    public void oneTapConnectFailureOpensTheWifiListWithTheReason() throws Exception {
        // Linkme-Test is listed as supported, so the attempt goes ahead, but it ends in failure.
        signedInNear("Linkme-Test", false);

        Activity activity = open(1);
        await(activity::isFinishing);

        // joined, but the hotspot gives no internet: the last step fails
        assertFailed(activity, "连接失败", R.string.wifi_connect_error_login);
        assertIcon(activity, R.id.iv_id, R.drawable.icon_error);
    }

    @Test
    public void switchLeavesTheCurrentHotspotForAnother() throws Exception {
        signIn();
        // Both hotspots are in range, with the current one the stronger; type 2 must still move to
        // the other.
        radio.near("Linkme-Test", -40).near("Linkme-Free", -60);
        join("Linkme-Test");
        scanFor("Linkme-Free");

        Activity activity = open(2);
        await(activity::isFinishing);

        assertEquals("Linkme-Free", lib.getCurrentSSID(app));
        assertSucceeded(activity, "连接成功", R.id.iv_safe, R.id.iv_certificate, R.id.iv_router, R.id.iv_id);
    }

    @Test
    public void switchWithNoOtherHotspotFails() throws Exception {
        signIn();
        radio.near("Linkme-Test", -40);
        join("Linkme-Test");
        // Only the joined hotspot is in range, so switching has no target and the device stays
        // where it is.
        scanFor("Linkme-Test");

        Activity activity = open(2);
        await(activity::isFinishing);

        assertFailed(activity, "连接失败", R.string.wifi_connect_error_default);
        assertEquals("Linkme-Test", lib.getCurrentSSID(app));
    }

    @Test
    public void authenticateSignsInToThePortalOfTheCurrentHotspot() throws Exception {
        // a portal hotspot no other test signs in to (the server replacement keeps portal logins)
        signedInNear("Linkme-Station", true);
        // Detection must report a portal before the page opens; otherwise the page would not be on
        // a portal hotspot.
        lib.refreshDetectNet(true);
        await(() -> lib.getDetectNetInfo().netCapability == NetCapability.Portal);

        Activity activity = open(0);
        assertTrue(activity instanceof WifiAuthActivity);
        await(activity::isFinishing);

        assertSucceeded(activity, "认证成功", R.id.iv_safe, R.id.iv_certificate, R.id.iv_id);
        // A fresh detection after the page closes shows the portal login took effect on the
        // network.
        lib.refreshDetectNet(true);
        await(() -> lib.getDetectNetInfo().netCapability == NetCapability.Success);
    }

    @Test
    public void authenticateFailureOpensTheWifiListWithTheReason() throws Exception {
        signedInNear("Linkme-Test", true);

        Activity activity = open(0);
        await(activity::isFinishing);

        assertFailed(activity, "认证失败", R.string.wifi_connect_error_login);
        assertIcon(activity, R.id.iv_id, R.drawable.icon_error);
    }

    @Test
    public void authenticateFromTheFailureListClosesBackToItOnFailure() throws Exception {
        signedInNear("Linkme-Test", true);

        // from = 1 marks a start from the failure list, so on failure the page finishes without
        // starting the list again.
        Activity activity = open(0, 1);
        await(activity::isFinishing);

        assertEquals("认证失败", ((TextView) activity.findViewById(R.id.tv_connect_wifi_tip)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void authenticateWithNoKnownHotspotToastsAndCloses() {
        signIn();

        // the phone left the hotspot: the tab hands over no SSID the library knows
        Activity activity = open(0);

        // No await: the page gives up within setup, because WifiBridge reported no known current
        // SSID.
        assertTrue(activity.isFinishing());
        assertEquals(app.getString(R.string.wifi_connect_error_link), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void wifiTurnedOffClosesEitherPage() throws Exception {
        signedInNear("Linkme-Free", true);

        // Type 1 then type 0. Each round ends by turning Wi-Fi back on and rejoining, so the next
        // page again starts on the joined hotspot.
        for (int type : new int[] {1, 0}) {
            Activity activity = open(type);
            lib.setWifiEnabled(app, false);
            // short steps: the radio-off report comes long before the loading cycle (about 2 s) ends with a result
            await(activity::isFinishing, 5);
            // A page closed by the radio going off opens neither the service page nor the Wi-Fi
            // list.
            assertNull(shadowOf(activity).getNextStartedActivity());
            close();
            lib.setWifiEnabled(app, true);
            join("Linkme-Free");
        }
    }

    @Test
    public void backKeyOnlyToastsWhileTheTitleBackClosesThePage() throws Exception {
        signedInNear("Linkme-Free", true);

        for (int type : new int[] {1, 0}) {
            Activity activity = open(type);
            assertFalse(CmsConfig.getEnabled());
            // Back only shows a tip; the page stays open until the title's back button is clicked.
            activity.onBackPressed();
            assertFalse(activity.isFinishing());
            assertEquals(app.getString(R.string.wifi_connect_back_press_tip), ShadowToast.getTextOfLatestToast());

            activity.findViewById(R.id.btn_title_back).performClick();
            assertTrue(activity.isFinishing());
            close();
            assertTrue(CmsConfig.getEnabled());
        }
    }

    @Test
    public void loadingViewStartedAgainAfterAStopPulsesItsMask() {
        // Start, stop and start again; the checks below show the second start still runs the full
        // animation.
        ConnectLoadingView view = loadingView();
        View mask = view.findViewById(R.id.iv_wave_mask);
        view.start();
        view.stop();
        view.start();

        // the progress step's end grows the mask to 1.3 and back in every run
        float widest = 1;
        // 2500 ms in 20 ms steps covers at least one pulse. The peak is 1.3, so a maximum above
        // 1.2 shows the pulse ran without needing the exact frame at its top.
        for (int ms = 0; ms < 2500; ms += 20) {
            play(20);
            widest = Math.max(widest, mask.getScaleX());
        }
        assertTrue(widest > 1.2f);
    }

    @Test
    public void loadingViewStoppedInThePauseBetweenCyclesStaysStill() throws Exception {
        ConnectLoadingView view = loadingView();
        View ring = view.findViewById(R.id.iv_inner);
        View arcs = view.findViewById(R.id.ll_wifi_view);
        ImageView arc = view.findViewById(R.id.iv_wifi_1);
        view.start();
        // a cycle ends with the rings turned twice and the arcs unfolded black again; a pause follows
        await(() -> ring.getRotation() == 720 && arcs.getScaleX() == 1
                && shadowOf(arc.getDrawable()).getCreatedFromResId() == R.drawable.wifi_black_1, 20);

        view.stop();
        // A full second after stop, the rotation has not moved from 720, so no further cycle
        // began.
        play(1000);
        assertEquals(720, ring.getRotation(), 0);
    }

    @Test
    public void loadingViewStartedAgainAfterAResultHidesIt() throws Exception {
        ConnectLoadingView view = loadingView();
        View result = view.findViewById(R.id.iv_result);
        view.start();
        // showFailure(null) still shows the result image once its animation has run.
        view.showFailure(null);
        await(() -> result.getVisibility() == View.VISIBLE, 20);

        // A new start must hide the previous result at once and show the arcs again.
        view.start();
        assertEquals(View.INVISIBLE, result.getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.ll_wifi_view).getVisibility());
    }

    /** Lets the clock run on in steps short enough for each animation frame to come. */
    private static void play(long ms) {
        // 20 ms per step, so play(1000) idles the looper 50 times and each frame callback gets its
        // turn.
        for (long t = 0; t < ms; t += 20) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** The pages' loading view on a page of its own, driven by the test alone. */
    private static ConnectLoadingView loadingView() {
        // A bare Activity with no behaviour of its own, so only the test drives the view.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ConnectLoadingView view = new ConnectLoadingView(host);
        host.setContentView(view);
        return view;
    }

    /** Starts the page as the tab does: type 0 authenticates, others connect; the current SSID goes along. */
    private Activity open(int connectType) {
        return open(connectType, 0);
    }

    /** From 1: as the failure list would start it. */
    private Activity open(int connectType, int from) {
        Class<? extends Activity> target = connectType == 0 ? WifiAuthActivity.class : WifiConnActivity.class;
        Intent intent = new Intent(app, target);
        intent.putExtra("connect_from", from);
        intent.putExtra("connect_type", connectType);
        // May be null when the device is on no known hotspot; the authenticate page then toasts
        // and finishes.
        intent.putExtra("connect_ssid", WifiBridge.getCurrentSsid(app));
        busEvents.clear();
        // setup() takes the page through create, start and resume, so its work begins before open
        // returns.
        page = Robolectric.buildActivity(target, intent).setup();
        return page.get();
    }

    /** Ends the page's life as the system does after it finished. */
    private void close() {
        // Nulling page stops tearDown from destroying the same controller a second time.
        page.pause().stop().destroy();
        page = null;
    }

    private void assertSucceeded(Activity activity, String tip, int... icons) {
        assertEquals(tip, ((TextView) activity.findViewById(R.id.tv_connect_wifi_tip)).getText().toString());
        for (int icon : icons) {
            assertIcon(activity, icon, R.drawable.icon_ok);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals(SERVICE_LINK, next.getDataString());
        // The exact list and order of bus ids: these three, and nothing else since open cleared
        // the list.
        assertEquals(Arrays.asList(74, 43, 62), busEvents);
    }

    private void assertFailed(Activity activity, String tip, int reason) {
        assertEquals(tip, ((TextView) activity.findViewById(R.id.tv_connect_wifi_tip)).getText().toString());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WiFiListActivity.class.getName(), next.getComponent().getClassName());
        // Defaults to 0 when the extra is absent, so a missing extra fails the check for 2.
        assertEquals(2, next.getIntExtra("go_wifif_list_type", 0));
        assertEquals(app.getString(reason), next.getStringExtra("fail_reason"));
        // A failure sends no bus event at all.
        assertTrue(busEvents.isEmpty());
    }

    private static void assertIcon(Activity activity, int view, int drawable) {
        ImageView icon = activity.findViewById(view);
        // Compares the drawable's source resource id, since drawable instances cannot be compared
        // by value.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** Signs in near that router, joined to it or not, and waits until the library lists it as supported. */
    private void signedInNear(String ssid, boolean joined) throws Exception {
        signIn();
        radio.near(ssid, -50);
        if (joined) {
            join(ssid);
        }
        scanFor(ssid);
    }

    /** Joins that router as the phone had before the tab was tapped. */
    private void join(String ssid) {
        // The router's entry from ShadowRadio gives its security type and password.
        JsonObject router = ShadowRadio.routers().get(ssid);
        WifiConfiguration c = new WifiConfiguration();
        // WifiConfiguration wants the SSID and key in double quotes.
        c.SSID = "\"" + ssid + "\"";
        // Security 0 means an open router, so no key is set.
        if (router.get("security").getAsInt() != 0) {
            c.preSharedKey = "\"" + router.get("password").getAsString() + "\"";
        }
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns the new network id; enableNetwork with true connects to it and
        // disables the others.
        wm.enableNetwork(wm.addNetwork(c), true);
        assertEquals(ssid, WifiBridge.getCurrentSsid(app));
    }

    private void scanFor(String ssid) throws Exception {
        lib.updateList();
        // Waits for the scan both to list the SSID and to mark it supported, since the pages act
        // only on supported hotspots.
        await(() -> lib.getItemBySSID(ssid) != null && lib.getItemBySSID(ssid).isSupport());
    }

    /** Runs the main looper (the pages' animations) while the library works on its own threads. */
    private static void await(BooleanSupplier done) throws Exception {
        await(done, 50);
    }

    private static void await(BooleanSupplier done, long stepMs) throws Exception {
        // A 30 s wall-clock limit. Each round advances the looper by stepMs of virtual time and
        // sleeps 10 ms of real time so the library's threads can progress.
        long end = System.currentTimeMillis() + 30 * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper(stepMs, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }
}
