/*
 * Runs one controller session against a remote host at a time. Each connect call replaces the
 * current Attempt and starts a worker thread for one of two routes. The first signals through the
 * portal and opens a direct UDP route that may fall back to a relay. The second finds the host on
 * the LAN by UDP discovery and reuses its TCP socket. Both routes send an authorization as the
 * first control message and wait on the readiness gate; after that, host control messages and
 * video frames reach the listener. Every callback is posted through the dispatch consumer and runs
 * only while its attempt is still current, and closeCurrent ends that by bumping the generation
 * and releasing the session and the static arbiter lease.
 */
package com.dratara.app;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.dratara.p2p.AudioStreamStatus;
import com.dratara.p2p.DeviceMetricsSnapshot;
import com.dratara.p2p.DirectFileTransfer;
import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.StunCandidateGatherer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Drives one controller session at a time: signalling, the direct route with relay fallback,
 * authorization, then the remote screen, input, files, device sound and metrics. Every callback
 * goes through the dispatcher (the screen's main thread) and only while its connection attempt
 * is still the current one.
 */
final class RemoteControllerClient implements AutoCloseable {
    /** Status words, each shown through its controller_* string. */
    enum Status {
        /**
         * Both routes show FINDING first, before they take a session lease.
         */
        FINDING(R.string.controller_finding),
        SIGNALING_CONNECTED(R.string.controller_signaling_connected),
        REMOTE_ONLINE(R.string.controller_remote_online),
        REMOTE_OFFLINE(R.string.controller_remote_offline),
        ATTEMPTING_DIRECT(R.string.controller_attempting_direct),
        DIRECT_CONNECTED(R.string.controller_direct_connected),
        NAT_FAILED(R.string.controller_nat_failed),
        RELAY_REQUIRED(R.string.controller_relay_required),
        CONNECTING(R.string.controller_connecting),
        CONNECTED(R.string.controller_connected),
        RECONNECTING(R.string.controller_reconnecting),
        DISCONNECTED(R.string.controller_disconnected),
        FAILED(R.string.controller_failed),
        NOT_FOUND(R.string.controller_not_found),
        BAD_ID(R.string.controller_bad_id),
        BAD_PASSWORD(R.string.controller_bad_password),
        AUTHORIZATION_REJECTED(R.string.controller_authorization_rejected),
        AUTHORIZATION_UNAVAILABLE(R.string.controller_authorization_unavailable),
        UPDATE_REQUIRED(R.string.controller_authorization_update_required);

        /**
         * The string resource id the screen shows for this status.
         */
        final int text;

        Status(int text) { this.text = text; }
    }

    /**
     * Every callback is posted through the dispatch consumer. All except onClosed run only while
     * their attempt is current; deliverClosed checks onClosed against the generation counter
     * instead.
     */
    interface Listener {
        void onStatus(Status status);
        /** The host accepted the authorization; fileTransfer tells whether files may be sent. */
        void onReady(boolean fileTransfer);
        /**
         * Gets each frame that decoded; a frame that fails to decode is still acknowledged to the
         * host but never reaches this callback.
         */
        void onFrame(Bitmap frame);
        void onFileResult(boolean ok, String message);
        void onAudioStatus(AudioStreamStatus status);
        void onMetrics(DeviceMetricsSnapshot metrics);
        /**
         * The reason is the host's input_error text, or an empty string when the message has none.
         */
        void onInputError(String reason);
        /**
         * The status comes from finish, or is DISCONNECTED when disconnect() ends the session
         * locally.
         */
        void onClosed(Status status);
    }

    /** The state of one legacy LAN attempt, from discovery to the host's challenge. */
    record LegacyConnectionState(String deviceId, String accountToken,
            InetSocketAddress endpoint, Socket socket, InputStream input,
            LegacyWriteContext writer, DirectHostChallenge challenge,
            DirectSessionProof proof) {
        @Override public int hashCode() {
            return RemoteControllerClient$LegacyConnectionState$$ExternalSyntheticRecord0.m(
                    deviceId, accountToken, endpoint, socket, input, writer, challenge, proof);
        }
    }

    /** Writes on a legacy socket only while its session epoch is current. */
    record LegacyWriteContext(long epoch, Socket socket, OutputStream output) {
        @Override public int hashCode() {
            return RemoteControllerClient$LegacyWriteContext$$ExternalSyntheticRecord0.m(
                    epoch, socket, output);
        }
    }

    /**
     * Shares the host DiscoveryServer's port, so discovery requests reach that listener.
     */
    static final int DISCOVERY_PORT = DiscoveryServer.PORT;
    /**
     * The host's discovery reply must also name this port, or discover ignores the reply.
     */
    static final int LEGACY_PORT = 8989;
    /**
     * The ready wait for saved devices on both the P2P route and the LAN route.
     */
    private static final long READY_TIMEOUT_SECONDS = 20;
    /** A guest waits for the host's owner to approve, so it gets longer. */
    private static final long GUEST_READY_TIMEOUT_SECONDS = 90;
    /**
     * Limits each blocking FILE send (the offer, each chunk and the completion), not the whole
     * upload.
     */
    private static final long FILE_SEND_TIMEOUT_MS = 30_000;
    /**
     * Static, so every client instance shares the same session limit: P2P attempts ask for a
     * DIRECT lease and LAN attempts for a LOCAL one.
     */
    private static final ControllerSessionArbiter ARBITER = new ControllerSessionArbiter();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ContentResolver resolver;
    private final PortalClient portal;
    private final Listener listener;
    /**
     * Runs a Runnable on the screen's thread; every listener call goes through it.
     */
    private final Consumer<Runnable> dispatch;
    /**
     * Sent with each signalling session this client creates.
     */
    private final String instanceId;
    /**
     * begin and closeCurrent both increment this, and Attempt.current compares against it. For
     * example, callbacks still queued for attempt 3 are dropped once disconnect raises the counter
     * to 4.
     */
    private final AtomicInteger generation = new AtomicInteger();
    /**
     * Marked active on ready and invalidated by closeCurrent, so an input ticket taken during one
     * session is refused in the next.
     */
    private final RemoteInteractionEpoch interaction = new RemoteInteractionEpoch();
    /**
     * closeCurrent calls endSession, which makes requireCurrent fail for uploads and LAN setups
     * that captured an older epoch.
     */
    private final SessionUploadFence uploads = new SessionUploadFence();
    /**
     * A cached pool, so connect steps, the frame decode loop and file uploads each get their own
     * daemon thread. They do not wait on one another, and they do not keep the process alive.
     */
    private final ExecutorService worker = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "front-support-controller");
        thread.setDaemon(true);
        return thread;
    });
    /** Only the newest frame waits for decoding; older ones are dropped. */
    private final AtomicReference<byte[]> pendingFrame = new AtomicReference<>();
    /**
     * True while a decode loop runs, so at most one loop drains pendingFrame at a time.
     */
    private final AtomicBoolean decoding = new AtomicBoolean();
    /**
     * Read from worker, transport and dispatcher threads, so it is volatile; it is null between
     * sessions.
     */
    private volatile Attempt current;

    /** One connection attempt, from signalling to close. */
    private final class Attempt {
        /**
         * The generation value at creation; the attempt stays current only while the generation
         * counter still equals it.
         */
        final int id;
        final String deviceId;
        /**
         * Becomes authorized when the host's ready message arrives, and is rejected or closed on
         * refusal or close.
         */
        final ControllerP2pReadinessGate gate = new ControllerP2pReadinessGate();
        /**
         * Stays null until the transport is set up; release closes it if it is set.
         */
        volatile AndroidDirectSession session;
        volatile boolean fileTransfer;
        volatile ControllerSessionArbiter.Lease lease;
        /**
         * When set before an exception or a transport close, this status wins over classify and
         * over the DISCONNECTED or FAILED default.
         */
        volatile Status failure;

        Attempt(int id, String deviceId) { this.id = id; this.deviceId = deviceId; }

        /**
         * Checks both: in begin the new id equals the counter before current is assigned, so an
         * attempt counts only once it is published and stops counting when closeCurrent runs.
         */
        boolean current() { return generation.get() == id && current == this; }
    }

    /**
     * The instance id is 18 SecureRandom bytes in Base64Url form behind a fixed prefix, fresh for
     * each client object.
     */
    RemoteControllerClient(ContentResolver resolver, PortalClient portal, Listener listener,
            Consumer<Runnable> dispatch) {
        this.resolver = resolver;
        this.portal = portal;
        this.listener = listener;
        this.dispatch = dispatch;
        byte[] id = new byte[18];
        RANDOM.nextBytes(id);
        instanceId = "android-controller-" + Base64Url.encode(id);
    }

    /**
     * True only after the host's ready message was accepted, and false again after any close.
     */
    boolean connected() {
        Attempt attempt = current;
        return attempt != null && attempt.gate.isAuthorized();
    }

    /** Connects to a device of the signed-in account. */
    void connectSaved(String accountToken, PortalClient.ControllerDevice device) {
        // begin closes any previous attempt on the caller's thread before the worker starts.
        Attempt attempt = begin(device.deviceId);
        worker.execute(() -> run(attempt, () -> runP2p(attempt, accountToken, null,
                permissions(device))));
    }

    /** What a saved device's capability asks for: files only where the account may send them. */
    private static List<String> permissions(PortalClient.ControllerDevice device) {
        // A mutable list, so FILE_TRANSFER can be added; a device without that capability asks for
        // [VIEW, REMOTE_CONTROL] only.
        List<String> permissions = new ArrayList<>(List.of("VIEW", "REMOTE_CONTROL"));
        if (device.can("FILE_TRANSFER")) permissions.add("FILE_TRANSFER");
        return permissions;
    }

    /** Connects as a guest with the host's ID and password; the host's owner must approve. */
    void connectGuest(String deviceId, String password) {
        // Whitespace and hyphens are stripped, so "123-456 789" becomes "123456789"; null becomes
        // "", which then fails the nine-digit check.
        String id = deviceId == null ? "" : deviceId.replaceAll("[\\s-]", "");
        if (!id.matches("[0-9]{9}")) {
            // With no attempt, the status is shown unconditionally, and the running session is
            // left untouched.
            status(null, Status.BAD_ID);
            return;
        }
        if (!HostAccessStore.isValidOptionalConnectionPassword(password)) {
            status(null, Status.BAD_PASSWORD);
            return;
        }
        // A guest always asks for all three permissions; the host's ready message decides whether
        // files are allowed.
        Attempt attempt = begin(id);
        worker.execute(() -> run(attempt, () -> runP2p(attempt, null, password,
                List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER"))));
    }

    /**
     * Finds a saved device on this network (UDP discovery, answered by the host's
     * DiscoveryServer), opens its TCP endpoint and reads its challenge, obtains a LAN capability
     * bound to that challenge, then runs the session on the same socket
     * (AndroidDirectSession.connectLan), authorizing with that capability first.
     */
    void connectLegacy(String accountToken, PortalClient.ControllerDevice device) {
        Attempt attempt = begin(device.deviceId);
        worker.execute(() -> run(attempt, () -> runLegacy(attempt, accountToken, device)));
    }

    /**
     * Closes first, then takes a new id, then publishes the attempt. The old attempt's callbacks
     * stop before the new one can be current.
     */
    private Attempt begin(String deviceId) {
        closeCurrent("local_closed");
        Attempt attempt = new Attempt(generation.incrementAndGet(), deviceId);
        current = attempt;
        return attempt;
    }

    private interface Step { void run() throws Exception; }

    /**
     * Any exception from a step ends the attempt through finish, with the status the attempt
     * recorded taking priority over classify.
     */
    private void run(Attempt attempt, Step step) {
        try {
            step.run();
        } catch (Exception failure) {
            // For example, awaitAnswer sets REMOTE_OFFLINE and then throws a plain IOException,
            // which classify alone would map to FAILED.
            Status status = attempt.failure != null ? attempt.failure : classify(failure);
            finish(attempt, status);
        } finally {
            // An attempt replaced while it ran keeps nothing open.
            if (!attempt.current()) release(attempt);
        }
    }

    /**
     * Takes a DIRECT lease and fetches the signalling config. It gathers STUN candidates, creates
     * a signalling session carrying them and an ephemeral public key, and long-polls for the
     * host's answer. Then it opens the direct-or-relay session and authorizes it with either the
     * guest password or a portal capability.
     */
    private void runP2p(Attempt attempt, String accountToken, String guestPassword,
            List<String> permissions) throws Exception {
        boolean guest = accountToken == null;
        status(attempt, Status.FINDING);
        // The lease is taken before any portal call; release returns it once the attempt is
        // finished, closed or replaced.
        attempt.lease = ARBITER.tryAcquire(ControllerSessionArbiter.Transport.DIRECT);
        if (attempt.lease == null) throw new IOException("Too many controller sessions");
        PortalClient.SignalingConfig config = portal.signalingConfig();
        status(attempt, Status.SIGNALING_CONNECTED);
        // Uses a 3000 ms gathering limit; the gatherer's socket is later handed to the session.
        StunCandidateGatherer gatherer = StunCandidateGatherer.gather(
                config.stunServer().host(), config.stunServer().port(), 3_000);
        PortalClient.CreatedSignalingSession created = null;
        // Starts as the account token; a guest switches to the guest token from the created
        // session. Polling, the relay and closing signalling all use it.
        String bearer = accountToken;
        boolean established = false;
        try {
            // The public key goes out with the offer; the host's public key comes back in the
            // answer.
            KeyPair pair = DirectP2pSession.generateEphemeralKeyPair();
            String publicKey = DirectP2pSession.encodePublicKey(pair.getPublic());
            created = guest
                    ? portal.createGuestSignalingSession(attempt.deviceId, instanceId,
                            gatherer.candidates(), publicKey, permissions)
                    : portal.createSignalingSession(accountToken, attempt.deviceId, instanceId,
                            gatherer.candidates(), publicKey, permissions);
            if (guest) bearer = created.guestToken();
            PortalClient.SignalingSessionState answer = awaitAnswer(attempt, created, bearer, guest);
            status(attempt, Status.REMOTE_ONLINE);
            status(attempt, Status.ATTEMPTING_DIRECT);
            // An effectively final copy, because the relay lambda cannot capture bearer, which is
            // reassigned above.
            String relayToken = bearer;
            String sessionId = created.sessionId();
            // The relay is opened through the supplier lambda, so the portal relay call is made
            // only if the session invokes it.
            AndroidDirectSession session = AndroidDirectSession.connectWithRelay(
                    gatherer.socket(), DirectP2pSession.Role.CONTROLLER, sessionId,
                    created.punchToken(), pair, answer.hostPublicKey(), answer.hostCandidates(),
                    config.directTimeoutMillis(), config.maxDatagramBytes(),
                    sessionListener(attempt), statusListener(attempt),
                    () -> portal.openRelay(relayToken, sessionId, DirectP2pSession.Role.CONTROLLER,
                            attempt.deviceId, guest));
            // Set right after the session exists, so the finally block no longer closes the
            // gatherer whose socket the session now uses.
            established = true;
            attempt.session = session;
            // If the attempt was replaced while connecting, it returns here, and run's finally
            // releases the session and lease.
            if (!attempt.current()) return;
            session.activate();
            status(attempt, Status.CONNECTING);
            JSONObject authorization;
            if (guest) {
                authorization = DirectP2pAuthorization.guestMessage(guestPassword);
            } else {
                // The proof's key hash is sent to the portal together with the host's nonce, and
                // the capability returned is presented with that same proof.
                DirectSessionProof proof = DirectSessionProof.create();
                PortalClient.ControllerCapability capability = portal.capabilityP2p(accountToken,
                        attempt.deviceId, permissions, answer.hostNonce(), proof.controllerKeyHash());
                authorization = DirectP2pAuthorization.savedMessage(capability.token(), proof);
            }
            authorize(attempt, session, authorization,
                    guest ? GUEST_READY_TIMEOUT_SECONDS : READY_TIMEOUT_SECONDS);
        } finally {
            // Signalling is closed on success and on failure alike, once a session was created.
            if (created != null) closeSignaling(created, bearer, guest);
            if (!established) gatherer.close();
        }
    }

    /** Sends the authorization as the session's first CONTROL message and waits for ready. */
    private void authorize(Attempt attempt, AndroidDirectSession session,
            JSONObject authorization, long timeoutSeconds)
            throws IOException, InterruptedException {
        // Blocks for up to 10 000 ms to send the first CONTROL message, before waiting for the
        // ready reply.
        session.sendControlBlocking(authorization.toString().getBytes(StandardCharsets.UTF_8),
                10_000);
        // The gate is set by control() when the host's ready arrives; a false result is reported
        // as a failed attempt.
        if (!attempt.gate.awaitAuthorized(timeoutSeconds, TimeUnit.SECONDS)) {
            throw new IOException("The remote device did not become ready");
        }
    }

    /** Long-polls until the host answers; a closed or expired session means it is offline. */
    private PortalClient.SignalingSessionState awaitAnswer(Attempt attempt,
            PortalClient.CreatedSignalingSession created, String bearer, boolean guest)
            throws Exception {
        // Waits for the delay the portal proposed before the first poll.
        if (created.pollAfterMillis() > 0) Thread.sleep(created.pollAfterMillis());
        // Stops when the attempt is replaced or the session's expiry time passes; each poll passes
        // 25 as its wait.
        while (attempt.current() && System.currentTimeMillis() < created.expiresAtMillis()) {
            PortalClient.SignalingSessionState state = guest
                    ? portal.pollGuestSignalingSession(bearer, created.sessionId(), 25)
                    : portal.pollSignalingSession(bearer, created.sessionId(), 25);
            if (state.answered()) return state;
            // Any status other than WAITING_FOR_HOST without an answer ends the wait at once.
            if (!"WAITING_FOR_HOST".equals(state.status())) break;
        }
        attempt.failure = Status.REMOTE_OFFLINE;
        throw new IOException("The remote device did not answer");
    }

    /**
     * Failures are swallowed, so closing signalling never hides the attempt's own result.
     */
    private void closeSignaling(PortalClient.CreatedSignalingSession created, String bearer,
            boolean guest) {
        try {
            if (guest) portal.closeGuestSignalingSession(bearer, created.sessionId());
            else portal.closeSignalingSessionAsAccount(bearer, created.sessionId());
        } catch (Exception ignored) {
            // The session expires on the server by itself.
        }
    }

    /**
     * Turns transport progress into screen statuses; messages are left to sessionListener, so
     * onMessage does nothing.
     */
    private DirectP2pSession.Listener statusListener(Attempt attempt) {
        return new DirectP2pSession.Listener() {
            @Override public void onMessage(DirectP2pSession.Channel channel, byte[] body) {}

            @Override public void onStatus(DirectP2pSession.Status status) {
                switch (status) {
                    case ATTEMPTING_DIRECT -> status(attempt, Status.ATTEMPTING_DIRECT);
                    case DIRECT_P2P_CONNECTED -> status(attempt, Status.DIRECT_CONNECTED);
                    case NAT_TRAVERSAL_FAILED -> status(attempt, Status.NAT_FAILED);
                    case RELAY_REQUIRED, ATTEMPTING_RELAY -> status(attempt, Status.RELAY_REQUIRED);
                    // A relay has no status word of its own, so it is shown as CONNECTING.
                    case RELAY_CONNECTED -> status(attempt, Status.CONNECTING);
                    default -> {}
                }
            }
        };
    }

    /**
     * Sends CONTROL messages to control(), VIDEO to frame() and a transport close to finish.
     */
    private AndroidDirectSession.Listener sessionListener(Attempt attempt) {
        return new AndroidDirectSession.Listener() {
            @Override public void onControl(byte[] message) { control(attempt, message); }

            @Override public void onVideo(byte[] jpeg) { frame(attempt, jpeg); }

            @Override public void onFile(byte[] envelope) {
                // Files only travel from the controller to the host.
            }

            @Override public void onClosed(String reason) {
                // A refusal keeps its own words; a close before readiness is a failed attempt.
                Status status = attempt.failure != null ? attempt.failure
                        : attempt.gate.isAuthorized() ? Status.DISCONNECTED : Status.FAILED;
                attempt.gate.close(reason);
                finish(attempt, status);
            }
        };
    }

    /** Handles the host's CONTROL messages (readiness, refusals and results). */
    private void control(Attempt attempt, byte[] bytes) {
        // Drops messages for an attempt that has been replaced, and any message over 65 536 bytes.
        if (!attempt.current() || bytes.length > 64 * 1024) return;
        String text = new String(bytes, StandardCharsets.UTF_8);
        // Audio status is tried first; text it recognizes never reaches the JSON switch.
        AudioStreamStatus audio = AudioStreamStatus.parse(text);
        if (audio != null) {
            deliver(attempt, () -> listener.onAudioStatus(audio));
            return;
        }
        JSONObject message;
        try {
            message = new JSONObject(text);
        } catch (JSONException malformed) {
            // Text that is not JSON is ignored.
            return;
        }
        switch (message.optString("type", "")) {
            case "ready" -> {
                boolean files = message.optBoolean("fileTransfer", false);
                // CONNECTED and onReady follow only when gate.ready returns true; the lambda
                // records fileTransfer, which sendFile checks.
                if (attempt.gate.ready(() -> attempt.fileTransfer = files)) {
                    interaction.setActive(true);
                    status(attempt, Status.CONNECTED);
                    deliver(attempt, () -> listener.onReady(files));
                }
            }
            case "p2p_authorization_failed" -> {
                String reason = message.optString("reason", "");
                // The failure is recorded before the abort, so the resulting onClosed shows this
                // status instead of FAILED.
                attempt.failure = failureStatus(reason);
                attempt.gate.reject(reason);
                AndroidDirectSession session = attempt.session;
                // The session may still be null here; the gate rejection above is then the only
                // signal.
                if (session != null) session.abort("authorization_rejected");
            }
            case "p2p_file_result" -> {
                boolean ok = message.optBoolean("ok", false);
                String detail = message.optString("message", "");
                deliver(attempt, () -> listener.onFileResult(ok, detail));
            }
            case "input_error" -> {
                String reason = message.optString("reason", "");
                deliver(attempt, () -> listener.onInputError(reason));
            }
            case "device_metrics" -> {
                try {
                    DeviceMetricsSnapshot metrics = DeviceMetricsSnapshot.parse(text,
                            attempt.deviceId);
                    deliver(attempt, () -> listener.onMetrics(metrics));
                } catch (IllegalArgumentException invalid) {
                    // A malformed sample is dropped.
                }
            }
            default -> {}
        }
    }

    /** Maps the host's refusal to the words shown; ControllerP2pReadinessGate keeps the code. */
    static Status failureStatus(String reason) {
        // Null counts as "", and any unlisted reason falls to AUTHORIZATION_REJECTED. For example,
        // "manual_password_rate_limited" shows BAD_PASSWORD.
        return switch (reason == null ? "" : reason) {
            case "invalid_access_key", "access_key_rejected", "manual_password_rejected",
                 "manual_password_rate_limited" -> Status.BAD_PASSWORD;
            case "security_lease_required" -> Status.UPDATE_REQUIRED;
            case "security_authorization_unavailable", "license_authorization_unavailable",
                 "authorization_unavailable" -> Status.AUTHORIZATION_UNAVAILABLE;
            default -> Status.AUTHORIZATION_REJECTED;
        };
    }

    /**
     * A refusal from the gate found in the exception chain comes first, then a portal 404, then
     * NAT failure; anything else is FAILED.
     */
    private static Status classify(Exception failure) {
        ControllerP2pReadinessGate.AuthorizationFailure refused =
                ControllerP2pReadinessGate.AuthorizationFailure.find(failure);
        if (refused != null) {
            return switch (refused.reason) {
                case UPDATE_REQUIRED -> Status.UPDATE_REQUIRED;
                case UNAVAILABLE -> Status.AUTHORIZATION_UNAVAILABLE;
                case REJECTED -> Status.AUTHORIZATION_REJECTED;
            };
        }
        if (failure instanceof PortalClient.PortalException rejected && rejected.status == 404) {
            return Status.NOT_FOUND;
        }
        if (failure instanceof DirectP2pSession.NatTraversalFailedException) {
            return Status.NAT_FAILED;
        }
        return Status.FAILED;
    }

    /** Decodes the newest frame off the transport thread and acknowledges it to the host. */
    private void frame(Attempt attempt, byte[] jpeg) {
        // Frames that arrive before authorization are dropped.
        if (!attempt.gate.isAuthorized()) return;
        // Overwrites any waiting frame. If frames A, B and C arrive during one decode, only C is
        // decoded next.
        pendingFrame.set(jpeg);
        // Another thread already runs the loop and will pick up this frame.
        if (!decoding.compareAndSet(false, true)) return;
        worker.execute(() -> {
            try {
                byte[] next;
                while ((next = pendingFrame.getAndSet(null)) != null && attempt.current()) {
                    Bitmap bitmap;
                    try {
                        bitmap = AndroidRemoteFrameDecoder.decode(next);
                    } catch (Exception undecodable) {
                        bitmap = null;
                    }
                    // Each frame taken is acknowledged, whether or not it decoded.
                    sendJson(attempt, new JSONObject().put("type", "frame_ack"));
                    if (bitmap != null) {
                        Bitmap shown = bitmap;
                        deliver(attempt, () -> listener.onFrame(shown));
                    }
                }
            } catch (JSONException impossible) {
                throw new IllegalStateException(impossible);
            } finally {
                decoding.set(false);
                // A frame stored after the loop's last take but before the flag was cleared would
                // otherwise wait for the next arrival, so it is restarted here.
                if (pendingFrame.get() != null) frame(attempt, pendingFrame.getAndSet(null));
            }
        });
    }

    /** A ticket taken when a gesture starts; input sent with it only reaches the same session. */
    long inputTicket() { return interaction.ticket(); }

    /**
     * Returns false when the ticket is stale, when there is no session or authorization yet, or
     * when the message cannot be built.
     */
    boolean input(long ticket, ControlCommand command) {
        Attempt attempt = current;
        if (attempt == null || !interaction.permits(ticket)) return false;
        try {
            return sendJson(attempt, controlMessage(command));
        } catch (JSONException invalid) {
            return false;
        }
    }

    /** The CONTROL message that ControlMessageParser on the host reads back into the command. */
    static JSONObject controlMessage(ControlCommand command) throws JSONException {
        // For example, a TAP at x 100, y 200 becomes {"type":"tap","x":100,"y":200}. KEY sends
        // command.action under "key".
        JSONObject message = new JSONObject();
        switch (command.type) {
            case TAP -> message.put("type", "tap").put("x", command.x).put("y", command.y);
            case SWIPE -> message.put("type", "swipe").put("x", command.x).put("y", command.y)
                    .put("x2", command.x2).put("y2", command.y2)
                    .put("duration", command.durationMs);
            case GLOBAL -> message.put("type", "global").put("action", command.action);
            case TEXT -> message.put("type", "text").put("text", command.text);
            case KEY -> message.put("type", "key").put("key", command.action);
        }
        return message;
    }

    /**
     * Does nothing unless the session is authorized, because sendJson then returns false.
     */
    void requestAudio() {
        Attempt attempt = current;
        if (attempt == null) return;
        try {
            sendJson(attempt, new JSONObject().put("type", "audio_enable"));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Each request carries a fresh 12-byte id; the answer comes back as a device_metrics control
     * message.
     */
    void requestMetrics() {
        Attempt attempt = current;
        if (attempt == null) return;
        byte[] id = new byte[12];
        RANDOM.nextBytes(id);
        try {
            sendJson(attempt, new JSONObject().put("type", "device_metrics_request")
                    .put("requestId", Base64Url.encode(id)));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Unlike authorize, this send does not block, and it refuses attempts that are replaced or not
     * yet authorized.
     */
    private boolean sendJson(Attempt attempt, JSONObject message) {
        AndroidDirectSession session = attempt.session;
        if (session == null || !attempt.current() || !attempt.gate.isAuthorized()) return false;
        session.sendControl(message.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }

    /**
     * Sends a file on the FILE channel: an offer with its length and SHA-256, the chunks in
     * order, then completion. The host answers with p2p_file_result.
     */
    void sendFile(Uri uri, Consumer<Integer> failed) {
        Attempt attempt = current;
        // This check runs on the caller's thread, so its failure is reported directly, not through
        // dispatch.
        if (attempt == null || !attempt.gate.isAuthorized() || !attempt.fileTransfer) {
            failed.accept(R.string.file_send_failed);
            return;
        }
        // The epoch is taken before the worker runs, so a session that ends first makes
        // requireCurrent fail at the first chunk.
        long epoch = uploads.epoch();
        worker.execute(() -> {
            try {
                String name = "file";
                long length = -1;
                // The name falls back to "file"; a missing size leaves length at -1, which is
                // refused below.
                try (Cursor cursor = resolver.query(uri, new String[] {
                        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        if (!cursor.isNull(0)) name = cursor.getString(0);
                        if (!cursor.isNull(1)) length = cursor.getLong(1);
                    }
                }
                if (length < 0) {
                    deliver(attempt, () -> failed.accept(R.string.file_details_unavailable));
                    return;
                }
                if (length > DirectFileTransfer.MAX_FILE_BYTES) {
                    deliver(attempt, () -> failed.accept(R.string.file_too_large));
                    return;
                }
                // The file is read once for the hash and once more for sending; digest fails if
                // the size differs from the reported length.
                byte[] digest = digest(uri, length);
                String transferId = DirectFileTransfer.newTransferId();
                AndroidDirectSession session = attempt.session;
                session.sendFileBlocking(DirectFileTransfer.encode(new DirectFileTransfer.Offer(
                        transferId, FileTransferStore.sanitizeFileName(name), length, digest)),
                        FILE_SEND_TIMEOUT_MS);
                long sent = 0;
                byte[] buffer = new byte[DirectFileTransfer.MAX_CHUNK_BYTES];
                try (InputStream input = resolver.openInputStream(uri)) {
                    if (input == null) throw new IOException("The selected file is unavailable");
                    while (sent < length) {
                        uploads.requireCurrent(epoch);
                        // Reads no more than remains. If 10 bytes are left, at most 10 are read,
                        // even if the file grew.
                        int read = FileStreamReads.read(input, buffer,
                                (int) Math.min(buffer.length, length - sent));
                        // The stream ended before the reported length.
                        if (read < 0) throw new IOException("The selected file changed");
                        // Copied, because the buffer is reused for the next read.
                        byte[] chunk = java.util.Arrays.copyOf(buffer, read);
                        session.sendFileBlocking(DirectFileTransfer.encode(
                                new DirectFileTransfer.Chunk(transferId, sent, chunk)),
                                FILE_SEND_TIMEOUT_MS);
                        sent += read;
                    }
                }
                session.sendFileBlocking(DirectFileTransfer.encode(new DirectFileTransfer.Complete(
                        transferId, length, digest)), FILE_SEND_TIMEOUT_MS);
            } catch (Exception failure) {
                // Any failure, including an ended upload epoch, reports file_send_failed through
                // deliver, so it is dropped if the attempt was replaced.
                deliver(attempt, () -> failed.accept(R.string.file_send_failed));
            }
        });
    }

    /**
     * Hashes the whole stream with SHA-256 and requires the byte total to equal the reported
     * length.
     */
    private byte[] digest(Uri uri, long length) throws Exception {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[DirectFileTransfer.MAX_CHUNK_BYTES];
        long total = 0;
        try (InputStream input = resolver.openInputStream(uri)) {
            if (input == null) throw new IOException("The selected file is unavailable");
            int read;
            while ((read = FileStreamReads.read(input, buffer, buffer.length)) >= 0) {
                sha256.update(buffer, 0, read);
                total += read;
            }
        }
        if (total != length) throw new IOException("The selected file changed");
        return sha256.digest();
    }

    /**
     * Takes a LOCAL lease and finds the device by UDP. It reads the host's challenge from the TCP
     * socket and obtains a capability bound to its nonce and a new proof. Then it runs the session
     * on that same socket.
     */
    private void runLegacy(Attempt attempt, String accountToken,
            PortalClient.ControllerDevice device) throws Exception {
        status(attempt, Status.FINDING);
        attempt.lease = ARBITER.tryAcquire(ControllerSessionArbiter.Transport.LOCAL);
        if (attempt.lease == null) throw new IOException("Too many controller sessions");
        InetSocketAddress endpoint = discover(device.deviceId, device.endpointCandidates);
        if (endpoint == null) {
            attempt.failure = Status.NOT_FOUND;
            throw new IOException("The device did not answer on this network");
        }
        status(attempt, Status.REMOTE_ONLINE);
        // Captured before the socket opens and checked before the capability request, so a session
        // ended meanwhile stops here.
        long epoch = uploads.epoch();
        Socket socket = new Socket();
        boolean established = false;
        try {
            // The same timeout limits the connect and each later read.
            socket.connect(endpoint, LegacyWebSocketLiveness.READ_TIMEOUT_MILLIS);
            socket.setSoTimeout(LegacyWebSocketLiveness.READ_TIMEOUT_MILLIS);
            LegacyWriteContext writer = new LegacyWriteContext(epoch, socket,
                    socket.getOutputStream());
            InputStream input = socket.getInputStream();
            // The challenge must arrive before the session starts; it is parsed against the
            // expected device id and the current time.
            String body = readChallenge(input);
            DirectHostChallenge challenge = DirectHostChallenge.parse(body, device.deviceId,
                    System.currentTimeMillis());
            LegacyConnectionState state = new LegacyConnectionState(device.deviceId,
                    accountToken, endpoint, socket, input, writer, challenge,
                    DirectSessionProof.create());
            uploads.requireCurrent(state.writer().epoch());
            PortalClient.ControllerCapability capability = portal.capability(
                    state.accountToken(), state.deviceId(), permissions(device),
                    state.challenge().hostNonce, state.proof().controllerKeyHash());
            // Reuses the socket and the streams already opened, so the challenge bytes already
            // read are not read again.
            AndroidDirectSession session = AndroidDirectSession.connectLan(socket, state.input(),
                    state.writer().output(), DirectP2pSession.Role.CONTROLLER,
                    state.challenge().hostNonce, sessionListener(attempt));
            established = true;
            attempt.session = session;
            if (!attempt.current()) return;
            session.activate();
            status(attempt, Status.CONNECTING);
            authorize(attempt, session,
                    DirectP2pAuthorization.savedMessage(capability.token(), state.proof()),
                    READY_TIMEOUT_SECONDS);
        } finally {
            // Only a socket that never became a session is closed here; the session owns it
            // afterwards.
            if (!established) socket.close();
        }
    }

    /**
     * Asks the local network for the device (FRONTS_SUPPORT_DISCOVER/1 id token): by broadcast,
     * at this phone itself, and at each LAN address the device published.
     */
    static InetSocketAddress discover(String deviceId, List<DirectEndpointPolicy.Endpoint> published)
            throws IOException {
        // A random token that the reply must echo, so answers to another request are not accepted.
        byte[] tokenBytes = new byte[12];
        RANDOM.nextBytes(tokenBytes);
        String token = Base64Url.encode(tokenBytes);
        byte[] request = ("FRONTS_SUPPORT_DISCOVER/1 " + deviceId + " " + token)
                .getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(1_500);
            List<InetAddress> targets = new ArrayList<>(List.of(
                    InetAddress.getByName("255.255.255.255"), InetAddress.getLoopbackAddress()));
            for (DirectEndpointPolicy.Endpoint endpoint : published) targets.add(endpoint.address());
            for (InetAddress target : targets) {
                try {
                    socket.send(new DatagramPacket(request, request.length, target,
                            DISCOVERY_PORT));
                } catch (IOException unreachable) {
                    // Another target may still answer.
                }
            }
            byte[] buffer = new byte[256];
            // Waits 1500 ms in total, and each receive also times out after 1500 ms. Replies that
            // do not match keep the loop going, while silence returns null.
            long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(1_500);
            while (System.nanoTime() < deadline) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (SocketTimeoutException silent) {
                    return null;
                }
                String[] parts = new String(packet.getData(), packet.getOffset(),
                        packet.getLength(), StandardCharsets.UTF_8).trim().split(" ");
                // The reply must be exactly three words: the reply marker, this request's token,
                // and 8989.
                if (parts.length == 3 && "FRONTS_SUPPORT_HERE/1".equals(parts[0])
                        && token.equals(parts[1]) && String.valueOf(LEGACY_PORT).equals(parts[2])) {
                    return new InetSocketAddress(packet.getAddress(), LEGACY_PORT);
                }
            }
        }
        return null;
    }

    /** Reads one newline-ended challenge of at most 4096 bytes. */
    private static String readChallenge(InputStream input) throws IOException {
        // Holds 4096 bytes; a 4097th byte before the newline throws.
        byte[] buffer = new byte[4097];
        int length = 0;
        int next;
        // End of stream also stops the read, and returns what arrived so far.
        while ((next = input.read()) >= 0 && next != '\n') {
            if (length == 4096) throw new IOException("The direct Host returned an invalid challenge");
            buffer[length++] = (byte) next;
        }
        // trim also removes a trailing carriage return.
        return new String(buffer, 0, length, StandardCharsets.UTF_8).trim();
    }

    /**
     * A local disconnect always reports DISCONNECTED, whatever state the attempt was in.
     */
    void disconnect() {
        Attempt attempt = current;
        closeCurrent("local_closed");
        if (attempt != null) deliverClosed(attempt, Status.DISCONNECTED);
    }

    /**
     * Clears current and bumps the generation first, so callbacks already queued for the old
     * attempt are dropped. It then ends input tickets, upload epochs and the pending frame before
     * closing the session.
     */
    private void closeCurrent(String reason) {
        Attempt attempt = current;
        current = null;
        generation.incrementAndGet();
        interaction.invalidate();
        uploads.endSession();
        pendingFrame.set(null);
        // A long poll of the replaced attempt stops now instead of after its wait.
        portal.cancelInFlightRequest();
        if (attempt == null) return;
        attempt.gate.close(reason);
        release(attempt);
    }

    private static void release(Attempt attempt) {
        AndroidDirectSession session = attempt.session;
        if (session != null) session.close();
        ControllerSessionArbiter.Lease lease = attempt.lease;
        if (lease != null) ARBITER.release(lease);
    }

    /**
     * A replaced attempt is only released; a current one is closed and reported.
     */
    private void finish(Attempt attempt, Status status) {
        if (!attempt.current()) {
            release(attempt);
            return;
        }
        closeCurrent("remote_closed");
        deliverClosed(attempt, status);
    }

    private void deliverClosed(Attempt attempt, Status status) {
        dispatch.accept(() -> {
            // Skipped if a new attempt began before the dispatcher ran this, so a fresh connection
            // is not told it closed.
            if (current == null && generation.get() > attempt.id) listener.onClosed(status);
        });
    }

    /**
     * With no attempt there is nothing to check, so the status is shown unconditionally.
     */
    private void status(Attempt attempt, Status status) {
        if (attempt == null) dispatch.accept(() -> listener.onStatus(status));
        else deliver(attempt, () -> listener.onStatus(status));
    }

    private void deliver(Attempt attempt, Runnable action) {
        dispatch.accept(() -> {
            if (attempt.current()) action.run();
        });
    }

    /**
     * Closes the session, then interrupts the worker threads; the client cannot be used after
     * this.
     */
    @Override public void close() {
        closeCurrent("local_closed");
        worker.shutdownNow();
    }
}
