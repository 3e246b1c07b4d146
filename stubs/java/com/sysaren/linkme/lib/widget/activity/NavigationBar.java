// Stand-in for the navigation bar that the maker's base activity draws above a page: back icon, title, right text.
package com.sysaren.linkme.lib.widget.activity;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** The left icon goes back (the activity's onBackPressed); the right text calls onRightTxtClick. */
public class NavigationBar extends RelativeLayout {

    static final int DEFAULT_BACKGROUND = 0xFF2E7CF6;

    private final ImageView leftIcon;
    private final TextView titleView;
    private final TextView rightText;

    NavigationBar(final BasicActivity activity) {
        super(activity);
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (48 * density);
        setBackgroundColor(DEFAULT_BACKGROUND);

        leftIcon = new ImageView(activity);
        leftIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        int pad = (int) (12 * density);
        leftIcon.setPadding(pad, pad, pad, pad);
        leftIcon.setImageDrawable(new BackArrow(Color.WHITE, 2 * density));
        leftIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
        LayoutParams left = new LayoutParams(height, height);
        left.addRule(ALIGN_PARENT_LEFT);
        addView(leftIcon, left);

        titleView = new TextView(activity);
        titleView.setTextSize(18);
        titleView.setTextColor(Color.WHITE);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        LayoutParams title = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        title.addRule(CENTER_IN_PARENT);
        title.leftMargin = height;
        title.rightMargin = height;
        addView(titleView, title);

        rightText = new TextView(activity);
        rightText.setTextSize(15);
        rightText.setTextColor(Color.WHITE);
        rightText.setGravity(Gravity.CENTER);
        rightText.setPadding(pad, 0, pad, 0);
        rightText.setVisibility(GONE);
        rightText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onRightTxtClick(v);
            }
        });
        LayoutParams right = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
        right.addRule(ALIGN_PARENT_RIGHT);
        addView(rightText, right);
    }

    public void hidden() {
        setVisibility(GONE);
    }

    public void setBackGroundColor(int color) {
        setBackgroundColor(color);
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleColor(int color) {
        titleView.setTextColor(color);
    }

    public void setLeftIcon(Drawable icon) {
        leftIcon.setImageDrawable(icon);
    }

    public void setLeftIcon(int resId) {
        leftIcon.setImageResource(resId);
    }

    public void showRightText() {
        rightText.setVisibility(VISIBLE);
    }

    public void setRightText(String text) {
        rightText.setText(text);
    }

    public void setRightTextColor(int color) {
        rightText.setTextColor(color);
    }

    public void setRightTextColor(ColorStateList colors) {
        rightText.setTextColor(colors);
    }

    /** The default back icon: a chevron pointing left. */
    private static final class BackArrow extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        BackArrow(int color, float stroke) {
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        @Override
        public void draw(Canvas canvas) {
            float w = getBounds().width();
            float h = getBounds().height();
            Path path = new Path();
            path.moveTo(getBounds().left + w * 0.65f, getBounds().top + h * 0.2f);
            path.lineTo(getBounds().left + w * 0.3f, getBounds().top + h * 0.5f);
            path.lineTo(getBounds().left + w * 0.65f, getBounds().top + h * 0.8f);
            canvas.drawPath(path, paint);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
