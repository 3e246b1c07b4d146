// Stand-in for the maker's UI utilities: unit conversion, visibility and the double-click guard.
package com.sysaren.linkme.immutable.utils;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

public final class UiUtil {

    /** Two clicks closer than this count as one. */
    private static final long DOUBLE_CLICK_MS = 500;

    private static long lastClickTime;

    private UiUtil() {
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int px2dip(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** Sets the visibility of a view that exists, only when it changes. */
    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    /** True when the previous click came less than DOUBLE_CLICK_MS ago; such a click is dropped. */
    public static synchronized boolean isFastDoubleClick() {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < DOUBLE_CLICK_MS) {
            return true;
        }
        lastClickTime = now;
        return false;
    }
}
