// Stand-in for the maker's navigation library: one jump, to a deep link (ACTION_VIEW) or to an activity with extras.
package com.sysaren.linkme.lib.bisnav;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.sysaren.linkme.immutable.log.Lg;

public class PageJumper {

    private final Bundle extras = new Bundle();

    PageJumper() {
    }

    /** Opens the page the link names, as an ACTION_VIEW intent; the host's pages answer its scheme. */
    public void handlePageJump(Context context, String link) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    public PageJumper putExtra(String key, String value) {
        extras.putString(key, value);
        return this;
    }

    /** Opens the activity with the extras put so far. */
    public void jumpTo(Context context, Class<?> activity) {
        start(context, new Intent(context, activity).putExtras(extras));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Lg.w("no page for " + intent, e);
        }
    }
}
