/*
 * Runs the security check page and the online devices page on Robolectric, on a network built by
 * hand. join saves a WPA network and sets the shadow WifiManager's connection info and DHCP data;
 * the page reads these to show the hotspot's details and to run its four checks. setUp clears two
 * static fields by reflection, so each test starts without a WifiManager or click time left over
 * from another test. awaitVerdict waits on the next button's tag, which reads CHECK_SCC or
 * CHECK_FAIL once the checks end. Other tests drive the vendor database, the device scanner's
 * delayed result, and the security name shown when the list of saved networks is null.
 */
package com.sysaren.linkme.app.w.ui.test;

import static com.sysaren.linkme.app.testing.RealTime.await;
import static com.sysaren.linkme.app.testing.RealTime.pass;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.IWifiManager;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.w.ui.test.entity.OnlineDeviceInfo;
import com.sysaren.linkme.app.w.ui.test.security.DeviceScanner;
import com.sysaren.linkme.app.w.ui.test.security.OuiDatabaseHelper;
import com.sysaren.linkme.app.w.ui.test.security.WifiUtils;
import com.sysaren.linkme.immutable.utils.UiUtil;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The security check (SecurityTestNewActivity) on a shadowed device joined to a hotspot of the server
 * replacement's data file, and the online devices page it opens. The device's address is in 192.0.2.0/24
 * (a documentation range no real network uses), so the ARP table of the machine adds no hosts.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurityCheckTest {

    /**
     * The same address is set in both the connection info and the DHCP data, so every source the
     * page reads agrees.
     */
    private static final String IP = "192.0.2.23";

    private Application app;
    private WifiManager wifi;
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        wifi = (WifiManager) app.getSystemService(Application.WIFI_SERVICE);
        // Both keep process-wide state that outlives one test's application and clock.
        setStatic(WifiUtils.class, "wifiManager", null);
        setStatic(UiUtil.class, "lastClickTime", 0L);
    }

    @After
    public void tearDown() {
        // Stops the checks and leaves no activity counted as started for the next test.
        for (ActivityController<?> controller : started) {
            // Destroying each page also ends any check still running when the test finishes.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void safeHotspotEndsInGoOnline() throws Exception {
        join("Linkme-Free", "02:00:00:00:10:01");
        SecurityTestNewActivity activity = start();

        awaitVerdict(activity);
        assertEquals("Linkme-Free", text(activity, R.id.tv_wifi_ssid));
        // The page shows this percentage for the -70 dBm signal that join sets.
        assertEquals("67%", text(activity, R.id.tv_wifi_rssi));
        // This follows from the WPA_PSK key management on the saved network, which join matches to
        // the connection through its networkId.
        assertEquals("WPA/WPA2 PSK", text(activity, R.id.tv_wifi_pwd_type));
        // This is the link speed of 72 set in join, and the mask below comes from the DHCP
        // netmask.
        assertEquals("72Mbps", text(activity, R.id.tv_wifi_speed));
        assertEquals(IP, text(activity, R.id.tv_wifi_ip));
        assertEquals("255.255.255.0", text(activity, R.id.tv_wifi_mask));
        assertEquals("02:00:00:00:10:01", text(activity, R.id.tv_wifi_mac));
        for (int id : new int[]{R.id.tv_check_step1_result, R.id.tv_check_step2_result,
                R.id.tv_check_step3_result, R.id.tv_check_step4_result}) {
            assertEquals("安全", text(activity, id));
        }
        // The documentation address range adds no hosts from the ARP table, so the only device
        // counted is this one.
        assertEquals("有1台设备连接此WiFi", text(activity, R.id.tv_online_title));
        assertEquals("WiFi安全性高，请放心上网", text(activity, R.id.tv_security_result_title));
        assertEquals("去上网", text(activity, R.id.tv_btn_next));

        activity.findViewById(R.id.tv_btn_next).performClick();
        Intent jump = shadowOf(activity).getNextStartedActivity();
        assertEquals("paxklinkme://open?page=service&jmpsrc=3", jump.getDataString());
        // A safe result ends in the go-online link with jmpsrc=3, and the page closes.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsafeHotspotEndsInDone() throws Exception {
        join("Linkme-Test", "02:00:00:00:10:03");
        SecurityTestNewActivity activity = start();

        awaitVerdict(activity);
        assertEquals("安全", text(activity, R.id.tv_check_step1_result));
        // Only the second step differs from the safe case, and that is enough to tag the result
        // CHECK_FAIL.
        assertEquals("不安全", text(activity, R.id.tv_check_step2_result));
        assertEquals("WiFi存在安全隐患，建议更换", text(activity, R.id.tv_security_result_title));
        assertEquals("完成", text(activity, R.id.tv_btn_next));

        activity.findViewById(R.id.tv_btn_next).performClick();
        // On an unsafe hotspot the button only closes the page and starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wifiLostStopsTheCheckAndReconnectingOffersARetry() throws Exception {
        join("Linkme-Free", "02:00:00:00:10:01");
        SecurityTestNewActivity activity = start();
        // Waiting for the progress oval makes the disconnection below arrive while the checks are
        // running.
        await(() -> activity.findViewById(R.id.network_testing_oval_progress).getVisibility() == View.VISIBLE);
        View next = activity.findViewById(R.id.tv_btn_next);

        app.sendBroadcast(networkState(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WiFi已断开，请重新连接", text(activity, R.id.tv_security_result_title));
        // A disconnection alone tags the button WIFI_DISCONNECTED; turning Wi-Fi off afterwards
        // changes the tag to CLOSE_WIFI.
        assertEquals("WIFI_DISCONNECTED", next.getTag());

        wifi.setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        // After three seconds the page has hidden its check and device sections and relabelled the
        // button, which is checked next.
        pass(3000);
        assertEquals("WiFi已断开，请重新连接", text(activity, R.id.tv_security_result_title));
        assertEquals("重新检测", text(activity, R.id.tv_btn_next));
        assertEquals("CLOSE_WIFI", next.getTag());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_network_check).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_online_devices).getVisibility());

        // while Wi-Fi is off the button only asks the user to reconnect
        next.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("WiFi已断开，请重新连接", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        wifi.setWifiEnabled(true);
        // Wi-Fi on plus a connected broadcast moves the tag to CHECK_READY, so the next click runs
        // the checks again.
        app.sendBroadcast(networkState(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CHECK_READY", next.getTag());

        // Keeps this tap 600 ms apart from the tap made while Wi-Fi was off.
        pass(600);
        next.performClick();
        awaitVerdict(activity);
        assertEquals("去上网", text(activity, R.id.tv_btn_next));
    }

    @Test
    public void theDeviceCountOpensTheDeviceList() throws Exception {
        join("Linkme-Free", "02:00:00:00:10:01");
        SecurityTestNewActivity activity = start();
        awaitVerdict(activity);

        activity.findViewById(R.id.tv_click_online_title).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The device count opens the devices page; the intent it starts is then used to build that
        // page.
        assertEquals(OnlineDevicesActivity.class.getName(), intent.getComponent().getClassName());

        OnlineDevicesActivity page = open(OnlineDevicesActivity.class, intent);
        assertEquals("有1台设备连接此WiFi", text(page, R.id.tv_online_device_title));
        View row = row(page, 0);
        assertEquals("IP:" + IP, ((TextView) row.findViewById(R.id.tv_ip)).getText().toString());
        // The only row is this device, so its local marker shows.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_local).getVisibility());
    }

    @Test
    public void vendorsComeFromNicDbAndShowOnTheDeviceList() throws Exception {
        OuiDatabaseHelper lookup = new OuiDatabaseHelper(app);
        // prepareDatabase copies the nic.db asset into the app's database path on a background
        // thread.
        lookup.prepareDatabase();
        // The copy runs in the background and says nothing when it ends: look up once the file is whole
        // (a lookup during the copy would open the half-written file).
        long size;
        try (InputStream asset = app.getAssets().open("nic.db")) {
            size = asset.readAllBytes().length;
        }
        // The copy counts as done once the file on disk is as long as the asset.
        await(() -> app.getDatabasePath("nic.db").length() == size);
        assertEquals("Raspberry Pi Foundation", lookup.lookupVendor("B827EB"));
        // A prefix missing from the database gives null rather than a name.
        assertNull(lookup.lookupVendor("0A0B0C"));

        ArrayList<OnlineDeviceInfo> devices = new ArrayList<>();
        // The local device has an all-zero MAC and no vendor; its row is marked local.
        devices.add(device(IP, "00:00:00:00:00:00", null, true));
        devices.add(device("192.0.2.40", "b8:27:eb:12:34:56", lookup.lookupVendor("B827EB"), false));
        devices.add(device("192.0.2.41", "0a:0b:0c:12:34:56", lookup.lookupVendor("0A0B0C"), false));
        // The database is closed once the lookups are done and before any page opens.
        lookup.close();
        Intent intent = new Intent(app, OnlineDevicesActivity.class).putExtra("tag_online_devices", devices);
        OnlineDevicesActivity page = open(OnlineDevicesActivity.class, intent);

        assertEquals("有3台设备连接此WiFi", text(page, R.id.tv_online_device_title));
        assertRow(row(page, 1), "Raspberry Pi Foundation", "IP:192.0.2.40", View.GONE);
        // A null vendor shows as UnKnown, and rows of devices other than this one hide the local
        // marker.
        assertRow(row(page, 2), "UnKnown", "IP:192.0.2.41", View.GONE);
        assertEquals(View.VISIBLE, row(page, 0).findViewById(R.id.tv_local).getVisibility());

        // An intent without the device list gives a count of 0 and hides the list.
        OnlineDevicesActivity empty = open(OnlineDevicesActivity.class,
                new Intent(app, OnlineDevicesActivity.class));
        assertEquals("有0台设备连接此WiFi", text(empty, R.id.tv_online_device_title));
        assertEquals(View.GONE, empty.findViewById(R.id.lv_online).getVisibility());
    }

    @Test
    public void aNewScanDropsTheResultTheLastScanStillHeld() throws Exception {
        join("Linkme-Free", "02:00:00:00:10:01");
        List<String> events = new ArrayList<>();
        DeviceScanner scanner = new DeviceScanner(app, new DeviceScanner.ScanListener() {
            public void onStart() {
                events.add("start");
            }

            public void onResult(List<OnlineDeviceInfo> devices) {
                events.add("result");
            }

            public void onStop() {
                events.add("stop");
            }
        });
        scanner.start();
        // the scan has ended and holds its result back for 300 ms: a new scan starts meanwhile
        await(() -> events.contains("stop"));
        scanner.start();
        // A stop at index 2 or later means the second scan has ended too.
        await(() -> events.lastIndexOf("stop") > 1);
        // The one second that passes is longer than the 300 ms hold, so any held result would have
        // arrived by now.
        pass(1000);
        // A single result at the end shows the first scan's held result was dropped and only the
        // second one was delivered.
        assertEquals(List.of("start", "stop", "start", "stop", "result"), events);
    }

    @Test
    public void noListOfSavedNetworksReadsAsOpen() throws Exception {
        // as the platform answers while Wi-Fi is off or access is denied
        setStatic(WifiUtils.class, "wifiManager", new WifiManager(app, new IWifiManager.Default(), Looper.getMainLooper()) {
            @Override
            public List<WifiConfiguration> getConfiguredNetworks() {
                return null;
            }
        });
        // A null list of saved networks is read as an open network.
        assertEquals("无加密", WifiUtils.getCurrentSecurityName(app));
    }

    // ------------------------------------------------------------------------------------------

    /** The device joined to the hotspot: connection info, DHCP data and the saved WPA configuration. */
    private void join(String ssid, String bssid) throws Exception {
        wifi.setWifiEnabled(true);
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        // addNetwork returns the id that the connection info below carries, so the page can find
        // this saved configuration and its key management.
        int networkId = wifi.addNetwork(config);

        WifiInfo info = ShadowWifiInfo.newInstance();
        // Robolectric's WifiInfo has no public setters, so each value is set through its shadow.
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setRssi(-70);
        shadowOf(info).setLinkSpeed(72);
        shadowOf(info).setNetworkId(networkId);
        // The COMPLETED supplicant state makes the connection read as fully set up.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(info).setInetAddress(InetAddress.getByName(IP));
        shadowOf(wifi).setConnectionInfo(info);

        DhcpInfo dhcp = new DhcpInfo();
        // The DHCP address must match IP, the address in the connection info.
        dhcp.ipAddress = ipv4("192.0.2.23");
        dhcp.gateway = ipv4("192.0.2.1");
        dhcp.netmask = ipv4("255.255.255.0");
        dhcp.dns1 = ipv4("192.0.2.53");
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private static Intent networkState(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
    }

    private SecurityTestNewActivity start() {
        return open(SecurityTestNewActivity.class, new Intent(app, SecurityTestNewActivity.class));
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.add(controller);
        return controller.get();
    }

    private void awaitVerdict(Activity activity) throws Exception {
        await(() -> {
            // The button's tag carries the page's state, and CHECK_SCC and CHECK_FAIL are the two
            // states that end a check.
            Object tag = activity.findViewById(R.id.tv_btn_next).getTag();
            return "CHECK_SCC".equals(tag) || "CHECK_FAIL".equals(tag);
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static View row(Activity page, int position) {
        ListView list = page.findViewById(R.id.lv_online);
        // The row is built straight from the adapter, so it can be read whatever the list has laid
        // out; a null convertView gives a fresh view.
        return list.getAdapter().getView(position, null, list);
    }

    private static void assertRow(View row, String name, String ip, int local) {
        assertEquals(name, ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        assertEquals(ip, ((TextView) row.findViewById(R.id.tv_ip)).getText().toString());
        assertEquals(local, row.findViewById(R.id.tv_local).getVisibility());
    }

    private static OnlineDeviceInfo device(String ip, String mac, String vendor, boolean local) {
        OnlineDeviceInfo device = new OnlineDeviceInfo();
        device.setIp(ip);
        device.setMacIp(mac);
        device.setSupplier(vendor);
        device.setLocal(local);
        return device;
    }

    /** The platform's int form of an IPv4 address: the first octet in the low byte. */
    private static int ipv4(String address) throws Exception {
        byte[] b = InetAddress.getByName(address).getAddress();
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        // getDeclaredField finds private fields of this class only, not inherited ones; the null
        // target passed to set works for static fields only.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
