/*
 * Handles room events for one meeting scope and ignores every event once that scope is no longer
 * current. Disconnects leave the meeting, reconnect states update the status, data messages go to
 * receiveMessage, and track or participant changes reschedule the tiles.
 */
package com.dratara.app

import io.livekit.android.events.RoomEvent

import kotlinx.coroutines.flow.FlowCollector

internal class MeetingEventCollector(
    private val activity: NativeMeetingsActivity,
    private val scope: NativeMeetingActionGate.Scope
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Checked for each event, so events that arrive after the scope stops being current are
        // dropped.
        if (!activity.currentMeetingScope(scope)) return
        when (value) {
            is RoomEvent.Disconnected -> {
                // Leaves before showing the status, so the disconnected notice follows teardown.
                activity.leaveMeeting()
                activity.showStatus(NativeMeetingText.Key.DISCONNECTED)
            }

            is RoomEvent.Reconnecting -> activity.showStatus(NativeMeetingText.Key.RECONNECTING)
            is RoomEvent.Reconnected -> activity.showStatus(NativeMeetingText.Key.CONNECTED)
            is RoomEvent.DataReceived -> activity.receiveMessage(
                value.data,
                value.participant?.name
            )

            is RoomEvent.TrackSubscribed,
            is RoomEvent.TrackUnsubscribed,
            is RoomEvent.TrackMuted,
            is RoomEvent.TrackUnmuted,
            is RoomEvent.TrackPublished,
            is RoomEvent.TrackUnpublished,
            is RoomEvent.ParticipantConnected,
            is RoomEvent.ParticipantDisconnected -> activity.scheduleTiles()

            else -> Unit
        }
    }
}
