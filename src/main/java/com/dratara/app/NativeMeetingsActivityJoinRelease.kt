/*
 * Releases the original attendance through the activity when invoked, and keeps no other state.
 */
package com.dratara.app

// Освобождает исходное участие после входа.
internal class NativeMeetingsActivityJoinRelease(
    private val activity: NativeMeetingsActivity,
    private val original: NativeMeetingPolicy.Attendance,
) {
    suspend operator fun invoke() {
        activity.releaseAttendance(original)
    }
}
