package com.dratara.app

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import io.livekit.android.room.Room
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class NativeMeetingsActivity : Activity() {
    private var accountToken: String? = null
    internal var attendance: NativeMeetingPolicy.Attendance? = null
    private var eventJob: Job? = null
    internal var foreground = false
    private var heldRenderers: List<RendererOwner>? = null
    private var heldRoom: Room? = null
    private lateinit var home: LinearLayout
    private var host = false
    private var leaveSent = false
    private var nativeMediaDepartureFailure: Throwable? = null
    private var nativeMediaDepartureVerified: Boolean? = null
    private var nativeMediaFirstFailure: Throwable? = null
    private var nativeMediaLinkageFailure: LinkageError? = null
    private var nativeMediaPresentationFailure: Throwable? = null
    private var pendingPermission: NativeMeetingActionGate.Permission? = null
    private var polling: Job? = null
    private var room: Room? = null
    private lateinit var stage: LinearLayout
    internal lateinit var status: TextView
    private var tileJob: Job? = null
    private lateinit var tiles: LinearLayout
    private lateinit var title: TextView
    private lateinit var transcript: TextView
    private var waiting = false
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val api = NativeMeetingApi("https://203.0.113.10")
    internal var language = "en"
    internal val actionGate = NativeMeetingActionGate()
    internal var code = ""
    private val renders: MutableList<RendererOwner> = ArrayList()
    private val lines = ArrayDeque<String>()

    private fun licenses() {
        // A null listing means no dialog is shown.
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

    internal suspend fun releaseAttendance(original: NativeMeetingPolicy.Attendance): Boolean = try {
        val response = request("leave", original.leaveBody())
        original.left(response)
    } catch (failure: CancellationException) {
        // The first failure is kept even on cancellation, and the cancellation is still rethrown.
        if (nativeMediaDepartureFailure == null) nativeMediaDepartureFailure = failure
        throw failure
    } catch (failure: Exception) {
        // Any other failure reports the departure as unverified instead of throwing.
        if (nativeMediaDepartureFailure == null) nativeMediaDepartureFailure = failure
        false
    }

    private fun launchOriginalDeparture(original: NativeMeetingPolicy.Attendance, refresh: Boolean) {
        // The departure token is taken before launching, so the later home-refresh check can tell
        // if a new session began meanwhile.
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
                    if (verified && refresh) refreshMeetings()
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Throwable) {
                if (nativeMediaDepartureFailure == null) nativeMediaDepartureFailure = failure
                // Errors other than Exception and LinkageError are rethrown. Those two are only
                // recorded, and only the first failure is kept.
                if (failure !is Exception && failure !is LinkageError) throw failure
            }
        }
    }

    private fun leaveMeeting(refresh: Boolean = true) {
        // Code and attendance are captured before they are cleared, because the departure still
        // needs the original values.
        val priorCode = code
        val prior = attendance
        // Leave is sent only for the attendance that matches the current code, and at most once
        // per attendance even if this runs again.
        val releaseOriginal = prior != null && prior.code() == priorCode && !leaveSent
        // Set before the request is launched, so a second call made while it is in flight does not
        // send leave twice.
        if (releaseOriginal) leaveSent = true
        code = ""
        // Sized for the six attempts below.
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
            if (normal && nativeMediaFirstFailure == null) {
                showStatus(NativeMeetingText.Key.DISCONNECTED)
            } else {
                // A recorded LinkageError shows the native-media-unavailable text instead of the
                // generic failure.
                status.text = if (nativeMediaLinkageFailure != null)
                    NativeMeetingAvailability.nativeMediaUnavailable(language, true)
                else t(NativeMeetingText.Key.FAILED)
            }
        }.onFailure { presentation ->
            if (nativeMediaPresentationFailure == null) nativeMediaPresentationFailure = presentation
            recordNativeMediaFault(presentation)
            // Presentation failures are recorded. Only errors other than Exception and
            // LinkageError escape.
            if (presentation !is Exception && presentation !is LinkageError) throw presentation
        }
    }

    private fun cleanupMedia() {
        val originalRoom = room
        // Copied so that clearing renders below leaves this snapshot intact.
        val originalRenders = renders.toList()
        val originalPolling = polling
        val originalEvents = eventJob
        val originalTiles = tileJob
        // Six fixed attempts plus room for two per renderer. For example, 3 renderers give 12.
        val cleanup = NativeMeetingCleanup63(originalRenders.size * 2 + 6)
        // Hold on to the native objects until their release has been confirmed.
        if (originalRoom != null) heldRoom = originalRoom
        if (originalRenders.isNotEmpty()) heldRenderers = originalRenders
        // Fields are reset before any release is tried, so the activity reads as empty even if a
        // release throws.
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
        // Cleanup can run before the views exist.
        cleanup.attempt { if (::transcript.isInitialized) transcript.text = "" }
        cleanup.attempt { if (::tiles.isInitialized) tiles.removeAllViews() }
        cleanup.attempt { originalPolling?.cancel() }
        cleanup.attempt { originalEvents?.cancel() }
        cleanup.attempt { originalTiles?.cancel() }
        releaseRenderers(originalRenders, cleanup)
        cleanup.attempt {
            originalRoom?.release()
            // Cleared only if heldRoom still refers to this room.
            if (heldRoom === originalRoom) heldRoom = null
        }
        if (finishNativeCleanup(cleanup)) {
            // A renderer whose constructor was entered but has not returned stays held.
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
     * Truncates toward zero. For example, 18 at density 2.0 gives 36 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    internal fun t(key: NativeMeetingText.Key) = NativeMeetingText.text(language, key)
}
