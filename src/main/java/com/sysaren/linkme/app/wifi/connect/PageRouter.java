package com.sysaren.linkme.app.wifi.connect;

import android.content.Context;
import android.text.TextUtils;

import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.bisnav.ILibBisNavContract;
import com.sysaren.linkme.lib.biswebview.ActionItemActivity;

/**
 * Opens pages: a web page in the web view, any other link as a deep link to the host; and the sign-in page.
 */
public class PageRouter {

  public static void openPage(Context context, String title, String url) {
    if (TextUtils.isEmpty(url)) {
      return;
    }
    if (url.startsWith("http://") || url.startsWith("https://")) {
      ILibBisNavContract.Factory.getSingleInstance().newPageJumper()
          .putExtra("param_title", title)
          .putExtra("param_url", url)
          .jumpTo(context, ActionItemActivity.class);
    } else {
      ILibBisNavContract.Factory.getSingleInstance().newPageJumper().handlePageJump(context, url);
    }
  }

  public static void openLoginPage(Context context) {
    ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
  }
}
