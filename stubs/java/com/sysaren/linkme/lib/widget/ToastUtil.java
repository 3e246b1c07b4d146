// Stand-in for the maker's toast helper: short messages, from any thread, optionally with an icon.
package com.sysaren.linkme.lib.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class ToastUtil {

    private ToastUtil() {
    }

    public static void toast(Context context, String text) {
        toast(context, text, Toast.LENGTH_SHORT);
    }

    public static void toast(Context context, int textResId) {
        toast(context, context.getString(textResId), Toast.LENGTH_SHORT);
    }

    public static void toast(final Context context, final String text, final int duration) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    /**
     * A toast with an icon above the text. The icon shows only when its id resolves in this
     * program's resources (an id of another bundle gives the plain text toast).
     */
    public static void toastWithIcon(final Context context, final String text, final int iconResId) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
                Drawable icon = loadIcon(context, iconResId);
                if (icon != null) {
                    toast.setView(iconView(context, icon, text));
                    toast.setGravity(Gravity.CENTER, 0, 0);
                }
                toast.show();
            }
        });
    }

    private static Drawable loadIcon(Context context, int resId) {
        try {
            return context.getResources().getDrawable(resId, context.getTheme());
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    private static LinearLayout iconView(Context context, Drawable icon, String text) {
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(pad, pad, pad, pad);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        ImageView image = new ImageView(context);
        image.setImageDrawable(icon);
        box.addView(image, new LinearLayout.LayoutParams((int) (40 * density), (int) (40 * density)));
        TextView message = new TextView(context);
        message.setText(text);
        message.setTextColor(Color.WHITE);
        message.setTextSize(14);
        message.setPadding(0, pad / 2, 0, 0);
        box.addView(message);
        return box;
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
