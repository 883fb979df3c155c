package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal var foreground = false
    internal var code = ""
    internal var attendance: NativeMeetingPolicy.Attendance? = null
    private var host = false
    private var leaveSent = false
    private var waiting = false
    private var room: Room? = null
    private var eventJob: Job? = null

    private lateinit var title: TextView

    internal fun join(target: String, passcode: String) {
        // Join is refused while busy, in the background, finishing or destroyed, or while a room
        // or meeting code is already held.
        if (busy || !foreground || !validAccount() || isFinishing || isDestroyed
            || room != null || code.isNotEmpty()) return
        if (!mediaAvailable()) {
            showStatus(NativeMeetingText.Key.MEDIA_UNAVAILABLE)
            return
        }
        retireHomeDialogs()
        retireMeetingDialogs()
        invalidateActions()
        runAction {
            // The epoch is captured here; any later mismatch means the activity has moved on and
            // this join's results must not be applied.
            val current = epoch
            leaveSent = false
            attendance = null
            code = target
            showStatus(NativeMeetingText.Key.CONNECTING)
            var received: NativeMeetingPolicy.Attendance? = null
            val cleanup = NativeMeetingCleanup63(4)
            try {
                val response = request("join", JSONObject()
                    .put("code", target).put("passcode", passcode))
                received = NativeMeetingPolicy.attendance(target, response)
                // The activity moved on while the request was running: release the granted attendance
                if (!foreground || current != epoch || !validAccount()) {
                    // Copied to a val because the launched coroutine cannot capture the
                    // reassignable local.
                    val original = received
                    scope.launch { launchOriginalDeparture(original, false) }
                    return@runAction
                }
                val accepted = received
                attendance = accepted
                host = response.optBoolean("host")
                title.text = response.optString("title", t(NativeMeetingText.Key.MEETINGS))
                showStage()
                if (response.optString("state") == "WAITING") {
                    waiting = true
                    showStatus(NativeMeetingText.Key.WAITING)
                    startPolling(current)
                    return@runAction
                }
                connect(response, current, accepted)
            } catch (failure: Exception) {
                if (current == epoch) {
                    // The grant is released only if it was for this target and no leave was sent
                    // yet. Setting leaveSent first ensures a single departure.
                    val releaseOriginal = received?.code() == target && !leaveSent
                    if (releaseOriginal) leaveSent = true
                    code = ""
                    val original = received
                    cleanup.attempt { throw failure }
                    cleanup.attempt { cleanupMedia() }
                    cleanup.attempt { showHome() }
                    cleanup.attempt {
                        if (releaseOriginal && original != null) launchOriginalDeparture(original, false)
                    }
                    cleanup.finish()
                }
                // Rethrown even when the epoch changed, so runAction still sees the failure.
                throw failure
            }
        }
    }

    private suspend fun connect(grant: JSONObject, current: Long,
                                expected: NativeMeetingPolicy.Attendance) {
        // Checked again after the suspension. The identity comparison rejects a newer attendance
        // even if it is equal in content.
        if (!foreground || current != epoch || !validAccount()
            || attendance !== expected || code != expected.code()) return
        if (!nativeMediaUsable()) throw NativeMeetingApi.Failure("meeting_media_unavailable")
        if (!expected.matches(grant)) throw NativeMeetingApi.Failure("meeting_attendance_changed", 409)
        if (!NativeMeetingPolicy.admitted(grant)) throw NativeMeetingApi.Failure("meeting_access_denied")
        val mediaUrl = NativeMeetingPolicy.media(grant.getString("url")).toString()
        val token = grant.getString("token")
        // The inclusive range means a 31-character token is rejected as invalid_response.
        if (token.length !in 32..8192) throw NativeMeetingApi.Failure("invalid_response")
        val next = LiveKit.create(applicationContext, RoomOptions(adaptiveStream = true, dynacast = true))
        // Assigned before connecting, so the room != null guard in join blocks a second join
        // during the connection.
        room = next
        waiting = false
        val mediaScope = captureMeetingScope() ?: run {
            room = null
            next.release()
            return
        }
        // Collection starts before connect, and each event is checked against the captured scope,
        // epoch and attendance.
        eventJob = scope.launch {
            next.events.collect {
                if (currentMeetingScope(mediaScope) && current == epoch && attendance === expected) {
                    scheduleTiles()
                    updateMediaControls()
                }
            }
        }
        next.connect(mediaUrl, token)
        if (!currentMeetingScope(mediaScope)) {
            // Released only if no newer room has replaced this one.
            if (room === next) {
                room = null
                next.release()
            }
            return
        }
        showStatus(NativeMeetingText.Key.CONNECTED)
        showStage()
        scheduleTiles()
        updateMediaControls()
        startPolling(current)
    }

    companion object {
        private fun joinFormConfirm(activity: NativeMeetingsActivity, dialog: AlertDialog,
                                    captured: NativeMeetingActionGate.HomeScope,
                                    idField: EditText, passwordField: EditText,
                                    view: View) {
        if (!activity.currentHomeDialog(dialog, captured) || activity.busy || !activity.mediaAvailable()) {
            return
        }
        // An unparseable code keeps the dialog open and marks the field instead of joining.
        val target = try {
            NativeMeetingPolicy.code(idField.text.toString())
        } catch (e: Exception) {
            idField.error = activity.t(NativeMeetingText.Key.INVALID)
            return
        }
        val passcode = passwordField.text.toString()
        // The passcode is cleared from the field before the dialog closes.
        passwordField.setText("")
        dialog.dismiss()
        activity.join(target, passcode)
        }
    }
}
