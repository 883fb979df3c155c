/*
 * Collects the room's events through MeetingEventCollector and reports collection failures to
 * nativeMediaFailure.
 */
package com.dratara.app

import io.livekit.android.room.Room

import java.util.concurrent.CancellationException

internal class MeetingEventsJob(
    private val active: Room,
    private val activity: NativeMeetingsActivity,
    private val current: Long,
    private val expected: NativeMeetingPolicy.Attendance,
    private val scope: NativeMeetingActionGate.Scope
) {
    suspend fun run() {
        try {
            active.events.events.collect(MeetingEventCollector(activity, scope))
        } catch (error: CancellationException) {
            throw error
        } catch (error: LinkageError) {
            activity.nativeMediaFailure(error, current, expected)
        } catch (error: Exception) {
            activity.nativeMediaFailure(error, current, expected)
        }
    }
}
