/*
 * Image view that remembers the last resource id passed to setImageResource and maps it to a check
 * status code and a text label.
 */
package com.sysaren.linkme.app.w.ui.widget.connect;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.sysaren.linkme.app.w.R;

public class ImageViewWithStatus extends AppCompatImageView {
    private final int STATUS_WAITING = 0;
    private final int STATUS_DOING = 1;
    private final int STATUS_SUCCESS = 2;
    private final int STATUS_FAILED = 3;
    private int status;
    private int resId;

    public ImageViewWithStatus(Context context) {
        super(context);
    }

    public ImageViewWithStatus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageViewWithStatus(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getStatus() {
        // An id other than the four check drawables leaves status unchanged, so the method returns
        // the last matched code, or 0 (STATUS_WAITING) if none has matched yet.
        if (resId == R.drawable.check_waiting) {
            status = STATUS_WAITING;
        } else if (resId == R.drawable.check_doing) {
            status = STATUS_DOING;
        } else if (resId == R.drawable.check_success) {
            status = STATUS_SUCCESS;
        } else if (resId == R.drawable.check_failed) {
            status = STATUS_FAILED;
        }
        return status;
    }

    public String getStatusText() {
        // Waiting, doing and unmatched ids share one label; success and failure each get their
        // own.
        return resId == R.drawable.check_waiting ? "未知" : resId == R.drawable.check_doing ? "未知" :
                resId == R.drawable.check_success ? "通过" : resId == R.drawable.check_failed ? "未通过" : "未知";
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        // Only this setter records resId, so an image set any other way leaves the last recorded
        // id in place.
        this.resId = resId;
    }
}
