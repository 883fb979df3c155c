package com.dratara.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.livekit.android.room.Room
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex

class NativeMeetingsActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child from cancelling the others, and Main.immediate runs at
     * once when already on the main thread instead of posting.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val apiMutex = Mutex()
    internal val api = NativeMeetingApi("https://203.0.113.1")
    private var accountToken: String? = null
    internal var language = "en"
    internal val actionGate = NativeMeetingActionGate()
    internal var actionJob: Job? = null
    internal var refreshAfterAction = false
    private var eventJob: Job? = null
    internal var code = ""
    /**
     * A no-op until onCreate registers back handling, so calling it earlier does nothing.
     */
    private var releaseBack = Runnable { }
    private var pendingPermission: NativeMeetingActionGate.Permission? = null
    private var room: Room? = null
    private val renders = mutableListOf<RendererOwner>()
    private val lines = ArrayDeque<String>()
    internal var foreground = false
    private var host = false
    private var leaveSent = false
    private var polling: Job? = null
    private var tileJob: Job? = null
    private var heldRoom: Room? = null
    private var heldRenderers: List<RendererOwner>? = null
    internal var attendance: NativeMeetingPolicy.Attendance? = null
    private var waiting = false

    // Media stays unavailable until availability is confirmed.
    private var availability = NativeMeetingAvailability.UNAVAILABLE
    /**
     * Evaluated once when the activity is constructed, not on each availability update.
     */
    private val nativeMediaAbiEligible = NativeMeetingAvailability.nativeMediaAbiSupported()
    private val homeMediaButtons = mutableListOf<Button>()
    private val meetingDialogs = mutableSetOf<AlertDialog>()
    private val homeDialogs = mutableSetOf<AlertDialog>()
    private var nativeMediaLinkageFailure: LinkageError? = null
    private var nativeMediaPresentationFailure: Throwable? = null
    private var nativeMediaCleanupFailure: Throwable? = null
    private var nativeMediaLateFailure: Throwable? = null
    private var nativeMediaLateLinkageFailure: LinkageError? = null
    private var nativeMediaFirstFailure: Throwable? = null
    private var nativeMediaDepartureFailure: Throwable? = null
    private var nativeMediaDepartureVerified: Boolean? = null
    private var schedulingDialog: AlertDialog? = null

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
     * Epoch and busy state are read from actionGate, so the activity keeps no copy that could
     * drift.
     */
    internal val epoch: Long
        get() = actionGate.epoch()

    internal val busy: Boolean
        get() = actionGate.busy()

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context makes resources resolve in the chosen language before onCreate
        // reads any.
        super.attachBaseContext(LanguageManager.wrap(base))
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        language = LanguageManager.currentTag(this)
        val account = ControllerAccountStore.load(this)
        // Stays null without a stored account, which leads to the sign-in status at the end of
        // onCreate.
        accountToken = account?.token

        val root = column()
        root.setPadding(dp(18), dp(12), dp(18), dp(12))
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
        // Starts with the unavailable text and is updated by updateAvailability below.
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
                // Availability is checked at click time, because it changes after layout, for
                // example to UNAVAILABLE in onStop.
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
        // Width -1 is MATCH_PARENT; zero height with weight 1 lets the list take the space left
        // after the other rows.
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

        transcript = text("", 14).apply { setTextIsSelectable(true) }
        status = text("", 14).apply { setPadding(0, dp(10), 0, 0) }
        root.addView(status)
        setContentView(root)
        updateAvailability()
        // Registered after setContentView, so navigateBack runs against a fully built layout.
        releaseBack = PlatformBackNavigation.register(this) { navigateBack() }
        if (accountToken == null) {
            showStatus(NativeMeetingText.Key.SIGN_IN)
        }
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        // The list refreshes only on the home screen; while a meeting code is set, returning to
        // the foreground leaves the room view alone.
        if (code.isEmpty()) {
            refreshMeetings()
        }
    }

    override fun onStop() {
        foreground = false
        // Each step runs inside attempt, so a throwing step does not skip the later ones,
        // super.onStop included.
        val closing = NativeMeetingCleanup63(6)
        // Captured once, so the leave and cancel steps decide on the same state even if an earlier
        // step changes code.
        val meetingActive = code.isNotEmpty()
        closing.attempt { retireHomeDialogs() }
        closing.attempt { retireMeetingDialogs() }
        // With no meeting, pending actions are invalidated so none finishes against a hidden
        // screen.
        closing.attempt { if (meetingActive) leaveMeeting(false) else invalidateActions() }
        // API requests are cancelled only when no meeting was active at stop.
        closing.attempt { if (!meetingActive) api.cancel() }
        closing.attempt {
            // A hidden activity offers no media actions.
            refreshAfterAction = false
            availability = NativeMeetingAvailability.UNAVAILABLE
            updateAvailability()
        }
        // super.onStop is also wrapped, so its failure still lets the native cleanup below run.
        closing.attempt { super.onStop() }
        finishNativeCleanup(closing)
    }
}
