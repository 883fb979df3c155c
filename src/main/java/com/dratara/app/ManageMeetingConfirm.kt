/*
 * Callback for a person entry that admits someone waiting or removes someone present, bound to a
 * captured meeting scope. It does nothing unless the dialog is still current for that scope. The
 * request body comes from NativeMeetingGuestPolicy.moderation and is sent inside runMeetingAction.
 */
package com.dratara.app

import android.app.AlertDialog
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class ManageMeetingConfirm(
    private val activity: NativeMeetingsActivity,
    private val dialogRef: Ref.ObjectRef<AlertDialog?>,
    private val captured: NativeMeetingActionGate.Scope,
    private val waitingPerson: Boolean,
    private val target: String,
    private val person: JSONObject,
) : () -> Unit {
    override fun invoke() {
        // The dialog is assigned after this callback is built; reading it earlier is an error.
        val dialog = dialogRef.element
            ?: throw UninitializedPropertyAccessException("lateinit property dialog has not been initialized")
        if (activity.currentMeetingDialog(dialog, captured)) {
            val action = if (waitingPerson) "admit" else "remove"
            val submit = {
                activity.runMeetingAction(captured) {
                    val moderated = NativeMeetingGuestPolicy.moderation(target, person)
                    activity.request(action, moderated, captured)
                    // Rechecked after the request, since the captured scope may have stopped being
                    // current meanwhile.
                    if (activity.currentMeetingScope(captured)) activity.showStatus(NativeMeetingText.Key.CONNECTED)
                }
                Unit
            }
            // Admitting submits straight away, while removal is handed to confirmMeetingAction
            // instead.
            if (waitingPerson) {
                submit()
            } else {
                activity.confirmMeetingAction(captured, NativeMeetingText.Key.REMOVED, NativeMeetingText.Key.REMOVE, submit)
            }
        }
    }
}
