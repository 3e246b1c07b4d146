// Stand-in for the maker's image span that centres a drawable on the middle of the text line.
package com.sysaren.linkme.lib.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

public class ImageInCenterSpan extends ImageSpan {

    public ImageInCenterSpan(Context context, int drawableResId) {
        super(context, drawableResId);
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
                     int top, int y, int bottom, Paint paint) {
        Drawable drawable = getDrawable();
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The middle of the text is halfway between ascent and descent below the baseline y.
        int textMiddle = y + (fm.ascent + fm.descent) / 2;
        canvas.save();
        canvas.translate(x, textMiddle - drawable.getBounds().height() / 2f);
        drawable.draw(canvas);
        canvas.restore();
    }
}
