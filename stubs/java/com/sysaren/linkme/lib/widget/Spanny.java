// Stand-in for the maker's span builder: a SpannableStringBuilder that appends text with a span over it.
package com.sysaren.linkme.lib.widget;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

public class Spanny extends SpannableStringBuilder {

    public Spanny(CharSequence text) {
        super(text);
    }

    /**
     * Appends the text and puts the span over exactly that text (an empty text carries none). An image span is
     * drawn in place of the text it covers; with an empty text it covers a placeholder character instead.
     */
    public Spanny append(CharSequence text, Object span) {
        int start = length();
        append(text.length() == 0 && span instanceof ImageSpan ? "\uFFFC" : text);
        if (length() > start) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
