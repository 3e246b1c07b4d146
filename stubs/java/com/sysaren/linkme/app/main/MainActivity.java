// Stand-in for the host app's main activity, the launcher that shows this plug-in's Wi-Fi tab.
package com.sysaren.linkme.app.main;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout content = new FrameLayout(this);
        setContentView(content);
    }
}
