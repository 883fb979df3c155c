package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.text.InputFilter
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.HorizontalScrollView
import android.widget.ScrollView
import android.widget.Spinner
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.json.JSONObject
import java.util.TimeZone

class NativeMeetingsActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs; Main.immediate runs the
     * work at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var schedulingDialog: AlertDialog? = null
    private var availability = NativeMeetingAvailability.UNAVAILABLE

    private fun cancelScheduledMeetingLambda44(
        dialog: AlertDialog,
        captured: NativeMeetingActionGate.HomeScope,
        body: JSONObject?
    ) {
        // Replacing the button's own click listener stops the dialog from closing by itself, so it
        // stays open while the cancel runs.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Acts only while this dialog still belongs to the captured home scope, nothing else
            // is busy and scheduling is still enabled.
            if (currentHomeDialog(dialog, captured) && !busy && availability.schedulingEnabled) {
                // Disabled before the request starts so a second tap cannot send a second cancel.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                runHomeAction(
                    captured,
                    cancelScheduledMeetingAction1(dialog, captured),
                    cancelScheduledMeetingAction2(body, captured, dialog)
                )
            }
        }
    }

    private fun scheduleForm(
        preset: JSONObject? = null,
        loadedSchedulingContext: NativeMeetingSchedulingContext? = null,
        capturedScope: NativeMeetingActionGate.HomeScope? = null
    ) {
        // Only one scheduling form can be open at a time.
        if (schedulingDialog != null) return
        if (!validAccount()) return showStatus(NativeMeetingText.Key.SIGN_IN)
        if (!availability.schedulingEnabled) {
            return showStatus(NativeMeetingText.Key.SCHEDULING_UNAVAILABLE)
        }
        if (preset != null && !NativeMeetingAvailability.editable(preset)) {
            return showStatus(NativeMeetingText.Key.CONFLICT)
        }
        // A captured scope is reused only while it is still current; a stale one yields null and
        // the form is not opened. A fresh scope is captured only when none was passed.
        val scope = capturedScope
            ?.takeIf(::currentHomeScope) ?: if (capturedScope == null) captureHomeScope() else null
        val requestScope = scope ?: return

        // A new meeting without a context loads the scheduling context first and reopens the form with it.
        if (preset == null && loadedSchedulingContext == null) return runHomeAction(requestScope) {
            val body = request("scheduling-context", homeScope = requestScope)
            val context = NativeMeetingSchedulingContext.parse(body, "")
            // Drops the loaded context if the home scope changed while the request was in flight.
            if (!currentHomeScope(requestScope)) return@runHomeAction
            if (!context.verified || !context.schedulingEnabled) {
                throw NativeMeetingApi.Failure("meeting_scheduling_context_unavailable")
            }
            // Reopens the form with the loaded context, so the load branch above is not taken
            // again.
            scheduleForm(null, context, requestScope)
        }

        val editingScope = preset?.let(NativeMeetingSchedulingContext::scope)
        // An edit needs a scope parsed from the meeting; without one it is treated as a conflict.
        if (preset != null && editingScope == null) return showStatus(NativeMeetingText.Key.CONFLICT)
        val editing = preset != null
        val initialZone = preset?.optString("timeZone")
            ?: TimeZone.getDefault().id.takeIf(NativeMeetingSchedule::zone) ?: "UTC"
        val content = dialogContent()
        val title = field(NativeMeetingText.Key.TITLE, 120).apply {
            setText(preset?.optString("title").orEmpty())
        }
        val zone = AutoCompleteTextView(this).apply {
            hint = t(NativeMeetingText.Key.ZONE)
            contentDescription = t(NativeMeetingText.Key.ZONE)
            setText(initialZone)
            setSingleLine(true)
            // Zone suggestions appear after the first typed character, and the entry is capped at
            // 64 characters.
            threshold = 1
            filters = arrayOf(InputFilter.LengthFilter(64))
            setTextColor(getColor(R.color.fronts_text))
            setAdapter(
                ArrayAdapter(
                    this@NativeMeetingsActivity,
                    android.R.layout.simple_dropdown_item_1line,
                    NativeMeetingSchedule.zones()
                )
            )
        }
        // A start that is missing or fails to parse falls back to one hour (3_600_000 ms) from
        // now.
        val startMillis = preset?.optString("startsAt")
            ?.let {
                try {
                    NativeMeetingSchedule.instant(it)
                } catch (e: Exception) {
                    null
                }
            } ?: (System.currentTimeMillis() + 3_600_000L)
        // The end falls back to one hour after the start, e.g. a 10:00 start gives an 11:00 end.
        val endMillis = preset?.optString("endsAt")
            ?.let {
                try {
                    NativeMeetingSchedule.instant(it)
                } catch (e: Exception) {
                    null
                }
            } ?: (startMillis + 3_600_000L)
        val startField = field(NativeMeetingText.Key.START_TIME, 16).apply {
            setText(NativeMeetingSchedule.local(startMillis, initialZone))
            // Not focusable, so a tap opens the time picker instead of the keyboard. The text
            // changes only through chooseTime.
            isFocusable = false
        }
        val endField = field(NativeMeetingText.Key.END_TIME, 16).apply {
            setText(NativeMeetingSchedule.local(endMillis, initialZone))
            isFocusable = false
        }
        val waiting = CheckBox(this).apply {
            text = t(NativeMeetingText.Key.WAITING_ROOM)
            isChecked = true
        }
        // Mutable form state shared with the picker and dialog listeners.
        val schedulingContext = Ref.ObjectRef<NativeMeetingSchedulingContext>()
        // Stays UNAVAILABLE until a context is loaded; edits never load one here.
        schedulingContext.element = loadedSchedulingContext ?: NativeMeetingSchedulingContext.UNAVAILABLE
        val workspaceNotice = text("", 13)
        val workspaceSpinner = Spinner(this).apply {
            contentDescription = t(NativeMeetingText.Key.WORKSPACE)
            minimumHeight = dp(48)
        }
        val refreshWorkspaces = Button(this).apply {
            text = t(NativeMeetingText.Key.REFRESH)
            isAllCaps = false
        }
        val addWorkspace = Button(this).apply {
            text = t(NativeMeetingText.Key.WORKSPACE_MORE)
            isAllCaps = false
        }
        val submission = NativeMeetingScheduleSubmission()
        val submitRequest = Ref.ObjectRef<Any?>()
        val workspaceIds = Ref.ObjectRef<List<String>>()
        // Starts with a single empty id, so the first picker position maps to an empty workspace.
        workspaceIds.element = listOf("")

        content.addView(text(t(NativeMeetingText.Key.WORKSPACE), 13))
        content.addView(workspaceNotice)
        // An edit cannot change its workspace: the picker is hidden and only the existing scope is
        // shown.
        if (!editing) {
            content.addView(workspaceSpinner)
            content.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false
                addView(row().apply {
                    addView(refreshWorkspaces)
                    addView(addWorkspace)
                })
            })
        } else {
            workspaceNotice.text = if (editingScope?.mode == "LEGACY_UNCHANGED") {
                t(NativeMeetingText.Key.WORKSPACE_LEGACY)
            } else {
                t(NativeMeetingText.Key.WORKSPACE_DEVELOPMENT) +
                    "\n" + editingScope?.workspaceId
            }
        }
        content.addView(title)
        content.addView(text(t(NativeMeetingText.Key.ZONE), 13))
        content.addView(zone)
        content.addView(text(t(NativeMeetingText.Key.START_TIME), 13))
        content.addView(startField)
        content.addView(text(t(NativeMeetingText.Key.END_TIME), 13))
        content.addView(endField)
        content.addView(text(t(NativeMeetingText.Key.TIMES_HINT), 13))
        content.addView(if (editing) {
            text(t(NativeMeetingText.Key.INVITE_NOTICE), 13)
        } else {
            waiting
        })
        val scrollView = ScrollView(this).apply { addView(content) }
        val dialog = AlertDialog.Builder(this)
            .setTitle(
                t(
                    if (editing) {
                        NativeMeetingText.Key.EDIT
                    } else {
                        NativeMeetingText.Key.SCHEDULE
                    }
                )
            )
            .setView(scrollView)
            .setNegativeButton(t(NativeMeetingText.Key.CANCEL), null)
            .setPositiveButton(t(NativeMeetingText.Key.SAVE), null)
            .create()
        schedulingDialog = dialog
        // The zone is read at click time, so the picker uses whatever zone is typed at that
        // moment.
        startField.setOnClickListener { chooseTime(startField, zone.text.toString(), dialog, requestScope) }
        endField.setOnClickListener { chooseTime(endField, zone.text.toString(), dialog, requestScope) }
        refreshWorkspaces.setOnClickListener {
            scheduleFormLambda65(
                submission, schedulingContext, workspaceNotice, requestScope, dialog,
                workspaceIds, workspaceSpinner, addWorkspace, editing, it
            )
        }
        addWorkspace.setOnClickListener {
            scheduleFormLambda66(
                schedulingContext, submission, workspaceNotice, requestScope, dialog,
                workspaceIds, workspaceSpinner, addWorkspace, editing, it
            )
        }
        workspaceSpinner.onItemSelectedListener =
            scheduleForm6(dialog, editing, submission, schedulingContext, workspaceIds, workspaceSpinner)

        dialog.setOnShowListener {
            scheduleFormLambda69(
                dialog, editing, submission, submitRequest, title, startField, endField, zone, preset,
                waiting, schedulingContext, workspaceSpinner, refreshWorkspaces, addWorkspace,
                workspaceNotice, requestScope, workspaceIds, editingScope, it
            )
        }
        showHomeDialog(dialog, requestScope)
    }

    /**
     * Keeps the submission's workspace in step with the workspace picker.
     */
    private fun scheduleForm6(
        dialog: AlertDialog,
        editing: Boolean,
        submission: NativeMeetingScheduleSubmission,
        schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>,
        workspaceIds: Ref.ObjectRef<List<String>>,
        workspaceSpinner: Spinner
    ) = object : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
            // Edits keep their stored workspace, so picker changes are ignored.
            if (editing) return
            val context = schedulingContext.element
            val oldWorkspace = submission.workspaceId.orEmpty()
            val workspaceId = scheduleFormSelectedWorkspace(workspaceIds, workspaceSpinner)
            submission.workspaceId = workspaceId
            // Save stays disabled unless the workspace has a verified member in state ENABLED and
            // is not blocked.
            if (!context.members.any {
                    it.workspaceId == workspaceId && it.verified && it.state == "ENABLED"
                }) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                return
            }
            if (workspaceId in context.blockedEnabledWorkspaceIds) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                return
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = context.schedulingEnabled
            // Moving to another workspace clears both keys, so a submission made for the old
            // workspace is not reused for the new one.
            if (oldWorkspace != workspaceId) {
                submission.idempotencyKey = null
                submission.key = null
            }
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            submission.workspaceId = null
            submission.idempotencyKey = null
            submission.key = null
        }
    }

    /**
     * Workspace id at the picker's selection, or empty when the selection has no matching id.
     */
    private fun scheduleFormSelectedWorkspace(
        workspaceIds: Ref.ObjectRef<List<String>>,
        workspacePicker: Spinner
    ): String {
        val ids = workspaceIds.element
        val position = workspacePicker.selectedItemPosition
        // A position of -1 (nothing selected) or one past the end of the list yields an empty id.
        return if (position >= 0 && position <= ids.lastIndex) ids[position] else ""
    }
}
