/*
 * Runs one suspendable action for NativeMeetingsActivity and turns its outcome into screen state.
 * Cancellation is swallowed. A LinkageError goes to nativeMediaFailure. Any other exception shows
 * a status only while the activity is in the foreground, on the same epoch, and has a valid
 * account. The finally block always runs: it may start the deferred refresh, clears actionJob if
 * it still holds this coroutine's job, and updates the media controls.
 */
package com.dratara.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal suspend fun CoroutineScope.runActionJob(action: suspend () -> Unit, activity: NativeMeetingsActivity, current: Long, actionToken: Long) {
    try {
        action()
    } catch (_: CancellationException) {
    } catch (failure: LinkageError) {
        activity.nativeMediaFailure(failure, current, activity.attendance)
    } catch (failure: Exception) {
        if (activity.foreground && current == activity.epoch && activity.validAccount()) {
            if (!activity.nativeMediaUsable()) {
                activity.status.text = activity.nativeMediaUnavailableText()
            } else {
                // A NativeMeetingApi.Failure is shown through its reason; any other exception
                // shows FAILED.
                val key = if (failure is NativeMeetingApi.Failure) NativeMeetingText.error(failure.reason) else NativeMeetingText.Key.FAILED
                activity.showStatus(key!!)
            }
        }
    } finally {
        // Only the job that still owns the current epoch and action token may trigger the deferred refresh.
        if (current == activity.epoch && activity.actionGate.finish(actionToken) && activity.refreshAfterAction && activity.foreground && activity.code.isEmpty()) {
            activity.refreshAfterAction = false
            activity.refreshMeetings()
        }
        if (activity.actionJob === coroutineContext[Job]) activity.actionJob = null
        if (activity.foreground && current == activity.epoch && activity.validAccount()) activity.updateMediaControls()
    }
}
