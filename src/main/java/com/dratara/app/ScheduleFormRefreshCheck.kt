/*
 * Wraps scheduleFormCurrentForm as a no-argument Boolean function, so it can be passed as a
 * request's currentForm check for this dialog and scope.
 */
package com.dratara.app

import android.app.AlertDialog

internal class ScheduleFormRefreshCheck(
    private val activity: NativeMeetingsActivity,
    private val dialog: AlertDialog,
    private val scope: NativeMeetingActionGate.HomeScope,
) : () -> Boolean {
    override fun invoke(): Boolean = scheduleFormCurrentForm(activity, dialog, scope)
}
