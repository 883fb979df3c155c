/*
 * Replaces LinearLayout measuring and layout with wrapping rows. After readableColumns is called,
 * children sit in equal-width columns; before that, they flow left to right at their natural
 * widths. onMeasure writes each visible child's offset and size into a
 * CompanyWorkspacePlacementSlots, and onLayout reads them back, mirroring horizontally for
 * right-to-left layouts. The slot store is resized whenever a child is added or removed, so slot
 * indices match child indices.
 */
package com.dratara.app;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Deterministic column flow layout. */
final class CompanyWorkspaceFlowLayout extends LinearLayout {
    /**
     * Entries are indexed by child position, and GONE children are left inactive after each clear.
     */
    private final CompanyWorkspacePlacementSlots placements =
        new CompanyWorkspacePlacementSlots();
    /**
     * Stays zero until readableColumns is called, and zero selects the free-wrapping mode.
     */
    private int columnMinimum;
    private int gap;

    CompanyWorkspaceFlowLayout(Context context) {
        super(context);
        gap = Math.round(8 * getResources().getDisplayMetrics().density);
    }
    /**
     * minDp sets a minimum column width, which grows with font scale during measure. This call
     * also widens the gap from 8dp to 12dp.
     */
    void readableColumns(int minDp) {
        columnMinimum = Math.round(minDp * getResources().getDisplayMetrics().density);
        gap = Math.round(12 * getResources().getDisplayMetrics().density);
    }
    @Override public void onViewAdded(android.view.View child) {
        super.onViewAdded(child);
        placements.resize(getChildCount());
    }
    @Override public void onViewRemoved(android.view.View child) {
        super.onViewRemoved(child);
        placements.resize(getChildCount());
    }
    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Resetting the flags stops children that became GONE since the last pass from being laid
        // out with stale slots.
        placements.clear();
        boolean bounded = View.MeasureSpec.getMode(wSpec)
            != View.MeasureSpec.UNSPECIFIED;
        // With an unbounded width the inner width is zero and a single column is used.
        int boundedW = bounded ? View.MeasureSpec.getSize(wSpec) : 0;
        int inner = bounded ? CompanyWorkspaceLayoutModel.inner(boundedW, getPaddingLeft(), getPaddingRight()) : 0;
        int visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != View.GONE) {
                visible++;
            }
        }
        int minimum = CompanyWorkspaceLayoutModel.readableMinimum(
            columnMinimum, getResources().getConfiguration().fontScale);
        // For example, with inner 1000, minimum 300 and gap 36: (1000+36)/(300+36) gives 3
        // columns, capped by the visible count. The cell width is then (1000-2·36)/3 = 309.
        int columns = columnMinimum > 0 && bounded
            ? CompanyWorkspaceLayoutModel.columns(inner, visible, minimum, gap)
            : 1;
        int cell = CompanyWorkspaceLayoutModel.columnWidth(inner, columns, gap);
        int x = 0;
        int y = 0;
        int row = 0;
        int col = 0;
        int width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            android.view.View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            // Column mode forces the cell width. Otherwise, a bounded MATCH_PARENT child gets the
            // full inner width, other children are limited to it with AT_MOST, and an unbounded
            // parent leaves the width unspecified.
            boolean exact = (columnMinimum > 0 && bounded)
                || (bounded
                    && child.getLayoutParams().width == LayoutParams.MATCH_PARENT);
            child.measure(
                View.MeasureSpec.makeMeasureSpec(
                    columnMinimum > 0 ? cell : inner,
                    exact ? View.MeasureSpec.EXACTLY
                        : (bounded ? View.MeasureSpec.AT_MOST
                            : View.MeasureSpec.UNSPECIFIED)
                ), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int childW = child.getMeasuredWidth();
            int childH = child.getMeasuredHeight();
            // Column mode wraps after `columns` children. Free mode wraps when the child would
            // pass the inner width, using long to avoid overflow. Because col must be above zero,
            // an over-wide child still takes the first slot of its own row.
            boolean wrap = col > 0
                && (columnMinimum > 0 && bounded ? col >= columns
                    : (bounded && (long) x + childW > inner));
            if (wrap) {
                // row holds the tallest child of the finished row, so the next row starts below it
                // plus one gap.
                y += row + gap;
                x = 0;
                row = 0;
                col = 0;
            }
            placements.set(i, x, y, childW, childH);
            // The width is taken before the gap is added to x, so a row's trailing gap is never
            // counted.
            width = Math.max(width, x + childW);
            row = Math.max(row, childH);
            x += childW + gap;
            col++;
        }
        // A bounded parent reports the offered width. Otherwise it reports the widest row plus
        // padding. The height is the last row's top plus its tallest child.
        setMeasuredDimension(resolveSize(bounded ? boundedW
                : width + getPaddingLeft() + getPaddingRight(), wSpec),
            resolveSize(y + row + getPaddingTop() + getPaddingBottom(), hSpec));
    }
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        boolean rtl = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        for (int i = 0; i < getChildCount(); i++) {
            if (!placements.active(i)) {
                continue;
            }
            // In right-to-left layouts the stored x is measured from the inner right edge instead
            // of the left.
            int childLeft = rtl
                ? getWidth() - getPaddingRight() - placements.x(i) - placements.width(i)
                : getPaddingLeft() + placements.x(i);
            int childTop = getPaddingTop() + placements.y(i);
            getChildAt(i).layout(childLeft, childTop,
                childLeft + placements.width(i), childTop + placements.height(i));
        }
    }
}
