/*
 * Interpolator whose curve rises above 1 before settling at 1, with tension setting how far it
 * overshoots (default 2).
 */
package com.sysaren.linkme.app.wifi.ui.widget;

import android.view.animation.LinearInterpolator;

public class OvershootInterpolator extends LinearInterpolator {
    private float tension;

    public OvershootInterpolator() {
        tension = 2.0f;
    }

    public OvershootInterpolator(float tension) {
        this.tension = tension;
    }

    @Override
    public float getInterpolation(float input) {
        input -= 1.0;
        // With tension 2: t=0 gives 0, t=0.5 gives 1.125 and t=1 gives exactly 1.
        return (float) ((input * (tension + 1.0f) + tension) * (input * input) + 1.0);
    }
}
