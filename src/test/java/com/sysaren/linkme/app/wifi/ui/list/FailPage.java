package com.sysaren.linkme.app.wifi.ui.list;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.biswifi.entity.WItem;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The connect-failure page as the tests drive it: opened as WifiConnectActivity opens it, its views, its dialogs. */
final class FailPage {

    final ActivityController<FailResultActivity> controller;
    final FailResultActivity activity;

    private FailPage(ActivityController<FailResultActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Opens the page with the extras WifiConnectActivity.openFailPage puts (fail_type, fail_reason). */
    static FailPage open(Context context, int failType, String failReason) {
        Intent intent = new Intent(context, FailResultActivity.class);
        intent.putExtra("fail_type", failType);
        intent.putExtra("fail_reason", failReason);
        return new FailPage(Robolectric.buildActivity(FailResultActivity.class, intent).setup());
    }

    TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    boolean shown(int id) {
        View v = activity.findViewById(id);
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Taps the action button under the header (去使用 / 立即领取). */
    void tapAction() {
        text(R.id.btn_next).performClick();
    }

    ListView list() {
        return (ListView) activity.findViewById(R.id.lv_wifi_list);
    }

    WifiListAdapter adapter() {
        return (WifiListAdapter) ((android.widget.HeaderViewListAdapter) list().getAdapter()).getWrappedAdapter();
    }

    /** The rows as shown: group titles in brackets, then the hotspots' names. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        WifiListAdapter adapter = adapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            WItem item = adapter.getWifiItem(i);
            rows.add(item == null ? "[" + ((TextView) row.findViewById(R.id.tv_title_name)).getText() + "]"
                    : ((TextView) row.findViewById(R.id.tv_item_name)).getText().toString());
        }
        return rows;
    }

    /** The row view of that hotspot, as the list binds it. */
    View row(String ssid) {
        WifiListAdapter adapter = adapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            WItem item = adapter.getWifiItem(i);
            if (item != null && ssid.equals(item.ssid)) {
                return adapter.getView(i, null, list());
            }
        }
        throw new AssertionError(ssid + " is not listed: " + rows());
    }

    /** Taps that hotspot's row. */
    void tapRow(String ssid) {
        row(ssid).findViewById(R.id.ll_item).performClick();
    }

    /** The title row of the luck group. */
    View luckTitle() {
        WifiListAdapter adapter = adapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list());
            if (adapter.getWifiItem(i) == null
                    && "手气WiFi".contentEquals(((TextView) row.findViewById(R.id.tv_title_name)).getText())) {
                return row;
            }
        }
        throw new AssertionError("no luck group: " + rows());
    }

    // ---- dialogs

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("no dialog shown", d != null && d.isShowing());
        return d;
    }

    /** Every visible text of the dialog showing last. */
    static List<String> dialogTexts() {
        List<String> texts = new ArrayList<>();
        collect(dialog().getWindow().getDecorView(), texts);
        return texts;
    }

    /** Taps the visible text of the dialog showing last (a button). */
    static void tapInDialog(String label) {
        TextView view = find(dialog().getWindow().getDecorView(), label);
        if (view == null) {
            fail("no " + label + " in " + dialogTexts());
        }
        view.performClick();
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static TextView find(View v, String label) {
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) {
            return (TextView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the user

    /**
     * The session ends behind the app's back: the sign-in library no longer holds it, so the next
     * request carries none and the server replacement answers 401, as it does for a session it
     * does not know.
     */
    static void sessionExpires() {
        ReflectionHelpers.setField(ILibBisAuthContract.Factory.getSingleInstance(), "user", null);
    }
}
