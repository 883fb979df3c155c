/*
 * Runs a contact call from NativeCallActivity against BackendFixture accounts. The test puts a
 * caller and a callee in one company, finds the callee's accountId in the caller's contacts, saves
 * the caller's token, and opens the call screen through NativeCallsLauncher. The callee accepts
 * through the calls API. A Colleague engine then pulls the caller's signals from the backend and
 * posts its own until the screen reports the call as connected. Pressing End must clear the
 * screen's call, make the backend mark the call ENDED, and bring the colleague's connection to
 * "disconnected".
 */
package com.dratara.app

import android.app.Activity
import android.os.Looper
import android.widget.Button
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * A contact call through the call screen against the stand-in backend; the other phone answers
 * through the API and its own call engine, their signals going through the backend.
 */
@RunWith(RobolectricTestRunner::class)
class NativeCallActivityTest {
    /** The colleague's phone: a callee's engine whose signals go through the backend, as the call screen's do. */
    private class Colleague(val token: String, val company: String, val callId: String) : NativeCallEngine.Listener {
        /**
         * Connection states the engine reported, polled at the end of the test.
         */
        val states = LinkedBlockingQueue<String>()
        /**
         * Signal cursor: "0" asks for the call's signals from the start, and each receive()
         * replaces it with nextAfter so no signal is handed over twice.
         */
        private var after = "0"
        /**
         * The false second argument builds the answering side; NativeCallEngineTest passes true
         * for the caller's engine.
         */
        val engine = NativeCallEngine(RuntimeEnvironment.getApplication(), false, false, listOf("stun:127.0.0.1:3478"), this)

        /**
         * Each outgoing signal gets a new random clientSignalId and is posted for this company and
         * call.
         */
        override fun signal(type: String, payload: String) { NativeCallApi(BuildConfig.PORTAL_BASE_URL).request(token, "signals", true,
            JSONObject().put("companyId", company).put("callId", callId).put("clientSignalId", UUID.randomUUID().toString()).put("type", type).put("payload", payload)) }
        override fun connection(state: String) { states += state }
        override fun video(track: VideoTrack?) = Unit
        override fun localMedia(microphone: Boolean, camera: Boolean) = Unit
        override fun mediaFailure() = Unit

        /** Hands the engine the caller's signals that came since the last look. */
        fun receive() {
            // Reads the call's signals after the cursor and passes each type and payload to the
            // engine in the order returned.
            val response = NativeCallApi(BuildConfig.PORTAL_BASE_URL).request(token, "signals", false,
                JSONObject().put("companyId", company).put("callId", callId).put("after", after))
            val signals = response.getJSONArray("signals")
            for (i in 0 until signals.length()) engine.receive(signals.getJSONObject(i).getString("type"), signals.getJSONObject(i).getString("payload"))
            after = response.getString("nextAfter")
        }
    }

    /**
     * Runs the main looper, its clock a little ahead each round, until the condition holds: the
     * call screen polls on delays (Screens.waitFor leaves the clock alone).
     */
    private fun await(what: String, condition: () -> Boolean) {
        // A fifteen-second real-time limit; each round moves the looper 100 ms ahead so the
        // screen's delayed polls run.
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (condition()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /**
     * Lists the calls the given token can see in the company.
     */
    private fun calls(token: String, company: String) = NativeCallApi(BuildConfig.PORTAL_BASE_URL)
        .request(token, "calls", false, JSONObject().put("companyId", company)).getJSONArray("calls")

    @Test
    fun anOutgoingCallIsAcceptedByTheColleagueAndEndsWithEnd() {
        val caller = BackendFixture.account("Caller")
        val callee = BackendFixture.account("Callee")
        val company = BackendFixture.company(caller.token(), "Acme")
        // Both accounts must be in the company before the caller's contacts are read.
        BackendFixture.join(company, caller, callee)
        val contacts = NativeCallApi(BuildConfig.PORTAL_BASE_URL)
            .request(caller.token(), "contacts", false, JSONObject().put("companyId", company)).getJSONArray("contacts")
        // The callee's accountId is taken from the first contact whose email matches the callee.
        val calleeId = (0 until contacts.length()).map { contacts.getJSONObject(it) }.first { it.getString("email") == callee.email() }.getString("accountId")
        AndroidKeyStoreStandIn.install()
        ControllerAccountStore.save(RuntimeEnvironment.getApplication(), caller.email(), caller.token())

        // Communications opens the call screen through the launcher.
        val communications = Robolectric.buildActivity(Activity::class.java).setup().get()
        NativeCallsLauncher.outgoing(communications, company, calleeId, false)
        // The activity is built from the intent that the launcher started.
        val activity = Robolectric.buildActivity(NativeCallActivity::class.java, shadowOf(communications).nextStartedActivity).setup().get()
        await("the ringing call") { activity.call?.state() == "RINGING" }
        assertEquals(activity.t(NativeCallText.Key.OUTGOING), activity.status.text)

        // The ringing call is taken as the first one the callee sees, since both accounts are new
        // to this test.
        val ringing = calls(callee.token(), company).getJSONObject(0)
        NativeCallApi(BuildConfig.PORTAL_BASE_URL).request(callee.token(), "calls", true,
            JSONObject().put("companyId", company).put("action", "accept").put("callId", ringing.getString("callId")))
        await("the accepted call") { activity.call?.state() == "ACCEPTED" }
        val colleague = Colleague(callee.token(), company, ringing.getString("callId"))
        // Each round pulls new signals into the colleague, so its engine answers as the screen
        // sends its offer and candidates.
        await("the connected call") { colleague.receive(); activity.status.text == activity.t(NativeCallText.Key.CONNECTED) }

        Screens.find(activity.window.decorView, Button::class.java, activity.t(NativeCallText.Key.END))!!.performClick()
        // The call is cleared and ENDED is shown within the click itself, before any looper time
        // passes.
        assertNull(activity.call)
        assertEquals(activity.t(NativeCallText.Key.ENDED), activity.status.text)
        await("the end at the other phone") { calls(callee.token(), company).getJSONObject(0).getString("state") == "ENDED" }
        // The other phone's connection went down with this one's.
        assertEquals("disconnected", generateSequence { colleague.states.poll(5, TimeUnit.SECONDS) }.firstOrNull { it == "disconnected" })
        // The colleague's engine is closed here because the test created it.
        colleague.engine.close()
    }
}
