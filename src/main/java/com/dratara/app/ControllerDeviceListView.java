/*
 * A ListView that claims each touch gesture from its parent. It asks the parent not to intercept
 * on every event before dispatching it, and clears that request on the gesture's up or cancel
 * event and when the list is detached.
 */
package com.dratara.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.ListView;

/** Stops the parent from intercepting touches while a gesture on the list is in progress. */
public final class ControllerDeviceListView extends ListView {
    public ControllerDeviceListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * True for down, move and every action other than up and cancel, so only the last event of a
     * gesture releases the parent.
     */
    static boolean ownsGesture(int action) {
        return action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
    }

    @Override public boolean dispatchTouchEvent(MotionEvent event) {
        ViewParent parent = getParent();
        boolean owns = ownsGesture(event.getActionMasked());
        if (parent != null) parent.requestDisallowInterceptTouchEvent(owns);
        try { return super.dispatchTouchEvent(event); } finally {
            // Runs after the list has handled the final event, clearing the request even when
            // dispatch throws.
            if (!owns && parent != null) parent.requestDisallowInterceptTouchEvent(false);
        }
    }

    /**
     * Without this, a parent could stay blocked from intercepting if the list is detached in the
     * middle of a gesture.
     */
    @Override protected void onDetachedFromWindow() {
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        super.onDetachedFromWindow();
    }
}
