/*
 * Predicate that reports whether this dialog is still the activity's current home dialog for the
 * scope.
 */
package com.dratara.app

import android.app.AlertDialog

internal class CreateHomeDialogCheck(
    private val activity: NativeMeetingsActivity,
    private val dialog: AlertDialog,
    private val scope: NativeMeetingActionGate.HomeScope
) : () -> Boolean {
    override fun invoke(): Boolean = activity.currentHomeDialog(dialog, scope)
}
