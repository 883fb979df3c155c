package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.dratara.app.NativeMeetingActionGate.Scope
import com.dratara.app.NativeMeetingPolicy.Attendance
import com.dratara.app.NativeMeetingText.Key
import com.dratara.app.NativeMeetingText.Key.CANCEL
import com.dratara.app.NativeMeetingText.Key.CANCEL_CONFIRM
import com.dratara.app.NativeMeetingText.Key.CANCEL_MEETING
import com.dratara.app.NativeMeetingText.Key.CLOSE
import com.dratara.app.NativeMeetingText.Key.EDIT
import com.dratara.app.NativeMeetingText.Key.EMPTY
import com.dratara.app.NativeMeetingText.Key.FAILED
import com.dratara.app.NativeMeetingText.Key.JOIN
import com.dratara.app.NativeMeetingText.Key.SCHEDULING_ONLY
import com.dratara.app.NativeMeetingText.Key.SCHEDULING_UNAVAILABLE
import com.dratara.app.NativeMeetingText.Key.SERVICE_UNAVAILABLE
import com.dratara.app.NativeMeetingText.Key.START
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {
    private lateinit var meetingList: LinearLayout
    private lateinit var availabilityNotice: TextView
    private lateinit var scheduleButton: Button
    private val homeMediaButtons = mutableListOf<Button>()
    internal var actionJob: Job? = null
    internal var attendance: Attendance? = null
    internal val actionGate = NativeMeetingActionGate()
    internal var foreground = false
    internal var language = "en"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var availability = NativeMeetingAvailability.UNAVAILABLE
    private val nativeMediaAbiEligible = NativeMeetingAvailability.nativeMediaAbiSupported()
    private var nativeMediaLinkageFailure: LinkageError? = null
    private var nativeMediaLateLinkageFailure: LinkageError? = null
    private var nativeMediaFirstFailure: Throwable? = null
    private var nativeMediaCleanupFailure: Throwable? = null
    private var nativeMediaLateFailure: Throwable? = null
    private val meetingDialogs = mutableSetOf<AlertDialog>()

    internal fun currentMeetingDialog(dialog: AlertDialog, captured: Scope): Boolean =
        dialog in meetingDialogs && dialog.isShowing && currentMeetingScope(captured)

    private fun showMeetingDialog(dialog: AlertDialog, captured: Scope) {
        if (!currentMeetingScope(captured)) return
        meetingDialogs += dialog
        dialog.setOnDismissListener { meetingDialogs -= dialog }
        dialog.show()
    }

    private fun retireMeetingDialogs() {
        // The set is copied and cleared before dismissing, because each dismiss fires the listener
        // that removes from the set while it would be iterated. Clearing first also makes
        // currentMeetingDialog false for every retired dialog.
        val owned = meetingDialogs.toList()
        meetingDialogs.clear()
        owned.forEach { it.dismiss() }
    }

    internal fun confirmMeetingAction(captured: Scope, message: Key, action: Key, submit: () -> Unit) {
        if (!currentMeetingScope(captured)) return
        val dialog = AlertDialog.Builder(this).setMessage(t(message))
            .setNegativeButton(t(CANCEL), null)
            .setPositiveButton(t(action), null)
            .create()
        // The positive button's listener is replaced on show, so a click does not auto-dismiss. A
        // dialog from a stale scope does nothing when clicked.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!currentMeetingDialog(dialog, captured)) return@setOnClickListener
                dialog.dismiss(); submit()
            }
        }
        showMeetingDialog(dialog, captured)
    }

    private fun invalidateActions() {
        actionGate.invalidate()
        // The field is cleared before cancelling, so the cancelled job's finally block passes a
        // null actionJob to release rather than itself.
        val previous = actionJob
        actionJob = null
        previous?.cancel()
    }

    private fun updateAvailability() {
        homeMediaButtons.forEach {
            it.isEnabled = validAccount() && availability.mediaEnabled && nativeMediaUsable()
        }
        scheduleButton.isEnabled = validAccount() && availability.schedulingEnabled
        availabilityNotice.visibility =
            if (availability.mediaEnabled && nativeMediaUsable() && availability.schedulingEnabled) View.GONE else View.VISIBLE
        availabilityNotice.text = when {
            !nativeMediaUsable() -> nativeMediaUnavailableText()
            availability.schedulingEnabled -> t(SCHEDULING_ONLY)
            availability.mediaEnabled -> t(SCHEDULING_UNAVAILABLE)
            else -> t(SERVICE_UNAVAILABLE)
        }
    }

    /**
     * Late failures are deliberately not consulted here.
     */
    internal fun nativeMediaUsable(): Boolean = nativeMediaAbiEligible &&
        nativeMediaFirstFailure == null && nativeMediaLinkageFailure == null

    internal fun mediaAvailable(): Boolean = availability.mediaEnabled && nativeMediaUsable()

    /**
     * A first failure that is not a linkage error shows the generic FAILED text.
     */
    internal fun nativeMediaUnavailableText(): String =
        if (nativeMediaFirstFailure != null && nativeMediaLinkageFailure == null) t(FAILED)
        else NativeMeetingAvailability.nativeMediaUnavailable(language, nativeMediaLinkageFailure != null)

    private fun recordNativeMediaLinkage(error: LinkageError) {
        // Only the first linkage failure decides usability. A different later instance is kept
        // once as a late failure, and the same instance passed twice is ignored.
        if (nativeMediaLinkageFailure == null) nativeMediaLinkageFailure = error
        else if (nativeMediaLinkageFailure !== error && nativeMediaLateLinkageFailure == null) {
            nativeMediaLateLinkageFailure = error
        }
    }

    private fun recordNativeMediaFault(error: Throwable) {
        if (nativeMediaFirstFailure == null) nativeMediaFirstFailure = error
        if (error is LinkageError) recordNativeMediaLinkage(error)
    }

    private fun finishNativeCleanup(cleanup: NativeMeetingCleanup63): Boolean = try {
        cleanup.finish(); true
    } catch (error: Throwable) {
        // The cleanup's own first failure is preferred, but both it and the thrown error are
        // recorded. Exceptions and linkage errors return false; any other Throwable is rethrown
        // after being recorded.
        val failure = cleanup.firstFailure() ?: error
        if (nativeMediaCleanupFailure == null) nativeMediaCleanupFailure = failure
        recordNativeMediaFault(failure)
        recordNativeMediaFault(error)
        if (error is Exception || error is LinkageError) false else throw error
    }

    internal fun nativeMediaFailure(error: Throwable, current: Long, expected: Attendance?) {
        // A failure from an older epoch or a replaced attendance is only kept as a late failure.
        // It never affects nativeMediaUsable and never leaves the current meeting.
        if (current != epoch || expected != null && attendance !== expected) {
            if (nativeMediaLateFailure == null) nativeMediaLateFailure = error
            if (error is LinkageError && nativeMediaLateLinkageFailure == null) {
                nativeMediaLateLinkageFailure = error
            }
            if (error is Exception || error is LinkageError) return
            throw error
        }
        recordNativeMediaFault(error)
        leaveMeeting(false)
    }

    private fun runAction(action: suspend () -> Unit): Boolean {
        if (!foreground) return false
        val actionToken = actionGate.begin()
        // A negative token means the gate refused to start a new action.
        if (actionToken < 0) return false
        val current = epoch
        // The job starts lazily so actionJob is assigned before the body runs. On
        // Dispatchers.Main.immediate an eager launch could run the action, and even its finally
        // block, before this assignment, so release would see the previous job.
        val job = scope.launch(start = CoroutineStart.LAZY) {
            try { action() } finally { actionGate.release(actionToken, actionJob, current) }
        }
        actionJob = job
        job.start()
        return true
    }

    internal fun refreshMeetings(): Boolean = runAction {
        val current = epoch
        // Controls are disabled and the list is cleared while the capabilities request is in
        // flight.
        availability = NativeMeetingAvailability.UNAVAILABLE
        updateAvailability()
        meetingList.removeAllViews()
        val capabilities = NativeMeetingAvailability.parse(request("capabilities"))
        // After each request the activity may have left the foreground, changed epoch or lost the
        // account. A stale response is then dropped without touching the UI.
        if (!foreground || current != epoch || !validAccount()) return@runAction
        availability = capabilities; updateAvailability()
        if (!capabilities.verified) throw NativeMeetingApi.Failure("invalid_response")
        if (!capabilities.mediaEnabled && !capabilities.schedulingEnabled) {
            showStatus(SERVICE_UNAVAILABLE)
            return@runAction
        }
        val response = request("list")
        if (!foreground || current != epoch || !validAccount()) return@runAction
        // Capabilities sent with the list supersede the ones fetched first.
        availability = NativeMeetingAvailability.parse(response.optJSONObject("capabilities")); updateAvailability()
        val meetings = response.optJSONArray("meetings")
        if (!availability.verified || meetings == null) throw NativeMeetingApi.Failure("invalid_response")
        if (!mediaAvailable() && !availability.schedulingEnabled) {
            showStatus(SERVICE_UNAVAILABLE)
            return@runAction
        }
        if (meetings.length() == 0) meetingList.addView(text(t(EMPTY), 15))
        else for (i in 0 until meetings.length().coerceAtMost(100)) {
            val item = meetings.getJSONObject(i)
            val card = column().apply { setPadding(0, dp(8), 0, dp(12)) }
            card.addView(text(item.optString("title"), 17, true))
            // A JSON null startsAt reads as the string "null". That case, a missing value or an
            // unreadable date all fall back to the meeting code.
            val details = item.optString("startsAt", "").takeUnless { it == "null" }
                ?.let { readableDate(it, item.optString("timeZone", "UTC")) ?: item.getString("code") }
                ?: item.getString("code")
            card.addView(text(details, 13))
            val actions = row()
            val enter = button(actions, if (item.optBoolean("host")) START else JOIN) { openMeeting(item) }
            enter.isEnabled = mediaAvailable()
            if (item.optBoolean("host") && item.optBoolean("scheduled")) {
                // A scheduled meeting can be started up to 15 minutes before its start time.
                val canOpen = mediaAvailable() && try {
                    NativeMeetingSchedule.instant(item.getString("startsAt")) <=
                        System.currentTimeMillis() + 900_000L
                } catch (e: Exception) {
                    false
                }
                enter.isEnabled = canOpen
                if (availability.schedulingEnabled && NativeMeetingAvailability.editable(item)) {
                    button(actions, EDIT) { editScheduledMeeting(item) }
                    button(actions, CANCEL_MEETING) { cancelScheduledMeeting(item) }
                }
            }
            card.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false; addView(actions)
            })
            meetingList.addView(card)
        }
    }

    private fun readableDate(instant: String, zone: String): String =
        NativeMeetingDates.display(instant, zone, language)

    internal fun cancelScheduledMeeting(meeting: JSONObject) {
        if (!availability.schedulingEnabled || !NativeMeetingAvailability.editable(meeting)) return
        val captured = captureHomeScope() ?: return
        val body = NativeMeetingAvailability.cancelBody(meeting)
        val dialog = AlertDialog.Builder(this).setMessage(t(CANCEL_CONFIRM))
            .setNegativeButton(t(CLOSE), null)
            .setPositiveButton(t(CANCEL_MEETING), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // The dialog is checked at click time and again before commit, since the action
                // may begin after the scope has changed.
                if (!currentHomeDialog(dialog, captured)) return@setOnClickListener
                runAction {
                    request(
                        "cancel",
                        body,
                        homeScope = captured,
                        beforeCommit = {
                            if (!currentHomeDialog(dialog, captured)) throw HomeCancelUnavailable()
                            dialog.dismiss()
                        },
                    )
                    // The list and balance are refreshed only if the captured home scope is still
                    // current.
                    if (foreground && currentHomeScope(captured)) {
                        Toast.makeText(this, t(CANCEL_MEETING), Toast.LENGTH_SHORT).show()
                        refreshMeetings(); loadBalance()
                    }
                }
            }
        }
        showHomeDialog(dialog, captured)
    }
}
