/*
 * Runs the speed test page end to end on Robolectric. setUp turns the stub server's line on, saves
 * two routers, joins Linkme-Free and waits until the Wi-Fi library has the hotspot's appId and has
 * judged the network Success; only then do tests open the page. Each page test starts the page
 * with start and waits for the control button, which shows when a run ends. It then checks the
 * values shown, the tracked log line and what the button does. Switching the server's line off at
 * chosen moments makes the download or the upload fail. The last tests call the download and
 * upload testers and the timeout stream directly, through a callback that records the name of each
 * call.
 */
package com.sysaren.linkme.app.w.ui.test;

import static com.sysaren.linkme.app.testing.Logs.tracked;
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
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sysaren.linkme.app.network.test.NetDownloadSpeedTest;
import com.sysaren.linkme.app.network.test.NetTestCallback;
import com.sysaren.linkme.app.network.test.SpeedResult;
import com.sysaren.linkme.app.network.test.TimeoutOutputStream;
import com.sysaren.linkme.app.network.test.UploadSpeedTester;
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
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * The speed test on a shadowed device joined to a hotspot of the server replacement, which serves
 * the download file and takes the upload at 8 MiB/s each way (stubs/server-data.json), that is
 * 67.1 Mbit/s or 8.4 MB/s as the screen shows it. The delay comes from the ping stand-in
 * (stubs/bin/ping, on the tests' path), which probes this machine alone.
 */
@RunWith(RobolectricTestRunner.class)
public class NetSpeedTestActivityTest {

    private static final String SSID = "Linkme-Free";
    /**
     * Matches a speed with one decimal, such as 8.4MB/s; the exact figure varies with timing, so
     * only its form is checked.
     */
    private static final String SPEED = "\\d+\\.\\dMB/s";

    private Application app;
    private WifiManager wifi;
    private ILibBisWifiContract lib;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A failed earlier test may have left the line down; the join and the network probe below
        // both need it up.
        StubServer.start().setLineDown(false);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        lib = ILibBisWifiContract.Factory.getSingleInstance();
        // Linkme-Test is only saved here; networkChangesClearRerunOrClose joins it mid-run.
        ShadowRadio.of(app).near(SSID, -50).saved(app, SSID, "linkme1001")
                .near("Linkme-Test", -60).saved(app, "Linkme-Test", "linkme1003");
        join(SSID);
        // the tab has scanned and probed the network before the user opens the speed test
        lib.updateList();
        // Waits for the appId, which the result report carries, and for a Success probe, so the
        // page starts from a network already judged online.
        await(() -> {
            WItem item = lib.getItemBySSID(SSID);
            return item != null && item.appId != null && !item.appId.isEmpty()
                    && lib.getDetectNetInfo().netCapability == NetCapability.Success;
        });
    }

    @After
    public void tearDown() {
        // The line is turned back on before the pages are destroyed, so the next setUp does not
        // start with the line down.
        StubServer.start().setLineDown(false);
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void fullRunShowsEachValueAndTheVerdictOfTheDownloadThenGoesOnline() throws Exception {
        NetSpeedTestActivity page = start();
        assertEquals(SSID, text(page, R.id.tv_test_ssid));

        awaitButton(page);
        assertTrue(text(page, R.id.tv_delay_value).matches("\\d+ms"));
        assertTrue(text(page, R.id.tv_download_value).matches(SPEED));
        assertTrue(text(page, R.id.tv_upload_value).matches(SPEED));
        assertEquals("网速超快，看视频要爽翻天", text(page, R.id.tv_test_state));
        // The download is 8 MiB/s, that is 8 × 1048576 × 8 = 67,108,864 bit/s, or about 67.1
        // Mbit/s, so the broadband figure falls in the sixties.
        assertTrue(text(page, R.id.tv_test_state_sub).matches("相当于6\\dM宽带"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_test_result).getVisibility());
        assertEquals("去上网", text(page, R.id.btn_bis_control));

        // The text that tracked returns for this prefix is parsed as a JSON object.
        JsonObject report = JsonParser.parseString(tracked("WIFI_SPEED_TEST_RESULT value=")).getAsJsonObject();
        int speed = report.get("speed").getAsInt();
        // 8 MiB/s is 8192 KiB/s or about 8389 kB/s; the open range from 8000 to 8800 admits either
        // reading plus some spread from timing. The speed is the failure message so a miss shows
        // the number.
        assertTrue(String.valueOf(speed), speed > 8000 && speed < 8800);
        assertEquals(SSID, report.get("ssid").getAsString());
        assertEquals("02:00:00:00:10:01", report.get("bssid").getAsString());
        assertEquals("AP-1001", report.get("appid").getAsString());

        List<Integer> events = new ArrayList<>();
        // Subscribing only around the click catches just the events that the button posts; they
        // are compared in order.
        Subscription bus = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .subscribe((BusEvent e) -> events.add(e.getId()));
        page.findViewById(R.id.btn_bis_control).performClick();
        bus.unsubscribe();
        Intent jump = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, jump.getAction());
        assertEquals("paxklinkme://open?page=service&jmpsrc=4", jump.getDataString());
        assertEquals(List.of(43, 62), events);
        tracked("WIFI_SPEED_TEST_GO_INTENRENT");
        assertTrue(page.isFinishing());
    }

    @Test
    public void failedDownloadEndsInNoInternetAndRetestRunsAgain() throws Exception {
        // The line is down before the page opens, so the download fails from its first request.
        StubServer.start().setLineDown(true);
        NetSpeedTestActivity page = start();
        await(() -> page.findViewById(R.id.iv_test_download_failure).getVisibility() == View.VISIBLE);
        // the upload waits for a Wi-Fi network before it connects: the line is back by then
        StubServer.start().setLineDown(false);

        awaitButton(page);
        assertTrue(text(page, R.id.tv_upload_value).matches(SPEED));
        // The verdict follows the download alone: a failed download gives this text even though
        // the upload succeeded.
        assertEquals("此WiFi不能上网", text(page, R.id.tv_test_state));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.tv_test_state_sub).getVisibility());
        assertEquals("重新测速", text(page, R.id.btn_bis_control));

        page.findViewById(R.id.btn_bis_control).performClick();
        tracked("WIFI_SPEED_TEST_RETEST");
        // Straight after the click the button hides and the delay resets to --ms; both are checked
        // before any new value can arrive.
        assertEquals(View.GONE, page.findViewById(R.id.btn_bis_control).getVisibility());
        assertEquals("--ms", text(page, R.id.tv_delay_value));
        awaitButton(page);
        // The failure icon left by the first run is cleared by the retest.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.iv_test_download_failure).getVisibility());
        assertTrue(text(page, R.id.tv_download_value).matches(SPEED));
        assertEquals("网速超快，看视频要爽翻天", text(page, R.id.tv_test_state));
    }

    @Test
    public void failedUploadShowsTheFailureNoVerdictAndARetest() throws Exception {
        NetSpeedTestActivity page = start();
        // the download reports only as it reads, so its request was answered; the upload starts after
        // the download ends and then waits for a Wi-Fi network: the line is down before it connects
        await(() -> text(page, R.id.tv_download_value).matches(SPEED));
        StubServer.start().setLineDown(true);

        await(() -> page.findViewById(R.id.iv_test_upload_failure).getVisibility() == View.VISIBLE);
        assertTrue(text(page, R.id.tv_download_value).matches(SPEED));
        // The failed upload hides its value but keeps the download's value, and no result icon
        // appears.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.tv_upload_value).getVisibility());
        assertEquals("路由器通信失败，请检查后再试", text(page, R.id.tv_test_state));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.iv_test_result).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_bis_control).getVisibility());
        assertEquals("重新测速", text(page, R.id.btn_bis_control));
    }

    @Test
    public void networkChangesClearRerunOrClose() throws Exception {
        NetSpeedTestActivity page = start();
        // Waiting for the download spinner makes the network change below land while the run is
        // under way.
        await(() -> page.findViewById(R.id.view_download_loading).getVisibility() == View.VISIBLE);

        // a hotspot without internet mid-run: the results are cleared and the stopped run stays stopped
        join("Linkme-Test");
        await(() -> "WiFi异常断开".equals(text(page, R.id.tv_test_state)));
        // After 1500 ms the state is checked again: a run that resumed, or a late result, would
        // have replaced the cleared values by then.
        pass(1500);
        assertEquals("WiFi异常断开", text(page, R.id.tv_test_state));
        assertEquals("--ms", text(page, R.id.tv_delay_value));
        assertEquals("--KB/s", text(page, R.id.tv_download_value));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.view_upload_loading).getVisibility());
        assertFalse(page.isFinishing());

        // the same network back online: the test runs again
        join(SSID);
        awaitButton(page);
        assertEquals("网速超快，看视频要爽翻天", text(page, R.id.tv_test_state));

        // Wi-Fi off once every result is in: the page says so and closes
        wifi.setWifiEnabled(false);
        // The state change is broadcast explicitly so that the page's receiver sees Wi-Fi turned
        // off.
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        await(page::isFinishing);
        assertEquals("WiFi已断开，请重新连接WiFi", ShadowToast.getTextOfLatestToast());
        assertEquals("WiFi异常断开", text(page, R.id.tv_test_state));
    }

    @Test
    public void downloadOfAMissingFileEndsInAnError() {
        // Any failure to fetch must end in onError; the test waits for that call only.
        NetDownloadSpeedTest download = new NetDownloadSpeedTest(app);
        download.setUrl("http://cdn.example/missing.jpg");
        List<String> calls = new ArrayList<>();
        download.start(record(calls));
        await(() -> calls.contains("error"));
    }

    @Test
    public void uploadThatTimesOutStopsSoTheNextRunEnds() {
        UploadSpeedTester upload = new UploadSpeedTester(app);
        List<String> first = new ArrayList<>();
        // The first run starts and then waits for a Wi-Fi network that never comes.
        upload.start(record(first));
        await(() -> first.contains("start"));
        // the run's total time passes while its worker still waits for a Wi-Fi network
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        assertTrue(first.contains("error"));
        // Gives the first run's worker a second to wind down before the same tester starts again.
        pass(1000);

        List<String> second = new ArrayList<>();
        upload.start(record(second));
        await(() -> second.contains("finish"));
        // Even after the second run finishes, the first callback never gets onFinish: the
        // timed-out run stays ended.
        assertFalse(first.contains("finish"));
    }

    @Test
    public void secondUploadRunThatTimesOutBeforeAnyResultFails() {
        UploadSpeedTester upload = new UploadSpeedTester(app);
        List<String> calls = new ArrayList<>();
        upload.start(record(calls));
        // The first run reaches a result and is then stopped, so any state left from it must not
        // let the second run succeed.
        await(() -> calls.contains("result"));
        upload.stop();
        pass(1000);

        calls.clear();
        upload.start(record(calls));
        await(() -> calls.contains("start"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(25));
        // The second run times out with no result of its own and must report onError, not
        // onFinish.
        assertTrue(calls.contains("error"));
        assertFalse(calls.contains("finish"));
    }

    @Test
    public void uploadStreamClosedInTimeLeavesItsThreadUninterrupted() throws Exception {
        // A stream with a 60000 ms timeout is closed at once; 500 ms later the test thread must
        // not have been interrupted. Thread.interrupted also clears the flag, so it cannot leak
        // into later tests.
        new TimeoutOutputStream(new ByteArrayOutputStream(), 60000).close();
        Thread.sleep(500);
        assertFalse(Thread.interrupted());
    }

    private NetSpeedTestActivity start() {
        // The page takes the network name from the wifiName extra and shows it in tv_test_ssid.
        Intent intent = new Intent(app, NetSpeedTestActivity.class).putExtra("wifiName", SSID);
        ActivityController<NetSpeedTestActivity> controller =
                Robolectric.buildActivity(NetSpeedTestActivity.class, intent).setup();
        started.add(controller);
        return controller.get();
    }

    /** Joins a saved network in range, as the radio does, and tells whoever listens. */
    private void join(String ssid) {
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            if (c.SSID.equals("\"" + ssid + "\"")) {
                wifi.enableNetwork(c.networkId, true);
            }
        }
        // The broadcast has no extras; it only tells receivers that the network changed.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    private void awaitButton(NetSpeedTestActivity page) {
        // The control button serves as the end-of-run signal: it is hidden while a run is under
        // way, as the retest shows.
        await(() -> page.findViewById(R.id.btn_bis_control).getVisibility() == View.VISIBLE);
    }

    /** A tester's callback that writes down each call. */
    private static NetTestCallback<SpeedResult> record(List<String> calls) {
        // Each method appends its own name, so tests can check both what was called and what was
        // not.
        return new NetTestCallback<SpeedResult>() {
            @Override
            public void onStart() {
                calls.add("start");
            }

            @Override
            public void onResult(SpeedResult result) {
                calls.add("result");
            }

            @Override
            public void onError(String err) {
                calls.add("error");
            }

            @Override
            public void onFinish() {
                calls.add("finish");
            }
        };
    }

    private static String text(NetSpeedTestActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
