/*
 * Establishes a DirectP2pSession and adapts it for the Android side. The session can run over UDP
 * candidates with an optional relay fallback, over a relay only, over a LAN WebSocket socket, or
 * over an already established record route. Inbound messages go to a Listener by channel. Messages
 * that arrive before the adapter is published are buffered under a publication lock, then moved
 * into the adapter's early queue, and are dispatched only after activate(), by one drainer thread
 * at a time. Outgoing traffic takes three paths: a control sender for CONTROL, a single-threaded
 * writer for FILE and VIDEO, and a separate single-threaded audio writer. Video keeps only the
 * newest frame under ScreenSendPacing, and both video and audio must also pass a replaceable media
 * authorization check. A shared closed flag stops all sending and dispatch; when a lifecycle63
 * admission is present, failures and closes go to it instead of the listener.
 */
package com.dratara.app;

import com.dratara.p2p.DirectP2pSession;
import com.dratara.p2p.EstablishedPeerPacketTransport;
import com.dratara.p2p.P2pCandidate;
import com.dratara.p2p.PeerPacketTransport;
import com.dratara.p2p.RelayOpener;
import com.dratara.p2p.RelayWebSocketTransport;
import com.dratara.p2p.WebSocketRecords;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

final class AndroidDirectSession implements AutoCloseable {
    /**
     * Receives inbound messages by channel and a single close notification. Message calls come
     * only from drainQueued, so they never overlap. onClosed runs at most once, because fail and
     * notifyClosed both flip the closed flag with compareAndSet before calling it.
     */
    interface Listener {
        void onControl(byte[] message);
        void onVideo(byte[] jpeg);
        void onFile(byte[] envelope);
        void onClosed(String reason);
    }

    private final DirectP2pSession session;
    private final Listener listener;
    private final AndroidManualApproval63.ApplicationAdmission63 lifecycle63;
    /**
     * Serializes file sends, blocking file sends and video drains on one daemon thread.
     * shutdownNow on close drops any tasks still waiting here.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-direct-writer");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Audio has its own thread, so a long video or file write on the other writer cannot hold up
     * audio frames, which go stale after 100 ms.
     */
    private final ExecutorService audioWriter = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-direct-audio-writer");
        thread.setDaemon(true);
        return thread;
    });
    private final AndroidControlSender controlSender63;
    /**
     * Holds only the newest frame not yet taken by the writer; a newer offer overwrites an older
     * one still waiting.
     */
    private final AtomicReference<PendingVideo> latestVideo = new AtomicReference<>();
    private final ScreenSendPacing videoPacing = new ScreenSendPacing();
    /**
     * Set while a drainLatestVideo task is queued or running, so at most one video task occupies
     * the writer at a time.
     */
    private final AtomicBoolean videoDrainQueued = new AtomicBoolean();
    /**
     * Set while one audio frame is queued or being sent; offerAudio drops new frames while it is
     * set.
     */
    private final AtomicBoolean audioQueued = new AtomicBoolean();
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean activated = new AtomicBoolean();
    /**
     * Guards drainQueued so only one thread dispatches at a time.
     */
    private final AtomicBoolean draining = new AtomicBoolean();
    /**
     * Holds every inbound message until it is dispatched, not just messages that arrive before
     * activation.
     */
    private final ConcurrentLinkedQueue<PendingMessage> earlyMessages = new ConcurrentLinkedQueue<>();
    /**
     * Allows media until requireMediaAuthorization replaces it; volatile so the writer threads see
     * the replacement.
     */
    private volatile BooleanSupplier mediaAuthorized = () -> true;

    private AndroidDirectSession(DirectP2pSession session, Listener listener) {
        this(session, listener, null);
    }

    private AndroidDirectSession(
            DirectP2pSession session, Listener listener, AndroidManualApproval63.ApplicationAdmission63 lifecycle63) {
        this.session = session;
        this.listener = listener;
        this.lifecycle63 = lifecycle63;
        // Control messages are sent reliably with a per-send check that fails once the adapter is
        // closed or the admission no longer accepts this adapter. A send failure is reported to
        // the admission when there is one; otherwise it closes the adapter as transport_error.
        this.controlSender63 = new AndroidControlSender(message -> session.send(
                DirectP2pSession.Channel.CONTROL, message, true,
                () -> !closed.get() && (this.lifecycle63 == null || this.lifecycle63.currentForAdapter63(this))), failure -> {
            if (this.lifecycle63 != null) this.lifecycle63.failOriginalEffect63(failure);
            else fail("transport_error");
        });
    }

    /**
     * Wraps an already established session for an approved manual application. Any incoming
     * message or close fails the application, and media is only sent while the application
     * still accepts this adapter.
     */
    static AndroidDirectSession adoptOriginalManual63(
            DirectP2pSession exact, AndroidManualApproval63.ApplicationAdmission63 original) throws Exception {
        // The admission is checked here and again after activation, so a withdrawal that happens
        // while the adapter is being set up still makes this method throw.
        if (original == null || !original.mayAdoptTransport63(exact)) {
            throw new IOException("Original manual application unavailable");
        }
        AndroidDirectSession adapter = new AndroidDirectSession(exact, new Listener() {
            @Override public void onControl(byte[] message) {
                original.transportFailed63();
            }

            @Override public void onVideo(byte[] jpeg) {
                original.transportFailed63();
            }

            @Override public void onFile(byte[] envelope) {
                original.transportFailed63();
            }

            @Override public void onClosed(String reason) {
                original.transportFailed63();
            }
        }, original);
        // Order matters: the adapter is registered with the admission first, then the media gate
        // is tied to currentForAdapter63 for this adapter, and only then is it activated.
        original.retainAdapter63(adapter, exact);
        adapter.requireMediaAuthorization(() -> original.currentForAdapter63(adapter));
        adapter.activate();
        if (!original.mayAdoptTransport63(exact)) {
            throw new IOException("Original manual application withdrew");
        }
        return adapter;
    }

    static AndroidDirectSession connect(
            DatagramSocket socket,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            List<P2pCandidate> remoteCandidates,
            int timeoutMilliseconds,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener
    ) throws IOException {
        // Plain UDP connection: there is no relay fallback and the publication gate does nothing.
        return connect(socket, role, sessionId, punchToken, keyPair, remotePublicKey,
                remoteCandidates, timeoutMilliseconds, maximumPayloadBytes,
                listener, statusListener, () -> {}, null);
    }

    static AndroidDirectSession connectWithRelay(
            DatagramSocket socket,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            List<P2pCandidate> remoteCandidates,
            int timeoutMilliseconds,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener,
            RelayOpener relay
    ) throws IOException {
        // Same as the UDP connect, except that a NatTraversalFailedException leads to one relay
        // attempt with a fixed 15,000 ms handshake timeout.
        return connect(socket, role, sessionId, punchToken, keyPair, remotePublicKey,
                remoteCandidates, timeoutMilliseconds, maximumPayloadBytes,
                listener, statusListener, () -> {}, relay);
    }

    /** Connects through the relay only, without any UDP candidates. */
    static AndroidDirectSession connectBrowserRelay(
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener,
            RelayOpener relay
    ) throws IOException {
        if (relay == null) throw new IllegalArgumentException("An authorized relay opener is required");
        // The relay-only handshake always gets 15,000 ms; this entry point takes no caller
        // timeout.
        return connect(null, role, sessionId, punchToken, keyPair, remotePublicKey, Collections.emptyList(),
                15_000, maximumPayloadBytes, listener, statusListener, () -> {}, relay, true);
    }

    /**
     * Runs the session on a LAN socket after the host's version 1 challenge: its records travel
     * in WebSocket frames as on the relay, the controller masking them as a relay client does.
     * Each side first sends its ephemeral public key in one frame and waits for the other's until
     * the LAN liveness deadline; the challenge's nonce is the punch token and its first 16 bytes
     * the session ID.
     */
    static AndroidDirectSession connectLan(Socket socket, InputStream input, OutputStream output,
            DirectP2pSession.Role role, String hostNonce, Listener listener)
            throws IOException, GeneralSecurityException {
        PeerPacketTransport records = RelayWebSocketTransport.over(socket, input, output,
                role == DirectP2pSession.Role.CONTROLLER);
        // A fresh key pair is made for each LAN session, and its public key is sent before this
        // side waits for the peer's.
        KeyPair pair = DirectP2pSession.generateEphemeralKeyPair();
        records.send(DirectP2pSession.encodePublicKey(pair.getPublic())
                .getBytes(StandardCharsets.US_ASCII), RelayWebSocketTransport.PEER);
        long since = System.nanoTime();
        byte[] peerKey = null;
        // Read timeouts are retried until the LAN liveness deadline, measured from when this side
        // sent its key; the last timeout is then rethrown. Any other IOException ends the exchange
        // at once.
        while (peerKey == null) {
            try {
                peerKey = records.receive(256).bytes();
            } catch (SocketTimeoutException silent) {
                if (LegacyWebSocketLiveness.deadlineExpired(since, System.nanoTime())) throw silent;
            }
        }
        // With a probe's 64 bytes, the largest datagram fills one WebSocket record.
        return connectBrowserRelay(role,
                Base64Url.encode(Arrays.copyOf(Base64Url.decode(hostNonce), 16)), hostNonce, pair,
                new String(peerKey, StandardCharsets.US_ASCII), WebSocketRecords.MAX_BYTES - 64,
                listener, (channel, body) -> {}, () -> records);
    }

    /** Runs the session over an already established record route. */
    static AndroidDirectSession connectEstablished(
            EstablishedPeerPacketTransport records,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            int timeoutMilliseconds,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener
    ) throws IOException {
        // The relay is passed as null, so on this route closes are reported to the status listener
        // even before the handshake finishes.
        if (records == null) throw new IllegalArgumentException("An established record route is required");
        return connect(null, role, sessionId, punchToken, keyPair, remotePublicKey, Collections.emptyList(),
                timeoutMilliseconds, maximumPayloadBytes, listener, statusListener, () -> {}, null, false, records);
    }

    static AndroidDirectSession connect(
            DatagramSocket socket,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            List<P2pCandidate> remoteCandidates,
            int timeoutMilliseconds,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener,
            Runnable beforeAdapterPublication
    ) throws IOException {
        // The gate runs after the handshake and before the adapter exists. If it throws a
        // RuntimeException, the session is closed and the exception reaches the caller.
        return connect(socket, role, sessionId, punchToken, keyPair, remotePublicKey,
                remoteCandidates, timeoutMilliseconds, maximumPayloadBytes, listener, statusListener,
                beforeAdapterPublication, null);
    }

    private static AndroidDirectSession connect(
            DatagramSocket socket,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            List<P2pCandidate> remoteCandidates,
            int timeoutMilliseconds,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener,
            Runnable beforeAdapterPublication,
            RelayOpener relay
    ) throws IOException {
        return connect(socket, role, sessionId, punchToken, keyPair, remotePublicKey,
                remoteCandidates, timeoutMilliseconds, maximumPayloadBytes, listener,
                statusListener, beforeAdapterPublication, relay, false);
    }

    private static AndroidDirectSession connect(
            DatagramSocket socket,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            List<P2pCandidate> remoteCandidates,
            int timeoutMilliseconds,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener,
            Runnable beforeAdapterPublication,
            RelayOpener relay,
            boolean browserOnly
    ) throws IOException {
        return connect(socket, role, sessionId, punchToken, keyPair, remotePublicKey,
                remoteCandidates, timeoutMilliseconds, maximumPayloadBytes,
                listener, statusListener, beforeAdapterPublication, relay, browserOnly, null);
    }

    private static AndroidDirectSession connect(
            DatagramSocket socket,
            DirectP2pSession.Role role,
            String sessionId,
            String punchToken,
            KeyPair keyPair,
            String remotePublicKey,
            List<P2pCandidate> remoteCandidates,
            int timeoutMilliseconds,
            int maximumPayloadBytes,
            Listener listener,
            DirectP2pSession.Listener statusListener,
            Runnable beforeAdapterPublication,
            RelayOpener relay,
            boolean browserOnly,
            EstablishedPeerPacketTransport records
    ) throws IOException {
        // An established record route must be the only transport: combining it with a socket,
        // relay, browser mode or any remote candidate is rejected. With records set,
        // remoteCandidates must therefore be non-null and empty.
        if (records != null && (socket != null || relay != null || browserOnly
                || !remoteCandidates.isEmpty())) {
            throw new IllegalArgumentException("Record route cannot share a UDP/relay owner");
        }
        if (listener == null || statusListener == null || beforeAdapterPublication == null) {
            throw new IllegalArgumentException("Direct session listeners are required");
        }
        // Publication and the session callbacks both take this lock. Because of that, each message
        // or close is either buffered before the adapter is published or handled by the published
        // adapter, never lost between the two.
        Object publicationLock = new Object();
        AtomicReference<AndroidDirectSession> adapterReference = new AtomicReference<>();
        ConcurrentLinkedQueue<PendingMessage> bootstrapMessages = new ConcurrentLinkedQueue<>();
        AtomicReference<String> bootstrapCloseReason = new AtomicReference<>();
        AtomicBoolean handshakeCompleted = new AtomicBoolean();
        DirectP2pSession.Listener sessionListener = new DirectP2pSession.Listener() {
            @Override public void onStatus(DirectP2pSession.Status status) {
                statusListener.onStatus(status);
            }

            @Override public void onMessage(DirectP2pSession.Channel channel, byte[] message) {
                AndroidDirectSession adapter;
                synchronized (publicationLock) {
                    adapter = adapterReference.get();
                    if (adapter == null) {
                        // A copy is buffered so the queued bytes no longer depend on the caller's
                        // array.
                        bootstrapMessages.offer(new PendingMessage(channel, message.clone()));
                        return;
                    }
                }
                // Messages that arrive after the adapter has closed are dropped.
                if (adapter.closed.get()) return;
                adapter.dispatchOrQueue(channel, message);
            }

            @Override public void onClosed(String reason) {
                AndroidDirectSession adapter;
                synchronized (publicationLock) {
                    adapter = adapterReference.get();
                    // Only the first close before publication is recorded, and a null reason is
                    // stored as transport_closed. Publication later refuses to proceed when a
                    // reason is set.
                    if (adapter == null) bootstrapCloseReason.compareAndSet(null,
                            reason == null ? "transport_closed" : reason);
                }
                // With a relay, closes before the handshake finishes are not reported publicly.
                if (handshakeCompleted.get() || relay == null) statusListener.onClosed(reason);
                // Once published, the adapter handles the close itself, either by notifying its
                // listener or by failing its admission.
                if (adapter != null) adapter.notifyClosed(reason);
            }
        };
        DirectP2pSession connectedSession;
        // Route choice: an established record route, else a relay-only connection, else UDP
        // traversal with an optional relay fallback.
        if (records != null) {
            connectedSession = DirectP2pSession.connectEstablished(records, role, sessionId, punchToken,
                    keyPair, remotePublicKey, timeoutMilliseconds, maximumPayloadBytes, sessionListener);
        } else if (browserOnly) {
            PeerPacketTransport relaySocket = null;
            try {
                relaySocket = relay.open();
                connectedSession = DirectP2pSession.connectRelay(relaySocket, role, sessionId,
                        punchToken, keyPair, remotePublicKey, timeoutMilliseconds, maximumPayloadBytes,
                        sessionListener);
            } catch (Exception failure) {
                // The opened relay is closed on any failure. IOException and runtime exceptions
                // propagate unchanged, an interrupt is restored, and anything else is wrapped in
                // an IOException.
                if (relaySocket != null) relaySocket.close();
                if (failure instanceof IOException io) throw io;
                if (failure instanceof RuntimeException runtime) throw runtime;
                if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
                throw new IOException("Browser relay connection failed", failure);
            }
        } else try {
            connectedSession = DirectP2pSession.connect(
                    socket, role, sessionId, punchToken, keyPair, remotePublicKey,
                    remoteCandidates, timeoutMilliseconds, maximumPayloadBytes, sessionListener);
        } catch (DirectP2pSession.NatTraversalFailedException failure) {
            // Direct traversal failed: fall back to the relay when one is available.
            if (relay == null) throw failure;
            PeerPacketTransport relaySocket = null;
            try {
                // A close reported during the failed UDP attempt is cleared so it does not block
                // publication of the relay session. That close was also hidden from the status
                // listener, because a relay is present and the handshake has not completed.
                bootstrapCloseReason.set(null);
                relaySocket = relay.open();
                connectedSession = DirectP2pSession.connectRelay(relaySocket, role, sessionId,
                        punchToken, keyPair, remotePublicKey, 15_000, maximumPayloadBytes,
                        sessionListener);
            } catch (Exception relayFailure) {
                if (relayFailure instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                if (relaySocket != null) relaySocket.close();
                // Unlike the browser-only path, every relay failure here is wrapped in
                // IOException, including runtime exceptions.
                throw new IOException("Relay fallback failed", relayFailure);
            }
        }
        // From here on closes are reported to the status listener.
        handshakeCompleted.set(true);
        try {
            beforeAdapterPublication.run();
        } catch (RuntimeException gateFailure) {
            connectedSession.close();
            throw gateFailure;
        }

        // Adapters made by connect have no admission, so failures go to the listener.
        AndroidDirectSession adapter = new AndroidDirectSession(connectedSession, listener);
        String immediateCloseReason;
        synchronized (publicationLock) {
            immediateCloseReason = bootstrapCloseReason.get();
            // The adapter is published only if no close was recorded and the session still reports
            // it is connected. Otherwise the listener receives the close reason and the caller
            // gets a TransportClosedException.
            if (immediateCloseReason == null && connectedSession.isConnected()) {
                adapterReference.set(adapter);
                // Messages received before publication move into the adapter's early queue.
                PendingMessage pending;
                while ((pending = bootstrapMessages.poll()) != null) {
                    adapter.earlyMessages.offer(pending);
                }
                return adapter;
            }
        }
        // If the session dropped without calling onClosed, the reason becomes
        // transport_closed_during_adapter_publication.
        String reason = immediateCloseReason != null
                ? immediateCloseReason : "transport_closed_during_adapter_publication";
        // notifyClosed marks the adapter closed without closing the session, which is why the
        // session is closed on the next line.
        adapter.notifyClosed(reason);
        connectedSession.close();
        throw new DirectP2pSession.TransportClosedException(
                "Direct transport closed before the Android adapter was published");
    }

    /** Dispatches the queued early messages and lets later messages through directly. */
    void activate() {
        // Only the first call does anything, and nothing happens once the adapter is closed;
        // messages queued before activation are dispatched here in arrival order.
        if (!activated.compareAndSet(false, true) || closed.get()) return;
        drainQueued();
    }

    private void dispatchOrQueue(DirectP2pSession.Channel channel, byte[] message) {
        // Every message passes through the queue, so queued messages are dispatched before newer
        // ones. A copy is queued so later changes to the caller's array cannot alter it.
        earlyMessages.offer(new PendingMessage(channel, message.clone()));
        // Before activation, messages only accumulate; activate dispatches them later.
        if (activated.get()) drainQueued();
    }

    private void drainQueued() {
        // One thread dispatches at a time, so listener calls never overlap. No lock is held while
        // the listener runs: a thread that finds another draining leaves its message to it and
        // returns, and the drainer looks at the queue again after clearing the flag.
        while (!earlyMessages.isEmpty() && !closed.get() && draining.compareAndSet(false, true)) {
            try {
                PendingMessage pending;
                // A close during dispatch stops further dispatch and leaves the remaining messages
                // in the queue.
                while (!closed.get() && (pending = earlyMessages.poll()) != null) {
                    dispatch(pending.channel(), pending.message());
                }
            } finally {
                draining.set(false);
            }
        }
    }

    private void dispatch(DirectP2pSession.Channel channel, byte[] message) {
        // AUDIO and any other channel are ignored on receipt; only CONTROL, VIDEO and FILE reach
        // the listener.
        switch (channel) {
            case CONTROL -> listener.onControl(message);
            case VIDEO -> listener.onVideo(message);
            case FILE -> listener.onFile(message);
            default -> {}
        }
    }

    boolean isConnected() {
        // False once this adapter is closed, even if the underlying session still reports it is
        // connected.
        return !closed.get() && session.isConnected();
    }

    void sendControl(byte[] message) {
        // Fire-and-forget: the returned future is ignored, and a null message or a closed adapter
        // is silently skipped.
        if (message == null || closed.get()) return;
        controlSender63.submit(message);
    }

    void sendFile(byte[] envelope) {
        // Failures are not reported to the caller; a send error closes the adapter as
        // transport_error.
        enqueue(DirectP2pSession.Channel.FILE, envelope, true);
    }

    void sendControlBlocking(byte[] message, long timeoutMilliseconds) throws IOException {
        sendReliableBlocking(DirectP2pSession.Channel.CONTROL, message, timeoutMilliseconds);
    }

    void sendFileBlocking(byte[] envelope, long timeoutMilliseconds) throws IOException {
        sendReliableBlocking(DirectP2pSession.Channel.FILE, envelope, timeoutMilliseconds);
    }

    private void sendReliableBlocking(DirectP2pSession.Channel channel, byte[] message,
            long timeoutMilliseconds) throws IOException {
        // Timeouts outside 1,000 to 60,000 ms are rejected with the same error as a closed
        // session; for example, 500 ms throws at once without sending.
        if (message == null || closed.get() || timeoutMilliseconds < 1_000
                || timeoutMilliseconds > 60_000) {
            throw new IOException("The direct session is not available");
        }
        // CONTROL waits on the control sender's own future, while FILE uses a new future that the
        // writer task completes.
        CompletableFuture<Void> completion = channel == DirectP2pSession.Channel.CONTROL
                ? controlSender63.submit(message) : new CompletableFuture<>();
        try {
            if (channel != DirectP2pSession.Channel.CONTROL) {
                byte[] copy = message.clone();
                writer.execute(() -> {
                    // If the adapter closed after the task was queued, the waiting caller gets a
                    // failure instead of a success.
                    if (closed.get()) {
                        completion.completeExceptionally(new IOException("The direct session is closed"));
                        return;
                    }
                    try {
                        session.send(channel, copy, true);
                        completion.complete(null);
                    } catch (IOException failure) {
                        completion.completeExceptionally(failure);
                        fail("transport_error");
                    }
                });
            }
            // Waiting does not cancel the send. After a timeout the task can still run and send
            // the message.
            completion.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException failure) {
            throw new IOException("The direct session is closed", failure);
        } catch (InterruptedException failure) {
            Thread.currentThread().interrupt();
            throw new IOException("The direct send was interrupted", failure);
        } catch (TimeoutException failure) {
            throw new IOException("The direct send timed out", failure);
        } catch (ExecutionException failure) {
            // The caller receives the underlying send failure as the cause, not the
            // ExecutionException.
            throw new IOException("The direct send failed", failure.getCause());
        }
    }

    void offerVideo(byte[] jpeg) {
        if (jpeg == null || jpeg.length == 0 || closed.get()) return;
        // Frames are dropped, not queued, while media is unauthorized or pacing does not allow a
        // send yet. An accepted frame replaces any frame still waiting.
        if (!mediaAuthorized.getAsBoolean() || !videoPacing.canSend(System.nanoTime())) {
            return;
        }
        latestVideo.set(new PendingVideo(jpeg.clone(), System.nanoTime()));
        // Only one drain task is scheduled at a time. If the writer has been shut down, the flag
        // is reset so later offers are not blocked by a task that never ran.
        if (videoDrainQueued.compareAndSet(false, true)) {
            try {
                writer.execute(this::drainLatestVideo);
            } catch (RejectedExecutionException ignored) {
                videoDrainQueued.set(false);
            }
        }
    }

    /** True only when the writer can accept a brand-new frame immediately. */
    boolean wantsFreshVideo() {
        // The check fails while a drain is queued, because any frame offered then would only
        // overwrite the waiting one.
        return isConnected() && !videoDrainQueued.get()
                && videoPacing.canSend(System.nanoTime());
    }

    int videoQualityLimit() {
        return videoPacing.qualityLimit();
    }

    void acknowledgeVideo() {
        // Records the time the peer acknowledged a frame in the shared pacing state, which canSend
        // and qualityLimit read.
        videoPacing.received(System.nanoTime());
    }

    void offerAudio(byte[] frame) {
        // Accepts only 960-byte frames and keeps only one in flight; a frame offered while another
        // is queued or sending is dropped.
        if (frame == null || frame.length != 960 || closed.get()
                || !mediaAuthorized.getAsBoolean()
                || !audioQueued.compareAndSet(false, true)) return;
        byte[] copy = frame.clone();
        long enqueuedAt = System.nanoTime();
        try {
            audioWriter.execute(() -> {
                try {
                    // A frame older than 100 ms by the time the audio writer runs is skipped. The
                    // gate is checked here and also passed to send, so a revocation during the
                    // send is seen.
                    if (!closed.get() && mediaAuthorized.getAsBoolean()
                            && System.nanoTime() - enqueuedAt
                                    < TimeUnit.MILLISECONDS.toNanos(100)) {
                        session.send(DirectP2pSession.Channel.AUDIO, copy, false, mediaAuthorized);
                    }
                } catch (IOException failure) {
                    fail("transport_error");
                } finally {
                    // Clearing the flag in finally means a skipped or failed frame never blocks
                    // the next one.
                    audioQueued.set(false);
                }
            });
        } catch (RejectedExecutionException ignored) {
            audioQueued.set(false);
        }
    }

    private void drainLatestVideo() {
        try {
            // With the gate closed, the waiting frame is discarded rather than kept for a later
            // drain.
            if (closed.get() || !mediaAuthorized.getAsBoolean()) {
                latestVideo.set(null);
                return;
            }
            // The gate is checked once more right before the frame is taken.
            if (closed.get() || !mediaAuthorized.getAsBoolean()) return;
            PendingVideo frame = latestVideo.getAndSet(null);
            if (frame == null) return;
            long selectedAt = System.nanoTime();
            // The frame has already been removed from latestVideo, so one that waited longer than
            // MAX_QUEUED_AGE_NANOS, or that pacing no longer allows, is lost.
            if (selectedAt - frame.queuedAt() > ScreenSendPacing.MAX_QUEUED_AGE_NANOS
                    || !videoPacing.canSend(selectedAt)) {
                return;
            }
            // The send time is recorded before the write, and the write's duration is recorded
            // after it; both feed the pacing state.
            videoPacing.sent(selectedAt);
            session.send(
                    DirectP2pSession.Channel.VIDEO, frame.bytes(), false, mediaAuthorized);
            videoPacing.writeCompleted(System.nanoTime() - selectedAt);
        } catch (IOException failure) {
            if (lifecycle63 != null) lifecycle63.failOriginalEffect63(failure);
            else fail("transport_error");
        } catch (RuntimeException | Error unexpected) {
            if (lifecycle63 != null) lifecycle63.failOriginalEffect63(unexpected);
            throw unexpected;
        } finally {
            // The flag is cleared before latestVideo is checked, so a frame offered during the
            // send gets a new drain task instead of being stranded.
            videoDrainQueued.set(false);
            if (latestVideo.get() != null && !closed.get()
                    && videoDrainQueued.compareAndSet(false, true)) {
                try {
                    writer.execute(this::drainLatestVideo);
                } catch (RejectedExecutionException ignored) {
                    videoDrainQueued.set(false);
                }
            }
        }
    }

    private void enqueue(DirectP2pSession.Channel channel, byte[] payload, boolean reliable) {
        // Only sendFile calls this, so in practice the reliable flag is always true.
        if (payload == null || closed.get()) return;
        byte[] copy = payload.clone();
        try {
            writer.execute(() -> {
                if (closed.get()) return;
                try {
                    session.send(channel, copy, reliable);
                } catch (IOException failure) {
                    fail("transport_error");
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The writer has already been shut down.
        }
    }

    /** Media is only sent while the given check passes. */
    void requireMediaAuthorization(BooleanSupplier mediaAuthorized) {
        // A null gate is rejected, because every media send evaluates the gate.
        if (mediaAuthorized == null) throw new IllegalArgumentException("Media authorization gate required");
        this.mediaAuthorized = mediaAuthorized;
    }

    private void fail(String reason) {
        // With an admission, the failure is reported to it and close() takes the admission close
        // path, so the reason is not passed on.
        if (lifecycle63 != null) {
            lifecycle63.transportFailed63();
            close();
            return;
        }
        // Without an admission, only the first close or failure shuts everything down and tells
        // the listener; later calls do nothing.
        if (closed.compareAndSet(false, true)) {
            controlSender63.close();
            latestVideo.set(null);
            session.close();
            writer.shutdownNow();
            audioWriter.shutdownNow();
            listener.onClosed(reason);
        }
    }

    void abort(String reason) {
        // A null or empty reason becomes transport_error.
        fail(reason == null || reason.isEmpty() ? "transport_error" : reason);
    }

    /**
     * Unlike fail, this path does not close the session: it runs after the session reported its
     * own close, or from connect, which closes the session itself.
     */
    private void notifyClosed(String reason) {
        if (lifecycle63 != null) {
            lifecycle63.transportFailed63();
            close();
            return;
        }
        if (closed.compareAndSet(false, true)) {
            controlSender63.close();
            latestVideo.set(null);
            writer.shutdownNow();
            audioWriter.shutdownNow();
            listener.onClosed(reason == null ? "transport_closed" : reason);
        }
    }

    @Override
    public void close() {
        if (lifecycle63 != null) {
            closeOriginalManualResources63();
            return;
        }
        if (closed.compareAndSet(false, true)) {
            controlSender63.close();
            latestVideo.set(null);
            session.close();
            writer.shutdownNow();
            audioWriter.shutdownNow();
        }
    }

    private void closeOriginalManualResources63() {
        // Closes every resource even if an earlier one fails, then rethrows the first
        // failure, preferring errors over runtime exceptions.
        if (!closed.compareAndSet(false, true)) return;
        latestVideo.set(null);
        RuntimeException ordinary = null;
        Error fatal = null;
        try {
            controlSender63.close();
        } catch (RuntimeException failure) {
            ordinary = failure;
        } catch (Error failure) {
            fatal = failure;
        }
        try {
            session.close();
        } catch (RuntimeException failure) {
            if (ordinary == null) ordinary = failure;
        } catch (Error failure) {
            if (fatal == null) fatal = failure;
        }
        try {
            writer.shutdownNow();
        } catch (RuntimeException failure) {
            if (ordinary == null) ordinary = failure;
        } catch (Error failure) {
            if (fatal == null) fatal = failure;
        }
        try {
            audioWriter.shutdownNow();
        } catch (RuntimeException failure) {
            if (ordinary == null) ordinary = failure;
        } catch (Error failure) {
            if (fatal == null) fatal = failure;
        }
        if (fatal != null) throw fatal;
        if (ordinary != null) throw ordinary;
    }

    /**
     * Stores the frame with the nanoTime of the offer, which is used to drop frames older than
     * MAX_QUEUED_AGE_NANOS.
     */
    private record PendingVideo(byte[] bytes, long queuedAt) {}

    /**
     * One inbound message waiting for dispatch; its bytes are a copy made when it was queued.
     */
    private record PendingMessage(DirectP2pSession.Channel channel, byte[] message) {}
}
