// Stand-in for the maker's dialog: title, message, an added container view, positive, negative and close buttons.
package com.sysaren.linkme.lib.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Built in code. The title shows once set, the message once set, the close button only when made
 * visible; both buttons show unless hidden. Clicks go to the listener (BUTTON_POSITIVE,
 * BUTTON_NEGATIVE, 0 for the close button) and do not dismiss the dialog.
 */
public class SpecialDialog extends Dialog {

    private static final int BUTTON_CLOSE = 0;

    protected Context context;

    private final float density;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout body;
    private final FrameLayout container;
    private final View buttonDivider;
    private final LinearLayout buttonRow;
    private final TextView negativeButton;
    private final View buttonGap;
    private final TextView positiveButton;
    private final TextView closeButton;
    private boolean positiveShown = true;
    private boolean negativeShown = true;
    private DialogInterface.OnClickListener listener;

    public SpecialDialog(Context context) {
        this(context, 2);
    }

    /** buttons: how many buttons the dialog starts with, 1 (positive only) or 2. */
    public SpecialDialog(Context context, int buttons) {
        super(context);
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.WHITE);
        bg.setCornerRadius(dp(10));
        card.setBackground(bg);

        titleView = text(17, 0xFF222222);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(dp(40), dp(20), dp(40), 0);
        titleView.setVisibility(View.GONE);
        card.addView(titleView, matchWrap());

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(16), dp(20), dp(20));
        messageView = text(15, 0xFF444444);
        messageView.setVisibility(View.GONE);
        body.addView(messageView, matchWrap());
        container = new FrameLayout(context);
        body.addView(container, matchWrap());
        card.addView(body, matchWrap());

        buttonDivider = new View(context);
        buttonDivider.setBackgroundColor(0xFFE0E0E0);
        card.addView(buttonDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        buttonRow = new LinearLayout(context);
        negativeButton = button(0xFF666666, DialogInterface.BUTTON_NEGATIVE);
        buttonRow.addView(negativeButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        buttonGap = new View(context);
        buttonGap.setBackgroundColor(0xFFE0E0E0);
        buttonRow.addView(buttonGap, new LinearLayout.LayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
        positiveButton = button(0xFF2E7CF6, DialogInterface.BUTTON_POSITIVE);
        buttonRow.addView(positiveButton, new LinearLayout.LayoutParams(0, dp(48), 1));
        card.addView(buttonRow, matchWrap());

        FrameLayout root = new FrameLayout(context);
        root.addView(card, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        closeButton = button(0xFF999999, BUTTON_CLOSE);
        closeButton.setText("×");
        closeButton.setTextSize(22);
        closeButton.setVisibility(View.GONE);
        root.addView(closeButton, new FrameLayout.LayoutParams(dp(40), dp(40), Gravity.TOP | Gravity.END));

        setContentView(root);
        Window window = getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        if (buttons == 1) {
            showOneButton(true);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setNoTitle() {
        titleView.setVisibility(View.GONE);
    }

    public void showTitle(boolean show) {
        titleView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setMessage(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    /** Padding around the message and the container, in pixels. */
    public void setPadding(int left, int top, int right, int bottom) {
        body.setPadding(left, top, right, bottom);
    }

    /** Adds a view below the message; its views are then found through the dialog's findViewById. */
    public void addContainerView(View view) {
        container.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setPositiveButton(String text) {
        positiveButton.setText(text);
    }

    public void setNegativeButton(String text) {
        negativeButton.setText(text);
    }

    public void showPositiveButton(boolean show) {
        positiveShown = show;
        updateButtons();
    }

    public void showNegitiveButton(boolean show) {
        negativeShown = show;
        updateButtons();
    }

    public void hiddenNegitiveButton(boolean hidden) {
        showNegitiveButton(!hidden);
    }

    /** One button: the positive one alone; false brings the negative one back. */
    public void showOneButton(boolean one) {
        positiveShown = true;
        negativeShown = !one;
        updateButtons();
    }

    public void setPositiveButtonEnable(boolean enabled) {
        positiveButton.setEnabled(enabled);
    }

    public void setPositiveButtonTextColor(Context context, int colorResId) {
        positiveButton.setTextColor(ContextCompat.getColorStateList(context, colorResId));
    }

    public void setCloseButtonVisible() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonInvisible() {
        closeButton.setVisibility(View.GONE);
    }

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    private void updateButtons() {
        positiveButton.setVisibility(positiveShown ? View.VISIBLE : View.GONE);
        negativeButton.setVisibility(negativeShown ? View.VISIBLE : View.GONE);
        buttonGap.setVisibility(positiveShown && negativeShown ? View.VISIBLE : View.GONE);
        int row = positiveShown || negativeShown ? View.VISIBLE : View.GONE;
        buttonRow.setVisibility(row);
        buttonDivider.setVisibility(row);
    }

    private TextView button(int color, final int which) {
        TextView b = text(16, color);
        b.setClickable(true);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(SpecialDialog.this, which);
                }
            }
        });
        return b;
    }

    private TextView text(float sp, int color) {
        TextView t = new TextView(context);
        t.setTextSize(sp);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        return t;
    }

    private LinearLayout.LayoutParams matchWrap() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(float v) {
        return (int) (v * density + 0.5f);
    }
}
