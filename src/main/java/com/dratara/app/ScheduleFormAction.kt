/*
 * Binds one meeting to a no-argument callback that opens the activity's schedule form.
 */
package com.dratara.app

import org.json.JSONObject

internal class ScheduleFormAction(
    private val activity: NativeMeetingsActivity,
    private val meeting: JSONObject,
) : () -> Unit {
    override fun invoke() {
        activity.scheduleForm(meeting)
    }
}
