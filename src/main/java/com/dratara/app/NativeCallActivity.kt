/*
 * Runs a one-to-one calling screen that lists live calls, rings for incoming ones, places an
 * outgoing call described by the launching intent, and drives a NativeCallEngine for audio or
 * video once a call is accepted. Every server request goes through request, which serializes
 * requests with a mutex, checks the signed-in account and adds the company id, then runs
 * requestOnce on the IO dispatcher. Launched work captures epoch and checks valid before using a
 * reply; onStop increments epoch, so replies to work started before the screen left the foreground
 * are dropped. A call goes from select or refreshCalls to renderCall, then to startMedia once
 * ACCEPTED, and ends through endCall, which tears media down with stopMedia and tells the server
 * at most once through sendEndOnce.
 */
package com.dratara.app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Bundle
import android.os.SystemClock
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject

class NativeCallActivity : Activity() {
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings. With
     * Main.immediate, launched blocks run on the main thread and switch to IO only inside request.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Held for the whole of each request, so requests from this activity run one after another
     * rather than overlapping.
     */
    private val lock = Mutex()
    internal val api = NativeCallApi(BuildConfig.PORTAL_BASE_URL)
    private lateinit var home: LinearLayout
    private lateinit var list: LinearLayout
    private lateinit var stage: LinearLayout
    lateinit var video: FrameLayout
    private lateinit var contact: TextView
    lateinit var status: TextView
    private lateinit var answer: Button
    private lateinit var decline: Button
    private lateinit var end: Button
    lateinit var microphone: Button
    lateinit var camera: Button
    private var engine: NativeCallEngine? = null
    private var renderer: SurfaceViewRenderer? = null
    private var polling: Job? = null
    var deadline: Job? = null
    var recovery: Job? = null
    private var ringtone: Ringtone? = null
    /**
     * Captured in onCreate. currentAccount compares it with the stored account on every check, so
     * signing out or switching accounts makes every later valid() false.
     */
    var token: String? = null
    private var language = "en"
    /**
     * Generation counter incremented only in onStop; coroutines record it at launch and compare it
     * through valid() before touching state.
     */
    var epoch = 0L
    private var company = ""
    private var self = ""
    private var outgoing = ""
    private var startNonce = ""
    private var requestedMedia = "audio"
    /**
     * elapsedRealtime of the last heartbeat reply. startMedia resets it to 0, so on any device up
     * longer than 20 s the first heartbeat is due at once.
     */
    private var lastHeartbeat = 0L
    /**
     * Signal cursor sent as "after": a decimal string that receiveSignals only moves forward,
     * reset to "0" by select for each call.
     */
    private var after = "0"
    /**
     * Call id the ringtone is playing for, empty when silent; ring compares against it so the same
     * tone is not restarted.
     */
    private var ringingId = ""
    /**
     * "microphone" or "camera" while its permission request is pending; while set, toggleMedia
     * ignores taps and renderCall disables both media buttons.
     */
    private var permission: String? = null
    /**
     * True while mutate's accept or decline request runs; it disables answer and decline and makes
     * Refresh do nothing.
     */
    private var busy = false
    internal var call: NativeCallPolicy.Call? = null
    var connected = false
    var negotiated = false
    var microphoneOn = false
    var cameraOn = false
    /**
     * Unregister action from PlatformBackNavigation.register, run in onDestroy.
     */
    private var releaseBack: Runnable = Runnable {}
    /**
     * Account id to display label, rebuilt from the contacts reply in each onStart.
     */
    private val names = mutableMapOf<String, String>()
    private var iceUrls: List<String> = emptyList()
    var foreground = false
    /**
     * Makes the start request go out once per activity instance, although onStart runs again after
     * every return to the foreground.
     */
    private var startSent = false
    /**
     * Per-call signal budget, reset by select: sentSignals counts sends begun, pendingSignals
     * those still running.
     */
    private var sentSignals = 0
    private var pendingSignals = 0
    /**
     * Set once the server has been told the call ended or already reports it ended; it blocks
     * further signals and a second end.
     */
    private var endSent = false

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LanguageManager.wrap(base))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        language = LanguageManager.currentTag(this)
        token = ControllerAccountStore.load(this)?.token
        try {
            // Any exception while reading these extras, including the media check below, lands in
            // the catch. There company is cleared, so onStart shows INVALID and no call is placed.
            company = NativeCallPolicy.id(intent.getStringExtra("companyId"))
            intent.getStringExtra("accountId")?.let {
                outgoing = NativeCallPolicy.id(it)
                startNonce = NativeCallPolicy.id(intent.getStringExtra("clientCallId"))
                requestedMedia = intent.getStringExtra("media") ?: "audio"
                check(requestedMedia == "audio" || requestedMedia == "video")
            }
        } catch (error: Exception) {
            company = ""
        }
        val shell = column().apply { setPadding(18.dp, 12.dp, 18.dp, 12.dp); setBackgroundColor(getColor(R.color.fronts_background)) }
        row().apply {
            addView(text(t(NativeCallText.Key.CALLS), 24, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            button(NativeCallText.Key.CLOSE) { finish() }
            shell.addView(this)
        }
        shell.addView(text(ControllerAccountStore.load(this)?.email ?: t(NativeCallText.Key.SIGN_IN), 13))
        home = column().apply {
            addView(text(t(NativeCallText.Key.INTRO), 15).apply { setPadding(0, 12.dp, 0, 12.dp) })
            // Ignored while an accept or decline is pending. The captured generation keeps a
            // failure that arrives after onStop or an account change off the screen.
            button(NativeCallText.Key.REFRESH) { if (!busy) { val generation = epoch; scope.launch { try { refreshOnCreate() } catch (error: Exception) { if (error !is CancellationException && valid(generation)) fail(error) } } } }
            list = column()
            addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        }
        shell.addView(home, LinearLayout.LayoutParams(-1, 0, 1f))
        stage = column().apply {
            visibility = android.view.View.GONE
            contact = text("", 24, true).apply { setPadding(0, 18.dp, 0, 12.dp) }
            addView(contact)
            addView(text(t(NativeCallText.Key.MEDIA_OFF), 15))
            video = FrameLayout(context)
            addView(video, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(row().apply {
                answer = button(NativeCallText.Key.ANSWER) { mutate("accept") }
                decline = button(NativeCallText.Key.DECLINE) { mutate("decline") }
                end = button(NativeCallText.Key.END) { endCall(NativeCallText.Key.ENDED) }
            })
            addView(row().apply {
                microphone = button(NativeCallText.Key.MIC_ON) { toggleMedia("microphone") }
                camera = button(NativeCallText.Key.CAMERA_ON) { toggleMedia("camera") }
            })
        }
        shell.addView(stage, LinearLayout.LayoutParams(-1, 0, 1f))
        shell.addView(text(t(NativeCallText.Key.FOREGROUND), 13).apply { setPadding(0, 12.dp, 0, 0) })
        status = text("", 15).apply { setPadding(0, 10.dp, 0, 0) }
        shell.addView(status)
        setContentView(shell)
        releaseBack = PlatformBackNavigation.register(this) { finish() }
    }

    override fun onStart() {
        super.onStart()
        foreground = true
        // The token captured in onCreate must still match the stored account before anything is
        // fetched.
        if (!currentAccount()) { status.text = t(NativeCallText.Key.SIGN_IN); return }
        if (company.isEmpty()) { status.text = t(NativeCallText.Key.INVALID); return }
        val generation = epoch
        scope.launch {
            try {
                val contacts = request("contacts", false, JSONObject())
                if (!valid(generation)) return@launch
                self = NativeCallPolicy.id(contacts.getString("selfAccountId"))
                iceUrls = NativeCallPolicy.iceUrls(contacts)
                val rows = contacts.getJSONArray("contacts")
                // More than 1000 contacts throws; the catch below turns this into a failure
                // message instead of a partial list.
                check(rows.length() <= 1000)
                names.clear()
                for (index in 0 until rows.length()) rows.getJSONObject(index).let {
                    // A blank displayName falls back to email, and every label is cut to 160
                    // characters.
                    names[NativeCallPolicy.id(it.getString("accountId"))] =
                        it.optString("displayName").ifBlank { it.optString("email") }.take(160)
                }
                if (outgoing.isNotEmpty() && !startSent) {
                    // The target must be a known contact other than this account; otherwise check
                    // throws and nothing is started.
                    check(names.containsKey(outgoing) && outgoing != self)
                    // Set before the request, so a start that fails or is cancelled is not sent
                    // again by a later onStart.
                    startSent = true
                    val response = request("calls", true, JSONObject()
                        .put("action", "start")
                        .put("accountId", outgoing)
                        .put("clientCallId", startNonce)
                        .put("media", requestedMedia))
                    if (!valid(generation)) return@launch
                    select(NativeCallPolicy.call(response.getJSONObject("call"), self))
                }
                // Cancels any earlier watcher so that a single watchCall job runs, bound to this
                // generation.
                polling?.cancel()
                polling = scope.launch { watchCall(generation) }
            } catch (error: Exception) {
                if (error !is CancellationException && valid(generation)) fail(error)
            }
        }
    }

    override fun onStop() {
        // epoch++ comes first, so every running coroutine's valid() turns false. sendEndOnce must
        // run before call is cleared because it reads call; leaving the screen ends a live call on
        // the server.
        foreground = false; epoch++; polling?.cancel(); polling = null; api.cancel(); stopMedia(); sendEndOnce()
        call = null; outgoing = ""; super.onStop()
    }

    /**
     * sendEndOnce does its network work in its own IO scope, so cancelling scope here does not
     * stop an end already sent from onStop.
     */
    override fun onDestroy() { releaseBack.run(); scope.cancel(); api.cancel(); token = null; super.onDestroy() }
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { finish() }
    fun currentAccount() = token != null && ControllerAccountStore.load(this)?.token == token
    fun valid(generation: Long) = foreground && generation == epoch && currentAccount()

    /**
     * Adds companyId to the caller's own JSONObject. The account, foreground and signal checks run
     * inside the lock, so a change that happens while waiting for the lock is still caught.
     */
    private suspend fun request(kind: String, write: Boolean, body: JSONObject): JSONObject = lock.withLock {
        check(currentAccount() && foreground)
        if (kind == "signals") {
            val current = call
            // A signal may only go out for the call currently shown, while it is ACCEPTED and
            // before its end was sent.
            check(current?.id() == body.optString("callId") && current?.state() == "ACCEPTED" && !endSent)
        }
        body.put("companyId", company)
        withContext(Dispatchers.IO) { requestOnce(kind, write, body) }
    }

    /**
     * Reconciles the server's call list with the screen. With a live call open, it follows only
     * that call; otherwise it rebuilds the list of live calls.
     */
    suspend fun refreshCalls() {
        val generation = epoch
        val response = request("calls", false, JSONObject())
        if (!valid(generation)) return
        val array = response.getJSONArray("calls")
        check(array.length() <= 100)
        val values = MutableList(array.length()) { NativeCallPolicy.call(array.getJSONObject(it), self) }
        val current = call
        if (current != null && current.live()) {
            val latest = values.firstOrNull { it.id() == current.id() }
            // A call that is missing or no longer live has already been ended by the server, so
            // notifyServer=false only marks endSent. A missing call or any state other than
            // DECLINED or MISSED shows ENDED.
            if (latest == null || !latest.live()) {
                val state = latest?.state()
                endCall(
                    when (state) {
                        "DECLINED" -> NativeCallText.Key.DECLINED
                        "MISSED" -> NativeCallText.Key.MISSED
                        else -> NativeCallText.Key.ENDED
                    },
                    notifyServer = false
                )
                return
            }
            call = latest
            renderCall()
            // startMedia returns at once when an engine exists, so repeated refreshes of an
            // accepted call do not create a second engine.
            if (latest.state() == "ACCEPTED") startMedia(latest)
        } else {
            list.removeAllViews()
            home.visibility = android.view.View.VISIBLE
            stage.visibility = android.view.View.GONE
            val live = values.filter { it.live() }
            if (live.isEmpty()) list.addView(text(t(NativeCallText.Key.EMPTY), 16))
            live.forEach { row ->
                val label = names[row.other(self)] ?: t(NativeCallText.Key.CONTACT)
                val state = if (NativeCallPolicy.mayAccept(row, self)) NativeCallText.Key.INCOMING else NativeCallText.Key.OUTGOING
                Button(this).apply { text = "$label · ${t(state)}"; isAllCaps = false; minHeight = 64.dp
                    // Tapping a row opens that call with fresh per-call state, and starts media
                    // straight away if it is already accepted.
                    setOnClickListener { select(row); if (row.state() == "ACCEPTED") startMedia(row) }
                    list.addView(this)
                }
            }
            // Rings for the first call this account may accept; an empty id stops any ringtone.
            ring(live.firstOrNull { NativeCallPolicy.mayAccept(it, self) }?.id().orEmpty())
        }
    }

    private fun select(value: NativeCallPolicy.Call) {
        // Resets every per-call counter and flag, so the cursor, signal budget and end state never
        // carry over from the previous call.
        call = value; after = "0"; sentSignals = 0; pendingSignals = 0; endSent = false; connected = false; negotiated = false; renderCall()
    }

    fun renderCall() {
        val value = call ?: return
        home.visibility = android.view.View.GONE
        stage.visibility = android.view.View.VISIBLE
        contact.text = names[value.other(self)] ?: t(NativeCallText.Key.CONTACT)
        val mayAccept = NativeCallPolicy.mayAccept(value, self)
        answer.visibility = if (mayAccept) android.view.View.VISIBLE else android.view.View.GONE
        decline.visibility = if (mayAccept) android.view.View.VISIBLE else android.view.View.GONE
        end.visibility = if (value.live()) android.view.View.VISIBLE else android.view.View.GONE
        microphone.visibility = if (value.state() == "ACCEPTED") android.view.View.VISIBLE else android.view.View.GONE
        camera.visibility = if (value.state() == "ACCEPTED" && value.media() == "video") android.view.View.VISIBLE else android.view.View.GONE
        // The media buttons stay disabled until an engine exists and while a permission request is
        // pending.
        answer.isEnabled = !busy; decline.isEnabled = !busy; microphone.isEnabled = engine != null && permission == null; camera.isEnabled = engine != null && permission == null
        // For example, RINGING with mayAccept shows INCOMING, and ACCEPTED while not yet connected
        // shows CONNECTING.
        status.text = t(if (value.state() == "RINGING") if (mayAccept) NativeCallText.Key.INCOMING else NativeCallText.Key.OUTGOING else if (connected) NativeCallText.Key.CONNECTED else NativeCallText.Key.CONNECTING)
        ring(if (mayAccept) value.id() else "")
    }

    private fun ring(callId: String) {
        if (callId == ringingId) return
        // The previous tone is always stopped, even when the new id is empty.
        ringtone?.stop(); ringtone = null; ringingId = callId
        // Plays only in the foreground. getRingtone may return null, and any error from the
        // ringtone is swallowed so it cannot break rendering.
        if (callId.isNotEmpty() && foreground) runCatching {
            ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)).also { it?.play() }
        }
    }

    private fun mutate(action: String) {
        val value = call ?: return
        // Accept and decline need a call that mayAccept allows for this account, and only one such
        // request runs at a time.
        if (busy || !NativeCallPolicy.mayAccept(value, self)) return
        busy = true; renderCall(); val generation = epoch
        scope.launch { try {
            val response = request("calls", true, JSONObject().put("action", action).put("callId", value.id()))
            if (!valid(generation)) return@launch
            val updated = NativeCallPolicy.call(response.getJSONObject("call"), self); call = updated
            // Any state other than ACCEPTED after the request counts as declined;
            // notifyServer=false because the server produced that state.
            if (updated.state() == "ACCEPTED") startMedia(updated) else endCall(NativeCallText.Key.DECLINED, false)
        } catch (error: Exception) { if (error !is CancellationException && valid(generation)) fail(error) }
        }.invokeOnCompletion { busy = false; if (foreground && call?.live() == true) renderCall() }
    }

    private fun startMedia(value: NativeCallPolicy.Call) {
        // One engine at a time. Media also needs the foreground, the same account, and policy
        // approval at the current wall-clock time.
        if (engine != null || !foreground || !currentAccount() || !NativeCallPolicy.mayStartMedia(value, self, System.currentTimeMillis())) return
        ring(""); lastHeartbeat = 0L
        val rendererView = SurfaceViewRenderer(this)
        video.addView(rendererView, FrameLayout.LayoutParams(-1, -1)); renderer = rendererView
        val generation = epoch
        // Each engine callback is relaunched in scope, carrying the generation captured here to
        // its handler.
        engine = NativeCallEngine(this, value.callerIs(self), value.media() == "video", iceUrls, object : NativeCallEngine.Listener {
            override fun signal(type: String, payload: String) { scope.launch { startMediaSignal(generation, value, type, payload) } }
            override fun connection(state: String) { scope.launch { onMediaState(generation, state) } }
            override fun video(track: VideoTrack?) { scope.launch { startMediaVideo(generation, track) } }
            override fun localMedia(mic: Boolean, cam: Boolean) { scope.launch { applyLocalMedia(generation, mic, cam) } }
            override fun mediaFailure() { scope.launch { showMediaFailure(generation) } }
        }).also { it.initializeRenderer(rendererView) }
        // If there is still no connection 45 s after media starts, the call ends: RELAY when
        // negotiation finished but no connection followed, FAILED otherwise. stopMedia cancels
        // this job.
        deadline = scope.launch { delay(45_000); if (valid(generation) && !connected) endCall(if (negotiated) NativeCallText.Key.RELAY else NativeCallText.Key.FAILED) }
        renderCall()
    }

    suspend fun maintainCall() {
        val value = call ?: return
        val generation = epoch
        // Once policy no longer allows media for this call at the current time, the call is ended
        // and the server notified.
        if (!NativeCallPolicy.mayStartMedia(value, self, System.currentTimeMillis())) { endCall(NativeCallText.Key.ENDED); return }
        // Heartbeats go out at least 20 s apart in elapsed realtime. For example, with the last at
        // 100000 ms, a run at 119999 skips and one at 120000 sends.
        if (SystemClock.elapsedRealtime() - lastHeartbeat >= 20_000) {
            val response = request("calls", true, JSONObject().put("action", "heartbeat").put("callId", value.id()))
            // A reply for a call that was replaced or ended meanwhile is discarded.
            if (!valid(generation) || call?.id() != value.id()) return
            call = NativeCallPolicy.call(response.getJSONObject("call"), self); lastHeartbeat = SystemClock.elapsedRealtime()
        }
    }

    suspend fun receiveSignals() {
        val value = call ?: return
        val generation = epoch
        if (engine == null) return
        val response = request("signals", false, JSONObject().put("callId", value.id()).put("after", after))
        if (!valid(generation) || call?.id() != value.id()) return
        val rows = response.getJSONArray("signals")
        check(rows.length() <= 100)
        for (index in 0 until rows.length()) {
            val signal = rows.getJSONObject(index)
            // received checks each signal before it reaches the engine. If it throws, the rest of
            // the batch is not delivered and after is not advanced.
            NativeCallPolicy.received(value, self, signal)
            engine?.receive(signal.getString("type"), signal.getString("payload"))
        }
        // nextAfter defaults to the current cursor. Moving from "12" to "15" is accepted; "10"
        // fails the check below and the cursor stays at "12".
        val next = NativeCallPolicy.cursor(response.optString("nextAfter", after))
        check(next.toLong() >= after.toLong())
        after = next
    }

    suspend fun sendSignal(callId: String, type: String, payload: String) {
        val value = call ?: return
        if (value.id() != callId || value.state() != "ACCEPTED" || !foreground || endSent) return
        // Per-call limits: a 221st send, or a send while 64 are still pending, ends the call as
        // FAILED instead of queueing.
        if (sentSignals >= 220 || pendingSignals >= 64) { endCall(NativeCallText.Key.FAILED); return }
        sentSignals++; pendingSignals++; val generation = epoch
        try {
            // Built once, so a retry resends the same body, including the same random
            // clientSignalId.
            val body = JSONObject().put("callId", callId).put("clientSignalId", java.util.UUID.randomUUID().toString()).put("type", type).put("payload", payload)
            try {
                request("signals", true, body)
            } catch (cause: Exception) {
                // At most one retry, and never for a Failure whose status retryStatus rejects, for
                // cancellation, or once the generation is stale.
                if ((cause is NativeCallApi.Failure && !NativeCallPolicy.retryStatus(cause.status)) || cause is CancellationException || !valid(generation)) throw cause
                val latest = call
                if (latest?.id() != callId || endSent) throw cause
                // The delay gives the call time to end or change, which the checks after it detect
                // before resending.
                delay(750)
                if (valid(generation) && call?.id() == callId && !endSent) request("signals", true, body)
            }
        } catch (cause: Exception) {
            // Failures are reported only while the same call is still current.
            if (cause !is CancellationException && valid(generation) && call?.id() == callId) fail(cause)
        } finally { pendingSignals-- }
    }

    /**
     * Turning a device off needs no permission. Turning it on first requests RECORD_AUDIO or
     * CAMERA if missing, using request code 4102, which onRequestPermissionsResult matches.
     */
    private fun toggleMedia(kind: String) {
        val active = engine ?: return
        val value = call
        if (value?.state() != "ACCEPTED" || !foreground || !currentAccount() || permission != null) return
        val enabled = if (kind == "microphone") microphoneOn else cameraOn
        if (enabled) { if (kind == "microphone") active.microphone(false) else active.camera(false); return }
        val required = if (kind == "microphone") Manifest.permission.RECORD_AUDIO else Manifest.permission.CAMERA
        if (checkSelfPermission(required) != PackageManager.PERMISSION_GRANTED) {
            permission = kind; requestPermissions(arrayOf(required), 4102); renderCall(); return
        }
        if (kind == "microphone") active.microphone(true) else active.camera(true)
    }

    /**
     * The pending kind is cleared first, so toggles work again whichever branch follows. On a
     * grant it reruns toggleMedia, which now passes the permission check; an empty results array,
     * as from a cancelled dialog, counts as denied.
     */
    override fun onRequestPermissionsResult(code: Int, permissions: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, permissions, results)
        if (code != 4102) return
        val kind = permission; permission = null
        if (!foreground || !currentAccount() || engine == null || call?.state() != "ACCEPTED") return
        renderCall()
        if (kind != null && results.firstOrNull() == PackageManager.PERMISSION_GRANTED) { toggleMedia(kind); return }
        status.text = t(NativeCallText.Key.PERMISSION)
    }

    fun fail(cause: Exception) {
        // Server failures map their reason to a message key; any other exception shows FAILED.
        val key = if (cause is NativeCallApi.Failure) NativeCallText.error(cause.reason) else NativeCallText.Key.FAILED
        if (call?.live() == true) endCall(key) else status.text = t(key)
    }
    /**
     * Every step tolerates an already-stopped state, so onStop and endCall may both call it in
     * either order.
     */
    private fun stopMedia() {
        ring(""); deadline?.cancel(); deadline = null; recovery?.cancel(); recovery = null
        engine?.close(); engine = null; renderer = null; video.removeAllViews(); permission = null
        microphoneOn = false; cameraOn = false; connected = false; negotiated = false
    }

    /**
     * Token and company are captured before launching because onDestroy clears token. The job runs
     * in a fresh IO scope not tied to scope, and runCatching discards both its result and any
     * error.
     */
    private fun sendEndOnce() {
        val value = call ?: return
        if (endSent || !value.live() || token == null || !currentAccount()) return
        endSent = true
        val auth = token ?: return
        val companyId = company
        CoroutineScope(Dispatchers.IO).launch { kotlin.runCatching { sendEndOnce(auth, companyId, value) } }
    }

    internal fun endCall(key: NativeCallText.Key, notifyServer: Boolean = true) {
        // Without notifying, endSent is still set, so a later onStop cannot send a second end.
        if (notifyServer) sendEndOnce() else endSent = true
        stopMedia(); call = null; outgoing = ""; home.visibility = android.view.View.VISIBLE; stage.visibility = android.view.View.GONE; status.text = t(key)
    }

    internal fun t(key: NativeCallText.Key) = NativeCallText.text(language, key)
    /**
     * Converts dp to pixels, truncating; at density 2.75, 18.dp is 49 px (49.5 cut down).
     */
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt()
    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    private fun row() = LinearLayout(this).apply { gravity = android.view.Gravity.CENTER_VERTICAL }
    private fun text(value: String, size: Int, strong: Boolean = false) = TextView(this).apply { text = value; textSize = size.toFloat(); setTextColor(if (strong) getColor(R.color.fronts_text) else getColor(R.color.fronts_muted)); if (strong) setTypeface(null, Typeface.BOLD) }
    /**
     * Creates the button, appends it to the receiving layout and returns it, so callers can keep a
     * reference to it.
     */
    private fun LinearLayout.button(key: NativeCallText.Key, action: () -> Unit) = Button(this@NativeCallActivity).apply { text = t(key); isAllCaps = false; minHeight = 48.dp; setOnClickListener { action() }; this@button.addView(this) }
}
