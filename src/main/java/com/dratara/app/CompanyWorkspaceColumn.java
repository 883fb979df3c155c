/*
 * Stacks exactly three children, a header, a chrome and a body, top to bottom at the full inner
 * width. Measuring runs in two passes. The first measures header and chrome at unbounded height to
 * learn their natural heights. CompanyWorkspaceLayoutModel.regions then splits the inner height so
 * the body keeps a floor, and all three children are measured again at exact heights. Layout
 * stacks the final heights from the top padding with no gaps.
 */
package com.dratara.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

final class CompanyWorkspaceColumn extends ViewGroup {
    CompanyWorkspaceColumn(Context context) { super(context); }
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        // Children are read by index as header, chrome and body, so any other count fails during
        // measure.
        if (getChildCount() != 3) {
            throw new IllegalStateException("Company header, chrome and body required");
        }
        int outerW = View.MeasureSpec.getSize(widthSpec);
        // An unbounded width falls back to 360dp, for example 1080 px at density 3.
        if (View.MeasureSpec.getMode(widthSpec) == View.MeasureSpec.UNSPECIFIED) {
            outerW = Math.round(360 * getResources().getDisplayMetrics().density);
        }
        int innerW = CompanyWorkspaceLayoutModel.inner(
                outerW, getPaddingLeft(), getPaddingRight());
        View header = getChildAt(0);
        View chrome = getChildAt(1);
        View body = getChildAt(2);
        int innerSpec = View.MeasureSpec.makeMeasureSpec(
                innerW, View.MeasureSpec.EXACTLY);
        // Unbounded heights give each child's natural height, which later becomes the amount
        // requested from regions.
        header.measure(innerSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        chrome.measure(innerSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int headerHeight = header.getMeasuredHeight();
        int chromeHeight = chrome.getMeasuredHeight();
        // This 160dp preference is only a target, because regions caps the body floor at a third
        // of the inner height.
        int bodyPreferred = Math.round(160 * getResources().getDisplayMetrics().density);
        int outerH = View.MeasureSpec.getSize(heightSpec);
        // With no height limit the column asks for every natural height plus padding. The sum is
        // taken in long so that huge child heights cannot overflow.
        if (View.MeasureSpec.getMode(heightSpec) == View.MeasureSpec.UNSPECIFIED) {
            long desired = (long) headerHeight + chromeHeight + bodyPreferred + getPaddingTop() + getPaddingBottom();
            // Largest size a MeasureSpec can carry.
            outerH = (int) Math.min(1073741823L, desired);
        }
        int innerH = CompanyWorkspaceLayoutModel.inner(outerH, getPaddingTop(), getPaddingBottom());
        CompanyWorkspaceLayoutModel.Regions regions = CompanyWorkspaceLayoutModel.regions(
                innerH, headerHeight, chromeHeight, bodyPreferred);
        // The three regions sum exactly to innerH, so these exact specs fill the content area with
        // no slack.
        header.measure(innerSpec, View.MeasureSpec.makeMeasureSpec(regions.header(), View.MeasureSpec.EXACTLY));
        chrome.measure(innerSpec, View.MeasureSpec.makeMeasureSpec(regions.chrome(), View.MeasureSpec.EXACTLY));
        body.measure(innerSpec, View.MeasureSpec.makeMeasureSpec(regions.body(), View.MeasureSpec.EXACTLY));
        setMeasuredDimension(
                resolveSize(outerW, widthSpec),
                resolveSize(outerH, heightSpec));
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Clamping keeps children from starting outside the view when the padding exceeds its
        // size.
        int top = Math.min(getPaddingTop(), getHeight());
        int left = Math.min(getPaddingLeft(), getWidth());
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            top += child.getMeasuredHeight();
        }
    }
    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }
}
