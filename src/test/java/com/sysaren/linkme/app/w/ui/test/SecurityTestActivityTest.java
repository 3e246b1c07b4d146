/*
 * Drives SecurityTestActivity under Robolectric against the stub server, with location permission
 * granted and Wi-Fi joined to the SSID network before each page starts. Each test opens a page
 * through start(), which records its controller so tearDown can take every page through pause,
 * stop and destroy. A test waits on view state with await, acts on the page with clicks or
 * network-state broadcasts, and lets time run with pass. It then reads the step icons' statuses
 * and the SecurityButtonType tags on the two buttons.
 */
package com.sysaren.linkme.app.w.ui.test;

import static com.sysaren.linkme.app.testing.RealTime.await;
import static com.sysaren.linkme.app.testing.RealTime.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.model.SecurityButtonType;
import com.sysaren.linkme.app.w.ui.widget.connect.ImageViewWithStatus;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The other version of the security test, started by an explicit intent (nothing in the program
 * starts it), on a shadowed device joined to a hotspot of the server replacement. Its blank
 * literals decide step 2 and the verdict, so these tests look at what does not rest on them: the
 * fixed steps, the server's answer reaching the page, the stop, the Wi-Fi loss and the buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityTestActivityTest {

    private static final String SSID = "Linkme-Free";
    /**
     * Status codes compared with ImageViewWithStatus.getStatus; the assertions expect a step that
     * was never reached to report 0.
     */
    private static final int DOING = 1;
    private static final int SUCCESS = 2;
    private static final int FAILED = 3;

    private Application app;
    /**
     * Controllers from start(), in the order the pages were opened; tearDown ends each one so no
     * page keeps running into the next test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        // The stub server must be up before any page starts, because step two sends a request
        // whose answer the first test expects to be logged as code 200, message Y.
        StubServer.start();
        // the scan animation runs for ever: frames move the clock only as the test does
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowRadio.of(app).near(SSID, -50).saved(app, SSID, "linkme1001");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Enabling every saved configuration joins the device to the SSID network set up just
        // above; joiningAnotherNetworkEndsTheCheck depends on this being the current network
        // before it switches away.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            wifi.enableNetwork(c.networkId, true);
        }
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = 0x350200c0; // 192.0.2.53 (a documentation address): read as a literal, never called
        // Installed on the shadow WifiManager, so getDhcpInfo on the page returns this object,
        // with only dns1 set and every other field left at 0.
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void checkRunsItsStepsToAVerdictWithTheServersAnswer() throws Exception {
        SecurityTestActivity page = start();

        // The verdict icon becoming visible and the left button turning into retry together mark
        // the end of the run; waiting on both keeps the step statuses from being read while the
        // last step is still settling.
        await(() -> page.findViewById(R.id.iv_security_test_state).getVisibility() == View.VISIBLE
                && page.findViewById(R.id.btn_left).getTag() == SecurityButtonType.BTN_TEST_RETRY);
        assertEquals(SUCCESS, icon(page, R.id.tv_11).getStatus());
        assertEquals(SUCCESS, icon(page, R.id.tv_33).getStatus());
        assertEquals(SUCCESS, icon(page, R.id.tv_44).getStatus());
        // The logged line shows the stub server's answer reached the page, whatever verdict the
        // page draws from it.
        assertTrue(logged("doSecurityTest code=200, msg=Y"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.tv_speed_now).getVisibility());
        assertEquals(SecurityButtonType.BTN_TEST_SURF_INTERNET, page.findViewById(R.id.btn_right).getTag());
        assertEquals("去上网", ((TextView) page.findViewById(R.id.btn_right)).getText().toString());
    }

    @Test
    public void stopHaltsTheStepsAndSurfInternetOpensTheServicePage() throws Exception {
        SecurityTestActivity page = start();
        await(() -> icon(page, R.id.tv_11).getStatus() == DOING);

        // While a check runs, the left button acts as stop; its tag changing to BTN_TEST_RETRY
        // confirms the switch.
        page.findViewById(R.id.btn_left).performClick();
        assertEquals(SecurityButtonType.BTN_TEST_RETRY, page.findViewById(R.id.btn_left).getTag());
        // After 2500 ms a running check would have moved on. Step one staying DOING and step two
        // staying 0 therefore show the steps halted, and the verdict icon stays GONE because no
        // verdict was reached.
        pass(2500);
        assertEquals(DOING, icon(page, R.id.tv_11).getStatus());
        assertEquals(0, icon(page, R.id.tv_22).getStatus());
        assertEquals(View.GONE, page.findViewById(R.id.iv_security_test_state).getVisibility());

        // In the stopped state the right button leads out: a VIEW intent for the app's service
        // page, after which the activity finishes.
        page.findViewById(R.id.btn_right).performClick();
        Intent jump = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals("paxklinkme://open?page=service", jump.getDataString());
        assertTrue(page.isFinishing());
    }

    @Test
    public void stopWhileTheServerAnswersKeepsTheStepsHalted() throws Exception {
        SecurityTestActivity page = start();
        // step 2 sends its request as its progress jumps to 50; the answer comes back through the looper
        await(() -> "50".equals(((TextView) page.findViewById(R.id.tv_speed_now)).getText().toString()));

        // Stop lands after step two's request is out but before its answer is handled. Step two
        // stays DOING, step three never starts and the button keeps its retry tag, so the late
        // answer must not resume the run.
        page.findViewById(R.id.btn_left).performClick();
        pass(2500);
        assertEquals(DOING, icon(page, R.id.tv_22).getStatus());
        assertEquals(0, icon(page, R.id.tv_33).getStatus());
        assertEquals(SecurityButtonType.BTN_TEST_RETRY, page.findViewById(R.id.btn_left).getTag());
    }

    @Test
    public void wifiLostEndsTheCheckInFailureWithFeedbackAndReconnect() throws Exception {
        SecurityTestActivity page = start();
        await(() -> icon(page, R.id.tv_11).getStatus() == DOING);

        // A DISCONNECTED Wi-Fi NetworkInfo, sent as the system network-state broadcast, which the
        // page hears as the loss of Wi-Fi.
        NetworkInfo lost = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, lost));
        pass(2500);
        // Step one is marked FAILED where it stood and later steps stay 0. The fail drawable and
        // the feedback and reconnect buttons replace the normal end of the run.
        assertEquals(FAILED, icon(page, R.id.tv_11).getStatus());
        assertEquals(0, icon(page, R.id.tv_22).getStatus());
        ImageView state = page.findViewById(R.id.iv_security_test_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        assertEquals(R.drawable.ic_security_test_fail, shadowOf(state.getDrawable()).getCreatedFromResId());
        assertEquals(SecurityButtonType.BTN_TEST_FEEDBACK, page.findViewById(R.id.btn_left).getTag());
        assertEquals(SecurityButtonType.BTN_TEST_RECONNECT, page.findViewById(R.id.btn_right).getTag());

        // Feedback opens FeedBackActivity with type sec and the current WifiInfo, whose SSID
        // Android reports in quotes, and leaves the check page open; reconnect then finishes it.
        page.findViewById(R.id.btn_left).performClick();
        Intent feedback = shadowOf(page).getNextStartedActivity();
        assertEquals(FeedBackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("sec", feedback.getStringExtra("type"));
        assertEquals("\"" + SSID + "\"", ((WifiInfo) feedback.getParcelableExtra("paScanResult")).getSSID());
        assertFalse(page.isFinishing());

        page.findViewById(R.id.btn_right).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void wifiLostWhileTheServerAnswersKeepsTheFailure() throws Exception {
        SecurityTestActivity page = start();
        await(() -> "50".equals(((TextView) page.findViewById(R.id.tv_speed_now)).getText().toString()));

        // The loss arrives while step two's answer is pending; step three staying 0 and the
        // feedback button still showing mean the later answer did not override the failure.
        app.sendBroadcast(networkState(NetworkInfo.State.DISCONNECTED));
        pass(2500);
        assertEquals(0, icon(page, R.id.tv_33).getStatus());
        assertEquals(SecurityButtonType.BTN_TEST_FEEDBACK, page.findViewById(R.id.btn_left).getTag());
    }

    @Test
    public void joiningAnotherNetworkEndsTheCheck() throws Exception {
        SecurityTestActivity page = start();
        await(() -> icon(page, R.id.tv_11).getStatus() == DOING);

        // A second network is saved and only that one is enabled, so the device moves from SSID to
        // Linkme-Test before the CONNECTED broadcast is sent.
        ShadowRadio.of(app).near("Linkme-Test", -60).saved(app, "Linkme-Test", "linkme1003");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            // Configured SSIDs are stored in quotes, hence the quotes in the comparison.
            if (c.SSID.equals("\"Linkme-Test\"")) {
                wifi.enableNetwork(c.networkId, true);
            }
        }
        app.sendBroadcast(networkState(NetworkInfo.State.CONNECTED));
        pass(2500);
        // Joining another network is handled apart from a loss: step one stays DOING rather than
        // FAILED, step two stays 0, the status text asks for a re-check and the verdict icon is
        // shown.
        assertEquals(DOING, icon(page, R.id.tv_11).getStatus());
        assertEquals(0, icon(page, R.id.tv_22).getStatus());
        assertEquals("您的网络可能存在连接异常，请重新检测",
                ((TextView) page.findViewById(R.id.tv_current_status)).getText().toString());
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_security_test_state).getVisibility());
    }

    /**
     * Builds the same broadcast as the inline one in the Wi-Fi-lost test, taking the DetailedState
     * by name from the State; this works for DISCONNECTED and CONNECTED, which exist in both
     * enums.
     */
    private static Intent networkState(NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    /**
     * setup takes the page through create, start and resume on an explicit intent, and the
     * controller is kept so tearDown can end the page.
     */
    private SecurityTestActivity start() {
        ActivityController<SecurityTestActivity> controller = Robolectric.buildActivity(
                SecurityTestActivity.class, new Intent(app, SecurityTestActivity.class)).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * The generic findViewById return lets this give the step icon typed for getStatus; an id that
     * names some other view type fails here with ClassCastException.
     */
    private static ImageViewWithStatus icon(SecurityTestActivity page, int id) {
        return page.findViewById(id);
    }

    /**
     * Looks for an exact match of the message across every ShadowLog entry, ignoring tag and
     * level.
     */
    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }
}
