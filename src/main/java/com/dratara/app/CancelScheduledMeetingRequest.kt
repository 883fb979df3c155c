/*
 * Sends a cancel request for a scheduled meeting, then applies the result only while the home
 * dialog is still current for its scope.
 */
package com.dratara.app

import android.app.AlertDialog

import org.json.JSONObject

internal class CancelScheduledMeetingRequest(
    private val activity: NativeMeetingsActivity,
    private val body: JSONObject,
    private val scope: NativeMeetingActionGate.HomeScope,
    private val dialog: AlertDialog
) {
    suspend fun run() {
        try {
            val result = activity.request(
                "cancel",
                body,
                scope = scope,
                valid = CancelRequestHomeDialogCheck(activity, dialog, scope)
            )
            // If the dialog is no longer current, the result is dropped without being checked.
            if (activity.currentHomeDialog(dialog, scope)) {
                if (!NativeMeetingAvailability.cancelled(result, body)) {
                    throw NativeMeetingApi.Failure("invalid_response")
                }
                dialog.dismiss()
                activity.showStatus(NativeMeetingText.Key.CANCELLED)
                activity.refreshAfterAction = true
            }
        } finally {
            // Runs after success or any failure, including invalid_response, so the confirm button
            // is re-enabled either way.
            if (activity.currentHomeDialog(dialog, scope)) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
            }
        }
    }
}
