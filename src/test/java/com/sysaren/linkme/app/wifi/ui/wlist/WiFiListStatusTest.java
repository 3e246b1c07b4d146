/*
 * Tests the list page's opening, its list and its status banner as the radio, the location switch
 * and the hotspots in range change. The banner state is read through state(), the tag of the
 * how-to-do text. In these tests 0 shows the list, 1 means Wi-Fi is off, 2 means no hotspot, 4
 * means location is off, and 6 is the loading banner. Tests change the device through ShadowRadio,
 * WifiManager, LocationManager or broadcasts. They then drive the library with updateList or the
 * activity's lifecycle, and wait with await or pass for the page to follow. LockedRadio replaces
 * the radio for the one test where apps cannot switch Wi-Fi.
 */
package com.sysaren.linkme.app.wifi.ui.wlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The list page's opening, its list and its status banner with the banner's actions, as the radio, the
 * location switch and the hotspots in range change (jobs W1-W6, W11, W12).
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiListStatusTest extends WiFiListPage {

    @Test
    public void opensFromItsSourceAndToastsAFailReasonOncePerVisit() throws Exception {
        // Source 2 with a reason: the reason is toasted, and the opening is reported once with an
        // empty status.
        WiFiListActivity first = open(2, "连接超时，请稍后重试");
        assertEquals("连接超时，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertEquals(1, tracked("WIFI_GO_WIFI_LIST_TYPE source=2 status=").size());

        // opened again while the first page lives: the reason is not toasted a second time
        int toasts = ShadowToast.shownToastCount();
        WiFiListActivity second = open(2, "WiFi密码错误，连接失败");
        assertEquals(toasts, ShadowToast.shownToastCount());

        // a page closing clears the mark; an unknown source (-1) is not reported
        close(controller(second));
        // Once the second page has closed, the reason is toasted again even though the first page
        // still lives. Source -1 adds no report, so the total stays at two.
        open(-1, "WiFi密码错误，连接失败");
        assertEquals("WiFi密码错误，连接失败", ShadowToast.getTextOfLatestToast());
        assertEquals(2, tracked("WIFI_GO_WIFI_LIST_TYPE").size());
        assertFalse(first.isFinishing());
    }

    @Test
    public void listsTheHotspotsInRangeAndFollowsTheScans() throws Exception {
        device.near("Linkme-Free", -50).near("Linkme-Mall", -70);
        WiFiListActivity page = open(1, null);
        // State 0 hides the status banner and shows the list.
        await(() -> rows(page) == 2 && Integer.valueOf(0).equals(state(page)));
        assertFalse(shown(page, R.id.ll_status));
        assertTrue(shown(page, R.id.ll_wifi_list));

        device.near("Linkme-Test", -60);
        // updateList makes the library scan again, and the open page follows the new list to three
        // rows without being reopened.
        lib.updateList();
        await(() -> rows(page) == 3);
        assertEquals(0, state(page));
    }

    @Test
    public void noHotspotShowsTheGuidesAndRefreshScansAgain() throws Exception {
        WiFiListActivity page = open(1, null);
        await(() -> Integer.valueOf(2).equals(state(page)));
        assertEquals("没有找到WiFi热点", text(page, R.id.tv_status_reason));
        assertEquals("附近没有WiFi，或者位置权限未开启", text(page, R.id.tv_how_to_do));
        assertTrue(shown(page, R.id.tv_check_location_permission) && shown(page, R.id.tv_refresh_list));
        assertEquals(1, tracked("WIFI_WIFI_LIST_SHOW_ERROR_STAUS source=1").size());

        device.near("Linkme-Free", -50);
        page.findViewById(R.id.tv_refresh_list).performClick();
        // The refresh sets state 6 within the click itself, with the loading image shown. The scan
        // that follows finds the hotspot, returns to state 0 and hides the image.
        assertEquals(6, state(page));
        assertEquals("WiFi列表获取中", text(page, R.id.tv_status_reason));
        assertTrue(shown(page, R.id.img_loading));
        assertEquals(1, tracked("WIFI_WIFI_LIST_HOW_TO_DO_CLICK type=4").size());
        await(() -> rows(page) == 1 && Integer.valueOf(0).equals(state(page)));
        assertFalse(shown(page, R.id.img_loading));
    }

    @Test
    public void locationPermissionButtonOpensThePermissionPageAndWaits() throws Exception {
        WiFiListActivity page = open(1, null);
        await(() -> Integer.valueOf(2).equals(state(page)));

        page.findViewById(R.id.tv_check_location_permission).performClick();
        // The permission button opens this package's details settings, reports type=1 and puts the
        // banner into the waiting state 6.
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertEquals(1, tracked("WIFI_WIFI_LIST_HOW_TO_DO_CLICK type=1").size());
        assertEquals(6, state(page));

        // back from the settings with nothing in range: the list is read again and the banner returns
        controller(page).pause().resume();
        pass(Duration.ofSeconds(7));
        await(() -> Integer.valueOf(2).equals(state(page)));
    }

    @Test
    public void wifiOffShowsItsBannerAndTheBannerSwitchesTheRadioOn() throws Exception {
        device.near("Linkme-Free", -50);
        // The radio is switched off before opening, so the first state the page reaches is 1.
        wifi().setWifiEnabled(false);
        WiFiListActivity page = open(1, null);
        await(() -> Integer.valueOf(1).equals(state(page)));
        assertEquals("WiFi开关未开启", text(page, R.id.tv_status_reason));
        assertTrue(text(page, R.id.tv_how_to_do).startsWith("查找WiFi，请开启WiFi开关"));
        // the go-to arrow after the words
        Spanned howToDo = (Spanned) ((TextView) page.findViewById(R.id.tv_how_to_do)).getText();
        assertEquals(1, howToDo.getSpans(0, howToDo.length(), ImageSpan.class).length);
        assertFalse(shown(page, R.id.tv_check_location_permission) || shown(page, R.id.tv_refresh_list));
        assertEquals(1, tracked("WIFI_WIFI_LIST_SHOW_ERROR_STAUS source=3").size());

        // Where apps may switch Wi-Fi, tapping the text turns the radio on directly, and the list
        // then fills with the nearby hotspot.
        page.findViewById(R.id.tv_how_to_do).performClick();
        assertEquals(1, tracked("WIFI_WIFI_LIST_HOW_TO_DO_CLICK type=3").size());
        assertTrue(wifi().isWifiEnabled());
        await(() -> rows(page) == 1 && Integer.valueOf(0).equals(state(page)));
    }

    /** The radio of a device that does not let apps switch Wi-Fi (Android 10 on, for this target SDK). */
    @Implements(WifiManager.class)
    public static class LockedRadio extends ShadowRadio {
        /** The user switches Wi-Fi off in the system. */
        void switchOff() {
            // Calls the parent shadow's setter, which does change the radio. The override below is
            // what app code reaches.
            super.setWifiEnabled(false);
        }

        @Override
        @Implementation
        protected boolean setWifiEnabled(boolean enabled) {
            // Returning false without changing anything keeps the radio off whatever the page
            // asks.
            return false;
        }
    }

    @Test
    @Config(shadows = LockedRadio.class)
    public void wifiThatStaysOffAfterTenSecondsOffersTheWifiSettings() throws Exception {
        ((LockedRadio) ShadowRadio.of(app)).switchOff();
        // Registers a resolver for the Wi-Fi settings action, so the dialog's button has an
        // activity to start.
        settingsApp(Settings.ACTION_WIFI_SETTINGS);
        WiFiListActivity page = open(1, null);
        await(() -> Integer.valueOf(1).equals(state(page)));
        pass(Duration.ofSeconds(1));

        // The tap tries to switch the radio on and waits in state 6. Nine seconds later it is
        // still waiting. Two seconds more, eleven after the tap, it falls back to state 1 and
        // shows the failed-tip dialog.
        page.findViewById(R.id.tv_how_to_do).performClick();
        assertEquals(6, state(page));
        pass(Duration.ofSeconds(9));
        assertEquals(6, state(page));
        pass(Duration.ofSeconds(2));
        assertEquals(1, state(page));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(page.getString(R.string.wifi_open_failed_tip), dialogText(dialog, page.getString(R.string.wifi_open_failed_tip)));

        // The dialog's button starts the Wi-Fi settings. The cancel button then dismisses the
        // dialog.
        click(dialog, "去开启");
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        click(dialog, page.getString(R.string.wifi_list_buy_cancel));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void locationOffShowsItsBannerWhichOpensTheLocationSettings() throws Exception {
        // Location off, with a location settings page available to start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        settingsApp(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        WiFiListActivity page = open(1, null);
        await(() -> Integer.valueOf(4).equals(state(page)));
        assertEquals("定位服务未开启", text(page, R.id.tv_status_reason));
        assertTrue(text(page, R.id.tv_how_to_do).startsWith("查找WiFi，请开启定位服务"));
        assertEquals(1, tracked("WIFI_WIFI_LIST_SHOW_ERROR_STAUS source=2").size());

        page.findViewById(R.id.tv_how_to_do).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(page).getNextStartedActivity().getAction());
        assertEquals(1, tracked("WIFI_WIFI_LIST_HOW_TO_DO_CLICK type=2").size());

        // switched on in the settings; back on the page the state is checked again
        controller(page).pause();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        controller(page).resume();
        pass(Duration.ofSeconds(7));
        await(() -> Integer.valueOf(2).equals(state(page)));
    }

    @Test
    public void followsTheRadioSwitchedInTheSystem() throws Exception {
        device.near("Linkme-Free", -50);
        WiFiListActivity page = open(1, null);
        await(() -> rows(page) == 1 && Integer.valueOf(0).equals(state(page)));

        // The broadcast lets the page see the radio off: the rows clear and state 1 shows.
        // Switched back on, the list returns.
        wifi().setWifiEnabled(false);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        await(() -> Integer.valueOf(1).equals(state(page)) && rows(page) == 0);

        wifi().setWifiEnabled(true);
        app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        await(() -> rows(page) == 1 && Integer.valueOf(0).equals(state(page)));
    }

    @Test
    public void resumingChecksAnErrorStateAgainAndClosingStopsListening() throws Exception {
        wifi().setWifiEnabled(false);
        WiFiListActivity page = open(1, null);
        await(() -> Integer.valueOf(1).equals(state(page)));

        // switched on while the page was hidden, with no broadcast reaching the library
        controller(page).pause().stop();
        wifi().setWifiEnabled(true);
        assertEquals(1, state(page));
        controller(page).start().resume();
        await(() -> Integer.valueOf(2).equals(state(page)));

        // closed, the page no longer hears of the scans
        close(controller(page));
        device.near("Linkme-Free", -50);
        lib.updateList();
        pass(Duration.ofSeconds(1));
        assertEquals(0, rows(page));
    }

    private WifiManager wifi() {
        return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }
}
