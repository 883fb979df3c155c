/*
 * Loads a scheduling-context page for the schedule form and, if the dialog is still the current
 * form, stores it in the shared ref and re-renders the workspace picker. The Ref holders let the
 * caller and the render step share the latest context and workspace ids. Whether the load returns
 * or throws, the positive button's enabled state is recomputed, but only while the form is still
 * current.
 */
package com.dratara.app

import android.app.AlertDialog
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal suspend fun scheduleFormRefreshContext(
    cursor: String,
    activity: NativeMeetingsActivity,
    scope: NativeMeetingActionGate.HomeScope,
    schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>,
    previousId: String,
    dialog: AlertDialog,
    workspaceNotice: TextView,
    workspacePicker: Spinner,
    workspaceIds: Ref.ObjectRef<List<String>>,
    workspaceMore: Button,
    editing: Boolean,
    submission: NativeMeetingScheduleSubmission,
) {
    try {
        val input =
            JSONObject().apply {
                // An empty cursor leaves the key out of the request body.
                if (cursor.isNotEmpty()) put("cursor", cursor)
            }
        val current =
            NativeMeetingSchedulingContext.parse(
                activity.request(
                    "scheduling-context",
                    input,
                    currentForm = ScheduleFormRefreshCheck(activity, dialog, scope),
                    scope = scope,
                ),
                cursor,
            )
        // The request suspends, so the dialog may have been closed or replaced meanwhile, and a
        // stale result is dropped here before it touches shared state.
        if (!scheduleFormCurrentForm(activity, dialog, scope)) return
        schedulingContext.element = current
        activity.scheduleFormRenderWorkspaces(
            workspaceNotice,
            schedulingContext,
            activity,
            workspacePicker,
            workspaceIds,
            workspaceMore,
            dialog,
            editing,
            submission,
            previousId,
        )
        // An unverified context has already been stored and rendered when this failure is thrown
        // to the caller.
        if (!current.verified) throw NativeMeetingApi.Failure("invalid_response")
    } finally {
        // This runs after success, the early return and any failure, so the button is recomputed
        // after every outcome.
        if (scheduleFormCurrentForm(activity, dialog, scope)) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                activity.scheduleFormSelectable(
                    editing,
                    submission,
                    schedulingContext,
                    workspaceIds,
                    workspacePicker,
                )
        }
    }
}
