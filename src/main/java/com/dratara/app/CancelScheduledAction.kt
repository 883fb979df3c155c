/*
 * Binds one scheduled meeting to a no-argument callback that cancels it through the activity.
 */
package com.dratara.app

import org.json.JSONObject

internal class CancelScheduledAction(
    private val activity: NativeMeetingsActivity,
    private val meeting: JSONObject,
) : () -> Unit {
    override fun invoke() {
        activity.cancelScheduledMeeting(meeting)
    }
}
