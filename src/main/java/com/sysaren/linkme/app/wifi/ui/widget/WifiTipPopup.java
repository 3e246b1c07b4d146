package com.sysaren.linkme.app.wifi.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.sysaren.linkme.app.w.R;

/**
 * Small tip shown below an anchor view, moved by the offsets set before showing. A tap on the tip
 * or outside it dismisses it.
 */
public class WifiTipPopup {

	private final Activity activity;
	private final PopupWindow popupWindow;
	private int offsetX;
	private int offsetY;

	public WifiTipPopup(Activity activity) {
		this.activity = activity;
		View contentView = LayoutInflater.from(activity).inflate(R.layout.popup_wifi_tip, null);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		popupWindow.setOutsideTouchable(true);
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * In px, from the anchor's left edge.
	 */
	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	/**
	 * In px, from the anchor's bottom edge.
	 */
	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	/**
	 * Does nothing while the activity is finishing or the anchor is not attached to a window.
	 */
	public void showPopupWindow(View anchor) {
		if (activity.isFinishing() || anchor.getWindowToken() == null || popupWindow.isShowing()) {
			return;
		}
		popupWindow.showAsDropDown(anchor, offsetX, offsetY);
	}

	public void dismiss() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
