/*
 * Owns the lifetime of one direct WebRTC media session for a single pair: it builds the audio
 * device module and peer connection factory, brings up the local microphone and camera on the
 * first valid lease, and attaches incoming video to a renderer. Every native step is re-checked
 * against the calling thread, consent, pair currency and the active lease, so a withdrawal or
 * recorded failure stops further setup. A withdrawal mutes and disables capture once under the
 * nativeEffects lock and then asks the worker to close. closeOriginal tears resources down in
 * dependency order, and the main thread later confirms the whole shutdown.
 */
package com.dratara.app;

import android.content.Context;
import android.os.Looper;

import com.dratara.app.NativeMeetingRegistration63.OriginalDirectPair;
import com.dratara.app.NativeMeetingRegistration63.OriginalDirectPair.OriginalIceConfiguration;

import io.livekit.android.LiveKit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import livekit.org.webrtc.AudioSource;
import livekit.org.webrtc.AudioTrack;
import livekit.org.webrtc.Camera1Enumerator;
import livekit.org.webrtc.Camera2Enumerator;
import livekit.org.webrtc.CameraEnumerator;
import livekit.org.webrtc.CameraVideoCapturer;
import livekit.org.webrtc.DefaultVideoDecoderFactory;
import livekit.org.webrtc.DefaultVideoEncoderFactory;
import livekit.org.webrtc.EglBase;
import livekit.org.webrtc.MediaConstraints;
import livekit.org.webrtc.MediaStreamTrack;
import livekit.org.webrtc.PeerConnectionFactory;
import livekit.org.webrtc.RtpReceiver;
import livekit.org.webrtc.RtpTransceiver;
import livekit.org.webrtc.SurfaceTextureHelper;
import livekit.org.webrtc.SurfaceViewRenderer;
import livekit.org.webrtc.VideoSource;
import livekit.org.webrtc.VideoTrack;
import livekit.org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Instances exist only through openOriginalMetadata, and every state-changing call must come from
 * the thread that opened it; only withdraw, observeSurfaceRelease and the main-thread checks are
 * meant for other threads.
 */
final class NativeDirectMediaSdk63 {

    /**
     * Capability handed to the signaling peer so it can reach this session's factory, ICE settings
     * and media state; each method first compares the caller's pair by identity with this
     * session's pair.
     */
    static final class FactoryTicket {
        private final NativeDirectMediaSdk63 owner;

        private FactoryTicket(NativeDirectMediaSdk63 owner) {
            this.owner = owner;
        }

        /**
         * Returns the factory only while setup preconditions hold; during openOriginalMetadata the
         * factory is already set when the peer is opened.
         */
        PeerConnectionFactory requireFactory(
                OriginalDirectPair exact) throws Exception {
            owner.preMediaCurrent();
            if (owner.pair != exact) {
                throw unavailable();
            }
            return owner.factory;
        }

        OriginalIceConfiguration originalIceForPeer(
                OriginalDirectPair exact) throws Exception {
            owner.preMediaCurrent();
            if (owner.pair != exact || owner.originalIce == null) {
                throw unavailable();
            }
            owner.originalIce.requirePreparedForSdk(exact);
            return owner.originalIce;
        }

        /**
         * Checks identity of both pair and grant before the full media check, so a peer holding an
         * older grant is rejected even if that grant is still valid.
         */
        void requireMedia(
                OriginalDirectPair exact,
                NativeDirectMediaLease63.Grant grant)
                throws Exception {
            if (owner.pair != exact || owner.activeLease != grant) {
                throw unavailable();
            }
            owner.mediaCurrent();
        }

        /**
         * Accepts the peer only once: a second call, or a null peer, fails because signalingPeer
         * is no longer null.
         */
        void retainOriginalPeer(
                NativeDirectPeer63 exact,
                OriginalDirectPair pair) throws Exception {
            owner.preMediaCurrent();
            if (pair != owner.pair || exact == null
                    || owner.signalingPeer != null) {
                throw unavailable();
            }
            owner.signalingPeer = exact;
        }

        /**
         * Succeeds only on the negative path, where withdrawn is already true and the caller holds
         * nativeEffects, as in disableNegativeNative when it calls the endpoint.
         */
        void requireNegativeOwner(OriginalDirectPair exact) throws Exception {
            if (owner.pair != exact || !owner.withdrawn
                    || !Thread.holdsLock(owner.nativeEffects)) {
                throw unavailable();
            }
        }
    }

    /**
     * Records which remote video track was given which renderer sink, so close can remove exactly
     * those sinks and a track is never sunk twice.
     */
    private static final class SinkAttempt {
        final VideoTrack track;
        final SurfaceViewRenderer sink;

        SinkAttempt(VideoTrack track, SurfaceViewRenderer sink) {
            this.track = track;
            this.sink = sink;
        }
    }

    /**
     * Captured during construction, which runs inside openOriginalMetadata, so the opener's thread
     * becomes the only thread allowed for setup, activation and close.
     */
    private final Thread originalThread = Thread.currentThread();
    /**
     * Replaced by the application context before any native use, so native objects never hold the
     * caller's context.
     */
    private Context app;
    private final OriginalDirectPair pair;
    private final NativeDirectMediaConsent63 consent;
    private final NativeDirectMediaSurface63 surface;
    private final NativeDirectMediaLease63.ConfiguredTrust trust;
    private final NativeDirectSdkWorker63 originalQueue;
    private final OriginalIceConfiguration originalIce;
    private final FactoryTicket ticket = new FactoryTicket(this);
    private final Object nativeEffects = new Object();
    private final NativeMeetingCleanup63 negativeActions =
            new NativeMeetingCleanup63(7);
    private final NativeMeetingCleanup63 originalCloseActions =
            new NativeMeetingCleanup63(96);
    /**
     * Holds up to 16 distinct failures by identity; close replays each of them as a failing
     * cleanup step.
     */
    private final Throwable[] originalFailures = new Throwable[16];
    /**
     * One flag per teardown stage, in the order closeOriginal uses: 0 recording stopped, 1 capture
     * stopped, 2 sinks removed, 3 peer closed, 4 camera, 5 video track, 6 audio track, 7 video
     * source, 8 audio source, 9 texture, 10 factory, 11 audio module.
     */
    private final boolean[] closeSettled = new boolean[12];
    private final Throwable failureOverflow = new IllegalStateException(
            "Original media failure custody exhausted");
    /**
     * Single daemon thread that runs lease-expiry deadlines; it must have terminated before normal
     * closure is confirmed.
     */
    private final ScheduledThreadPoolExecutor negativeClock;
    private final List<SinkAttempt> rendered = new ArrayList<>();

    private PeerConnectionFactory factory;
    private JavaAudioDeviceModule audio;
    private AudioSource audioSource;
    private AudioTrack audioTrack;
    private VideoSource videoSource;
    private CameraVideoCapturer camera;
    private SurfaceTextureHelper texture;
    private VideoTrack videoTrack;
    private NativeDirectPeer63.MediaEndpoint endpoint;
    private NativeDirectPeer63 signalingPeer;
    private boolean started;
    private boolean workerReserved;
    private boolean surfaceReserved;
    /**
     * Volatile because the deadline thread compares it with its captured grant; writes happen
     * under nativeEffects.
     */
    private volatile NativeDirectMediaLease63.Grant activeLease;
    private boolean cameraStartAttempted;
    private boolean negativeAttempted;
    private volatile boolean withdrawn;
    private volatile boolean closeAttempted;
    private volatile boolean sdkDisposed;
    private volatile boolean surfaceReturned;
    private volatile Thread negativeThread;
    /**
     * Counts deadlines scheduled but not yet finished, guarded by the instance monitor, and capped
     * at 32.
     */
    private int scheduledDeadlines;
    private int failureCount;
    /**
     * The failure reported to callers; once set, every precondition check fails, which stops any
     * further native setup.
     */
    private volatile Throwable first;

    private NativeDirectMediaSdk63(
            Context app,
            OriginalDirectPair pair,
            NativeDirectMediaConsent63 consent,
            NativeDirectMediaSurface63 surface,
            NativeDirectMediaLease63.ConfiguredTrust trust,
            NativeDirectSdkWorker63 queue,
            OriginalIceConfiguration originalIce) {
        this.app = app;
        this.pair = pair;
        this.consent = consent;
        this.surface = surface;
        this.trust = trust;
        originalQueue = queue;
        this.originalIce = originalIce;
        // The thread factory keeps the last created thread so closure checks can see whether it is
        // still alive, and sends its uncaught throwables to recordFailure.
        negativeClock = new ScheduledThreadPoolExecutor(1, runnable -> {
            Thread thread = new Thread(
                    runnable, "FrontSupport63-NegativeMediaDeadline");
            thread.setDaemon(true);
            thread.setUncaughtExceptionHandler(
                    (ignored, failure) -> recordFailure(failure));
            negativeThread = thread;
            return thread;
        });
    }

    /**
     * Must run off the main looper with every argument non-null. The worker is reserved first; if
     * that fails, only the clock is shut down, otherwise a full closeOriginal runs, and the first
     * recorded failure is rethrown either way.
     */
    static NativeDirectMediaSdk63 openOriginalMetadata(
            Context app,
            OriginalDirectPair pair,
            NativeDirectMediaConsent63 consent,
            NativeDirectMediaSurface63 surface,
            NativeDirectMediaLease63.ConfiguredTrust trust,
            NativeDirectSdkWorker63 exactRetainedSdkQueue,
            OriginalIceConfiguration originalIce) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper() || app == null
                || pair == null || consent == null || surface == null
                || trust == null || exactRetainedSdkQueue == null
                || originalIce == null) {
            throw unavailable();
        }
        NativeDirectMediaSdk63 value = new NativeDirectMediaSdk63(
                app, pair, consent, surface, trust,
                exactRetainedSdkQueue, originalIce);
        try {
            exactRetainedSdkQueue.reserve(value);
            // Set only after reserve returns, so the catch knows whether closeOriginal is allowed,
            // because it needs the reserved worker thread.
            value.workerReserved = true;
            originalIce.requirePreparedForSdk(pair);
            surface.reserveSdk(value, pair);
            value.surfaceReserved = true;
            // Registered before any native media is created.
            consent.bindWithdrawal(value::withdraw);
            value.app = app.getApplicationContext();
            // A precondition check sits between every native call so a withdrawal, close or
            // failure that arrives mid-setup stops creation at the next step.
            value.preMediaCurrent();
            EglBase.Context egl = surface.borrow(value, pair);
            value.preMediaCurrent();
            LiveKit.INSTANCE.init(value.app);
            value.preMediaCurrent();
            // The audio module is created with recording disabled and both microphone and speaker
            // muted, so nothing is captured or played before a lease activates media.
            value.audio = JavaAudioDeviceModule.builder(value.app)
                    .setStopRecordingOnMute(true)
                    .createAudioDeviceModule();
            value.preMediaCurrent();
            value.audio.setAudioRecordEnabled(false);
            value.preMediaCurrent();
            value.audio.setMicrophoneMute(true);
            value.preMediaCurrent();
            value.audio.setSpeakerMute(true);
            value.preMediaCurrent();
            value.factory = PeerConnectionFactory.builder()
                    .setAudioDeviceModule(value.audio)
                    .setVideoEncoderFactory(
                            new DefaultVideoEncoderFactory(egl, true, true))
                    .setVideoDecoderFactory(
                            new DefaultVideoDecoderFactory(egl))
                    .createPeerConnectionFactory();
            value.preMediaCurrent();
            // The peer is expected to call retainOriginalPeer with this ticket while opening; the
            // returned peer must be the same object that was retained, or setup fails.
            NativeDirectPeer63 returned = NativeDirectPeer63
                    .openOwnedMetadata(value.app, pair, value.ticket);
            if (returned != value.signalingPeer) {
                throw unavailable();
            }
            value.endpoint =
                    value.signalingPeer.originalMediaEndpoint(value.ticket);
            value.preMediaCurrent();
            return value;
        } catch (Throwable failure) {
            value.remember(failure);
            if (value.workerReserved) {
                try {
                    value.closeOriginal();
                } catch (Throwable cleanup) {
                    value.remember(cleanup);
                }
            } else {
                value.negativeClock.shutdown();
            }
            throwFailure(value.first);
            throw unavailable();
        }
    }

    NativeDirectPeer63 originalSignalingPeer() {
        return signalingPeer;
    }

    /**
     * Fails unless the call is on the original, non-main thread and the session is not withdrawn,
     * closing or failed, and then asks the pair and consent to confirm they are still current.
     */
    private void preMediaCurrent() throws Exception {
        originalQueue.requireOriginalThread();
        if (Thread.currentThread() != originalThread
                || Looper.myLooper() == Looper.getMainLooper()
                || withdrawn || closeAttempted || first != null) {
            throw unavailable();
        }
        pair.requireCurrentForPeer();
        consent.requireOriginal(pair);
    }

    /**
     * Adds the lease check on top of the setup checks, using whatever grant is active at the time
     * of the call.
     */
    private void mediaCurrent() throws Exception {
        preMediaCurrent();
        pair.requireOriginalMedia(activeLease, trust);
    }

    /**
     * Accepts a grant only for the same lease id and a sequence no lower than the active one:
     * active sequence 4 accepts 4 or 5 but rejects 3. The first accepted call builds and starts
     * local capture and later calls only attach new remote video; any failure withdraws the
     * session and rethrows.
     */
    void activateOrRenew(
            NativeDirectMediaLease63.Grant grant) throws Exception {
        try {
            preMediaCurrent();
            pair.requireOriginalMedia(grant, trust);
            // Both leases are checked against one wall and one monotonic reading under the lock so
            // the deadline task cannot swap the active lease mid-comparison.
            synchronized (nativeEffects) {
                long wall = System.currentTimeMillis();
                long nanos = System.nanoTime();
                grant.requireCurrent(pair, trust, wall, nanos);
                if (activeLease != null) {
                    if (!activeLease.leaseId.equals(grant.leaseId)
                            || grant.sequence < activeLease.sequence) {
                        throw unavailable();
                    }
                    activeLease.requireCurrent(pair, trust, wall, nanos);
                }
                if (withdrawn || closeAttempted || first != null
                        || consent.withdrawn()) {
                    throw unavailable();
                }
                activeLease = grant;
            }
            // Every accepted grant schedules its own expiry; an older deadline does nothing once a
            // newer grant has replaced it.
            scheduleNegativeDeadline(grant);
            if (!started) {
                // Set before setup so a failure partway through never retries setup; the catch
                // withdraws the session anyway.
                started = true;
                mediaCurrent();
                audioSource = factory.createAudioSource(
                        new MediaConstraints());
                mediaCurrent();
                audioTrack = factory.createAudioTrack(
                        "front-direct63-microphone", audioSource);
                mediaCurrent();
                audioTrack.setEnabled(false);
                mediaCurrent();
                // Camera2 is preferred when the device supports it, otherwise Camera1 is used.
                CameraEnumerator cameras =
                        Camera2Enumerator.isSupported(app)
                                ? new Camera2Enumerator(app)
                                : new Camera1Enumerator(false);
                mediaCurrent();
                String selected = null;
                String[] names = cameras.getDeviceNames();
                mediaCurrent();
                // Takes the first front-facing camera, or else the first device listed. With
                // devices back then front, the loop selects the back one, then replaces it with
                // the front one and stops; with no devices the check below fails.
                for (String name : names) {
                    boolean front = cameras.isFrontFacing(name);
                    mediaCurrent();
                    if (selected == null || front) {
                        selected = name;
                    }
                    if (front) {
                        break;
                    }
                }
                if (selected == null) {
                    throw unavailable();
                }
                mediaCurrent();
                camera = cameras.createCapturer(selected, null);
                if (camera == null) {
                    throw unavailable();
                }
                mediaCurrent();
                texture = SurfaceTextureHelper.create(
                        "FrontSupport63-DirectCamera",
                        surface.sharedContext(this));
                mediaCurrent();
                videoSource = factory.createVideoSource(false);
                mediaCurrent();
                videoTrack = factory.createVideoTrack(
                        "front-direct63-camera", videoSource);
                mediaCurrent();
                videoTrack.setEnabled(false);
                mediaCurrent();
                camera.initialize(
                        texture, app, videoSource.getCapturerObserver());
                // Each native effect block holds nativeEffects and re-checks before acting; since
                // withdrawal sets the volatile flag before taking this lock, a withdrawal either
                // finishes first and is seen here, or waits for the block.
                synchronized (nativeEffects) {
                    mediaCurrent();
                    endpoint.attachOriginalTracks(
                            audioTrack, videoTrack, ticket, grant);
                }
                synchronized (nativeEffects) {
                    mediaCurrent();
                    // Marked before starting so close stops capture even if startCapture throws
                    // partway.
                    cameraStartAttempted = true;
                    // Capture is requested at 640 by 480 at 15 frames per second.
                    camera.startCapture(640, 480, 15);
                    mediaCurrent();
                }
                // Tracks are enabled and the microphone and speaker unmuted only after capture has
                // started, mirroring the muted state set during open.
                synchronized (nativeEffects) {
                    mediaCurrent();
                    videoTrack.setEnabled(true);
                    mediaCurrent();
                    audioTrack.setEnabled(true);
                    mediaCurrent();
                    audio.setMicrophoneMute(false);
                    mediaCurrent();
                    audio.setAudioRecordEnabled(true);
                    mediaCurrent();
                    audio.setSpeakerMute(false);
                    mediaCurrent();
                    endpoint.enableOriginalAudio(ticket, grant);
                    mediaCurrent();
                }
            }
            mediaCurrent();
            // Observed entries may be receivers or transceivers; anything else, or a non-video
            // track, is skipped.
            for (Object observed : endpoint.originalObservedTracks(ticket, grant)) {
                mediaCurrent();
                MediaStreamTrack track = null;
                if (observed instanceof RtpReceiver) {
                    RtpReceiver receiver = (RtpReceiver) observed;
                    track = receiver.track();
                } else if (observed instanceof RtpTransceiver) {
                    RtpReceiver receiver =
                            ((RtpTransceiver) observed).getReceiver();
                    track = receiver.track();
                }
                if (!(track instanceof VideoTrack)) {
                    continue;
                }
                VideoTrack video = (VideoTrack) track;
                synchronized (nativeEffects) {
                    boolean attempted = false;
                    // Compares by identity, so a track already given a sink by an earlier
                    // activation or renewal is skipped.
                    for (SinkAttempt old : rendered) {
                        attempted |= old.track == video;
                    }
                    if (attempted) {
                        continue;
                    }
                    mediaCurrent();
                    SurfaceViewRenderer exactSink = surface.sink(this);
                    mediaCurrent();
                    SinkAttempt original =
                            new SinkAttempt(video, exactSink);
                    // At most 32 sink attempts are kept; the 33rd remote video track fails the
                    // activation and withdraws the session.
                    if (rendered.size() >= 32) {
                        throw unavailable();
                    }
                    // Recorded before addSink so close removes the sink even if addSink throws.
                    rendered.add(original);
                    video.addSink(exactSink);
                    mediaCurrent();
                }
            }
        } catch (Throwable failure) {
            remember(failure);
            withdraw();
            throwFailure(first);
        }
    }

    /**
     * Does not use the original-thread checks, so it can run on an IO thread; offerers issue on
     * the first request and renew later, while the other side only reads.
     */
    NativeDirectMediaLease63.Grant requestLeaseOnIo(
            String requestId, boolean initial) throws Exception {
        if (withdrawn || consent.withdrawn() || closeAttempted) {
            throw unavailable();
        }
        String action = pair.offerer
                ? (initial ? "issue" : "renew")
                : "read";
        return pair.requestOriginalMedia(action, requestId, trust);
    }

    /**
     * May run on any thread; failures are recorded rather than thrown so a consent callback or
     * deadline never sees an exception, and close is requested only when a worker was reserved.
     */
    void withdraw() {
        withdrawn = true;
        try {
            disableNegativeNative();
        } catch (Throwable failure) {
            recordFailure(failure);
        } finally {
            if (workerReserved) {
                try {
                    originalQueue.requestClose(this);
                } catch (Throwable failure) {
                    recordFailure(failure);
                }
            }
        }
    }

    /**
     * The deadline fires when the captured grant's remaining time has passed; the counter is
     * raised before scheduling and lowered if scheduling throws, so it matches pending tasks.
     */
    private void scheduleNegativeDeadline(NativeDirectMediaLease63.Grant captured)
            throws Exception {
        long delay = captured.remainingMillis(pair, trust,
                System.currentTimeMillis(), System.nanoTime());
        synchronized (this) {
            if (scheduledDeadlines >= 32) {
                throw unavailable();
            }
            scheduledDeadlines++;
        }
        try {
            negativeClock.schedule(() -> {
                try {
                    boolean claimed;
                    // The claim is made under nativeEffects, matching activateOrRenew, so only a
                    // deadline for the still-active grant on a live session withdraws it.
                    synchronized (nativeEffects) {
                        claimed = activeLease == captured && !withdrawn;
                        if (claimed) {
                            withdrawn = true;
                        }
                    }
                    if (claimed) {
                        withdraw();
                    }
                } catch (Throwable failure) {
                    recordFailure(failure);
                    withdraw();
                } finally {
                    // This lock is the enclosing instance's monitor, the same one recordFailure
                    // and the scheduling code use for the counter.
                    synchronized (this) {
                        scheduledDeadlines--;
                    }
                }
            }, delay, TimeUnit.MILLISECONDS);
        } catch (Throwable failure) {
            synchronized (this) {
                scheduledDeadlines--;
            }
            recordFailure(failure);
            withdraw();
            throwFailure(first);
        }
    }

    /**
     * Runs only once per session even when both a deadline and close call it; it disables tracks,
     * endpoint audio, recording, microphone and speaker, then requests recording stop, skipping
     * any object not yet created.
     */
    private void disableNegativeNative() throws Throwable {
        withdrawn = true;
        synchronized (nativeEffects) {
            if (negativeAttempted) {
                return;
            }
            negativeAttempted = true;
            negativeActions.attempt(() -> {
                if (audioTrack != null) {
                    audioTrack.setEnabled(false);
                }
            });
            negativeActions.attempt(() -> {
                if (videoTrack != null) {
                    videoTrack.setEnabled(false);
                }
            });
            negativeActions.attempt(() -> {
                if (endpoint != null) {
                    endpoint.disableOriginalAudioNegative(ticket);
                }
            });
            negativeActions.attempt(() -> {
                if (audio != null) {
                    audio.setAudioRecordEnabled(false);
                }
            });
            negativeActions.attempt(() -> {
                if (audio != null) {
                    audio.setMicrophoneMute(true);
                }
            });
            negativeActions.attempt(() -> {
                if (audio != null) {
                    audio.setSpeakerMute(true);
                }
            });
            negativeActions.attempt(() -> {
                if (audio != null) {
                    audio.requestStopRecording();
                }
            });
            negativeActions.finish();
        }
    }

    /**
     * A second call returns normally only if the first disposed everything; an unconfirmed earlier
     * close is not retried and fails instead.
     */
    void closeOriginal() throws Throwable {
        if (Thread.currentThread() != originalThread) {
            throw unavailable();
        }
        originalQueue.requireOriginalThread();
        if (closeAttempted) {
            if (!sdkDisposed) {
                throw unavailable();
            }
            return;
        }
        try {
            disableNegativeNative();
        } catch (Throwable failure) {
            recordFailure(failure);
        }
        synchronized (nativeEffects) {
            NativeMeetingCleanup63 cleanup = originalCloseActions;
            boolean[] settled = closeSettled;
            // Stages whose object was never created start as settled, so a session that failed
            // early can still reach full disposal.
            settled[0] = audio == null;
            settled[1] = !cameraStartAttempted;
            settled[2] = true;
            settled[3] = signalingPeer == null;
            settled[4] = camera == null;
            settled[5] = videoTrack == null;
            settled[6] = audioTrack == null;
            settled[7] = videoSource == null;
            settled[8] = audioSource == null;
            settled[9] = texture == null;
            settled[10] = factory == null;
            settled[11] = audio == null;
            // Set before any teardown so precondition checks fail from here on and a repeated call
            // takes the early path.
            closeAttempted = true;
            withdrawn = true;
            // Each failure recorded so far becomes a failing cleanup step, so close cannot report
            // success while earlier failures exist.
            for (int i = 0; i < failureCount; i++) {
                final Throwable original = originalFailures[i];
                cleanup.attempt(() -> {
                    throw original;
                });
            }
            cleanup.attempt(() -> {
                if (audioTrack != null) {
                    audioTrack.setEnabled(false);
                }
            });
            cleanup.attempt(() -> {
                if (videoTrack != null) {
                    videoTrack.setEnabled(false);
                }
            });
            cleanup.attempt(() -> {
                if (audio != null) {
                    audio.setAudioRecordEnabled(false);
                }
            });
            cleanup.attempt(() -> {
                if (audio != null) {
                    audio.setMicrophoneMute(true);
                }
            });
            cleanup.attempt(() -> {
                if (audio != null) {
                    audio.setSpeakerMute(true);
                }
            });
            cleanup.attempt(() -> {
                if (audio != null) {
                    audio.requestStopRecording();
                    settled[0] = true;
                }
            });
            cleanup.attempt(() -> {
                if (cameraStartAttempted) {
                    camera.stopCapture();
                    settled[1] = true;
                }
            });
            // Any sink removal that throws clears settled[2], which blocks closing the peer and
            // disposing the factory.
            for (SinkAttempt original : rendered) {
                cleanup.attempt(() -> {
                    try {
                        original.track.removeSink(original.sink);
                    } catch (Throwable failure) {
                        settled[2] = false;
                        throw failure;
                    }
                });
            }
            // Each later step is offered only when the stages it depends on are settled: the
            // camera after capture stops, tracks after the peer closes, sources after their
            // tracks, the factory after everything else, and the audio module last.
            if (settled[2]) {
                cleanup.attempt(() -> {
                    if (signalingPeer != null) {
                        // The peer reports whether its normal close completed; false leaves stage
                        // 3 unsettled and holds back both track disposals.
                        settled[3] = signalingPeer.closeOriginalNormally();
                    }
                });
            }
            if (settled[1]) {
                cleanup.attempt(() -> {
                    if (camera != null) {
                        camera.dispose();
                        settled[4] = true;
                    }
                });
            }
            if (settled[3] && settled[4]) {
                cleanup.attempt(() -> {
                    if (videoTrack != null) {
                        videoTrack.dispose();
                        settled[5] = true;
                    }
                });
            }
            if (settled[3] && settled[0]) {
                cleanup.attempt(() -> {
                    if (audioTrack != null) {
                        audioTrack.dispose();
                        settled[6] = true;
                    }
                });
            }
            if (settled[4] && settled[5]) {
                cleanup.attempt(() -> {
                    if (videoSource != null) {
                        videoSource.dispose();
                        settled[7] = true;
                    }
                });
            }
            if (settled[0] && settled[6]) {
                cleanup.attempt(() -> {
                    if (audioSource != null) {
                        audioSource.dispose();
                        settled[8] = true;
                    }
                });
            }
            if (settled[4] && settled[7]) {
                cleanup.attempt(() -> {
                    if (texture != null) {
                        texture.dispose();
                        settled[9] = true;
                    }
                });
            }
            if (settled[0] && settled[2] && settled[3] && settled[5]
                    && settled[6] && settled[7] && settled[8] && settled[9]) {
                cleanup.attempt(() -> {
                    if (factory != null) {
                        factory.dispose();
                        settled[10] = true;
                    }
                });
            }
            if (settled[0] && settled[10]) {
                cleanup.attempt(() -> {
                    if (audio != null) {
                        audio.release();
                        settled[11] = true;
                    }
                });
            }
            // Only when all twelve stages are settled is the session marked disposed and the
            // surface, clock and worker released.
            boolean all = true;
            for (boolean normal : settled) {
                all &= normal;
            }
            if (all) {
                sdkDisposed = true;
                cleanup.attempt(() -> {
                    // Without a surface reservation no release callback
                    // will arrive, so the renderer counts as returned.
                    if (surfaceReserved) {
                        surface.releaseAfterSdk(this);
                    } else {
                        surfaceReturned = true;
                    }
                });
                cleanup.attempt(() -> negativeClock.shutdown());
                cleanup.attempt(() -> originalQueue
                        .shutdownAfterOriginalDispose(this));
            }
            // Adds a failing step when disposal is incomplete, so a partial close is recorded as a
            // failure rather than a silent return.
            cleanup.attempt(() -> {
                if (!sdkDisposed) {
                    throw unavailable();
                }
            });
            try {
                cleanup.finish();
            } catch (Throwable failure) {
                // The cleanup failure is recorded, and the highest-priority recorded failure is
                // what the caller receives.
                recordFailure(failure);
                throw first;
            }
        }
    }

    boolean originalSdkDisposed() {
        return sdkDisposed;
    }

    /**
     * Main-thread callback from the surface after disposal; a failure is kept as a session
     * failure, otherwise the renderer counts as returned.
     */
    void observeSurfaceRelease(
            NativeDirectMediaSurface63 exact, Throwable failure) {
        if (Looper.myLooper() != Looper.getMainLooper() || exact != surface
                || !sdkDisposed) {
            throw new IllegalStateException(
                    "Original Main release callback required");
        }
        if (failure != null) {
            remember(failure);
        } else {
            surfaceReturned = true;
        }
    }

    /**
     * Reports progress in priority order: any retained failure wins, then whether close ran, then
     * whether it disposed, then whether the renderer came back.
     */
    String localCleanupPhase() {
        if (first != null) {
            return "ORIGINAL_FAILURE_RETAINED_NOT_SUCCESS";
        }
        if (!closeAttempted) {
            return "ORIGINAL_SDK_RETAINED";
        }
        if (!sdkDisposed) {
            return "ORIGINAL_SDK_CLOSE_UNCONFIRMED";
        }
        return surfaceReturned
                ? "LOCAL_SDK_AND_RENDERER_RETURNED_NOT_PHYSICAL_STOP"
                : "ORIGINAL_MAIN_RELEASE_PENDING";
    }

    /**
     * Succeeds only on the main thread when no failure is recorded, disposal finished, the
     * renderer returned, the worker thread returned and the deadline thread has stopped.
     */
    void requireOriginalNormalClosureOnMain() throws Exception {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw unavailable();
        }
        Throwable original = first;
        if (original != null) {
            throwFailure(original);
        }
        if (!closeAttempted || !sdkDisposed || !surfaceReturned
                || !originalQueue.originalThreadReturned()
                || !negativeClock.isTerminated()
                || negativeThread != null && negativeThread.isAlive()) {
            throw unavailable();
        }
    }

    private void remember(Throwable failure) {
        recordFailure(failure);
    }

    /**
     * Ignores null and repeats by identity, but a repeat can still be promoted. The first failure
     * becomes the reported one, and a later Error replaces a non-Error: an IOException then an
     * OutOfMemoryError leaves the Error reported.
     */
    synchronized void recordFailure(Throwable failure) {
        if (failure == null) {
            return;
        }
        boolean known = false;
        for (int i = 0; i < failureCount; i++) {
            known |= originalFailures[i] == failure;
        }
        if (!known) {
            if (failureCount < originalFailures.length) {
                originalFailures[failureCount++] = failure;
            } else if (first == null) {
                first = failureOverflow;
            }
        }
        if (first == null
                || failure instanceof Error && !(first instanceof Error)) {
            first = failure;
        }
    }

    /**
     * A new exception is made on each call with the same message, so it carries the caller's
     * stack.
     */
    private static Exception unavailable() {
        return new Exception("Original Android meeting media unavailable");
    }

    /**
     * Rethrows Errors and Exceptions unchanged and restores the interrupt flag for an interruption
     * first; null or any other Throwable becomes the generic unavailable exception.
     */
    private static void throwFailure(Throwable failure) throws Exception {
        if (failure instanceof Error) {
            throw (Error) failure;
        }
        if (failure instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (failure instanceof Exception) {
            throw (Exception) failure;
        }
        throw unavailable();
    }
}
