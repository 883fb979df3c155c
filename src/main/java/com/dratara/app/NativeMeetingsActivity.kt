package com.dratara.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.text.format.DateFormat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import androidx.core.view.isVisible
import com.dratara.app.NativeMeetingActionGate.Scope
import com.dratara.app.NativeMeetingPolicy.Attendance
import com.dratara.app.NativeMeetingText.Key
import com.dratara.app.NativeMeetingText.Key.CANCEL
import com.dratara.app.NativeMeetingText.Key.CANCEL_CONFIRM
import com.dratara.app.NativeMeetingText.Key.CANCEL_MEETING
import com.dratara.app.NativeMeetingText.Key.CLOSE
import com.dratara.app.NativeMeetingText.Key.EDIT
import com.dratara.app.NativeMeetingText.Key.EMPTY
import com.dratara.app.NativeMeetingText.Key.FAILED
import com.dratara.app.NativeMeetingText.Key.JOIN
import com.dratara.app.NativeMeetingText.Key.SCHEDULING_ONLY
import com.dratara.app.NativeMeetingText.Key.SCHEDULING_UNAVAILABLE
import com.dratara.app.NativeMeetingText.Key.SERVICE_UNAVAILABLE
import com.dratara.app.NativeMeetingText.Key.START
import io.livekit.android.LiveKit
import io.livekit.android.RoomOptions
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.track.VideoTrack
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import livekit.org.webrtc.SurfaceViewRenderer
import org.json.JSONObject

class NativeMeetingsActivity : Activity() {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others, and
     * Main.immediate runs launched work on the main thread, starting at once when already there;
     * onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Serialises every call to request, so at most one authenticated call is in flight and the
     * scope checks around it run under the same lock as the network call.
     */
    private val apiMutex = Mutex()
    internal val api = NativeMeetingApi(BuildConfig.PORTAL_BASE_URL)
    /**
     * Loaded once in onCreate; validAccount compares it with a fresh load from
     * ControllerAccountStore, so a sign-out or a different stored token makes every later check
     * fail. onDestroy nulls it.
     */
    private var accountToken: String? = null
    internal var language = "en"
    internal val actionGate = NativeMeetingActionGate()
    /**
     * The coroutine last started by runAction; invalidateActions clears and cancels it.
     */
    internal var actionJob: Job? = null
    internal var refreshAfterAction = false
    private var eventJob: Job? = null
    /**
     * Code of the meeting that owns the screen; empty means Home. join sets it before its request,
     * and leaveMeeting and a failed join reset it, so many guards read a non-empty value as "a
     * meeting is in progress".
     */
    internal var code = ""
    /**
     * A no-op until onCreate registers the platform back callback; onDestroy runs it to undo that
     * registration.
     */
    private var releaseBack = Runnable { }
    /**
     * At most one runtime permission request is outstanding: toggleMedia refuses to start another
     * while this is set, and the permission result or cleanupMedia clears it.
     */
    private var pendingPermission: NativeMeetingActionGate.Permission? = null
    private var room: Room? = null
    /**
     * Renderers currently attached to video tracks; renderTiles stops adding at four.
     */
    private val renders = mutableListOf<RendererOwner>()
    /**
     * Chat transcript lines, trimmed to the newest 200 by appendMessage.
     */
    private val lines = ArrayDeque<String>()
    /**
     * True between onStart and onStop; runAction refuses to start work while it is false, and most
     * currency checks include it.
     */
    internal var foreground = false
    private var host = false
    /**
     * Makes the leave request for one attendance go out once, whether it is triggered by
     * leaveMeeting or by a failed join.
     */
    private var leaveSent = false
    private var polling: Job? = null
    private var tileJob: Job? = null
    /**
     * heldRoom and heldRenderers keep the native objects referenced while their release runs; they
     * are cleared once the release path confirms completion.
     */
    private var heldRoom: Room? = null
    private var heldRenderers: List<RendererOwner>? = null
    /**
     * The grant returned by join. Checks compare it by identity, so a newer join or cleanupMedia
     * makes coroutines holding an older attendance stop.
     */
    internal var attendance: NativeMeetingPolicy.Attendance? = null
    /**
     * True while the server reports the attendee in the waiting room; polling then passes it to
     * membershipValid and asks for a token once admitted.
     */
    private var waiting = false

    // Media stays unavailable until availability is confirmed.
    private var availability = NativeMeetingAvailability.UNAVAILABLE
    /**
     * Computed once when the activity is constructed; nativeMediaUsable ANDs it with the recorded
     * faults.
     */
    private val nativeMediaAbiEligible = NativeMeetingAvailability.nativeMediaAbiSupported()
    /**
     * Every Home button that needs media, so updateAvailability can enable or disable them
     * together.
     */
    private val homeMediaButtons = mutableListOf<Button>()
    internal val meetingDialogs = mutableSetOf<AlertDialog>()
    private val homeDialogs = mutableSetOf<AlertDialog>()
    /**
     * These fault fields only move from null to a value and keep the first failure of each kind.
     * Of them, nativeMediaFirstFailure and nativeMediaLinkageFailure feed nativeMediaUsable; the
     * others are kept as records.
     */
    private var nativeMediaLinkageFailure: LinkageError? = null
    private var nativeMediaPresentationFailure: Throwable? = null
    private var nativeMediaCleanupFailure: Throwable? = null
    private var nativeMediaLateFailure: Throwable? = null
    private var nativeMediaLateLinkageFailure: LinkageError? = null
    private var nativeMediaFirstFailure: Throwable? = null
    private var nativeMediaDepartureFailure: Throwable? = null
    private var nativeMediaDepartureVerified: Boolean? = null
    /**
     * The open schedule form; scheduleForm returns at once while it is set, so only one such
     * dialog can be open.
     */
    internal var schedulingDialog: AlertDialog? = null

    private lateinit var title: TextView
    internal lateinit var status: TextView
    private lateinit var meetingList: LinearLayout
    private lateinit var home: LinearLayout
    private lateinit var availabilityNotice: TextView
    private lateinit var scheduleButton: Button
    private lateinit var stage: LinearLayout
    private lateinit var tiles: LinearLayout
    private lateinit var microphone: Button
    private lateinit var camera: Button
    private lateinit var manage: Button
    private lateinit var transcript: TextView

    /**
     * Generation counter from the gate; coroutines capture it and compare it later to notice that
     * invalidateActions or a newer action has moved on.
     */
    internal val epoch: Long
        get() = actionGate.epoch()

    internal val busy: Boolean
        get() = actionGate.busy()

    override fun attachBaseContext(base: Context) {
        // Wraps the base context so resources and texts follow the language chosen in the app.
        super.attachBaseContext(LanguageManager.wrap(base))
    }

    /**
     * Builds the whole view tree in code: Home and the stage share one root, and showHome and
     * showStage switch between them by visibility.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        language = LanguageManager.currentTag(this)
        val account = ControllerAccountStore.load(this)
        accountToken = account?.token

        val root = column()
        root.setPadding(dp(18), dp(12), dp(18), dp(12))
        // Colours come from the app's own resource, so Home and the stage share one background.
        root.setBackgroundColor(getColor(com.dratara.app.R.color.fronts_background))

        // -- Home list --
        val header = row()
        title = text(t(NativeMeetingText.Key.MEETINGS), 24, true)
        header.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        button(header, NativeMeetingText.Key.CLOSE) { navigateBack() }
        root.addView(header)
        val signedInAs = account?.email ?: t(NativeMeetingText.Key.SIGN_IN)
        root.addView(text(signedInAs, 13))

        home = column()
        home.addView(text(t(NativeMeetingText.Key.INTRO), 15).apply { setPadding(0, dp(12), 0, dp(12)) })
        // Starts out showing SERVICE_UNAVAILABLE; updateAvailability rewrites the text and
        // visibility once all views exist.
        availabilityNotice = text(t(NativeMeetingText.Key.SERVICE_UNAVAILABLE), 14).also(home::addView)
        val starters = row()
        homeMediaButtons += button(starters, NativeMeetingText.Key.MEET_NOW) { createForm() }
        homeMediaButtons += button(starters, NativeMeetingText.Key.JOIN) { joinForm() }
        home.addView(starters)
        val scheduleRow = row()
        scheduleButton = button(scheduleRow, NativeMeetingText.Key.SCHEDULE) { scheduleForm() }
        button(scheduleRow, NativeMeetingText.Key.REFRESH) { refreshMeetings() }
        home.addView(scheduleRow)
        // Browser fallback for joining a meeting.
        Button(this).apply {
            text = MeetingJoinText.text(language, MeetingJoinText.Key.JOIN_BROWSER)
            isAllCaps = false
            minHeight = dp(48)
            setOnClickListener {
                // Rechecked at click time, because availability can change after the button was
                // last enabled.
                if (mediaAvailable()) {
                    MeetingBrowserJoin.show(this@NativeMeetingsActivity, language)
                } else {
                    showStatus(NativeMeetingText.Key.MEDIA_UNAVAILABLE)
                }
            }
        }.also {
            homeMediaButtons += it
            home.addView(it)
        }
        home.addView(text(t(NativeMeetingText.Key.UPCOMING), 20, true).apply { setPadding(0, dp(16), 0, dp(10)) })
        val meetingScroll = ScrollView(this)
        meetingList = column()
        meetingScroll.addView(meetingList)
        // Zero height with weight 1 lets the meeting list take the space left between the header
        // rows and the licenses button.
        home.addView(meetingScroll, LinearLayout.LayoutParams(-1, 0, 1f))
        root.addView(home, LinearLayout.LayoutParams(-1, 0, 1f))
        button(home, NativeMeetingText.Key.LICENSES) { licenses() }

        // -- Native LiveKit room --
        stage = column().apply { visibility = View.GONE }
        stage.addView(
            text(t(NativeMeetingText.Key.FOREGROUND_ONLY), 12).apply { setPadding(0, dp(8), 0, dp(8)) },
        )
        val tileScroll = ScrollView(this)
        tiles = column()
        tileScroll.addView(tiles)
        stage.addView(tileScroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val controls = row()
        // Both media buttons route through toggleMedia with the permission they need, so the
        // permission check and the enabled state stay in one place.
        microphone = button(controls, NativeMeetingText.Key.UNMUTE) { toggleMedia(Manifest.permission.RECORD_AUDIO) }
        camera = button(controls, NativeMeetingText.Key.CAMERA_ON) { toggleMedia(Manifest.permission.CAMERA) }
        button(controls, NativeMeetingText.Key.CHAT) { chatForm() }
        button(controls, NativeMeetingText.Key.PEOPLE) { participants() }
        manage = button(controls, NativeMeetingText.Key.MANAGE) { manageMeeting() }
        button(controls, NativeMeetingText.Key.COPY_LINK) { copyLink() }
        button(controls, NativeMeetingText.Key.LEAVE) { leaveMeeting() }
        stage.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(controls)
        })
        root.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))

        // The transcript is not added to the root; chatForm moves it into each chat dialog it
        // opens.
        transcript = text("", 14).apply { setTextIsSelectable(true) }
        status = text("", 14).apply { setPadding(0, dp(10), 0, 0) }
        root.addView(status)
        setContentView(root)
        // Availability is still UNAVAILABLE here, so media and schedule buttons start disabled
        // until refreshMeetings reads the server capabilities.
        updateAvailability()
        releaseBack = PlatformBackNavigation.register(this) { navigateBack() }
        if (accountToken == null) {
            showStatus(NativeMeetingText.Key.SIGN_IN)
        }
    }

    /**
     * Refreshes the list only on Home; a meeting already in progress keeps its stage.
     */
    override fun onStart() {
        super.onStart()
        foreground = true
        if (code.isEmpty()) {
            refreshMeetings()
        }
    }

    /**
     * Runs each teardown step inside its own attempt so one failure does not skip the rest, and
     * finishNativeCleanup then records any failures. meetingActive is read first because
     * leaveMeeting clears code. With a meeting active, leaveMeeting(false) tears down without
     * refreshing the list and already cancels the api, so api.cancel runs here only on Home.
     */
    override fun onStop() {
        foreground = false
        // The argument equals the number of attempt calls that follow (six).
        val closing = NativeMeetingCleanup63(6)
        val meetingActive = code.isNotEmpty()
        closing.attempt { retireHomeDialogs() }
        closing.attempt { retireMeetingDialogs() }
        closing.attempt { if (meetingActive) leaveMeeting(false) else invalidateActions() }
        closing.attempt { if (!meetingActive) api.cancel() }
        closing.attempt {
            // A hidden activity offers no media actions.
            refreshAfterAction = false
            availability = NativeMeetingAvailability.UNAVAILABLE
            updateAvailability()
        }
        // super.onStop sits in an attempt so the framework call still runs after an earlier step
        // fails.
        closing.attempt { super.onStop() }
        finishNativeCleanup(closing)
    }

    override fun onDestroy() {
        // Retire every scoped owner before releasing media, the coroutine
        // scope and the account token.
        NativeMeetingCleanup63(9).apply {
            attempt { retireHomeDialogs() }
            attempt { retireMeetingDialogs() }
            attempt { invalidateActions() }
            // Unregisters the back callback registered in onCreate.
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
        // Same behaviour as the modern back callback: leave the meeting if there is one, otherwise
        // close.
        navigateBack()
    }

    private fun navigateBack() {
        if (code.isNotEmpty()) {
            leaveMeeting()
        } else {
            finish()
        }
    }

    /**
     * Re-reads the stored account on each call. Example: the token saved at onCreate is A and the
     * store now holds B, or nothing, so this returns false and request fails with
     * account_required.
     */
    internal fun validAccount(): Boolean {
        val saved = accountToken
        return saved != null && ControllerAccountStore.load(this)?.token == saved
    }

    /**
     * Authenticated meeting request, serialized by [apiMutex]. Operations
     * reachable from Home pass the current HomeScope; meeting-only mutations
     * pass the meeting Scope. Both are checked before and after the call.
     */
    internal suspend fun request(
        action: String,
        body: JSONObject = JSONObject(),
        scope: NativeMeetingActionGate.Scope? = null,
        homeScope: NativeMeetingActionGate.HomeScope? = null,
        currentHomeForm: (() -> Boolean)? = null,
        beforeCommit: (() -> Unit)? = null,
        responseCheck: (() -> Boolean)? = null,
    ): JSONObject = apiMutex.withLock {
        // Pre-call check: a meeting scope that is no longer current cancels the request before any
        // network work.
        if (scope != null && !currentMeetingScope(scope)) {
            throw CancellationException("Retired meeting action")
        }
        // For Home calls, the form check and the response check are both invoked here and again
        // after the call; either returning false cancels the request.
        if (homeScope != null &&
            (!currentHomeScope(homeScope) || currentHomeForm?.invoke() == false ||
                responseCheck?.invoke() == false)
        ) {
            throw CancellationException("Retired meeting form")
        }
        // The account check runs after the scope checks, so a retired form is reported as a
        // cancellation rather than as a missing account.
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
        // A guest invite is allowed when either media or scheduling is available, unlike create,
        // join and token, which need media.
        if (action == "guest-invite" &&
            !(mediaAvailable() || availability.schedulingEnabled)) {
            throw NativeMeetingApi.Failure("meetings_not_configured")
        }
        // Read again after validAccount so the token sent is the one just checked.
        val token = accountToken ?: throw NativeMeetingApi.Failure("account_required")
        // Runs under the lock after the currency checks, just before the request leaves; it may throw.
        beforeCommit?.invoke()
        // The network call runs on the IO dispatcher while the mutex is still held; a null result
        // becomes invalid_response.
        val response = withContext(Dispatchers.IO) {
            requestResult(token, action, body) ?: throw NativeMeetingApi.Failure("invalid_response")
        }
        // Post-call checks: if the scope was retired while waiting, the response is discarded as a
        // cancellation, so callers never apply data for a screen that has moved on.
        if (scope != null && !currentMeetingScope(scope)) {
            throw CancellationException("Retired meeting action")
        }
        if (homeScope != null &&
            (!currentHomeScope(homeScope) || currentHomeForm?.invoke() == false ||
                responseCheck?.invoke() == false)
        ) {
            throw CancellationException("Retired meeting form")
        }
        response
    }

    /**
     * Home request whose form is current while [currentForm] and [valid] both hold, before and
     * after the call.
     */
    internal suspend fun request(
        action: String,
        body: JSONObject,
        scope: NativeMeetingActionGate.HomeScope,
        currentForm: (() -> Boolean)? = null,
        valid: (() -> Boolean)? = null,
    ): JSONObject = request(action, body, homeScope = scope, currentHomeForm = currentForm, responseCheck = valid)

    /// Captures a HomeScope only while Home is the visible, idle owner of the
    /// screen for the current account.
    private fun captureHomeScope(): NativeMeetingActionGate.HomeScope? {
        // No Home scope is handed out while hidden, signed out, finishing, inside a room or
        // meeting, or while another action runs.
        if (!foreground || !validAccount() ||
            isFinishing || isDestroyed || room != null || code.isNotEmpty() || busy
        ) {
            return null
        }
        // Capturing a new scope closes every existing Home dialog first, so opening one form
        // dismisses any other.
        retireHomeDialogs()
        // The fresh scope is verified once more against live state before it is returned.
        return actionGate.home(accountToken)?.takeIf(::currentHomeScope)
    }

    /**
     * Feeds the gate the live room, code, token, visibility and account state; the gate decides
     * whether the captured scope still matches.
     */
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

    /**
     * Adds two conditions to the Home check: the dialog must still be tracked in homeDialogs and
     * be showing.
     */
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

    /**
     * A stale scope makes this a no-op; otherwise the dialog is tracked until dismissed, and the
     * dismiss listener also clears schedulingDialog when it is this dialog.
     */
    internal fun showHomeDialog(
        dialog: AlertDialog,
        captured: NativeMeetingActionGate.HomeScope,
    ) {
        if (!currentHomeScope(captured)) return
        homeDialogs += dialog
        dialog.setOnDismissListener {
            homeDialogs -= dialog
            if (schedulingDialog === dialog) schedulingDialog = null
        }
        dialog.show()
    }

    /**
     * Focuses a field in a Home dialog only if the dialog, the field and the screen are all still
     * current once the post runs.
     */
    internal fun focusHomeEntry(
        dialog: AlertDialog,
        captured: NativeMeetingActionGate.HomeScope,
        target: View,
        keyboard: Boolean,
        currentEntry: () -> Boolean = NativeMeetingsActivityFocusHomeEntryAlwaysTrue,
    ) {
        // The target must still be enabled, visible and inside this dialog's window.
        fun currentTarget(): Boolean =
            target.isEnabled &&
                target.isShown &&
                target.isAttachedToWindow &&
                dialog.window?.decorView?.let { decor ->
                    var parent: View? = target
                    // Walks up the view parents until the dialog's decor view is found; reaching
                    // the root without it means the target lives in another window.
                    while (parent != null) {
                        if (parent === decor) return@let true
                        parent = parent.parent as? View
                    }
                    false
                } == true

        // Focus is pointless when Home is hidden, an action is running, media is off or the
        // caller's own check fails.
        fun eligible() = home.isShown && !busy && mediaAvailable() && currentEntry()

        // Posted so the request runs after the dialog has been shown and laid out.
        target.post {
            NativeMeetingEntryFocus.request(
                dialog,
                target,
                { dialog.takeIf { currentHomeDialog(it, captured) } },
                { target.takeIf { currentTarget() } },
                { eligible() },
                {
                    // requestFocus fails while in touch mode unless the view is focusable in touch
                    // mode, so that flag is set first.
                    target.isFocusableInTouchMode = true
                    currentHomeDialog(dialog, captured) &&
                        currentTarget() &&
                        eligible() &&
                        target.requestFocus()
                },
                { target.hasFocus() && target.hasWindowFocus() },
                if (keyboard && target is EditText) {
                    // The soft keyboard is requested only when asked for and the target is a text
                    // field.
                    NativeMeetingsActivityShowSoftInput(this, target)
                } else {
                    null
                },
            )
        }
    }

    /// Closing Home dismisses every Home dialog, including the scheduling
    /// dialog.
    private fun retireHomeDialogs() {
        // The gate retires Home first, so scopes captured earlier fail before any dismiss listener
        // runs. The set is copied and emptied before dismissing, so the listeners' own removals do
        // not disturb the loop.
        actionGate.retireHome()
        val dialogs = homeDialogs.toList()
        homeDialogs -= dialogs.toSet()
        schedulingDialog?.dismiss()
        schedulingDialog = null
        dialogs.forEach(AlertDialog::dismiss)
    }

    /**
     * Checks the form before starting the action; runHomeActionBody carries the action and the
     * same form check into the coroutine.
     */
    private fun runHomeAction(
        captured: NativeMeetingActionGate.HomeScope,
        currentForm: () -> Boolean = RunHomeActionCurrentForm(this, captured),
        action: suspend () -> Unit,
    ) {
        if (!currentForm()) return
        runAction {
            runHomeActionBody(currentForm, action)
        }
    }

    /**
     * The gate builds a scope from the live room, code and token, optionally requiring host, and
     * the result is kept only if it is current right away.
     */
    private fun captureMeetingScope(requireHost: Boolean = false) =
        actionGate.capture(room, code, accountToken, requireHost)?.takeIf(::currentMeetingScope)

    /**
     * nativeMediaUsable is checked first, so a recorded native fault makes every meeting scope
     * fail at once.
     */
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

    /**
     * Checked before launching and again inside the coroutine, so an action queued just before a
     * teardown does nothing.
     */
    internal fun runMeetingAction(
        captured: NativeMeetingActionGate.Scope,
        action: suspend () -> Unit,
    ) {
        if (!currentMeetingScope(captured)) return
        runAction {
            if (currentMeetingScope(captured)) action()
        }
    }

    /**
     * A meeting dialog counts only while it is tracked, showing and its scope is current.
     */
    internal fun currentMeetingDialog(dialog: AlertDialog, captured: Scope): Boolean =
        dialog in meetingDialogs && dialog.isShowing && currentMeetingScope(captured)

    private fun showMeetingDialog(dialog: AlertDialog, captured: Scope) {
        if (!currentMeetingScope(captured)) return
        meetingDialogs += dialog
        dialog.setOnDismissListener { meetingDialogs -= dialog }
        dialog.show()
    }

    /**
     * The set is cleared before dismissing, so the dismiss listeners' removals are no-ops and
     * currentMeetingDialog fails for these dialogs from now on.
     */
    private fun retireMeetingDialogs() {
        val owned = meetingDialogs.toList()
        meetingDialogs.clear()
        owned.forEach { it.dismiss() }
    }

    /**
     * The positive button's listener is replaced when the dialog shows, so the dialog does not
     * close on its own; it closes and submits only while it is still current.
     */
    internal fun confirmMeetingAction(captured: Scope, message: Key, action: Key, submit: () -> Unit) {
        if (!currentMeetingScope(captured)) return
        val dialog = AlertDialog.Builder(this).setMessage(t(message))
            .setNegativeButton(t(CANCEL), null)
            .setPositiveButton(t(action), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!currentMeetingDialog(dialog, captured)) return@setOnClickListener
                dialog.dismiss(); submit()
            }
        }
        showMeetingDialog(dialog, captured)
    }

    /**
     * The gate is invalidated before the job is cancelled, so code running during the cancellation
     * already sees a new epoch.
     */
    private fun invalidateActions() {
        actionGate.invalidate()
        val previous = actionJob
        actionJob = null
        previous?.cancel()
    }

    /**
     * Example: media enabled, scheduling disabled, native media usable and a valid account give
     * enabled media buttons, a disabled schedule button and a visible notice reading
     * SCHEDULING_UNAVAILABLE. When everything is available the notice is hidden, although its text
     * is still set.
     */
    private fun updateAvailability() {
        homeMediaButtons.forEach {
            it.isEnabled = validAccount() && availability.mediaEnabled && nativeMediaUsable()
        }
        scheduleButton.isEnabled = validAccount() && availability.schedulingEnabled
        availabilityNotice.visibility =
            if (availability.mediaEnabled && nativeMediaUsable() && availability.schedulingEnabled) View.GONE else View.VISIBLE
        availabilityNotice.text = when {
            !nativeMediaUsable() -> nativeMediaUnavailableText()
            availability.schedulingEnabled -> t(SCHEDULING_ONLY)
            availability.mediaEnabled -> t(SCHEDULING_UNAVAILABLE)
            else -> t(SERVICE_UNAVAILABLE)
        }
    }

    /**
     * A recorded first fault or linkage fault turns this false for the rest of this instance,
     * because the shown code never resets those fields.
     */
    internal fun nativeMediaUsable(): Boolean = nativeMediaAbiEligible &&
        nativeMediaFirstFailure == null && nativeMediaLinkageFailure == null

    internal fun mediaAvailable(): Boolean = availability.mediaEnabled && nativeMediaUsable()

    /**
     * A general fault without a linkage error shows FAILED; otherwise the availability helper
     * chooses the text, told whether linkage failed.
     */
    internal fun nativeMediaUnavailableText(): String =
        if (nativeMediaFirstFailure != null && nativeMediaLinkageFailure == null) t(FAILED)
        else NativeMeetingAvailability.nativeMediaUnavailable(language, nativeMediaLinkageFailure != null)

    /**
     * Keeps the first linkage error; a different later one goes to the late slot, also first-wins.
     */
    private fun recordNativeMediaLinkage(error: LinkageError) {
        if (nativeMediaLinkageFailure == null) nativeMediaLinkageFailure = error
        else if (nativeMediaLinkageFailure !== error && nativeMediaLateLinkageFailure == null) {
            nativeMediaLateLinkageFailure = error
        }
    }

    /**
     * The first fault of any kind is kept; linkage errors are also recorded in the linkage slots.
     */
    private fun recordNativeMediaFault(error: Throwable) {
        if (nativeMediaFirstFailure == null) nativeMediaFirstFailure = error
        if (error is LinkageError) recordNativeMediaLinkage(error)
    }

    /**
     * Returns true when the cleanup finished. On a throw, it records the cleanup's own first
     * failure, or the thrown error, and returns false for Exceptions and LinkageErrors; any other
     * Throwable is rethrown.
     */
    private fun finishNativeCleanup(cleanup: NativeMeetingCleanup63): Boolean = try {
        cleanup.finish(); true
    } catch (error: Throwable) {
        val failure = cleanup.firstFailure() ?: error
        if (nativeMediaCleanupFailure == null) nativeMediaCleanupFailure = failure
        recordNativeMediaFault(failure)
        recordNativeMediaFault(error)
        if (error is Exception || error is LinkageError) false else throw error
    }

    /**
     * A failure from an older epoch or attendance is only logged in the late fields and does not
     * disable media. Example: a coroutine captured epoch 5, the gate is now at 6, so the error is
     * kept as late and, if it is an Exception, swallowed. A current failure is recorded and ends
     * the meeting without refreshing.
     */
    internal fun nativeMediaFailure(error: Throwable, current: Long, expected: Attendance?) {
        if (current != epoch || expected != null && attendance !== expected) {
            if (nativeMediaLateFailure == null) nativeMediaLateFailure = error
            if (error is LinkageError && nativeMediaLateLinkageFailure == null) {
                nativeMediaLateLinkageFailure = error
            }
            if (error is Exception || error is LinkageError) return
            throw error
        }
        recordNativeMediaFault(error)
        leaveMeeting(false)
    }

    /**
     * Returns false when hidden or when the gate refuses (negative token). The job starts lazily
     * so actionJob is assigned before its body can run on the immediate dispatcher.
     */
    private fun runAction(action: suspend () -> Unit): Boolean {
        if (!foreground) return false
        val actionToken = actionGate.begin()
        if (actionToken < 0) return false
        val current = epoch
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runActionJob(action, this@NativeMeetingsActivity, current, actionToken)
        }
        actionJob = job
        job.start()
        return true
    }

    /**
     * Runs in two phases: capabilities, then the list, which carries its own capabilities that
     * replace the first set.
     */
    internal fun refreshMeetings(): Boolean = runAction {
        val current = epoch
        // Availability is reset and the list cleared before the call, so buttons from an earlier
        // load cannot be used while loading.
        availability = NativeMeetingAvailability.UNAVAILABLE
        updateAvailability()
        meetingList.removeAllViews()
        val capabilities = NativeMeetingAvailability.parse(request("capabilities"))
        // After the call, the result is dropped when the screen is hidden, the epoch changed or
        // the account changed.
        if (!foreground || current != epoch || !validAccount()) return@runAction
        availability = capabilities; updateAvailability()
        // availability is updated before the verification check, so an unverified answer still
        // leaves the buttons in the state it describes.
        if (!capabilities.verified) throw NativeMeetingApi.Failure("invalid_response")
        if (!capabilities.mediaEnabled && !capabilities.schedulingEnabled) {
            showStatus(SERVICE_UNAVAILABLE)
            return@runAction
        }
        val response = request("list")
        if (!foreground || current != epoch || !validAccount()) return@runAction
        availability = NativeMeetingAvailability.parse(response.optJSONObject("capabilities")); updateAvailability()
        val meetings = response.optJSONArray("meetings")
        if (!availability.verified || meetings == null) throw NativeMeetingApi.Failure("invalid_response")
        if (!mediaAvailable() && !availability.schedulingEnabled) {
            showStatus(SERVICE_UNAVAILABLE)
            return@runAction
        }
        // Shows at most 100 meetings; an empty array shows the EMPTY text.
        if (meetings.length() == 0) meetingList.addView(text(t(EMPTY), 15))
        else for (i in 0 until meetings.length().coerceAtMost(100)) {
            val item = meetings.getJSONObject(i)
            val card = column().apply { setPadding(0, dp(8), 0, dp(12)) }
            card.addView(text(item.optString("title"), 17, true))
            // org.json's optString returns the text "null" for a JSON null, and that is treated as
            // no start time. Both a missing start and an unreadable date fall back to the meeting
            // code.
            val details = item.optString("startsAt", "").takeUnless { it == "null" }
                ?.let { readableDate(it, item.optString("timeZone", "UTC")) ?: item.getString("code") }
                ?: item.getString("code")
            card.addView(text(details, 13))
            val actions = row()
            // Hosts see START, everyone else JOIN; the button is enabled only while media is
            // available.
            val enter = button(actions, if (item.optBoolean("host")) START else JOIN, EnterMeetingAction(item, this))
            enter.isEnabled = mediaAvailable()
            if (item.optBoolean("host") && item.optBoolean("scheduled")) {
                // A scheduled meeting can be started up to 15 minutes before its start time.
                val canOpen = mediaAvailable() && try {
                    NativeMeetingSchedule.instant(item.getString("startsAt")) <=
                        System.currentTimeMillis() + 900_000L
                } catch (e: Exception) {
                    false
                }
                enter.isEnabled = canOpen
                // Edit and cancel appear only for scheduled meetings the host may still edit,
                // while scheduling is available.
                if (availability.schedulingEnabled && NativeMeetingAvailability.editable(item)) {
                    button(actions, EDIT, ScheduleFormAction(this, item))
                    button(actions, CANCEL_MEETING, CancelScheduledAction(this, item))
                }
            }
            card.addView(HorizontalScrollView(this).apply {
                isHorizontalScrollBarEnabled = false; addView(actions)
            })
            meetingList.addView(card)
        }
    }

    private fun readableDate(instant: String, zone: String): String? =
        NativeMeetingDates.display(instant, zone, language)

    /**
     * The request body is built before the dialog opens; the positive button is wired on show
     * because AlertDialog creates its buttons only when shown.
     */
    internal fun cancelScheduledMeeting(meeting: JSONObject) {
        if (!availability.schedulingEnabled || !NativeMeetingAvailability.editable(meeting)) return
        val captured = captureHomeScope() ?: return
        val body = NativeMeetingAvailability.cancelBody(meeting)
        val dialog = AlertDialog.Builder(this).setMessage(t(CANCEL_CONFIRM))
            .setNegativeButton(t(CLOSE), null)
            .setPositiveButton(t(CANCEL_MEETING), null)
            .create()
        dialog.setOnShowListener { cancelScheduledMeetingLambda44(dialog, captured, body) }
        showHomeDialog(dialog, captured)
    }

    private fun cancelScheduledMeetingLambda44(
        dialog: AlertDialog,
        captured: NativeMeetingActionGate.HomeScope,
        body: JSONObject?
    ) {
        // Disabling the button first blocks a second submit; the request then runs only while this
        // dialog stays current.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            if (currentHomeDialog(dialog, captured) && !busy && availability.schedulingEnabled) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                runHomeAction(
                    captured,
                    CancelHomeDialogCheck(this, dialog, captured),
                    { CancelScheduledMeetingRequest(this, requireNotNull(body), captured, dialog).run() }
                )
            }
        }
    }

    /**
     * Opens the schedule form for a new meeting or, when preset is given, an edit of it.
     */
    internal fun scheduleForm(
        preset: JSONObject? = null,
        loadedSchedulingContext: NativeMeetingSchedulingContext? = null,
        capturedScope: NativeMeetingActionGate.HomeScope? = null
    ) {
        // Only one schedule form may be open at a time.
        if (schedulingDialog != null) return
        if (!validAccount()) return showStatus(NativeMeetingText.Key.SIGN_IN)
        if (!availability.schedulingEnabled) {
            return showStatus(NativeMeetingText.Key.SCHEDULING_UNAVAILABLE)
        }
        if (preset != null && !NativeMeetingAvailability.editable(preset)) {
            return showStatus(NativeMeetingText.Key.CONFLICT)
        }
        // A passed scope is reused only while current. A scope that was passed but went stale ends
        // the call, rather than capturing a new one, which would also close other Home dialogs.
        val scope = capturedScope
            ?.takeIf(::currentHomeScope) ?: if (capturedScope == null) captureHomeScope() else null
        val requestScope = scope ?: return

        // A new meeting without a context loads the scheduling context first and reopens the form with it.
        if (preset == null && loadedSchedulingContext == null) return runHomeAction(requestScope) {
            val body = request("scheduling-context", homeScope = requestScope)
            val context = NativeMeetingSchedulingContext.parse(body, "")
            if (!currentHomeScope(requestScope)) return@runHomeAction
            if (!context.verified || !context.schedulingEnabled) {
                throw NativeMeetingApi.Failure("meeting_scheduling_context_unavailable")
            }
            scheduleForm(null, context, requestScope)
        }

        val editingScope = preset?.let(NativeMeetingSchedulingContext::scope)
        if (preset != null && editingScope == null) return showStatus(NativeMeetingText.Key.CONFLICT)
        val editing = preset != null
        // Zone order: the preset's zone, else the device zone if NativeMeetingSchedule accepts it,
        // else UTC.
        val initialZone = preset?.optString("timeZone")?.takeIf { it.isNotEmpty() }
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
            // Suggestions appear after one typed character.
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
        // Without a preset, or when its start fails to parse, the start defaults to one hour from
        // now (3_600_000 ms).
        val startMillis = preset?.optString("startsAt")
            ?.let {
                try {
                    NativeMeetingSchedule.instant(it)
                } catch (e: Exception) {
                    null
                }
            } ?: (System.currentTimeMillis() + 3_600_000L)
        // The end defaults to one hour after the chosen start.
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
            // Not focusable, so the time can only be changed through the picker opened on click.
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
        // An edit opens with no loaded context, so it starts as UNAVAILABLE.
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
        // Once bound, a new-meeting submission resends the same body on retry instead of building
        // a new one.
        val submission = NativeMeetingScheduleSubmission()
        // For edits, the serialised body is cached after the first build, so a retry resends the
        // same code and expectedRevision.
        val submitRequest = Ref.ObjectRef<String?>()
        val workspaceIds = Ref.ObjectRef<List<String>>()
        // Index 0 is the empty placeholder, matching the first label in the picker.
        workspaceIds.element = listOf("")

        content.addView(text(t(NativeMeetingText.Key.WORKSPACE), 13))
        content.addView(workspaceNotice)
        // New meetings pick a workspace; edits only show the workspace they already have.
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
        // Set before any listener runs, because scheduleFormCurrentForm compares this field with
        // the dialog by identity.
        schedulingDialog = dialog
        // The zone is read when the field is clicked, so the picker follows the latest zone text.
        startField.setOnClickListener { chooseTime(startField, zone.text.toString(), dialog, requestScope) }
        endField.setOnClickListener { chooseTime(endField, zone.text.toString(), dialog, requestScope) }
        refreshWorkspaces.setOnClickListener {
            onRefreshClick(
                this, submission, schedulingContext, workspaceNotice, requestScope, dialog,
                workspaceIds, workspaceSpinner, addWorkspace, editing, it
            )
        }
        addWorkspace.setOnClickListener {
            onWorkspaceMoreClick(
                schedulingContext, this, submission, workspaceNotice, requestScope, dialog,
                workspaceIds, workspaceSpinner, addWorkspace, editing, it
            )
        }
        workspaceSpinner.onItemSelectedListener =
            ScheduleFormWorkspaceListener(dialog, this, editing, submission, schedulingContext, workspaceIds, workspaceSpinner)

        dialog.setOnShowListener {
            bindScheduleDialog(
                dialog, editing, this, submission, submitRequest, title, startField, endField, zone, preset,
                waiting, schedulingContext, workspaceSpinner, refreshWorkspaces, addWorkspace,
                workspaceNotice, requestScope, workspaceIds, editingScope, it
            )
        }
        showHomeDialog(dialog, requestScope)
    }

    /**
     * Workspace id at the picker's selection, or empty when the selection has no matching id.
     */
    private fun scheduleFormSelectedWorkspace(
        workspaceIds: Ref.ObjectRef<List<String>>,
        workspacePicker: Spinner
    ): String {
        // Example: with ids of empty, w1 and w2, position 2 gives w2, while position 0 or an
        // out-of-range position gives the empty placeholder.
        val ids = workspaceIds.element
        val position = workspacePicker.selectedItemPosition
        return if (position >= 0 && position <= ids.lastIndex) ids[position] else ""
    }

    /**
     * Save is allowed when editing, when a submission is already bound for retry, or when the
     * selected workspace gives a non-null selection in the context.
     */
    internal fun scheduleFormSelectable(editing: Boolean, submission: NativeMeetingScheduleSubmission, schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, workspaceIds: Ref.ObjectRef<List<String>>, workspacePicker: Spinner): Boolean {
        return editing ||
            submission.bound() ||
            schedulingContext.element.selection(scheduleFormSelectedWorkspace(workspaceIds, workspacePicker)) != null
    }

    internal fun scheduleFormRenderWorkspaces(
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
        // The picker is shown only in DEVELOPMENT_ONLY mode.
        workspacePicker.visibility = if (schedulingContext.element.mode == "DEVELOPMENT_ONLY") View.VISIBLE else View.GONE
        // The first entry is the empty "select a workspace" placeholder.
        workspaceIds.element = listOf("") + schedulingContext.element.workspaces.map { it.id }
        // Labels line up with workspaceIds by index, both starting with the placeholder.
        val labels = listOf(activity.t(NativeMeetingText.Key.WORKSPACE_SELECT)) + schedulingContext.element.workspaces.map {
            "${it.name} — ${activity.t(NativeMeetingSchedulingContext.restriction(it.restriction))}"
        }
        workspacePicker.adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, labels).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Reselects the previous workspace if it is still listed; indexOf gives -1 otherwise,
        // coerced to the placeholder at 0.
        workspacePicker.setSelection(workspaceIds.element.indexOf(previousId).coerceAtLeast(0))
        workspaceMore.visibility = if (schedulingContext.element.nextCursor.isNotEmpty()) View.VISIBLE else View.GONE
        // getButton may be null before the dialog shows, hence the safe call.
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
        // Does nothing when the form is stale, another action runs, or a submission is already
        // bound, because a bound submission keeps its workspace.
        if (!scheduleFormCurrentForm(activity, dialog, captured) || activity.busy || submission.bound()) return
        val previousId = scheduleFormSelectedWorkspace(workspaceIds, workspacePicker)
        // Clearing and re-rendering first means stale workspaces cannot be selected while the page
        // loads; the loading text then overrides the notice.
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
        workspaceNotice.text = activity.t(NativeMeetingText.Key.WORKSPACE_LOADING)
        activity.runHomeAction(
            captured,
            ScheduleFormCurrentForm(activity, dialog, captured),
        ) {
            // Loads the page and renders it only while the dialog is still current.
            com.dratara.app.scheduleFormRefreshContext(
                cursor, activity, captured, schedulingContext, previousId, dialog,
                workspaceNotice, workspacePicker, workspaceIds, workspaceMore, editing, submission,
            )
        }
    }

    private fun onRefreshClick(activity: NativeMeetingsActivity, submission: NativeMeetingScheduleSubmission, schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, workspaceNotice: TextView, captured: NativeMeetingActionGate.HomeScope, dialog: AlertDialog, workspaceIds: Ref.ObjectRef<List<String>>, workspacePicker: Spinner, workspaceMore: Button, editing: Boolean, view: View) {
        // An empty cursor loads from the first page.
        scheduleFormRefreshContext(activity, submission, schedulingContext, workspaceNotice, captured, dialog, workspaceIds, workspacePicker, workspaceMore, editing, "")
    }

    private fun onWorkspaceMoreClick(schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, activity: NativeMeetingsActivity, submission: NativeMeetingScheduleSubmission, workspaceNotice: TextView, captured: NativeMeetingActionGate.HomeScope, dialog: AlertDialog, workspaceIds: Ref.ObjectRef<List<String>>, workspacePicker: Spinner, workspaceMore: Button, editing: Boolean, view: View) {
        // Continues from the cursor of the last loaded page.
        val cursor = schedulingContext.element.nextCursor
        scheduleFormRefreshContext(activity, submission, schedulingContext, workspaceNotice, captured, dialog, workspaceIds, workspacePicker, workspaceMore, editing, cursor)
    }

    private fun bindScheduleDialog(dialog: AlertDialog, editing: Boolean, activity: NativeMeetingsActivity, submission: NativeMeetingScheduleSubmission, editRequest: Ref.ObjectRef<String?>, label: EditText, start: EditText, end: EditText, zone: AutoCompleteTextView, existing: JSONObject?, waitingRoom: CheckBox, schedulingContext: Ref.ObjectRef<NativeMeetingSchedulingContext>, workspacePicker: Spinner, workspaceRefresh: Button, workspaceMore: Button, workspaceNotice: TextView, captured: NativeMeetingActionGate.HomeScope, workspaceIds: Ref.ObjectRef<List<String>>, immutableScope: NativeMeetingSchedulingContext.Scope?, dialogInterface: DialogInterface) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Every click re-checks the form, idleness, scheduling availability and whether a
                // workspace is selectable.
                if (!scheduleFormCurrentForm(activity, dialog, captured) || busy || !availability.schedulingEnabled || !scheduleFormSelectable(editing, submission, schedulingContext, workspaceIds, workspacePicker)) return@setOnClickListener
                val body = try {
                    when {
                        // Three cases: a bound new meeting retries its prepared body, an edit
                        // reuses its cached JSON, and otherwise a new body is built from the
                        // fields.
                        !editing && submission.bound() -> submission.retry()
                        editing && editRequest.element != null -> JSONObject(editRequest.element!!)
                        else -> NativeMeetingSchedule.body(
                            label.text.toString(),
                            start.text.toString(),
                            end.text.toString(),
                            zone.text.toString(),
                            System.currentTimeMillis(),
                        ).let {
                            if (existing != null) {
                                // Edits send the code and expectedRevision, with -1 when the
                                // meeting has no revision, and cache the body for retries.
                                it.put("code", existing.getString("code"))
                                it.put("expectedRevision", existing.optInt("revision", -1))
                                editRequest.element = it.toString()
                                it
                            } else {
                                // New meetings bind the body, with the waiting-room flag, to the
                                // selected workspace.
                                submission.prepare(
                                    it.put("waitingRoom", waitingRoom.isChecked),
                                    schedulingContext.element.selection(scheduleFormSelectedWorkspace(workspaceIds, workspacePicker)),
                                )
                            }
                        }
                    }
                } catch (_: Exception) {
                    // Any failure while building the body shows BAD_SCHEDULE and marks the zone
                    // field.
                    showStatus(NativeMeetingText.Key.BAD_SCHEDULE)
                    zone.error = t(NativeMeetingText.Key.BAD_SCHEDULE)
                    return@setOnClickListener
                }
                // All inputs are locked during submission, so a retry sends exactly what was first
                // submitted.
                listOf<View>(label, zone, start, end, waitingRoom, workspacePicker, workspaceRefresh, workspaceMore).forEach { it.isEnabled = false }
                workspaceNotice.text = t(NativeMeetingText.Key.WORKSPACE_RETRY)
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
                runHomeAction(
                    captured,
                    ScheduleFormCurrentForm(activity, dialog, captured),
                ) {
                        // Sends schedule or reschedule; a failure leaves the submission bound, so
                        // the next click retries it.
                        scheduleFormResult(activity, editing, body, captured, immutableScope, submission, dialog, schedulingContext, workspaceIds, workspacePicker)
                        // After a successful result the dialog closes only if it is still the
                        // current form.
                        if (!scheduleFormCurrentForm(activity, dialog, captured)) return@runHomeAction
                        schedulingDialog = null
                        dialog.dismiss()
                    }
                }
            // The first render happens on show, when the positive button exists and its enabled
            // state can be set.
            if (!editing) scheduleFormRenderWorkspaces(workspaceNotice, schedulingContext, activity, workspacePicker, workspaceIds, workspaceMore, dialog, editing, submission)
        }


    private fun chooseTime(field: EditText, zone: String, parent: AlertDialog, captured: NativeMeetingActionGate.HomeScope) {
        // Pickers open only from a current, idle form whose field is still enabled.
        if (!currentHomeDialog(parent, captured) || busy || !field.isEnabled ||
            !availability.schedulingEnabled) {
            return
        }
        if (!NativeMeetingSchedule.zone(zone)) {
            showStatus(NativeMeetingText.Key.BAD_SCHEDULE)
            return
        }
        // The calendar uses the chosen zone, so the preset date and time match the field's wall
        // time.
        val calendar = Calendar.getInstance(TimeZone.getTimeZone(zone))
        // Starts one hour from now when the field holds no valid time.
        try {
            calendar.timeInMillis = NativeMeetingSchedule.wall(field.text.toString(), zone)
        } catch (e: Exception) {
            // An unreadable field starts the picker one hour from now.
            calendar.timeInMillis = System.currentTimeMillis() + 3_600_000L
        }
        // lateinit lets the listener check its own dialog before acting.
        lateinit var dateDialog: DatePickerDialog
        dateDialog = DatePickerDialog(this, { _, year, month, day ->
            if (!currentHomeDialog(parent, captured) || !currentHomeDialog(dateDialog, captured) ||
                busy || !field.isEnabled || !availability.schedulingEnabled) {
                return@DatePickerDialog
            }
            lateinit var timeDialog: TimePickerDialog
            timeDialog = TimePickerDialog(this, { _, hour, minute ->
                if (!currentHomeDialog(parent, captured) || !currentHomeDialog(timeDialog, captured) ||
                    busy || !field.isEnabled || !availability.schedulingEnabled) {
                    return@TimePickerDialog
                }
                // Calendar months are zero-based, hence month + 1, so month index 0 becomes 01;
                // Locale.ROOT keeps ASCII digits.
                field.setText(String.format(Locale.ROOT,
                    "%04d-%02d-%02d %02d:%02d", year, month + 1, day, hour, minute))
            }, calendar[Calendar.HOUR_OF_DAY], calendar[Calendar.MINUTE], DateFormat.is24HourFormat(this))
            // The time dialog is tracked as a Home dialog, so retiring Home closes it too.
            showHomeDialog(timeDialog, captured)
        }, calendar[Calendar.YEAR], calendar[Calendar.MONTH], calendar[Calendar.DAY_OF_MONTH])
        showHomeDialog(dateDialog, captured)
    }

    private fun createForm() {
        if (!validAccount()) {
            showStatus(NativeMeetingText.Key.SIGN_IN)
            return
        }
        if (!mediaAvailable()) {
            showStatus(NativeMeetingText.Key.MEDIA_UNAVAILABLE)
            return
        }
        val captured = captureHomeScope() ?: return
        val name = field(NativeMeetingText.Key.TITLE, 120)
        val waiting = CheckBox(this).apply {
            text = t(NativeMeetingText.Key.WAITING_ROOM)
            isChecked = true
        }
        // Tracks the create request; once bound, Create retries the same body.
        val submission = NativeMeetingCreateSubmission()
        val retryNotice = TextView(this).apply {
            text = t(NativeMeetingText.Key.CREATE_RETRY_NOTICE)
            isVisible = false
        }
        val layout = dialogContent().apply {
            addView(name)
            addView(waiting)
            addView(retryNotice)
        }
        // Holds the one open discard confirmation, if any.
        val discardDialog = Ref.ObjectRef<AlertDialog?>()
        // Not cancelable, so back or an outside tap cannot close the dialog without going through
        // discard.
        val dialog = AlertDialog.Builder(this).setTitle(t(NativeMeetingText.Key.MEET_NOW)).setView(layout)
            .setCancelable(false)
            .setNegativeButton(t(NativeMeetingText.Key.CLOSE), null)
            .setNeutralButton(t(NativeMeetingText.Key.CREATE_NEW_DRAFT), null)
            .setPositiveButton(t(NativeMeetingText.Key.CREATE), null).create()
        // An unbound draft just closes; a bound one asks first, since closing drops the pending
        // create.
        fun discard(use: AlertDialog, continuesWithNewDraft: Boolean) {
            if (!currentHomeDialog(use, captured) ||
                (continuesWithNewDraft && busy) || discardDialog.element != null) return
            if (!submission.bound()) {
                use.dismiss()
                return
            }
            val confirm = AlertDialog.Builder(this)
                .setTitle(t(NativeMeetingText.Key.CREATE_NEW_DRAFT))
                .setMessage(t(NativeMeetingText.Key.CREATE_DISCARD_WARNING))
                .setNegativeButton(t(NativeMeetingText.Key.CANCEL), null)
                .setPositiveButton(
                    t(
                        if (continuesWithNewDraft) NativeMeetingText.Key.CREATE_NEW_DRAFT
                        else NativeMeetingText.Key.CLOSE,
                    ),
                    null,
                )
                .create()
            discardDialog.element = confirm
            confirm.setOnShowListener {
                confirm.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                    // The confirmation acts only while both dialogs are current and it is still
                    // the recorded one.
                    if (!currentHomeDialog(use, captured) || discardDialog.element != confirm) return@setOnClickListener
                    if (!currentHomeDialog(confirm, captured) || (continuesWithNewDraft && busy)) return@setOnClickListener
                    confirm.dismiss()
                    discardDialog.element = null
                    use.dismiss()
                    // Starting a new draft reopens a fresh form after this one is dismissed.
                    if (continuesWithNewDraft) createForm()
                }
            }
            showHomeDialog(confirm, captured)
            // Replaces the listener set by showHomeDialog, so it repeats the homeDialogs removal
            // and also clears discardDialog.
            confirm.setOnDismissListener {
                homeDialogs.remove(confirm)
                if (discardDialog.element === confirm) discardDialog.element = null
            }
        }
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener { discard(dialog, false) }
            // The new-draft button starts disabled.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL)
                .apply { isEnabled = false }
                .setOnClickListener { discard(dialog, true) }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!currentHomeDialog(dialog, captured) || busy || !mediaAvailable()) return@setOnClickListener
                // An invalid title makes prepare throw, and the title field shows the error.
                val body: JSONObject = try {
                    if (submission.bound()) submission.retry()
                    else submission.prepare(name.text.toString(), waiting.isChecked)
                } catch (e: Exception) {
                    name.error = t(NativeMeetingText.Key.TITLE)
                    return@setOnClickListener
                }
                // Inputs lock and the button becomes a disabled retry, so a retry resends the
                // bound body unchanged.
                name.isEnabled = false
                waiting.isEnabled = false
                retryNotice.isVisible = true
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).apply {
                    text = t(NativeMeetingText.Key.CREATE_RETRY)
                    isEnabled = false
                }
                dialog.getButton(AlertDialog.BUTTON_NEUTRAL).isEnabled = false
                runHomeAction(captured, CreateHomeDialogCheck(this, dialog, captured)) {
                    NativeMeetingsActivityCreateFormSubmit(this, body, captured, dialog, submission, retryNotice, layout, discardDialog)()
                }
            }
        }
        showHomeDialog(dialog, captured)
        // Replaces the listener from showHomeDialog: untracks the dialog, retires the submission
        // and closes any open confirmation.
        dialog.setOnDismissListener {
            homeDialogs.remove(dialog)
            submission.retire()
            discardDialog.element?.dismiss()
            discardDialog.element = null
        }
        // Focuses the title with the keyboard, subject to the caller's own check on the discard
        // state.
        focusHomeEntry(dialog, captured, name, true, NativeMeetingsActivityCreateFormDiscardCheck(submission, discardDialog))
    }

    /**
     * initial pre-fills the meeting id field.
     */
    fun joinForm(initial: String = "") {
        if (!validAccount()) {
            showStatus(NativeMeetingText.Key.SIGN_IN)
            return
        }
        if (!mediaAvailable()) {
            showStatus(NativeMeetingText.Key.MEDIA_UNAVAILABLE)
            return
        }
        val captured = captureHomeScope() ?: return
        val code = field(NativeMeetingText.Key.ID, 512).apply { setText(initial) }
        // The passcode is masked and limited to 12 characters.
        val passcode = field(NativeMeetingText.Key.PASSCODE, 12).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        val layout = dialogContent().apply {
            addView(code)
            addView(passcode)
        }
        val dialog = AlertDialog.Builder(this).setTitle(t(NativeMeetingText.Key.JOIN))
            .setMessage(t(NativeMeetingText.Key.JOIN_HINT)).setView(layout)
            .setNegativeButton(t(NativeMeetingText.Key.CANCEL), null)
            .setPositiveButton(t(NativeMeetingText.Key.JOIN), null).create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { view ->
                joinFormConfirm(this, dialog, captured, code, passcode, view)
            }
        }
        showHomeDialog(dialog, captured)
        focusHomeEntry(dialog, captured, code, true)
    }

    /**
     * Starts a meeting from Home; it does nothing unless the screen is idle, visible, signed in
     * and not in a meeting.
     */
    internal fun join(target: String, passcode: String) {
        if (busy || !foreground || !validAccount() || isFinishing || isDestroyed
            || room != null || code.isNotEmpty()) return
        if (!mediaAvailable()) {
            showStatus(NativeMeetingText.Key.MEDIA_UNAVAILABLE)
            return
        }
        // All dialogs and earlier actions are retired before the join starts.
        retireHomeDialogs()
        retireMeetingDialogs()
        invalidateActions()
        runAction {
            val current = epoch
            leaveSent = false
            attendance = null
            // code is set before the request, so Home scopes fail while the join is pending.
            code = target
            showStatus(NativeMeetingText.Key.CONNECTING)
            var received: NativeMeetingPolicy.Attendance? = null
            // Four attempts follow in the failure path, matching the argument.
            val cleanup = NativeMeetingCleanup63(4)
            try {
                val response = request("join", JSONObject()
                    .put("code", target).put("passcode", passcode))
                received = NativeMeetingPolicy.attendance(target, response)
                // The activity moved on while the request was running: release the granted attendance
                if (!foreground || current != epoch || !validAccount()) {
                    val original = received
                    scope.launch { NativeMeetingsActivityJoinRelease(this@NativeMeetingsActivity, original)() }
                    return@runAction
                }
                val accepted = received
                attendance = accepted
                host = response.optBoolean("host")
                title.text = response.optString("title", t(NativeMeetingText.Key.MEETINGS))
                showStage()
                // A waiting attendee stays on the stage, and polling asks for a token once
                // admitted.
                if (response.optString("state") == "WAITING") {
                    waiting = true
                    showStatus(NativeMeetingText.Key.WAITING)
                    startPolling(current)
                    return@runAction
                }
                connect(response, current, accepted)
            } catch (failure: Exception) {
                // Only a failure in the same epoch rolls back. The original failure is registered
                // first, then media is released, Home is restored and the attendance is released
                // if it was received for this code and not yet left; the failure is rethrown for
                // runActionJob.
                if (current == epoch) {
                    val releaseOriginal = received?.code() == target && !leaveSent
                    if (releaseOriginal) leaveSent = true
                    code = ""
                    val original = received
                    cleanup.attempt { throw failure }
                    cleanup.attempt { cleanupMedia() }
                    cleanup.attempt { showHome() }
                    cleanup.attempt {
                        if (releaseOriginal && original != null) launchOriginalDeparture(original, false)
                    }
                    cleanup.finish()
                }
                throw failure
            }
        }
    }

    private suspend fun connect(grant: JSONObject, current: Long,
                                expected: NativeMeetingPolicy.Attendance) {
        // A stale call returns silently; the checks below fail with explicit reasons.
        if (!foreground || current != epoch || !validAccount()
            || attendance !== expected || code != expected.code()) return
        if (!nativeMediaUsable()) throw NativeMeetingApi.Failure("meeting_media_unavailable")
        if (!expected.matches(grant)) throw NativeMeetingApi.Failure("meeting_attendance_changed", 409)
        if (!NativeMeetingPolicy.admitted(grant)) throw NativeMeetingApi.Failure("meeting_access_denied")
        val mediaUrl = NativeMeetingPolicy.media(grant.getString("url")).toString()
        val token = grant.getString("token")
        // Tokens outside 32 to 8192 characters are rejected.
        if (token.length !in 32..8192) throw NativeMeetingApi.Failure("invalid_response")
        val next = LiveKit.create(applicationContext, RoomOptions(adaptiveStream = true, dynacast = true))
        // room is assigned before capturing, because captureMeetingScope reads the live room.
        room = next
        waiting = false
        // If no scope can be captured, the new room is released straight away.
        val mediaScope = captureMeetingScope() ?: run {
            room = null
            next.release()
            return
        }
        // The event job starts before connect, so events raised during connection are handled.
        eventJob = scope.launch {
            MeetingEventsJob(next, this@NativeMeetingsActivity, current, expected, mediaScope).run()
        }
        next.connect(mediaUrl, token)
        // The scope is checked again after connect suspends; the room is released only if it is
        // still this one.
        if (!currentMeetingScope(mediaScope)) {
            if (room === next) {
                room = null
                next.release()
            }
            return
        }
        showStatus(NativeMeetingText.Key.CONNECTED)
        showStage()
        scheduleTiles()
        updateMediaControls()
        startPolling(current)
    }

    companion object {
        /**
         * The id goes through NativeMeetingPolicy.code, and an invalid one marks the field. The
         * passcode field is cleared before the dialog closes.
         */
        private fun joinFormConfirm(activity: NativeMeetingsActivity, dialog: AlertDialog,
                                    captured: NativeMeetingActionGate.HomeScope,
                                    idField: EditText, passwordField: EditText,
                                    view: View) {
        if (!activity.currentHomeDialog(dialog, captured) || activity.busy || !activity.mediaAvailable()) {
            return
        }
        val target = try {
            NativeMeetingPolicy.code(idField.text.toString())
        } catch (e: Exception) {
            idField.error = activity.t(NativeMeetingText.Key.INVALID)
            return
        }
        val passcode = passwordField.text.toString()
        passwordField.setText("")
        dialog.dismiss()
        activity.join(target, passcode)
        }
    }

    /**
     * Polls every five seconds while the same epoch, code and attendance hold. Failures count
     * consecutive errors.
     */
    private fun startPolling(current: Long) {
        val expected = attendance ?: return
        polling?.cancel()
        polling = scope.launch {
            var failures = 0
            while (
                foreground &&
                epoch == current &&
                code == expected.code() &&
                attendance == expected
            ) {
                delay(5000L)
                try {
                    val status = request("status", JSONObject().put("code", expected.code()))
                    if (!foreground || epoch != current || !validAccount() || attendance != expected) return@launch
                    // An attendance mismatch or invalid membership ends the meeting.
                    if (!expected.matches(status) || !NativeMeetingPolicy.membershipValid(waiting, status)) {
                        leaveMeeting()
                        showStatus(NativeMeetingText.Key.DISCONNECTED)
                        return@launch
                    }
                    failures = 0
                    // Once an admitted attendee's token arrives, connect runs and polling ends;
                    // connect starts a new polling loop.
                    if (waiting && NativeMeetingPolicy.admitted(status)) {
                        val token = request("token", JSONObject().put("code", expected.code()))
                        if (foreground && epoch == current && validAccount() && attendance == expected) {
                            if (expected.matches(token)) {
                                connect(token, current, expected)
                            } else {
                                leaveMeeting()
                                showStatus(NativeMeetingText.Key.DISCONNECTED)
                            }
                        }
                        return@launch
                    }
                } catch (e: CancellationException) {
                    return@launch
                } catch (error: LinkageError) {
                    nativeMediaFailure(error, current, expected)
                    return@launch
                } catch (error: Exception) {
                    if (!foreground || epoch != current || !validAccount() || attendance != expected) return@launch
                    // Terminal: HTTP 401, 403 or 410, or one of three reasons. Example: two
                    // timeouts and then a third gives failures 3, so the meeting ends; a success
                    // in between resets the count to 0.
                    val terminal = error is NativeMeetingApi.Failure &&
                        (error.httpStatus in setOf(401, 403, 410) ||
                            error.reason in setOf("meeting_ended", "meeting_access_denied", "account_required"))
                    if (terminal || ++failures >= 3) {
                        leaveMeeting()
                        showStatus(NativeMeetingText.Key.DISCONNECTED)
                        return@launch
                    }
                }
            }
        }
    }

    /**
     * captured is passed in when resuming after a permission grant, so the original meeting scope
     * is reused.
     */
    private fun toggleMedia(kind: String, captured: NativeMeetingActionGate.Scope? = null) {
        val current = epoch
        val expected = attendance

        try {
            val meetingScope = captured ?: captureMeetingScope() ?: return
            if (!currentMeetingScope(meetingScope)) return
            if (pendingPermission != null) return
            val currentRoom = room ?: return
            val enabled = when (kind) {
                Manifest.permission.CAMERA -> currentRoom.localParticipant.isCameraEnabled
                else -> currentRoom.localParticipant.isMicrophoneEnabled
            }
            // Permission is asked for only when turning media on without it.
            if (!enabled && checkSelfPermission(kind) != PackageManager.PERMISSION_GRANTED) {
                // The gate ties the request code to the meeting scope; a null result abandons the
                // toggle.
                val request = actionGate.permission(meetingScope, kind) ?: return
                pendingPermission = request
                try {
                    requestPermissions(arrayOf(kind), request.requestCode())
                } catch (error: RuntimeException) {
                    // A platform error from requestPermissions clears the pending request and
                    // shows PERMISSION if the meeting is still current.
                    if (pendingPermission == request) pendingPermission = null
                    if (currentMeetingScope(meetingScope)) showStatus(NativeMeetingText.Key.PERMISSION)
                }
                updateMediaControls()
                return
            }

            runMeetingAction(meetingScope) {
                com.dratara.app.toggleMedia(kind, currentRoom, enabled, this, meetingScope)
            }
        } catch (error: LinkageError) {
            nativeMediaFailure(error, current, expected)
        } catch (error: Exception) {
            nativeMediaFailure(error, current, expected)
        }
    }

    /**
     * Ignores results for other request codes; a match clears the pending request before the scope
     * check, so a stale result cannot block later requests.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, results)
        val request = pendingPermission ?: return
        if (requestCode != request.requestCode()) return
        pendingPermission = null
        if (!currentMeetingScope(request.scope())) return
        // Only one permission, granted, resumes the toggle with the original scope.
        if (
            request.matches(requestCode, permissions) &&
            results.size == 1 &&
            results[0] == PackageManager.PERMISSION_GRANTED
        ) {
            toggleMedia(request.permission(), request.scope())
        } else {
            showStatus(NativeMeetingText.Key.PERMISSION)
        }
        updateMediaControls()
    }

    /**
     * Button labels follow the room's live state; the buttons are disabled while hidden, busy or
     * waiting for a permission.
     */
    internal fun updateMediaControls() {
        val current = epoch
        val expected = attendance
        try {
            if (!nativeMediaUsable()) {
                microphone.isEnabled = false
                camera.isEnabled = false
                manage.visibility = View.GONE
                return
            }
            microphone.text = t(
                if (room?.localParticipant?.isMicrophoneEnabled == true) NativeMeetingText.Key.MUTE else NativeMeetingText.Key.UNMUTE
            )
            camera.text = t(
                if (room?.localParticipant?.isCameraEnabled == true) NativeMeetingText.Key.CAMERA_OFF else NativeMeetingText.Key.CAMERA_ON
            )
            microphone.isEnabled = foreground && room != null && !busy && pendingPermission == null
            camera.isEnabled = foreground && room != null && !busy && pendingPermission == null
            manage.visibility = if (host && room != null) View.VISIBLE else View.GONE
        } catch (error: LinkageError) {
            nativeMediaFailure(error, current, expected)
        } catch (error: Exception) {
            nativeMediaFailure(error, current, expected)
        }
    }

    /**
     * Debounces tile rendering by 120 ms; a newer call cancels the pending one.
     */
    internal fun scheduleTiles() {
        val captured = captureMeetingScope() ?: return
        val expected = attendance
        val current = epoch
        tileJob?.cancel()
        tileJob = scope.launch {
            try {
                delay(120)
                if (currentMeetingScope(captured)) {
                    renderTiles()
                    updateMediaControls()
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so a newer call's cancel is not recorded as a media
                // fault.
                throw error
            } catch (error: Exception) {
                nativeMediaFailure(error, current, expected)
            } catch (error: LinkageError) {
                nativeMediaFailure(error, current, expected)
            }
        }
    }

    private fun allParticipants(): List<Participant> {
        val active = room ?: return emptyList()
        // The local participant is listed first.
        return listOf(active.localParticipant) + active.remoteParticipants.values
    }

    /**
     * Rebuilds the tiles from scratch: old renderers are released before the views are removed.
     */
    private fun renderTiles() {
        clearRenderers()
        tiles.removeAllViews()
        val active = room ?: return
        // At most 16 tiles.
        allParticipants().take(16).forEach { participant ->
            val tile = column(); tile.setPadding(0, dp(8), 0, dp(8))
            val name = participant.name ?: t(NativeMeetingText.Key.PEOPLE)
            tile.addView(
                text(
                    name.take(120) + if (participant == active.localParticipant) " (${t(NativeMeetingText.Key.YOU)})" else "",
                    15,
                    true
                )
            )
            // Picks the first unmuted video track.
            val video = participant.videoTrackPublications.firstOrNull { !it.first.muted && it.second is VideoTrack }
                ?.second as? VideoTrack
            // Video is capped at four renderers; other participants get a text line instead.
            if (video != null && renders.size < 4) {
                // The flags record each renderer step as it is entered and returns, so release
                // knows which steps actually happened.
                val owner = RendererOwner(video); renders += owner; owner.constructorEntered = true
                val renderer = SurfaceViewRenderer(this)
                owner.view = renderer; owner.constructorReturned = true
                owner.initEntered = true
                active.initVideoRenderer(renderer)
                owner.initReturned = true; owner.addEntered = true; video.addRenderer(renderer)
                owner.addReturned = true
                tile.addView(
                    renderer,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        dp(if (resources.configuration.screenWidthDp < 600) 200 else 280)
                    )
                )
            } else tile.addView(
                text(
                    if (participant.isMicrophoneEnabled) "●" else t(NativeMeetingText.Key.VIEW_ONLY),
                    13
                )
            )
            tiles.addView(tile)
        }
    }

    /**
     * Removes a renderer only if adding it was entered and removal has not been; releases each
     * renderer once. Each step is its own attempt.
     */
    private fun releaseRenderers(original: List<RendererOwner>, cleanup: NativeMeetingCleanup63) {
        original.forEach { owner ->
            cleanup.attempt {
                owner.view?.let { renderer ->
                    if (owner.addEntered && !owner.removeEntered) {
                        owner.removeEntered = true
                        owner.track.removeRenderer(renderer)
                        owner.removeReturned = true
                    }
                }
            }
            cleanup.attempt {
                owner.view?.let { renderer ->
                    if (!owner.releaseEntered) {
                        owner.releaseEntered = true
                        renderer.release()
                        owner.releaseReturned = true
                    }
                }
            }
        }
    }

    private fun clearRenderers() {
        val original = renders.toList()
        // Two attempts per renderer, matching the argument.
        val cleanup = NativeMeetingCleanup63(original.size * 2)
        // The list is held until release finishes, then dropped if still the held one.
        if (original.isNotEmpty()) heldRenderers = original
        renders.clear()
        releaseRenderers(original, cleanup)
        cleanup.finish()
        if (heldRenderers === original) heldRenderers = null
    }

    private fun chatForm() {
        val scope = captureMeetingScope() ?: return
        // The cast assumes the scope wraps a LiveKit Room.
        val active = scope.room() as Room
        val content = dialogContent()
        val messageScroll = ScrollView(this)
        (transcript.parent as? ViewGroup)?.removeView(transcript)
        // The shared transcript view is moved into this dialog, after being detached from any
        // earlier one.
        messageScroll.addView(transcript)
        content.addView(messageScroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(200)))
        val input = field(NativeMeetingText.Key.CHAT_HINT, 2000)
        content.addView(input)
        val dialog = AlertDialog.Builder(this).setTitle(t(NativeMeetingText.Key.CHAT)).setView(content)
            .setNegativeButton(t(NativeMeetingText.Key.CLOSE), null)
            .setPositiveButton(t(NativeMeetingText.Key.SEND), null).create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (!currentMeetingDialog(dialog, scope)) return@setOnClickListener
                val message = input.text.toString().trim()
                // Blank messages are ignored.
                if (message.isEmpty()) return@setOnClickListener
                val frame =
                    try {
                        // Messages that chatFrame rejects show CHAT_LIMIT.
                        NativeMeetingPolicy.chatFrame(message)
                    } catch (_: Exception) {
                        input.error = t(NativeMeetingText.Key.CHAT_LIMIT)
                        return@setOnClickListener
                    }
                runMeetingAction(scope) {
                    ChatMessagePublish(active, frame, this, dialog, scope, message, input).run()
                }
            }
        }
        showMeetingDialog(dialog, scope)
    }

    internal fun receiveMessage(data: ByteArray, name: String?) {
        // Data that does not decode to chat text is dropped.
        val value = NativeMeetingPolicy.chatText(data) ?: return
        appendMessage(name ?: t(NativeMeetingText.Key.PEOPLE), value)
    }

    internal fun appendMessage(name: String, value: String) {
        lines.addLast("$name: $value")
        // Keeps the newest 200 lines: the 201st drops the oldest.
        while (lines.size > 200) lines.removeFirst()
        transcript.text = lines.joinToString("\n\n")
    }



    private fun participants() {
        val linkageEpoch = epoch
        val linkageAttendance = attendance
        // Reading participants can fail in native code, so any failure is routed to
        // nativeMediaFailure.
        try {
            val scope = captureMeetingScope() ?: return
            val dialog =
                    AlertDialog.Builder(this)
                .setTitle(t(NativeMeetingText.Key.PEOPLE))
                .setMessage(allParticipants().joinToString("\n") { it.name ?: t(NativeMeetingText.Key.PEOPLE) })
                .setPositiveButton(t(NativeMeetingText.Key.CLOSE), null)
                .create()
            showMeetingDialog(dialog, scope)
        } catch (error: Exception) {
            nativeMediaFailure(error, linkageEpoch, linkageAttendance)
        } catch (error: LinkageError) {
            nativeMediaFailure(error, linkageEpoch, linkageAttendance)
        }
    }


    /**
     * Loads the meeting status first and builds the host dialog from it, so lock state and
     * attendees are fresh.
     */
    private fun manageMeeting() {
        val captured = captureMeetingScope(requireHost = true) ?: return
        val snapshot = attendance ?: return
        val target = captured.code()
        runMeetingAction(captured) {
            val response = request("status", JSONObject().put("code", target), captured)
            if (!currentMeetingScope(captured) || attendance !== snapshot) return@runMeetingAction
            // A status for a different attendance throws a 409 failure.
            if (!snapshot.matches(response)) throw NativeMeetingApi.Failure("meeting_attendance_changed", 409)
            lateinit var dialog: AlertDialog
            // The same dialog for the small files that outlive this block.
            val dialogRef = Ref.ObjectRef<AlertDialog?>()
            val content = dialogContent()
            val lock = CheckBox(this@NativeMeetingsActivity).apply {
                text = t(NativeMeetingText.Key.LOCK)
                isChecked = response.optBoolean("locked")
            }
            content.addView(lock)

            // The lock only counts while its dialog is open, the checkbox is still shown in it
            // and the meeting and attendance are the ones the dialog was built for.
            fun currentLockControl(): Boolean =
                currentLockControl(dialogRef, lock, this@NativeMeetingsActivity, content, captured, snapshot)

            fun retireOriginalLock() {
                meetingDialogs.remove(dialog)
                dialog.dismiss()
            }

            fun retireLockFailure(error: Exception) =
                retireLockFailure(dialogRef, lock, this@NativeMeetingsActivity, content, captured, snapshot, error)

            lock.setOnCheckedChangeListener { _, checked ->
                if (!currentLockControl()) return@setOnCheckedChangeListener
                // runAction reports false when it refuses; a thrown exception retires the lock
                // dialog and is rethrown.
                val accepted = try {
                    runAction {
                        NativeMeetingsActivityAcceptedLockUpdate(
                            lock, this@NativeMeetingsActivity, target, checked, captured, snapshot, dialogRef, content,
                        )()
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Exception) {
                    retireLockFailure(cause)
                    throw cause
                }
                // A refused change is handed to NativeMeetingLockControl with the current dialog,
                // lock and scope checks.
                if (!accepted) {
                    NativeMeetingLockControl.retireRejected(
                        dialog,
                        lock,
                        { dialog.takeIf { it in meetingDialogs && it.isShowing } },
                        { lock.takeIf { it.parent === content && it.isAttachedToWindow && it.isShown } },
                        { currentMeetingScope(captured) && attendance === snapshot },
                    ) { retireOriginalLock() }
                }
            }
            val people = response.optJSONArray("attendees")
            if (people != null) for (index in 0 until people.length()) {
                val person = people.getJSONObject(index)
                // The host's own account is skipped.
                if (person.optString("accountId") == response.optString("selfAccountId")) continue
                content.addView(row().apply {
                    addView(text(person.optString("name") + if (NativeMeetingGuestPolicy.guest(person)) " · ${NativeMeetingGuestPolicy.guestLabel(language)}" else "", 15), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    // Waiting attendees get Admit, the rest Remove.
                    val allow = person.optString("state") == "WAITING"
                    button(
                        this,
                        if (allow) NativeMeetingText.Key.ADMIT else NativeMeetingText.Key.REMOVE,
                        ManageMeetingConfirm(this@NativeMeetingsActivity, dialogRef, captured, allow, target, person),
                    )
                })
            }
            dialog = AlertDialog.Builder(this)
                .setTitle(t(NativeMeetingText.Key.MANAGE))
                .setView(content)
                .setNegativeButton(t(NativeMeetingText.Key.CLOSE), null)
                .setPositiveButton(t(NativeMeetingText.Key.END), null)
                .create()
            // Set after create so the lambdas built above see the dialog.
            dialogRef.element = dialog
            // Ending first closes this dialog, then asks for confirmation.
            dialog.setOnShowListener { dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                if (!currentMeetingDialog(dialog, captured)) return@setOnClickListener
                dialog.dismiss()
                confirmMeetingAction(
                    captured, NativeMeetingText.Key.END_CONFIRM, NativeMeetingText.Key.END,
                    MeetingEndAction(this@NativeMeetingsActivity, captured, target),
                )
            }}
            showMeetingDialog(dialog, captured)
        }
    }

    private fun copyLink() {
        if (code.isEmpty()) return
        // Non-hosts get DENIED before any scope is captured.
        if (!host) return showStatus(NativeMeetingText.Key.DENIED)
        val captured = captureMeetingScope(requireHost = true) ?: return
        val target = captured.code()
        runMeetingAction(captured) {
            val link = NativeMeetingGuestPolicy.invitationUrl(target, request("guest-invite", JSONObject().put("code", target), captured))
            if (!currentMeetingScope(captured)) return@runMeetingAction
            (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(t(NativeMeetingText.Key.LINK), link))
            showStatus(NativeMeetingText.Key.COPIED)
        }
    }


    private fun licenses() {
        // License files are listed sorted; a missing folder opens nothing.
        val names = assets.list("meeting-licenses")?.sorted()?.toTypedArray() ?: return
        AlertDialog.Builder(this)
            .setTitle(t(NativeMeetingText.Key.LICENSES))
            .setItems(names) { _, index ->
                val notice = assets.open("meeting-licenses/${names[index]}").bufferedReader().use { it.readText() }
                val body = ScrollView(this).apply {
                    addView(
                        text(notice, 13).apply {
                            setPadding(dp(18), dp(12), dp(18), dp(12))
                            setTextIsSelectable(true)
                        }
                    )
                }
                AlertDialog.Builder(this).setTitle(names[index]).setView(body)
                    .setPositiveButton(t(NativeMeetingText.Key.CLOSE), null).show()
            }
            .show()
    }

    /**
     * Returns whether the leave was verified; the first failure is recorded, and cancellation is
     * rethrown.
     */
    internal suspend fun releaseAttendance(original: NativeMeetingPolicy.Attendance): Boolean = try {
        val response = request("leave", original.leaveBody())
        original.left(response)
    } catch (failure: CancellationException) {
        if (nativeMediaDepartureFailure == null) nativeMediaDepartureFailure = failure
        throw failure
    } catch (failure: Exception) {
        if (nativeMediaDepartureFailure == null) nativeMediaDepartureFailure = failure
        false
    }

    private fun launchOriginalDeparture(original: NativeMeetingPolicy.Attendance, refresh: Boolean) {
        // The departure token is captured before the coroutine starts, so the later Home update
        // can check that it still belongs to this session.
        val departure = actionGate.departure(accountToken)
        scope.launch {
            try {
                val verified = releaseAttendance(original)
                nativeMediaDepartureVerified = verified
                // Only touch the home screen if it still belongs to the session that started this departure.
                if (
                    nativeMediaFirstFailure == null &&
                    actionGate.permitsHomeRefresh(
                        departure,
                        room,
                        code,
                        accountToken,
                        foreground,
                        validAccount(),
                        !isFinishing && !isDestroyed,
                    )
                ) {
                    showStatus(if (verified) NativeMeetingText.Key.LEFT else NativeMeetingText.Key.FAILED)
                    // The list is refreshed only after a verified leave, when requested.
                    if (verified && refresh) refreshMeetings()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                if (nativeMediaDepartureFailure == null) nativeMediaDepartureFailure = failure
                if (failure !is Exception && failure !is LinkageError) throw failure
            }
        }
    }

    /**
     * Works out before clearing code whether this attendance still needs its leave request;
     * leaveSent makes that happen once.
     */
    internal fun leaveMeeting(refresh: Boolean = true) {
        val priorCode = code
        val prior = attendance
        val releaseOriginal = prior != null && prior.code() == priorCode && !leaveSent
        if (releaseOriginal) leaveSent = true
        code = ""
        // Six attempts follow, matching the argument.
        val closing = NativeMeetingCleanup63(6)
        closing.attempt { retireHomeDialogs() }
        closing.attempt { retireMeetingDialogs() }
        closing.attempt { invalidateActions() }
        closing.attempt { api.cancel() }
        closing.attempt { cleanupMedia() }
        closing.attempt { if (releaseOriginal && prior != null) launchOriginalDeparture(prior, refresh) }
        val normal = finishNativeCleanup(closing)
        runCatching {
            showHome()
            updateAvailability()
            // A clean teardown shows DISCONNECTED; otherwise the linkage text or FAILED.
            if (normal && nativeMediaFirstFailure == null) {
                showStatus(NativeMeetingText.Key.DISCONNECTED)
            } else {
                status.text = if (nativeMediaLinkageFailure != null)
                    NativeMeetingAvailability.nativeMediaUnavailable(language, true)
                else t(NativeMeetingText.Key.FAILED)
            }
        }.onFailure { presentation ->
            if (nativeMediaPresentationFailure == null) nativeMediaPresentationFailure = presentation
            recordNativeMediaFault(presentation)
            if (presentation !is Exception && presentation !is LinkageError) throw presentation
        }
    }

    /**
     * Snapshots the media state and resets every field before releasing, so code that runs during
     * release sees no meeting.
     */
    private fun cleanupMedia() {
        val originalRoom = room
        val originalRenders = renders.toList()
        val originalPolling = polling
        val originalEvents = eventJob
        val originalTiles = tileJob
        // Two attempts per renderer plus six, matching the calls below.
        val cleanup = NativeMeetingCleanup63(originalRenders.size * 2 + 6)
        // Hold on to the native objects until their release has been confirmed.
        if (originalRoom != null) heldRoom = originalRoom
        if (originalRenders.isNotEmpty()) heldRenderers = originalRenders
        room = null
        renders.clear()
        polling = null
        eventJob = null
        tileJob = null
        attendance = null
        waiting = false
        host = false
        pendingPermission = null
        lines.clear()
        actionGate.clear()
        cleanup.attempt { if (::transcript.isInitialized) transcript.text = "" }
        cleanup.attempt { if (::tiles.isInitialized) tiles.removeAllViews() }
        cleanup.attempt { originalPolling?.cancel() }
        cleanup.attempt { originalEvents?.cancel() }
        cleanup.attempt { originalTiles?.cancel() }
        releaseRenderers(originalRenders, cleanup)
        cleanup.attempt {
            originalRoom?.release()
            if (heldRoom === originalRoom) heldRoom = null
        }
        if (finishNativeCleanup(cleanup)) {
            // The held renderers are dropped only when no renderer constructor was left
            // unfinished.
            val allDone = originalRenders.none { it.constructorEntered && !it.constructorReturned }
            if (allDone && heldRenderers === originalRenders) heldRenderers = null
        }
    }

    private fun showStage() {
        home.visibility = View.GONE
        stage.visibility = View.VISIBLE
        updateMediaControls()
    }

    private fun showHome() {
        home.visibility = View.VISIBLE
        stage.visibility = View.GONE
        title.text = t(NativeMeetingText.Key.MEETINGS)
        updateMediaControls()
    }

    internal fun showStatus(key: NativeMeetingText.Key) {
        status.text = t(key)
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

    /**
     * Example: 18 at density 2.0 gives 36 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    internal fun t(key: NativeMeetingText.Key) = NativeMeetingText.text(language, key)

    private fun row(): LinearLayout = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }

    private fun dialogContent(): LinearLayout = column().apply { setPadding(dp(20), dp(8), dp(20), dp(8)) }

    private fun text(value: String, size: Int, bold: Boolean = false): TextView = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(getColor(R.color.fronts_text))
        if (bold) { setTypeface(null, Typeface.BOLD) }
    }

    private fun field(key: NativeMeetingText.Key, limit: Int): EditText = EditText(this).apply {
        hint = t(key)
        contentDescription = t(key)
        isSingleLine = true
        filters = arrayOf<InputFilter>(InputFilter.LengthFilter(limit))
        setTextColor(getColor(R.color.fronts_text))
        inputType = InputType.TYPE_CLASS_TEXT
    }

    /**
     * Adds the button to parent and returns it for later state changes.
     */
    private fun button(parent: LinearLayout, key: NativeMeetingText.Key, action: () -> Unit): Button = Button(this).apply {
        text = t(key)
        isAllCaps = false
        minHeight = dp(48)
        setOnClickListener { action() }
        parent.addView(this)
    }

    // Holds a track's renderer and records which renderer lifecycle steps were entered and completed.
    private class RendererOwner(val track: VideoTrack) {
        var view: SurfaceViewRenderer? = null
        /**
         * Each Entered/Returned pair brackets one call, so a pair left unfinished shows the call
         * failed partway.
         */
        var constructorEntered = false
        var constructorReturned = false
        var initEntered = false
        var initReturned = false
        var addEntered = false
        var addReturned = false
        var releaseEntered = false
        var releaseReturned = false
        var removeEntered = false
        var removeReturned = false
    }
}

/**
 * Thrown before commit when the cancel dialog is no longer the current Home dialog; runActionJob
 * swallows it like any other cancellation.
 */
internal class HomeCancelUnavailable : CancellationException("Cancel dialog retired")

/**
 * The schedule form still counts only while its dialog is the one open scheduling dialog
 * (compared by identity) and is current for the captured home scope.
 */
internal fun scheduleFormCurrentForm(
    activity: NativeMeetingsActivity,
    dialog: AlertDialog,
    captured: NativeMeetingActionGate.HomeScope,
): Boolean = activity.schedulingDialog === dialog && activity.currentHomeDialog(dialog, captured)

/**
 * The lock only counts while its dialog is open, the checkbox is still shown in it and the
 * meeting and attendance are the ones the dialog was built for.
 */
internal fun currentLockControl(
    dialog: Ref.ObjectRef<AlertDialog?>,
    lock: CheckBox,
    activity: NativeMeetingsActivity,
    content: LinearLayout,
    captured: Scope,
    expected: Attendance,
): Boolean = NativeMeetingLockControl.current(
    dialog.element,
    lock,
    { dialog.element?.takeIf { it in activity.meetingDialogs && it.isShowing } },
    { lock.takeIf { it.parent === content && it.isAttachedToWindow && it.isShown } },
    { activity.currentMeetingScope(captured) && activity.attendance === expected },
)

/**
 * Retires a current lock dialog after a failed change; removing it from meetingDialogs first makes
 * every later currency check on it fail.
 */
internal fun retireLockFailure(
    dialog: Ref.ObjectRef<AlertDialog?>,
    lock: CheckBox,
    activity: NativeMeetingsActivity,
    content: LinearLayout,
    captured: Scope,
    expected: Attendance,
    error: Exception,
) = NativeMeetingLockControl.retireFailure(
    error,
    dialog.element,
    lock,
    { dialog.element?.takeIf { it in activity.meetingDialogs && it.isShowing } },
    { lock.takeIf { it.parent === content && it.isAttachedToWindow && it.isShown } },
    { activity.currentMeetingScope(captured) && activity.attendance === expected },
) {
    // Removal from meetingDialogs comes first, so currency checks fail before dismiss runs.
    dialog.element?.let {
        activity.meetingDialogs.remove(it)
        it.dismiss()
    }
}
