package com.sysaren.linkme.app.w;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.pingan.anydoor.anydoorui.nativeui.AnydoorView;

/**
 * title: AnyDoorManager
 * description: 任意门广告位, 挂在宿主Activity的底部. 状态 0 为信息条, 4 为展开的插件
 */
public class AnyDoorManager {

    private AnydoorView anydoorView;
    private AnydoorView.InfoBarAnimListener infoBarAnimListener;

    /**
     * Adds the anydoor view at the bottom of the activity's content. A later call for the same
     * activity does nothing; a call for another activity moves the anydoor there.
     */
    public void attachActivity(Activity activity) {
        if (activity == null || (anydoorView != null && anydoorView.getContext() == activity)) {
            return;
        }
        if (anydoorView != null) {
            anydoorView.onDestroy();
        }
        anydoorView = new AnydoorView(activity);
        anydoorView.setInfoBarAnimListener(infoBarAnimListener);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(anydoorView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Kept for a view attached later.
     */
    public void setInfoBarAnimListener(AnydoorView.InfoBarAnimListener listener) {
        infoBarAnimListener = listener;
        if (anydoorView != null) {
            anydoorView.setInfoBarAnimListener(listener);
        }
    }

    /**
     * Open while the anydoor is shown on a screen: attached, visible and not destroyed.
     */
    public boolean isAnyDoorOpen() {
        return anydoorView != null && anydoorView.isOpen();
    }

    public int getAnyDoorState() {
        return anydoorView != null ? anydoorView.getState() : AnydoorView.STATE_CLOSED;
    }

    public void setAnyDoorExpanded(boolean expanded) {
        if (anydoorView != null) {
            anydoorView.setExpanded(expanded);
        }
    }

    public void setAnyDoorVisible(boolean visible) {
        if (anydoorView != null) {
            anydoorView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * In px; 0 while no anydoor is attached.
     */
    public int getPluginHeight() {
        return anydoorView != null ? anydoorView.getPluginHeight() : 0;
    }

    public int getInfoBarHeight() {
        return anydoorView != null ? anydoorView.getInfoBarHeight() : 0;
    }

    /**
     * Nothing runs while paused, so there is nothing to restart: the bar stays as pause left it.
     */
    public void resumeAnyDoor() {
    }

    public void pauseAnyDoor() {
        if (anydoorView != null) {
            anydoorView.onPause();
        }
    }

    /**
     * Closes the bar and takes it off the screen.
     */
    public void destroyAnyDoor() {
        if (anydoorView != null) {
            anydoorView.onDestroy();
        }
    }

    /**
     * Back to the folded info bar.
     */
    public void resetAnyDoor() {
        if (anydoorView != null) {
            anydoorView.reset();
        }
    }
}
