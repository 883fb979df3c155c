/*
 * Limits a LinearLayout's measured width to 720 density-independent pixels whenever its parent
 * offers more, and leaves narrower or unspecified widths unchanged.
 */
package com.dratara.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** Caps support-screen content width at 720dp. */
public final class SupportContentColumn extends LinearLayout {
    public SupportContentColumn(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // At density 2.0 this is 1440 px, so an offer of 1800 px is narrowed to exactly 1440 px.
        int max = Math.round(720f * getResources().getDisplayMetrics().density);
        int available = MeasureSpec.getSize(widthSpec);
        // An UNSPECIFIED size sets no limit, so it is passed on unchanged.
        if (MeasureSpec.getMode(widthSpec) != MeasureSpec.UNSPECIFIED
                && available > max) {
            widthSpec = MeasureSpec.makeMeasureSpec(max, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthSpec, heightSpec);
    }
}
