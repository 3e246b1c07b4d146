/*
 * Drives the Wi-Fi tab of MainActivity end to end on a Robolectric device. Each test arranges the
 * radio, SIM, location, VPN and permissions through shadows, starts the activity, then reads the
 * tab's texts, its dialogs and popups, and the pages it starts. The libraries do work on other
 * threads, so await alternates running the main looper with short real sleeps until a condition
 * holds or 30 s of wall-clock time pass. The helpers at the end share the fields that setUp and
 * start fill: start must run before view, text, click or nextStarted, since they all read
 * activity.
 */
package com.sysaren.linkme.app.w;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.pingan.anydoor.anydoorui.nativeui.AnydoorView;
import com.sysaren.linkme.app.core.config.ApiUrls;
import com.sysaren.linkme.app.core.push.WiFiStatusReceiver;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.immutable.utils.TimeUtil;
import com.sysaren.linkme.lib.bisbus.entity.StickyEvent;
import com.sysaren.linkme.lib.biswebview.ActionItemActivity;
import com.sysaren.linkme.lib.storage.ILibStorageContract;
import com.sysaren.linkme.lib.storage.SharedPreference;
import com.sysaren.linkme.app.main.MainActivity;
import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.ui.connect.WifiAuthActivity;
import com.sysaren.linkme.app.w.ui.connect.WifiConnActivity;
import com.sysaren.linkme.app.w.ui.test.FeedBackActivity;
import com.sysaren.linkme.app.w.ui.test.NetSpeedTestActivity;
import com.sysaren.linkme.app.w.ui.test.SecurityTestNewActivity;
import com.sysaren.linkme.app.wifi.ui.wlist.WiFiListActivity;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.immutable.utils.UiUtil;
import com.sysaren.linkme.lib.bisbus.ILibBisBusContract;
import com.sysaren.linkme.lib.bisbus.entity.BusEvent;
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
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Wi-Fi tab: MainFragment as the host stand-in shows it, on a shadowed device (Wi-Fi radio near the server
 * replacement's hotspots, SIM, location) with the server replacement up.
 */
@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

    private Application app;
    private WifiManager wifi;
    /**
     * The WifiManager's shadow is ShadowRadio, so scan results and connection info set on it are
     * what the app reads through wifi.
     */
    private ShadowRadio radio;
    /**
     * Set by start, or by a test that builds the activity itself; tearDown destroys it only when
     * it is non-null.
     */
    private ActivityController<MainActivity> controller;
    private Activity activity;

    /**
     * Puts the device in the baseline that the tests build on: the four runtime permissions
     * granted, location on, no SIM and no mobile data, and each settings page the tab opens
     * resolvable.
     */
    @Before
    public void setUp() throws Exception {
        // Started before any test builds the activity, so the network calls made while the tab
        // loads find the server up.
        StubServer.start();
        // the double-click guard keeps the last click's time, which an earlier test's clock left ahead of this one
        Field lastClick = UiUtil.class.getDeclaredField("lastClickTime");
        lastClick.setAccessible(true);
        // The target is null because the field is static; zero lets the first click of this test
        // pass the guard.
        lastClick.setLong(null, 0);
        app = RuntimeEnvironment.getApplication();
        wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        radio = ShadowRadio.of(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE);
        location(true);
        // No SIM by default, so connectingAsksForWhatIsMissing meets the no-SIM dialog before any
        // other check.
        sim(false, false);
        // Registers one settings activity for each of these actions, so the package manager
        // resolves them as it would on a device.
        for (String page : new String[]{Settings.ACTION_WIFI_SETTINGS, Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                Settings.ACTION_DATA_ROAMING_SETTINGS}) {
            ResolveInfo settings = new ResolveInfo();
            settings.activityInfo = new ActivityInfo();
            settings.activityInfo.packageName = "com.android.settings";
            settings.activityInfo.name = "com.android.settings.Settings";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(page), settings);
        }
    }

    @After
    public void tearDown() {
        // Tests that never start the activity leave controller null; otherwise pause, stop and
        // destroy run the callbacks that undo the tab's setup.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void wifiOffTurnsWifiOnOrReportsThatItStayedOff() {
        wifi.setWifiEnabled(false);
        // Put in range while the radio is still off, so once the radio comes on, the scan already
        // holds exactly one hotspot, which the count of 1 below relies on.
        radio.near("Linkme-Portal", -50);
        start();
        assertEquals("未连接网络", text(R.id.title_result));
        assertEquals("连接WiFi，请先开启WiFi开关", text(R.id.title_result_fail));
        assertEquals("开启WiFi开关", text(R.id.change_btn_text));

        // the platform refuses to switch the radio: after 10 s the tab says so and offers the settings
        radio.setWifiModifiable(false);
        // With switching refused, the click only starts the attempt: the button is disabled while
        // the tab waits, and the 10 s idle reaches the point where it gives up and shows the
        // failure dialog.
        click(R.id.change_button);
        assertEquals("正在开启WiFi开关", text(R.id.title_result_fail));
        assertFalse(view(R.id.change_button).isEnabled());
        idle(Duration.ofSeconds(10));
        Dialog failed = ShadowDialog.getLatestDialog();
        assertTrue(failed.isShowing());
        assertNotNull(find(failed.getWindow().getDecorView(), "WiFi开关开启失败，请前往系统设置开启"));
        assertEquals("开启WiFi开关", text(R.id.change_btn_text));
        clickText(failed.getWindow().getDecorView(), "去开启");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted().getAction());

        // the radio comes on: the tab looks for hotspots and finds the one in range
        radio.setWifiModifiable(true);
        click(R.id.change_button);
        // With the radio modifiable, it is already on once the main-thread work posted by the
        // click has run.
        assertTrue(wifi.isWifiEnabled());
        await("hotspots found", () -> "已为您找到1个免费WiFi".equals(text(R.id.title_result_fail)));
        assertEquals("一键连WiFi", text(R.id.change_btn_text));
        // Ten more seconds of main-looper time, so any timer left over from the refused attempt
        // has fired; the failure dialog must not be showing after that.
        idle(Duration.ofSeconds(10));
        assertFalse(failed.isShowing());
    }

    @Test
    public void nothingFoundOffersTheLocationButtonsAndALookAgain() {
        // Nothing is in range at the start, so the first scan comes back empty, and the tab points
        // at the location permission on one button and at another search on the other.
        start();
        await("nothing found", () -> "重新查找".equals(text(R.id.change_btn_text)));
        assertEquals("没有查找到WiFi，可能是位置权限未开启", text(R.id.title_result_fail));
        assertEquals("开启位置权限", text(R.id.connect_btn_text));
        click(R.id.connect_btn);
        Intent details = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        // The details page is opened for this package, given as a package: URI in the intent's
        // data.
        assertEquals("package:" + app.getPackageName(), details.getDataString());

        // back from the settings with location switched off: the tab is drawn again on resume
        location(false);
        // Pause then resume makes the tab redraw from onResume, where it reads the location switch
        // again, now off.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("查找免费WiFi，请先开启手机定位开关", text(R.id.title_result_fail));
        assertEquals("开启定位开关", text(R.id.connect_btn_text));
        click(R.id.connect_btn);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());

        // location on and two hotspots in range: looking again finds them
        location(true);
        // near returns the radio, so both hotspots go into one scan list, which gives the count of
        // 2.
        radio.near("Linkme-Portal", -50).near("Linkme-Free", -60);
        click(R.id.change_button);
        assertEquals("正在查找WiFi", text(R.id.title_result_fail));
        await("hotspots found", () -> "已为您找到2个免费WiFi".equals(text(R.id.title_result_fail)));
        assertEquals("一键连WiFi", text(R.id.change_btn_text));
        // Once hotspots are found, the location button is gone altogether, not just disabled.
        assertEquals(View.GONE, view(R.id.connect_btn).getVisibility());
    }

    @Test
    public void connectedShowsWhetherTheWifiGivesInternet() {
        // joined sets the connection info directly, so the tab starts already connected; its first
        // text is the network check in progress, and await waits for that check to settle as
        // online.
        joined("Linkme-Free");
        start();
        assertEquals("正在检测网络状态", text(R.id.title_result));
        assertEquals("已连接 Linkme-Free", text(R.id.title_result_fail));

        await("online", () -> "WiFi上网中".equals(text(R.id.title_result)));
        assertEquals("已安全连接 Linkme-Free", text(R.id.title_result_fail));
        assertEquals("换其它WiFi", text(R.id.change_btn_text));
        assertEquals(View.VISIBLE, view(R.id.ll_include_view).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.img_main_saving_bg).getVisibility());

        // the device moves to a portal hotspot: signed out, the tab asks to authenticate
        joined("Linkme-Hotel");
        // This is the broadcast a device sends when the connection changes; the tab's receiver
        // reacts to it by checking the network of the newly joined hotspot.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        await("portal", () -> "此WiFi认证后即可上网".equals(text(R.id.title_result)));
        assertEquals("已连接 Linkme-Hotel", text(R.id.title_result_fail));
        assertEquals("立即认证", text(R.id.connect_btn_text));
        assertEquals("一键换WiFi", text(R.id.change_btn_text));
        assertEquals(View.GONE, view(R.id.ll_include_view).getVisibility());

        // and to a hotspot without internet
        joined("Linkme-Test");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        await("no internet", () -> "此WiFi不能上网".equals(text(R.id.title_result)));
        assertEquals(View.GONE, view(R.id.connect_btn).getVisibility());
        assertEquals("一键换WiFi", text(R.id.change_btn_text));
    }

    @Test
    public void aSupportedPortalIsAuthenticatedAutomatically() {
        List<Integer> events = new ArrayList<>();
        // Subscribed before anything starts, so every event id sent on the bus during the test is
        // collected.
        ILibBisBusContract.Factory.getSingleInstance().toObservable().subscribe(e -> {
            // Bus events may be delivered on background threads, so the list is guarded by its own
            // monitor here and in the check further down.
            synchronized (events) {
                events.add(e.getId());
            }
        });
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        joined("Linkme-Cafe");
        // Only created, not set up, so the event below reaches the tab after onCreate and before
        // onStart.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        // the host tells the tab that the signed-in user was read
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(24, null));
        controller.start().postCreate(null).resume().visible();

        // authenticated at the portal: the tab opens the host's service page
        Intent service = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, service.getAction());
        assertEquals("paxklinkme://open?page=service&jmpsrc=2", service.getDataString());
        synchronized (events) {
            // Both ids must have been sent on the bus by the time the service page has been
            // started.
            assertTrue(events.contains(43) && events.contains(62));
        }
        await("online", () -> "WiFi上网中".equals(text(R.id.title_result)));
        assertEquals(NetCapability.Success, ILibBisWifiContract.Factory.getSingleInstance().getDetectNetInfo().netCapability);
    }

    @Test
    public void theButtonsOpenTheirPages() {
        radio.near("Linkme-Free", -60);
        joined("Linkme-Hotel");
        start();
        await("portal", () -> "立即认证".equals(text(R.id.connect_btn_text)));
        // Signed in only after the portal state shows; idling lets the sign-in reach the tab
        // before its buttons are clicked.
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        shadowOf(Looper.getMainLooper()).idle();

        click(R.id.connect_btn);
        Intent auth = nextStarted();
        assertEquals(WifiAuthActivity.class.getName(), auth.getComponent().getClassName());
        // The extras are checked against the fixed values the tab puts in them: connect type 0 for
        // the authenticate button, and type 2 from source 0 for the change button.
        assertEquals(0, auth.getIntExtra("connect_type", -1));
        assertEquals("Linkme-Hotel", auth.getStringExtra("connect_ssid"));

        click(R.id.change_button);
        Intent connect = nextStarted();
        assertEquals(WifiConnActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(2, connect.getIntExtra("connect_type", -1));
        assertEquals(0, connect.getIntExtra("connect_from", -1));

        // online: the checks, the speed test, feedback and the list of other hotspots
        joined("Linkme-Free");
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        // Waiting on the change button's text, which reads as online only once the check of the
        // new hotspot is done.
        await("online", () -> "换其它WiFi".equals(text(R.id.change_btn_text)));
        // each block of the bottom bar shows its word
        assertTrue(find(view(R.id.bottom_secure_detail), "安全检测").isShown());
        assertTrue(find(view(R.id.bottom_speed_detail), "网络测速").isShown());
        assertTrue(find(view(R.id.bottom_reports_detail), "问题反馈").isShown());
        click(R.id.bottom_secure_detail);
        assertEquals(SecurityTestNewActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(R.id.bottom_speed_detail);
        Intent speed = nextStarted();
        assertEquals(NetSpeedTestActivity.class.getName(), speed.getComponent().getClassName());
        assertEquals("Linkme-Free", speed.getStringExtra("wifiName"));
        click(R.id.bottom_reports_detail);
        assertEquals(FeedBackActivity.class.getName(), nextStarted().getComponent().getClassName());
        click(R.id.change_button);
        Intent list = nextStarted();
        assertEquals(WiFiListActivity.class.getName(), list.getComponent().getClassName());
        // From the online state, the change button opens the hotspot list with list type 1.
        assertEquals(1, list.getIntExtra("go_wifif_list_type", -1));
    }

    @Test
    public void connectingAsksForWhatIsMissing() {
        // signed in before the tab starts, so the Wi-Fi library holds no key for the secured hotspot yet
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        radio.near("Linkme-Free", -60);
        joined("Linkme-Test");
        // Joined to a hotspot without internet, with another hotspot in range, so the change
        // button has somewhere to go and runs its checks.
        start();
        await("no internet", () -> "此WiFi不能上网".equals(text(R.id.title_result)));

        // The checks fire in the order this test removes them: no SIM, then mobile data off, then
        // a VPN, then location off with nothing in range.
        click(R.id.change_button);
        Dialog noSim = ShadowDialog.getLatestDialog();
        assertNotNull(find(noSim.getWindow().getDecorView(), "手机未插入SIM卡"));
        clickText(noSim.getWindow().getDecorView(), "去WiFi列表");
        // Leaving the no-SIM dialog for the list opens it with list type 6.
        assertEquals(6, nextStarted().getIntExtra("go_wifif_list_type", -1));

        sim(true, false);
        click(R.id.change_button);
        Dialog noData = ShadowDialog.getLatestDialog();
        assertTrue(noData.isShowing());
        assertNotNull(find(noData.getWindow().getDecorView(), "流量开关未开启"));
        // mobile data comes on: the tab's network receiver closes the dialog
        sim(true, true);
        // A connectivity broadcast carrying a connected mobile NetworkInfo; the dialog closes only
        // once the main looper has run the tab's receiver for it.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noData.isShowing());
        click(R.id.change_button);
        Intent connect = nextStarted();
        assertEquals(WifiConnActivity.class.getName(), connect.getComponent().getClassName());
        assertEquals(2, connect.getIntExtra("connect_type", -1));

        // a VPN carries the traffic: switching stops it (its settings page) and goes on to connect
        vpn(true);
        click(R.id.change_button);
        Dialog vpn = ShadowDialog.getLatestDialog();
        assertNotNull(find(vpn.getWindow().getDecorView(), "星云流量已开启，是否切换使用WiFi"));
        clickText(vpn.getWindow().getDecorView(), "切换");
        // One click starts two pages: the connect page first, then the VPN settings, and they are
        // read back in that order.
        assertEquals(WifiConnActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals(Settings.ACTION_VPN_SETTINGS, nextStarted().getAction());
        vpn(false);

        // nothing in range and location off
        radio.setScanResults(new ArrayList<>());
        // The Wi-Fi library keeps its own list, refreshed by updateList, so the empty scan is
        // pushed to it and awaited before location goes off.
        ILibBisWifiContract.Factory.getSingleInstance().updateList();
        await("empty list", () -> ILibBisWifiContract.Factory.getSingleInstance().getListSize() == 0);
        location(false);
        click(R.id.change_button);
        Dialog noLocation = ShadowDialog.getLatestDialog();
        assertNotNull(find(noLocation.getWindow().getDecorView(), "开启手机定位开关，即可查找免费WiFi"));
        clickText(noLocation.getWindow().getDecorView(), "去开启");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted().getAction());
    }

    @Test
    public void signInDialogWalletPopupAndTipPopup() {
        // A hotspot in range with no one signed in, so the first click on the change button asks
        // for sign-in instead of connecting.
        radio.near("ChinaNet-Linkme", -50);
        start();
        await("found", () -> "一键连WiFi".equals(text(R.id.change_btn_text)));

        click(R.id.change_button);
        Dialog login = ShadowDialog.getLatestDialog();
        assertNotNull(find(login.getWindow().getDecorView(), "登录后才能连接WiFi，只需一次登录，快速连接亿万WiFi热点"));
        clickText(login.getWindow().getDecorView(), "去登录");
        // Clicking the sign-in button signs in at once; the fetch of the connect right that
        // follows runs in the background and is awaited.
        assertTrue(AuthInfo.isLoggedIn());
        assertFalse(login.isShowing());
        await("right fetched", () -> "1".equals(right()));

        // without the connect right an operator hotspot is offered through the wallet
        rights().put(AuthInfo.getUserId() + "_hasUserRightsForConnectWiFi", "0");
        click(R.id.change_button);
        assertEquals(1, popups().size());
        View wallet = popups().get(0);
        assertNotNull(find(wallet, "理财用户专享免费连接运营商WiFi\n\n什么是理财用户：\n完成开户且账户资金总额不低于一定额度"));
        clickText(wallet, "前往理财钱包");
        Intent purse = nextStarted();
        assertEquals(ActionItemActivity.class.getName(), purse.getComponent().getClassName());
        assertEquals(ApiUrls.getCoinPurseUrl(), purse.getStringExtra("param_url"));
        assertEquals("理财钱包", purse.getStringExtra("param_title"));
        // Opening the wallet page also closes its popup.
        assertTrue(popups().isEmpty());

        // the host's sticky tip event: the tip shows under the button, and the day is kept
        ILibBisBusContract.Factory.getSingleInstance().send(new StickyEvent(59, null));
        await("tip", () -> popups().size() == 1);
        assertNotNull(find(popups().get(0), "开启WiFi，免费连接身边的WiFi热点"));
        // The tip records today's date under this key in the service preferences, as returned by
        // TimeUtil.getToday.
        assertEquals(TimeUtil.getToday(), ILibStorageContract.Factory.getSingleInstance(app)
                .getSharedPreference(app, "com.sysaren.linkme.app.service").get("wifi_benefits_show", ""));
        ILibBisBusContract.Factory.getSingleInstance().send(new BusEvent(65, null));
        // Event 65 must take the tip down again.
        await("tip gone", () -> popups().isEmpty());
    }

    @Test
    public void cmsAnnouncementActivityImageAndAnydoor() {
        radio.near("Linkme-Free", -50);
        MainFragment tab = start();
        // Before sign-in, the strip under the status shows the register guide, whose own text is
        // the click target.
        await("register guide", () -> "注册登录，免费连接WiFi热点".equals(text(R.id.tv_buyflow_state)));
        assertEquals("去登录", text(R.id.tv_flow_tobuy));
        assertTrue(view(R.id.iv_announce_wifi).isShown());
        click(R.id.tv_buyflow_state);
        assertTrue(AuthInfo.isLoggedIn());

        // signed in: the banner, which opens its page
        await("banner", () -> "免费WiFi使用须知".equals(text(R.id.tv_buyflow_state)));
        assertEquals("查看", text(R.id.tv_flow_tobuy));
        click(R.id.tv_flow_tobuy);
        Intent banner = nextStarted();
        assertEquals(ActionItemActivity.class.getName(), banner.getComponent().getClassName());
        // The banner page's address comes from the server's answer, so it must equal the address
        // in the server data.
        assertEquals("http://staging-b.example:10080/m/xk_linkme/app/wifiQa/release/index.html",
                banner.getStringExtra("param_url"));

        // the activity image of the common configuration
        assertEquals(View.VISIBLE, view(R.id.iv_activity_wifi).getVisibility());
        click(R.id.ll_activity_wifi);
        assertEquals("http://staging-b.example:10080/m/xk_linkme/app/wifiActivity/release/index.html",
                nextStarted().getStringExtra("param_url"));

        // the anydoor bar: the tab keeps its bottom above it, folded and unfolded
        AnydoorView door = anydoor();
        assertEquals(AnydoorView.STATE_INFO_BAR, door.getState());
        // Folded, the tab's bottom bar sits exactly the info bar's height above the bottom.
        assertEquals(door.getInfoBarHeight(), bottomMargin());
        // Expanded through the handle that WifiInitializer keeps; one second of idle lets the
        // layout change run before the margin is read.
        WifiInitializer.getAnyDoor().setAnyDoorExpanded(true);
        idle(Duration.ofSeconds(1));
        assertEquals(door.getPluginHeight(), bottomMargin());
        // a touch on the tab folds it
        View root = tab.getView();
        // A single ACTION_DOWN at (10, 10) on the tab's root view is enough to fold the bar again.
        root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        idle(Duration.ofSeconds(1));
        assertEquals(AnydoorView.STATE_INFO_BAR, door.getState());
        assertEquals(door.getInfoBarHeight(), bottomMargin());
        // hidden with the tab
        activity.getFragmentManager().beginTransaction().hide(tab).commitNow();
        assertEquals(View.GONE, door.getVisibility());
        activity.getFragmentManager().beginTransaction().show(tab).commitNow();
        assertEquals(View.VISIBLE, door.getVisibility());
    }

    @Test
    public void hostEventsAndThePermissionRequest() {
        // All four permissions are denied before start, so the tab asks for them as soon as it
        // appears.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        // Counted before start, so the receiver the tab registers on its own shows up as one more.
        int receivers = wifiReceivers();
        start();
        // the permissions the tab asks for, refused: each missing one is told
        Fragment request = activity.getFragmentManager().findFragmentByTag("RxPermissions");
        assertNotNull(request);
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        request.onRequestPermissionsResult(1, asked, new int[]{-1, -1, -1, -1});
        shadowOf(Looper.getMainLooper()).idle();
        // Each refused permission produces its own toast, so all three messages must have been
        // shown.
        assertTrue(ShadowToast.showedToast("您没有授权定位权限，请在设置中打开该授权"));
        assertTrue(ShadowToast.showedToast("您没有授予写存储权限，请在设置中打开该授权"));
        assertTrue(ShadowToast.showedToast("您没有授予读取手机状态权限，请在设置中打开该授权"));

        // the notification switch: the Wi-Fi status receiver is added, then taken away
        ILibBisBusContract bus = ILibBisBusContract.Factory.getSingleInstance();
        int atStart = wifiReceivers();
        assertEquals(receivers + 1, atStart);
        bus.send(new BusEvent(60, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(atStart + 1, wifiReceivers());
        bus.send(new BusEvent(59, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(atStart, wifiReceivers());

        // sign-in: the Wi-Fi library gets the user, whose key makes the secured hotspot ready
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        radio.near("Linkme-Free", -50);
        ILibBisWifiContract.Factory.getSingleInstance().updateList();
        // Before sign-in, the secured hotspot is offered with a different button text; after
        // loginAsync the text changes to the one-tap connect.
        await("found", () -> "去连WiFi".equals(text(R.id.change_btn_text)));
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        await("ready", () -> "一键连WiFi".equals(text(R.id.change_btn_text)));

        // the rights events fetch the connect right again
        await("right fetched", () -> "1".equals(right()));
        rights().put(AuthInfo.getUserId() + "_hasUserRightsForConnectWiFi", "0");
        // Event 72 makes the tab fetch the right again, which overwrites the 0 written just before
        // with 1.
        bus.send(new BusEvent(72, null));
        await("right fetched again", () -> "1".equals(right()));
    }

    // ------------------------------------------------------------------ the device and the screen

    private MainFragment start() {
        // setup runs create, start, postCreate, resume and visible; the idle then runs the work
        // the tab posted, and the tab is looked up by the tag MainActivity adds it under.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        return (MainFragment) activity.getFragmentManager().findFragmentByTag(MainActivity.TAG_WIFI);
    }

    private void location(boolean on) {
        // Switches the location provider setting that the tab reads, not the permissions, which
        // setUp grants separately.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(on);
    }

    private void sim(boolean ready, boolean data) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Models one SIM slot on subscription 1: it is made the default data subscription, the id
        // maps to the same TelephonyManager, and slot 0 gets the state and data switch.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadowOf(tm).setTelephonyManagerForSubscriptionId(1, tm);
        shadowOf(tm).setPhoneCount(1);
        shadowOf(tm).setSimState(0, ready ? TelephonyManager.SIM_STATE_READY : TelephonyManager.SIM_STATE_ABSENT);
        shadowOf(tm).setDataEnabled(data);
    }

    /** Joined to that hotspot (in range), as the platform reports it. */
    private void joined(String ssid) {
        // Unlike a join through enableNetwork, this sets the connection info directly and skips
        // the key check; the SSID must be in the data file, because its BSSID is read from
        // routers(), and it is also brought in range at -40.
        radio.near(ssid, -40);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(ShadowRadio.routers().get(ssid).get("bssid").getAsString());
        // Network id 1 and a completed supplicant state are what mark the device as joined; signal
        // and link speed are left at the shadow's defaults.
        shadowOf(info).setNetworkId(1);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        radio.setConnectionInfo(info);
    }

    private SharedPreference rights() {
        // The Wi-Fi module's preference file, where the connect right is kept for each user id.
        return ILibStorageContract.Factory.getSingleInstance(app).getSharedPreference(app, "com.sysaren.linkme.app.wifi");
    }

    private String right() {
        // An empty string means the right has not been fetched for the current user yet.
        return rights().get(AuthInfo.getUserId() + "_hasUserRightsForConnectWiFi", "");
    }

    private void vpn(boolean on) {
        // Replaces the active network's capabilities with a single transport: VPN when on, Wi-Fi
        // when off.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_VPN : NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private int wifiReceivers() {
        int n = 0;
        // Counts by type, so every registration of a WiFiStatusReceiver, or of a subclass, adds
        // one.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.getBroadcastReceiver() instanceof WiFiStatusReceiver) {
                n++;
            }
        }
        return n;
    }

    private AnydoorView anydoor() {
        // Only the direct children of the content view are searched; if no bar is found there, the
        // test fails.
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof AnydoorView) {
                return (AnydoorView) content.getChildAt(i);
            }
        }
        throw new AssertionError("no anydoor on screen");
    }

    private int bottomMargin() {
        // Assumes the bottom bar's layout params are margin params, as they are in the bar's
        // parent layout.
        return ((ViewGroup.MarginLayoutParams) view(R.id.ll_bottom_include_view).getLayoutParams()).bottomMargin;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        // Every id passed here must belong to a TextView, or the cast throws.
        return ((TextView) view(id)).getText().toString();
    }

    /** Clicks once the double-click guard has passed. */
    private void click(int id) {
        // The one-second idle spaces clicks a second apart on the main-looper clock; idling after
        // the click runs whatever the click posted.
        idle(Duration.ofSeconds(1));
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickText(View root, String text) {
        idle(Duration.ofSeconds(1));
        // Fails with the missing text named, rather than with a NullPointerException on the click.
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View root, String text) {
        // Depth first: the root is checked before its children, the whole text must match, and the
        // first match in child order wins; null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), text);
                if (v != null) {
                    return v;
                }
            }
        }
        return null;
    }

    /** The popup windows on screen: each window's root view apart from the activity's. */
    private List<View> popups() {
        // Every window root that is shown, apart from the activity's own decor view, counts; a
        // dialog that is showing is a window root too, so it would count here as well.
        List<View> roots = new ArrayList<>();
        WindowManagerGlobal g = WindowManagerGlobal.getInstance();
        for (String name : g.getViewRootNames()) {
            View root = g.getRootView(name);
            if (root != activity.getWindow().getDecorView() && root.isShown()) {
                roots.add(root);
            }
        }
        return roots;
    }

    private Intent awaitStarted() {
        // A one-element array, because the lambda cannot assign a local; the first intent that
        // nextStarted returns is kept.
        Intent[] started = new Intent[1];
        await("a page opened", () -> (started[0] = nextStarted()) != null);
        return started[0];
    }

    private Intent nextStarted() {
        // The activity's queue is read first, then the application's, for pages started from a
        // non-activity context; each call takes one intent off the queue, and the result is null
        // when both are empty.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(app).getNextStartedActivity();
    }

    /** Lets the main thread's clock run for that long. */
    private static void idle(Duration duration) {
        // idleFor moves the paused main looper's clock forward by that amount, running every task
        // that is due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Runs the main thread in step with the background work until done holds. */
    private void await(String what, BooleanSupplier done) {
        // The 30 s limit is real wall-clock time, not looper time, since background threads run on
        // the real clock; the timeout message shows the tab's three main texts.
        long end = System.currentTimeMillis() + 30 * 1000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; the tab shows: " + text(R.id.title_result) + " / "
                        + text(R.id.title_result_fail) + " / " + text(R.id.change_btn_text));
            }
            try {
                // Each round sleeps 25 ms of real time so background threads can make progress,
                // then moves the looper clock by the same 25 ms so delayed main-thread tasks run;
                // a condition met on the fourth round has let about 75 ms of each pass.
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle(Duration.ofMillis(25));
        }
    }
}
