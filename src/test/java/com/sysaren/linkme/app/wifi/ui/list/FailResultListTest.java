/*
 * Opens FailResultActivity through FailPage on a device whose hotspots are placed by ShadowRadio,
 * with StubServer answering, and checks the Wi-Fi list and what tapping it does. Each test places
 * hotspots in range, opens the page with a fail type, and waits in real time (RealTime.await and
 * pass) until the adapter has its rows. It then taps rows, group titles or the status action and
 * checks the dialog texts, the page header, bus event ids, started activities and counted log
 * lines. setUp turns off carrier support in the shared library, so ChinaNet-Linkme is grouped with
 * the other plain hotspots.
 */
package com.sysaren.linkme.app.wifi.ui.list;

import static com.sysaren.linkme.app.testing.Accounts.signIn;
import static com.sysaren.linkme.app.testing.Logs.logged;
import static com.sysaren.linkme.app.testing.RealTime.await;
import static com.sysaren.linkme.app.testing.RealTime.pass;
import static com.sysaren.linkme.app.wifi.ui.list.FailPage.dialogTexts;
import static com.sysaren.linkme.app.wifi.ui.list.FailPage.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.lib.biswebview.ActionItemActivity;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import rx.Subscription;

/**
 * The connect-failure page's Wi-Fi list on a shadowed device near the server replacement's
 * hotspots: the groups and their rows' connects (F4), the luck group's header (F5), the status
 * under the list and its action (F6), the portal login page after a connect (F7).
 */
@RunWith(RobolectricTestRunner.class)
public class FailResultListTest {

    private Application app;
    private ShadowRadio radio;
    /**
     * The shared library singleton; its current SSID shows which hotspot a connect joined.
     */
    private ILibBisWifiContract lib;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        radio = ShadowRadio.of(app);
        lib = ILibBisWifiContract.Factory.getSingleInstance();
        // the carrier's hotspot counts as a plain one, as with the CMS switch for carriers' hotspots off
        lib.setSupportTelecom3A(false);
    }

    @Test
    public void theListGroupsTheHotspotsInRange() {
        radio.near("Linkme-Free", -40).near("Linkme-Test", -50).near("ChinaNet-Linkme", -60);

        FailPage page = FailPage.open(app, 1, null);
        // Six rows: three group titles plus one hotspot under each.
        await(() -> page.adapter().getCount() == 6);

        assertEquals(List.of("[优联通免费WiFi]", "Linkme-Free", "[手气WiFi]", "Linkme-Test", "[其它WiFi]",
                "ChinaNet-Linkme"), page.rows());
        // With hotspots listed, the status view under the list stays hidden.
        assertFalse(page.shown(R.id.wifi_stage_view));
    }

    @Test
    public void aFreeHotspotConnectsWhenSignedInAndOpensTheServicePage() {
        signIn();
        radio.near("Linkme-Free", -40);
        List<Integer> bus = new ArrayList<>();
        // Collects every bus event id posted while the connect runs; it is unsubscribed once id 62
        // has arrived, so later events cannot change the list being checked.
        Subscription events = ILibBisBusContract.Factory.getSingleInstance().toObservable()
                .subscribe((BusEvent e) -> bus.add(e.getId()));
        FailPage page = FailPage.open(app, 0, "连接超时，请重试");
        // Two rows: the free group's title and its one hotspot.
        await(() -> page.adapter().getCount() == 2);

        page.tapRow("Linkme-Free");

        assertTrue(dialogTexts().containsAll(List.of("WiFi连接中", "取消连接")));
        await(() -> bus.contains(62));
        events.unsubscribe();
        // Only the last two ids are checked, and they must be 43 followed by 62.
        assertEquals(List.of(43, 62), bus.subList(bus.size() - 2, bus.size()));
        // The page itself starts the service page after joining, and it stays open (not
        // finishing).
        Intent service = shadowOf(page.activity).getNextStartedActivity();
        assertEquals("paxklinkme://open?page=service&jmpsrc=2", service.getDataString());
        assertEquals("Linkme-Free", lib.getCurrentSSID(app));
        assertFalse(page.activity.isFinishing());
    }

    @Test
    public void aCancelledConnectReloadsTheHeader() {
        signIn();
        radio.near("Linkme-Free", -40);
        FailPage page = FailPage.open(app, 1, null);
        await(() -> page.adapter().getCount() == 2);
        assertEquals("附近没有可用WiFi", page.text(R.id.tv_fail_state).getText().toString());

        page.tapRow("Linkme-Free");
        tapInDialog("取消连接");

        // Cancelling swaps the fail type 1 header for the connect-failed one, with no reason
        // shown.
        assertEquals("连接失败", page.text(R.id.tv_fail_state).getText().toString());
        assertFalse(page.shown(R.id.tv_fail_reason));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aFreeHotspotSignedOutTellsOfDataAndHoldsTheList() {
        radio.near("Linkme-Free", -40);
        FailPage page = FailPage.open(app, 0, "");
        await(() -> page.adapter().getCount() == 2);

        page.tapRow("Linkme-Free");

        assertEquals(List.of("连接WiFi需要消耗极少量的流量，请检查网络后重试", "知道了"), dialogTexts());
        assertEquals(1, logged("WIFI_CLICK_GUEST_GUIDE_OPEN_DATA"));
        // held: a hotspot that comes in range is not listed
        radio.near("Linkme-Test", -30);
        lib.updateList();
        // Real time passes so a list update caused by the rescan would have had time to reach the
        // adapter.
        pass(1000);
        assertEquals(List.of("[优联通免费WiFi]", "Linkme-Free"), page.rows());
    }

    @Test
    public void aLuckRowTriesItsLuckAndAFailureReloadsTheHeader() {
        radio.near("Linkme-Test", -40);
        FailPage page = FailPage.open(app, 2, null);
        await(() -> page.adapter().getCount() == 2);
        // Fail type 2 with a luck hotspot in range shows the tip dialog first; it must be closed
        // before the row can be tapped.
        tapInDialog("知道了"); // the luck tip the first luck rows bring

        page.tapRow("Linkme-Test");

        assertTrue(dialogTexts().containsAll(List.of("手气WiFi连接中", "取消解锁")));
        assertEquals(1, logged("WIFI_CONNECT_LUCK_WIFI"));
        // the luck hotspot gives no internet: the header tells of the failure
        await(() -> "连接失败".contentEquals(page.text(R.id.tv_fail_state).getText()));
        assertTrue(page.shown(R.id.tv_fail_reason));
    }

    @Test
    public void anOpenHotspotConnectsAndItsPortalLoginPageIsOpened() {
        radio.near("ChinaNet-Linkme", -40);
        FailPage page = FailPage.open(app, 0, "");
        await(() -> page.adapter().getCount() == 2);

        page.tapRow("ChinaNet-Linkme");

        assertTrue(dialogTexts().containsAll(List.of("WiFi连接中", "取消连接")));
        // joined, the hotspot answers with its portal: its login page is handed to the web page
        Intent web = awaitStarted(page);
        assertEquals(ActionItemActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("param_url").startsWith("http://1.1.1.1?time="));
        assertEquals("ChinaNet-Linkme", lib.getCurrentSSID(app));
        // at most once per connect
        pass(3000);
        // awaitStarted already took the first intent, so null here means no second one was started
        // in 3 s.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test
    public void aSecuredHotspotAsksForItsPasswordFirst() {
        // Built by hand and set as the only scan result; the WPA2-PSK capability makes it a
        // secured hotspot, which is why a password is asked for.
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe-Guest";
        cafe.BSSID = "02:00:00:00:20:01";
        cafe.capabilities = "[WPA2-PSK-CCMP][ESS]";
        cafe.level = -45;
        cafe.frequency = 2437;
        radio.setScanResults(List.of(cafe));
        FailPage page = FailPage.open(app, 0, "");
        await(() -> page.adapter().getCount() == 2);

        page.tapRow("Cafe-Guest");

        assertTrue(dialogTexts().contains("请输入密码"));
        EditText password = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.edit_password);
        password.setText("cafe12345");
        tapInDialog("连接");
        assertTrue(dialogTexts().containsAll(List.of("WiFi连接中", "取消连接")));
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Tapping 连接 saved a configuration for the hotspot; WifiConfiguration keeps SSIDs wrapped
        // in double quotes.
        assertTrue(wm.getConfiguredNetworks().stream().anyMatch(c -> "\"Cafe-Guest\"".equals(c.SSID)));
        // The row is bound again on each call, so its progress bar shows the adapter's current
        // connecting state.
        assertEquals(View.VISIBLE, page.row("Cafe-Guest").findViewById(R.id.pb_item_connecting).getVisibility());

        // cancelled, the row stops connecting
        tapInDialog("取消连接");
        pass(1500);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.GONE, page.row("Cafe-Guest").findViewById(R.id.pb_item_connecting).getVisibility());
    }

    @Test
    public void theLuckGroupExplainsItselfAndTriesEveryLuckHotspot() {
        radio.near("Linkme-Test", -40);
        FailPage page = FailPage.open(app, 1, null);
        await(() -> page.adapter().getCount() == 2);

        // the first luck rows bring the tip, once
        assertEquals("手气WiFi", dialogTexts().get(0));
        // The count in the log line matches the one luck hotspot in range.
        assertEquals(1, logged("WIFI_SHOW_FAST_CONNECT_LUCK_WIFI total=1"));
        tapInDialog("知道了");
        // A second page opened with the same luck hotspot does not bring the tip back, so it is
        // shown once.
        FailPage.open(app, 1, null);
        pass(2000);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The question-mark image on the group title opens the same tip again.
        page.luckTitle().findViewById(R.id.img_what_luck_wifi).performClick();
        assertEquals("手气WiFi", dialogTexts().get(0));
        tapInDialog("知道了");

        // The group title's own action tries the luck hotspots together, with one cancel button
        // for all of them.
        page.luckTitle().findViewById(R.id.tv_luck_wifi).performClick();
        assertTrue(dialogTexts().containsAll(List.of("一键拼手气中", "取消解锁")));
        tapInDialog("取消解锁");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("连接失败", page.text(R.id.tv_fail_state).getText().toString());
    }

    @Test
    public void withWifiOffTheActionTurnsItOnOrOpensTheSettings() {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi is off before the page opens, so the status offers to turn it on instead of
        // listing hotspots.
        wm.setWifiEnabled(false);
        radio.near("Linkme-Free", -40);
        FailPage page = FailPage.open(app, 1, null);
        await(() -> "开启WiFi".contentEquals(page.text(R.id.tv_try_scan).getText()));
        assertEquals("WiFi已关闭", page.text(R.id.tv_list_status_tip).getText().toString());

        // the radio refuses: 20 s later the settings are offered
        radio.setWifiModifiable(false);
        page.text(R.id.tv_try_scan).performClick();
        assertEquals("正在开启WiFi…", page.text(R.id.tv_list_status_tip).getText().toString());
        pass(100);
        // Moves the main looper's clock 20 s ahead so the delayed check for a radio that never
        // turned on runs without waiting that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("WiFi已关闭", page.text(R.id.tv_list_status_tip).getText().toString());
        assertTrue(dialogTexts().containsAll(List.of("去开启", "取消")));
        tapInDialog("去开启");
        // no settings page on this device: the toast says where to go
        assertEquals("请到系统设置中开启WiFi", ShadowToast.getTextOfLatestToast());
        // Only the settings offer is dismissed; the page keeps Wi-Fi off until the action is
        // tapped again.
        tapInDialog("取消");

        // the radio obeys: the list comes
        radio.setWifiModifiable(true);
        page.text(R.id.tv_try_scan).performClick();
        await(() -> page.adapter().getCount() == 2);
        assertFalse(page.shown(R.id.wifi_stage_view));
        // Both taps on the action are counted, the refused one and the obeyed one.
        assertEquals(2, logged("WIFI_CLICK_OPEN_WIFI source=no_list"));
    }

    @Test
    public void withNothingInRangeTheActionScansAgain() {
        FailPage page = FailPage.open(app, 2, null);
        await(() -> "重新扫描".contentEquals(page.text(R.id.tv_try_scan).getText()));
        assertEquals("附近没有可用的WiFi", page.text(R.id.tv_list_status_tip).getText().toString());

        radio.near("ChinaNet-Linkme", -40);
        page.text(R.id.tv_try_scan).performClick();

        assertEquals("正在获取WiFi列表…", page.text(R.id.tv_list_status_tip).getText().toString());
        await(() -> page.adapter().getCount() == 2);
        // After 5 s the status view is still hidden, so no later empty scan brings it back.
        pass(5000);
        assertFalse(page.shown(R.id.wifi_stage_view));
        assertEquals(1, logged("WIFI_CLICK_RE_SCAN_WIFI source=no_freelist"));
    }

    @Test
    public void leavingThePageWhileAScanIsDueDropsThatScansUpdate() throws Exception {
        radio.near("Linkme-Free", -40);
        FailPage page = FailPage.open(app, 0, "连接超时，请重试");
        await(() -> page.adapter().getCount() == 2);

        // stopping rescans at once: its list update is posted before the page is destroyed
        page.controller.pause().stop();
        // A real second passes so the rescan started by stop can post its update while the page
        // still exists.
        Thread.sleep(1000);
        page.controller.destroy();

        // Runs the update posted before destroy; the test passes only if that throws nothing on
        // the destroyed page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the one seen inside the wait is
     * kept in this one-element array, which the lambda can write to.
     */
    private static Intent awaitStarted(FailPage page) {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(page.activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
