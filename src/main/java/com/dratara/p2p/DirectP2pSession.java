/*
 * Runs an encrypted, authenticated message session between a controller and a host over a
 * PeerPacketTransport, which may be plain UDP, a relay or an already established record route. The
 * static connect entries validate the settings and derive one AES-GCM key per direction from P-256
 * ECDH and HKDF. They then start a receiver thread and send HMAC-signed probes to every candidate
 * until a matching probe ack fixes the peer address or the deadline passes. After that, send
 * splits messages into encrypted datagrams and retries reliable ones until a data ack arrives,
 * while the receiver checks, decrypts, de-duplicates and reassembles packets for the Listener.
 * Keepalive and watchdog threads end the session after 12 seconds without an authenticated packet.
 * Shutdown runs once, recording what it and each owned thread did, so
 * observeOriginalJavaThreadsReturned63 can later confirm that all of them finished normally.
 */
package com.dratara.p2p;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** Encrypted peer session over a direct UDP or relay transport. */
public final class DirectP2pSession implements AutoCloseable {
    /**
     * Leading big-endian int of every probe and encrypted packet; receivePacket drops anything
     * whose first four bytes differ.
     */
    private static final int MAGIC = 0x46535032;
    private static final int VERSION = 1;
    /**
     * Probe layout is 4 magic + 1 version + 1 type + 1 role + 1 capability + 16 session ID + 8
     * sequence + 16 random bytes = 48 header bytes, followed by a 16-byte truncated HMAC, for 64
     * in total. The receive buffer also adds these 64 bytes as slack.
     */
    private static final int PROBE_BYTES = 64;
    /**
     * Encrypted header layout is 8 leading bytes (magic, version, type, role, channel/flags) + 16
     * session ID + 8 packet sequence + 8 message ID + 2 fragment index + 2 fragment count + 2
     * plaintext length = 46. All of it is GCM associated data.
     */
    private static final int DATA_HEADER_BYTES = 46;
    private static final int PROBE_HEADER_BYTES = 48;
    /**
     * Also reused as the length of the probe's random field and of its truncated HMAC.
     */
    private static final int GCM_TAG_BYTES = 16;
    private static final long KEEPALIVE_INTERVAL_MILLIS = 3_000L;
    /**
     * The watchdog and the keepalive loop both compare silence since the last authenticated packet
     * against this limit.
     */
    private static final long PEER_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(12);
    private static final long ASSEMBLY_TTL_NANOS = TimeUnit.SECONDS.toNanos(8);
    /**
     * Caps on concurrent partial messages and their combined buffered bytes, both enforced in
     * addFragment.
     */
    private static final int MAX_ASSEMBLIES = 32;
    private static final int MAX_ASSEMBLY_BYTES = 8 * 1024 * 1024;
    /**
     * Bit advertised in byte 7 of every probe; a probe ack that carries it lets send rebuild
     * retries with new sequence numbers.
     */
    private static final int CAP_FRESH_SEQUENCE_RETRIES = 1;
    /**
     * Stored in the high nibble of the channel byte; receiveEncrypted rejects any other flag bit.
     */
    private static final int FLAG_RELIABLE = 1;
    /**
     * Packet type codes written into byte 5; codes 1–2 are HMAC-signed probes and 3–7 are AES-GCM
     * records.
     */
    private static final int TYPE_PROBE = 1;
    private static final int TYPE_PROBE_ACK = 2;
    private static final int TYPE_DATA = 3;
    private static final int TYPE_DATA_ACK = 4;
    private static final int TYPE_CLOSE = 5;
    private static final int TYPE_KEEPALIVE = 6;
    private static final int TYPE_KEEPALIVE_ACK = 7;
    /**
     * One shared generator supplies the starting packet sequence and the random field of each
     * probe.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Thrown when the transport or session closes before a connection attempt can start or finish.
     */
    public static final class TransportClosedException extends IOException {
        public TransportClosedException(String message) { super(message); }
        public TransportClosedException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Thrown by connectRoute only when a plain datagram route times out; relay and record routes
     * raise a plain IOException instead.
     */
    public static final class NatTraversalFailedException extends IOException {
        public NatTraversalFailedException() {
            super("NAT traversal failed; relay required");
        }
    }

    /**
     * Reported through Listener.onStatus by connectRoute: ATTEMPTING_DIRECT or ATTEMPTING_RELAY
     * first, then a CONNECTED value, or NAT_TRAVERSAL_FAILED followed by RELAY_REQUIRED when a
     * direct attempt times out.
     */
    public enum Status {
        SIGNALING_CONNECTED,
        REMOTE_DEVICE_ONLINE,
        ATTEMPTING_DIRECT,
        DIRECT_P2P_CONNECTED,
        NAT_TRAVERSAL_FAILED,
        RELAY_REQUIRED,
        ATTEMPTING_RELAY,
        RELAY_CONNECTED
    }

    /**
     * Code goes into the role byte of every packet, and receivers accept only peer()'s code. Both
     * ends must therefore take opposite roles, or every packet is dropped.
     */
    public enum Role {
        CONTROLLER(1), HOST(2);
        private final int code;
        Role(int code) { this.code = code; }
        int code() { return code; }
        Role peer() { return this == CONTROLLER ? HOST : CONTROLLER; }
        static Role fromCode(int value) {
            switch (value) {
                case 1: return CONTROLLER;
                case 2: return HOST;
                default: throw new IllegalArgumentException("Unknown P2P role");
            }
        }
    }

    /**
     * The code shares one byte with the flags, so it must fit in the low four bits.
     * maxMessageBytes bounds both outgoing bodies and reassembled totals.
     */
    public enum Channel {
        CONTROL(1, 64 * 1024),
        VIDEO(2, 4 * 1024 * 1024),
        FILE(3, 1024 * 1024),
        CLIPBOARD(4, 1024 * 1024),
        AUDIO(5, 64 * 1024);

        private final int code;
        private final int maxMessageBytes;
        Channel(int code, int maxMessageBytes) {
            this.code = code;
            this.maxMessageBytes = maxMessageBytes;
        }
        static Channel fromCode(int value) {
            for (Channel channel : values()) if (channel.code == value) return channel;
            throw new IllegalArgumentException("Unknown P2P channel");
        }
    }

    /**
     * onMessage runs on the receiver thread, onStatus on the connecting thread, and onClosed on
     * whichever thread runs shutdown.
     */
    public interface Listener {
        void onMessage(Channel channel, byte[] body);
        default void onStatus(Status status) {}
        default void onClosed(String reason) {}
    }

    /**
     * send encrypts outbound records and receive decrypts inbound ones; deriveKeys swaps them by
     * role so they mirror the peer's pair.
     */
    private record SessionKeys(SecretKeySpec send, SecretKeySpec receive) {}
    /**
     * Identifies one message because identifiers come from a single session counter; it keys both
     * reassembly and the completed-reliable set.
     */
    private record MessageKey(Channel channel, long messageId) {}

    /**
     * Runtime evidence from one original direct or relay session owner chain.
     * The bearer captures the original session, shutdown state, and every
     * retained original Java Thread/body owned by this session exactly once.
     */
    public static final class OriginalJavaThreadsReturned63 {
        private final DirectP2pSession originalSession;
        private final OriginalShutdownBody63 originalShutdown;
        private final List<OriginalThreadBody63> originalBodies;

        private OriginalJavaThreadsReturned63(
                DirectP2pSession originalSession,
                OriginalShutdownBody63 originalShutdown,
                List<OriginalThreadBody63> originalBodies) {
            this.originalSession = originalSession;
            this.originalShutdown = originalShutdown;
            // Stores a read-only snapshot, so later additions to the session's list do not change
            // what this evidence covers.
            this.originalBodies =
                    Collections.unmodifiableList(new ArrayList<>(originalBodies));
        }

        /**
         * A different session fails at once; otherwise the full closure check is rerun under the
         * session lock, so the answer reflects the present state rather than the moment of
         * capture.
         */
        public boolean matchesOriginal63(DirectP2pSession session) {
            if (session != originalSession) return false;
            synchronized (session) {
                return session.originalThreadClosureMatches63(
                        originalShutdown, originalBodies);
            }
        }
    }

    /**
     * retainOriginalThread63 allows at most one body per role per session.
     */
    private enum OriginalThreadRole63 { RECEIVER, KEEPALIVE, WATCHDOG, CLOSE_NOTICE }

    /**
     * Wraps one Runnable and records, in volatile flags, whether allocation, start and the body
     * each began and returned, plus the first throwable seen at any step.
     */
    private static final class OriginalThreadBody63 {
        private final OriginalThreadRole63 role;
        private final Runnable body;
        /**
         * compareAndSet from null keeps only the earliest failure; later ones are not stored here.
         */
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        private volatile Thread originalThread;
        private volatile boolean allocationEntered;
        private volatile boolean allocationReturned;
        private volatile boolean startEntered;
        private volatile boolean startReturned;
        private volatile boolean bodyEntered;
        private volatile boolean bodyNormal;
        private volatile boolean bodyReturned;

        OriginalThreadBody63(OriginalThreadRole63 role, Runnable body) {
            this.role = role;
            this.body = body;
        }

        /**
         * One-shot: a second call throws. The thread runs runOriginal63 rather than the body
         * directly, so the body's flags get set, and it is a daemon so it cannot keep the JVM
         * alive.
         */
        Thread allocateOriginal63(String name) {
            if (allocationEntered) {
                throw new IllegalStateException("Original allocation already entered");
            }
            allocationEntered = true;
            try {
                originalThread = new Thread(this::runOriginal63, name);
                originalThread.setDaemon(true);
                allocationReturned = true;
                return originalThread;
            } catch (RuntimeException | Error failure) {
                firstFailure.compareAndSet(null, failure);
                throw failure;
            }
        }

        /**
         * Must follow a returned allocation and may run only once; a failed start is recorded and
         * rethrown.
         */
        void startOriginal63() {
            if (!allocationReturned || startEntered) {
                throw new IllegalStateException("Original start is unavailable");
            }
            startEntered = true;
            try {
                originalThread.start();
                startReturned = true;
            } catch (RuntimeException | Error failure) {
                firstFailure.compareAndSet(null, failure);
                throw failure;
            }
        }

        /**
         * bodyNormal is set only when the body returns without throwing, and bodyReturned is set
         * in every case. A failure is rethrown so it still ends the thread abnormally.
         */
        private void runOriginal63() {
            bodyEntered = true;
            try {
                body.run();
                bodyNormal = true;
            } catch (RuntimeException | Error failure) {
                firstFailure.compareAndSet(null, failure);
                throw failure;
            } finally {
                bodyReturned = true;
            }
        }

        /**
         * bodyReturned is set while the thread is still alive, so TERMINATED is checked as well to
         * prove the thread itself has ended.
         */
        boolean actualNormalTerminal63() {
            Thread thread = originalThread;
            return allocationEntered && allocationReturned && startEntered
                    && startReturned && bodyEntered && bodyReturned && bodyNormal
                    && firstFailure.get() == null && thread != null
                    && thread.getState() == Thread.State.TERMINATED;
        }
    }

    /**
     * Record of the single shutdown call: which thread ran it, where a close notice was aimed
     * (null when none was sent), and how far the body got.
     */
    private static final class OriginalShutdownBody63 {
        private final Thread originalCaller;
        private final InetSocketAddress notifyTarget;
        private final AtomicReference<Throwable> firstFailure = new AtomicReference<>();
        /**
         * Counted down in shutdown's finally block, so waiters are released even when the body
         * fails.
         */
        private final CountDownLatch bodyReturnObserved = new CountDownLatch(1);
        private volatile OriginalThreadBody63 originalNotifier;
        private volatile boolean bodyEntered;
        private volatile boolean bodyReturned;
        private volatile boolean normalReturnObserved;
        private volatile boolean socketCloseReturned;
        private volatile boolean closedCallbackReturned;

        OriginalShutdownBody63(Thread originalCaller, InetSocketAddress notifyTarget) {
            this.originalCaller = originalCaller;
            this.notifyTarget = notifyTarget;
        }

        /**
         * A close-notice send failure also lands in firstFailure, so an undelivered notice makes
         * the shutdown count as not normal.
         */
        boolean originalBodyNormal63() {
            return bodyEntered && bodyReturned && normalReturnObserved
                    && socketCloseReturned && closedCallbackReturned
                    && firstFailure.get() == null;
        }
    }

    /**
     * fragments is sized to the declared count, and received counts distinct filled slots.
     * totalBytes is also included in the session-wide assemblyBytes, and createdAt drives the
     * 8-second expiry.
     */
    private static final class Assembly {
        private final byte[][] fragments;
        private final boolean reliable;
        private final long createdAt = System.nanoTime();
        private int received;
        private int totalBytes;
        Assembly(int count, boolean reliable) {
            this.fragments = new byte[count][];
            this.reliable = reliable;
        }
    }

    /**
     * Bitmap of the 8192 sequences ending at highest, in 128 longs. Slot index = sequence & 8191,
     * word = index >>> 6, bit = index & 63; for example, 8200 maps to word 0, bit 8.
     */
    private static final class ReplayWindow {
        private static final int WINDOW_SIZE = 8192;
        private static final int WINDOW_MASK = WINDOW_SIZE - 1;

        enum Result { NEW, DUPLICATE, TOO_OLD }

        private final long[] seen = new long[WINDOW_SIZE / Long.SIZE];
        private long highest;

        /**
         * Trace: with highest 100, observing 105 clears the slots of 101–105, moves highest to 105
         * and returns NEW. Observing 103 then finds its slot clear and returns NEW, and a second
         * 103 returns DUPLICATE. Anything 8192 or more below highest is TOO_OLD. The first call
         * jumps from 0, usually by more than the window, so the whole map is wiped.
         */
        synchronized Result observe(long sequence) {
            if (sequence <= 0) return Result.TOO_OLD;
            if (sequence > highest) {
                long shift = sequence - highest;
                if (shift >= WINDOW_SIZE) {
                    Arrays.fill(seen, 0L);
                } else {
                    // Each slot being entered last held sequence value − 8192, so it must be
                    // cleared before it can mean the new value.
                    for (long value = highest + 1; value <= sequence; value++) {
                        int index = (int) (value & WINDOW_MASK);
                        seen[index >>> 6] &= ~(1L << (index & 63));
                    }
                }
                highest = sequence;
            }
            long offset = highest - sequence;
            if (offset >= WINDOW_SIZE) return Result.TOO_OLD;
            int index = (int) (sequence & WINDOW_MASK);
            int word = index >>> 6;
            long mask = 1L << (index & 63);
            if ((seen[word] & mask) != 0) return Result.DUPLICATE;
            seen[word] |= mask;
            return Result.NEW;
        }
    }

    /**
     * CONNECTING moves to PEER_FOUND on a valid probe ack, or to TIMED_OUT or CLOSED in
     * finishConnectionAttempt. PEER_FOUND becomes ESTABLISHED in connectRoute, and shutdown sets
     * CLOSED from any phase. Every change replaces the whole record, and most changes use
     * compare-and-set.
     */
    private enum ConnectionPhase { CONNECTING, PEER_FOUND, ESTABLISHED, TIMED_OUT, CLOSED }
    private record ConnectionOutcome(
            ConnectionPhase phase, InetSocketAddress peer) {}

    private final PeerPacketTransport socket;
    private final Role role;
    private final byte[] sessionId;
    private final byte[] punchToken;
    private final SecretKeySpec sendKey;
    private final SecretKeySpec receiveKey;
    private final int maxDatagramBytes;
    private final Listener listener;
    /**
     * When true, only packets from the single candidate are processed, and failures are reported
     * to a WebRtcRecordPipe route through retainOriginalRecordFault59.
     */
    private final boolean establishedRecordRoute;
    /**
     * Set from the probe-ack source on establishment, then moved to the source of any
     * authenticated packet with a higher sequence than seen before.
     */
    private final AtomicReference<InetSocketAddress> peerAddress = new AtomicReference<>();
    private final AtomicReference<ConnectionOutcome> connectionOutcome =
            new AtomicReference<>(new ConnectionOutcome(ConnectionPhase.CONNECTING, null));
    /**
     * A single count, so the first PEER_FOUND, TIMED_OUT or CLOSED change wakes the connect loop;
     * later countdowns do nothing.
     */
    private final CountDownLatch connectionChanged = new CountDownLatch(1);
    /**
     * One to eight distinct addresses, in candidate order; each probe round sends one probe to
     * every entry.
     */
    private final List<InetSocketAddress> remoteCandidates;
    private volatile boolean running;
    private volatile boolean established;
    /**
     * A probe ack is accepted only if it echoes a sequence in this set, and the entry is removed
     * on match so one ack cannot be replayed.
     */
    private final Set<Long> sentProbeSequences = ConcurrentHashMap.newKeySet();
    // Receive timestamps use the JVM's monotonic clock.
    private volatile long lastAuthenticatedReceiveNanos;
    /**
     * Read and written only inside assemblyLock in addFragment.
     */
    private volatile long newestVideoMessage;
    /**
     * Touched only by the receiver thread, in receiveEncrypted, so it needs no lock.
     */
    private long newestPeerAddressSequence;
    // Set when the peer's probe acknowledgement advertises fresh-sequence retries.
    private volatile boolean peerSupportsFreshSequenceRetries;
    /**
     * Next value for each probe and each encrypted record, and the counter half of the GCM nonce.
     * It starts at a random positive value below Long.MAX_VALUE, so the first increment cannot
     * wrap.
     */
    private final AtomicLong sequence = new AtomicLong(randomPositiveLong());
    /**
     * One counter for all channels and record types; each data message, keepalive and close notice
     * takes the next value, starting at 1.
     */
    private final AtomicLong messageIdentifier = new AtomicLong(1);
    /**
     * Message ID → future completed by a matching DATA_ACK; shutdown fails every entry, and send
     * removes its own entry when it returns.
     */
    private final Map<Long, CompletableFuture<Void>> pendingAcks = new ConcurrentHashMap<>();
    private final ControlRetryTiming controlRetryTiming =
            new ControlRetryTiming();
    /**
     * Guards assemblies, assemblyBytes, completedReliable, retiredReliable and newestVideoMessage.
     */
    private final Object assemblyLock = new Object();
    /**
     * Insertion order serves as oldest-first order for eviction when the count or byte limits are
     * hit.
     */
    private final LinkedHashMap<MessageKey, Assembly> assemblies = new LinkedHashMap<>();
    /**
     * Keys of recently completed reliable messages, capped at 128, so resent duplicates get
     * another ack instead of a second delivery.
     */
    private final LinkedHashMap<MessageKey, Boolean> completedReliable = new LinkedHashMap<>();
    // Once a bounded completed-set entry has been evicted, all earlier reliable
    // IDs in that channel remain discarded.
    private final Map<Channel, Long> retiredReliable = new EnumMap<>(Channel.class);
    private final ReplayWindow replayWindow = new ReplayWindow();
    /**
     * Running sum of the totalBytes of all entries in assemblies, kept within MAX_ASSEMBLY_BYTES.
     */
    private int assemblyBytes;
    private Thread receiverThread;
    private Thread keepaliveThread;
    private Thread watchdogThread;
    /**
     * Guarded by this session's monitor; it holds the bodies in the order they were retained.
     */
    private final List<OriginalThreadBody63> originalThreadBodies63 =
            new ArrayList<>();
    /**
     * Set once, by the first shutdown; while non-null, retainOriginalThread63 refuses all roles
     * except CLOSE_NOTICE.
     */
    private OriginalShutdownBody63 originalShutdownBody63;

    /**
     * Key derivation runs last, so a malformed or non-P-256 peer key raises
     * GeneralSecurityException before any thread exists.
     */
    private DirectP2pSession(PeerPacketTransport socket, Role role, byte[] sessionId,
            byte[] punchToken, PrivateKey privateKey, String peerPublicKey,
            List<InetSocketAddress> remoteRoutes, int maxDatagramBytes,
            Listener listener, boolean establishedRecordRoute)
            throws GeneralSecurityException {
        this.socket = socket;
        this.role = role;
        this.sessionId = sessionId;
        this.punchToken = punchToken;
        this.maxDatagramBytes = maxDatagramBytes;
        this.listener = listener;
        this.establishedRecordRoute = establishedRecordRoute;
        this.remoteCandidates = Collections.unmodifiableList(new ArrayList<>(remoteRoutes));
        SessionKeys keys = deriveKeys(role, privateKey, decodePublicKey(peerPublicKey),
                sessionId, punchToken);
        this.sendKey = keys.send();
        this.receiveKey = keys.receive();
    }

    /**
     * Runs under the session lock, which also guards shutdown entry. A session already shutting
     * down therefore cannot gain a receiver, keepalive or watchdog body. A close notice may be
     * retained only by the thread running that shutdown.
     */
    private OriginalThreadBody63 retainOriginalThread63(
            OriginalThreadRole63 role, Runnable body) {
        synchronized (this) {
            for (OriginalThreadBody63 original : originalThreadBodies63) {
                if (original.role == role) {
                    throw new IllegalStateException(
                            "Original thread already retained");
                }
            }
            if (role == OriginalThreadRole63.CLOSE_NOTICE) {
                OriginalShutdownBody63 original = originalShutdownBody63;
                if (original == null
                        || original.originalCaller != Thread.currentThread()) {
                    throw new IllegalStateException(
                            "Original shutdown caller is unavailable");
                }
            } else if (originalShutdownBody63 != null) {
                throw new IllegalStateException(
                        "Original thread start is closed");
            }
            OriginalThreadBody63 original =
                    new OriginalThreadBody63(role, body);
            originalThreadBodies63.add(original);
            return original;
        }
    }

    /**
     * Takes an absolute System.nanoTime deadline. It confirms under the lock that shutdown has
     * run, waits for the shutdown body to return, and snapshots the bodies. It then joins each
     * thread and finally rechecks the whole closure under the lock.
     */
    public OriginalJavaThreadsReturned63 observeOriginalJavaThreadsReturned63(
            long originalDeadlineNanos) throws InterruptedException, IOException {
        OriginalShutdownBody63 shutdown;
        synchronized (this) {
            shutdown = originalShutdownBody63;
            // Synchronize with close entry before inspecting the returned-body
            // flag.
            if (running || established || shutdown == null) {
                throw new IOException(
                        "Original session shutdown body is not available");
            }
        }
        // The thread still inside shutdown would wait for its own latch until the deadline, so
        // that case is refused at once.
        if (shutdown.originalCaller == Thread.currentThread()
                && !shutdown.originalBodyNormal63()) {
            throw new IOException("Original shutdown body cannot observe itself");
        }
        // A deadline already passed fails here, and so does a latch that does not open within the
        // remaining time.
        long remaining = originalDeadlineNanos - System.nanoTime();
        if (remaining <= 0 || !shutdown.bodyReturnObserved.await(
                remaining, TimeUnit.NANOSECONDS)) {
            throw new IOException("Original shutdown body return is not observed");
        }
        List<OriginalThreadBody63> originals;
        synchronized (this) {
            if (originalShutdownBody63 != shutdown
                    || !shutdown.originalBodyNormal63()) {
                throw new IOException("Original shutdown body closure is held");
            }
            originals = new ArrayList<>(originalThreadBodies63);
        }
        for (OriginalThreadBody63 original : originals) {
            Thread thread = original.originalThread;
            // A body that never started cannot terminate, and a thread cannot wait for itself, so
            // either case ends the observation.
            if (!original.allocationReturned || !original.startReturned
                    || thread == null || thread == Thread.currentThread()) {
                throw new IOException(
                        "Original thread start or external observer is unavailable");
            }
            while (thread.getState() != Thread.State.TERMINATED) {
                remaining = originalDeadlineNanos - System.nanoTime();
                if (remaining <= 0) {
                    throw new IOException(
                            "Original Java thread return is not observed");
                }
                // Splits the remaining time for join(millis, nanos); for example, 2_500_300 ns
                // becomes 2 ms plus 500_300 ns.
                long millis = TimeUnit.NANOSECONDS.toMillis(remaining);
                int nanos = (int) (remaining
                        - TimeUnit.MILLISECONDS.toNanos(millis));
                thread.join(millis, nanos);
            }
        }
        synchronized (this) {
            if (originalDeadlineNanos - System.nanoTime() <= 0
                    || !originalThreadClosureMatches63(shutdown, originals)) {
                throw new IOException(
                        "Original Java thread/body closure is held");
            }
            return new OriginalJavaThreadsReturned63(
                    this, shutdown, originals);
        }
    }

    /**
     * Callers hold the session lock. Besides checking normal termination of every body in the same
     * order, it requires exactly one receiver, keepalive and watchdog. A session closed before
     * establishment never started a keepalive, so it never matches.
     */
    private boolean originalThreadClosureMatches63(
            OriginalShutdownBody63 shutdown,
            List<OriginalThreadBody63> originals) {
        if (running || established
                || originalShutdownBody63 != shutdown
                || !shutdown.originalBodyNormal63()
                || originals.size() != originalThreadBodies63.size()) {
            return false;
        }
        boolean receiver = false;
        boolean keepalive = false;
        boolean watchdog = false;
        boolean closeNotice = false;
        for (int index = 0; index < originals.size(); index++) {
            OriginalThreadBody63 original = originals.get(index);
            if (originalThreadBodies63.get(index) != original
                    || !original.actualNormalTerminal63()) {
                return false;
            }
            switch (original.role) {
                case RECEIVER -> {
                    if (receiver || receiverThread != original.originalThread) {
                        return false;
                    }
                    receiver = true;
                }
                case KEEPALIVE -> {
                    if (keepalive || keepaliveThread != original.originalThread) {
                        return false;
                    }
                    keepalive = true;
                }
                case WATCHDOG -> {
                    if (watchdog || watchdogThread != original.originalThread) {
                        return false;
                    }
                    watchdog = true;
                }
                case CLOSE_NOTICE -> {
                    if (closeNotice || shutdown.originalNotifier != original) {
                        return false;
                    }
                    closeNotice = true;
                }
            }
        }
        // The notice body must exist exactly when shutdown chose a notify target.
        return receiver && keepalive && watchdog
                && closeNotice == (shutdown.notifyTarget != null)
                && (closeNotice || shutdown.originalNotifier == null);
    }

    /**
     * Wraps the DatagramSocket as a UdpPeerPacketTransport and continues through the generic
     * connect.
     */
    public static DirectP2pSession connect(
            DatagramSocket socket, Role role, String sessionId,
            String punchToken, KeyPair keyPair, String peerPublicKey,
            List<P2pCandidate> candidates, int timeoutMillis,
            int maxDatagramBytes, Listener listener) throws IOException {
        if (socket == null) throw new IllegalArgumentException("A socket is required");
        return connect(new UdpPeerPacketTransport(socket), role, sessionId,
                punchToken, keyPair, peerPublicKey, candidates, timeoutMillis,
                maxDatagramBytes, listener);
    }

    /**
     * Accepts only a transport that reports isRelay, and probes a single host candidate built from
     * RelayWebSocketTransport.PEER.
     */
    public static DirectP2pSession connectRelay(
            PeerPacketTransport transport, Role role, String sessionId,
            String punchToken, KeyPair keyPair, String peerPublicKey,
            int timeoutMillis, int maxDatagramBytes, Listener listener)
            throws IOException {
        if (transport == null || !transport.isRelay()) {
            throw new IllegalArgumentException(
                    "An authorized relay transport is required");
        }
        return connect(transport, role, sessionId, punchToken, keyPair,
                peerPublicKey, Collections.singletonList(new P2pCandidate(
                        "relay", P2pCandidate.Type.HOST,
                        RelayWebSocketTransport.PEER.getAddress()
                            .getHostAddress(),
                        RelayWebSocketTransport.PEER.getPort(), 1L)),
                timeoutMillis, maxDatagramBytes, listener);
    }

    /**
     * Established record transports must use connectEstablished. The 1–8 candidates are reduced to
     * distinct socket addresses, keeping first-seen order.
     */
    public static DirectP2pSession connect(
            PeerPacketTransport socket, Role role, String sessionId,
            String punchToken, KeyPair keyPair, String peerPublicKey,
            List<P2pCandidate> candidates, int timeoutMillis,
            int maxDatagramBytes, Listener listener) throws IOException {
        if (socket instanceof EstablishedPeerPacketTransport) {
            throw new IllegalArgumentException(
                    "Use the explicit established record route entry");
        }
        if (candidates == null || candidates.isEmpty() || candidates.size() > 8) {
            throw new IllegalArgumentException("Invalid direct candidates");
        }
        LinkedHashSet<InetSocketAddress> remoteRoutes = new LinkedHashSet<>();
        for (P2pCandidate candidate : candidates) {
            remoteRoutes.add(candidate.socketAddress());
        }
        return connectRoute(socket, role, sessionId, punchToken, keyPair,
            peerPublicKey, new ArrayList<>(remoteRoutes), timeoutMillis,
            maxDatagramBytes, listener, false);
    }

    /** Entry for an SDK-established non-relay record route. */
    public static DirectP2pSession connectEstablished(
            EstablishedPeerPacketTransport socket, Role role, String sessionId,
            String punchToken, KeyPair keyPair, String peerPublicKey,
            int timeoutMillis, int maxDatagramBytes, Listener listener)
            throws IOException {
        // For a WebRtcRecordPipe, requireOriginalNotWithdrawn59 runs before the route checks and
        // again before the argument error, so its outcome comes ahead of the validation failure.
        if (socket instanceof WebRtcRecordPipe original) {
            original.requireOriginalNotWithdrawn59();
        }
        if (socket == null || socket.isRelay() || !socket.isEstablished()
                || socket.recordPeer() == null) {
            if (socket instanceof WebRtcRecordPipe original) {
                original.requireOriginalNotWithdrawn59();
            }
            throw new IllegalArgumentException(
                    "An SDK-established non-relay record route is required");
        }
        return connectRoute(socket, role, sessionId, punchToken, keyPair,
            peerPublicKey, Collections.singletonList(socket.recordPeer()),
            timeoutMillis, maxDatagramBytes, listener, true);
    }

    /**
     * Shared connect path: it validates, builds the session and starts the receiver, then probes
     * until the deadline. It establishes only from PEER_FOUND, and every failure branch shuts the
     * session down and reports to the record route where one applies.
     */
    private static DirectP2pSession connectRoute(
            PeerPacketTransport socket, Role role, String sessionId,
            String punchToken, KeyPair keyPair, String peerPublicKey,
            List<InetSocketAddress> remoteRoutes, int timeoutMillis,
            int maxDatagramBytes, Listener listener,
            boolean establishedRecordRoute) throws IOException {
        if (establishedRecordRoute && socket instanceof WebRtcRecordPipe original) {
            original.requireOriginalNotWithdrawn59();
        }
        // Timeout must be 3–30 seconds and datagrams 576–1400 bytes; the lower bound leaves 576 −
        // 46 − 16 = 514 payload bytes per fragment.
        if (socket == null || socket.isClosed() || role == null || keyPair == null
                || remoteRoutes == null || remoteRoutes.isEmpty()
                || remoteRoutes.size() > 8 || listener == null
                || timeoutMillis < 3_000 || timeoutMillis > 30_000
                || maxDatagramBytes < 576 || maxDatagramBytes > 1_400) {
            if (establishedRecordRoute && socket instanceof WebRtcRecordPipe original) {
                original.requireOriginalNotWithdrawn59();
            }
            throw new IllegalArgumentException(
                    "Invalid direct P2P session configuration");
        }
        // Malformed IDs throw IllegalArgumentException here, before a session exists, so no
        // record-route fault is stored.
        byte[] decodedSessionId = decodeExact(sessionId, 16, "session ID");
        byte[] decodedPunchToken = decodeExact(punchToken, 32, "punch token");
        DirectP2pSession session;
        try {
            session = new DirectP2pSession(socket, role, decodedSessionId,
                    decodedPunchToken, keyPair.getPrivate(), peerPublicKey,
                    remoteRoutes, maxDatagramBytes, listener,
                    establishedRecordRoute);
        } catch (GeneralSecurityException cause) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, cause);
            throw new IOException("Could not initialize direct-session encryption", cause);
        } catch (RuntimeException | Error fault) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, fault);
            throw fault;
        }
        // If the receiver cannot start, the outcome is marked CLOSED and the transport closed
        // before the failure is reported as TransportClosedException.
        try {
            session.startReceiver();
        } catch (IOException error) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, error);
            session.connectionOutcome.set(new ConnectionOutcome(
                    ConnectionPhase.CLOSED, null));
            session.connectionChanged.countDown();
            socket.close();
            throw new TransportClosedException(
                    "Direct transport closed before the connection attempt started",
                    error);
        } catch (RuntimeException | Error fault) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, fault);
            throw fault;
        }

        // One absolute deadline covers every probe round.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                timeoutMillis);
        boolean timedOut = false;
        try {
            listener.onStatus(socket.isRelay() ? Status.ATTEMPTING_RELAY
                    : Status.ATTEMPTING_DIRECT);
            // Each round sends a fresh probe to every candidate and then waits at most 250 ms. The
            // wait ends early when a probe ack, timeout or shutdown counts down the latch; with a
            // 3000 ms timeout and no answer, that is about twelve rounds.
            while (session.running
                    && session.connectionOutcome.get().phase() == ConnectionPhase.CONNECTING
                    && System.nanoTime() < deadline) {
                session.sendProbeRound();
                long now = System.nanoTime();
                long remaining = deadline - now;
                if (remaining > 0) {
                    try {
                        // The +1 ms keeps a sub-millisecond remainder from turning into a
                        // zero-length wait.
                        session.connectionChanged.await(
                                Math.min(250, TimeUnit.NANOSECONDS.toMillis(remaining) + 1),
                                TimeUnit.MILLISECONDS);
                    } catch (InterruptedException error) {
                        Thread.currentThread().interrupt();
                        if (establishedRecordRoute
                                && socket instanceof WebRtcRecordPipe original) {
                            original.requireOriginalNotWithdrawn59();
                        }
                        throw new IOException("Direct connection was interrupted", error);
                    }
                }
            }
            // Resolves the race with the receiver: a still-CONNECTING outcome becomes CLOSED or
            // TIMED_OUT atomically, so a probe ack arriving later cannot be half-applied.
            ConnectionOutcome finished = session.finishConnectionAttempt();
            // timedOut keeps the generic catch below from turning the timeout exception into
            // TransportClosedException.
            if (finished.phase() == ConnectionPhase.TIMED_OUT) {
                timedOut = true;
                if (!socket.isRelay() && !establishedRecordRoute) {
                    listener.onStatus(Status.NAT_TRAVERSAL_FAILED);
                    listener.onStatus(Status.RELAY_REQUIRED);
                }
                IOException cause = establishedRecordRoute
                        ? new IOException("WebRTC peer record handshake timed out")
                        : null;
                if (cause != null) {
                    retainOriginalRecordFault59(socket, true, cause);
                }
                session.shutdown(establishedRecordRoute
                        ? "record_handshake_timeout" : "relay_required", false);
                if (cause != null) {
                    throw cause;
                }
                if (socket.isRelay()) {
                    throw new IOException("Relay peer handshake timed out");
                }
                throw new NatTraversalFailedException();
            }
            // Holding the session lock keeps shutdown from slipping between the PEER_FOUND check
            // and the start of keepalive. A shutdown that already ran leaves CLOSED, which reports
            // as TransportClosedException.
            synchronized (session) {
                finished = session.connectionOutcome.get();
                if (!session.running || session.socket.isClosed()
                        || finished.phase() != ConnectionPhase.PEER_FOUND
                        || finished.peer() == null) {
                    if (establishedRecordRoute
                            && socket instanceof WebRtcRecordPipe original) {
                        original.requireOriginalNotWithdrawn59();
                    }
                    throw new TransportClosedException(
                            "Direct transport closed before the peer connection was established");
                }
                session.peerAddress.set(finished.peer());
                session.connectionOutcome.set(new ConnectionOutcome(
                        ConnectionPhase.ESTABLISHED, finished.peer()));
                session.established = true;
                // Resets the silence clock so time spent probing does not count toward the
                // 12-second peer timeout.
                session.lastAuthenticatedReceiveNanos = System.nanoTime();
                session.startKeepalive();
                listener.onStatus(socket.isRelay() ? Status.RELAY_CONNECTED
                        : Status.DIRECT_P2P_CONNECTED);
            }
            return session;
        } catch (WebRtcRecordPipe.OriginalWithdrawn59 cause) {
            boolean original = establishedRecordRoute
                    && socket instanceof WebRtcRecordPipe record
                    && record.isOriginalWithdrawal59(cause);
            if (!original) {
                retainOriginalRecordFault59(socket, establishedRecordRoute, cause);
            }
            if (session.running) {
                session.shutdown("original_record_withdrawn", false);
            }
            if (original) {
                throw cause;
            }
            throw new IOException(
                    "Original record withdrawal identity is unavailable", cause);
        } catch (TransportClosedException error) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, error);
            if (session.running) {
                session.shutdown("transport_closed_during_connect", false);
            }
            throw error;
        } catch (IOException | RuntimeException error) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, error);
            if (!timedOut && session.closedBeforeEstablished()) {
                if (session.running) {
                    session.shutdown("transport_closed_during_connect", false);
                }
                throw new TransportClosedException(
                        "Direct transport closed before the peer connection was established",
                        error);
            }
            if (session.running) {
                session.shutdown("connection_failed", false);
            }
            throw error;
        } catch (Error fatal) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, fatal);
            throw fatal;
        }
    }

    /**
     * Applies only to established record routes backed by a WebRtcRecordPipe, and never records
     * the pipe's own withdrawal signal.
     */
    private static void retainOriginalRecordFault59(
            PeerPacketTransport socket,
            boolean establishedRecordRoute,
            Throwable failure) {
        if (establishedRecordRoute && socket instanceof WebRtcRecordPipe original
                && !original.isOriginalWithdrawal59(failure)) {
            original.recordOriginalFailure59(failure);
        }
    }

    /**
     * Produces a fresh secp256r1 pair whose public half is published with encodePublicKey and
     * whose private half feeds connect.
     */
    public static KeyPair generateEphemeralKeyPair() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        return generator.generateKeyPair();
    }

    /**
     * Emits the key's X.509 encoding as base64url text, the form decodePublicKey accepts.
     */
    public static String encodePublicKey(PublicKey key) {
        // Do not emit peer material that the strict inbound parser would reject.
        if (!(key instanceof ECPublicKey)) {
            throw new IllegalArgumentException("A P-256 public key is required");
        }
        ECPublicKey ecPublicKey = (ECPublicKey) key;
        if (ecPublicKey.getParams().getCurve().getField().getFieldSize() != 256) {
            throw new IllegalArgumentException("A P-256 public key is required");
        }
        return Base64Url.encode(key.getEncoded());
    }

    /**
     * True only after connectRoute has established the session and before shutdown clears running
     * and established.
     */
    public boolean isConnected() {
        return established && running && peerAddress.get() != null;
    }

    /**
     * Uses an authorization fence that always allows the send.
     */
    public void send(Channel channel, byte[] body, boolean reliable)
            throws IOException {
        send(channel, body, reliable, () -> true);
    }

    /**
     * maxFragment = maxDatagramBytes − 62. At 1400 a 4 MiB video body needs 3135 fragments and is
     * allowed; at 576 it needs 8161, above 4096, and is refused. An empty body still sends one
     * empty fragment.
     */
    public void send(Channel channel, byte[] body, boolean reliable,
                       BooleanSupplier authorized) throws IOException {
        if (authorized == null) throw new IllegalArgumentException("Authorization fence required");
        requireAuthorization(authorized);
        if (!isConnected()) throw new IOException("The direct P2P session is not connected");
        if (channel == null || body == null || body.length > channel.maxMessageBytes) {
            throw new IllegalArgumentException("Direct message exceeds its channel limit");
        }
        int maxFragment = maxDatagramBytes - DATA_HEADER_BYTES - GCM_TAG_BYTES;
        int fragments = Math.max(1, (body.length + maxFragment - 1) / maxFragment);
        if (fragments > 4_096) {
            throw new IllegalArgumentException("Direct message has too many fragments");
        }
        long identifier = nextMessageIdentifier();
        // The copy means a caller changing its array after the call cannot alter retransmitted
        // fragments.
        byte[] payload = body.clone();
        if (!reliable) {
            sendPackets(messagePackets(channel, payload, identifier, maxFragment,
                    fragments, false, authorized), authorized);
            return;
        }

        // The future is registered before the first send, so an ack that arrives very quickly
        // still finds it.
        CompletableFuture<Void> acknowledged = new CompletableFuture<>();
        pendingAcks.put(identifier, acknowledged);
        try {
            List<byte[]> packets = messagePackets(channel, payload, identifier,
                    maxFragment, fragments, true, authorized);
            // Measured retry timing applies only to single-fragment control
            // messages on a non-relay route whose peer confirmed fresh-sequence
            // retries.
            boolean freshSequenceRetry = channel == Channel.CONTROL
                    && fragments == 1 && peerSupportsFreshSequenceRetries
                    && !socket.isRelay();
            long firstSentAtNanos = 0L;
            // Five attempts with waits of 1000, 2000, 4000, 4000 and 4000 ms, about 15 s in all,
            // unless measured control timing applies. Once the future is done, later attempts skip
            // the resend and get returns at once.
            for (int attempt = 0; attempt < 5; attempt++) {
                requireAuthorization(authorized);
                if (!acknowledged.isDone()) {
                    // Without the peer capability, identical packets are resent. The peer's replay
                    // window then reports DUPLICATE and only re-acks messages it has already
                    // completed.
                    if (attempt > 0 && peerSupportsFreshSequenceRetries) {
                        packets = messagePackets(channel, payload, identifier,
                                maxFragment, fragments, true, authorized);
                    }
                    if (attempt == 0) {
                        firstSentAtNanos = System.nanoTime();
                    }
                    sendPackets(packets, authorized);
                }
                try {
                    // The fence is rechecked at every attempt, so a revoked authorization ends the
                    // retries with an IOException.
                    long timeout = freshSequenceRetry
                            ? controlRetryTiming.retryMillis(
                                    attempt, System.nanoTime())
                            : reliableRetryMillis(attempt);
                    acknowledged.get(timeout, TimeUnit.MILLISECONDS);
                    // Only an ack received while waiting on the first attempt feeds the timing,
                    // measured from that first send.
                    if (freshSequenceRetry && attempt == 0) {
                        controlRetryTiming.acknowledged(
                                firstSentAtNanos, System.nanoTime());
                    }
                    return;
                } catch (TimeoutException retry) {
                    // Not acknowledged yet; try again.
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Direct send was interrupted", error);
                } catch (ExecutionException error) {
                    throw new IOException("Direct send failed", error.getCause());
                }
            }
            throw new IOException("The peer did not acknowledge the direct message");
        } finally { pendingAcks.remove(identifier); }
    }

    /**
     * Fragment i covers bytes [i × maxFragment, min(length, (i+1) × maxFragment)); for example,
     * 3000 bytes at 1338 split into 1338 + 1338 + 324. Each packet takes its own sequence number.
     */
    private List<byte[]> messagePackets(Channel channel, byte[] payload,
            long identifier, int maxFragment, int fragments, boolean reliable,
            BooleanSupplier authorized) throws IOException {
        List<byte[]> result = new ArrayList<>(fragments);
        for (int index = 0; index < fragments; index++) {
            requireAuthorization(authorized);
            int offset = index * maxFragment;
            int length = Math.min(payload.length, offset + maxFragment) - offset;
            result.add(encryptedPacket(TYPE_DATA, channel, reliable ? FLAG_RELIABLE : 0,
                    identifier, index, fragments, Arrays.copyOfRange(payload, offset, offset + length)));
        }
        return result;
    }

    /**
     * 1000 << attempt capped at 4000 gives 1000, 2000, 4000, 4000, 4000; any attempt outside 0–4
     * is refused.
     */
    static long reliableRetryMillis(int attempt) {
        if (attempt < 0 || attempt >= 5) throw new IllegalArgumentException("Invalid retry attempt");
        return Math.min(4_000L, 1_000L << attempt);
    }

    /**
     * The 200 ms read timeout lets the loop notice running = false and expire stale assemblies.
     * running is set before the thread starts so the loop does not exit immediately.
     */
    private void startReceiver() throws IOException {
        socket.setReadTimeout(200);
        running = true;
        OriginalThreadBody63 original = retainOriginalThread63(
                OriginalThreadRole63.RECEIVER, this::receiveLoop);
        receiverThread = original.allocateOriginal63(
                "front-support-direct-p2p");
        original.startOriginal63();
    }

    /**
     * Stops once running is false. A transport IOException shuts the session down, while failed
     * decryption, malformed packets and RuntimeExceptions rethrown from the listener fall into the
     * last catch, leaving the loop running.
     */
    private void receiveLoop() {
        while (running) {
            try {
                // The buffer allows 64 bytes beyond the datagram limit.
                PeerPacketTransport.Received packet = socket.receive(maxDatagramBytes + PROBE_BYTES);
                receivePacket(packet.bytes(), packet.source());
            } catch (SocketTimeoutException ignored) {
                cleanupAssemblies();
            } catch (IOException error) {
                retainOriginalRecordFault59(socket, establishedRecordRoute, error);
                if (running) shutdown("transport_error", false);
            } catch (Exception ignored) {
                // Ignore malformed or unrelated packets on the shared socket.
            }
        }
    }

    /**
     * On a record route every packet from any other source is dropped first. Eight bytes are the
     * minimum needed to read magic, version and type.
     */
    private void receivePacket(byte[] packet, InetSocketAddress source) throws Exception {
        if (establishedRecordRoute && !remoteCandidates.get(0).equals(source)) {
            return;
        }
        if (packet.length < 8) return;
        ByteBuffer header = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN);
        if (header.getInt() != MAGIC || Byte.toUnsignedInt(packet[4]) != VERSION) return;
        int type = Byte.toUnsignedInt(packet[5]);
        if (type == TYPE_PROBE || type == TYPE_PROBE_ACK) {
            receiveProbe(packet, source, type);
            return;
        }
        if (type == TYPE_DATA || type == TYPE_DATA_ACK || type == TYPE_CLOSE
                || type == TYPE_KEEPALIVE || type == TYPE_KEEPALIVE_ACK) {
            receiveEncrypted(packet, source, type);
        }
    }

    /**
     * Probes are not encrypted; they are accepted only with exact length, the peer's role, this
     * session ID and an HMAC under the punch token. A probe is echoed back as an ack carrying the
     * same sequence; an ack counts only if it answers one of this side's probes.
     */
    private void receiveProbe(byte[] packet, InetSocketAddress source, int type)
            throws Exception {
        if (packet.length != PROBE_BYTES
                || Byte.toUnsignedInt(packet[6]) != role.peer().code()
                || !MessageDigest.isEqual(sessionId, Arrays.copyOfRange(packet, 8, 24))) {
            return;
        }
        // Compares the trailing 16 bytes with HMAC-SHA256 over the first 48, truncated to 16.
        byte[] actual = Arrays.copyOfRange(packet, PROBE_HEADER_BYTES, PROBE_BYTES);
        byte[] expected = Arrays.copyOf(hmac(punchToken,
                Arrays.copyOf(packet, PROBE_HEADER_BYTES)), GCM_TAG_BYTES);
        if (!MessageDigest.isEqual(expected, actual)) return;
        long probeSequence = ByteBuffer.wrap(packet, 24, 8).order(ByteOrder.BIG_ENDIAN).getLong();
        if (type == TYPE_PROBE) {
            sendRaw(probePacket(TYPE_PROBE_ACK, probeSequence), source);
        } else if (sentProbeSequences.remove(probeSequence)) {
            for (;;) {
                ConnectionOutcome previous = connectionOutcome.get();
                if (previous.phase() != ConnectionPhase.CONNECTING) return;
                ConnectionOutcome found = new ConnectionOutcome(
                        ConnectionPhase.PEER_FOUND, source);
                if (connectionOutcome.compareAndSet(previous, found)) {
                    peerSupportsFreshSequenceRetries =
                            (Byte.toUnsignedInt(packet[7])
                                & CAP_FRESH_SEQUENCE_RETRIES) != 0;
                    connectionChanged.countDown();
                    return;
                }
            }
        }
    }

    private ConnectionOutcome finishConnectionAttempt() {
        for (;;) {
            ConnectionOutcome previous = connectionOutcome.get();
            if (previous.phase() != ConnectionPhase.CONNECTING) return previous;
            if (!running || socket.isClosed()) {
                ConnectionOutcome closed = new ConnectionOutcome(
                        ConnectionPhase.CLOSED, null);
                if (connectionOutcome.compareAndSet(previous, closed)) {
                    connectionChanged.countDown();
                    return closed;
                }
                continue;
            }
            ConnectionOutcome timedOut = new ConnectionOutcome(
                    ConnectionPhase.TIMED_OUT, null);
            if (connectionOutcome.compareAndSet(previous, timedOut)) {
                connectionChanged.countDown();
                return timedOut;
            }
        }
    }

    private boolean closedBeforeEstablished() {
        ConnectionPhase phase = connectionOutcome.get().phase();
        return socket.isClosed() || !running || phase == ConnectionPhase.CLOSED;
    }

    private void receiveEncrypted(byte[] packet, InetSocketAddress source,
                                    int type) throws Exception {
        // Drop anything smaller than the authenticated header and tag before
        // trusting the counts embedded in it.
        if (packet.length < DATA_HEADER_BYTES + GCM_TAG_BYTES) return;
        // Every header field is checked against expectations before any decryption work starts.
        ByteBuffer header = ByteBuffer.wrap(packet).order(ByteOrder.BIG_ENDIAN);
        if (header.getInt() != MAGIC || Byte.toUnsignedInt(header.get()) != VERSION
                || Byte.toUnsignedInt(header.get()) != type
                || Byte.toUnsignedInt(header.get()) != role.peer().code()) {
            return;
        }
        int channelCode = Byte.toUnsignedInt(header.get());
        byte[] receivedSessionId = new byte[16];
        header.get(receivedSessionId);
        if (!MessageDigest.isEqual(sessionId, receivedSessionId)) return;
        long packetSequence = header.getLong();
        long messageIdentifier = header.getLong();
        int fragmentIndex = Short.toUnsignedInt(header.getShort());
        int fragmentCount = Short.toUnsignedInt(header.getShort());
        int plaintextBytes = Short.toUnsignedInt(header.getShort());
        // The declared plaintext length must account for the whole packet; for example, 100
        // plaintext bytes need a 162-byte packet.
        if (packetSequence <= 0 || plaintextBytes + DATA_HEADER_BYTES + GCM_TAG_BYTES != packet.length) return;

        // Low nibble is the channel and high nibble the flags; for example, 0x13 is a reliable
        // FILE record.
        int channelId = channelCode & 0x0f;
        int flags = (channelCode >>> 4) & 0x0f;
        if ((flags & ~FLAG_RELIABLE) != 0) return;
        Channel channel;
        try {
            channel = Channel.fromCode(channelId);
        } catch (IllegalArgumentException malformed) {
            return;
        }
        byte[] aad = Arrays.copyOf(packet, DATA_HEADER_BYTES);
        byte[] encrypted = Arrays.copyOfRange(packet, DATA_HEADER_BYTES, packet.length);
        // Decryption comes before the replay check, so a forged or altered packet throws
        // AEADBadTagException and cannot move the replay window.
        byte[] body = decrypt(encrypted, aad, packetSequence, role.peer());
        ReplayWindow.Result replay = replayWindow.observe(packetSequence);
        MessageKey key = new MessageKey(channel, messageIdentifier);
        // A resent packet of a completed reliable message means the ack was lost, so it is
        // acknowledged again; all other repeats and too-old packets are dropped.
        if (replay != ReplayWindow.Result.NEW) {
            if (replay == ReplayWindow.Result.DUPLICATE
                    && type == TYPE_DATA
                    && (flags & FLAG_RELIABLE) != 0
                    && wasCompleted(key)) {
                sendAck(channel, messageIdentifier);
            }
            return;
        }
        // Only a newer sequence moves the peer address, so reordered older packets cannot switch
        // the route back.
        if (packetSequence > newestPeerAddressSequence) {
            newestPeerAddressSequence = packetSequence;
            peerAddress.set(source);
        }
        // Only fresh authenticated packets reset the silence clock that the watchdog and keepalive
        // loop compare.
        lastAuthenticatedReceiveNanos = System.nanoTime();
        // A keepalive is answered straight to its source with an empty KEEPALIVE_ACK; the ack
        // itself only refreshes the clock.
        if (type == TYPE_KEEPALIVE) {
            sendRaw(encryptedPacket(TYPE_KEEPALIVE_ACK, Channel.CONTROL, 0,
                    nextMessageIdentifier(), 0, 0, new byte[0]), source);
            return;
        }
        if (type == TYPE_KEEPALIVE_ACK) return;
        // Acks are matched by message ID alone; an ID with no waiting sender is ignored.
        if (type == TYPE_DATA_ACK) {
            CompletableFuture<Void> pending = pendingAcks.get(messageIdentifier);
            if (pending != null) pending.complete(null);
            return;
        }
        // A peer close shuts down without sending a notice back; joinUntil skips the receiver
        // thread because it is running this shutdown.
        if (type == TYPE_CLOSE) {
            shutdown("peer_closed", false);
            return;
        }

        // Fragment fields are validated only for data records, since control records carry 0/0.
        if (fragmentCount < 1 || fragmentIndex >= fragmentCount || fragmentCount > 4_096
                || body.length != plaintextBytes) {
            return;
        }
        boolean reliable = (flags & FLAG_RELIABLE) != 0;
        // A reliable message already completed is acked again; one at or below the channel's
        // retired mark is dropped without an ack.
        if (reliable) {
            if (wasCompleted(key)) {
                sendAck(channel, messageIdentifier);
                return;
            }
            if (wasRetired(key)) return;
        }
        // Returns null until the final missing fragment arrives, then returns the joined message.
        byte[] message = addFragment(key, fragmentIndex, fragmentCount, body, reliable);
        if (message != null) {
            // The message is marked completed and acked before the listener runs, so a failing
            // listener does not cause resends.
            if (reliable) {
                rememberCompleted(key);
                sendAck(channel, messageIdentifier);
            }
            try {
                listener.onMessage(channel, message);
            } catch (RuntimeException | Error failure) {
                retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
                // A failing listener on a withdrawable record route closes the
                // session before the failure propagates.
                if (establishedRecordRoute && socket instanceof WebRtcRecordPipe original
                        && original.hasOriginalWithdrawalScope59()) {
                    try {
                        shutdown("original_listener_failed", false);
                    } catch (RuntimeException | Error fault) {
                        // Severe JVM or linkage errors raised by shutdown replace the listener
                        // failure; other shutdown faults travel as suppressed exceptions.
                        if (fault != failure) failure.addSuppressed(fault);
                        if (fault instanceof VirtualMachineError
                                || fault instanceof ThreadDeath
                                || fault instanceof LinkageError) {
                            throw fault;
                        }
                    }
                }
                throw failure;
            }
        }
    }

    /**
     * Called only from connectRoute while it holds the session lock, after establishment.
     */
    private void startKeepalive() {
        OriginalThreadBody63 keepalive = retainOriginalThread63(
                OriginalThreadRole63.KEEPALIVE, this::keepaliveLoop);
        keepaliveThread = keepalive.allocateOriginal63(
                "front-support-direct-keepalive");
        keepalive.startOriginal63();
        OriginalThreadBody63 watchdog = retainOriginalThread63(
                OriginalThreadRole63.WATCHDOG, this::watchdogLoop);
        watchdogThread = watchdog.allocateOriginal63(
                "front-support-direct-watchdog");
        watchdog.startOriginal63();
    }

    /**
     * Checks once per second and shuts the session down after more than 12 s of silence. An
     * interrupt from shutdown ends the sleep, and an interrupt while still running is ignored.
     */
    private void watchdogLoop() {
        while (running) {
            try { Thread.sleep(1_000L); } catch (InterruptedException error) {
                if (!running) return;
            }
            if (!running || !established) continue;
            long silence = System.nanoTime() - lastAuthenticatedReceiveNanos;
            if (silence > PEER_TIMEOUT_NANOS) {
                retainOriginalRecordFault59(socket, establishedRecordRoute,
                        new IOException("Direct peer receive deadline expired"));
                shutdown("peer_timeout", false);
                return;
            }
        }
    }

    /**
     * Sends an encrypted keepalive every 3 s to the current peer address and also applies the
     * silence limit. For a peer silent from t = 0, keepalives go out at 3, 6, 9 and 12 s, and the
     * watchdog closes at about 13 s.
     */
    private void keepaliveLoop() {
        while (running) {
            try { Thread.sleep(KEEPALIVE_INTERVAL_MILLIS); } catch (InterruptedException error) {
                if (!running) return;
            }
            if (!running || !established) continue;
            long silence = System.nanoTime() - lastAuthenticatedReceiveNanos;
            if (silence > PEER_TIMEOUT_NANOS) {
                retainOriginalRecordFault59(socket, establishedRecordRoute,
                        new IOException("Direct peer receive deadline expired"));
                shutdown("peer_timeout", false);
                return;
            }
            InetSocketAddress current = peerAddress.get();
            try {
                sendRaw(encryptedPacket(TYPE_KEEPALIVE, Channel.CONTROL, 0,
                        nextMessageIdentifier(), 0, 0, new byte[0]), current);
            } catch (IOException error) {
                retainOriginalRecordFault59(socket, establishedRecordRoute, error);
                // The next authenticated-receive deadline owns recovery.
            }
        }
    }

    /**
     * Every probe gets a new sequence, recorded so that its ack can be matched.
     */
    private void sendProbeRound() throws IOException {
        for (InetSocketAddress candidate : remoteCandidates) {
            long probeSequence = nextSequence();
            sentProbeSequences.add(probeSequence);
            byte[] packet = probePacket(TYPE_PROBE, probeSequence);
            try {
                sendRaw(packet, candidate);
            } catch (IOException error) {
                // A single unreachable candidate does not abort the round on a
                // plain datagram transport; closed, relay, record-route or
                // interrupted sends expose the fault to the caller.
                if (socket.isClosed() || socket.isRelay()
                        || establishedRecordRoute
                        || Thread.currentThread().isInterrupted()) throw error;
            }
        }
    }

    /**
     * For an ack, probeSequence is the one the peer sent. The random 16-byte field gives every
     * probe distinct bytes, and therefore a distinct HMAC.
     */
    private byte[] probePacket(int type, long probeSequence) throws IOException {
        ByteBuffer packet = ByteBuffer.allocate(PROBE_BYTES).order(ByteOrder.BIG_ENDIAN);
        packet.putInt(MAGIC).put((byte) VERSION).put((byte) type)
            .put((byte) role.code()).put((byte) CAP_FRESH_SEQUENCE_RETRIES)
            .put(sessionId).putLong(probeSequence);
        byte[] nonce = new byte[GCM_TAG_BYTES];
        RANDOM.nextBytes(nonce);
        packet.put(nonce);
        try {
            packet.put(Arrays.copyOf(hmac(punchToken, Arrays.copyOf(packet.array(),
                    PROBE_HEADER_BYTES)), GCM_TAG_BYTES));
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not authenticate a direct probe", error);
        }
        return packet.array();
    }

    private byte[] encryptedPacket(int type, Channel channel, int flags, long identifier,
                                      int fragmentIndex, int fragmentCount,
                                      byte[] body) throws IOException {
        long packetSequence = nextSequence();
        // Flag bits move into the high nibble; for example, FILE (3) with FLAG_RELIABLE gives
        // 0x13.
        int channelCode = channel.code | (flags << 4);
        ByteBuffer header = ByteBuffer.allocate(DATA_HEADER_BYTES).order(ByteOrder.BIG_ENDIAN);
        header.putInt(MAGIC).put((byte) VERSION).put((byte) type).put((byte) role.code())
                .put((byte) channelCode).put(sessionId).putLong(packetSequence).putLong(identifier)
                .putShort((short) fragmentIndex).putShort((short) fragmentCount)
                .putShort((short) body.length);
        try {
            // A new Cipher is made per packet, and the nonce combines the role prefix with the
            // strictly increasing sequence, so one key never sees the same nonce twice. The result
            // is header + ciphertext + 16-byte tag.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, sendKey, new GCMParameterSpec(128,
                    nonce(role, packetSequence)));
            cipher.updateAAD(header.array());
            byte[] encrypted = cipher.doFinal(body);
            return ByteBuffer.allocate(header.capacity() + encrypted.length)
                    .put(header.array()).put(encrypted).array();
        } catch (GeneralSecurityException error) {
            throw new IOException("Could not encrypt a direct record", error);
        }
    }

    private byte[] decrypt(byte[] ciphertext, byte[] header, long packetSequence,
                             Role senderRole) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, receiveKey, new GCMParameterSpec(128,
                nonce(senderRole, packetSequence)));
        cipher.updateAAD(header);
        return cipher.doFinal(ciphertext);
    }

    /**
     * Sent to the current peer address with an empty body, echoing the message ID the sender waits
     * on.
     */
    private void sendAck(Channel channel, long identifier) throws IOException {
        sendRaw(encryptedPacket(TYPE_DATA_ACK, channel, 0, identifier, 0, 0, new byte[0]),
            peerAddress.get());
    }

    /**
     * The target is read once, so all fragments of one message go to the same address;
     * Thread.yield runs after every 16th packet (indexes 15, 31, …).
     */
    private void sendPackets(List<byte[]> packets, BooleanSupplier authorized)
            throws IOException {
        InetSocketAddress target = peerAddress.get();
        if (target == null) throw new IOException("Direct peer endpoint is unavailable");
        for (int index = 0; index < packets.size(); index++) {
            requireAuthorization(authorized);
            sendRaw(packets.get(index), target);
            if ((index & 15) == 15) Thread.yield();
        }
    }

    /**
     * A supplier that throws, like one that returns false, stops the send with an IOException.
     */
    private static void requireAuthorization(BooleanSupplier authorized)
            throws IOException {
        boolean allowed;
        try { allowed = authorized.getAsBoolean(); }
        catch (RuntimeException error) {
            throw new IOException("Direct message authorization unavailable", error);
        }
        if (!allowed) throw new IOException(
                "Direct message authorization expired or revoked");
    }

    /**
     * Refuses to send after shutdown has cleared running, which is why the close notice calls
     * socket.send directly.
     */
    private void sendRaw(byte[] packet, InetSocketAddress target) throws IOException {
        if (target == null) {
            IOException failure = new IOException("Direct peer endpoint is unavailable");
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            throw failure;
        }
        if (!running) {
            if (establishedRecordRoute && socket instanceof WebRtcRecordPipe original) {
                original.requireOriginalNotWithdrawn59();
            }
            IOException failure = new IOException("Direct peer endpoint is unavailable");
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            throw failure;
        }
        socket.send(packet, target);
    }

    /**
     * Everything runs under assemblyLock. Expired assemblies go first; video keeps only the newest
     * ID; the number of partial messages is capped at 32; a fragment whose count or reliable flag
     * disagrees discards the message. A repeated index is ignored, and the per-channel and 8 MiB
     * global byte limits evict or drop entries.
     */
    private byte[] addFragment(MessageKey key, int index, int count, byte[] body, boolean reliable) {
        synchronized (assemblyLock) {
            if (!running) return null;
            long now = System.nanoTime();
            cleanupAssembliesLocked(now);
            // Video is delivered monotonically; older incomplete frames are
            // discarded.
            if (key.channel == Channel.VIDEO && key.messageId < newestVideoMessage) return null;
            // For example, with video 10 and 11 partly buffered, a fragment of 12 discards both,
            // and a later fragment of 11 returns null above.
            if (key.channel == Channel.VIDEO && key.messageId > newestVideoMessage) {
                newestVideoMessage = key.messageId;
                Iterator<Map.Entry<MessageKey, Assembly>> stale = assemblies.entrySet().iterator();
                while (stale.hasNext()) {
                    Map.Entry<MessageKey, Assembly> item = stale.next();
                    if (item.getKey().channel == Channel.VIDEO
                            && item.getKey().messageId < key.messageId) {
                        assemblyBytes -= item.getValue().totalBytes;
                        stale.remove();
                    }
                }
            }
            Assembly assembly = assemblies.get(key);
            if (assembly == null) {
                // At the 32-entry limit the oldest inserted partial message is evicted to make
                // room.
                if (assemblies.size() >= MAX_ASSEMBLIES) {
                    Iterator<Map.Entry<MessageKey, Assembly>> oldest = assemblies.entrySet().iterator();
                    if (oldest.hasNext()) {
                        assemblyBytes -= oldest.next().getValue().totalBytes;
                        oldest.remove();
                    }
                }
                assembly = new Assembly(count, reliable);
                assemblies.put(key, assembly);
            }
            // A mismatched fragment discards everything buffered for this key rather than mixing
            // two layouts.
            if (assembly.fragments.length != count || assembly.reliable != reliable) {
                removeAssemblyLocked(key);
                return null;
            }
            if (assembly.fragments[index] == null) {
                // Crossing the channel's message limit drops the whole message.
                if (assembly.totalBytes + body.length > key.channel.maxMessageBytes) {
                    removeAssemblyLocked(key);
                    return null;
                }
                // Evicts the oldest other messages until the new fragment fits. If it still does
                // not fit, this message is dropped too.
                if (assemblyBytes + body.length > MAX_ASSEMBLY_BYTES) {
                    Iterator<Map.Entry<MessageKey, Assembly>> oldest = assemblies.entrySet().iterator();
                    while (assemblyBytes + body.length > MAX_ASSEMBLY_BYTES && oldest.hasNext()) {
                        Map.Entry<MessageKey, Assembly> item = oldest.next();
                        if (!item.getKey().equals(key)) {
                            assemblyBytes -= item.getValue().totalBytes;
                            oldest.remove();
                        }
                    }
                    if (assemblyBytes + body.length > MAX_ASSEMBLY_BYTES) {
                        removeAssemblyLocked(key);
                        return null;
                    }
                }
                assembly.fragments[index] = body;
                assembly.received++;
                assembly.totalBytes += body.length;
                assemblyBytes += body.length;
            }
            // Fragments are joined in index order regardless of arrival order.
            if (assembly.received != count) return null;
            ByteArrayOutputStream output = new ByteArrayOutputStream(assembly.totalBytes);
            for (byte[] fragment : assembly.fragments) output.write(fragment, 0, fragment.length);
            removeAssemblyLocked(key);
            return output.toByteArray();
        }
    }

    private void removeAssemblyLocked(MessageKey key) {
        Assembly removed = assemblies.remove(key);
        if (removed != null) assemblyBytes -= removed.totalBytes;
    }

    private void cleanupAssemblies() {
        synchronized (assemblyLock) { cleanupAssembliesLocked(System.nanoTime()); }
    }

    /**
     * Each assembly expires 8 s after its first fragment, even if fragments are still arriving.
     */
    private void cleanupAssembliesLocked(long now) {
        Iterator<Assembly> iterator = assemblies.values().iterator();
        while (iterator.hasNext()) {
            Assembly assembly = iterator.next();
            if (now - assembly.createdAt > ASSEMBLY_TTL_NANOS) {
                assemblyBytes -= assembly.totalBytes;
                iterator.remove();
            }
        }
    }

    private boolean wasCompleted(MessageKey key) {
        synchronized (assemblyLock) {
            return completedReliable.containsKey(key);
        }
    }

    /**
     * An absent channel entry counts as 0, and IDs start at 1, so nothing is retired until the
     * first eviction.
     */
    private boolean wasRetired(MessageKey key) {
        synchronized (assemblyLock) {
            long retired = retiredReliable.getOrDefault(key.channel, 0L);
            return key.messageId <= retired;
        }
    }

    /**
     * For example, the 129th completion evicts the oldest entry. If that entry was CONTROL 5,
     * retired CONTROL becomes at least 5, and a later CONTROL 3 is dropped without an ack.
     */
    private void rememberCompleted(MessageKey key) {
        synchronized (assemblyLock) {
            completedReliable.put(key, Boolean.TRUE);
            while (completedReliable.size() > 128) {
                Iterator<MessageKey> iterator = completedReliable.keySet().iterator();
                MessageKey retired = iterator.next();
                retiredReliable.merge(retired.channel, retired.messageId,
                        Math::max);
                iterator.remove();
            }
        }
    }

    /**
     * Running past Long.MAX_VALUE wraps to a negative value, which shuts the session down rather
     * than reusing a nonce.
     */
    private long nextSequence() throws IOException {
        long value = sequence.incrementAndGet();
        if (value <= 0) {
            IOException failure = new IOException("Direct-session sequence exhausted");
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            shutdown("sequence_exhausted", false);
            throw failure;
        }
        return value;
    }

    private long nextMessageIdentifier() throws IOException {
        long value = messageIdentifier.getAndIncrement();
        if (value <= 0) throw new IOException("Direct-session message counter exhausted");
        return value;
    }

    /**
     * Masking clears the sign bit; 0 and Long.MAX_VALUE are redrawn so the counter starts positive
     * and can be incremented.
     */
    private static long randomPositiveLong() {
        long value;
        do { value = RANDOM.nextLong() & Long.MAX_VALUE; }
        while (value == 0 || value == Long.MAX_VALUE);
        return value;
    }

    /**
     * Accepts 80–256 base64url characters, then an X.509 EC key whose field is 256 bits; every
     * failure becomes a GeneralSecurityException.
     */
    private static PublicKey decodePublicKey(String encoded)
            throws GeneralSecurityException {
        byte[] encodedKey;
        try {
            if (encoded == null || !encoded.matches("[A-Za-z0-9_-]{80,256}")) {
                throw new IllegalArgumentException();
            }
            encodedKey = Base64Url.decode(encoded);
        } catch (IllegalArgumentException error) {
            throw new GeneralSecurityException("Invalid peer public key", error);
        }
        PublicKey publicKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(encodedKey));
        // Reject non-P-256 peers before they can reach ECDH parameter checks.
        if (!(publicKey instanceof ECPublicKey)
                || ((ECPublicKey) publicKey).getParams().getCurve().getField()
                        .getFieldSize() != 256) {
            throw new GeneralSecurityException("Peer public key is not P-256");
        }
        return publicKey;
    }

    /**
     * The ECDH secret is expanded with HKDF, using SHA-256 of sessionId || punchToken as salt,
     * into 64 bytes. Bytes 0–31 form the controller-to-host key and bytes 32–63 the
     * host-to-controller key, and the role decides which one sends.
     */
    private static SessionKeys deriveKeys(Role localRole, PrivateKey localKey,
                                            PublicKey peerKey, byte[] sessionId,
                                            byte[] punchToken)
            throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(localKey);
        agreement.doPhase(peerKey, true);
        byte[] shared = agreement.generateSecret();
        byte[] salt = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(
                sessionId.length + punchToken.length).put(sessionId).put(punchToken).array());
        byte[] keyMaterial = hkdf(shared, salt,
                "front-support-direct-p2p-v1".getBytes(StandardCharsets.US_ASCII), 64);
        SecretKeySpec controllerToHost = new SecretKeySpec(
                Arrays.copyOfRange(keyMaterial, 0, 32), "AES");
        SecretKeySpec hostToController = new SecretKeySpec(
                Arrays.copyOfRange(keyMaterial, 32, 64), "AES");
        // Temporary secret arrays are zeroed once the keys have been built.
        Arrays.fill(shared, (byte) 0);
        Arrays.fill(keyMaterial, (byte) 0);
        return localRole == Role.CONTROLLER
                ? new SessionKeys(controllerToHost, hostToController)
                : new SessionKeys(hostToController, controllerToHost);
    }

    /**
     * Extract sets PRK = HMAC(salt, input); each expand block is T(i) = HMAC(PRK, T(i−1) || info
     * || i) with a one-byte counter. For 64 bytes this takes two 32-byte blocks.
     */
    private static byte[] hkdf(byte[] input, byte[] salt, byte[] info,
                                 int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] pseudoRandomKey = mac.doFinal(input);
        ByteArrayOutputStream output = new ByteArrayOutputStream(length);
        byte[] previous = new byte[0];
        for (int counter = 1; output.size() < length; counter++) {
            mac.init(new SecretKeySpec(pseudoRandomKey, "HmacSHA256"));
            mac.update(previous);
            mac.update(info);
            mac.update((byte) counter);
            previous = mac.doFinal();
            output.write(previous, 0, Math.min(previous.length, length - output.size()));
        }
        Arrays.fill(pseudoRandomKey, (byte) 0);
        return output.toByteArray();
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }

    /**
     * The 12-byte GCM nonce is a 4-byte prefix chosen by the sender's role followed by the 8-byte
     * packet sequence.
     */
    private static byte[] nonce(Role sender, long packetSequence) {
        int prefix = sender == Role.CONTROLLER ? 0x4354524C : 0x484F5354;
        return ByteBuffer.allocate(12).order(ByteOrder.BIG_ENDIAN)
                .putInt(prefix).putLong(packetSequence).array();
    }

    /**
     * The pattern admits no '=', so padded text is refused; the decoded length must match exactly,
     * 16 bytes for the session ID and 32 for the punch token.
     */
    private static byte[] decodeExact(String value, int bytes, String label) {
        try {
            if (value == null || !value.matches("[A-Za-z0-9_-]+")) {
                throw new IllegalArgumentException();
            }
            byte[] decoded = Base64Url.decode(value);
            if (decoded.length != bytes) throw new IllegalArgumentException();
            return decoded;
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Invalid " + label, error);
        }
    }

    /**
     * The only path that asks shutdown to send a close notice.
     */
    @Override
    public void close() { shutdown("local_closed", true); }

    /**
     * The first caller wins under the session lock. Later calls return at once, and so does any
     * call that comes while the session was never started.
     */
    private void shutdown(String reason, boolean notifyPeer) {
        OriginalShutdownBody63 original;
        synchronized (this) {
            if (!running) return;
            // A notice target is captured only when notifying and already established; otherwise
            // it is null.
            original = new OriginalShutdownBody63(
                    Thread.currentThread(),
                    notifyPeer && established ? peerAddress.get() : null);
            originalShutdownBody63 = original;
            running = false;
            established = false;
            ConnectionOutcome current = connectionOutcome.get();
            connectionOutcome.set(new ConnectionOutcome(
                    ConnectionPhase.CLOSED, current.peer()));
            connectionChanged.countDown();
        }
        // Flags and the latch bracket the body, so an observer can tell a normal return from a
        // failed one.
        original.bodyEntered = true;
        try {
            performOriginalShutdownBody63(reason, original);
            original.normalReturnObserved = true;
        } catch (RuntimeException | Error failure) {
            original.firstFailure.compareAndSet(null, failure);
            throw failure;
        } finally {
            original.bodyReturned = true;
            original.bodyReturnObserved.countDown();
        }
    }

    /**
     * Fails waiting sends and sends the close notice on its own thread with a 100 ms cap. It then
     * closes the transport, interrupts the helper threads, joins them within a shared 1 s, clears
     * reassembly state and finally calls onClosed.
     */
    private void performOriginalShutdownBody63(
            String reason, OriginalShutdownBody63 original) {
        InetSocketAddress notifyTarget = original.notifyTarget;
        // Senders blocked in get see an ExecutionException and fail with "Direct send failed".
        pendingAcks.values().forEach(ack -> ack.completeExceptionally(
                new IOException("Direct session closed")));
        pendingAcks.clear();
        Thread notifier = null;
        if (notifyTarget != null) {
            try {
                byte[] notice = encryptedPacket(TYPE_CLOSE,
                        Channel.CONTROL, 0, nextMessageIdentifier(), 0, 0,
                        new byte[0]);
                OriginalThreadBody63 noticeOwner = retainOriginalThread63(
                        OriginalThreadRole63.CLOSE_NOTICE, () -> {
                    try {
                        // Calls the transport directly because sendRaw refuses once running is
                        // false.
                        socket.send(notice, notifyTarget);
                    } catch (IOException error) {
                        original.firstFailure.compareAndSet(null, error);
                        retainOriginalRecordFault59(socket, establishedRecordRoute, error);
                        // Closing the socket below owns receive-side cleanup.
                    }
                });
                original.originalNotifier = noticeOwner;
                notifier = noticeOwner.allocateOriginal63(
                        "front-support-direct-close");
                noticeOwner.startOriginal63();
                // At most 100 ms is spent waiting for the notice before the transport is closed
                // anyway.
                notifier.join(100L);
            } catch (InterruptedException error) {
                Thread.currentThread().interrupt();
            } catch (IOException error) {
                original.firstFailure.compareAndSet(null, error);
                retainOriginalRecordFault59(socket, establishedRecordRoute, error);
                // Closing the socket below owns receive-side cleanup.
            } catch (Exception failure) {
                original.firstFailure.compareAndSet(null, failure);
                // Closing the socket below owns receive-side cleanup.
            }
        }
        try {
            // Closing the transport ends the receiver's blocking receive; the receiver is not
            // interrupted.
            socket.close();
            original.socketCloseReturned = true;
        } catch (RuntimeException | Error failure) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            throw failure;
        }
        if (notifier != null && notifier.isAlive()) notifier.interrupt();
        Thread currentKeepalive = keepaliveThread;
        if (currentKeepalive != null && currentKeepalive != Thread.currentThread()) {
            currentKeepalive.interrupt();
        }
        Thread currentWatchdog = watchdogThread;
        if (currentWatchdog != null && currentWatchdog != Thread.currentThread()) {
            currentWatchdog.interrupt();
        }
        Thread currentReceiver = receiverThread;
        // One deadline is shared by the three joins, so their total wait is about 1 s.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(1);
        joinUntil(currentReceiver, deadline);
        joinUntil(currentKeepalive, deadline);
        joinUntil(currentWatchdog, deadline);
        // Reassembly state is cleared only after the threads have been joined.
        synchronized (assemblyLock) {
            assemblies.clear();
            assemblyBytes = 0;
            completedReliable.clear();
            retiredReliable.clear();
        }
        try {
            listener.onClosed(reason);
            original.closedCallbackReturned = true;
        } catch (RuntimeException | Error failure) {
            retainOriginalRecordFault59(socket, establishedRecordRoute, failure);
            throw failure;
        }
    }

    /**
     * Skips the calling thread, which happens when shutdown runs on the receiver, keepalive or
     * watchdog thread. It waits at least 1 ms while time remains and keeps the interrupt status.
     */
    private static void joinUntil(Thread thread, long deadline) {
        if (thread == null || thread == Thread.currentThread()) return;
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) return;
        try {
            thread.join(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(remaining)));
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
        }
    }
}
