package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.text.InputType
import android.text.format.DateFormat
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.core.view.isVisible
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {
    private var availability = NativeMeetingAvailability.UNAVAILABLE
    private val homeDialogs: MutableSet<AlertDialog> = LinkedHashSet()

    private fun chooseTime(field: EditText, zone: String, parent: AlertDialog, captured: NativeMeetingActionGate.HomeScope) {
        if (!currentHomeDialog(parent, captured) || busy || !field.isEnabled ||
            !availability.schedulingEnabled) {
            return
        }
        if (!NativeMeetingSchedule.zone(zone)) {
            showStatus(NativeMeetingText.Key.BAD_SCHEDULE)
            return
        }
        // The calendar uses the schedule's own zone, so the pickers start at that zone's wall
        // time, not the device's.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(zone))
        // Starts one hour from now when the field holds no valid time.
        try {
            calendar.timeInMillis = NativeMeetingSchedule.wall(field.text.toString(), zone)
        } catch (e: Exception) {
            calendar.timeInMillis = System.currentTimeMillis() + 3_600_000L
        }
        // Declared before assignment so the callback can check its own picker against the home
        // scope.
        lateinit var dateDialog: DatePickerDialog
        dateDialog = DatePickerDialog(this, { _, year, month, day ->
            if (!currentHomeDialog(parent, captured) || !currentHomeDialog(dateDialog, captured) ||
                busy || !field.isEnabled || !availability.schedulingEnabled) {
                return@DatePickerDialog
            }
            lateinit var timeDialog: TimePickerDialog
            timeDialog = TimePickerDialog(this, { _, hour, minute ->
                if (!currentHomeDialog(parent, captured) || !currentHomeDialog(timeDialog, captured) ||
                    busy || !field.isEnabled || !availability.schedulingEnabled) {
                    return@TimePickerDialog
                }
                // Locale.ROOT keeps the digits ASCII. Calendar months count from zero, so a picked
                // month of 0 is written as "01".
                field.setText(String.format(Locale.ROOT,
                    "%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute))
            }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], DateFormat.is24HourFormat(this))
            showHomeDialog(timeDialog, captured)
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        showHomeDialog(dateDialog, captured)
    }

    private fun createForm() {
        if (!validAccount()) {
            showStatus(NativeMeetingText.Key.SIGN_IN)
            return
        }
        if (!mediaAvailable()) {
            showStatus(NativeMeetingText.Key.MEDIA_UNAVAILABLE)
            return
        }
        val captured = captureHomeScope() ?: return
        val name = field(NativeMeetingText.Key.TITLE, 120)
        val waiting = CheckBox(this).apply {
            text = t(NativeMeetingText.Key.WAITING_ROOM)
            isChecked = true
        }
        val submission = NativeMeetingCreateSubmission()
        val retryNotice = TextView(this).apply {
            text = t(NativeMeetingText.Key.CREATE_RETRY_NOTICE)
            isVisible = false
        }
        val layout = dialogContent().apply {
            addView(name)
            addView(waiting)
            addView(retryNotice)
        }
        var discardDialog: AlertDialog? = null
        // The dialog cannot be cancelled, so closing it always goes through discard and its
        // confirmation. The buttons get null handlers here and are rebound after showing, so a
        // click does not dismiss the dialog on its own.
        val dialog = AlertDialog.Builder(this).setTitle(t(NativeMeetingText.Key.MEET_NOW)).setView(layout)
            .setCancelable(false)
            .setNegativeButton(t(NativeMeetingText.Key.CLOSE), null)
            .setNeutralButton(t(NativeMeetingText.Key.CREATE_NEW_DRAFT), null)
            .setPositiveButton(t(NativeMeetingText.Key.CREATE), null).create()
        // This does nothing while a confirmation is already open, or when a new draft is requested
        // while busy. If no submission is bound, it closes without asking.
        fun discard(use: AlertDialog, continuesWithNewDraft: Boolean) {
            if (!currentHomeDialog(use, captured) ||
                (continuesWithNewDraft && busy) || discardDialog != null) return
            if (!submission.bound()) {
                use.dismiss()
                return
            }
            val confirm = AlertDialog.Builder(this)
                .setTitle(t(NativeMeetingText.Key.CREATE_NEW_DRAFT))
                .setMessage(t(NativeMeetingText.Key.CREATE_DISCARD_WARNING))
                .setNegativeButton(t(NativeMeetingText.Key.CANCEL), null)
                .setPositiveButton(
                    t(
                        if (continuesWithNewDraft) NativeMeetingText.Key.CREATE_NEW_DRAFT
                        else NativeMeetingText.Key.CLOSE,
                    ),
                    null,
                )
                .create()
            discardDialog = confirm
            confirm.setOnShowListener {
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // This ignores clicks from a confirmation that is no longer the current one.
                    if (!currentHomeDialog(use, captured) || discardDialog != confirm) return@setOnClickListener
                    if (!currentHomeDialog(confirm, captured) || (continuesWithNewDraft && busy)) return@setOnClickListener
                    confirm.dismiss()
                    discardDialog = null
                    use.dismiss()
                    if (continuesWithNewDraft) createForm()
                }
            }
            showHomeDialog(confirm, captured)
            // This runs after the dialog is shown. It clears discardDialog only if a newer
            // confirmation has not replaced it.
            confirm.setOnDismissListener {
                homeDialogs.remove(confirm)
                if (discardDialog === confirm) discardDialog = null
            }
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { discard(dialog, false) }
            // This stays disabled until a failed attempt leaves a submission bound.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .apply { isEnabled = false }
                .setOnClickListener { discard(dialog, true) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!currentHomeDialog(dialog, captured) || busy || !mediaAvailable()) return@setOnClickListener
                // Once a submission is bound, retry resends that attempt and no longer reads the
                // fields.
                val body: JSONObject = try {
                    if (submission.bound()) submission.retry()
                    else submission.prepare(name.text.toString(), waiting.isChecked)
                } catch (e: Exception) {
                    name.error = t(NativeMeetingText.Key.TITLE)
                    return@setOnClickListener
                }
                // Inputs and buttons are locked until the action finishes.
                name.isEnabled = false
                waiting.isEnabled = false
                retryNotice.isVisible = true
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                    text = t(NativeMeetingText.Key.CREATE_RETRY)
                    isEnabled = false
                }
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
                runHomeAction(
                    captured,
                    { currentHomeDialog(dialog, captured) },
                ) {
                    runCatching {
                        val response = submission.execute(body)
                        // The form may have closed while the request ran. In that case the result
                        // is dropped.
                        if (!currentHomeDialog(dialog, captured)) return@runCatching
                        submission.retire()
                        retryNotice.isVisible = false
                        // Dismiss listeners are detached first so their cleanup does not run again
                        // here.
                        discardDialog?.setOnDismissListener(null)
                        discardDialog?.dismiss()
                        discardDialog = null
                        dialog.setOnDismissListener(null)
                        dialog.dismiss()
                        // A missing "recording_active" counts as true. Only then is the media link
                        // opened.
                        val recording = response.optBoolean("recording_active", true)
                        showSharedLink(
                            response.optString("join_url"),
                            response.optString("meeting_code"),
                            response.optString("numeric_id"),
                            !recording,
                        )
                        refresh()
                        if (recording) {
                            openMediaLink(response.optString("join_url"), response.optString("passcode"))
                        }
                    }.onFailure {
                        if (!currentHomeDialog(dialog, captured)) return@onFailure
                        // A submission that was already created is retired. Fields become editable
                        // again only if nothing stays bound.
                        if (submission.created()) submission.retire()
                        val editable = !submission.bound()
                        for (index in 0 until layout.childCount) layout.getChildAt(index).isEnabled = editable
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                        // "New draft" is offered only while a bound attempt remains to be
                        // discarded.
                        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = submission.bound()
                        retryNotice.isVisible = submission.bound()
                        // The key is cleared so the status shows this message as it is.
                        statusKey = null
                        status.text = messageOrDefault(it, t(NativeMeetingText.Key.CREATE_FAILED))
                    }
                }
            }
        }
        showHomeDialog(dialog, captured)
        // Closing the form retires the submission and closes any open confirmation.
        dialog.setOnDismissListener {
            homeDialogs.remove(dialog)
            submission.retire()
            discardDialog?.dismiss()
            discardDialog = null
        }
        // Focus is given only while the fields are editable and no confirmation is showing.
        focusHomeEntry(dialog, captured, name, true) { !submission.bound() && discardDialog == null }
    }

    fun joinForm(initial: String = "") {
        if (!validAccount()) {
            showStatus(NativeMeetingText.Key.SIGN_IN)
            return
        }
        if (!mediaAvailable()) {
            showStatus(NativeMeetingText.Key.MEDIA_UNAVAILABLE)
            return
        }
        val captured = captureHomeScope() ?: return
        val code = field(NativeMeetingText.Key.ID, 512).apply { setText(initial) }
        val passcode = field(NativeMeetingText.Key.PASSCODE, 12).apply {
            // The password variation masks the passcode.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val layout = dialogContent().apply {
            addView(code)
            addView(passcode)
        }
        val dialog = AlertDialog.Builder(this).setTitle(t(NativeMeetingText.Key.JOIN))
            .setMessage(t(NativeMeetingText.Key.JOIN_HINT)).setView(layout)
            .setNegativeButton(t(NativeMeetingText.Key.CANCEL), null)
            .setPositiveButton(t(NativeMeetingText.Key.JOIN), null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                joinFormConfirm(dialog, captured, code, passcode, view)
            }
        }
        showHomeDialog(dialog, captured)
        focusHomeEntry(dialog, captured, code, true)
    }
}
