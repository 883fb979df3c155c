/*
 * Moves focus to a dialog's entry view and then shows the keyboard, acting only while that same
 * dialog and view are still current and eligible.
 */
package com.dratara.app;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class NativeMeetingEntryFocus {
    private NativeMeetingEntryFocus() {}

    static void request(
        Object dialog,
        Object view,
        Supplier<Object> currentDialog,
        Supplier<Object> currentView,
        BooleanSupplier eligible,
        BooleanSupplier requestFocus,
        BooleanSupplier hasFocus,
        Runnable showKeyboard
    ) {
        if (!current(dialog, view, currentDialog, currentView, eligible)
            || !requestFocus.getAsBoolean()) {
            return;
        }
        // Currency is checked again before and after the focus query, so a dialog swapped out
        // during either callback never gets the keyboard; a null showKeyboard just stops once
        // focus is requested.
        if (showKeyboard != null
            && current(dialog, view, currentDialog, currentView, eligible)
            && hasFocus.getAsBoolean()
            && current(dialog, view, currentDialog, currentView, eligible)) {
            showKeyboard.run();
        }
    }

    private static boolean current(
        Object dialog,
        Object view,
        Supplier<Object> currentDialog,
        Supplier<Object> currentView,
        BooleanSupplier eligible
    ) {
        return dialog != null
            && view != null
            && currentDialog.get() == dialog
            && currentView.get() == view
            && eligible.getAsBoolean();
    }
}
