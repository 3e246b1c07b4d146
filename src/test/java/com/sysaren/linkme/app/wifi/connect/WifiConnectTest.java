/*
 * Drives WifiConnector, SmartConnectHelper and ApWaitChecker on a Robolectric device whose scan
 * results come from ShadowRadio, with StubServer started for every test, and checks what each one
 * reports back. Each connect test puts hotspots in range with near (SSID, signal level), waits in
 * scanFor until the library lists the target as supported, then connects and polls with await
 * until a Recorder holds either a joined SSID or a failed stage. Recorder turns every onEvent into
 * a "step/status" string, so a whole run's stages can be compared as one list. The ApWaitChecker
 * tests restart a wait that is still running and check that exactly one state is reported.
 */
package com.sysaren.linkme.app.wifi.connect;

import static com.sysaren.linkme.app.testing.Accounts.signIn;
import static com.sysaren.linkme.app.testing.Logs.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Connecting through WifiConnector (one hotspot) and SmartConnectHelper (the best of those in range) on a
 * shadowed device near hotspots of the server replacement's registry (ShadowRadio plays the radio); ApWaitChecker's
 * wait for the scan to list them.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {

    private Application app;
    private ILibBisWifiContract lib;
    /**
     * Scan results in these tests come only from this; near returns the same radio, so calls
     * chain.
     */
    private ShadowRadio device;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Android withholds scan results from apps without fine location, so without this grant
        // scanFor would never see a hotspot.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The same library singleton serves every test; scanFor and the assertions read its list
        // and current SSID.
        lib = ILibBisWifiContract.Factory.getSingleInstance();
        device = ShadowRadio.of(app);
    }

    @Test
    public void connectorJoinsAPortalHotspotAndSignsInToIt() throws Exception {
        // Signed in so stage 1 can get the hotspot's key; connectorReportsTheStageThatFailed shows
        // stage 1 failing when signed out.
        signIn();
        device.near("Linkme-Mall", -50);
        WItem item = scanFor("Linkme-Mall");
        Recorder rec = new Recorder();

        new WifiConnector(item, rec).connect(10 * 1000);
        // Waiting for either outcome lets a failure end the wait at once instead of running into
        // await's 20 s limit.
        await(() -> rec.connected != null || rec.failStage != null);

        assertEquals("Linkme-Mall", rec.connected);
        assertNull(rec.failStage);
        // Steps 0 to 3 each log status 0 and then 1 as they pass; a failing step logs status 2 and
        // becomes failStage, e.g. "1/2" with stage 1.
        assertEquals(List.of("start", "0/0", "0/1", "1/0", "1/1", "2/0", "2/1", "3/0", "3/1"), rec.log);
        // The library's own net check has to reach Success too, so joining alone does not pass
        // this test.
        await(() -> lib.getDetectNetInfo().netCapability == NetCapability.Success);
    }

    @Test
    public void connectorReportsTheStageThatFailed() throws Exception {
        device.near("Linkme-Free", -50).near("Linkme-Test", -60);
        WItem free = scanFor("Linkme-Free");

        // signed out: the key of a secured hotspot cannot be asked for
        Recorder noKey = new Recorder();
        new WifiConnector(free, noKey).connect(5000);
        await(() -> noKey.failStage != null);
        assertEquals(Integer.valueOf(1), noKey.failStage);
        assertTrue(noKey.log.contains("1/2"));

        // a saved configuration with a wrong key: the router never takes it
        device.saved(app, "Linkme-Free", "not-the-key");
        Recorder noLink = new Recorder();
        // The short 2 s limit keeps the run brief, because the link never comes up.
        new WifiConnector(free, noLink).connect(2000);
        await(() -> noLink.failStage != null);
        assertEquals(Integer.valueOf(2), noLink.failStage);
        assertTrue(noLink.log.contains("2/2"));

        // joined, but the hotspot has no internet
        signIn();
        Recorder offline = new Recorder();
        new WifiConnector(scanFor("Linkme-Test"), offline).connect(5000);
        await(() -> offline.failStage != null);
        assertEquals(Integer.valueOf(3), offline.failStage);
        // Stage 2 passed ("2/1") and only the internet check failed; the next line shows the
        // device stays joined after that failure.
        assertTrue(offline.log.contains("2/1") && offline.log.contains("3/2"));
        assertEquals("Linkme-Test", lib.getCurrentSSID(app));
    }

    @Test
    public void smartConnectMovesOnToTheNextHotspot() throws Exception {
        signIn();
        // Linkme-Test is stronger at -40, and the earlier test shows it has no internet, so the
        // helper must log "3/2" on it and then join Linkme-Free.
        device.near("Linkme-Test", -40).near("Linkme-Free", -60);
        scanFor("Linkme-Free");
        Recorder rec = new Recorder();

        new SmartConnectHelper(rec).connectSmart(app, false, false, 15 * 1000, -1);
        await(() -> rec.connected != null || rec.failStage != null);

        assertEquals("Linkme-Free", rec.connected);
        assertTrue(rec.log.contains("3/2"));
        assertEquals("Linkme-Free", lib.getCurrentSSID(app));
    }

    @Test
    public void smartConnectReportsTheLastStageOrTheTimeout() throws Exception {
        signIn();
        device.near("Linkme-Test", -40);
        scanFor("Linkme-Test");
        Recorder allFailed = new Recorder();
        new SmartConnectHelper(allFailed).connectSmart(app, false, false, 10 * 1000, -1);
        await(() -> allFailed.failStage != null);
        assertEquals(Integer.valueOf(3), allFailed.failStage);

        // Linkme-Free is now strongest at -30 but has a saved wrong key; with a 2 s limit the run
        // ends as stage 4 rather than with a stage failure.
        device.near("Linkme-Free", -30).saved(app, "Linkme-Free", "not-the-key");
        scanFor("Linkme-Free");
        Recorder timedOut = new Recorder();
        new SmartConnectHelper(timedOut).connectSmart(app, false, true, 2000, -1);
        await(() -> timedOut.failStage != null);
        assertEquals(Integer.valueOf(4), timedOut.failStage);
    }

    @Test
    public void apWaitStartedAgainDuringTheWholeListWaitEndsWithItsOwnState() throws Exception {
        List<Boolean> states = new ArrayList<>();
        // Every state the checker reports is added here, so a leftover result from the first start
        // would show up as a second entry.
        ApWaitChecker checker = new ApWaitChecker(app, states::add);
        checker.startCheck(false);
        // nothing in range: after six ticks on the supported list it waits on the whole list
        await(() -> logged("wait checking all wifi ap at times : 0") == 1);

        device.near("Linkme-Free", -50);
        checker.startCheck(true);
        await(() -> !states.isEmpty());
        // A single true means the first wait, started with false, reported nothing of its own
        // after the restart.
        assertEquals(List.of(true), states);
    }

    @Test
    public void apWaitStoppedAndStartedAgainEndsWithItsOwnState() throws Exception {
        device.near("Linkme-Free", -50);
        scanFor("Linkme-Free");
        List<Boolean> states = new ArrayList<>();
        ApWaitChecker checker = new ApWaitChecker(app, states::add);
        checker.startCheck(false);
        // a hit on the first tick finishes 1.2 s later
        await(() -> logged("wait checking ap at times : 0") == 1);

        checker.stop();
        checker.startCheck(true);
        await(() -> !states.isEmpty());
        assertEquals(List.of(true), states);
    }

    /**
     * Connectors need a WItem the library has listed and marked supported; this asks for a fresh
     * scan and polls until both hold.
     */
    private WItem scanFor(String ssid) throws Exception {
        lib.updateList();
        await(() -> lib.getItemBySSID(ssid) != null && lib.getItemBySSID(ssid).isSupport());
        return lib.getItemBySSID(ssid);
    }

    /**
     * The main looper is idled on every pass so posted callbacks run, and the 20 ms sleep gives
     * real-time background work time to advance; after 20 s fail throws an AssertionError.
     */
    private void await(BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 20 * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** What WifiConnector and SmartConnectHelper report. */
    static final class Recorder implements ConnectListener {
        final List<String> log = new ArrayList<>();
        String connected;
        /**
         * An Integer so that "not reported yet" (null) is distinct from stage 0; it keeps only the
         * latest failure.
         */
        Integer failStage;

        @Override
        public void onConnectStart() {
            log.add("start");
        }

        @Override
        public void onConnectFailed(int state) {
            failStage = state;
        }

        @Override
        public void onConnected(String ssid) {
            connected = ssid;
        }

        @Override
        public void onEvent(String ssid, int step, int status) {
            // Step and status joined by "/", e.g. step 2 with status 1 gives "2/1".
            log.add(step + "/" + status);
        }
    }
}
