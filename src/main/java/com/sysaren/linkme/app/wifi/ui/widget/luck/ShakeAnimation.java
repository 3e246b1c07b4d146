/*
 * Rocks a view about its center by 15·sin(2πt) degrees: 0 at t = 0, +15 at 0.25, 0 at 0.5, -15 at
 * 0.75, and 0 again at the end. initialize keeps the view size so that the pivot can be placed at
 * its center.
 */
package com.sysaren.linkme.app.wifi.ui.widget.luck;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ShakeAnimation extends Animation {
    private int width;
    private int height;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix matrix = t.getMatrix();
        matrix.setRotate((float) (Math.sin(2*interpolatedTime* Math.PI)*15),width/2,height/2);
        super.applyTransformation(interpolatedTime, t);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        this.width = width;
        this.height = height;
        super.initialize(width, height, parentWidth, parentHeight);
    }
}
