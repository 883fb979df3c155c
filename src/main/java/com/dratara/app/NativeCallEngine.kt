/*
 * Runs a one-to-one WebRTC call, with audio and optional video, whose media state is changed on
 * one daemon worker thread. Offers, answers and ICE candidates go out through Listener.signal and
 * come back through receive. Construction queues initialize, which builds the EGL context, audio
 * device module, factory and peer connection, and switches the device to voice-call audio. The
 * caller creates the offer; the callee answers after applying the remote offer. The microphone and
 * camera toggles create tracks lazily and attach them to transceivers through applyTracks. Close
 * runs teardown once on the worker and then shuts it down, and awaitClosed waits for that.
 */
package com.dratara.app

import android.content.Context
import android.media.AudioManager
import io.livekit.android.LiveKit
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import livekit.org.webrtc.AudioSource
import livekit.org.webrtc.AudioTrack
import livekit.org.webrtc.Camera1Enumerator
import livekit.org.webrtc.Camera2Enumerator
import livekit.org.webrtc.CameraEnumerator
import livekit.org.webrtc.CameraVideoCapturer
import livekit.org.webrtc.DataChannel
import livekit.org.webrtc.DefaultVideoDecoderFactory
import livekit.org.webrtc.DefaultVideoEncoderFactory
import livekit.org.webrtc.EglBase
import livekit.org.webrtc.IceCandidate
import livekit.org.webrtc.MediaConstraints
import livekit.org.webrtc.MediaStream
import livekit.org.webrtc.MediaStreamTrack
import livekit.org.webrtc.PeerConnection
import livekit.org.webrtc.PeerConnectionFactory
import livekit.org.webrtc.RtpTransceiver
import livekit.org.webrtc.SdpObserver
import livekit.org.webrtc.SessionDescription
import livekit.org.webrtc.SurfaceTextureHelper
import livekit.org.webrtc.SurfaceViewRenderer
import livekit.org.webrtc.VideoSource
import livekit.org.webrtc.VideoTrack
import livekit.org.webrtc.audio.JavaAudioDeviceModule
import org.json.JSONObject

/**
 * Caller decides which side creates the offer, videoCall gates both the video transceiver and the
 * camera, and each ICE URL becomes a server entry with no credentials.
 */
internal class NativeCallEngine(
    context: Context,
    private val caller: Boolean,
    private val videoCall: Boolean,
    private val iceUrls: List<String>,
    private val listener: Listener
) {
    /**
     * Signal types are "offer", "answer" or "ice" with a JSON payload; video receives the remote
     * track, or null on close; localMedia reports the current microphone and camera flags.
     */
    interface Listener {
        fun signal(type: String, payload: String)
        fun connection(state: String)
        fun video(track: VideoTrack?)
        fun localMedia(microphone: Boolean, camera: Boolean)
        fun mediaFailure()
    }

    /**
     * No-op base so the anonymous observers below override only the callbacks they use.
     */
    open class EmptySdpObserver : SdpObserver {
        override fun onCreateSuccess(value: SessionDescription?) = Unit
        override fun onSetSuccess() = Unit
        override fun onCreateFailure(error: String?) = Unit
        override fun onSetFailure(error: String?) = Unit
    }

    private val app = context.applicationContext
    /**
     * A single thread serializes every dispatched change to the fields below, so they need no
     * locking; as a daemon thread it does not keep the process alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "front-support-call-media").apply { isDaemon = true } }
    /**
     * Set only by close; dispatch checks it both when queuing and again when the action runs.
     */
    private val closed = AtomicBoolean(false)
    // ICE candidates received before the remote description has been applied
    private val iceWaiting = ArrayDeque<IceCandidate>()
    private var egl: EglBase? = null
    private var factory: PeerConnectionFactory? = null
    private var pc: PeerConnection? = null
    private var adm: JavaAudioDeviceModule? = null
    private var renderer: SurfaceViewRenderer? = null
    private var remoteVideo: VideoTrack? = null
    private var videoSource: VideoSource? = null
    private var videoTrack: VideoTrack? = null
    private var audioSource: AudioSource? = null
    private var audioTrack: AudioTrack? = null
    private var capturer: CameraVideoCapturer? = null
    private var texture: SurfaceTextureHelper? = null
    /**
     * Set before the remote description finishes applying, so a second description is rejected
     * even if the first fails.
     */
    private var receivedDescription = false
    private var remoteReady = false
    /**
     * Ensures the local offer or answer is signaled at most once.
     */
    private var localSignalSent = false
    /**
     * Desired states that applyTracks reads when attaching tracks to senders.
     */
    private var microphone = false
    private var camera = false
    private var audioManager: AudioManager? = null
    /**
     * Saved by startAudioOutput and restored by close.
     */
    private var oldMode = AudioManager.MODE_NORMAL
    private var oldSpeaker = false
    private var audioFocus = false
    /**
     * Only a permanent loss is reported; transient losses are ignored.
     */
    private val focusListener = AudioManager.OnAudioFocusChangeListener { if (it == AudioManager.AUDIOFOCUS_LOSS) listener.connection("audio_focus_lost") }
    private val observer = object : PeerConnection.Observer {
        override fun onSignalingChange(state: PeerConnection.SignalingState?) = Unit
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) = Unit
        override fun onIceConnectionReceivingChange(receiving: Boolean) = Unit
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) = Unit
        // Uses the same three JSON fields that receive parses, with sdpMid sent as JSON null when
        // absent; null candidates are dropped.
        override fun onIceCandidate(candidate: IceCandidate?) = dispatch {
            if (candidate != null) listener.signal("ice", JSONObject().put("candidate", candidate.sdp).put("sdpMid", candidate.sdpMid ?: JSONObject.NULL).put("sdpMLineIndex", candidate.sdpMLineIndex).toString())
        }
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) = Unit
        override fun onAddStream(stream: MediaStream?) = Unit
        override fun onRemoveStream(stream: MediaStream?) = Unit
        // Data channels are not used; any channel opened by the remote side is closed and released
        override fun onDataChannel(channel: DataChannel?) {
            if (channel == null) return
            // If close throws, dispose is still tried and its failure is attached as suppressed
            // before the original is rethrown.
            try {
                channel.close()
            } catch (failure: Exception) {
                try { channel.dispose() } catch (releaseFailure: Exception) { if (releaseFailure !== failure) failure.addSuppressed(releaseFailure) }
                throw failure
            }
            channel.dispose()
        }
        override fun onRenegotiationNeeded() = Unit
        // Runs on the WebRTC callback thread, not the worker; NEW and null states both map to
        // "connecting", and nothing is reported after close.
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) { if (!closed.get()) listener.connection(when(state){PeerConnection.PeerConnectionState.CONNECTED->"connected";PeerConnection.PeerConnectionState.DISCONNECTED->"disconnected";PeerConnection.PeerConnectionState.FAILED->"failed";PeerConnection.PeerConnectionState.CLOSED->"closed";else->"connecting"}) }
        // A new remote video track replaces the previous one on the renderer, so only one track
        // feeds the view.
        override fun onTrack(transceiver: RtpTransceiver?) = dispatch {
            val track = transceiver?.receiver?.track()
            if (track is VideoTrack) {
                renderer?.let { view -> remoteVideo?.removeSink(view); track.addSink(view) }
                remoteVideo = track
                listener.video(track)
            }
            if (track is AudioTrack) track.setEnabled(true)
        }
    }

    /**
     * The constructor returns before setup finishes; later calls queue behind initialize on the
     * same worker and see its results.
     */
    init { initialize() }

    /**
     * The audio device starts with recording disabled and the microphone muted, so nothing is
     * captured until microphone(true); any failure is reported as initialization_failed.
     */
    private fun initialize() = dispatch {
        try {
            LiveKit.init(app)
            val eglBase = EglBase.create(); egl = eglBase
            val admValue = JavaAudioDeviceModule.builder(app).setStopRecordingOnMute(true).createAudioDeviceModule()
            admValue.setAudioRecordEnabled(false); admValue.setMicrophoneMute(true)
            adm = admValue
            val created = PeerConnectionFactory.builder().setAudioDeviceModule(admValue)
                .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase.eglBaseContext, true, true))
                .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase.eglBaseContext))
                .createPeerConnectionFactory()
            factory = created
            val servers = iceUrls.map { PeerConnection.IceServer.builder(it).createIceServer() }
            // With a pool size of 0, candidates are gathered only after a local description is
            // set, which then triggers onIceCandidate.
            val configuration = PeerConnection.RTCConfiguration(servers).apply { sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN; bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE; iceCandidatePoolSize = 0 }
            val peer = created.createPeerConnection(configuration, observer) ?: error("Peer creation failed")
            pc = peer
            peer.setAudioRecording(false); peer.setAudioPlayout(true)
            startAudioOutput()
            // Only the caller adds SEND_RECV transceivers, without tracks; the callee gets its
            // transceivers from the remote offer.
            if (caller) {
                val init = RtpTransceiver.RtpTransceiverInit(RtpTransceiver.RtpTransceiverDirection.SEND_RECV)
                peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO, init)
                if (videoCall) peer.addTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO, init)
                peer.createOffer(description("offer"), MediaConstraints())
            }
            // Reports both devices as off to start.
            listener.localMedia(false, false)
        } catch (e: Exception) { listener.connection("initialization_failed") }
    }

    private fun startAudioOutput() {
        val manager = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        audioManager = manager; oldMode = manager.mode; oldSpeaker = manager.isSpeakerphoneOn
        // audioFocus records whether focus was granted, so close abandons it only in that case.
        audioFocus = manager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        manager.setSpeakerphoneOn(true)
    }

    /**
     * Returns silently when egl is null, that is, when initialize failed before creating it; an
     * already received remote track is attached at once.
     */
    fun initializeRenderer(value: SurfaceViewRenderer) = dispatch {
        val context = egl ?: return@dispatch
        renderer = value
        value.init(context.eglBaseContext, null)
        remoteVideo?.addSink(value)
    }

    /**
     * Signals arriving before the peer exists are dropped, and any parse or state error becomes
     * invalid_signal.
     */
    fun receive(type: String, encoded: String) = dispatch {
        try {
            val value = NativeCallPolicy.payload(type, encoded)
            val peer = pc ?: return@dispatch
            if (type == "ice") {
                val candidate = IceCandidate(if (value.isNull("sdpMid")) null else value.optString("sdpMid"), value.getInt("sdpMLineIndex"), value.getString("candidate"))
                // Before the remote description is applied, candidates are buffered; at 128
                // queued, check throws, so the candidate is dropped and invalid_signal is
                // reported.
                if (remoteReady) peer.addIceCandidate(candidate) else { check(iceWaiting.size < 128); iceWaiting.addLast(candidate) }
            } else {
                // Accepts exactly one remote description, an answer for the caller or an offer for
                // the callee; a duplicate or wrong type throws.
                check(!receivedDescription && ((type == "answer" && caller) || (type == "offer" && !caller)))
                receivedDescription = true
                val sdp = SessionDescription(if (caller) SessionDescription.Type.ANSWER else SessionDescription.Type.OFFER, value.getString("sdp"))
                peer.setRemoteDescription(object : EmptySdpObserver() {
                    // Hops back to the worker, flushes buffered candidates in order, and on the
                    // callee side sets every transceiver to SEND_RECV and attaches any enabled
                    // tracks before answering.
                    override fun onSetSuccess() = dispatch {
                        remoteReady = true; listener.connection("negotiated")
                        while (iceWaiting.isNotEmpty()) peer.addIceCandidate(iceWaiting.removeFirst())
                        if (!caller) { peer.transceivers.forEach { it.setDirection(RtpTransceiver.RtpTransceiverDirection.SEND_RECV) }; applyTracks(); peer.createAnswer(description("answer"), MediaConstraints()) }
                    }
                    // Called directly on the WebRTC thread rather than through dispatch.
                    override fun onSetFailure(error: String?) = listener.connection("negotiation_failed")
                }, sdp)
            }
        } catch (e: Exception) { listener.connection("invalid_signal") }
    }

    /**
     * Type is "offer" or "answer" and becomes both the signal type and the JSON "type"; a
     * successful creation is set as the local description before being sent.
     */
    private fun description(type: String) = object : EmptySdpObserver() {
        override fun onCreateSuccess(value: SessionDescription?) = dispatch {
            val peer = pc ?: return@dispatch
            val description = value
            if (description == null) { listener.connection("negotiation_failed"); return@dispatch }
            peer.setLocalDescription(object : EmptySdpObserver() {
                override fun onSetSuccess() = dispatch { if (!localSignalSent) { localSignalSent = true; listener.signal(type, JSONObject().put("type", type).put("sdp", description.description).toString()) } }
                override fun onSetFailure(error: String?) = listener.connection("negotiation_failed")
            }, description)
        }
        override fun onCreateFailure(error: String?) = listener.connection("negotiation_failed")
    }

    /**
     * The track is created on first enable and kept afterwards; disabling mutes it and stops
     * recording without disposing it. On failure the state is reset to off and mediaFailure is
     * reported.
     */
    fun microphone(enabled: Boolean) = dispatch {
        try {
            if (enabled && audioTrack == null) {
                audioSource = factory!!.createAudioSource(MediaConstraints())
                audioTrack = factory!!.createAudioTrack("front-call-mic", audioSource)
            }
            microphone = enabled
            audioTrack?.setEnabled(enabled)
            adm?.setMicrophoneMute(!enabled)
            adm?.setAudioRecordEnabled(enabled)
            pc?.setAudioRecording(enabled)
            if (!enabled) adm?.requestStopRecording()
            applyTracks()
            listener.localMedia(microphone, camera)
        } catch (e: Exception) { microphone = false; adm?.setAudioRecordEnabled(false); pc?.setAudioRecording(false); listener.localMedia(false, camera); listener.mediaFailure() }
    }

    fun camera(enabled: Boolean) = dispatch {
        // An unchanged request still reports the current state.
        if (camera == enabled) { listener.localMedia(microphone, camera); return@dispatch }
        try {
            if (enabled) {
                // Audio-only calls throw here, which takes the failure path.
                check(videoCall)
                // Uses Camera2 when supported, otherwise Camera1, and prefers a front-facing
                // device, else the first listed.
                val enumerator: CameraEnumerator = if (Camera2Enumerator.isSupported(app)) Camera2Enumerator(app) else Camera1Enumerator(false)
                val names = enumerator.deviceNames
                val name = names.firstOrNull { enumerator.isFrontFacing(it) } ?: names.firstOrNull() ?: error("No camera")
                val nextCapturer = enumerator.createCapturer(name, null) ?: error("No camera capturer")
                capturer = nextCapturer
                texture = SurfaceTextureHelper.create("front-call-camera", egl!!.eglBaseContext)
                videoSource = factory!!.createVideoSource(false)
                nextCapturer.initialize(texture, app, videoSource!!.capturerObserver)
                videoTrack = factory!!.createVideoTrack("front-call-camera", videoSource)
                // Capture at 640x480 and 15 frames per second.
                nextCapturer.startCapture(640, 480, 15)
                camera = true
                applyTracks()
            } else stopCamera()
            listener.localMedia(microphone, camera)
        } catch (e: Exception) { stopCamera(); listener.localMedia(microphone, false); listener.mediaFailure() }
    }

    /**
     * Sets every sender from the desired flags, so a disabled device sends null; passing false
     * keeps ownership of the track with this engine, and a rejected setTrack throws.
     */
    private fun applyTracks() {
        val peer = pc ?: return
        peer.transceivers.forEach { transceiver ->
            val track = when(transceiver.mediaType){MediaStreamTrack.MediaType.MEDIA_TYPE_AUDIO->if(microphone) audioTrack else null;MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO->if(camera) videoTrack else null;else->null}
            check(transceiver.sender.setTrack(track, false))
        }
    }

    /**
     * Detaches video senders before disposing, so no sender still points at a disposed track. Each
     * release is isolated so one failure does not skip the rest, and null-safe calls let this run
     * even when no camera was started.
     */
    private fun stopCamera() {
        camera = false
        pc?.transceivers?.filter { it.mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO }?.forEach { it.sender.setTrack(null, false) }
        try { capturer?.stopCapture() } catch (e: Exception) { }
        runCatching { capturer?.dispose() }; capturer = null
        runCatching { videoTrack?.dispose() }; videoTrack = null
        runCatching { videoSource?.dispose() }; videoSource = null
        runCatching { texture?.dispose() }; texture = null
    }

    /**
     * Repeat calls return at once. After the flag is set, dispatch queues nothing new and queued
     * actions skip themselves, so teardown bypasses dispatch. Capture and rendering stop before
     * the peer closes, then tracks, factory, audio device and EGL are released, and finally the
     * audio settings are restored.
     */
    fun close() {
        if (!closed.compareAndSet(false, true)) return
        try { worker.execute {
            try {
                runCatching { pc?.setAudioRecording(false) }
                runCatching { adm?.setAudioRecordEnabled(false) }
                runCatching { adm?.requestStopRecording() }
                stopCamera()
                renderer?.let { view -> remoteVideo?.runCatching { removeSink(view) }; view.runCatching { release() } }
                renderer = null; remoteVideo = null
                listener.video(null)
                runCatching { pc?.close() }; runCatching { pc?.dispose() }; pc = null
                runCatching { audioTrack?.dispose() }; audioTrack = null
                runCatching { audioSource?.dispose() }; audioSource = null
                runCatching { factory?.dispose() }; factory = null
                runCatching { adm?.release() }; adm = null
                runCatching { egl?.release() }; egl = null
                // Restores the old mode only while the mode is still in communication, leaving any
                // later mode change in place.
                runCatching { audioManager?.let { manager -> if (audioFocus) manager.abandonAudioFocus(focusListener); if (manager.mode == AudioManager.MODE_IN_COMMUNICATION) manager.mode = oldMode; manager.setSpeakerphoneOn(oldSpeaker) } }
                audioManager = null
            } finally { worker.shutdown() }
        } } catch(e: RejectedExecutionException) { }
    }
    /**
     * Returns true once teardown has shut the worker down; before close it waits the full timeout
     * and returns false.
     */
    fun awaitClosed(timeoutMillis: Long): Boolean = worker.awaitTermination(timeoutMillis, TimeUnit.MILLISECONDS)

    // All media work runs on the single worker thread and is skipped once the engine is closed
    private fun dispatch(action: () -> Unit) { if (!closed.get()) try { worker.execute { if (!closed.get()) try { action() } catch(e: Exception){ listener.connection("initialization_failed") } } } catch(e: RejectedExecutionException) { } }
}
