package com.sysaren.linkme.app.w.ui.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
@RunWith(RobolectricTestRunner.class)
public class SelectWiFiPlaceActivityTest {

    /** Each page a test starts, stopped after it as the user would leave it. */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void leavePages() {
        for (ActivityController<?> page : started) {
            page.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> page = Robolectric.buildActivity(type, intent).setup();
        started.add(page);
        return page.get();
    }

    @Test
    public void pickerReturnsTheChosenPlaceType() {
        SelectWiFiPlaceActivity picker = open(SelectWiFiPlaceActivity.class, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        // The first place opens with its types; a tap on one selects it and 完成 returns it.
        tap(picker, "咖啡厅");
        tap(picker, "完成");
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent data = shadowOf(picker).getResultIntent();
        assertEquals("餐饮", data.getStringExtra("feed_back_first_category"));
        assertEquals("咖啡厅", data.getStringExtra("feed_back_second_category"));
    }

    @Test
    public void pickerOpensOnThePlaceChosenBefore() {
        Intent intent = new Intent().putExtra("feed_back_first_category", "交通")
                .putExtra("feed_back_second_category", "火车站");
        SelectWiFiPlaceActivity picker = open(SelectWiFiPlaceActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        // That place is open with its type selected; the first place stays closed.
        assertTrue(find(picker.getWindow().getDecorView(), "火车站").isSelected());
        assertNull(find(picker.getWindow().getDecorView(), "咖啡厅"));
        tap(picker, "完成");
        Intent data = shadowOf(picker).getResultIntent();
        assertEquals("交通", data.getStringExtra("feed_back_first_category"));
        assertEquals("火车站", data.getStringExtra("feed_back_second_category"));
    }

    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no view shows " + text, view);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
