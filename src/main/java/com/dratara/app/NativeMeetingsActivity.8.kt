package com.dratara.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.view.View
import android.widget.Button
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {
    internal var code = ""
    internal var attendance: NativeMeetingPolicy.Attendance? = null
    private var host = false
    private var waiting = false
    internal var foreground = false
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate runs on
     * the main thread without re-posting when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var polling: Job? = null
    private var room: Room? = null
    internal val actionGate = NativeMeetingActionGate()
    private var pendingPermission: NativeMeetingActionGate.Permission? = null

    private lateinit var microphone: Button
    private lateinit var camera: Button
    private lateinit var manage: Button

    private fun startPolling(current: Long) {
        val expected = attendance ?: return
        // Only one poller may run; the new one replaces any earlier loop.
        polling?.cancel()
        polling = scope.launch {
            var failures = 0
            while (
                foreground &&
                epoch == current &&
                code == expected.code &&
                attendance == expected
            ) {
                // Waits before each request, so the first status check comes five seconds after
                // start.
                delay(5000L)
                try {
                    val status = request("status", JSONObject().put("code", expected.code))
                    // Rechecked after the request returns, because the activity may have left,
                    // changed epoch or changed attendance while it was pending.
                    if (!foreground || epoch != current || !validAccount() || attendance != expected) return@launch
                    if (!expected.matches(status) || !NativeMeetingPolicy.membershipValid(waiting, status)) {
                        leaveMeeting()
                        showStatus(NativeMeetingText.Key.DISCONNECTED)
                        return@launch
                    }
                    // Only consecutive failures count; any valid status resets the count.
                    failures = 0
                    if (waiting && NativeMeetingPolicy.admitted(status)) {
                        val token = request("token", JSONObject().put("code", expected.code))
                        if (foreground && epoch == current && validAccount() && attendance == expected) {
                            if (expected.matches(token)) {
                                connect(token, current, expected)
                            } else {
                                leaveMeeting()
                                showStatus(NativeMeetingText.Key.DISCONNECTED)
                            }
                        }
                        // Polling ends once admission is handled, whether or not the token
                        // matched.
                        return@launch
                    }
                } catch (e: CancellationException) {
                    return@launch
                } catch (error: LinkageError) {
                    nativeMediaFailure(error, current, expected)
                    return@launch
                } catch (error: Exception) {
                    if (!foreground || epoch != current || !validAccount() || attendance != expected) return@launch
                    // These statuses and reasons leave at once. Any other error leaves only on the
                    // third failure in a row, about fifteen seconds of retries.
                    val terminal = error is NativeMeetingApi.Failure &&
                        (error.httpStatus in setOf(401, 403, 410) ||
                            error.reason in setOf("meeting_ended", "meeting_access_denied", "account_required"))
                    if (terminal || ++failures >= 3) {
                        leaveMeeting()
                        showStatus(NativeMeetingText.Key.DISCONNECTED)
                        return@launch
                    }
                }
            }
        }
    }

    private fun toggleMedia(kind: String, captured: NativeMeetingActionGate.Scope? = null) {
        val current = epoch
        val expected = attendance

        try {
            val meetingScope = captured ?: captureMeetingScope() ?: return
            if (!currentMeetingScope(meetingScope)) return
            // While a permission request is open, further toggles are ignored so a second dialog
            // is never stacked.
            if (pendingPermission != null) return
            val currentRoom = room ?: return
            val enabled = when (kind) {
                Manifest.permission.CAMERA -> currentRoom.localParticipant.isCameraEnabled
                else -> currentRoom.localParticipant.isMicrophoneEnabled
            }
            // Permission is only requested when turning media on; turning it off never needs it.
            if (!enabled && checkSelfPermission(kind) != PackageManager.PERMISSION_GRANTED) {
                val request = actionGate.permission(meetingScope, kind) ?: return
                pendingPermission = request
                try {
                    requestPermissions(arrayOf(kind), request.requestCode)
                } catch (error: RuntimeException) {
                    // Clears the pending request only if it is still this one, so the controls are
                    // not left disabled.
                    if (pendingPermission == request) pendingPermission = null
                    if (currentMeetingScope(meetingScope)) showStatus(NativeMeetingText.Key.PERMISSION)
                }
                // Refreshed so the buttons reflect the pending request, which disables them.
                updateMediaControls()
                return
            }

            runMeetingAction(meetingScope) {
                if (kind == Manifest.permission.CAMERA) {
                    currentRoom.localParticipant.setCameraEnabled(!enabled)
                } else {
                    currentRoom.localParticipant.setMicrophoneEnabled(!enabled)
                }
                if (currentMeetingScope(meetingScope)) updateMediaControls()
            }
        } catch (error: LinkageError) {
            nativeMediaFailure(error, current, expected)
        } catch (error: Exception) {
            nativeMediaFailure(error, current, expected)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        val request = pendingPermission ?: return
        if (requestCode != request.requestCode) return
        // Cleared before the scope check, so a result for a meeting that has ended still unblocks
        // later toggles.
        pendingPermission = null
        if (!currentMeetingScope(request.scope)) return
        if (
            request.matches(requestCode, permissions) &&
            results.size == 1 &&
            results[0] == PackageManager.PERMISSION_GRANTED
        ) {
            // Passes the captured scope so the retry applies to the meeting that asked, not
            // whichever one is current now.
            toggleMedia(request.permission, request.scope)
        } else {
            showStatus(NativeMeetingText.Key.PERMISSION)
        }
        updateMediaControls()
    }

    private fun updateMediaControls() {
        val current = epoch
        val expected = attendance
        try {
            if (!nativeMediaUsable()) {
                microphone.isEnabled = false
                camera.isEnabled = false
                manage.visibility = View.GONE
                return
            }
            microphone.text = t(
                if (room?.localParticipant?.isMicrophoneEnabled == true) NativeMeetingText.Key.MUTE else NativeMeetingText.Key.UNMUTE
            )
            camera.text = t(
                if (room?.localParticipant?.isCameraEnabled == true) NativeMeetingText.Key.CAMERA_OFF else NativeMeetingText.Key.CAMERA_ON
            )
            microphone.isEnabled = foreground && room != null && !busy && pendingPermission == null
            camera.isEnabled = foreground && room != null && !busy && pendingPermission == null
            manage.visibility = if (host && room != null) View.VISIBLE else View.GONE
        } catch (error: LinkageError) {
            nativeMediaFailure(error, current, expected)
        } catch (error: Exception) {
            nativeMediaFailure(error, current, expected)
        }
    }

}
