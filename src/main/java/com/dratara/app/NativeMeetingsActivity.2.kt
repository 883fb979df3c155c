package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {

    /**
     * With SupervisorJob, one failed action does not cancel its siblings. Immediate dispatch runs
     * work that is already on the main thread without re-posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val apiMutex = Mutex()
    internal val api = NativeMeetingApi("https://203.0.113.1")
    internal val actionGate = NativeMeetingActionGate()
    private lateinit var home: LinearLayout
    private var schedulingDialog: AlertDialog? = null
    private val homeDialogs = linkedSetOf<AlertDialog>()

    private var accountToken: String? = null
    internal var foreground = false

    private var room: Room? = null
    internal var code = ""
    private var host = false

    private var releaseBack = Runnable {}
    private var availability = NativeMeetingAvailability.UNAVAILABLE

    override fun onDestroy() {
        // Retire every scoped owner before releasing media, the coroutine
        // scope and the account token.
        NativeMeetingCleanup63(9).apply {
            attempt { retireHomeDialogs() }
            attempt { retireMeetingDialogs() }
            attempt { invalidateActions() }
            attempt { releaseBack.run() }
            attempt { api.cancel() }
            attempt { cleanupMedia() }
            attempt { scope.cancel() }
            attempt { accountToken = null }
            attempt { super.onDestroy() }
        }.let { finishNativeCleanup(it) }
    }

    @Deprecated("Compatibility entry delegated by the modern callback")
    override fun onBackPressed() {
        navigateBack()
    }

    private fun navigateBack() {
        // Inside a meeting, Back leaves the meeting instead of closing the activity.
        if (code.isNotEmpty()) {
            leaveMeeting()
        } else {
            finish()
        }
    }

    internal fun validAccount(): Boolean {
        val saved = accountToken
        // A null token never validates, and neither does one that no longer matches the stored
        // account.
        return saved != null && ControllerAccountStore.load(this)?.token == saved
    }

    /**
     * Authenticated meeting request, serialized by [apiMutex]. Operations
     * reachable from Home pass the current HomeScope; meeting-only mutations
     * pass the meeting Scope. Both are checked before and after the call.
     */
    private suspend fun request(
        action: String,
        body: JSONObject = JSONObject(),
        scope: NativeMeetingActionGate.Scope? = null,
        homeScope: NativeMeetingActionGate.HomeScope? = null,
        currentHomeForm: (() -> Boolean)? = null,
    ) = apiMutex.withLock {
        // Checked inside the lock, so a request queued behind another still fails if its owner was
        // retired while it waited.
        if (scope != null && !currentMeetingScope(scope)) {
            throw CancellationException("Retired meeting action")
        }
        if (homeScope != null &&
            (!currentHomeScope(homeScope) || currentHomeForm?.invoke() == false)
        ) {
            throw CancellationException("Retired meeting form")
        }
        if (!validAccount()) throw NativeMeetingApi.Failure("account_required")
        // Scheduling mutations are rejected locally while scheduling is unavailable.
        if (action in setOf("schedule", "reschedule", "cancel") &&
            !availability.schedulingEnabled) {
            throw NativeMeetingApi.Failure("meeting_scheduling_unavailable")
        }
        // Creating, joining or fetching a token needs usable media.
        if (action in setOf("create", "join", "token") && !mediaAvailable()) {
            throw NativeMeetingApi.Failure("meetings_not_configured")
        }
        // Guest invites need either media or scheduling, not both.
        if (action == "guest-invite" &&
            !(mediaAvailable() || availability.schedulingEnabled)) {
            throw NativeMeetingApi.Failure("meetings_not_configured")
        }
        // Read under the lock, so the request carries the token that validAccount just accepted.
        val token = accountToken
        val response = withContext(Dispatchers.IO) {
            requestResult(this@NativeMeetingsActivity, token, action, body)
        }
        // The call suspends off the main thread, so the meeting or Home may have been retired in
        // the meantime; a stale result is dropped as a cancellation instead of being returned.
        if (scope != null && !currentMeetingScope(scope)) {
            throw CancellationException("Retired meeting action")
        }
        if (homeScope != null &&
            (!currentHomeScope(homeScope) || currentHomeForm?.invoke() == false)
        ) {
            throw CancellationException("Retired meeting form")
        }
        response
    }

    /// Captures a HomeScope only while Home is the visible, idle owner of the
    /// screen for the current account.
    private fun captureHomeScope(): NativeMeetingActionGate.HomeScope? {
        if (!foreground || !validAccount() ||
            isFinishing || isDestroyed || room != null || code.isNotEmpty() || busy
        ) {
            return null
        }
        // Retiring Home first means dialogs and actions from an earlier HomeScope cannot outlive
        // the newly captured one.
        retireHomeDialogs()
        return actionGate.home(accountToken)?.takeIf(::currentHomeScope)
    }

    internal fun currentHomeScope(captured: NativeMeetingActionGate.HomeScope) =
        actionGate.permitsHome(
            captured,
            room,
            code,
            accountToken,
            foreground,
            validAccount(),
            !isFinishing && !isDestroyed,
        )

    internal fun currentHomeDialog(
        dialog: AlertDialog,
        captured: NativeMeetingActionGate.HomeScope,
    ) = actionGate.permitsHomeDialog(
        captured,
        room,
        code,
        accountToken,
        foreground,
        validAccount(),
        !isFinishing && !isDestroyed,
        dialog in homeDialogs,
        dialog.isShowing,
    )

    internal fun showHomeDialog(
        dialog: AlertDialog,
        captured: NativeMeetingActionGate.HomeScope,
    ) {
        if (!currentHomeScope(captured)) return
        homeDialogs += dialog
        // Prevents homeDialogs and schedulingDialog from keeping a dialog that was closed some
        // other way.
        dialog.setOnDismissListener {
            homeDialogs -= dialog
            if (schedulingDialog === dialog) schedulingDialog = null
        }
        dialog.show()
    }

    internal fun focusHomeEntry(
        dialog: AlertDialog,
        captured: NativeMeetingActionGate.HomeScope,
        target: View,
        keyboard: Boolean,
        currentEntry: () -> Boolean = { true },
    ) {
        // The target must still be enabled, visible and inside this dialog's window.
        fun currentTarget(): Boolean =
            target.isEnabled &&
                target.isShown &&
                target.isAttachedToWindow &&
                dialog.window?.decorView?.let { decor ->
                    var parent: View? = target
                    // Walking up the parent chain and reaching the decor view proves that the
                    // target lives in this dialog's window.
                    while (parent != null) {
                        if (parent === decor) return@let true
                        parent = parent.parent as? View
                    }
                    false
                } == true

        fun eligible() = home.isShown && !busy && mediaAvailable() && currentEntry()

        // Posted to the target's queue, so state may change before it runs. The lambdas therefore
        // re-evaluate owner, target and eligibility when focus is attempted.
        target.post {
            NativeMeetingEntryFocus.request(
                owner = dialog,
                target = target,
                currentOwner = { dialog.takeIf { currentHomeDialog(it, captured) } },
                currentTarget = { target.takeIf { currentTarget() } },
                eligible = { eligible() },
                request = {
                    target.isFocusableInTouchMode = true
                    currentHomeDialog(dialog, captured) &&
                        currentTarget() &&
                        eligible() &&
                        target.requestFocus()
                },
                focused = { target.hasFocus() && target.hasWindowFocus() },
                showKeyboard = if (keyboard && target is EditText) {
                    // Only text fields ask for the soft keyboard, and only when requested.
                    Runnable {
                        (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                            .showSoftInput(target, InputMethodManager.SHOW_IMPLICIT)
                    }
                } else {
                    null
                },
            )
        }
    }

    /// Closing Home dismisses every Home dialog, including the scheduling
    /// dialog.
    private fun retireHomeDialogs() {
        actionGate.retireHome()
        // Copy and remove first. Each dismiss fires the listener that edits homeDialogs, and the
        // copy keeps the loop from walking a set that changes under it.
        val dialogs = homeDialogs.toList()
        homeDialogs -= dialogs.toSet()
        schedulingDialog?.dismiss()
        schedulingDialog = null
        dialogs.forEach(AlertDialog::dismiss)
    }

    private fun runHomeAction(
        captured: NativeMeetingActionGate.HomeScope,
        currentForm: () -> Boolean = { currentHomeScope(captured) },
        action: suspend () -> Unit,
    ) {
        if (!currentForm()) return
        // The coroutine may start after this call returns, so the form is checked again before the
        // action runs.
        runAction {
            if (currentForm()) action()
        }
    }

    private fun captureMeetingScope(requireHost: Boolean = false) =
        actionGate.capture(room, code, accountToken, requireHost)?.takeIf(::currentMeetingScope)

    internal fun currentMeetingScope(captured: NativeMeetingActionGate.Scope) =
        nativeMediaUsable() && actionGate.permits(
            captured,
            room,
            code,
            accountToken,
            foreground,
            validAccount(),
            !isFinishing && !isDestroyed,
            host,
        )

    internal fun runMeetingAction(
        captured: NativeMeetingActionGate.Scope,
        action: suspend () -> Unit,
    ) {
        if (!currentMeetingScope(captured)) return
        // The coroutine may start after this call returns, so the scope is checked again before
        // the action runs.
        runAction {
            if (currentMeetingScope(captured)) action()
        }
    }
}
