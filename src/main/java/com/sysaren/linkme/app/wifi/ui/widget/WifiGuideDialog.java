/*
 * Inflates luck_wifi_guid_contain without a parent when constructed and passes the view to the
 * inherited addContainerView as the dialog's content.
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.lib.widget.SpecialDialog;

public class WifiGuideDialog extends SpecialDialog {

	public WifiGuideDialog(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(R.layout.luck_wifi_guid_contain, null);
		addContainerView(view);
	}

}
