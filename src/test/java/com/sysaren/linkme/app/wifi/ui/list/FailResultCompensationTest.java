package com.sysaren.linkme.app.wifi.ui.list;

import static com.sysaren.linkme.app.testing.Accounts.signIn;
import static com.sysaren.linkme.app.testing.Logs.logged;
import static com.sysaren.linkme.app.testing.RealTime.await;
import static com.sysaren.linkme.app.testing.RealTime.pass;
import static com.sysaren.linkme.app.wifi.ui.list.FailPage.dialogTexts;
import static com.sysaren.linkme.app.wifi.ui.list.FailPage.sessionExpires;
import static com.sysaren.linkme.app.wifi.ui.list.FailPage.tapInDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.sysaren.linkme.app.testing.ShadowRadio;
import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.lib.biswifi.ILibBisWifiContract;
import com.sysaren.linkme.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * The connect-failure page's header: the title and hint of the failure (F1), the action under it
 * (F2) and the compensation query behind it (F3), and the close button (F8). The compensation is
 * the server replacement's: user 10001 has one to claim in stubs/server-data.json.
 */
@RunWith(RobolectricTestRunner.class)
public class FailResultCompensationTest {

    private Application app;

    @Before
    public void setUp() {
        StubServer.start();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void theHeaderTellsTheFailureByItsType() {
        // as WifiConnectActivity opens it after a failed connect; signed out, nothing is offered
        FailPage failed = FailPage.open(app, 0, "连接超时，请重试");
        assertEquals("连接失败", failed.text(R.id.tv_fail_state).getText().toString());
        assertEquals("连接失败", failed.text(R.id.tv_fail_state_top).getText().toString());
        assertTrue(failed.shown(R.id.tv_fail_reason));
        assertEquals("连接超时，请重试", failed.text(R.id.tv_fail_reason).getText().toString());
        assertEquals(R.drawable.fail_top_icon,
                shadowOf(failed.activity.findViewById(R.id.iv_top_icon).getBackground()).getCreatedFromResId());
        assertFalse(failed.shown(R.id.rl_act_container));
        assertEquals(1, logged("WIFI_PAGE_OF_CONNECT_FAILED source=confail"));

        // a connect the user cancelled has no reason to tell
        assertFalse(FailPage.open(app, 0, "").shown(R.id.tv_fail_reason));

        FailPage noList = FailPage.open(app, 1, null);
        assertEquals("附近没有可用WiFi", noList.text(R.id.tv_fail_state).getText().toString());
        assertEquals("换个地方试试吧", noList.text(R.id.tv_fail_reason).getText().toString());
        assertEquals(R.drawable.scan_fial_icon,
                shadowOf(noList.activity.findViewById(R.id.iv_top_icon).getBackground()).getCreatedFromResId());
        assertEquals(1, logged("WIFI_PAGE_OF_CONNECT_FAILED source=no_list"));

        FailPage noFree = FailPage.open(app, 2, null);
        assertEquals("周围没有免费WiFi", noFree.text(R.id.tv_fail_state).getText().toString());
        assertFalse(noFree.shown(R.id.tv_fail_reason));
        assertEquals(1, logged("WIFI_PAGE_OF_CONNECT_FAILED source=no_freelist"));
    }

    @Test
    public void dataLeftIsOfferedAndUsingItOpensTheSignInPage() {
        signIn();
        // the data the host keeps for the user, in the file the flow library writes
        app.getSharedPreferences("flow_name_sharepre", Context.MODE_PRIVATE).edit()
                .putFloat("key_app_flow_remain", 120.5f).apply();

        FailPage page = FailPage.open(app, 0, "连接超时，请重试");

        assertTrue(page.shown(R.id.rl_act_container));
        assertEquals("去使用", page.text(R.id.btn_next).getText().toString());
        assertEquals("其他上网方式", page.text(R.id.tv_act_tittle).getText().toString());
        assertEquals("您还有示例流量可使用，上网同样快哦", page.text(R.id.tv_act_tips).getText().toString());

        long signIns = logged("signed in as");
        page.tapAction();
        assertEquals(signIns + 1, logged("signed in as"));
        assertTrue(page.activity.isFinishing());
        assertEquals(1, logged("WIFI_CLICK_USE_PA_FLOW source=confail"));
    }

    /**
     * The one compensation of the data file is claimed here, so the cases that spend or need it
     * run in this order: offered on two pages, an expired session, claimed, refused on the other.
     */
    @Test
    public void theCompensationIsOfferedClaimedOnceAndThenRefused() {
        signIn();
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        ShadowRadio.of(app).near("Linkme-Free", -50).saved(app, "Linkme-Free", "linkme1001");
        wm.enableNetwork(configured(wm, "Linkme-Free"), true);
        ILibBisWifiContract lib = ILibBisWifiContract.Factory.getSingleInstance();
        assertEquals("Linkme-Free", lib.getCurrentSSID(app));

        FailPage first = FailPage.open(app, 0, "连接超时，请重试");
        FailPage second = FailPage.open(app, 2, null);

        // no data left: the page leaves the Wi-Fi that failed and asks for a compensation 2 s later
        assertEquals(null, lib.getCurrentSSID(app));
        assertFalse(first.shown(R.id.rl_act_container));
        await(() -> first.shown(R.id.rl_act_container) && second.shown(R.id.rl_act_container));
        assertEquals("立即领取", first.text(R.id.btn_next).getText().toString());
        assertEquals("连接失败补偿", first.text(R.id.tv_act_tittle).getText().toString());
        assertEquals("送您一份免费上网流量，领取后即可使用", first.text(R.id.tv_act_tips).getText().toString());

        // the session has expired: the claim is turned away, the app signs in again, 重试 is offered
        sessionExpires();
        first.tapAction();
        assertEquals(1, logged("WIFI_CLICK_GET_FLOW_OF_CONNECT_FAILED source=confail"));
        await(AuthInfo::isLoggedIn);
        pass(100);
        assertEquals(List.of("领取失败，登录已过期，请重新登录", "重试"), dialogTexts());
        assertEquals("立即领取", first.text(R.id.btn_next).getText().toString());

        // signed in again, the retry claims it
        tapInDialog("重试");
        await(() -> dialogTexts().contains("领取成功，免费上网流量已到账"));
        assertEquals(List.of("领取成功，免费上网流量已到账", "去使用"), dialogTexts());
        assertEquals("去使用", first.text(R.id.btn_next).getText().toString());
        assertEquals("领取成功，免费上网流量已到账", first.text(R.id.tv_act_tips).getText().toString());
        long signIns = logged("signed in as");
        tapInDialog("去使用");
        assertEquals(signIns + 1, logged("signed in as"));
        assertTrue(first.activity.isFinishing());
        assertEquals(1, logged("WIFI_CLICK_VIEW_STATUS_OF_BUY source=confail"));

        // none left for the other page's offer
        second.tapAction();
        await(() -> !second.shown(R.id.rl_act_container));
        pass(100);
        assertEquals(List.of("领取失败，补偿已领完", "知道了"), dialogTexts());
        tapInDialog("知道了");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void anExpiredSessionAtTheQuerySignsInAgainAndOffersNothing() {
        signIn();
        FailPage page = FailPage.open(app, 0, "连接超时，请重试");
        sessionExpires();

        pass(2000);
        await(AuthInfo::isLoggedIn);

        pass(500);
        assertFalse(page.shown(R.id.rl_act_container));
    }

    @Test
    public void theCloseButtonClosesThePage() {
        FailPage page = FailPage.open(app, 0, "");

        page.activity.findViewById(R.id.iv_left_close).performClick();

        assertTrue(page.activity.isFinishing());
        assertEquals(R.anim.zero_alpha_hide, shadowOf(page.activity).getPendingTransitionExitAnimationResourceId());
    }

    private static int configured(WifiManager wm, String ssid) {
        for (WifiConfiguration c : wm.getConfiguredNetworks()) {
            if (("\"" + ssid + "\"").equals(c.SSID)) {
                return c.networkId;
            }
        }
        throw new AssertionError(ssid + " not saved");
    }
}
