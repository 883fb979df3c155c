/*
 * Runs the Android side of remote-control sessions. It waits for a usable network route, obtains a
 * host credential and learns of controller offers, either by heartbeat-and-poll or through a host
 * event stream. Each offer goes to a Peer, which answers it, builds a direct, relay or browser
 * WebRTC transport, authorizes the controller and then relays frames, audio, status and input.
 * Stale work is detected with counters: networkGeneration is bumped under routeInstallLock on
 * route, credential and close events, and each Peer keeps its own generation. When a capture
 * publication is supplied, manual checks and a manual application are also admitted through
 * ManualCheckTask63 and the manual fields. start must run before any session work, and close tears
 * everything down once.
 */
package com.dratara.app;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.dratara.p2p.AndroidPowerActions;
import com.dratara.p2p.AudioStreamStatus;
import com.dratara.p2p.DirectFileTransfer;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.HostEventChannel;
import com.dratara.p2p.HostEventStreamReader;
import com.dratara.p2p.LicenseLeaseGuard;
import com.dratara.p2p.RelayOpener;
import com.dratara.p2p.SessionSecurityLeaseGuard;
import com.dratara.p2p.StunCandidateGatherer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import livekit.org.webrtc.PeerConnectionFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android Host side of direct P2P and browser WebRTC sessions.
 */
final class AndroidP2pHost implements AutoCloseable {
    private static final String TAG = "FrontSupportP2PHost";
    private static final long CONTROLLER_HANDOFF_WAIT_MILLIS = 6_000;
    private static final long CONTROLLER_HANDOFF_POLL_MILLIS = 250;
    /**
     * One shared SecureRandom supplies the 18 random bytes behind instanceId and the 32-byte host
     * nonce drawn for each offer in handleOffer.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Marks a failure caused by networkGeneration moving rather than by the portal or transport.
     * runLoop catches it separately and resets its failure count instead of backing off.
     * ensureNetworkGeneration raises it with a null cause, and runSignalingGeneration wraps the
     * real failure when the generation changed mid-attempt.
     */
    private static final class NetworkChangedException extends IOException {
        NetworkChangedException(Throwable cause) {
            super("The validated route changed", cause);
        }
    }

    /**
     * The most recent manual check task. It is replaced only under manualChecks63, and only after
     * the previous task reports through mayAdmitDistinctCheck63 that a new check may start.
     * Ownership checks such as ownsManualPreauth63 read it without the lock, which is why it is
     * volatile.
     */
    private volatile ManualCheckTask63 currentManualCheck63;
    /**
     * manualApplication63 and manualController63 are set together under routeInstallLock by
     * retainManualApplication63 and cleared together by retireManualApplication63. While set, the
     * frame, quality and controller-count methods treat the application as one more controller
     * beside the peers.
     */
    private volatile AndroidManualApproval63.ApplicationAdmission63 manualApplication63;
    private volatile ControllerSessionArbiter.Lease manualController63;
    private volatile AndroidManualNotifications63 manualNotifications63;
    private volatile Throwable manualNotificationStartupFailure63;
    /**
     * Holds at most one host event channel. runEventGeneration installs it by compare-and-set from
     * null, and a route change, credential change or close swaps it to null and closes it, which
     * ends that channel's consume loop.
     */
    private final AtomicReference<HostEventChannel> activeHostEvents =
            new AtomicReference<>();
    /**
     * Monitor for every timed or untimed wait in runLoop, awaitAvailableRoute, awaitRetryBackoff
     * and awaitControllerSlot. onRouteChanged, hostCredentialChanged and close call notifyAll on
     * it so a waiting loop re-reads running, the route and the token at once.
     */
    private final Object retryWake = new Object();
    /**
     * Serializes networkGeneration bumps and peer closure against the checks that add peers,
     * install transports and hold the manual application. A check made under this lock cannot pass
     * against a generation that a concurrent route change has already retired. handleOffer takes
     * this lock before the Peer's own monitor.
     */
    private final Object routeInstallLock = new Object();
    /**
     * The preauth object created by the running ManualCheckTask63. ownsManualPreauth63 and
     * ownsManualFiniteHold63 require it to be the same instance the current task holds.
     */
    private final AtomicReference<AndroidManualPreauth63>
            originalManualPreauth63 = new AtomicReference<>();
    /**
     * Lock guarding replacement of currentManualCheck63 and manualNotifications63, so two
     * submitters cannot both install a successor over the same predecessor.
     */
    private final Object manualChecks63 = new Object();
    private final Context context;
    private final String deviceId;
    private final PeerConnectionFactory webrtcFactory;
    private final CaptureService.BrowserCapturePublication59
            originalCapturePublication59;
    private final AndroidRtcProcessOwner.Scope originalRtcScope59;
    private final boolean hostEventsEnabled;
    private volatile String deviceToken;
    private final PortalClient portal;
    private final Listener listener;
    private final BooleanSupplier anotherControllerActive;
    private final DirectP2pAuthorization.Approval guestApproval;
    private final ControllerSessionArbiter controllerArbiter;
    private final AndroidNetworkChangeMonitor networkMonitor;
    /**
     * A single daemon thread that runs runLoop for the life of the Host. close calls shutdownNow,
     * which interrupts any wait inside the loop.
     */
    private final ExecutorService lifecycle = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-p2p-host");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * A single daemon thread that runs Peer.authorize, so authorizations from all peers run one at
     * a time. BrowserReady59 records this thread when it is built and rejects guarded calls made
     * from any other thread.
     */
    private final ExecutorService authorizer =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "front-support-p2p-authorizer");
                thread.setDaemon(true);
            return thread;
    });
    private final String instanceId;
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * The current participants. The offer dispatch paths refuse a new offer once four are present,
     * and each participant task removes its own Peer in a finally block.
     */
    private final Set<Peer> peers = ConcurrentHashMap.newKeySet();
    /**
     * Exactly four worker threads behind a SynchronousQueue with AbortPolicy. A fifth concurrent
     * task is rejected with RejectedExecutionException instead of being queued. Peers, manual
     * checks and manual notifications share these four slots. afterExecute runs on the worker
     * thread after run returns, which is where the two manual task types get their completion
     * hook.
     */
    private final ExecutorService participants = new ThreadPoolExecutor(
            4, 4, 0, TimeUnit.MILLISECONDS, new SynchronousQueue<>(),
            runnable -> {
            Thread thread = new Thread(runnable, "front-support-participant");
            thread.setDaemon(true);
            return thread;
        }, new ThreadPoolExecutor.AbortPolicy()) {
        @Override
        protected void afterExecute(Runnable actual, Throwable thrown) {
            super.afterExecute(actual, thrown);
            if (actual instanceof ManualCheckTask63) {
                ((ManualCheckTask63) actual).afterOriginalRun63(thrown);
            } else if (actual instanceof AndroidManualNotifications63) {
                ((AndroidManualNotifications63) actual)
                        .afterOriginalRun63(thrown);
            }
        }
    };
    /**
     * The audio state sent to each authorized peer. It starts as CONSENT_REQUIRED, is rebroadcast
     * by setAudioStatus, and is sent again after every successful authorization and on
     * audio_enable.
     */
    private volatile AudioStreamStatus audioStatus = AudioStreamStatus.CONSENT_REQUIRED;
    private volatile boolean controlAvailable = true;
    /**
     * Null means the screen state is not yet known, and sendScreenState sends nothing until a
     * value arrives.
     */
    private volatile Boolean screenInteractive;
    /**
     * Host-level session counter. Only invalidateForClose bumps it, so any Peer install check that
     * compares against it fails after close.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Epoch of the route and credential. Work captures it at start, and ensureNetworkGeneration or
     * an install check fails once onRouteChanged, hostCredentialChanged or close has incremented
     * it.
     */
    private final AtomicInteger networkGeneration = new AtomicInteger();
    /**
     * The STUN gatherer being prepared for a new offer, kept here so a route change or close can
     * close it mid-gather. It is cleared by compare-and-set once ownership passes to a participant
     * task.
     */
    private final AtomicReference<StunCandidateGatherer> activeGatherer =
            new AtomicReference<>();
    /**
     * Shared by every Peer's DirectP2pAuthorization gate, so a capability reused on a second
     * participant is checked against the same cache.
     */
    private final CapabilityReplayCache replayCache = new CapabilityReplayCache();
    private final Object browserActivationCustodyLock59 = new Object();
    /**
     * Identity-keyed set of BrowserReady59 activations in progress, capped at four. Identity
     * semantics keep two distinct ready objects from ever colliding even if they compare equal.
     */
    private final IdentityHashMap<BrowserReady59, Boolean>
            browserActivationCustody59 = new IdentityHashMap<>();

    /**
     * Receives connection status from the signaling and session paths. It also receives controller
     * counts from publishControllerCount, plus a final count of 0 from close.
     */
    interface Listener {
        void onStatus(DirectP2pSession.Status status);

        void onControllerCountChanged(int count);
    }

    /**
     * The public constructors differ only in what they default: the stored device token, a new
     * PortalClient, a new ControllerSessionArbiter, a null WebRTC factory and disabled host
     * events. All of them reach the private constructor with no capture publication.
     */
    AndroidP2pHost(
            Context context,
            String deviceId,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval) {
        this(
                context,
                deviceId,
                HostAccountStore.deviceToken(context),
                new PortalClient(),
                listener, anotherControllerActive, guestApproval,
                new ControllerSessionArbiter());
    }

    AndroidP2pHost(
            Context context,
            String deviceId,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval,
            ControllerSessionArbiter controllerArbiter) {
        this(
                context,
                deviceId,
                HostAccountStore.deviceToken(context),
                new PortalClient(),
                listener,
                anotherControllerActive,
                guestApproval,
                controllerArbiter);
    }

    AndroidP2pHost(
            Context context,
            String deviceId,
            String deviceToken,
            PortalClient portal,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval) {
        this(
                context, deviceId, deviceToken, portal, listener, anotherControllerActive, guestApproval,
                new ControllerSessionArbiter());
    }

    AndroidP2pHost(
            Context context,
            String deviceId,
            String deviceToken,
            PortalClient portal,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval,
            ControllerSessionArbiter controllerArbiter) {
        this(context, deviceId, deviceToken, portal, listener,
                anotherControllerActive, guestApproval, controllerArbiter, null, false,
                null);
    }

    AndroidP2pHost(
            Context context,
            String deviceId,
            String deviceToken,
            PortalClient portal,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval,
            ControllerSessionArbiter controllerArbiter,
            PeerConnectionFactory webrtcFactory) {
        this(context, deviceId, deviceToken, portal, listener,
                anotherControllerActive, guestApproval, controllerArbiter, webrtcFactory,
                false);
    }

    /** Builds the Host for one original browser capture publication. */
    AndroidP2pHost(
            CaptureService.BrowserCapturePublication59 original,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval,
            ControllerSessionArbiter arbiter) {
        // Builds the Host from one capture publication, taking context, device, bearer and portal
        // from it. Host events are forced on and the factory forced to null, which the private
        // constructor requires whenever a publication is supplied.
        this(
                original.originalApplication59(),
                original.originalDevice59(),
                original.originalBearerForConstruction59(),
                original.originalPortalForConstruction59(),
                listener, anotherControllerActive, guestApproval, arbiter,
                null, true, original);
    }

    AndroidP2pHost(
            Context context,
            String deviceId,
            String deviceToken,
            PortalClient portal,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval,
            ControllerSessionArbiter controllerArbiter,
            PeerConnectionFactory webrtcFactory,
            boolean hostEventsEnabled) {
        this(
                context, deviceId, deviceToken, portal, listener, anotherControllerActive,
                guestApproval, controllerArbiter, webrtcFactory, hostEventsEnabled, null);
    }

    /**
     * Validates and stores the collaborators and opens the RTC scope, but starts nothing. Network
     * monitoring and signaling begin only in start.
     */
    private AndroidP2pHost(
            Context context,
            String deviceId,
            String deviceToken,
            PortalClient portal,
            Listener listener,
            BooleanSupplier anotherControllerActive,
            DirectP2pAuthorization.Approval guestApproval,
            ControllerSessionArbiter controllerArbiter,
            PeerConnectionFactory webrtcFactory,
            boolean hostEventsEnabled,
            CaptureService.BrowserCapturePublication59
                    originalCapturePublication59) {
        // With a publication, both call-site features must be enabled, no external WebRTC factory
        // may be given, and host events must be on. The publication then claims Host construction
        // before argument validation runs, so an invalid argument below throws after that claim
        // has been made.
        if (originalCapturePublication59 != null) {
            if (!AndroidBrowserHostCallSite59.enabled()
                    || !HostAssignmentCallSite59.enabled()
                    || webrtcFactory != null || !hostEventsEnabled) {
                throw new IllegalStateException(
                        "Actual browser Host feature remains unqualified/disabled");
            }
            originalCapturePublication59.claimHostConstructionOnMain59(
                    listener);
        }
        // deviceId must be exactly nine ASCII digits: "123456789" passes, while "12345678" or
        // "12345678a" throws. A token may be null, but if present it must be 43 characters from
        // A-Z, a-z, 0-9, underscore and hyphen.
        if (context == null || deviceId == null || !deviceId.matches("[0-9]{9}")
                || (deviceToken != null && !deviceToken.matches("[A-Za-z0-9_-]{43}"))
                || portal == null || listener == null || anotherControllerActive == null
                || guestApproval == null || controllerArbiter == null) {
            throw new IllegalArgumentException("A valid Android Host is required for P2P");
        }
        // Only the application context is kept, so the Host does not pin an Activity. The three
        // initialize calls prepare process-wide policy, asset and metrics helpers before any
        // session can use them.
        this.context = context.getApplicationContext();
        AndroidHostLicensePolicy.initialize(this.context);
        AndroidHostAssetCollector.initialize(this.context);
        AndroidDeviceMetrics.initialize(this.context);
        this.deviceId = deviceId;
        this.webrtcFactory = webrtcFactory;
        this.originalCapturePublication59 = originalCapturePublication59;
        // An RTC process scope exists only for the publication path. close closes it, and
        // createOwned routes are built inside it.
        this.originalRtcScope59 = originalCapturePublication59 == null
                ? null
                : AndroidRtcProcessOwner.PROCESS.openScope(
                        originalCapturePublication59);
        this.hostEventsEnabled = hostEventsEnabled;
        this.deviceToken = deviceToken;
        this.portal = portal;
        this.listener = listener;
        this.anotherControllerActive = anotherControllerActive;
        this.guestApproval = guestApproval;
        this.controllerArbiter = controllerArbiter;
        // The monitor reports route availability through onRouteChanged, but it is not started
        // until start.
        this.networkMonitor = new AndroidNetworkChangeMonitor(
                this.context, this::onRouteChanged);
        // A random per-object identifier. It is sent with heartbeats, event channels, offer
        // answers and activation bindings.
        byte[] suppliedInstanceId = new byte[18];
        RANDOM.nextBytes(suppliedInstanceId);
        instanceId = "android-host-" + Base64Url.encode(suppliedInstanceId);
    }

    void start() {
        // The publication is checked both before and after the running flag flips. A withdrawal
        // that races networkMonitor.start still aborts start with an exception instead of leaving
        // a loop running for a retired source.
        if (originalCapturePublication59 != null
                && !originalHostPublicationCurrent59()) {
            throw new IllegalStateException(
                    "Original source Host withdrew before start");
        }
        // compareAndSet makes a second start a no-op, so the monitor, runLoop and manual
        // notifications are each started at most once.
        if (running.compareAndSet(false, true)) {
            networkMonitor.start();
            if (originalCapturePublication59 != null
                    && !originalHostPublicationCurrent59()) {
                throw new IllegalStateException(
                        "Original Host withdrew during network monitor start");
            }
            // runLoop is queued unless the publication reports a guest identity for this Host.
            // runLoop repeats the same check, so a late change still ends it without signaling.
            if (originalCapturePublication59 == null
                    || !originalCapturePublication59.originalGuestIdentity63(this)) {
                lifecycle.execute(this::runLoop);
            }
            // Passing null asks for a first notifications owner, which is refused if one already
            // exists.
            startManualNotifications63(null);
        }
    }

    /**
     * Installs a new AndroidManualNotifications63 under manualChecks63 and runs it on the
     * participant pool. A dispatch failure is reported back to the task and recorded in
     * manualNotificationStartupFailure63. Errors are rethrown after recording, and
     * RuntimeExceptions are not.
     */
    private void startManualNotifications63(
            AndroidManualNotifications63 predecessor) {
        if (!AndroidManualCheckPolicy63.enabled()) {
            return;
        }
        if (originalCapturePublication59 == null) {
            manualNotificationStartupFailure63 = new IOException(
                    "Original guest enrollment/capture producer is not implemented");
            Log.w(TAG, "Manual incoming unavailable: original guest producer "
                    + "is unqualified");
            return;
        }
        AndroidManualNotifications63 original;
        // With a null predecessor, start only when no owner exists. With a predecessor, start only
        // when it is still the current owner and reports it may be replaced after a normal return.
        // A stale or duplicate successor request returns without changes.
        synchronized (manualChecks63) {
            // Start admits at most one replacement over the normal-return owner.
            if (predecessor == null
                    ? manualNotifications63 != null
                    : manualNotifications63 != predecessor
                            || !predecessor.mayReplaceAfterNormalReturn63()) {
                return;
            }
            original = new AndroidManualNotifications63(
                    originalCapturePublication59, this, portal, instanceId,
                    predecessor);
            manualNotifications63 = original;
        }
        Throwable failure;
        try {
            // A saturated participant pool rejects the task; the failure is recorded.
            participants.execute(original);
            original.dispatchReturned63();
            return;
        } catch (RuntimeException | Error exactFailure) {
            failure = exactFailure;
        }
        // Reached only when execute threw. The task learns it was never run, and the failure is
        // kept for later inspection.
        original.dispatchFailed63(failure);
        manualNotificationStartupFailure63 = failure;
        if (failure instanceof Error) {
            throw (Error) failure;
        }
    }

    boolean ownsManualNotifications63(AndroidManualNotifications63 original) {
        // Ownership requires the exact current instance, a running Host and a current publication.
        // A notifications object from before a close or withdrawal therefore fails even if it is
        // still the field's value.
        return original != null && manualNotifications63 == original
                && running.get() && originalHostPublicationCurrent59();
    }

    /** Starts a successor only after an owned normal return. */
    void manualNotificationReturnedNormally63(
            AndroidManualNotifications63 original) {
        // Called when a notifications task returns normally. It chains startManualNotifications63
        // with that task as predecessor, which passes the replacement rule only if the task still
        // owns the slot.
        if (ownsManualNotifications63(original)
                && original.mayReplaceAfterNormalReturn63()) {
            startManualNotifications63(original);
        }
    }

    /** At most one distinct revision becomes current; stale cannot queue behind. */
    boolean submitManualNotificationWake63(
            AndroidManualNotifications63.Wake wake) throws Exception {
        // A wake must be dispatchable, the Host running and the publication current, or the call
        // fails with IOException. If the current check still blocks a distinct check, the method
        // returns false without consuming the wake.
        if (wake == null || !wake.availableForDispatch63(this)
                || !running.get() || !originalHostPublicationCurrent59()) {
            throw new IOException("Original manual notification withdrew");
        }
        ManualCheckTask63 next;
        // The wake is claimed and the successor installed in one critical section. A second
        // submitter either sees the new task and is held back, or fails claim63 because the wake
        // was already consumed.
        synchronized (manualChecks63) {
            ManualCheckTask63 previous = currentManualCheck63;
            if (previous != null && !previous.mayAdmitDistinctCheck63()) {
                return false;
            }
            if (!wake.claim63(this)) {
                throw new IOException("Original manual notification already consumed");
            }
            next = new ManualCheckTask63(wake, previous);
            currentManualCheck63 = next;
        }
        // executeReturned is set only after execute returns, and dispatchSettled is set in finally
        // either way. ManualCheckTask63.run blocks until dispatchSettled, then refuses to proceed
        // unless executeReturned is true. A task whose dispatch threw therefore never starts a
        // preauth.
        try {
            if (!wake.currentForCheck63(this)) {
                throw new IOException("Original notification check withdrew");
            }
            participants.execute(next);
            next.executeReturned = true;
            return true;
        } catch (Exception | Error failure) {
            next.remember63(failure);
            throw failure;
        } finally {
            synchronized (next) {
                next.dispatchSettled = true;
                next.notifyAll();
            }
        }
    }

    /**
     * Main-thread-only probe answering whether a new check could be admitted now. It returns false
     * off the main looper, when the policy is disabled, or when the Host is stopped or withdrawn.
     */
    boolean mayPresentDistinctManualCheckOnMain63() {
        if (!AndroidManualCheckPolicy63.enabled()
                || Looper.myLooper() != Looper.getMainLooper()
                || !running.get() || !originalHostPublicationCurrent59()) {
            return false;
        }
        synchronized (manualChecks63) {
            return currentManualCheck63 == null
                    || currentManualCheck63.mayAdmitDistinctCheck63();
        }
    }

    /** Main-thread admission of the exact opaque browser check successor action. */
    void submitManualCheckOnMain63(
            CaptureService.OriginalManualCheckAction63 action)
            throws IOException {
        ManualCheckTask63 next;
        // Main-thread counterpart of submitManualNotificationWake63 for an explicit action. A held
        // predecessor makes it throw rather than return false, and the action's currency is
        // checked again between installation and dispatch.
        if (!AndroidManualCheckPolicy63.enabled()
                || Looper.myLooper() != Looper.getMainLooper()
                || originalCapturePublication59 == null
                || !action.currentOnMain63()) {
            throw new IOException("Original explicit manual check unavailable");
        }
        synchronized (manualChecks63) {
            ManualCheckTask63 previous = currentManualCheck63;
            if (previous != null && !previous.mayAdmitDistinctCheck63()) {
                throw new IOException("Original browser check remains held");
            }
            next = new ManualCheckTask63(action, previous);
            currentManualCheck63 = next;
        }
        try {
            if (!action.currentOnMain63()) {
                throw new IOException("Original manual check withdrew before dispatch");
            }
            participants.execute(next);
            next.executeReturned = true;
        } catch (IOException | RuntimeException | Error failure) {
            next.remember63(failure);
            throw failure;
        } finally {
            synchronized (next) {
                next.dispatchSettled = true;
                next.notifyAll();
            }
        }
    }

    boolean ownsManualPreauth63(AndroidManualPreauth63 original) {
        // The preauth is owned only while the current task holds this exact instance, has recorded
        // no failure, still has a current basis, and matches originalManualPreauth63, with the
        // Host running.
        ManualCheckTask63 task = currentManualCheck63;
        return original != null && task != null && task.original == original
                && task.first.get() == null && task.basisCurrent63()
                && originalManualPreauth63.get() == original
                && running.get() && originalHostPublicationCurrent59();
    }

    boolean ownsManualFiniteHold63(
            AndroidManualPreauth63 original,
            AndroidManualApproval63.GuardAdmission63 guard) {
        // Like ownsManualPreauth63, except the basis need not be current. Instead the preauth must
        // still hold the given finite-hold guard.
        ManualCheckTask63 task = currentManualCheck63;
        return original != null && guard != null && task != null
                && task.original == original && task.first.get() == null
                && originalManualPreauth63.get() == original
                && original.retainedFiniteHold63(guard)
                && running.get() && originalHostPublicationCurrent59();
    }

    AndroidWebRtcHostRoute createManualPreauthRoute63(
            AndroidManualPreauth63 original, String offer) throws Exception {
        // Ownership is checked before and after fetching the signaling config, because that
        // network call can block long enough for the check to be withdrawn. The route is built
        // inside the publication's RTC scope and keeps original::currentForRoute63 as its liveness
        // test.
        if (!ownsManualPreauth63(original) || !original.current()) {
            throw new IOException("Original manual Host withdrew");
        }
        PortalClient.SignalingConfig config = portal.signalingConfig();
        if (!ownsManualPreauth63(original) || !original.current()) {
            throw new IOException("Original manual Host withdrew");
        }
        return AndroidWebRtcHostRoute.createOwned(
                context,
                originalRtcScope59,
                offer,
                "stun:" + config.stunServer().host() + ":"
                        + config.stunServer().port(),
                original::currentForRoute63);
    }

    /**
     * True when the manual application has admitted capture, or when at least one peer is
     * authorized, session-authorized, still owns its RTC record and has a connected session. The
     * answer feeds the ACTIVE or IDLE heartbeat state.
     */
    boolean hasAuthorizedController() {
        AndroidManualApproval63.ApplicationAdmission63 manual =
                manualApplication63;
        if (manual != null && manual.captureAdmitted63()) {
            return true;
        }
        for (Peer peer : peers) {
            AndroidDirectSession current = peer.activeSession.get();
            if (peer.authorized.get() && peer.sessionAuthorized()
                    && peer.rtcOwnerCurrent()
                    && current != null
                    && current.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /** Count only sessions that can actually consume a capture frame. */
    boolean hasControllerReadyForFrame() {
        // Uses the same peer tests as hasAuthorizedController, but asks each session whether it
        // wants a fresh frame instead of whether it is connected. The manual application counts
        // when it wants a frame.
        AndroidManualApproval63.ApplicationAdmission63 manual =
                manualApplication63;
        if (manual != null && manual.wantsFrame63()) {
            return true;
        }
        for (Peer peer : peers) {
            AndroidDirectSession current = peer.activeSession.get();
            if (peer.authorized.get() && peer.sessionAuthorized()
                    && peer.rtcOwnerCurrent()
                    && current != null
                    && current.wantsFreshVideo()) {
                return true;
            }
        }
        return false;
    }

    int jpegQualityLimit() {
        // Starts at 82 and takes the minimum over the manual application and every connected
        // authorized peer. For example, a manual limit of 70 and one peer at 60 gives 60; with no
        // controllers the result stays 82.
        int limit = 82;
        AndroidManualApproval63.ApplicationAdmission63 manual =
                manualApplication63;
        if (manual != null) {
            limit = Math.min(limit, manual.qualityLimit63());
        }
        for (Peer peer : peers) {
            AndroidDirectSession current = peer.activeSession.get();
            if (peer.authorized.get() && peer.sessionAuthorized()
                    && peer.rtcOwnerCurrent()
                    && current != null
                    && current.isConnected()) {
                limit = Math.min(limit, current.videoQualityLimit());
            }
        }
        return limit;
    }

    /**
     * Synchronized on the Host, so concurrent callers from participant, authorizer and retire
     * paths deliver counts one at a time. It counts connected authorized peers plus one for a
     * manual application that has admitted capture.
     */
    private synchronized void publishControllerCount() {
        int count = 0;
        for (Peer peer : peers) {
            AndroidDirectSession current = peer.activeSession.get();
            if (peer.authorized.get() && peer.sessionAuthorized()
                    && peer.rtcOwnerCurrent()
                    && current != null && current.isConnected()) {
                count++;
            }
        }
        AndroidManualApproval63.ApplicationAdmission63 manual =
                manualApplication63;
        if (manual != null && manual.captureAdmitted63()) {
            count++;
        }
        listener.onControllerCountChanged(count);
    }

    void offerJpeg(byte[] jpeg) {
        // The manual application receives every frame. Peers receive it once authorized and
        // RTC-current, even while their session is not yet connected, and each session decides
        // whether to use it.
        AndroidManualApproval63.ApplicationAdmission63 manual =
                manualApplication63;
        if (manual != null) {
            manual.offerJpeg63(jpeg);
        }
        for (Peer peer : peers) {
            AndroidDirectSession current = peer.activeSession.get();
            if (peer.authorized.get() && peer.sessionAuthorized()
                    && peer.rtcOwnerCurrent()
                    && current != null) {
                current.offerVideo(jpeg);
            }
        }
    }

    void offerAudio(byte[] pcm) {
        // Audio goes only to authorized peers. The manual application has no audio path here.
        for (Peer peer : peers) {
            AndroidDirectSession current = peer.activeSession.get();
            if (peer.authorized.get() && peer.sessionAuthorized()
                    && peer.rtcOwnerCurrent()
                    && current != null) {
                current.offerAudio(pcm);
            }
        }
    }

    void setAudioStatus(AudioStreamStatus state) {
        // The new state is stored first so the per-peer send reads it. Peers that are not
        // authorized skip the send and get the state after authorization instead.
        audioStatus = state;
        for (Peer peer : peers) {
            peer.sendAudioStatus();
        }
    }

    void setControlAvailable(boolean available) {
        // Stored before broadcasting. The manual application is told through sendStatus63, and
        // each authorized peer through its control channel.
        controlAvailable = available;
        AndroidManualApproval63.ApplicationAdmission63 manual =
                manualApplication63;
        if (manual != null) {
            manual.sendStatus63();
        }
        for (Peer peer : peers) {
            peer.sendControlStatus();
        }
    }

    void setScreenInteractive(Boolean interactive) {
        // A null value is stored but never sent, because sendScreenState skips an unknown state.
        screenInteractive = interactive;
        for (Peer peer : peers) {
            peer.sendScreenState();
        }
    }

    ControllerSessionArbiter.Lease retainManualApplication63(
            AndroidManualApproval63.ApplicationAdmission63 actual)
            throws IOException {
        // The application must belong to this Host's publication. Under routeInstallLock only one
        // application can be held. If the arbiter has no DIRECT lease free, the field is reset
        // before throwing, so a failed retain leaves no partial state.
        if (actual == null || !running.get()
                || originalCapturePublication59 == null
                || !actual.belongsTo63(
                originalCapturePublication59, this)) {
            throw new IOException("Original manual app source unavailable");
        }
        synchronized (routeInstallLock) {
            if (manualApplication63 != null || manualController63 != null) {
                throw new IOException("Original manual app remains held");
            }
            manualApplication63 = actual;
            ControllerSessionArbiter.Lease lease = controllerArbiter.tryAcquire(
                    ControllerSessionArbiter.Transport.DIRECT);
            if (lease == null) {
                manualApplication63 = null;
                throw new IOException("Original manual participant unavailable");
            }
            manualController63 = lease;
            return lease;
        }
    }

    boolean ownsManualApplication63(
            AndroidManualApproval63.ApplicationAdmission63 actual,
            ControllerSessionArbiter.Lease lease) {
        // Holding requires both the same application and the same lease that
        // retainManualApplication63 returned, while the Host is running.
        return actual != null && manualApplication63 == actual
                && lease != null && manualController63 == lease && running.get();
    }

    int controllerCountForManualPreparation63(
            AndroidManualApproval63.ApplicationAdmission63 actual)
            throws IOException {
        // Counts the manual application as 1 and adds each connected authorized peer. For example,
        // two such peers give 3. It fails unless the given application is the held one and still
        // preparing for this publication.
        if (actual == null || manualApplication63 != actual
                || originalCapturePublication59 == null
                || !actual.preparingForPublication63(
                originalCapturePublication59, this)) {
            throw new IOException("Original manual app preparation withdrew");
        }
        int count = 1;
        for (Peer peer : peers) {
            AndroidDirectSession current = peer.activeSession.get();
            if (peer.authorized.get() && peer.sessionAuthorized()
                    && peer.rtcOwnerCurrent()
                    && current != null
                    && current.isConnected()) {
                count++;
            }
        }
        return count;
    }

    void retireManualApplication63(
            AndroidManualApproval63.ApplicationAdmission63 actual) {
        ControllerSessionArbiter.Lease lease;
        // Only the held application can retire itself, and a stale instance returns without
        // touching the lease. The lease is released outside the lock and the new count is then
        // published.
        synchronized (routeInstallLock) {
            if (manualApplication63 != actual) {
                return;
            }
            manualApplication63 = null;
            lease = manualController63;
            manualController63 = null;
        }
        controllerArbiter.release(lease);
        publishControllerCount();
    }

    boolean retainsPendingManualCapture63() {
        AndroidManualApproval63.ApplicationAdmission63 actual =
                manualApplication63;
        // True only while an application is held and still has a capture pending.
        return actual != null && actual.pendingCapture63();
    }

    /**
     * Publication path of the lifecycle loop. It registers a listener exchange with the
     * publication, waits for a route, then runs exactly one signaling generation. That generation
     * is expected to end through the exchange's terminal cleanup. Any failure is recorded on the
     * exchange, which then selects what to throw. An interrupt is re-asserted on the thread both
     * when it is caught and when it is selected.
     */
    private void runOriginalBrowserListenerLoop59() {
        HostBrowserListener59.Exchange original = new HostBrowserListener59.Exchange(
                originalCapturePublication59, this, portal, instanceId);
        try {
            originalCapturePublication59.retainOriginalListenerAttempt59(this, original);
            awaitAvailableRoute();
            if (!running.get()) {
                throw new IOException("Original browser listener withdrew before entry");
            }
            runSignalingGeneration();
            if (!original.originalTerminalCleanupReturned59()) {
                throw new IOException("Original browser event body unexpectedly returned");
            }
        } catch (Exception | Error failure) {
            original.remember59(failure);
            if (failure instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            try {
                original.throwSelected59();
            } catch (Exception selected) {
                if (selected instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    /**
     * Retries signaling generations until running turns false. Without a publication it backs off
     * exponentially after failures. With host events enabled it also limits attempts per route and
     * token pair.
     */
    private void runLoop() {
        if (originalCapturePublication59 != null) {
            if (originalCapturePublication59.originalGuestIdentity63(this)) {
                return;
            }
            runOriginalBrowserListenerLoop59();
            return;
        }
        int failures = 0;
        int eventAttempts = 0;
        // -1 cannot equal any captured generation, so the first pass always resets the attempt
        // counter.
        int lastRoute = -1;
        String lastToken = null;
        while (running.get()) {
            int generation = networkGeneration.get();
            try {
                awaitAvailableRoute();
                if (!running.get()) {
                    return;
                }
                generation = networkGeneration.get();
                if (hostEventsEnabled) {
                    String token = originalAssignedToken59();
                    // A new route or a different assigned token starts a fresh budget of four
                    // event attempts.
                    if (lastRoute != generation || !Objects.equals(lastToken, token)) {
                        lastRoute = generation;
                        lastToken = token;
                        eventAttempts = 0;
                    }
                    // With no token, or after four attempts on the same route and token, the loop
                    // waits on retryWake without a timeout. It resumes only when a route change,
                    // credential change or close calls notifyAll. The conditions are rechecked
                    // under the lock, so a notify sent just before the wait is not missed.
                    if (token == null || eventAttempts >= 4) {
                        synchronized (retryWake) {
                            if (running.get()
                                    && networkGeneration.get() == generation
                                    && Objects.equals(token, originalAssignedToken59())) {
                                retryWake.wait();
                            }
                        }
                        continue;
                    }
                    eventAttempts++;
                }
                runSignalingGeneration();
                // A generation that returns normally clears the failure count, so the next failure
                // starts again at a one-second backoff.
                failures = 0;
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            } catch (NetworkChangedException changed) {
                // A route change is not a failed online attempt.
                failures = 0;
            } catch (Exception failure) {
                if (!running.get()) {
                    return;
                }
                // With three failures in a row the backoff is 4 seconds; see sleepBackoff for the
                // full progression. A route change during the wait ends it early.
                failures++;
                Log.w(TAG, "Direct signaling temporarily unavailable: "
                        + safeFailure(failure));
                try {
                    sleepBackoff(failures, generation);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * One signaling attempt on the captured route generation. It resolves a token and fetches the
     * config, then either runs the event stream or heartbeats and polls until one offer arrives.
     * That offer goes to a new Peer on the participant pool. ensureNetworkGeneration runs after
     * each network call, so a route change surfaces promptly as NetworkChangedException.
     */
    private void runSignalingGeneration() throws Exception {
        int generation = networkGeneration.get();
        StunCandidateGatherer gathered = null;
        try {
            // With host events the token must be the currently assigned one, and it is copied into
            // deviceToken because the event handlers and rtcIdentityCurrent compare against that
            // field. Without host events, resolveDeviceToken may enroll a new credential.
            String activeDeviceToken = hostEventsEnabled
                    ? originalAssignedToken59()
                    : resolveDeviceToken();
            if (activeDeviceToken == null) {
                throw new IOException("Assigned Host event credential required");
            }
            if (hostEventsEnabled) {
                deviceToken = activeDeviceToken;
            }
            ensureNetworkGeneration(generation);
            PortalClient.SignalingConfig config = portal.signalingConfig();
            ensureNetworkGeneration(generation);
            if (hostEventsEnabled) {
                runEventGeneration(activeDeviceToken, config, generation);
                return;
            }
            // Poll mode announces itself with a heartbeat that can already return an offer. The
            // state is ACTIVE when a controller is authorized and IDLE otherwise.
            listener.onStatus(DirectP2pSession.Status.SIGNALING_CONNECTED);
            PortalClient.SignalingOffer offer = portal.signalingHeartbeat(
                    activeDeviceToken, deviceId, instanceId, HostPresenceClient.versionName(context),
                    Collections.emptyList(), hasAuthorizedController() ? "ACTIVE" : "IDLE");
            ensureNetworkGeneration(generation);
            listener.onStatus(DirectP2pSession.Status.REMOTE_DEVICE_ONLINE);
            // The next heartbeat is due one interval later. For example, an interval of 30 seconds
            // gives a deadline 30,000 ms out. Between heartbeats the loop long-polls for an offer.
            long nextHeartbeat = System.currentTimeMillis() + config.heartbeatIntervalSeconds() * 1_000L;
            while (running.get() && offer == null) {
                offer = portal.pollSignalingOffer(activeDeviceToken, deviceId, 25);
                ensureNetworkGeneration(generation);
                if (offer == null && System.currentTimeMillis() >= nextHeartbeat) {
                    offer = portal.signalingHeartbeat(
                            activeDeviceToken,
                            deviceId,
                            instanceId,
                            HostPresenceClient.versionName(context),
                            Collections.emptyList(),
                            hasAuthorizedController() ? "ACTIVE" : "IDLE");
                    nextHeartbeat = System.currentTimeMillis()
                            + config.heartbeatIntervalSeconds() * 1_000L;
                    ensureNetworkGeneration(generation);
                }
            }
            if (!running.get() || offer == null) {
                return;
            }
            // An offer whose session id matches an existing Peer is already being handled. The
            // short sleep keeps a repeated offer from spinning this loop.
            for (Peer existing : peers) {
                if (existing.offerId.equals(offer.sessionId())) {
                    // The offer is already handled by a participant.
                    Thread.sleep(100);
                    return;
                }
            }
            // At four peers the offer is closed on the portal instead of waiting, so the
            // controller is not left holding an unanswered session.
            if (peers.size() >= 4) {
                closeOfferQuietly(activeDeviceToken, offer.sessionId());
                return;
            }
            // Only true direct UDP offers need local STUN candidates, gathered with a 3,000
            // timeout. Relay and browser WebRTC offers skip gathering, and an unusable gather
            // closes the offer and fails the attempt.
            if (!offer.browserRelay() && !offer.browserWebRtc()) {
                gathered = StunCandidateGatherer.gather(
                        config.stunServer().host(), config.stunServer().port(), 3_000);
                activeGatherer.set(gathered);
                if (!DirectInternetReadiness.shouldAttemptDirect(gathered)) {
                    closeOfferQuietly(activeDeviceToken, offer.sessionId());
                    throw new IOException("No usable direct UDP candidate is available");
                }
            }
            ensureNetworkGeneration(generation);
            // Effectively-final copies for the lambda. The Peer takes ownership of the gatherer
            // and closes it in Peer.close.
            StunCandidateGatherer owned = gathered;
            PortalClient.SignalingOffer selected = offer;
            Peer peer = new Peer(owned, selected.sessionId(),
                    "SAVED_ACCOUNT".equals(selected.accessMode()), selected.browserWebRtc());
            // The Peer joins the set before the task is submitted, so a route change that closes
            // every peer also reaches one still waiting to start.
            peers.add(peer);
            try {
                // The participant task always cleans up, in order: close the Peer, drop it from
                // the set, close the portal session, and republish the controller count.
                participants.execute(() -> {
                    try {
                        peer.handleOffer(activeDeviceToken, config, owned, selected, generation);
                    } catch (Exception failure) {
                        Log.w(TAG, "Participant ended: " + safeFailure(failure));
                    } finally {
                        peer.close();
                        peers.remove(peer);
                        closeOfferQuietly(activeDeviceToken, selected.sessionId());
                        publishControllerCount();
                    }
                });
                // Once the task is accepted, the gatherer belongs to the Peer. Clearing the local
                // keeps the finally block below from closing it.
                activeGatherer.compareAndSet(owned, null);
                gathered = null;
            } catch (RejectedExecutionException participantLimit) {
                peers.remove(peer);
                peer.close();
                closeOfferQuietly(activeDeviceToken, selected.sessionId());
            }
        } catch (Exception failure) {
            // Any failure that coincides with a generation change is reported as a route change,
            // so runLoop does not count it toward backoff.
            if (generation != networkGeneration.get()) {
                throw new NetworkChangedException(failure);
            }
            throw failure;
        } finally {
            if (gathered != null) {
                activeGatherer.compareAndSet(gathered, null);
                gathered.close();
            }
        }
    }

    /**
     * Runs one host event stream. The channel comes from the portal, or from the publication's
     * listener exchange when there is one. Only one channel can be active. Each wake fetches the
     * exact offer and dispatches it to a new Peer, and every exit closes this channel's peers and
     * the channel itself.
     */
    private void runEventGeneration(
            String token,
            PortalClient.SignalingConfig config,
            int generation) throws Exception {
        // The token captured at the start of the generation must still be the assigned one, or the
        // stream is never opened.
        if (!token.equals(originalAssignedToken59())) {
            throw new IOException("Assigned Host event credential retired");
        }
        HostBrowserListener59.Exchange owned =
                originalCapturePublication59 == null
                        ? null
                        : originalCapturePublication59
                                .originalListenerAttemptForHost59(this);
        HostEventChannel channel;
        if (owned == null) {
            channel = portal.hostEventChannel(
                    token, deviceId, instanceId,
                    List.of("udp-p2p-v1", "guest-attended-v1", "browser-relay-v1"));
        } else {
            channel = owned.prepareOriginalChannel59();
        }
        // A second concurrent generation finds the slot taken, closes its own channel and fails,
        // so two readers never consume events at once.
        if (!activeHostEvents.compareAndSet(null, channel)) {
            channel.close();
            throw new IOException("Host event owner occupied");
        }
        // The channel is current only while the Host runs, this channel still occupies the slot,
        // the route generation is unchanged, the publication is current, and the token is both the
        // stored and the assigned one. A publication path additionally needs the exchange to own
        // the channel.
        BooleanSupplier current = () -> running.get()
                && activeHostEvents.get() == channel
                && networkGeneration.get() == generation
                && originalHostPublicationCurrent59()
                && token.equals(deviceToken)
                && token.equals(originalAssignedToken59())
                && (owned == null || owned.originalChannelCurrent59(channel));
        // For the publication path the reader test brackets the full current check with the
        // running, slot and generation checks, evaluated both before and after it.
        BooleanSupplier sameReader = owned == null
                ? current
                : () -> running.get() && activeHostEvents.get() == channel
                && networkGeneration.get() == generation
                && current.getAsBoolean()
                && running.get() && activeHostEvents.get() == channel
                && networkGeneration.get() == generation;
        // Active work on the publication path also requires the exchange's active-work flag, read
        // both before and after the reader test.
        BooleanSupplier sameActiveWork = owned == null
                ? current
                : () -> owned.activeWorkCurrent59()
                && sameReader.getAsBoolean()
                && owned.activeWorkCurrent59();
        try {
            HostEventStreamReader.Handler handler = new HostEventStreamReader.Handler() {
                @Override
                public void ready(long listenerGeneration) throws IOException {
                    // The ready signal is rejected once the channel is no longer current. Throwing
                    // from the handler ends the consume call.
                    if (!current.getAsBoolean()) {
                        throw new IOException("Original Host event owner retired");
                    }
                    if (owned != null) {
                        owned.observeOriginalReady59(channel, listenerGeneration);
                    }
                    listener.onStatus(DirectP2pSession.Status.SIGNALING_CONNECTED);
                }

                @Override
                public void wake(long listenerGeneration, String sessionId) throws IOException {
                    // Wakes are ignored only for sessions that already have a Peer. Anything else
                    // is fetched by its exact session id and listener generation.
                    if (!sameActiveWork.getAsBoolean()) {
                        throw new IOException("Original Host event active work retired");
                    }
                    for (Peer peer : peers) {
                        if (peer.offerId.equals(sessionId)) {
                            // Already handled by an existing participant.
                            return;
                        }
                    }
                    PortalClient.HostEventOffer observed;
                    try {
                        // Fetch failures become IOException, which ends the stream and lets
                        // runLoop retry.
                        observed = portal.signalingEventOffer(
                                token, deviceId, instanceId, listenerGeneration, sessionId);
                    } catch (Exception failedFetch) {
                        throw new IOException(
                                "Exact Host wake lookup failed", failedFetch);
                    }
                    // The offer is validated while holding routeInstallLock, with ownership
                    // checked both before and after. Without a publication the portal records the
                    // observed offer; with one, requireOriginalBrowserWake59 enforces the
                    // browser-only offer shape and version.
                    synchronized (routeInstallLock) {
                        // Checked under the route lock so route changes cannot interleave.
                        if (!sameActiveWork.getAsBoolean()) {
                            throw new IOException(
                                    "Original Host event active work retired");
                        }
                        if (originalCapturePublication59 == null) {
                            portal.observeHostEventOffer(deviceId, observed);
                        } else {
                            requireOriginalBrowserWake59(token, observed);
                        }
                        if (!sameActiveWork.getAsBoolean()) {
                            throw new IOException(
                                    "Original Host event active work retired");
                        }
                    }
                    // A wake may carry no offer, in which case nothing is dispatched. A failed
                    // dispatch ends the stream as an IOException.
                    if (observed.offer() != null) {
                        try {
                            dispatchEventOffer(
                                    token, config, observed.offer(),
                                    generation, channel, sameActiveWork);
                        } catch (Exception failedDispatch) {
                            throw new IOException(
                                    "Original Host event dispatch ended",
                                    failedDispatch);
                        }
                    }
                }
            };
            if (owned == null) {
                // Without a publication the channel is consumed under current. With one, the
                // browser-terminal variant uses sameReader, and the returned terminal body is
                // handed back to the exchange.
                channel.consume(current, handler);
            } else {
                HostEventStreamReader.BrowserBody59 terminal =
                        channel.consumeBrowserTerminal59(sameReader, handler);
                owned.observeOriginalTerminalBody59(channel, terminal);
            }
        } catch (Exception | Error problem) {
            if (owned != null) {
                owned.remember59(problem);
            }
            throw problem;
        } finally {
            // Without a publication the slot is freed and only peers created from this channel are
            // closed before the channel. With one, each close failure is recorded on the exchange
            // instead of escaping, and the exchange then throws whatever failure it selected.
            if (owned == null) {
                activeHostEvents.compareAndSet(channel, null);
                try {
                    for (Peer peer : peers) {
                        if (peer.originalEventChannel == channel) {
                            peer.close();
                        }
                    }
                } finally {
                    channel.close();
                }
            } else {
                for (Peer peer : peers) {
                    if (peer.originalEventChannel == channel) {
                        try {
                            peer.close();
                        } catch (RuntimeException | Error closeFailed) {
                            owned.remember59(closeFailed);
                        }
                    }
                }
                try {
                    channel.close();
                } catch (RuntimeException | Error closeFailed) {
                    owned.remember59(closeFailed);
                }
                owned.throwSelected59();
            }
        }
    }

    /**
     * Event-path counterpart of the offer handling in runSignalingGeneration. The Peer carries the
     * channel and the owner test, so sessionAuthorized fails once the stream is retired. The
     * membership update happens under routeInstallLock.
     */
    private void dispatchEventOffer(
            String token,
            PortalClient.SignalingConfig config,
            PortalClient.SignalingOffer offer,
            int generation,
            HostEventChannel channel,
            BooleanSupplier eventOwner) throws Exception {
        StunCandidateGatherer gathered = null;
        try {
            ensureNetworkGeneration(generation);
            // A retired owner, a stopped Host or a changed token drops the offer quietly. This is
            // not an error, because the stream itself decides whether to end.
            if (!eventOwner.getAsBoolean() || !running.get()
                    || !token.equals(originalAssignedToken59())) {
                return;
            }
            for (Peer existing : peers) {
                if (existing.offerId.equals(offer.sessionId())) {
                    return;
                }
            }
            if (peers.size() >= 4) {
                closeOfferQuietly(token, offer.sessionId());
                return;
            }
            if (!offer.browserRelay() && !offer.browserWebRtc()) {
                gathered = StunCandidateGatherer.gather(
                        config.stunServer().host(), config.stunServer().port(), 3_000);
                activeGatherer.set(gathered);
                if (!DirectInternetReadiness.shouldAttemptDirect(gathered)) {
                    closeOfferQuietly(token, offer.sessionId());
                    throw new IOException("No usable direct UDP candidate");
                }
            }
            ensureNetworkGeneration(generation);
            StunCandidateGatherer owned = gathered;
            Peer peer = new Peer(owned, offer.sessionId(),
                    "SAVED_ACCOUNT".equals(offer.accessMode()),
                    offer.browserWebRtc(), channel, eventOwner);
            // Owner, running, generation and token are checked in the same critical section as the
            // set insertion. A concurrent onRouteChanged either sees the new Peer and closes it,
            // or makes this check fail.
            synchronized (routeInstallLock) {
                // The owner check and membership update are atomic with route changes.
                if (!eventOwner.getAsBoolean() || !running.get()
                        || networkGeneration.get() != generation
                        || !token.equals(originalAssignedToken59())) {
                    peer.close();
                    return;
                }
                peers.add(peer);
            }
            // Submission and cleanup match the poll path. A rejected task closes the Peer and the
            // offer, and the finally below closes a gatherer whose ownership never passed.
            try {
                participants.execute(() -> {
                    try {
                        peer.handleOffer(token, config, owned, offer, generation);
                    } catch (Exception failure) {
                        Log.w(TAG, "Participant ended: " + safeFailure(failure));
                    } finally {
                        peer.close();
                        peers.remove(peer);
                        closeOfferQuietly(token, offer.sessionId());
                        publishControllerCount();
                    }
                });
                activeGatherer.compareAndSet(owned, null);
                gathered = null;
            } catch (RejectedExecutionException participantLimit) {
                peers.remove(peer);
                peer.close();
                closeOfferQuietly(token, offer.sessionId());
            }
        } finally {
            if (gathered != null) {
                activeGatherer.compareAndSet(gathered, null);
                gathered.close();
            }
        }
    }

    private boolean awaitControllerSlot(long offerExpiresAtMillis, int generation)
            throws NetworkChangedException, InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.min(
                CONTROLLER_HANDOFF_WAIT_MILLIS,
                Math.max(0L, offerExpiresAtMillis - System.currentTimeMillis() - 500L)));
        while (running.get()) {
            ensureNetworkGeneration(generation);
            if (!anotherControllerActive.getAsBoolean()) {
                return true;
            }
            long remaining = deadline - System.nanoTime();
            if (remaining <= 0) {
                return false;
            }
            synchronized (retryWake) {
                TimeUnit.NANOSECONDS.timedWait(
                        retryWake, Math.min(TimeUnit.MILLISECONDS.toNanos(
                                CONTROLLER_HANDOFF_POLL_MILLIS), remaining));
            }
        }
        return false;
    }

    private void ensureNetworkGeneration(int expectedGeneration) throws NetworkChangedException {
        // Throws with a null cause, so callers can tell a route change from a transport or portal
        // failure.
        if (!networkGenerationMatches(expectedGeneration, networkGeneration.get())) {
            throw new NetworkChangedException(null);
        }
    }

    /**
     * Plain equality, kept as its own static method so generation comparisons share one rule.
     */
    static boolean networkGenerationMatches(int expected, int current) {
        return expected == current;
    }

    /**
     * Runs installer only if, under lock, the Host is running, both generations still match and
     * the session reports itself available. Because onRouteChanged and invalidateForClose change
     * these values under the same lock, an install either completes before them or not at all. An
     * exception from installer escapes with the lock released.
     */
    static boolean installIfGenerationCurrent(
            Object lock,
            AtomicBoolean running,
            AtomicInteger currentNetworkGeneration,
            int expectedNetworkGeneration,
            AtomicInteger currentSessionGeneration,
            int expectedSessionGeneration,
            BooleanSupplier sessionAvailable,
            Runnable installer) {
        synchronized (lock) {
            if (!running.get()
                    || !networkGenerationMatches(expectedNetworkGeneration,
                    currentNetworkGeneration.get())
                    || expectedSessionGeneration != currentSessionGeneration.get()
                    || !sessionAvailable.getAsBoolean()) {
                return false;
            }
            installer.run();
            return true;
        }
    }

    /**
     * The first call bumps both generations, clears running and runs the invalidator under the
     * lock, then returns true. Later calls see running false and return false, which is how close
     * runs its teardown once.
     */
    static boolean invalidateForClose(
            Object lock,
            AtomicBoolean running,
            AtomicInteger networkGeneration,
            AtomicInteger sessionGeneration,
            Runnable invalidator) {
        synchronized (lock) {
            if (!running.get()) {
                return false;
            }
            networkGeneration.incrementAndGet();
            sessionGeneration.incrementAndGet();
            running.set(false);
            invalidator.run();
            return true;
        }
    }

    /**
     * Ignored once stopped. The generation bump and the closing of every peer happen under
     * routeInstallLock. Blocking requests, the event channel and any gatherer are then cancelled
     * outside it, and waiters on retryWake are woken so runLoop reconnects on the new route.
     */
    private void onRouteChanged(boolean available) {
        if (!running.get()) {
            return;
        }
        String status;
        synchronized (routeInstallLock) {
            // The route lock is the exact boundary for signaling epochs.
            networkGeneration.incrementAndGet();
            for (Peer peer : peers) {
                peer.close();
            }
            status = available
                    ? "Route changed; rebuilding direct candidates"
                    : "Route unavailable; closing stale direct candidates";
        }
        Log.i(TAG, status);
        // These cancellations make blocked portal calls, the event stream and an in-flight STUN
        // gather return early. Their failures then surface as NetworkChangedException.
        portal.cancelInFlightRequest();
        HostEventChannel events = activeHostEvents.getAndSet(null);
        if (events != null) {
            events.close();
        }
        StunCandidateGatherer gathered = activeGatherer.getAndSet(null);
        if (gathered != null) {
            gathered.close();
        }
        listener.onStatus(available
                ? DirectP2pSession.Status.ATTEMPTING_DIRECT
                : DirectP2pSession.Status.NAT_TRAVERSAL_FAILED);
        synchronized (retryWake) {
            retryWake.notifyAll();
        }
    }

    /**
     * Treats a new assigned credential like a route change, but only with host events enabled and
     * while running. Peers and the channel are closed so nothing keeps using the old token, and
     * runLoop is woken to reset its attempt budget.
     */
    void hostCredentialChanged() {
        if (!hostEventsEnabled || !running.get()) {
            return;
        }
        synchronized (routeInstallLock) {
            networkGeneration.incrementAndGet();
            for (Peer peer : peers) peer.close();
        }
        HostEventChannel previous = activeHostEvents.getAndSet(null);
        if (previous != null) previous.close();
        portal.cancelInFlightRequest();
        StunCandidateGatherer gathered = activeGatherer.getAndSet(null);
        if (gathered != null) gathered.close();
        synchronized (retryWake) {
            retryWake.notifyAll();
        }
    }

    /** Reserves the listener end for the exact original capture publication. */
    HostBrowserListenerEnd59 reserveOriginalHostLifecycleEnd59(
            CaptureService.BrowserCapturePublication59 exactSource)
            throws IOException {
        // Only the exact publication this Host was built with may reserve the end. The reservation
        // captures the current networkGeneration for later ownsOriginalListenerEnd59 checks.
        if (exactSource == null
                || exactSource != originalCapturePublication59) {
            throw new IOException(
                    "Exact original Host capture required");
        }
        HostBrowserListener59.Exchange original =
                exactSource.retainedOriginalListenerForEnd59(this);
        return original.reserveOriginalEnd59(
                this, networkGeneration.get());
    }

    boolean ownsOriginalListenerEnd59(
            HostBrowserListener59.Exchange exact,
            HostEventChannel channel,
            int generation) {
        // The running, slot and generation checks are evaluated both before and after asking the
        // publication about the listener attempt.
        return originalCapturePublication59 != null
                && exact != null && channel != null
                && running.get()
                && activeHostEvents.get() == channel
                && networkGeneration.get() == generation
                && originalCapturePublication59
                .ownsOriginalListenerAttempt59(this, exact)
                && running.get()
                && activeHostEvents.get() == channel
                && networkGeneration.get() == generation;
    }

    private boolean originalHostPublicationCurrent59() {
        // Without a publication the Host is always considered current.
        return originalCapturePublication59 == null
                || originalCapturePublication59
                .currentForOriginalHost59(this);
    }

    private String originalAssignedToken59() {
        // Without a publication the token is re-read from HostAccountStore on each call, so a
        // stored credential change is seen at once. With one, the publication supplies the bearer.
        return originalCapturePublication59 == null
                ? HostAccountStore.deviceToken(context)
                : originalCapturePublication59
                        .originalBearerForHost59(this);
    }

    private long originalHostAuthorizationVersion59() {
        // Version of the host's authorization. Without a publication it comes from the portal,
        // otherwise from the publication.
        return originalCapturePublication59 == null
                ? portal.hostAuthorizationVersion()
                : originalCapturePublication59
                        .originalAuthorizationVersionForHost59(this);
    }

    /**
     * Admits a browser wake only if the publication is current, the token is still assigned, the
     * version is at least 1 and equals the observed one, and a license is required. Any offer must
     * be browser WebRTC, not relay, SAVED_ACCOUNT, need no host approval, carry no controller
     * candidates, and request exactly VIEW and REMOTE_CONTROL. Currency, version and token are
     * read again at the end to catch a change during validation.
     */
    private void requireOriginalBrowserWake59(
            String token, PortalClient.HostEventOffer observed)
            throws IOException {
        long originalVersion = originalHostAuthorizationVersion59();
        if (originalCapturePublication59 == null
                || !originalHostPublicationCurrent59()
                || token == null
                || !token.equals(originalAssignedToken59())
                || originalVersion < 1 || observed == null
                || observed.authorizationVersion() != originalVersion
                || !observed.licenseRequired()) {
            throw new IOException(
                    "Original assigned browser wake metadata changed");
        }
        PortalClient.SignalingOffer offer = observed.offer();
        if (offer != null && (!offer.browserWebRtc()
                || offer.browserRelay()
                || !"SAVED_ACCOUNT".equals(offer.accessMode())
                || offer.requiresHostApproval()
                || !offer.controllerCandidates().isEmpty()
                || !offer.requestedPermissions().equals(
                Set.of("VIEW", "REMOTE_CONTROL")))) {
            throw new IOException(
                    "Original browser-only Host offer mode changed");
        }
        if (!originalHostPublicationCurrent59()
                || originalVersion != originalHostAuthorizationVersion59()
                || !token.equals(originalAssignedToken59())) {
            throw new IOException(
                    "Original browser wake owner retired");
        }
    }

    /**
     * With a publication only its bearer is used. Otherwise the order is: a well-formed stored
     * token, then the current field if well-formed, then enrollment. The chosen value is written
     * back to deviceToken, so later rtcIdentityCurrent checks compare against it.
     */
    private String resolveDeviceToken() throws Exception {
        if (originalCapturePublication59 != null) {
            String original = originalAssignedToken59();
            if (original == null) {
                throw new IOException(
                        "Original assigned projection Host withdrew");
            }
            return original;
        }
        String assigned = originalAssignedToken59();
        if (assigned != null && assigned.matches("[A-Za-z0-9_-]{43}")) {
            deviceToken = assigned;
            return assigned;
        }
        String current = deviceToken;
        if (current != null && current.matches("[A-Za-z0-9_-]{43}")) {
            return current;
        }
        String enrolled = GuestHostCredentialStore.getOrEnroll(
                context, deviceId, instanceId,
                HostPresenceClient.versionName(context), portal);
        deviceToken = enrolled;
        return enrolled;
    }

    /**
     * Takes custody of a ready activation. It fails for a stale activation, one already in
     * custody, or when four are already held.
     */
    private void retainBrowserActivation59(BrowserReady59 original) throws IOException {
        if (original == null || !original.currentOriginal59()) {
            throw new IOException("Original browser activation retired before reservation");
        }
        synchronized (browserActivationCustodyLock59) {
            if (browserActivationCustody59.containsKey(original)
                    || browserActivationCustody59.size() >= 4) {
                throw new IOException("Original browser activation custody occupied/held");
            }
            browserActivationCustody59.put(original, Boolean.TRUE);
        }
    }

    private void releaseNormalBrowserActivation59(BrowserReady59 original) throws IOException {
        // The activation must have published normally before its custody entry can be released. A
        // missing entry is an error rather than a silent success.
        original.requirePublishedNormal59();
        synchronized (browserActivationCustodyLock59) {
            if (browserActivationCustody59.get(original) != Boolean.TRUE) {
                throw new IOException("Exact browser activation reservation missing");
            }
            browserActivationCustody59.remove(original);
        }
    }

    /**
     * Captures every fact that browser activation depends on: host, Peer, transport, lease, signed
     * authorization, guards, bearer, deadlines and Peer generation. It is built on the authorizer
     * thread inside the Peer's lock. Every guarded accessor re-checks all of them through
     * currentOriginal59. A failure or a retire makes every later check fail.
     */
    static final class BrowserReady59 {
        private final AtomicReference<Throwable> first =
                new AtomicReference<>();
        private final AtomicBoolean withdrawn = new AtomicBoolean();
        private final AndroidP2pHost host;
        private final Peer peer;
        private final AndroidDirectSession transport;
        private final ControllerSessionArbiter.Lease controller;
        private final DirectP2pAuthorization.Result authorization;
        private final DirectP2pAuthorization.OriginalVerifiedBrowser59 signed;
        private final CaptureService.BrowserCapturePublication59 source;
        private final PortalClient portal;
        private final SessionSecurityLeaseGuard security;
        private final LicenseLeaseGuard paid;
        private final int generation;
        private final String bearer;
        private final long deadline;
        private final long setupExpiry;
        /**
         * A fresh random id per ready object, carried in both the challenge body and the expected
         * binding.
         */
        private final String activationId =
                UUID.randomUUID().toString();
        /**
         * The constructing thread, which is the authorizer thread, is the only thread whose calls
         * pass requireOriginalCaller59.
         */
        private final Thread originalAuthorizer = Thread.currentThread();
        private volatile HostBrowserActivation59.Exchange exchange;
        private volatile HostBrowserActivation59.Receipt accepted;
        private volatile boolean activationEntered;
        private volatile boolean activationReturned;
        private volatile boolean publicationReturned;

        private BrowserReady59(
                AndroidP2pHost host,
                Peer peer,
                AndroidDirectSession transport,
                ControllerSessionArbiter.Lease controller,
                DirectP2pAuthorization.Result authorization,
                int generation)
                throws IOException {
            // Construction fails on the main looper, for a non-browser Peer, without a
            // publication, or when the authorization was not accepted or carries no signed browser
            // identity belonging to it.
            if (Looper.myLooper() == Looper.getMainLooper()
                    || !peer.browserWebRtc
                    || host.originalCapturePublication59 == null
                    || authorization == null || !authorization.accepted()
                    || authorization.originalBrowser59() == null
                    || !authorization.originalBrowser59()
                    .belongsToResult59(authorization)) {
                throw held59();
            }
            this.host = host;
            this.peer = peer;
            this.transport = transport;
            this.controller = controller;
            this.authorization = authorization;
            signed = authorization.originalBrowser59();
            source = host.originalCapturePublication59;
            portal = peer.portal;
            security = peer.securityGuard.get();
            paid = peer.licenseGuard.get();
            this.generation = generation;
            bearer = source.originalBearerForHost59(host);
            deadline = peer.browserAuthorizationDeadline59.get();
            setupExpiry = peer.browserOriginalSetupExpiry59;
            // Both guards and the bearer must exist, and the bearer must equal the token the RTC
            // setup used and the Host's current token. The authorization deadline must be set and
            // the setup expiry still ahead. The signed version, device and session must match the
            // publication version, this device and this Peer's offer.
            if (security == null || paid == null || bearer == null
                    || !bearer.equals(peer.rtcDeviceToken)
                    || !bearer.equals(host.deviceToken)
                    || deadline == 0
                    || setupExpiry <= System.currentTimeMillis()
                    || signed.version59()
                    != source.originalAuthorizationVersionForHost59(host)
                    || !signed.device59().equals(host.deviceId)
                    || !signed.session59().equals(peer.offerId)) {
                throw held59();
            }
        }

        /**
         * Fast local checks are taken under the Peer's lock as one consistent snapshot. Slower
         * checks follow outside it: transport connected, publication, event owner, RTC setup, both
         * guards authorized, and both deadlines. For example, with the 15-second authorization
         * deadline, an activation still running 16 seconds after install fails here.
         */
        boolean currentOriginal59() {
            if (withdrawn.get() || first.get() != null
                    || source == null
                    || security == null || paid == null) {
                return false;
            }
            boolean local;
            synchronized (peer) {
                local = peer.originalBrowserReady59 == this
                        && !peer.closed
                        && host.running.get()
                        && peer.generation.get() == generation
                        && peer.activeSession.get() == transport
                        && peer.controllerLease.get() == controller
                        && peer.securityGuard.get() == security
                        && peer.licenseGuard.get() == paid;
            }
            return local && transport.isConnected()
                    && source.currentForOriginalHost59(host)
                    && peer.originalEventOwner.getAsBoolean()
                    && peer.rtcSetupCurrent.getAsBoolean()
                    && security.isAuthorized()
                    && paid.isAuthorized()
                    && deadline - System.nanoTime() > 0
                    && System.currentTimeMillis() < originalSetupExpiry59();
        }

        void requireOriginalCaller59(PortalClient candidate)
                throws IOException {
            // A stored Error is rethrown before anything else, so a fatal failure is never masked
            // by the held IOException.
            Throwable fatal = first.get();
            if (fatal instanceof Error) {
                throw (Error) fatal;
            }
            if (candidate != portal
                    || Thread.currentThread() != originalAuthorizer
                    || !currentOriginal59()) {
                throw held59();
            }
        }

        PortalClient originalPortal59() throws IOException {
            requireOriginalCaller59(portal);
            return portal;
        }

        long originalDeadline59() throws IOException {
            requireOriginalCaller59(portal);
            return deadline;
        }

        String originalSession59() {
            return signed.session59();
        }

        /**
         * The effective setup expiry is the earlier of the offer's expiry and the signed bootstrap
         * expiry.
         */
        long originalSetupExpiry59() {
            return Math.min(setupExpiry, signed.bootstrapExpiry59());
        }

        String originalBearer59() throws IOException {
            requireOriginalCaller59(portal);
            return bearer;
        }

        boolean belongsToOriginalPublication59(
                CaptureService.BrowserCapturePublication59 candidate,
                AndroidP2pHost candidateHost) {
            return source == candidate && host == candidateHost
                    && currentOriginal59();
        }

        boolean matchesRegisteredMaterial61(
                HostRegisteredAgentHttp61.Material material) {
            return currentOriginal59()
                    && source.matchesRegisteredMaterialForHost61(
                    host, material);
        }

        boolean matchesOriginalMaterial59(
                HostAssignedColdHttp59.CommittedCredential59 material) {
            return currentOriginal59()
                    && source.matchesOriginalMaterialForHost59(
                    host, material);
        }

        boolean matchesOriginalSigner59(
                GuestHostCredentialStore.OriginalSigningIdentity59 signer) {
            return currentOriginal59()
                    && source.matchesOriginalSignerForHost59(
                    host, signer);
        }

        /**
         * Builds the binding the activation exchange must match. It includes the credential as the
         * Base64Url SHA-256 digest of the bearer's UTF-8 bytes rather than the bearer itself.
         * Caller and currency are checked before and after building, and Map.copyOf returns an
         * unmodifiable map.
         */
        Map<String, Object> expectedBinding59() throws Exception {
            requireOriginalCaller59(portal);
            LinkedHashMap<String, Object> binding = new LinkedHashMap<>();
            binding.put("signalingSessionId", signed.session59());
            binding.put("activationId", activationId);
            binding.put("deviceId", signed.device59());
            binding.put("hostInstanceId", host.instanceId);
            binding.put("hostIdentityKeyHash",
                    source.originalIdentityKeyHashForHost59(host));
            binding.put("hostCredentialHash",
                    Base64Url.encode(MessageDigest.getInstance("SHA-256")
                            .digest(originalBearer59().getBytes(
                                    StandardCharsets.UTF_8))));
            binding.put("hostAuthorizationVersion", signed.version59());
            binding.put("subjectAccountId", signed.subject59());
            binding.put("workspaceId", signed.workspace59());
            binding.put("controllerInstallationId",
                    signed.installation59());
            binding.put("controllerKeyHash", signed.controllerKeyHash59());
            binding.put("hostNonce", signed.nonce59());
            binding.put("capabilityJti", signed.jti59());
            binding.put("requestId", signed.requestId59());
            binding.put("securityLeaseId", signed.security59().id());
            binding.put("licenseLeaseId", signed.paid59().id());
            requireOriginalCaller59(portal);
            return Map.copyOf(binding);
        }

        /**
         * Challenge request carrying protocol 1, the device, this Host instance, the signed
         * compact capability, the request id and this activation's id.
         */
        Map<String, Object> challengeBody59() throws IOException {
            requireOriginalCaller59(portal);
            return Map.of("protocol", 1, "deviceId", signed.device59(),
                    "hostInstanceId", host.instanceId,
                    "capability", signed.compact59(),
                    "requestId", signed.requestId59(),
                    "activationId", activationId);
        }

        void retainOriginalExchange59(
                HostBrowserActivation59.Exchange original)
                throws IOException {
            requireOriginalCaller59(portal);
            // Only one exchange may be retained, and it must belong to this ready object.
            if (original == null || exchange != null
                    || !original.belongsToReady59(this)) {
                throw held59();
            }
            exchange = original;
        }

        /**
         * The challenge must belong to the same publication and Host before the publication signs
         * it, and currency is checked again after signing.
         */
        String signOriginalChallenge59(
                HostBrowserActivation59.Challenge challenge)
                throws Exception {
            requireOriginalCaller59(portal);
            if (challenge == null
                    || !challenge.belongsToOriginalPublication59(
                            source, host)) {
                throw held59();
            }
            String signature = source.signOriginalBrowserActivationForHost59(
                    host, challenge);
            requireOriginalCaller59(portal);
            return signature;
        }

        /**
         * Runs at most once, guarded by activationEntered. It opens and runs the exchange, checks
         * the receipt, and requires the returned security and license leases to match the signed
         * bindings before feeding them to the guards. Any failure is stored as the first failure,
         * which makes currentOriginal59 false from then on.
         */
        private void activateOriginal59() throws Exception {
            requireOriginalCaller59(portal);
            if (activationEntered) {
                throw held59();
            }
            activationEntered = true;
            try {
                HostBrowserActivation59.Exchange original =
                        HostBrowserActivation59.openOriginal59(this);
                HostBrowserActivation59.Receipt response =
                        original.activateOriginal59();
                response.requireOriginalNormal59(this);
                if (!signed.security59().sameBinding(response.security59())
                        || !signed.paid59().sameBinding(response.paid59())) {
                    throw held59();
                }
                requireOriginalCaller59(portal);
                security.accept(response.security59());
                paid.accept(response.paid59(), System.currentTimeMillis());
                requireOriginalCaller59(portal);
                response.requireOriginalNormal59(this);
                accepted = response;
                activationReturned = true;
            } catch (Exception | Error failure) {
                first.compareAndSet(null, failure);
                throw failure;
            }
        }

        /**
         * A successful activation requires entry, return, a receipt and a retained exchange, and
         * both the receipt and the exchange must still confirm this ready object.
         */
        private void requireAcceptedNormal59() throws IOException {
            requireOriginalCaller59(portal);
            if (!activationEntered || !activationReturned
                    || accepted == null || exchange == null) {
                throw held59();
            }
            accepted.requireOriginalNormal59(this);
            exchange.requireOriginalAccepted59(this);
        }

        private void requirePublishedNormal59() throws IOException {
            requireAcceptedNormal59();
            if (!publicationReturned) {
                throw held59();
            }
        }

        /**
         * Only the first recorded failure is kept. Later ones are ignored.
         */
        private void retainFailure59(Throwable failure) {
            if (failure != null) {
                first.compareAndSet(null, failure);
            }
        }

        /**
         * True only for the same host, Peer and generation, with this object still installed on
         * the Peer, not withdrawn, failure-free, and having completed activation and publication.
         * rtcRecordCurrent relies on it after control admission.
         */
        private boolean admittedOriginal59(
                AndroidP2pHost originalHost,
                Peer originalPeer,
                int originalGeneration) {
            return host == originalHost && peer == originalPeer
                    && generation == originalGeneration
                    && peer.originalBrowserReady59 == this
                    && !withdrawn.get()
                    && first.get() == null
                    && activationEntered && activationReturned
                    && publicationReturned && accepted != null;
        }

        /**
         * Withdrawal is permanent. It also records a failure so any later guarded call throws.
         */
        private void retireOriginal59() {
            withdrawn.set(true);
            first.compareAndSet(null, new IOException(
                    "Original browser Peer admission retired"));
        }

        private static IOException held59() {
            return new IOException(
                    "Exact original browser READY/source/paired guard "
                            + "publication unavailable");
        }

        @Override
        public String toString() {
            return "OriginalAndroidBrowserReady[logical-only,redacted]";
        }
    }

    /**
     * Builds a JSON object from a type and alternating key/value pairs. For example,
     * ("power_result", "result", "failed") gives {"type":"power_result","result":"failed"}. An odd
     * number of fields throws IllegalArgumentException.
     */
    private static JSONObject controlMessage(String type, Object... fields) {
        JSONObject object = new JSONObject();
        try {
            object.put("type", type);
            if ((fields.length & 1) != 0) {
                throw new IllegalArgumentException("Control message fields must be key/value pairs");
            }
            for (int index = 0; index < fields.length; index += 2) {
                object.put(String.valueOf(fields[index]), fields[index + 1]);
            }
        } catch (JSONException impossibleForLiteralKeys) {
            throw new IllegalStateException("Could not create a direct control message",
                    impossibleForLiteralKeys);
        }
        return object;
    }

    /**
     * Best-effort portal cleanup. A failure is logged only by HTTP status or exception class,
     * never by message.
     */
    private void closeOfferQuietly(String activeDeviceToken, String offerId) {
        try {
            portal.closeSignalingSessionAsDevice(activeDeviceToken, offerId, deviceId);
        } catch (Exception cleanupFailure) {
            Log.d(TAG, "Could not clear expired signaling metadata: "
                    + safeFailure(cleanupFailure));
        }
    }

    /**
     * The delay doubles from 1 second and is capped at 300. One failure waits 1 second, four wait
     * 8, nine wait 256, and ten or more wait 300, because 512 exceeds the cap.
     */
    private void sleepBackoff(int failures, int expectedGeneration) throws InterruptedException {
        long delaySeconds = Math.min(300L, 1L << Math.min(9, Math.max(0, failures - 1)));
        awaitRetryBackoff(
                retryWake, running, networkGeneration, expectedGeneration,
                TimeUnit.SECONDS.toMillis(delaySeconds));
    }

    static void awaitRetryBackoff(
            Object wake,
            AtomicBoolean running,
            AtomicInteger networkGeneration,
            int expectedGeneration,
            long delayMillis) throws InterruptedException {
        // A wait that finds the Host stopped or the generation already moved returns at once, and
        // a notify on the wake object ends it early.
        synchronized (wake) {
            if (!running.get() || networkGeneration.get() != expectedGeneration) {
                return;
            }
            wake.wait(delayMillis);
        }
    }

    private void awaitAvailableRoute() throws InterruptedException {
        // Waits, with no timeout, while the monitor reports no route. An unknown state counts as
        // available, so start does not block before the first report.
        synchronized (retryWake) {
            while (running.get() && !networkMonitor.isRouteAvailableOrUnknown()) {
                retryWake.wait();
            }
        }
    }

    private static String safeFailure(Exception failure) {
        // Portal failures are reduced to their HTTP status and other exceptions to their class
        // name, so log lines carry no message text.
        if (failure instanceof PortalClient.PortalException) {
            return "HTTP " + ((PortalClient.PortalException) failure).status;
        }
        return failure == null ? "unknown" : failure.getClass().getSimpleName();
    }

    /**
     * Withdraws the manual notifications, publication, preauth and RTC scope first, before the
     * once-only invalidation. Those are withdrawn even on a repeated close.
     */
    @Override
    public void close() {
        AndroidManualNotifications63 notifications = manualNotifications63;
        if (notifications != null) {
            notifications.withdrawBeforeHostClose63();
        }
        if (originalCapturePublication59 != null) {
            originalCapturePublication59.retireOriginal59();
        }
        AndroidManualPreauth63 manual = originalManualPreauth63.get();
        if (manual != null) {
            manual.withdrawFromHostClose63();
        }
        if (originalRtcScope59 != null) {
            originalRtcScope59.close();
        }
        // invalidateForClose stops the Host and closes all peers under routeInstallLock. A second
        // close returns here, so the pools, monitor and channel are torn down once.
        if (!invalidateForClose(routeInstallLock, running, networkGeneration, generation, () -> {
            for (Peer peer : peers) {
                peer.close();
            }
        })) {
            return;
        }
        HostEventChannel events = activeHostEvents.getAndSet(null);
        if (events != null) {
            events.close();
        }
        // Interrupts participant threads, so their handleOffer waits end, and reports zero
        // controllers without recounting.
        participants.shutdownNow();
        peers.clear();
        listener.onControllerCountChanged(0);
        networkMonitor.close();
        portal.cancelInFlightRequest();
        StunCandidateGatherer gathered = activeGatherer.getAndSet(null);
        if (gathered != null) {
            gathered.close();
        }
        synchronized (retryWake) {
            retryWake.notifyAll();
        }
        // Interrupting the lifecycle and authorizer threads ends runLoop waits and any pending
        // authorization.
        lifecycle.shutdownNow();
        authorizer.shutdownNow();
    }

    /**
     * One manual check, dispatched from a wake or an explicit action. run waits for its dispatcher
     * to settle, creates and runs one preauth, and may run manual approval once.
     * afterOriginalRun63, called from the pool's afterExecute on the same worker, decides whether
     * the check ended normal and empty. That decision governs when a distinct successor may be
     * admitted.
     */
    private final class ManualCheckTask63 implements Runnable {
        private final AndroidManualNotifications63.Wake wake;
        private final CaptureService.OriginalManualCheckAction63 action;
        private final ManualCheckTask63 predecessor;
        private volatile AndroidManualPreauth63 original;
        private volatile Thread originalWorker;
        private volatile boolean executeReturned;
        private volatile boolean runReturned;
        private volatile boolean afterExecuteObserved;
        private volatile boolean normalEmpty;
        private volatile boolean dispatchSettled;
        private final AtomicReference<Throwable> first =
                new AtomicReference<>();
        private final AtomicReference<Error> fatal =
                new AtomicReference<>();
        private final AtomicBoolean returnObservation =
                new AtomicBoolean();

        private ManualCheckTask63(
                AndroidManualNotifications63.Wake wake,
                ManualCheckTask63 predecessor) {
            this.action = null;
            this.wake = Objects.requireNonNull(wake);
            this.predecessor = predecessor;
        }

        private ManualCheckTask63(
                CaptureService.OriginalManualCheckAction63 action,
                ManualCheckTask63 predecessor) {
            this.action = action;
            this.wake = null;
            this.predecessor = predecessor;
        }

        /** Whether the action or wake behind this check is still current. */
        private boolean basisCurrent63() {
            return action != null
                    ? action.currentForWorker63()
                    : wake != null && wake.currentForCheck63(
                            AndroidP2pHost.this);
        }

        /**
         * The worker is recorded first so afterOriginalRun63 can confirm it runs on the same
         * thread. The wait on dispatchSettled keeps the check from starting before the submitter
         * knows whether execute succeeded.
         */
        @Override
        public void run() {
            originalWorker = Thread.currentThread();
            try {
                synchronized (this) {
                    while (!dispatchSettled) {
                        wait();
                    }
                }
                // A check proceeds only if execute returned, no failure is recorded, its basis is
                // current and it is still the current task. Otherwise the failure is remembered
                // and no preauth is made.
                if (!executeReturned || first.get() != null
                        || !basisCurrent63()
                        || currentManualCheck63 != this) {
                    throw new IOException(
                            "Original manual check dispatch remains held");
                }
                original = new AndroidManualPreauth63(
                        originalCapturePublication59, AndroidP2pHost.this,
                        portal, instanceId);
                originalManualPreauth63.set(original);
                AndroidManualPreauth63.Result result = original.runOriginal();
                // Manual approval runs only when the preauth produced a signed preauth answer
                // alone.
                if (result == AndroidManualPreauth63.Result
                        .SIGNED_PREAUTH_ANSWER_ONLY) {
                    original.runManualApprovalOnce63();
                }
                runReturned = true;
            } catch (Throwable failure) {
                // Non-Error failures are swallowed after being remembered, so the thrown value
                // seen by afterExecute is non-null only for an Error.
                remember63(failure);
                if (failure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                if (failure instanceof Error) {
                    throw (Error) failure;
                }
            }
        }

        private void afterOriginalRun63(Throwable thrown) {
            try {
                if (thrown != null) {
                    remember63(thrown);
                }
                // Only the first observation counts. A second call records nothing more.
                if (!returnObservation.compareAndSet(false, true)) {
                    return;
                }
                if (Thread.currentThread() != originalWorker) {
                    throw new IOException(
                            "Original manual task return unobserved");
                }
                afterExecuteObserved = true;
                // A check is normal-empty only when nothing was thrown or recorded, run returned,
                // a preauth exists, and that preauth reports a normal empty body on this worker.
                // The result is passed to the action and, when true, to the notifications owner.
                normalEmpty = thrown == null && first.get() == null
                        && runReturned && original != null
                        && original.normalEmptyBodyOnOriginalWorker63();
                if (action != null) {
                    action.publishAfterOriginalRun63(
                            normalEmpty, first.get() != null);
                }
                AndroidManualNotifications63 notification =
                        manualNotifications63;
                if (normalEmpty && notification != null) {
                    notification.observeCheckReturned63();
                }
            } catch (Throwable failure) {
                remember63(failure);
                if (failure instanceof Error) {
                    throw (Error) failure;
                }
            }
        }

        /**
         * Delegates to the policy with the dispatch and return flags. While dispatch is unsettled,
         * or after a failure, the policy decides whether another check may start.
         */
        private boolean mayAdmitDistinctCheck63() {
            return AndroidManualCheckPolicy63.mayCreateDistinctCheck(
                    executeReturned,
                    afterExecuteObserved && runReturned, normalEmpty,
                    normalEmpty, first.get() != null, !dispatchSettled);
        }

        /**
         * Keeps the first failure and the first Error separately, and forwards each failure to the
         * action when there is one.
         */
        private void remember63(Throwable failure) {
            first.compareAndSet(null, failure);
            if (failure instanceof Error) {
                fatal.compareAndSet(null, (Error) failure);
            }
            if (action != null) {
                action.remember63(failure);
            }
        }
    }

    /**
     * One controller participant. handleOffer answers the offer, builds the transport, and waits
     * while authorization, heartbeats and control messages proceed. close can be called from any
     * thread and repeatedly. The generation counter is bumped on every close or end, so callbacks
     * tied to an older session become inert.
     */
    private final class Peer implements AutoCloseable {
        final StunCandidateGatherer gathered;
        final String offerId;
        final boolean savedAccount;
        final boolean browserWebRtc;
        /**
         * A per-participant portal client, so cancelling this Peer's request in close does not
         * cancel the Host's own requests.
         */
        final PortalClient peerPortal = AndroidP2pHost.this.portal.forParticipant();
        final PortalClient portal = peerPortal;
        final AtomicReference<AndroidDirectSession> activeSession = new AtomicReference<>();
        final AtomicBoolean authorized = new AtomicBoolean();
        final AtomicBoolean authorizationStarted = new AtomicBoolean();
        final AtomicReference<AndroidWebRtcHostRoute> activeWebRtc = new AtomicReference<>();
        final AtomicBoolean rtcRetired = new AtomicBoolean();
        final AtomicBoolean rtcControlAdmitted = new AtomicBoolean();
        /**
         * Both suppliers stay false until handleOffer installs real ones for a browser WebRTC
         * offer, so rtcOwnerCurrent fails for a browser Peer before setup.
         */
        volatile BooleanSupplier rtcSetupCurrent = () -> false;
        volatile BooleanSupplier rtcRecordCurrent = () -> false;
        volatile String rtcDeviceToken;
        /**
         * Set once, in the install step, to 15 seconds after the transport is installed. Zero
         * means not yet captured.
         */
        final AtomicLong browserAuthorizationDeadline59 = new AtomicLong();
        /**
         * Set under the Peer's lock by authorize and retired by close, onClosed and the end of
         * handleOffer.
         */
        volatile BrowserReady59 originalBrowserReady59;
        volatile long browserOriginalSetupExpiry59;
        final DeviceMetricsRequestGate metricsRequests =
                new DeviceMetricsRequestGate();
        /**
         * The event channel this Peer was created from, or null for the poll path.
         * runEventGeneration closes only peers whose channel matches.
         */
        final HostEventChannel originalEventChannel;
        final BooleanSupplier originalEventOwner;
        volatile boolean answerAcceptedStage;
        final AtomicInteger generation = new AtomicInteger();
        final AtomicReference<ControllerSessionArbiter.Lease> controllerLease =
                new AtomicReference<>();
        final AtomicReference<LicenseLeaseGuard> licenseGuard =
                new AtomicReference<>();
        final AtomicReference<SessionSecurityLeaseGuard> securityGuard =
                new AtomicReference<>();
        /**
         * Guarded by the Peer's monitor. Every path that installs a guard or publishes readiness
         * re-checks it under that lock.
         */
        boolean closed;

        boolean licenseAuthorized() {
            LicenseLeaseGuard guard = licenseGuard.get();
            // Without a license guard, a session is licensed only when the policy does not require
            // a license for this device.
            return guard == null
                    ? !AndroidHostLicensePolicy.required(deviceId)
                    : guard.isAuthorized();
        }

        boolean sessionAuthorized() {
            SessionSecurityLeaseGuard guard = securityGuard.get();
            // Requires the event owner to be current and the license to hold. A saved-account Peer
            // additionally needs an authorized security guard, while other access modes skip that
            // test.
            return originalEventOwner.getAsBoolean()
                    && licenseAuthorized()
                    && (!savedAccount || guard != null
                    && guard.isAuthorized());
        }

        Peer(StunCandidateGatherer gathered, String offerId, boolean savedAccount, boolean browserWebRtc) {
            // Poll-path Peer: no event channel, and an owner test that is always true.
            this(gathered, offerId, savedAccount, browserWebRtc, null,
                    () -> true);
        }

        Peer(
                StunCandidateGatherer gathered,
                String offerId,
                boolean savedAccount,
                boolean browserWebRtc,
                HostEventChannel originalEventChannel,
                BooleanSupplier originalEventOwner) {
            this.gathered = gathered;
            this.offerId = offerId;
            this.savedAccount = savedAccount;
            this.browserWebRtc = browserWebRtc;
            this.originalEventChannel = originalEventChannel;
            this.originalEventOwner = originalEventOwner;
        }

        void sendAudioStatus() {
            AndroidDirectSession current = activeSession.get();
            if (current != null && authorized.get() && rtcOwnerCurrent()) {
                current.sendControl(audioStatus.message().getBytes(StandardCharsets.UTF_8));
            }
        }

        void sendControlStatus() {
            AndroidDirectSession current = activeSession.get();
            if (current != null && authorized.get() && rtcOwnerCurrent()) {
                current.sendControl(ControlAccessStatus.message(controlAvailable)
                        .getBytes(StandardCharsets.UTF_8));
            }
        }

        void sendScreenState() {
            AndroidDirectSession current = activeSession.get();
            Boolean interactive = screenInteractive;
            if (interactive != null && current != null && authorized.get() && rtcOwnerCurrent()) {
                current.sendControl(ScreenStateStatus.message(interactive)
                        .getBytes(StandardCharsets.UTF_8));
            }
        }

        @Override
        public void close() {
            // The ready object is retired before the lock, so its guarded calls start failing
            // immediately. Under the lock the Peer is marked closed, its generation bumped,
            // authorization cleared and the controller lease released. Guards, session, RTC route,
            // request and gatherer are closed afterward, outside the lock.
            BrowserReady59 original = originalBrowserReady59;
            if (original != null) {
                original.retireOriginal59();
            }
            AndroidDirectSession session;
            synchronized (this) {
                closed = true;
                rtcRetired.set(true);
                generation.incrementAndGet();
                authorized.set(false);
                session = activeSession.getAndSet(null);
                controllerArbiter.release(controllerLease.getAndSet(null));
            }
            SessionSecurityLeaseGuard security = securityGuard.getAndSet(null);
            if (security != null) {
                security.close();
            }
            LicenseLeaseGuard guard = licenseGuard.getAndSet(null);
            if (guard != null) {
                guard.close();
            }
            if (session != null) {
                session.abort("participant_closed");
            }
            AndroidWebRtcHostRoute rtc = activeWebRtc.getAndSet(null);
            if (rtc != null) {
                rtc.close();
            }
            // Cancels only this participant's in-flight request.
            peerPortal.cancelInFlightRequest();
            if (gathered != null) {
                gathered.close();
            }
        }

        /**
         * Answers one offer and runs its session. Browser WebRTC builds an RTC route and answers
         * with SDP; other offers answer with candidates. Next the transport is connected and
         * installed if generations still match. The method then waits until the session ends, the
         * route or RTC owner changes, authorization lapses, or the 15-second unauthenticated
         * window runs out, before tearing down.
         */
        private void handleOffer(
                String activeDeviceToken,
                PortalClient.SignalingConfig config,
                StunCandidateGatherer gathered,
                PortalClient.SignalingOffer offer,
                int routeGeneration) throws Exception {
            // A browser relay offer is accepted only for SAVED_ACCOUNT with no host approval, no
            // controller candidates and exactly VIEW and REMOTE_CONTROL.
            if (offer.browserRelay()
                    && (!"SAVED_ACCOUNT".equals(offer.accessMode())
                    || offer.requiresHostApproval()
                    || !offer.controllerCandidates().isEmpty()
                    || !offer.requestedPermissions().equals(
                            Set.of("VIEW", "REMOTE_CONTROL")))) {
                throw new IOException("The browser relay offer is invalid");
            }
            final int sessionGeneration;
            // A closed Peer or a retired owner returns quietly. Otherwise the new generation marks
            // this session, and any callback comparing against an older value becomes inert.
            synchronized (this) {
                if (closed || !originalEventOwner.getAsBoolean()) {
                    return;
                }
                sessionGeneration = generation.incrementAndGet();
            }
            // The permission epoch is captured before the answer; a later
            // increase ends a saved-account session.
            long initialPermissionEpoch = currentPermissionEpoch59();
            final long originalPermissionEpoch = initialPermissionEpoch;
            if (browserWebRtc != offer.browserWebRtc()) {
                throw new IOException(
                        "Original offer mode changed");
            }
            KeyPair ephemeral = DirectP2pSession.generateEphemeralKeyPair();
            byte[] nonce = new byte[32];
            RANDOM.nextBytes(nonce);
            String hostNonce = Base64Url.encode(nonce);
            ensureNetworkGeneration(routeGeneration);
            EstablishedPeerPacketTransport webrtcRecords = null;
            if (browserWebRtc) {
                // A browser offer is rejected when there is neither a factory nor a publication,
                // or when the publication is not current, the epoch is below 1, it is a relay, the
                // Peer is not a saved account, host approval is requested, candidates are present,
                // permissions differ from VIEW and REMOTE_CONTROL, or the session id differs.
                if (webrtcFactory == null
                        && originalCapturePublication59 == null
                        || !originalHostPublicationCurrent59()
                        || originalPermissionEpoch < 1
                        || offer.browserRelay()
                        || !savedAccount
                        || offer.requiresHostApproval()
                        || !offer.controllerCandidates().isEmpty()
                        || !offer.requestedPermissions().equals(
                                Set.of("VIEW", "REMOTE_CONTROL"))
                        || !offerId.equals(offer.sessionId())) {
                    throw new IOException("The browser direct Host "
                            + "requires an updated initialized SDK owner");
                }
                // A nonzero expiry means a browser setup already ran on this Peer, which cannot be
                // replaced.
                if (browserOriginalSetupExpiry59 != 0) {
                    throw new IOException(
                            "Original browser setup cannot be replaced");
                }
                browserOriginalSetupExpiry59 = offer.expiresAtMillis();
                final int peerGeneration = sessionGeneration;
                rtcDeviceToken = activeDeviceToken;
                BooleanSupplier identityCurrent = () -> rtcIdentityCurrent(
                        activeDeviceToken, peerGeneration, routeGeneration,
                        originalPermissionEpoch);
                // Setup stays current while the RTC is not retired, the identity still matches and
                // the offer has not expired.
                rtcSetupCurrent = () -> !rtcRetired.get()
                        && identityCurrent.getAsBoolean()
                        && offer.expiresAtMillis()
                        > System.currentTimeMillis();
                // Record traffic is allowed before control admission only until the offer expires.
                // After admission it needs the admitted ready object for this Peer and generation,
                // authorization, a valid session authorization, and a connected session.
                rtcRecordCurrent = () -> {
                    synchronized (this) {
                        if (rtcRetired.get()
                                || !identityCurrent.getAsBoolean()) {
                            return false;
                        }
                        if (!rtcControlAdmitted.get()) {
                            return offer.expiresAtMillis()
                                    > System.currentTimeMillis();
                        }
                        AndroidDirectSession session =
                                activeSession.get();
                        BrowserReady59 admittedBrowser =
                                originalBrowserReady59;
                        return admittedBrowser != null
                                && admittedBrowser.admittedOriginal59(
                                AndroidP2pHost.this, this, peerGeneration)
                                && authorized.get() && sessionAuthorized()
                                && session != null
                                && session.isConnected();
                    }
                };
                // The overall RTC budget is directTimeoutMillis from now. remainingRtcMillis also
                // caps each step by the offer's own expiry.
                long rtcDeadline = System.nanoTime()
                        + TimeUnit.MILLISECONDS.toNanos(
                                config.directTimeoutMillis());
                if (!rtcSetupCurrent.getAsBoolean()) {
                    throw new IOException(
                            "Original browser direct setup changed");
                }
                // The route is built outside the route lock and checked again
                // before it is installed.
                AndroidWebRtcHostRoute builtRtc =
                        originalCapturePublication59 == null
                                ? new AndroidWebRtcHostRoute(
                                        webrtcFactory, offer.webrtcOfferSdp(),
                                        "stun:" + config.stunServer().host()
                                                + ":"
                                                + config.stunServer()
                                                .port(),
                                        rtcRecordCurrent)
                                : AndroidWebRtcHostRoute.createOwned(
                                        context, originalRtcScope59,
                                        offer.webrtcOfferSdp(),
                                        "stun:" + config.stunServer().host()
                                                + ":"
                                                + config.stunServer()
                                                .port(),
                                        rtcRecordCurrent);
                // Both locks are held so the currency check and the install cannot interleave with
                // a route change. A route built for a stale or already-occupied setup is closed
                // before throwing.
                synchronized (routeInstallLock) {
                    synchronized (this) {
                        if (!rtcSetupCurrent.getAsBoolean()) {
                            builtRtc.close();
                            throw new IOException(
                                    "Original RTC owner retired");
                        }
                        if (!activeWebRtc.compareAndSet(
                                null, builtRtc)) {
                            builtRtc.close();
                            throw new IOException(
                                    "Original RTC owner occupied");
                        }
                    }
                }
                // Gathering the answer, answering the portal and awaiting the route each get the
                // time still left, so a slow early step shortens the later ones.
                String answer = builtRtc.gatheredAnswer(
                        remainingRtcMillis(rtcDeadline, offer));
                portal.answerWebRtcSignalingSession(activeDeviceToken,
                        deviceId, instanceId, offer,
                        DirectP2pSession.encodePublicKey(ephemeral.getPublic()),
                        hostNonce, answer, rtcSetupCurrent,
                        remainingRtcMillis(rtcDeadline, offer));
                if (!rtcSetupCurrent.getAsBoolean()) {
                    throw new IOException(
                            "Original RTC answer owner retired");
                }
                // Marks that the portal accepted the answer. The RTC route is told before awaiting
                // its record transport.
                answerAcceptedStage = true;
                builtRtc.answerAccepted();
                webrtcRecords = builtRtc.awaitRoute(
                            remainingRtcMillis(rtcDeadline, offer));
            } else {
                // Direct offers answer with gathered candidates. Relay offers send an empty
                // candidate list because no local socket is used.
                portal.answerSignalingSession(
                        activeDeviceToken,
                        offer.sessionId(),
                        deviceId,
                        offer.browserRelay() ? Collections.emptyList() : gathered.candidates(),
                        DirectP2pSession.encodePublicKey(ephemeral.getPublic()),
                        hostNonce);
                answerAcceptedStage = true;
            }

            // ended is released by onClosed, which lets the wait loop below leave early.
            CountDownLatch ended = new CountDownLatch(1);
            final int terminalGeneration = sessionGeneration;
            AtomicReference<AndroidDirectSession> activeConnecting = new AtomicReference<>();
            AtomicBoolean fileTransferAllowed = new AtomicBoolean();
            // Files are accepted only while this session generation is authorized and the
            // controller was granted file transfer.
            DirectP2pFileReceiver fileReceiver = new DirectP2pFileReceiver(
                    context,
                    () -> currentAuthorized(terminalGeneration) && fileTransferAllowed.get());
            // File records are handled on their own bounded worker.
            ThreadPoolExecutor fileWorker =
                    new ThreadPoolExecutor(
                    1, 1, 0L, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(64),
                    runnable -> {
                        Thread thread = new Thread(runnable,
                                "front-support-p2p-file");
                        thread.setDaemon(true);
                        return thread;
                    }, new ThreadPoolExecutor.AbortPolicy());
            // Built per offer from the offer's access mode and the host nonce.
            DirectP2pAuthorization gate = authorizationGate(offer, hostNonce);
            AndroidDirectSession.Listener listener = new AndroidDirectSession.Listener() {
                @Override
                public void onControl(byte[] message) {
                    handleControl(terminalGeneration, gate,
                            controllerLease, fileTransferAllowed,
                            fileReceiver, message);
                }

                @Override
                public void onVideo(byte[] consentedMedia) {
                }

                @Override
                public void onFile(byte[] message) {
                    // Records are dropped silently until authorization and file permission hold.
                    // Once accepted they are queued to the single file worker.
                    if (!authorized.get() || !sessionAuthorized()
                            || !rtcOwnerCurrent()
                            || !fileTransferAllowed.get()) {
                        return;
                    }
                    try {
                        fileWorker.execute(() -> {
                            if (currentAuthorized(terminalGeneration)
                                    && fileTransferAllowed.get()
                                    && !Thread.currentThread().isInterrupted()) {
                                handleFileMessage(fileReceiver, message);
                            }
                        });
                    } catch (RejectedExecutionException overflow) {
                        Log.w(TAG, "Closing a direct session that exceeded the file queue limit");
                        AndroidDirectSession active = activeSession.get();
                        if (active != null) {
                            active.abort("file_queue_overflow");
                        }
                    }
                }

                @Override
                public void onClosed(String userReason) {
                    // The ready object is retired before the lock. Authorization and the active
                    // session are cleared only if this callback belongs to the current generation,
                    // while the lease is released in every case. Then the file worker and receiver
                    // are shut and the wait loop is woken.
                    BrowserReady59 original = originalBrowserReady59;
                    if (original != null) {
                        original.retireOriginal59();
                    }
                    synchronized (Peer.this) {
                        if (generation.get() == terminalGeneration) {
                            generation.incrementAndGet();
                            authorized.set(false);
                            activeSession.compareAndSet(activeConnecting.get(), null);
                        }
                        controllerArbiter.release(controllerLease.getAndSet(null));
                    }
                    publishControllerCount();
                    fileWorker.shutdownNow();
                    fileReceiver.close();
                    ended.countDown();
                }
            };
            AndroidDirectSession connecting = null;
            try {
                ensureNetworkGeneration(routeGeneration);
                DirectP2pSession.Listener unauthorizedStatus = new DirectP2pSession.Listener() {
                    @Override
                    public void onStatus(DirectP2pSession.Status status) {
                        if (!browserWebRtc) {
                            AndroidP2pHost.this.listener.onStatus(status);
                        } else if (rtcSetupCurrent.getAsBoolean()
                                || rtcRecordCurrent.getAsBoolean()) {
                            // A verified RTC record is not browser authority.
                            // Keep the host out of its connected state until
                            // the exact browser emits READY.
                            AndroidP2pHost.this.listener.onStatus(
                                    status == DirectP2pSession.Status
                                            .DIRECT_P2P_CONNECTED
                                            ? DirectP2pSession.Status
                                            .ATTEMPTING_DIRECT
                                            : status);
                        }
                    }

                    @Override
                    public void onMessage(
                            DirectP2pSession.Channel channel,
                            byte[] message) {
                    }

                    @Override
                    public void onClosed(String userReason) {
                    }
                };
                final int openedRelayGeneration = routeGeneration;
                final PortalClient.SignalingOffer selectedRelay = offer;
                // A relay is opened only if the route generation captured at answer time is still
                // current.
                RelayOpener relayOpener = browserWebRtc ? null : () -> {
                    ensureNetworkGeneration(openedRelayGeneration);
                    return portal.openRelay(
                            activeDeviceToken,
                            selectedRelay.sessionId(),
                            DirectP2pSession.Role.HOST,
                            deviceId,
                            false);
                };
                if (browserWebRtc && !rtcSetupCurrent.getAsBoolean()) {
                    throw new IOException(
                            "Original capture/Peer retired before adapter "
                                    + "creation");
                }
                if (browserWebRtc) {
                    connecting = AndroidDirectSession.connectEstablished(
                            webrtcRecords,
                            DirectP2pSession.Role.HOST,
                            offer.sessionId(),
                            offer.punchToken(),
                            ephemeral,
                            offer.controllerPublicKey(),
                            remainingOfferMillis(
                                    offer, config.directTimeoutMillis()),
                            config.maxDatagramBytes(),
                            listener,
                            unauthorizedStatus);
                } else if (offer.browserRelay()) {
                    connecting = AndroidDirectSession.connectBrowserRelay(
                            DirectP2pSession.Role.HOST,
                            offer.sessionId(),
                            offer.punchToken(),
                            ephemeral,
                            offer.controllerPublicKey(),
                            config.maxDatagramBytes(),
                            listener,
                            unauthorizedStatus,
                            relayOpener);
                } else {
                    connecting = AndroidDirectSession.connectWithRelay(
                            gathered.socket(),
                            DirectP2pSession.Role.HOST,
                            offer.sessionId(),
                            offer.punchToken(),
                            ephemeral,
                            offer.controllerPublicKey(),
                            offer.controllerCandidates(),
                            config.directTimeoutMillis(),
                            config.maxDatagramBytes(),
                            listener,
                            unauthorizedStatus,
                            relayOpener);
                }
                AndroidDirectSession readySession = connecting;
                // The session becomes active only under routeInstallLock, and only if the Host
                // runs, both generations still match, the transport is connected and, for
                // browsers, setup is current. The browser authorization deadline is captured once,
                // 15 seconds ahead; a second capture throws inside the installer.
                if (!installIfGenerationCurrent(
                        routeInstallLock,
                        running,
                        networkGeneration,
                        routeGeneration,
                        generation,
                        sessionGeneration,
                        () -> readySession.isConnected()
                                && (!browserWebRtc
                                || rtcSetupCurrent.getAsBoolean()),
                        () -> {
                            activeConnecting.set(readySession);
                            activeSession.set(readySession);
                            if (browserWebRtc
                                    && !browserAuthorizationDeadline59
                                    .compareAndSet(
                                    0, System.nanoTime()
                                            + TimeUnit.SECONDS
                                            .toNanos(15))) {
                                throw new IllegalStateException(
                                        "Original browser authorization "
                                                + "budget already captured");
                            }
                            readySession.activate();
                        })) {
                    throw new NetworkChangedException(null);
                }
            } catch (Exception failure) {
                // Any setup failure closes the transport, the file worker and the portal session.
                // Route changes are rethrown unchanged. Direct failures are annotated with whether
                // a public internet candidate was gathered.
                if (connecting != null) {
                    connecting.close();
                }
                fileWorker.shutdownNow();
                fileReceiver.close();
                closeOfferQuietly(activeDeviceToken, offer.sessionId());
                if (failure instanceof NetworkChangedException) {
                    throw failure;
                }
                if (!offer.browserRelay() && !browserWebRtc) {
                    throw DirectInternetReadiness.annotateFailure(failure,
                            DirectInternetReadiness.hasPublicInternetCandidate(gathered));
                }
                throw failure;
            }
            // A non-browser session no longer needs its portal session once connected, so it is
            // closed now.
            if (!browserWebRtc) {
                closeOfferQuietly(activeDeviceToken, offer.sessionId());
            }
            // A connection must authorize within 15 seconds: from the install for browsers, and
            // from now for other transports.
            long unauthenticatedOpenUntil = browserWebRtc
                    ? browserAuthorizationDeadline59.get()
                    : System.nanoTime()
                    + TimeUnit.SECONDS.toNanos(15);
            long nextHeartbeat = System.currentTimeMillis()
                    + config.heartbeatIntervalSeconds() * 1_000L;
            long heartbeatRetryMillis = 1_000L;
            // The loop checks once per second. It ends when the session ends, the Host stops, the
            // route changes, the browser RTC lapses, an authorized session loses authorization, or
            // an unauthorized connection outlives its window.
            while (running.get() && networkGeneration.get() == routeGeneration
                    && !ended.await(1, TimeUnit.SECONDS)
                    && (!browserWebRtc || (rtcControlAdmitted.get()
                    ? rtcRecordCurrent.getAsBoolean()
                    : rtcSetupCurrent.getAsBoolean()))
                    && (!authorized.get()
                    || sessionAuthorized())
                    && (authorized.get()
                    || System.nanoTime() <= unauthenticatedOpenUntil)) {
                // Only the non-publication path heartbeats during a session. The state is
                // CONNECTING until authorization and ACTIVE after.
                if (originalCapturePublication59 == null
                        && System.currentTimeMillis() >= nextHeartbeat) {
                    try {
                        portal.signalingHeartbeat(
                                            activeDeviceToken,
                                            deviceId,
                                            instanceId,
                                            HostPresenceClient.versionName(context),
                                            offer.browserRelay() || browserWebRtc
                                                    ? Collections.emptyList()
                                                    : gathered.candidates(),
                                            authorized.get() ? "ACTIVE" : "CONNECTING");
                        long currentPermissionEpoch =
                                portal.hostAuthorizationVersion();
                        // A saved-account session ends when the permission epoch rises above the
                        // one captured at answer time. An epoch of 0 is replaced by the first
                        // observed value, so comparison starts from then.
                        if ("SAVED_ACCOUNT".equals(offer.accessMode())
                                && initialPermissionEpoch > 0
                                && currentPermissionEpoch > initialPermissionEpoch) {
                            Log.i(TAG, "Account permissions changed; closing authorized session");
                            break;
                        }
                        if (initialPermissionEpoch == 0) {
                            initialPermissionEpoch = currentPermissionEpoch;
                        }
                        heartbeatRetryMillis = 1_000L;
                        nextHeartbeat = System.currentTimeMillis()
                                + config.heartbeatIntervalSeconds() * 1_000L;
                    } catch (Exception heartbeatFailure) {
                        // 401 and 403 end the session. Other failures retry after 1, 2, 4 and 8
                        // seconds, then every 15 seconds until one succeeds.
                        if (heartbeatFailure instanceof PortalClient.PortalException) {
                            PortalClient.PortalException portalFailure =
                                    (PortalClient.PortalException) heartbeatFailure;
                            if (portalFailure.status == 401 || portalFailure.status == 403) {
                                break;
                            }
                        }
                        Log.w(TAG, "Active-session signaling temporarily unavailable: "
                                + safeFailure(heartbeatFailure));
                        nextHeartbeat = System.currentTimeMillis() + heartbeatRetryMillis;
                        heartbeatRetryMillis = Math.min(15_000L, heartbeatRetryMillis * 2);
                    }
                }
            }
            // Teardown retires the ready object, bumps the generation if it is still this
            // session's, retires the RTC and clears authorization. The transport, files, active
            // session and lease follow, and the controller count is republished.
            BrowserReady59 finishingOriginalBrowser =
                    originalBrowserReady59;
            if (finishingOriginalBrowser != null) {
                finishingOriginalBrowser.retireOriginal59();
            }
            synchronized (Peer.this) {
                if (generation.get() == sessionGeneration) {
                    generation.incrementAndGet();
                }
                if (browserWebRtc) {
                    rtcRetired.set(true);
                }
                authorized.set(false);
            }
            connecting.close();
            fileWorker.shutdownNow();
            fileReceiver.close();
            activeSession.compareAndSet(connecting, null);
            authorized.set(false);
            controllerArbiter.release(controllerLease.getAndSet(null));
            publishControllerCount();
        }

        private void handleFileMessage(
                DirectP2pFileReceiver receiver, byte[] message) {
            // The transfer id is decoded first so a later rejection can be reported to the
            // controller. A record that fails to decode gets no reply.
            String transferId = null;
            try {
                transferId = DirectFileTransfer.decode(message).transferId();
                String completed = receiver.accept(message);
                if (completed != null) {
                    sendFileResult(completed, true, "File received");
                }
            } catch (IOException | RuntimeException invalidRecord) {
                Log.w(TAG, "Rejected an invalid direct file record");
                if (transferId != null) {
                    sendFileResult(transferId, false, "File transfer failed");
                }
            }
        }

        private DirectP2pAuthorization authorizationGate(
                PortalClient.SignalingOffer offer,
                String hostNonce) throws Exception {
            // A capability verifier and its state exist only for SAVED_ACCOUNT offers. The browser
            // session id is bound only for browser WebRTC, and other offers pass an empty string.
            CapabilityVerifier verifier = "SAVED_ACCOUNT".equals(offer.accessMode())
                    ? CapabilityVerifier.fromBuildConfig()
                    : null;
            CapabilityAuthorizationState state = verifier == null
                    ? null
                    : new CapabilityAuthorizationState(context, deviceId);
            String localPassword = HostAccessStore.getOrCreatePassword(context);
            return new DirectP2pAuthorization(
                    deviceId, offer.accessMode(), hostNonce, offer.requestedPermissions(),
                    verifier, state, replayCache,
                    HostAccessStore.isAccessKeyRequired(context),
                    localPassword,
                    guestApproval,
                    offer.browserWebRtc() ? offer.sessionId() : "");
        }

        private void handleControl(
                int terminalGeneration,
                DirectP2pAuthorization gate,
                AtomicReference<ControllerSessionArbiter.Lease> sessionLease,
                AtomicBoolean fileTransferAllowed,
                DirectP2pFileReceiver fileReceiver,
                byte[] payload) {
            // Empty payloads, payloads over 8,192 bytes and messages from an older session
            // generation are dropped.
            if (payload == null || payload.length == 0 || payload.length > 8192
                    || generation.get() != terminalGeneration) {
                return;
            }
            // Browser WebRTC controls end the peer once its RTC owner is no longer current.
            if (browserWebRtc && !rtcOwnerCurrent()) {
                close();
                return;
            }
            JSONObject message;
            try {
                message = new JSONObject(new String(payload, StandardCharsets.UTF_8));
            } catch (Exception malformed) {
                return;
            }
            // The first parseable message before authorization starts authorize on the authorizer
            // thread. Later messages are ignored until it succeeds. A full authorizer closes the
            // Peer.
            if (!authorized.get()) {
                if (authorizationStarted.compareAndSet(false, true)) {
                    try {
                        authorizer.execute(() -> authorize(
                                terminalGeneration, gate, sessionLease, fileTransferAllowed,
                                message));
                    } catch (RejectedExecutionException unavailable) {
                        close();
                    }
                }
                return;
            }
            // Authorized messages are still refused, and the Peer closed, if authorization lapsed
            // or the RTC owner changed.
            if (!sessionAuthorized() || !rtcOwnerCurrent()) {
                close();
                return;
            }
            String type = message.optString("type", "");
            if ("device_metrics_request".equals(type)) {
                // A non-string requestId is sent as an empty string. The reply is delivered only
                // while the session is still authorized for this generation.
                Object requestId = message.opt("requestId");
                AndroidDeviceMetrics.request(
                        deviceId,
                        requestId instanceof String ? (String) requestId : "",
                        metricsRequests,
                        () -> currentAuthorized(terminalGeneration),
                        reply -> {
                            AndroidDirectSession active = activeSession.get();
                            if (active != null
                                    && generation.get() == terminalGeneration
                                    && sessionAuthorized()
                                    && (!browserWebRtc
                                    || currentAuthorized(
                                            terminalGeneration))) {
                                active.sendControl(reply);
                            }
                        });
                return;
            }
            if ("frame_ack".equals(type)) {
                AndroidDirectSession active = activeSession.get();
                if (active != null) {
                    active.acknowledgeVideo();
                }
                return;
            }
            if ("audio_enable".equals(type)) {
                sendAudioStatus();
                return;
            }
            if ("p2p_authorize".equals(type)) {
                // A repeated authorization message is ignored.
                return;
            }
            if (!sessionAuthorized() || !rtcOwnerCurrent()) {
                close();
                return;
            }
            ControlCommand command = ControlMessageParser.parse(message.toString());
            if (command == null) {
                return;
            }
            // Power actions reply with power_result "requested" or "failed". The reply is skipped
            // if authorization lapsed in the meantime.
            if (command.type == ControlCommand.Type.GLOBAL
                    && AndroidPowerActions.isPowerAction(command.action)) {
                Consumer<Boolean> result = accepted -> {
                    if (!running.get() || !authorized.get()
                            || generation.get() != terminalGeneration
                            || browserWebRtc
                            && !currentAuthorized(
                                    terminalGeneration)) {
                        return;
                    }
                    sendControl(controlMessage(
                            "power_result",
                            "result",
                            accepted ? "requested" : "failed"));
                };
                // A power request that is not queued is answered as failed.
                if (!RemoteControlAccessibilityService.submit(
                        command, result::accept,
                        () -> currentAuthorized(terminalGeneration))) {
                    result.accept(false);
                }
                return;
            }
            // Only text and key input report a missing editable focus.
            boolean needsInputResult = command.type == ControlCommand.Type.TEXT
                    || command.type == ControlCommand.Type.KEY;
            // The submission is gated on current authorization. Text and key input report
            // no_editable_focus both when rejected at submission and when the asynchronous result
            // is negative.
            boolean accepted = RemoteControlAccessibilityService.submit(
                    command,
                    needsInputResult ? inputAccepted -> {
                        if (!inputAccepted && (!browserWebRtc
                                || currentAuthorized(terminalGeneration))) {
                            sendControl(controlMessage(
                                    "input_error",
                                    "reason",
                                    "no_editable_focus"));
                        }
                    } : null,
                    () -> currentAuthorized(terminalGeneration));
            if (needsInputResult && !accepted && (!browserWebRtc
                    || currentAuthorized(terminalGeneration))) {
                sendControl(controlMessage(
                        "input_error",
                        "reason",
                        "no_editable_focus"));
            }
        }

        /**
         * Runs on the authorizer thread. It verifies the message, then installs security and
         * license guards, takes a controller lease, confirms the session under the Peer's lock and
         * sends READY. Browser peers also complete a signed activation before being marked
         * authorized. Every failure sends p2p_authorization_failed and aborts the session, or
         * closes the Peer.
         */
        private void authorize(
                int terminalGeneration,
                DirectP2pAuthorization gate,
                AtomicReference<ControllerSessionArbiter.Lease>
                        sessionLease,
                AtomicBoolean fileTransferAllowed,
                JSONObject authorization) {
            if (!running.get() || authorized.get()
                    || generation.get() != terminalGeneration) {
                return;
            }
            if (browserWebRtc && !rtcSetupCurrent.getAsBoolean()) {
                close();
                return;
            }
            // Verification uses the current wall-clock time. A rejection returns the gate's own
            // failure reason.
            DirectP2pAuthorization.Result result = gate.authorize(
                    authorization, System.currentTimeMillis());
            if (!result.accepted()) {
                rejectAuthorization(result.failure());
                return;
            }
            if (browserWebRtc
                    && (originalCapturePublication59 == null
                    || result.originalBrowser59() == null
                    || !result.originalBrowser59()
                    .belongsToResult59(result)
                    || !originalHostPublicationCurrent59())) {
                rejectAuthorization("original_browser_identity_required");
                return;
            }
            // When the device requires a license, an authorization without a license lease is
            // refused.
            if (AndroidHostLicensePolicy.required(deviceId)
                    && result.licenseLease() == null) {
                rejectAuthorization("licensed_session_required");
                return;
            }
            // Browser peers keep the token captured at RTC setup; other peers use the current
            // deviceToken.
            String activeToken =
                    browserWebRtc ? rtcDeviceToken : deviceToken;
            if (browserWebRtc && !rtcSetupCurrent.getAsBoolean()) {
                close();
                return;
            }
            if (savedAccount) {
                if (result.securityLease() == null) {
                    rejectAuthorization("security_lease_required");
                    return;
                }
                try {
                    // The security guard closes the Peer when it lapses. A guard already present,
                    // or a Peer closed meanwhile, discards the new guard.
                    SessionSecurityLeaseGuard guard =
                            SessionSecurityLeaseGuard.start(
                                    result.securityLease(),
                                    portal.forParticipant().securityRemote(activeToken),
                                    this::close,
                                    SystemClock::elapsedRealtime);
                    if (!securityGuard.compareAndSet(null, guard)) {
                        guard.close();
                        rejectAuthorization("session_changed");
                        return;
                    }
                    synchronized (this) {
                        if (closed) {
                            guard.close();
                            rejectAuthorization("session_changed");
                            return;
                        }
                    }
                } catch (Exception securityUnavailable) {
                    rejectAuthorization("security_authorization_unavailable");
                    return;
                }
            }
            // The license guard follows the same install-or-discard pattern, and also closes the
            // Peer if the license lapses.
            if (result.licenseLease() != null) {
                try {
                    LicenseLeaseGuard guard =
                            LicenseLeaseGuard.start(
                                    result.licenseLease(),
                                    portal.forParticipant().licenseRemote(
                                            activeToken),
                                    this::close);
                    if (!licenseGuard.compareAndSet(null, guard)) {
                        guard.close();
                        rejectAuthorization("session_changed");
                        return;
                    }
                    synchronized (this) {
                        if (closed) {
                            guard.close();
                            rejectAuthorization("session_changed");
                            return;
                        }
                    }
                } catch (Exception licenseUnavailable) {
                    // Fails before READY is sent.
                    rejectAuthorization("license_authorization_unavailable");
                    return;
                }
            }
            // Only one DIRECT lease is available from the arbiter. Without it the controller is
            // told another_controller_active.
            ControllerSessionArbiter.Lease lease =
                    controllerArbiter.tryAcquire(
                            ControllerSessionArbiter.Transport.DIRECT);
            if (lease == null) {
                rejectAuthorization("another_controller_active");
                return;
            }
            boolean becameReady;
            AndroidDirectSession readyTransport;
            // Readiness is decided under the lock: open, running, same generation, session
            // authorized, RTC current, transport connected and the lease installed. Media is gated
            // from here, but only non-browser peers become authorized now.
            synchronized (this) {
                readyTransport = activeSession.get();
                becameReady = !closed && running.get()
                        && generation.get() == terminalGeneration
                        && sessionAuthorized()
                        && (!browserWebRtc
                        || rtcSetupCurrent.getAsBoolean())
                        && readyTransport != null
                        && readyTransport.isConnected()
                        && controllerLease.compareAndSet(null, lease);
                if (becameReady) {
                    readyTransport.requireMediaAuthorization(
                            () -> currentAuthorized(terminalGeneration));
                    if (!browserWebRtc) {
                        authorized.set(true);
                        fileTransferAllowed.set(result.fileTransferAllowed());
                    }
                }
            }
            if (!becameReady) {
                controllerArbiter.release(lease);
                rejectAuthorization("session_changed");
                return;
            }
            // READY lists the platform, the power actions this Android version supports, the
            // transport and the file permission.
            JSONObject readyMessage = controlMessage(
                    "ready",
                    "platform", "android",
                    "powerActions", new JSONArray(AndroidPowerActions.supported(Build.VERSION.SDK_INT)),
                    "transport", "direct_p2p",
                    "fileTransfer", result.fileTransferAllowed());
            // A manual password receipt must belong to this result and this device, and is
            // attached to READY.
            if (result.originalManualPassword62() != null) {
                DirectP2pAuthorization.OriginalManualPassword62 manual =
                        result.originalManualPassword62();
                if (!manual.belongsToResult62(result)
                        || !deviceId.equals(manual.device62())) {
                    rejectAuthorization(
                            "manual_password_receipt_unavailable");
                    return;
                }
                try {
                    readyMessage.put("manualPasswordAccepted62",
                            new JSONObject().put("protocol", 1)
                                    .put("accepted", true)
                                    .put("deviceId", manual.device62())
                                    .put("hostNonce", manual.nonce62()));
                } catch (JSONException invalidReceipt) {
                    rejectAuthorization(
                            "manual_password_receipt_unavailable");
                    return;
                }
            }
            // Browser flow: send READY and wait up to 2,000 ms, install a ready object if
            // everything is unchanged, take custody, and activate. Authorization is published only
            // if the same checks, guards and successful activation still hold.
            if (browserWebRtc) {
                BrowserReady59 originalReady = null;
                try {
                    readyTransport.sendControlBlocking(
                            readyMessage.toString().getBytes(
                                    StandardCharsets.UTF_8), 2_000);
                    AtomicReference<BrowserReady59> published =
                            new AtomicReference<>();
                    synchronized (this) {
                        if (originalBrowserReady59 != null || closed
                                || !rtcSetupCurrent.getAsBoolean()
                                || generation.get() != terminalGeneration
                                || activeSession.get()
                                != readyTransport
                                || !readyTransport.isConnected()
                                || !sessionAuthorized()
                                || controllerLease.get() != lease) {
                            throw new IOException(
                                    "Original browser READY/source/"
                                            + "transport changed");
                        }
                        published.set(new BrowserReady59(
                                AndroidP2pHost.this, this,
                                readyTransport, lease, result,
                                terminalGeneration));
                        originalBrowserReady59 = published.get();
                        originalReady = published.get();
                    }
                    retainBrowserActivation59(originalReady);
                    originalReady.activateOriginal59();
                    originalReady.requireAcceptedNormal59();
                    boolean completedForPublication;
                    synchronized (this) {
                        completedForPublication = originalBrowserReady59
                                == originalReady && !closed
                                && rtcSetupCurrent.getAsBoolean()
                                && generation.get()
                                == terminalGeneration
                                && activeSession.get()
                                == readyTransport
                                && readyTransport.isConnected()
                                && sessionAuthorized()
                                && controllerLease.get()
                                == lease
                                && securityGuard.get()
                                == originalReady.security
                                && licenseGuard.get()
                                == originalReady.paid
                                && originalReady.first.get()
                                == null
                                && originalReady
                                .activationReturned;
                        if (completedForPublication) {
                            originalReady.publicationReturned = true;
                            rtcControlAdmitted.set(true);
                            authorized.set(true);
                            fileTransferAllowed.set(
                                    result.fileTransferAllowed());
                        }
                    }
                    if (!completedForPublication
                            || !rtcRecordCurrent.getAsBoolean()) {
                        throw new IOException(
                                "Original browser activation "
                                        + "publication retired");
                    }
                    // Custody is released only after a normal publication, and the host then
                    // reports the connected state.
                    releaseNormalBrowserActivation59(originalReady);
                    listener.onStatus(
                            DirectP2pSession.Status.DIRECT_P2P_CONNECTED);
                    publishControllerCount();
                } catch (Exception | Error unavailable) {
                    // The failure is stored on the ready object and custody released, then the
                    // Peer is closed. A close failure is suppressed into the original failure, and
                    // an Error from either is rethrown.
                    if (originalReady != null) {
                        originalReady.retainFailure59(unavailable);
                        synchronized (browserActivationCustodyLock59) {
                            browserActivationCustody59.remove(originalReady);
                        }
                    }
                    try {
                        close();
                    } catch (RuntimeException | Error closeFailure) {
                        if (closeFailure != unavailable) {
                            unavailable.addSuppressed(closeFailure);
                        }
                        if (!(unavailable instanceof Error)
                                && closeFailure instanceof Error) {
                            throw (Error) closeFailure;
                        }
                    }
                    if (unavailable instanceof Error) {
                        throw (Error) unavailable;
                    }
                    return;
                }
            } else {
                // Non-browser peers are already authorized, so the count is published before READY
                // is sent.
                publishControllerCount();
                sendControl(readyMessage);
            }
            // Each newly authorized controller receives the current audio, control and screen
            // states.
            sendAudioStatus();
            sendControlStatus();
            sendScreenState();
        }

        /**
         * Authorized in the current sense means running, authorized, session-valid, on the
         * expected generation and RTC-current. File, metrics, input and power paths all check it.
         */
        private boolean currentAuthorized(int terminalGeneration) {
            return running.get() && authorized.get()
                    && sessionAuthorized()
                    && generation.get() == terminalGeneration
                    && rtcOwnerCurrent();
        }

        private boolean rtcOwnerCurrent() {
            // Non-browser peers have no RTC owner, so they always pass.
            return !browserWebRtc || rtcRecordCurrent.getAsBoolean();
        }

        private long currentPermissionEpoch59() {
            return originalCapturePublication59 == null
                    ? portal.hostAuthorizationVersion()
                    : originalHostAuthorizationVersion59();
        }

        /**
         * Identity holds while the Peer is open and in the set, the Host runs and is published,
         * the generations are unchanged, the token is unchanged, and the positive epoch equals
         * both version sources.
         */
        private boolean rtcIdentityCurrent(
                String expectedToken,
                int expectedPeerGeneration,
                int expectedNetworkGeneration,
                long expectedPermissionEpoch) {
            synchronized (this) {
                return !closed && running.get()
                        && originalHostPublicationCurrent59()
                        && peers.contains(this)
                        && expectedPermissionEpoch > 0
                        && generation.get()
                        == expectedPeerGeneration
                        && networkGeneration.get()
                        == expectedNetworkGeneration
                        && expectedToken.equals(deviceToken)
                        && expectedPermissionEpoch
                        == currentPermissionEpoch59()
                        && expectedPermissionEpoch
                        == originalHostAuthorizationVersion59();
            }
        }

        private int remainingRtcMillis(
                long rtcDeadline,
                PortalClient.SignalingOffer offer) throws IOException {
            // The remaining time is the smaller of the RTC budget and the offer's expiry. For
            // example, 8,000 ms of budget and an offer expiring in 5,000 ms give 5,000. A value
            // below 1 ms or above 30,000 ms throws.
            long remaining = Math.min(
                    TimeUnit.NANOSECONDS.toMillis(
                            rtcDeadline - System.nanoTime()),
                    offer.expiresAtMillis() - System.currentTimeMillis());
            if (remaining < 1 || remaining > 30_000) {
                throw new IOException(
                        "Original RTC setup deadline ended");
            }
            return (int) remaining;
        }

        private int remainingOfferMillis(
                PortalClient.SignalingOffer offer,
                int directTimeoutMillis) throws IOException {
            // The remaining time is the smaller of the direct timeout and the offer's expiry. It
            // throws when time has run out or when the timeout itself lies outside 1 to 30,000 ms.
            long remaining = Math.min(
                    (long) directTimeoutMillis,
                    offer.expiresAtMillis()
                            - System.currentTimeMillis());
            if (remaining < 1 || directTimeoutMillis < 1
                    || directTimeoutMillis > 30_000) {
                throw new IOException(
                        "Original direct setup deadline ended");
            }
            return (int) remaining;
        }

        private void rejectAuthorization(String reason) {
            // Waits up to 2,000 ms to send the reason, then aborts the session even if the send
            // failed. With no active session there is nothing to do.
            AndroidDirectSession active = activeSession.get();
            if (active == null) {
                return;
            }
            try {
                active.sendControlBlocking(controlMessage(
                        "p2p_authorization_failed", "reason", reason)
                        .toString().getBytes(StandardCharsets.UTF_8), 2_000);
            } catch (IOException deliveryFailure) {
                // The authorization failure below still closes the transport
                // even when its control frame cannot be sent.
            }
            active.abort("authorization_failed");
        }

        private void sendFileResult(
                String transferId, boolean accepted, String message) {
            // Reports a file result with both ok and accepted set to the same value. A runtime
            // failure from a closing transport is ignored.
            try {
                sendControl(controlMessage(
                        "p2p_file_result",
                        "transferId", transferId,
                        "ok", accepted,
                        "accepted", accepted,
                        "message", message));
            } catch (RuntimeException unavailable) {
                // A just-closed transport cannot receive its result.
            }
        }

        private void sendControl(JSONObject message) {
            AndroidDirectSession active = activeSession.get();
            // Browser peers send only while authorized for the current generation, while other
            // peers send whenever a session exists.
            if (active != null && (!browserWebRtc
                    || currentAuthorized(generation.get()))) {
                active.sendControl(message.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
    }
}
