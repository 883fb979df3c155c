/*
 * Callback that ends the meeting with the given code inside runMeetingAction, then leaves it only
 * if the captured scope is still current after the request.
 */
package com.dratara.app

import org.json.JSONObject

internal class MeetingEndAction(
    private val activity: NativeMeetingsActivity,
    private val captured: NativeMeetingActionGate.Scope,
    private val target: String,
) : () -> Unit {
    override fun invoke() {
        activity.runMeetingAction(captured) {
            val payload = JSONObject().put("code", target)
            activity.request("end", payload, captured)
            if (activity.currentMeetingScope(captured)) activity.leaveMeeting()
        }
    }
}
