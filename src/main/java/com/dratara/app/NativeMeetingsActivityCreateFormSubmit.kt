/*
 * Sends the create-meeting form body and, while the form is still the current home dialog, swaps
 * the form for a result dialog. Failures are shown in the form's notice and then rethrown, and
 * cancellations pass through untouched. In every case the finally step resets the form buttons and
 * focus, but only if the form is still current. The result dialog offers Join only for a newly
 * created meeting.
 */
package com.dratara.app

import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

// Отправка формы создания встречи: запрос action.create и показ результата,
// пока форма остаётся текущим диалогом.
internal class NativeMeetingsActivityCreateFormSubmit(
    private val activity: NativeMeetingsActivity,
    private val body: JSONObject,
    private val scope: NativeMeetingActionGate.HomeScope,
    private val dialog: AlertDialog,
    private val submission: NativeMeetingCreateSubmission,
    private val notice: TextView,
    private val content: LinearLayout,
    private val discardDialog: Ref.ObjectRef<AlertDialog?>,
) {
    suspend operator fun invoke() {
        try {
            // The request is bound to the home scope and to a response check for this same form
            // dialog.
            val response = activity.request(
                "create",
                body,
                homeScope = scope,
                responseCheck = CreateRequestHomeDialogCheck(activity, dialog, scope),
            )
            // If the form is no longer current, the response is dropped and nothing is shown.
            if (activity.currentHomeDialog(dialog, scope)) {
                showResult(response)
            }
        } catch (error: CancellationException) {
            // This catch must come before the Exception catch, because CancellationException is
            // also an Exception.
            throw error
        } catch (error: Exception) {
            // The error is rethrown after it is shown, so the caller still sees the failure.
            presentError(error)
            throw error
        } finally {
            focusCreateButton()
        }
    }

    private fun showResult(response: JSONObject) {
        // Ответ, не прошедший проверку, считается ошибкой сервера.
        val result = try {
            submission.verify(response)
        } catch (error: IllegalArgumentException) {
            // This Failure reaches the Exception catch in invoke, so presentError shows it in the
            // notice.
            throw NativeMeetingApi.Failure("invalid_response")
        }
        val id = result.code()
        dialog.dismiss()
        val builder = AlertDialog.Builder(activity)
            .setTitle(body.getString("title"))
            .setMessage(
                if (result.duplicate()) {
                    "${activity.t(NativeMeetingText.Key.ID)}: $id\n\n" +
                        activity.t(NativeMeetingText.Key.CREATE_EXISTING)
                } else {
                    "${activity.t(NativeMeetingText.Key.ID)}: $id\n" +
                        "${activity.t(NativeMeetingText.Key.PASSCODE)}: ${result.passcode()}\n\n" +
                        activity.t(NativeMeetingText.Key.SAVE_PASSCODE)
                },
            )
            .setNegativeButton(activity.t(NativeMeetingText.Key.CLOSE), null)
        if (!result.duplicate()) {
            builder.setPositiveButton(activity.t(NativeMeetingText.Key.JOIN), null)
        }
        val resultDialog = builder.create()
        // The click listener is attached in OnShowListener because getButton returns null before
        // the dialog is shown. Replacing the button's listener also stops the dialog from closing
        // on its own.
        if (!result.duplicate()) {
            // Вход только из текущего диалога, когда активность не занята
            // и носитель доступен.
            resultDialog.setOnShowListener {
                resultDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    if (
                        activity.currentHomeDialog(resultDialog, scope) &&
                        !activity.busy &&
                        activity.mediaAvailable()
                    ) {
                        activity.join(id, "")
                    }
                }
            }
        }
        activity.showHomeDialog(resultDialog, scope)
        // refreshAfterAction is set only after a verified result has been shown.
        activity.refreshAfterAction = true
    }

    private fun presentError(error: Exception) {
        // Ошибка выводится в notice, пока он прикреплён к форме и форма текущая.
        NativeMeetingCreateFeedback.present(
            activity.language,
            error,
            notice,
            {
                // The notice is returned only while it is still a shown, attached child of
                // content; otherwise the lambda yields null.
                notice.takeIf {
                    it.parent === content && it.isAttachedToWindow && it.isShown
                }
            },
            { activity.currentHomeDialog(dialog, scope) },
            {
                // API failures map their reason through NativeMeetingText.error, and any other
                // exception maps to FAILED.
                if (error is NativeMeetingApi.Failure) {
                    NativeMeetingText.error(error.reason)
                } else {
                    NativeMeetingText.Key.FAILED
                }
            },
            notice::setText,
        )
    }

    private fun focusCreateButton() {
        if (activity.currentHomeDialog(dialog, scope)) {
            // Create is enabled only while media is available, and the neutral button only while
            // the submission is bound.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled =
                activity.mediaAvailable()
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled =
                submission.bound()
            // Focus moves to the Create button with the keyboard kept hidden. It applies only
            // while the submission is unbound and no discard dialog is open.
            activity.focusHomeEntry(
                dialog,
                scope,
                dialog.getButton(AlertDialog.BUTTON_POSITIVE),
                keyboard = false,
                currentEntry = {
                    !submission.bound() && discardDialog.element == null
                },
            )
        }
    }
}
