/*
 * Sends a lock or unlock request for one meeting code from a checkbox and checks the server's
 * confirmation. The control is checked with currentLockControl before the request and again after
 * it, and a stale control ends the call with a CancellationException. Any other failure is passed
 * to retireLockFailure and then rethrown.
 */
package com.dratara.app

import android.app.AlertDialog
import android.widget.CheckBox
import android.widget.LinearLayout
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import org.json.JSONObject

internal class NativeMeetingsActivityAcceptedLockUpdate(
    private val lock: CheckBox,
    private val activity: NativeMeetingsActivity,
    private val target: String,
    private val checked: Boolean,
    private val captured: NativeMeetingActionGate.Scope,
    private val expected: NativeMeetingPolicy.Attendance,
    private val dialog: Ref.ObjectRef<AlertDialog?>,
    private val content: LinearLayout,
) {
    suspend operator fun invoke() {
        try {
            if (!currentLockControl(dialog, lock, activity, content, captured, expected)) {
                // Элемент управления уже устарел: запрос не отправляется.
                throw CancellationException("Retired lock control")
            }
            // The checkbox stays disabled while the request is in flight, so it cannot be toggled
            // again before the answer arrives.
            lock.isEnabled = false
            val response = activity.request(
                "lock",
                JSONObject().put("code", target).put("locked", checked),
                scope = captured,
            )
            // verify compares the expected code with the response code, the attendance match, the
            // host and the returned locked value against checked. An IllegalArgumentException
            // becomes an invalid_response Failure, which the outer catch hands to
            // retireLockFailure.
            val confirmation = try {
                NativeMeetingLockControl.verify(
                    expected.code(),
                    response.opt("code"),
                    expected.matches(response),
                    response.opt("host"),
                    response.opt("locked"),
                    checked,
                )
            } catch (error: IllegalArgumentException) {
                throw NativeMeetingApi.Failure("invalid_response")
            }
            // The request suspends, so the dialog may have been replaced in the meantime.
            if (!currentLockControl(dialog, lock, activity, content, captured, expected)) {
                throw CancellationException("Retired lock control")
            }
            // Флажок снова доступен, только если сервер подтвердил запрошенное состояние.
            if (confirmation.locked() == checked) {
                lock.isEnabled = true
            }
        } catch (error: CancellationException) {
            // CancellationException is also an Exception, so this catch must come first, or
            // retired controls would be reported as failures.
            throw error
        } catch (error: Exception) {
            retireLockFailure(dialog, lock, activity, content, captured, expected, error)
            throw error
        }
    }
}
