package com.sysaren.linkme.app.wifi.ui.widget;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sysaren.linkme.app.w.R;

/**
 * Full-screen popup over the activity that offers the wealth wallet: a title, a content text, a
 * close button and a confirm button. The caller decides what each button does.
 */
public class WalletPopup {

	private static final long DISMISS_DURATION = 200;

	private final Activity activity;
	private final PopupWindow popupWindow;
	private final View contentView;
	private final TextView titleText;
	private final TextView contentText;
	private final View closeView;
	private final View confirmView;
	private boolean allowAutoDismiss;

	public WalletPopup(Activity activity) {
		this.activity = activity;
		contentView = LayoutInflater.from(activity).inflate(R.layout.popup_wallet, null);
		titleText = (TextView) contentView.findViewById(R.id.wallet_popup_title);
		contentText = (TextView) contentView.findViewById(R.id.wallet_popup_content);
		closeView = contentView.findViewById(R.id.wallet_popup_close);
		confirmView = contentView.findViewById(R.id.wallet_popup_action);
		popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(0));
		// A tap on the dimmed area outside the card dismisses the popup while auto dismiss is on.
		contentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (allowAutoDismiss) {
					dismiss();
				}
			}
		});
		contentView.findViewById(R.id.wallet_popup_card).setClickable(true);
		setAllowAutoDismiss(true);
	}

	/**
	 * An empty title hides the title line.
	 */
	public void setTitle(String title) {
		titleText.setText(title);
		titleText.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
	}

	public void setContent(String content) {
		contentText.setText(content);
	}

	public void setOnCloseClickListener(View.OnClickListener listener) {
		closeView.setOnClickListener(listener);
	}

	public void setOnConfirmClickListener(View.OnClickListener listener) {
		confirmView.setOnClickListener(listener);
	}

	/**
	 * With auto dismiss on, the back key and a tap outside the card dismiss the popup; with it
	 * off only the caller's dismiss calls do.
	 */
	public void setAllowAutoDismiss(boolean allow) {
		allowAutoDismiss = allow;
		popupWindow.setFocusable(allow);
		if (popupWindow.isShowing()) {
			popupWindow.update();
		}
	}

	public boolean isShowing() {
		return popupWindow.isShowing();
	}

	/**
	 * Shown centred over the activity's window. Does nothing while the activity is finishing.
	 */
	public void showPopupWindow() {
		if (activity.isFinishing() || popupWindow.isShowing()) {
			return;
		}
		contentView.setAlpha(1f);
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
	}

	/**
	 * Fades the popup out, then dismisses it.
	 */
	public void dismiss() {
		if (!popupWindow.isShowing()) {
			return;
		}
		contentView.animate().cancel();
		contentView.animate().alpha(0f).setDuration(DISMISS_DURATION).withEndAction(new Runnable() {
			@Override
			public void run() {
				dismissWithOutAnima();
			}
		}).start();
	}

	public void dismissWithOutAnima() {
		contentView.animate().cancel();
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
