/*
 * Toggles the local camera or microphone on a LiveKit room, then reschedules tiles if the meeting
 * scope is still current.
 */
package com.dratara.app

import android.Manifest
import io.livekit.android.room.Room

internal suspend fun toggleMedia(
    permission: String,
    active: Room,
    enabled: Boolean,
    activity: NativeMeetingsActivity,
    scope: NativeMeetingActionGate.Scope,
) {
    // Any permission other than CAMERA toggles the microphone.
    if (permission == Manifest.permission.CAMERA) active.localParticipant.setCameraEnabled(!enabled)
    else active.localParticipant.setMicrophoneEnabled(!enabled)
    if (activity.currentMeetingScope(scope)) activity.scheduleTiles()
}
