// Stand-in for the maker's span builder: a SpannableStringBuilder that appends text with a span over it.
package com.sysaren.linkme.lib.widget;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

public class Spanny extends SpannableStringBuilder {

    public Spanny(CharSequence text) {
        super(text);
    }

    /** Appends the text and puts the span over exactly that text (an empty text carries none). */
    public Spanny append(CharSequence text, Object span) {
        int start = length();
        append(text);
        if (length() > start) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
