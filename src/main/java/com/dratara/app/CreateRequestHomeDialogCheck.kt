/*
 * Predicate bound to one dialog and home scope, delegating to activity.currentHomeDialog each time
 * it is invoked.
 */
package com.dratara.app

import android.app.AlertDialog

internal class CreateRequestHomeDialogCheck(
    private val activity: NativeMeetingsActivity,
    private val dialog: AlertDialog,
    private val scope: NativeMeetingActionGate.HomeScope
) : () -> Boolean {
    override fun invoke(): Boolean = activity.currentHomeDialog(dialog, scope)
}
