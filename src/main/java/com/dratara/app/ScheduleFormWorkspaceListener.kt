/*
 * Keeps the schedule dialog's positive button in step with the workspace spinner. Selecting an
 * item enables the button only when scheduleFormSelectable accepts the form and the activity is
 * not busy. Clearing the selection disables it. Because the button is looked up with a null-safe
 * call, events that arrive before the button exists change nothing.
 */
package com.dratara.app

import android.app.AlertDialog
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import kotlin.jvm.internal.Ref

internal class ScheduleFormWorkspaceListener(
        private val dialog: AlertDialog,
        private val activity: NativeMeetingsActivity,
        private val editing: Boolean,
        private val submission: NativeMeetingScheduleSubmission,
        private val schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>,
        private val workspaceIds: Ref.ObjectRef<List<String>>,
        private val workspacePicker: Spinner,
    ) : AdapterView.OnItemSelectedListener {

        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                activity.scheduleFormSelectable(editing, submission, schedulingContext, workspaceIds, workspacePicker) && !activity.busy
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = false
        }
    }
