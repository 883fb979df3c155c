package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {

    private var schedulingDialog: AlertDialog? = null
    private var availability = NativeMeetingAvailability.UNAVAILABLE

    private fun scheduleFormCurrent(activity: NativeMeetingsActivity, dialog: AlertDialog, captured: NativeMeetingActionGate.HomeScope): Boolean {
        // Identity comparison, so callbacks from a dialog that has since been replaced by a newer
        // one stop acting, even if the home scope still matches.
        return activity.schedulingDialog === dialog && activity.currentHomeDialog(dialog, captured)
    }

    private fun scheduleFormSelectable(editing: Boolean, submission: NativeMeetingScheduleSubmission, schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, workspaceIds: Ref.ObjectRef<List<String>>, workspacePicker: Spinner): Boolean {
        return editing ||
            submission.bound() ||
            schedulingContext.element.selection(scheduleFormSelectedWorkspace(workspaceIds, workspacePicker)) != null
    }

    private fun scheduleFormRenderWorkspaces(
        workspaceNotice: TextView,
        schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>,
        activity: NativeMeetingsActivity,
        workspacePicker: Spinner,
        workspaceIds: Ref.ObjectRef<List<String>>,
        workspaceMore: Button,
        dialog: AlertDialog,
        editing: Boolean,
        submission: NativeMeetingScheduleSubmission,
        previousId: String = "",
    ) {
        workspaceNotice.text = when {
            !schedulingContext.element.verified -> activity.t(NativeMeetingText.Key.SCHEDULING_UNAVAILABLE)
            schedulingContext.element.mode == "LEGACY_UNCHANGED" -> activity.t(NativeMeetingText.Key.WORKSPACE_LEGACY)
            else -> activity.t(NativeMeetingText.Key.WORKSPACE_DEVELOPMENT)
        }
        workspacePicker.visibility = if (schedulingContext.element.mode == "DEVELOPMENT_ONLY") View.VISIBLE else View.GONE
        // The first entry is the empty "select a workspace" placeholder.
        workspaceIds.element = listOf("") + schedulingContext.element.workspaces.map { it.id }
        val labels = listOf(activity.t(NativeMeetingText.Key.WORKSPACE_SELECT)) + schedulingContext.element.workspaces.map {
            "${it.name} — ${activity.t(NativeMeetingSchedulingContext.restriction(it.restriction))}"
        }
        workspacePicker.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // indexOf gives -1 when the previous id is gone, and the default "" maps to the
        // placeholder, so both land on entry 0.
        workspacePicker.setSelection(workspaceIds.element.indexOf(previousId).coerceAtLeast(0))
        workspaceMore.visibility = if (schedulingContext.element.nextCursor.isNotEmpty()) View.VISIBLE else View.GONE
        // getButton can return null before the dialog is shown, in which case the button state is
        // left alone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = scheduleFormSelectable(editing, submission, schedulingContext, workspaceIds, workspacePicker)
    }

    private fun scheduleFormRefreshContext(
        activity: NativeMeetingsActivity,
        submission: NativeMeetingScheduleSubmission,
        schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>,
        workspaceNotice: TextView,
        captured: NativeMeetingActionGate.HomeScope,
        dialog: AlertDialog,
        workspaceIds: Ref.ObjectRef<List<String>>,
        workspacePicker: Spinner,
        workspaceMore: Button,
        editing: Boolean,
        cursor: String,
    ) {
        // Once a submission is bound, its workspace is fixed, so reloading the list is refused
        // rather than letting the picker drift from the prepared body.
        if (!scheduleFormCurrent(activity, dialog, captured) || activity.busy || submission.bound()) return
        // Remembered before the reset so the same workspace can be reselected if it appears in the
        // reloaded list.
        val previousId = scheduleFormSelectedWorkspace(workspaceIds, workspacePicker)
        // The old list is cleared and rendered before loading, so a stale workspace cannot be
        // picked while the request runs.
        schedulingContext.element = NativeMeetingSchedulingContext.UNAVAILABLE
        scheduleFormRenderWorkspaces(
            workspaceNotice,
            schedulingContext,
            activity,
            workspacePicker,
            workspaceIds,
            workspaceMore,
            dialog,
            editing,
            submission,
        )
        // Set after rendering, since rendering overwrites the notice.
        workspaceNotice.text = activity.t(NativeMeetingText.Key.WORKSPACE_LOADING)
        activity.runHomeAction(
            captured,
            { scheduleFormCurrent(activity, dialog, captured) },
        ) {
            val loaded = NativeMeetingSchedulingContext.load(activity, activity.session()!!, cursor)
            // The dialog may have been dismissed or replaced while loading, so the result is
            // dropped unless it is still current.
            if (scheduleFormCurrent(activity, dialog, captured)) {
                schedulingContext.element = loaded
                scheduleFormRenderWorkspaces(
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
            }
        }
    }

    private fun onRefreshClick(activity: NativeMeetingsActivity, submission: NativeMeetingScheduleSubmission, schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, workspaceNotice: TextView, captured: NativeMeetingActionGate.HomeScope, dialog: AlertDialog, workspaceIds: Ref.ObjectRef<List<String>>, workspacePicker: Spinner, workspaceMore: Button, editing: Boolean, view: View) {
        // An empty cursor requests the first page.
        scheduleFormRefreshContext(activity, submission, schedulingContext, workspaceNotice, captured, dialog, workspaceIds, workspacePicker, workspaceMore, editing, "")
    }

    private fun onWorkspaceMoreClick(schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, activity: NativeMeetingsActivity, submission: NativeMeetingScheduleSubmission, workspaceNotice: TextView, captured: NativeMeetingActionGate.HomeScope, dialog: AlertDialog, workspaceIds: Ref.ObjectRef<List<String>>, workspacePicker: Spinner, workspaceMore: Button, editing: Boolean, view: View) {
        // Read the cursor before the refresh, because the refresh resets the context to
        // UNAVAILABLE before loading.
        val cursor = schedulingContext.element.nextCursor
        scheduleFormRefreshContext(activity, submission, schedulingContext, workspaceNotice, captured, dialog, workspaceIds, workspacePicker, workspaceMore, editing, cursor)
    }

    private fun bindScheduleDialog(dialog: AlertDialog, editing: Boolean, activity: NativeMeetingsActivity, submission: NativeMeetingScheduleSubmission, editRequest: Ref.ObjectRef<String?>, label: EditText, start: EditText, end: EditText, zone: AutoCompleteTextView, existing: JSONObject?, waitingRoom: CheckBox, schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, workspacePicker: Spinner, workspaceRefresh: Button, workspaceMore: Button, workspaceNotice: TextView, captured: NativeMeetingActionGate.HomeScope, workspaceIds: Ref.ObjectRef<List<String>>, immutableScope: NativeMeetingSchedulingContext.Scope, dialogInterface: DialogInterface) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // State may have changed since the button was enabled, so every condition is
                // checked again on click.
                if (!scheduleFormCurrent(activity, dialog, captured) || busy || !availability.schedulingEnabled || !scheduleFormSelectable(editing, submission, schedulingContext, workspaceIds, workspacePicker)) return@setOnClickListener
                val body = try {
                    when {
                        // A bound submission resends its prepared body rather than re-reading the
                        // fields, so a retry repeats the same request.
                        !editing && submission.bound() -> submission.retry()
                        // Edits likewise reuse the first built request, keeping the same
                        // expectedRevision across retries.
                        editing && editRequest.element != null -> JSONObject(editRequest.element!!)
                        else -> NativeMeetingSchedule.body(
                            label.text.toString(),
                            start.text.toString(),
                            end.text.toString(),
                            zone.text.toString(),
                            System.currentTimeMillis(),
                        ).let {
                            if (existing != null) {
                                it.put("code", existing.getString("code"))
                                // -1 when the meeting carries no revision.
                                it.put("expectedRevision", existing.optInt("revision", -1))
                                editRequest.element = it.toString()
                                it
                            } else {
                                submission.prepare(
                                    it.put("waitingRoom", waitingRoom.isChecked),
                                    schedulingContext.element.selection(scheduleFormSelectedWorkspace(workspaceIds, workspacePicker)),
                                )
                            }
                        }
                    }
                } catch (_: Exception) {
                    // Any parse or build failure lands here, and the form stays editable.
                    showStatus(NativeMeetingText.Key.BAD_SCHEDULE)
                    zone.error = t(NativeMeetingText.Key.BAD_SCHEDULE)
                    return@setOnClickListener
                }
                // Inputs are frozen while the request runs, so the body cannot diverge from what
                // the form shows.
                listOf<View>(label, zone, start, end, waitingRoom, workspacePicker, workspaceRefresh, workspaceMore).forEach { it.isEnabled = false }
                workspaceNotice.text = t(NativeMeetingText.Key.WORKSPACE_RETRY)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                runHomeAction(
                    captured,
                    { scheduleFormCurrent(activity, dialog, captured) },
                ) {
                        if (editing) {
                            NativeMeetingSchedule.update(activity, captured, body)
                        } else {
                            // A null result ends the action without dismissing, and the submission
                            // stays bound, so the next click retries it.
                            submission.submit(immutableScope) ?: return@runHomeAction
                            submission.finish()
                        }
                        if (!scheduleFormCurrent(activity, dialog, captured)) return@runHomeAction
                        // Cleared before dismissing so any later callback for this dialog fails
                        // the current-dialog check.
                        schedulingDialog = null
                        dialog.dismiss()
                    }
                }
            // Only new meetings depend on a workspace selection. Editing already makes the form
            // selectable.
            if (!editing) scheduleFormRenderWorkspaces(workspaceNotice, schedulingContext, activity, workspacePicker, workspaceIds, workspaceMore, dialog, editing, submission)
        }

}
