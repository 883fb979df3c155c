package com.dratara.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Test help for driving the app's screens, whose views are built in code: find, read, wait. */
final class Screens {
    private Screens() {}

    /** Runs the main looper while the screens' background work finishes, until the condition. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("The screen never got there");
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    /** The open dialog's window, else the activity's. */
    static View root(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
    }

    /** The first view of the type whose text, hint, description or tag is the given one, or null. */
    static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text.equals(view.getTag())
                || view.getContentDescription() != null && text.contentEquals(view.getContentDescription())
                || view instanceof TextView label && (text.contentEquals(label.getText())
                        || label.getHint() != null && text.contentEquals(label.getHint())))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** All shown text, lists' rows included. */
    static String text(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView label) out.append(label.getText()).append('\n');
        if (view instanceof AdapterView<?> list && list.getAdapter() != null) {
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) out.append(adapter.getItem(i)).append('\n');
        }
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) out.append(text(group.getChildAt(i)));
        }
        return out.toString();
    }
}
