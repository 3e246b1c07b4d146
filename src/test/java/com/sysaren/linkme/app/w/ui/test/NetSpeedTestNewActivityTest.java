/*
 * Repeats the speed test checks against NetSpeedTestNewActivity, with the setup written inline:
 * one router is saved, every saved network is enabled, a network-state broadcast goes out, and
 * then the test waits for the library's appId and a Success probe. The page tests start the page
 * with the wifiName extra, wait for the control button as the end-of-run signal, and switch the
 * stub server's line off to make the download or the upload fail. Unlike NetSpeedTestActivityTest,
 * this class expects a go-online link with its own scheme and a single bus event, 43.
 */
package com.sysaren.linkme.app.w.ui.test;

import static com.sysaren.linkme.app.testing.Logs.tracked;
import static com.sysaren.linkme.app.testing.RealTime.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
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

import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * The other version of the speed test, started by an explicit intent (nothing in the program
 * starts it), on a shadowed device joined to a hotspot of the server replacement, which serves the
 * download and takes the upload at 8 MiB/s each way; the delay comes from the ping stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NetSpeedTestNewActivityTest {

    private static final String SSID = "Linkme-Free";
    private static final String SPEED = "\\d+\\.\\dMB/s";

    private Application app;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The line is turned on first, because the probe in setUp needs it and an earlier test may
        // have left it down.
        StubServer.start().setLineDown(false);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowRadio.of(app).near(SSID, -50).saved(app, SSID, "linkme1001");
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Every saved network is enabled; with only Linkme-Free saved, that network becomes the
        // joined one.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            wifi.enableNetwork(c.networkId, true);
        }
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
        lib.updateList();
        // The page reads the hotspot's appId for its report, so the test waits for it and for a
        // Success probe before any page opens.
        await(() -> {
            WItem item = lib.getItemBySSID(SSID);
            return item != null && item.appId != null && !item.appId.isEmpty()
                    && lib.getDetectNetInfo().netCapability == NetCapability.Success;
        });
    }

    @After
    public void tearDown() {
        // The line goes back on before the pages are destroyed, so no later test starts with it
        // down.
        StubServer.start().setLineDown(false);
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void fullRunEndsInTheVerdictOfTheDownloadAndGoesOnlineThroughItsOwnLink() throws Exception {
        NetSpeedTestNewActivity page = start();
        assertEquals(SSID, text(page, R.id.tv_test_ssid));

        awaitButton(page);
        assertTrue(text(page, R.id.tv_delay_value).matches("\\d+ms"));
        assertTrue(text(page, R.id.tv_download_value).matches(SPEED));
        assertTrue(text(page, R.id.tv_upload_value).matches(SPEED));
        assertEquals("网速超快，看视频要爽翻天", text(page, R.id.tv_test_state));
        // 8 MiB/s is about 67.1 Mbit/s, so the broadband figure falls in the sixties.
        assertTrue(text(page, R.id.tv_test_state_sub).matches("相当于6\\dM宽带"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_test_result).getVisibility());
        assertEquals("去上网", text(page, R.id.btn_bis_control));
        // The JSON that tracked returns for this prefix must name the joined SSID and its appId.
        JsonObject report = JsonParser.parseString(tracked("WIFI_SPEED_TEST_RESULT value=")).getAsJsonObject();
        assertEquals(SSID, report.get("ssid").getAsString());
        assertEquals("AP-1001", report.get("appid").getAsString());

        List<Integer> events = new ArrayList<>();
        // The subscription covers only the click, so only the events that the button posts are
        // recorded.
        Subscription bus = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .subscribe((BusEvent e) -> events.add(e.getId()));
        page.findViewById(R.id.btn_bis_control).performClick();
        bus.unsubscribe();
        Intent jump = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals("paxkwificy://open?page=service&jmpsrc=4", jump.getDataString());
        // This page posts event 43 alone, where NetSpeedTestActivityTest expects 43 followed by
        // 62.
        assertEquals(List.of(43), events);
        tracked("WIFI_SPEED_TEST_GO_INTENRENT");
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedDownloadEndsInNoInternetAndRetestRunsAgain() throws Exception {
        // With the line down from the start, the download's first request fails.
        StubServer.start().setLineDown(true);
        NetSpeedTestNewActivity page = start();
        await(() -> page.findViewById(R.id.iv_test_download_failure).getVisibility() == View.VISIBLE);
        // The upload waits for a Wi-Fi network before it connects, so turning the line on here
        // lets the upload succeed while the failed download decides the verdict.
        StubServer.start().setLineDown(false);

        awaitButton(page);
        assertEquals("此WiFi不能上网", text(page, R.id.tv_test_state));
        assertEquals("重新测速", text(page, R.id.btn_bis_control));

        page.findViewById(R.id.btn_bis_control).performClick();
        // Right after the retest click the button hides and the delay resets, before any new
        // result arrives.
        assertEquals(View.GONE, page.findViewById(R.id.btn_bis_control).getVisibility());
        assertEquals("--ms", text(page, R.id.tv_delay_value));
        awaitButton(page);
        assertTrue(text(page, R.id.tv_download_value).matches(SPEED));
        // Once the retest's download succeeds, the same button offers to go online and the page
        // stays open.
        assertEquals("去上网", text(page, R.id.btn_bis_control));
        assertFalse(page.isFinishing());
    }

    @Test
    public void failedUploadShowsTheFailureAndOffersARetest() throws Exception {
        NetSpeedTestNewActivity page = start();
        // the upload starts after the download ends and waits for a Wi-Fi network: the line is down by then
        await(() -> text(page, R.id.tv_download_value).matches(SPEED));
        // The line goes down only after the download shows a speed.
        StubServer.start().setLineDown(true);

        await(() -> page.findViewById(R.id.iv_test_upload_failure).getVisibility() == View.VISIBLE);
        assertEquals("路由器通信失败，请检查后再试", text(page, R.id.tv_test_state));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_bis_control).getVisibility());
        assertEquals("重新测速", text(page, R.id.btn_bis_control));
    }

    private NetSpeedTestNewActivity start() {
        // The page takes the network name from the wifiName extra.
        Intent intent = new Intent(app, NetSpeedTestNewActivity.class).putExtra("wifiName", SSID);
        ActivityController<NetSpeedTestNewActivity> controller =
                Robolectric.buildActivity(NetSpeedTestNewActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private static void awaitButton(NetSpeedTestNewActivity page) {
        // The control button is hidden while a run is under way, so its return marks the end of
        // the run.
        await(() -> page.findViewById(R.id.btn_bis_control).getVisibility() == View.VISIBLE);
    }

    private static String text(NetSpeedTestNewActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
