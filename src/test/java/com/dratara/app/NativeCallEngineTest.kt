package com.dratara.app

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import livekit.org.webrtc.VideoTrack
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A contact call between two engines of this process, their signals relayed as the server would. */
@RunWith(RobolectricTestRunner::class)
class NativeCallEngineTest {
    /** One phone: what its engine reported, and the signals it sent, relayed once the other phone exists. */
    private class Side : NativeCallEngine.Listener {
        val events = LinkedBlockingQueue<String>()
        val sent = mutableListOf<Pair<String, String>>()
        private var peer: NativeCallEngine? = null

        @Synchronized override fun signal(type: String, payload: String) { sent += type to payload; peer?.receive(type, payload) }
        override fun connection(state: String) { events += state }
        override fun video(track: VideoTrack?) { events += if (track == null) "video:none" else "video" }
        override fun localMedia(microphone: Boolean, camera: Boolean) { events += "media:$microphone/$camera" }
        override fun mediaFailure() { events += "mediaFailure" }

        @Synchronized fun relayTo(engine: NativeCallEngine) { peer = engine; sent.forEach { engine.receive(it.first, it.second) } }

        private val seen = mutableSetOf<String>()

        /** Waits until the engine has reported the event, in whatever order it came. */
        fun await(event: String) {
            while (event !in seen) seen += events.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $event in $seen")
        }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val ice = listOf("stun:127.0.0.1:3478")
    private val caller = Side()
    private val callee = Side()

    /** Both phones' engines, each relaying its signals to the other. */
    private fun call(video: Boolean): Pair<NativeCallEngine, NativeCallEngine> {
        val callerEngine = NativeCallEngine(context, true, video, ice, caller)
        val calleeEngine = NativeCallEngine(context, false, video, ice, callee)
        callee.relayTo(callerEngine)
        caller.relayTo(calleeEngine)
        return callerEngine to calleeEngine
    }

    @Test
    fun outgoingCallOffersAppliesTheAnswerAndConnects() {
        val (callerEngine, calleeEngine) = call(true)
        // The callee applies the offer (and the candidates held until then), answers, and sees the
        // caller's video section; the caller applies the answer; both connect.
        callee.await("negotiated")
        callee.await("video")
        caller.await("negotiated")
        caller.await("connected")
        callee.await("connected")
        val offer = JSONObject(synchronized(caller) { caller.sent.first { it.first == "offer" }.second }).getString("sdp")
        assertTrue(offer.contains("m=audio") && offer.contains("m=video") && offer.contains("a=sendrecv"))
        assertEquals("answer", synchronized(callee) { callee.sent.first().first })
        callerEngine.close()
        assertTrue(callerEngine.awaitClosed(5000))
        // The callee's transport goes down with the caller's.
        callee.await("disconnected")
        calleeEngine.close()
        assertTrue(calleeEngine.awaitClosed(5000))
    }

    @Test
    fun onlyOneDescriptionOfTheExpectedKindIsAccepted() {
        val (callerEngine, calleeEngine) = call(false)
        caller.await("connected")
        val answer = synchronized(callee) { callee.sent.first { it.first == "answer" }.second }
        // A callee is never sent an answer, and a caller takes one answer only.
        calleeEngine.receive("answer", answer)
        callee.await("invalid_signal")
        callerEngine.receive("answer", answer)
        caller.await("invalid_signal")
        callerEngine.close(); calleeEngine.close()
    }

    @Test
    fun microphoneTurnsOnAndAnAudioCallRefusesTheCamera() {
        val engine = NativeCallEngine(context, true, false, ice, caller)
        caller.await("media:false/false")
        engine.microphone(true)
        caller.await("media:true/false")
        engine.camera(true)
        caller.await("mediaFailure")
        engine.close()
        assertTrue(engine.awaitClosed(5000))
    }
}
