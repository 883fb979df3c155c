/*
 * Callback entering one meeting by its code: hosts join directly with an empty second argument,
 * and others get the join form.
 */
package com.dratara.app

import org.json.JSONObject

internal class EnterMeetingAction(
    private val meeting: JSONObject,
    private val activity: NativeMeetingsActivity,
) : () -> Unit {
    override fun invoke() {
        if (meeting.optBoolean("host")) activity.join(meeting.getString("code"), "")
        else activity.joinForm(meeting.getString("code"))
    }
}
