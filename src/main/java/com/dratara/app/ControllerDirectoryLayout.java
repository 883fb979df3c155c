/*
 * A LinearLayout that picks its orientation from the width it is given each time it is measured.
 * At 600 dp or more it lays children out in equal-width columns; otherwise it stacks them at full
 * width. Each child's layout params are rewritten to match, with 16 dp gaps between children,
 * before the normal LinearLayout measure runs.
 */
package com.dratara.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/** Places children side by side on wide screens and stacks them otherwise. */
public final class ControllerDirectoryLayout extends LinearLayout {
    public ControllerDirectoryLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Threshold in density-independent pixels; a width of exactly 600 dp already counts as wide.
     */
    static boolean wide(int dp) { return dp >= 600; }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        float density = getResources().getDisplayMetrics().density;
        // An UNSPECIFIED width carries no real size, so it always gives the vertical stack. For
        // example, 1440 px at density 2.0 is 720 dp and gives a row, while 1080 px at density 3.0
        // is 360 dp and gives a stack.
        boolean horizontal = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && wide(Math.round(width / density));
        int want = horizontal ? HORIZONTAL : VERTICAL;
        if (getOrientation() != want) setOrientation(want);
        int space = Math.round(16 * density);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams p = (LayoutParams) child.getLayoutParams();
            // In a row, zero width with weight 1 splits the space evenly. The first child's end
            // margin is the gap between columns, which suits two children. In a stack, every child
            // after the first gets the gap as a top margin.
            int childWidth = horizontal ? 0 : LayoutParams.MATCH_PARENT;
            float childWeight = horizontal ? 1f : 0f;
            int childGap = !horizontal && i > 0 ? space : 0;
            int childSpace = horizontal && i == 0 ? space : 0;
            // Params are written back only when they differ, because setLayoutParams requests
            // another layout and would otherwise do so on every measure pass.
            if (p.width != childWidth || p.height != LayoutParams.WRAP_CONTENT
                    || p.weight != childWeight || p.topMargin != childGap
                    || p.getMarginEnd() != childSpace) {
                p.width = childWidth;
                p.height = LayoutParams.WRAP_CONTENT;
                p.weight = childWeight;
                p.topMargin = childGap;
                p.setMarginEnd(childSpace);
                child.setLayoutParams(p);
            }
        }
        // Measured last so that the orientation and params set above take effect in this same
        // pass.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
