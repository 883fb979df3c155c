/*
 * Sends a schedule or reschedule request and reports the result only while the form is still
 * current. A response is accepted only if NativeMeetingAvailability.saved approves it and it also
 * matches: for an edit, the immutable scope, and for a new booking, the submission. A duplicate
 * new booking skips the match check. On success the dialog closes, a status is shown, and
 * refreshAfterAction is set. A new booking that returns a passcode opens a second dialog.
 */
package com.dratara.app

import android.app.AlertDialog
import android.widget.Spinner
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun scheduleFormResult(activity: NativeMeetingsActivity, editing: Boolean, body: JSONObject, captured: NativeMeetingActionGate.HomeScope, immutableScope: NativeMeetingSchedulingContext.Scope?, submission: NativeMeetingScheduleSubmission, dialog: AlertDialog, schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, workspaceIds: Ref.ObjectRef<List<String>>, workspacePicker: Spinner) {
    try {
        val result = activity.request(if (editing) "reschedule" else "schedule", body, scope = captured, currentForm = { scheduleFormCurrentForm(activity, dialog, captured) }) as JSONObject
        // If the form was retired during the request, this returns quietly, and the finally block
        // also skips the button.
        if (!scheduleFormCurrentForm(activity, dialog, captured)) return
        val duplicate = !editing && result.opt("duplicate") == true
        // When editing with a null immutableScope, matches yields null, which is not true, so
        // invalid_response is thrown.
        if (!NativeMeetingAvailability.saved(if (editing) "reschedule" else "schedule", result, body) || (!duplicate && if (editing) immutableScope?.matches(result) != true else !submission.resultMatches(result))) throw NativeMeetingApi.Failure("invalid_response")
        dialog.dismiss()
        activity.showStatus(if (duplicate) NativeMeetingText.Key.ALREADY_SCHEDULED else NativeMeetingText.Key.SAVED)
        activity.refreshAfterAction = true
        if (!editing && result.has("passcode")) {
            val passcodeDialog = AlertDialog.Builder(activity)
                .setTitle(body.getString("title"))
                .setMessage("${activity.t(NativeMeetingText.Key.ID)}: ${result.getString("code")}\n${activity.t(NativeMeetingText.Key.PASSCODE)}: ${result.getString("passcode")}\n\n${activity.t(NativeMeetingText.Key.SAVE_PASSCODE)}")
                .setPositiveButton(activity.t(NativeMeetingText.Key.CLOSE), null)
                .create()
            activity.showHomeDialog(passcodeDialog, captured)
        }
    } finally {
        if (scheduleFormCurrentForm(activity, dialog, captured)) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = activity.scheduleFormSelectable(editing, submission, schedulingContext, workspaceIds, workspacePicker)
        }
    }
}
