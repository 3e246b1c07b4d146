/*
 * Drives the feedback form through Robolectric against the stub server obtained in setUp. Each
 * test opens its pages with open, which keeps their controllers so leavePages can tear them down
 * afterwards. join takes a router from the radio shadow's registry, connects to it and waits until
 * the Wi-Fi library lists it as supported, so a form opened afterwards reads that hotspot. await
 * polls a condition and drains the main looper on every round, so replies that background threads
 * post to the main thread get delivered. The tests cover the submitted report's fields, the
 * failure path, when submit is enabled, the outgoing links and the scroll view's background.
 */
package com.sysaren.linkme.app.w.ui.test;

import static com.sysaren.linkme.app.w.ui.test.SelectWiFiPlaceActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.ui.widget.InputResizeScrollView;
import com.sysaren.linkme.immutable.PAWifiConfig;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.biswebview.ActionItemActivity;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The feedback form on a device joined to hotspots of the server replacement's registry. */
@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

    private Application app;
    /**
     * Tests read keptFeedback's size before a submit and then take the entry at that index as the
     * new report, so reports left by earlier tests do no harm.
     */
    private StubServer server;

    /** Each page a test starts, stopped after it as the user would leave it. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() {
        server = StubServer.start();
        app = RuntimeEnvironment.getApplication();
        // Location permission is granted before any page opens, so no test meets a permission
        // refusal while reading Wi-Fi data.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void leavePages() {
        // Controllers are torn down in the order the pages were opened, so a picker opened after
        // its form is destroyed after it.
        for (ActivityController<?> page : started) {
            page.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity
        // already has its views laid out.
        ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
        started.add(page);
        return page.get();
    }

    @Test
    public void reportReachesTheServerWithTypePlaceAndMessage() throws Exception {
        // Logs in first so the report carries an openid; the final assertion on openid depends on
        // this call.
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        // The join must come before the form opens, because the SSID row below already shows the
        // joined hotspot.
        join("Linkme-Free");
        FeedBackActivity form = open(FeedBackActivity.class, new Intent());
        assertEquals("当前WiFi：Linkme-Free", text(form, R.id.feed_back_tv_ssid));

        // Choosing 其他 makes the message box required (see formAsksForAMessageOnlyUnderOther); this
        // choice shows up in the report as feedbackType 3.
        tap(form, "其他");
        ((EditText) form.findViewById(R.id.feed_back_et_my_feed)).setText("晚上经常断线");
        ((EditText) form.findViewById(R.id.feed_back_et_wifi_addr_info)).setText("上海市浦东新区");

        // The place row opens the picker; its answer comes back to the form.
        form.findViewById(R.id.wifi_place_rl).performClick();
        // The shadow records the for-result intent instead of launching it, so the test builds the
        // picker itself from that same intent.
        ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(SelectWiFiPlaceActivity.class.getName(), asked.intent.getComponent().getClassName());
        SelectWiFiPlaceActivity picker = open(SelectWiFiPlaceActivity.class, asked.intent);
        // Drains posted main-thread work so the picker's rows exist before they are tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(picker, "咖啡厅");
        tap(picker, "完成");
        // Robolectric does not pass results between activities that were built separately, so the
        // picker's result code and intent are handed to the form by hand, as a return from the
        // picker would.
        shadowOf(form).receiveResult(asked.intent, shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
        // The form shows only the second-level category; the first level, 餐饮, is checked in the
        // report further down.
        assertEquals("咖啡厅", text(form, R.id.wifi_palce_name_tv));

        // Taking the count before the click means the new report is the entry at index before.
        int before = server.keptFeedback().size();
        form.findViewById(R.id.feed_back_tv_submit).performClick();
        await(() -> server.keptFeedback().size() > before);
        // the form closes once the server has taken the report
        await(form::isFinishing);

        Map<String, String> report = server.keptFeedback().get(before);
        assertEquals("alt", report.get("type"));
        assertEquals("3", report.get("feedbackType"));
        assertEquals("晚上经常断线", report.get("msg"));
        assertEquals("餐饮", report.get("firstCategory"));
        assertEquals("咖啡厅", report.get("secondCategory"));
        assertEquals("上海市浦东新区", report.get("addr"));
        assertEquals("Linkme-Free", report.get("ssid"));
        // bssid and appid come from the joined router's record on the server, and openid comes
        // from the login at the start of the test.
        assertEquals("02:00:00:00:10:01", report.get("bssid"));
        assertEquals("AP-1001", report.get("appid"));
        assertEquals("OPENID-10001", report.get("openid"));
    }

    @Test
    public void failedReportKeepsTheFormOpenAndSaysSo() throws Exception {
        FeedBackActivity form = open(FeedBackActivity.class, new Intent());
        tap(form, "信号不稳定");
        // The old value is saved so the finally block can restore the host choice for the tests
        // that follow.
        String stg = System.getProperty("linkme.stg");
        // the production host: no server listens there on this machine, so the request fails
        System.setProperty("linkme.stg", "false");
        try {
            form.findViewById(R.id.feed_back_tv_submit).performClick();
            // The form is checked right after the click, before any reply, and again after the
            // toast, so it must stay open both while the request runs and after it fails.
            assertFalse(form.isFinishing());
            await(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("linkme.stg", stg);
        }
        assertFalse(form.isFinishing());
        // Submit is enabled again after the failure, so the user can resend without refilling the
        // form.
        assertTrue(form.findViewById(R.id.feed_back_tv_submit).isEnabled());
    }

    @Test
    public void formAsksForAMessageOnlyUnderOther() {
        FeedBackActivity form = open(FeedBackActivity.class, new Intent());
        View submit = form.findViewById(R.id.feed_back_tv_submit);
        EditText message = form.findViewById(R.id.feed_back_et_my_feed);
        // With no type chosen, submit is off. Under 其他, it follows whether the message box is
        // empty. Any other type turns it on whether or not there is text.
        assertFalse(submit.isEnabled());

        tap(form, "其他");
        assertFalse(submit.isEnabled());
        message.setText("没有网络");
        assertTrue(submit.isEnabled());
        message.setText("");
        assertFalse(submit.isEnabled());

        // Switching away from 其他 enables submit even though the message box is now empty.
        tap(form, "信号不稳定");
        assertTrue(submit.isEnabled());
    }

    @Test
    public void questionsOpenTheQaPage() {
        FeedBackActivity form = open(FeedBackActivity.class, new Intent());
        tap(form, "常见问题");
        Intent page = shadowOf(form).getNextStartedActivity();
        assertEquals(ActionItemActivity.class.getName(), page.getComponent().getClassName());
        // The QA page opens in the generic web page activity, which gets the address in the
        // param_url extra.
        assertEquals(PAWifiConfig.getWiFiQaUrl(), page.getStringExtra("param_url"));
    }

    @Test
    public void cancelShareRowShowsOnlyOnASharedSecuredHotspot() throws Exception {
        join("Linkme-Free");
        FeedBackActivity shared = open(FeedBackActivity.class, new Intent());
        // Linkme-Free is the shared, secured hotspot, so its form shows the cancel-share row.
        assertEquals(View.VISIBLE, shared.findViewById(R.id.wifi_cancel_share_rl).getVisibility());
        tap(shared, "取消WiFi热点分享");
        Intent page = shadowOf(shared).getNextStartedActivity();
        assertEquals(ActionItemActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(ApiUrls.getCancelShareUrl(), page.getStringExtra("param_url"));
        assertEquals("取消WiFi热点分享", page.getStringExtra("param_title"));

        // A second join replaces the current network; a fresh form reads that network when it is
        // created and hides the row for Linkme-Mall.
        join("Linkme-Mall");
        FeedBackActivity unshared = open(FeedBackActivity.class, new Intent());
        assertEquals(View.GONE, unshared.findViewById(R.id.wifi_cancel_share_rl).getVisibility());
    }

    @Test
    public void formBackgroundSetAgainStaysDrawable() {
        FeedBackActivity form = open(FeedBackActivity.class, new Intent());
        InputResizeScrollView scroll = form.findViewById(R.id.sv);
        BitmapDrawable picture = new BitmapDrawable(form.getResources(),
                Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888));
        // Setting the same drawable twice must not recycle its bitmap; the draw afterwards would
        // throw on a recycled bitmap.
        scroll.setBackgroundBitmap(picture);
        scroll.setBackgroundBitmap(picture);

        assertFalse(picture.getBitmap().isRecycled());
        scroll.draw(new Canvas(Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888)));
    }

    /** Brings the router in range, joins it with its key and waits until the library lists it. */
    private void join(String ssid) throws Exception {
        // The key comes from the router registry, so an SSID missing there fails here with a
        // NullPointerException.
        String key = ShadowRadio.routers().get(ssid).get("password").getAsString();
        // Puts the router in range at -50 dBm and saves it as a network with that key.
        ShadowRadio.of(app).near(ssid, -50).saved(app, ssid, key);
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> saved = wm.getConfiguredNetworks();
        for (WifiConfiguration c : saved) {
            // Saved SSIDs are held in double quotes, so the bare name is wrapped before comparing;
            // each match is enabled with the connect flag set.
            if (c.SSID.equals("\"" + ssid + "\"")) {
                wm.enableNetwork(c.networkId, true);
            }
        }
        ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
        lib.updateList();
        // Waits until the library has refreshed its list and marks the SSID as supported; until
        // then the library's data about this hotspot would not be ready for the form.
        await(() -> lib.getItemBySSID(ssid) != null && lib.getItemBySSID(ssid).isSupport());
        assertEquals(ssid, lib.getCurrentSSID(app));
    }

    private static String text(FeedBackActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws Exception {
        // The deadline is 20 * 1000 = 20000 ms of wall-clock time from the first call.
        long end = System.currentTimeMillis() + 20 * 1000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop; a condition that never comes true costs 20
                // seconds and then fails the test.
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            // Each round sleeps 20 ms, which gives background threads time to post work before the
            // next drain.
            Thread.sleep(20);
        }
    }
}
