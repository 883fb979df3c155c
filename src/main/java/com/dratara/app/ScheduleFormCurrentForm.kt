/*
 * Binds the activity, dialog and captured HomeScope to scheduleFormCurrentForm, giving a
 * no-argument Boolean function that can serve as a currentForm check.
 */
package com.dratara.app

import android.app.AlertDialog

internal class ScheduleFormCurrentForm(
        private val activity: NativeMeetingsActivity,
        private val dialog: AlertDialog,
        private val captured: NativeMeetingActionGate.HomeScope,
    ) : () -> Boolean {
    override fun invoke(): Boolean = scheduleFormCurrentForm(activity, dialog, captured)
}
