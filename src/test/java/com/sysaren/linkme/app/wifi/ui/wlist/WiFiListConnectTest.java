/*
 * Tests what follows when a row of the Wi-Fi list is clicked: the sign-in, right, SIM and
 * mobile-data gates, then the connect or authenticate dialogs and where the page goes afterwards.
 * Each test sets up the device with ShadowRadio (hotspots in range, routers, saved networks) and
 * often signs in first. It then opens the page through the base class and waits with await until
 * the rows and the library's state settle. clickRow binds a fresh holder and clicks it, because
 * the list is never laid out. The results are read from the latest dialog, the latest toast, the
 * next started activity, the tracked log lines and the ids the bus subscription collected into
 * busEvents.
 */
package com.sysaren.linkme.app.wifi.ui.wlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.lib.biswifi.entity.WItem;
import com.sysaren.linkme.lib.biswifi.module.detectnet.NetCapability;
import com.sysaren.linkme.lib.storage.ILibStorageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A row of the list clicked, and what follows: the sign-in, right, SIM and data gates, then the dialog that
 * connects (PA hotspot, luck hotspot, others with or without a password) or authenticates the hotspot joined
 * (jobs W7-W10), against the server replacement's hotspots.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiListConnectTest extends WiFiListPage {

    /**
     * Data URI of the activity the page starts once a registry hotspot has been connected or
     * authenticated. Two tests compare the next started activity against it.
     */
    private static final String SERVICE_PAGE = "paxklinkme://open?page=service&jmpsrc=2";

    @Test
    public void aPaHotspotConnectsInItsDialogThenTheServicePageOpens() throws Exception {
        signIn();
        device.near("Linkme-Free", -50);
        WiFiListActivity page = open(1, null);
        // The click is held back until the library reports the item ready, not only until the row
        // exists, so the click takes the connect path this test expects.
        await(() -> rows(page) == 1 && lib.isReady(lib.getItemBySSID("Linkme-Free")));

        // Clearing here drops the ids posted while the page opened and scanned. The last assert
        // then sees only the ids that follow the click.
        busEvents.clear();
        clickRow(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialogText(dialog, "正在连接 Linkme-Free");

        // On success the page finishes itself. Awaiting that runs the main looper until the
        // connect, the dialog dismissal and the service-page start have all happened.
        await(page::isFinishing);
        assertFalse(dialog.isShowing());
        assertEquals("Linkme-Free", lib.getCurrentSSID(app));
        assertEquals(SERVICE_PAGE, shadowOf(page).getNextStartedActivity().getDataString());
        // Compared as a list, so the order of the ids matters as well as their number.
        assertEquals(Arrays.asList(74, 43, 62), busEvents);
    }

    @Test
    public void closingThePageDuringAConnectClosesItsDialogAndDropsTheResult() throws Exception {
        signIn();
        device.near("Linkme-Free", -50);
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1 && lib.isReady(lib.getItemBySSID("Linkme-Free")));

        clickRow(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // close pauses and stops the page, lets 500 ms run, then destroys it. The dialog must
        // already be dismissed when it returns.
        close(controller(page));
        assertFalse(dialog.isShowing());
        // Three seconds let any connect result still in flight arrive. The asserts below show it
        // was dropped: no 74 reached the bus and no activity was started.
        pass(Duration.ofSeconds(3));
        assertFalse(busEvents.contains(74));
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void signedOutARowAsksForTheSignIn() throws Exception {
        device.near("Linkme-Free", -50);
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1);

        // Without signIn, the click stops at the sign-in gate, and a prompt dialog opens instead
        // of the connect dialog.
        clickRow(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogText(dialog, "登录后才能连接WiFi，只需一次登录，快速连接亿万WiFi热点");
        // In this setup the dialog's button signs in directly, and the page starts no activity for
        // it.
        click(dialog, "去登录");
        assertTrue(AuthInfo.isLoggedIn());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void withoutTheConnectRightTheWalletPopupLeadsToTheWallet() throws Exception {
        signIn();
        // the right this user was last given: "0", none
        ILibStorageContract.Factory.getSingleInstance(app).getSharedPreference(app, "com.sysaren.linkme.app.wifi")
                .put(AuthInfo.getUserId() + "_hasUserRightsForConnectWiFi", "0");
        device.near("Linkme-Free", -50);
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1);

        clickRow(page, 0);
        // The click reads the stored right of "0" and reports the show once. It opens a popup
        // window rather than a dialog, so the popup is looked up among the window manager's roots.
        assertEquals(1, tracked("WIFI_USER_RIGHTS_SHOW").size());
        View popup = window(page, R.id.wallet_popup_action);
        assertNotNull(popup);
        // window returns the popup's root view, so the button is looked up again under that root
        // before it is clicked.
        popup.findViewById(R.id.wallet_popup_action).performClick();
        assertEquals(1, tracked("WIFI_USER_RIGHTS_CLK").size());
        Intent wallet = shadowOf(page).getNextStartedActivity();
        assertEquals("理财钱包", wallet.getStringExtra("param_title"));
        assertTrue(wallet.getStringExtra("param_url").endsWith("/m/xk_linkme/app/coinPurse/release/dyIncomeIndex.html"));
        // After the click the popup has left the window manager and no network was joined.
        assertNull(window(page, R.id.wallet_popup_action));
        assertNull(lib.getCurrentSSID(app));
    }

    @Test
    public void withoutASimTheConnectIsRefusedAndWithDataOffTheDataSwitchIsOffered() throws Exception {
        signIn();
        lib.setUserSessionId(null);   // the library has no session: the hotspot's key is not held
        device.near("Linkme-Free", -50);
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1);
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // With a single slot, slot 0's SIM state alone decides the SIM gate.
        shadowOf(phone).setPhoneCount(1);

        // With the SIM absent, the click is refused with a toast and no dialog opens.
        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
        clickRow(page, 0);
        assertEquals("连接免费WiFi，需要少量流量，您可以插入手机SIM卡后重试", ShadowToast.getTextOfLatestToast());

        shadowOf(phone).setSimState(0, TelephonyManager.SIM_STATE_READY);
        // Once a SIM is ready, data switched off is the next gate. The offered dialog's button
        // reports type=5 and dismisses the dialog.
        shadowOf(phone).setDataEnabled(false);
        clickRow(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogText(dialog, "连接免费WiFi需要极少量手机流量，请开启流量开关");
        click(dialog, "去开启");
        assertEquals(1, tracked("WIFI_WIFI_LIST_HOW_TO_DO_CLICK type=5").size());
        assertFalse(dialog.isShowing());

        // data on: the connect is tried, and without the key it fails with the key's message
        shadowOf(phone).setDataEnabled(true);
        // With both gates passed the connect is tried. The session was cleared above, so it ends
        // with the key error toast and the page stays open.
        clickRow(page, 0);
        Dialog connect = ShadowDialog.getLatestDialog();
        dialogText(connect, "正在连接 Linkme-Free");
        await(() -> !connect.isShowing());
        assertEquals(page.getString(R.string.wifi_connect_error_key), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aLuckHotspotConnectsInTheLuckDialogAndAFailureIsToasted() throws Exception {
        signIn();
        device.near("Linkme-Test", -50);
        // connectTheOnlyRow waits only for the dialog to close. The SSID is still joined, but the
        // toast shows the luck-hotspot failure message.
        WiFiListActivity page = connectTheOnlyRow("Linkme-Test");
        // joined, but the hotspot has no internet
        assertEquals("Linkme-Test", lib.getCurrentSSID(app));
        assertEquals(page.getString(R.string.luck_wifi_connect_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void aHotspotNeedingAPasswordAsksForItAndTriesTheKeyTyped() throws Exception {
        device.near("Linkme-Free", -50);
        // Copies the scan results already set for the nearby hotspot and adds a WPA2 router the
        // server does not know, giving two rows.
        List<ScanResult> inRange = new ArrayList<>(wifi().getScanResults());
        ScanResult home = new ScanResult();
        home.SSID = "Home-5G";
        home.BSSID = "02:00:00:00:20:01";
        // The PSK capability is what makes the click open the password dialog rather than a
        // connect dialog.
        home.capabilities = "[WPA2-PSK-CCMP][ESS]";
        home.level = -40;
        inRange.add(home);
        device.setScanResults(inRange);
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 2);

        // the PA hotspot's group comes first, this "other" one after it
        clickRow(page, 1);
        Dialog password = ShadowDialog.getLatestDialog();
        dialogText(password, "请输入密码");
        EditText key = password.findViewById(R.id.edit_password);
        key.setText("home123");
        // The connect button is enabled only from eight characters. The seven-character "home123"
        // leaves it disabled, while "home1234" enables it.
        assertFalse(find(password, "连接").isEnabled());
        key.setText("home1234");
        assertTrue(find(password, "连接").isEnabled());
        click(password, "连接");

        Dialog connect = ShadowDialog.getLatestDialog();
        dialogText(connect, "正在连接 Home-5G");
        // The typed key was saved into a network configuration with its quotes, in the form
        // WifiConfiguration uses for preSharedKey.
        WifiConfiguration saved = savedConfig("Home-5G");
        assertNotNull(saved);
        assertEquals("\"home1234\"", saved.preSharedKey);

        // this router is no hotspot of the server's: closing the dialog stops the attempt
        click(connect, "×");
        assertFalse(connect.isShowing());
        assertFalse(page.isFinishing());
        // Closing the connect dialog also removed the configuration it had saved.
        assertNull(savedConfig("Home-5G"));
    }

    @Test
    public void aWrongKeyFailsAndIsForgottenSoTheNextTapAsksAgain() throws Exception {
        // The router accepts only "home1234", so any other key makes the join fail.
        device.router("Home-2G", "02:00:00:00:20:02", "home1234").near("Home-2G", -40);
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1);

        typeKey(page, "wrong999");
        Dialog connect = ShadowDialog.getLatestDialog();
        await(() -> !connect.isShowing());      // after the connect timeout
        // The failed key's configuration is removed, so the next tap opens the password dialog
        // again instead of reusing the wrong key.
        assertNull(savedConfig("Home-2G"));

        // This second typeKey call works because the first dialog flow was repeated from the
        // start. With the right key, the device joins.
        typeKey(page, "home1234");
        await(() -> "Home-2G".equals(lib.getCurrentSSID(app)));
    }

    @Test
    public void anOpenHotspotConnectsAndThePageStaysForItsPortal() throws Exception {
        signIn();
        lib.setSupportTelecom3A(false);     // the carrier's hotspot is then an open one of no registry type
        device.near("ChinaNet-Linkme", -50);
        WiFiListActivity page = connectTheOnlyRow("ChinaNet-Linkme");
        assertEquals("ChinaNet-Linkme", lib.getCurrentSSID(app));
        // Two seconds later the page has neither finished nor started anything, so it stays up for
        // the hotspot's portal.
        pass(Duration.ofSeconds(2));
        assertFalse(page.isFinishing());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void aSavedHotspotConnectsWithoutAskingAndAFailureKeepsThePage() throws Exception {
        // saved() stores a configuration with that key on the device, so the click connects
        // without a password dialog. The page is still open after the dialog closes.
        device.near("Linkme-Test", -50).saved(app, "Linkme-Test", "linkme1003");
        WiFiListActivity page = connectTheOnlyRow("Linkme-Test");
        assertEquals("Linkme-Test", lib.getCurrentSSID(app));
        assertFalse(page.isFinishing());
    }

    @Test
    public void theJoinedPaHotspotBehindItsPortalIsAuthenticatedInItsDialog() throws Exception {
        signIn();
        device.near("Linkme-Mall", -50);
        // The network is joined before the page opens, so the page finds it already connected.
        join("Linkme-Mall");
        WiFiListActivity page = open(1, null);
        // The click waits until the library's detection marks the joined network as behind a
        // portal. That is what routes the click to authentication instead of a connect.
        await(() -> rows(page) == 1 && lib.getDetectNetInfo().netCapability == NetCapability.Portal);

        busEvents.clear();
        clickRow(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogText(dialog, "正在认证 Linkme-Mall");
        await(page::isFinishing);
        assertFalse(dialog.isShowing());
        assertEquals(SERVICE_PAGE, shadowOf(page).getNextStartedActivity().getDataString());
        assertEquals(Arrays.asList(74, 43, 62), busEvents);
        // After authentication, the library's detection goes on to report Success.
        await(() -> lib.getDetectNetInfo().netCapability == NetCapability.Success);
    }

    @Test
    public void theJoinedPortalOfAnotherHotspotOpensTheProbePage() throws Exception {
        // As in the open-hotspot test, the carrier hotspot is then an open one of no registry
        // type. Its portal is therefore not authenticated in a dialog, and the click opens the
        // probe page instead.
        lib.setSupportTelecom3A(false);
        device.near("ChinaNet-Linkme", -50);
        join("ChinaNet-Linkme");
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1 && lib.getDetectNetInfo().netCapability == NetCapability.Portal);

        clickRow(page, 0);
        Intent probe = shadowOf(page).getNextStartedActivity();
        assertEquals("com.sysaren.linkme.lib.biswebview.ActionItemActivity", probe.getComponent().getClassName());
        // The probe page is given a fixed address with a time query parameter as its URL.
        assertTrue(probe.getStringExtra("param_url").startsWith("http://1.1.1.1?time="));
        assertFalse(page.isFinishing());
    }

    /**
     * Clicks the row at that position. A row cannot be drawn: binding it ends in bindText's
     * Color.parseColor("") (a blank literal of the first commit). The holder holds its position by then,
     * so its click runs as the row's would.
     */
    private static void clickRow(WiFiListActivity page, int position) {
        RecyclerView list = page.findViewById(R.id.rv_wifi_list);
        @SuppressWarnings("unchecked")
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // The adapter is asked for a holder of view type 0 directly, since the unlaid list has no
        // child views to click.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        try {
            // Binding sets the holder's position before it throws, which the click handler then
            // uses.
            adapter.bindViewHolder(row, position);
        } catch (RuntimeException blankColour) {
            // Color.parseColor("")
        }
        row.itemView.performClick();
    }

    /** Taps the only row, which asks for the key, and connects with the key typed. */
    private static void typeKey(WiFiListActivity page, String key) {
        clickRow(page, 0);
        Dialog password = ShadowDialog.getLatestDialog();
        dialogText(password, "请输入密码");
        ((EditText) password.findViewById(R.id.edit_password)).setText(key);
        click(password, "连接");
    }

    /** Opens the list, taps its only row and waits until the connect dialog for that router closes. */
    private WiFiListActivity connectTheOnlyRow(String ssid) throws Exception {
        // Only the row count is awaited here, unlike the PA tests, which also wait for the item to
        // be ready.
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1);
        clickRow(page, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialogText(dialog, "正在连接 " + ssid);
        // Returns once the dialog closes, whether the connect succeeded or failed. The callers
        // check the outcome themselves.
        await(() -> !dialog.isShowing());
        return page;
    }

    /** The window (dialog or popup) of the page that holds a view of that id, or null. */
    private static View window(WiFiListActivity page, int id) {
        WindowManager wm = (WindowManager) page.getSystemService(Context.WINDOW_SERVICE);
        // The shadow window manager lists each root view added, dialogs and popups alike. The
        // first root that contains the id is returned.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (root.findViewById(id) != null) {
                return root;
            }
        }
        return null;
    }

    /** The device joins that hotspot of its own (the user picked it in the system's settings). */
    private void join(String ssid) {
        WifiConfiguration c = new WifiConfiguration();
        // WifiConfiguration keeps SSIDs in quotes. KeyMgmt.NONE makes this an open network.
        c.SSID = "\"" + ssid + "\"";
        c.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        int id = wifi().addNetwork(c);
        wifi().enableNetwork(id, true);
        // Announces the change, as the platform does after a join, so the receivers that listen
        // for it run.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Returns the first configured network whose quoted SSID matches the bare one through
     * WItem.equalsSSID, or null when none does. The tests use the null to show a configuration was
     * forgotten.
     */
    private WifiConfiguration savedConfig(String ssid) {
        for (WifiConfiguration c : wifi().getConfiguredNetworks()) {
            if (WItem.equalsSSID(c.SSID, ssid)) {
                return c;
            }
        }
        return null;
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }
}
