/*
 * Sends a chat frame to the room, then shows the message locally and clears the input if the
 * meeting dialog is still current.
 */
package com.dratara.app

import android.app.AlertDialog
import android.widget.EditText

import io.livekit.android.room.Room

internal class ChatMessagePublish(
    private val active: Room,
    private val frame: ByteArray,
    private val activity: NativeMeetingsActivity,
    private val dialog: AlertDialog,
    private val scope: NativeMeetingActionGate.Scope,
    private val message: String,
    private val input: EditText
) {
    suspend fun run() {
        // getOrThrow turns a failed publish into an exception, so the local echo is skipped.
        active.localParticipant.publishData(frame).getOrThrow()
        if (activity.currentMeetingDialog(dialog, scope)) {
            activity.appendMessage(activity.t(NativeMeetingText.Key.YOU), message)
            input.setText("")
        }
    }
}
