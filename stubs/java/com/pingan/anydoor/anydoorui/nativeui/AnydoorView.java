// Stand-in for the AnyDoor ad SDK's view: a plain bar (no ads) that is either folded to the info bar or unfolded to the plugin panel.
package com.pingan.anydoor.anydoorui.nativeui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class AnydoorView extends FrameLayout {

    /** Folded: only the info bar shows. */
    public static final int STATE_INFO_BAR = 0;
    /** Unfolded: the plugin panel shows. */
    public static final int STATE_PLUGIN = 4;
    /** Destroyed, until reset. */
    public static final int STATE_CLOSED = -1;
    /** How long folding and unfolding take, in ms. */
    public static final long ANIM_DURATION = 500;

    private static final int INFO_BAR_DP = 48;
    private static final int PLUGIN_DP = 200;

    /** Told when the bar starts to unfold (isExpanded true) or fold. */
    public interface InfoBarAnimListener {
        void onAnimationStart(boolean isExpanded, long duration);
    }

    private final int infoBarHeight;
    private final int pluginHeight;
    private int state = STATE_INFO_BAR;
    private int shownHeight;
    private ValueAnimator animator;
    private InfoBarAnimListener infoBarAnimListener;

    public AnydoorView(Context context) {
        super(context);
        infoBarHeight = dp(INFO_BAR_DP);
        pluginHeight = dp(PLUGIN_DP);
        shownHeight = infoBarHeight;
        setBackgroundColor(Color.rgb(0xE3, 0xEE, 0xFA));
    }

    public void setInfoBarAnimListener(InfoBarAnimListener listener) {
        infoBarAnimListener = listener;
    }

    /** Unfolds to the plugin panel or folds to the info bar; nothing happens when closed or already so. */
    public void setExpanded(boolean expanded) {
        int target = expanded ? STATE_PLUGIN : STATE_INFO_BAR;
        if (state == STATE_CLOSED || state == target) {
            return;
        }
        state = target;
        cancelAnimation();
        animator = ValueAnimator.ofInt(shownHeight, expanded ? pluginHeight : infoBarHeight);
        animator.setDuration(ANIM_DURATION);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                shownHeight = (Integer) animation.getAnimatedValue();
                requestLayout();
            }
        });
        if (infoBarAnimListener != null) {
            infoBarAnimListener.onAnimationStart(expanded, ANIM_DURATION);
        }
        animator.start();
    }

    public int getState() {
        return state;
    }

    /** Shown on a screen: not closed, visible and attached. */
    public boolean isOpen() {
        return state != STATE_CLOSED && getVisibility() == VISIBLE && getParent() != null;
    }

    /** In px. */
    public int getInfoBarHeight() {
        return infoBarHeight;
    }

    /** In px. */
    public int getPluginHeight() {
        return pluginHeight;
    }

    /** Ends a running fold at its end, so the bar is not left half-way. */
    public void onPause() {
        if (animator != null && animator.isRunning()) {
            animator.end();
        }
    }

    /** Closes the bar and takes it off the screen. */
    public void onDestroy() {
        cancelAnimation();
        state = STATE_CLOSED;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Back to the folded info bar, ready to be shown again. */
    public void reset() {
        cancelAnimation();
        state = STATE_INFO_BAR;
        shownHeight = infoBarHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(shownHeight, MeasureSpec.EXACTLY));
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
