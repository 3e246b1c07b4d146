// Stand-in for the host app's main activity, the launcher that shows this plug-in's Wi-Fi tab.
package com.sysaren.linkme.app.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.sysaren.linkme.lib.biswebview.ActionItemActivity;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
        if (savedInstanceState == null) {
            openDeepLink(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openDeepLink(intent);
    }

    /**
     * The host's link paxklinkme://open?page=wifi opens the Wi-Fi tab, which this activity shows. With connect_*
     * parameters it then opens the connect page with them as extras (numbers as int, connect_ssid as text);
     * with param_url (and param_title) it opens that web page.
     */
    private void openDeepLink(Intent intent) {
        Uri link = intent == null ? null : intent.getData();
        if (link == null || !"paxklinkme".equals(link.getScheme()) || !"open".equals(link.getHost())
                || !"wifi".equals(link.getQueryParameter("page"))) {
            return;
        }
        Intent connect = new Intent().setClassName(this, "com.sysaren.linkme.app.w.ui.connect.WifiConnectActivity");
        boolean toConnect = false;
        for (String name : link.getQueryParameterNames()) {
            if (!name.startsWith("connect_")) {
                continue;
            }
            toConnect = true;
            String value = link.getQueryParameter(name);
            if ("connect_ssid".equals(name)) {
                connect.putExtra(name, value);
            } else {
                try {
                    connect.putExtra(name, Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    connect.putExtra(name, value);
                }
            }
        }
        if (toConnect) {
            startActivity(connect);
            return;
        }
        String url = link.getQueryParameter(ActionItemActivity.PARAM_URL);
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(this, ActionItemActivity.class)
                    .putExtra(ActionItemActivity.PARAM_URL, url)
                    .putExtra(ActionItemActivity.PARAM_TITLE, link.getQueryParameter(ActionItemActivity.PARAM_TITLE)));
        }
    }
}
