/*
 * Adapts one WebRTC data channel into a bounded datagram transport. The SDK callback pushes binary
 * messages through received into a FIFO queue, receive pops them with a per-call deadline, and
 * send hands copies to the Sender under a separate lock. Admission, I/O and state queries first
 * poll the owner supplier; when it reports false or throws, the pipe closes itself and the retire
 * callback runs once. send and receive succeed only after admitOpen has accepted a selected pair.
 * With a withdrawal scope the first failure is kept, and a close with no recorded failure makes
 * later calls throw OriginalWithdrawn59, so callers can tell a normal withdrawal from a failure.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** One selected WebRTC data channel exposed as admitted datagram records. */
public final class WebRtcRecordPipe implements EstablishedPeerPacketTransport {
    public static final String LABEL = "front-support-record-v1";
    public static final String PROTOCOL = "fsp2-datagram-v1";
    public static final int MAX_RECORD = 1464;
    public static final int MAX_RECORDS = 512;
    /**
     * 512 records of 1464 bytes each, so 749,568 bytes may sit in the queue at most.
     */
    public static final int MAX_QUEUED_BYTES = 512 * MAX_RECORD;
    public static final int MAX_SDK_BUFFER = 1048576;
    /**
     * Unresolved address with port 0 used as the only peer identity: every received record carries
     * it and send rejects any other target.
     */
    private static final InetSocketAddress PEER = InetSocketAddress
            .createUnresolved("front-support-webrtc-record", 0);

    /** Writes one record into the selected WebRTC data channel. */
    @FunctionalInterface
    public interface Sender {
        void send(byte[] record) throws IOException;
    }

    /** Signals that the original publication was withdrawn by a normal close. */
    public static final class OriginalWithdrawn59 extends IOException {
        private final WebRtcRecordPipe pipe;
        private final Object scope;

        private OriginalWithdrawn59(WebRtcRecordPipe pipe) {
            super("Original WebRTC record publication is withdrawn");
            this.pipe = pipe;
            // The scope is captured when the exception is created, so isOriginalWithdrawal59 can
            // match both the pipe and the scope by identity.
            this.scope = pipe.originalWithdrawalScope;
        }
    }

    private final BooleanSupplier current;
    private final Sender sender;
    private final Runnable retireSdk;
    /**
     * Holds owned copies, filled by received and drained by receive; guarded by this monitor
     * together with queuedBytes.
     */
    private final ArrayDeque<byte[]> incoming = new ArrayDeque<>();
    /**
     * Serializes sends without holding the pipe monitor, so received, receive and close can
     * proceed while sender.send blocks.
     */
    private final Object sendLock = new Object();
    /**
     * Optional identity token; when null, no failures are recorded and OriginalWithdrawn59 is
     * never thrown.
     */
    private final Object originalWithdrawalScope;
    private int queuedBytes;
    /**
     * Read timeout in milliseconds; setReadTimeout accepts 1 to 30,000.
     */
    private int timeoutMillis = 200;
    private boolean open;
    private boolean closed;
    private String selectedPair;
    /**
     * First failure recorded under a scope; once set, currentNow reports false without asking the
     * supplier, so the pipe retires at its next check.
     */
    private Throwable originalFailure;

    public WebRtcRecordPipe(BooleanSupplier current, Sender sender, Runnable retireSdk) {
        this(current, sender, retireSdk, null);
    }

    public WebRtcRecordPipe(
            BooleanSupplier current,
            Sender sender,
            Runnable retireSdk,
            Object originalWithdrawalScope) {
        this.current = Objects.requireNonNull(current);
        this.sender = Objects.requireNonNull(sender);
        this.retireSdk = Objects.requireNonNull(retireSdk);
        this.originalWithdrawalScope = originalWithdrawalScope;
    }

    /**
     * Normal withdrawal means closed with a scope and no recorded failure; the scope must be the
     * same object, not merely an equal one.
     */
    public synchronized boolean isOriginalNormalWithdrawal59(Object scope) {
        return scope != null
                && scope == originalWithdrawalScope
                && closed
                && originalFailure == null;
    }

    /**
     * The failure must also be an OriginalWithdrawn59 created by this pipe for this scope, so
     * another pipe's exception does not match.
     */
    public synchronized boolean isOriginalWithdrawal59(Object scope, Throwable failure) {
        return isOriginalNormalWithdrawal59(scope)
                && failure instanceof OriginalWithdrawn59
                && ((OriginalWithdrawn59) failure).pipe == this
                && ((OriginalWithdrawn59) failure).scope == scope;
    }

    synchronized boolean isOriginalWithdrawal59(Throwable failure) {
        return isOriginalWithdrawal59(originalWithdrawalScope, failure);
    }

    /** Consumer capability preflight only; this records no original-publication failure. */
    public synchronized void requireOriginalNotWithdrawn59() throws IOException {
        // Throws only after a close with no recorded failure; callers run it before a generic
        // IOException so a normal withdrawal keeps its own type.
        if (originalWithdrawalScope != null && closed && originalFailure == null) {
            throw new OriginalWithdrawn59(this);
        }
    }

    synchronized boolean hasOriginalWithdrawalScope59() {
        return originalWithdrawalScope != null;
    }

    public synchronized Throwable originalFirstFailure59(Object scope) {
        return scope != null && scope == originalWithdrawalScope ? originalFailure : null;
    }

    synchronized void recordOriginalFailure59(Throwable failure) {
        // First failure wins and later ones are dropped; without a scope nothing is kept.
        if (originalWithdrawalScope != null && originalFailure == null) {
            originalFailure = failure;
        }
    }

    /** Admits the selected pair; a second admission fails. */
    public void admitOpen(String selectedPair) throws IOException {
        requireCurrent();
        // Pair identity must be 1 to 256 characters; it is checked before locking, and a rejected
        // identity is recorded as a failure.
        if (selectedPair == null || selectedPair.isEmpty() || selectedPair.length() > 256) {
            IOException failure = new IOException("Invalid selected pair identity");
            recordOriginalFailure59(failure);
            throw failure;
        }
        synchronized (this) {
            // A retired pipe reports the withdrawal exception when the close was normal and
            // records no new failure.
            if (closed) {
                requireOriginalNotWithdrawn59();
                throw new IOException("WebRTC route is retired");
            }
            // Admission happens at most once; a second call records a failure, which under a scope
            // also makes currentNow false, so the pipe retires at its next check.
            if (open || this.selectedPair != null) {
                IOException failure = new IOException("WebRTC route already admitted");
                recordOriginalFailure59(failure);
                throw failure;
            }
            this.selectedPair = selectedPair;
            open = true;
            notifyAll();
        }
    }

    public void received(ByteBuffer message, boolean binary) {
        // An owner change closes the pipe and drops the message.
        if (!currentNow()) {
            close();
            return;
        }
        boolean malformed = false;
        synchronized (this) {
            if (closed) return;
            // Accepted: binary, 1 to 1464 bytes, fewer than 512 queued records and the byte cap
            // kept. Example: with 512 records already queued, the next message is refused and the
            // pipe closes.
            if (!binary
                    || message == null
                    || message.remaining() < 1
                    || message.remaining() > MAX_RECORD
                    || incoming.size() >= MAX_RECORDS
                    || queuedBytes + message.remaining() > MAX_QUEUED_BYTES) {
                malformed = true;
                if (originalWithdrawalScope != null) {
                    recordOriginalFailure59(new IOException("Original WebRTC record is invalid or over capacity"));
                }
            } else {
                byte[] owned = new byte[message.remaining()];
                // duplicate() reads without moving the caller's buffer position, and the queue
                // keeps its own array.
                message.duplicate().get(owned);
                incoming.addLast(owned);
                queuedBytes += owned.length;
                notifyAll();
            }
        }
        // Closing after the monitor is released keeps retireSdk from running while the lock is
        // held.
        if (malformed) close();
    }

    @Override
    public void send(byte[] record, InetSocketAddress target) throws IOException {
        // Records must be 1 to 1464 bytes and addressed to PEER.
        if (record == null || record.length < 1 || record.length > MAX_RECORD || !PEER.equals(target)) {
            IOException failure = new IOException("Invalid WebRTC record or route");
            recordOriginalFailure59(failure);
            throw failure;
        }
        // Copied before locking, so a caller reusing its array cannot change a record that was
        // already accepted.
        byte[] owned = record.clone();
        synchronized (sendLock) {
            requireCurrent();
            synchronized (this) {
                if (closed) {
                    requireOriginalNotWithdrawn59();
                    throw new IOException("WebRTC record route is unavailable");
                }
                if (!open) {
                    IOException failure = new IOException("WebRTC record route is unavailable");
                    recordOriginalFailure59(failure);
                    throw failure;
                }
            }
            try {
                sender.send(owned);
            } catch (IOException | RuntimeException failure) {
                // This pipe's own withdrawal exception is not recorded, so a normal withdrawal
                // stays normal; any other failure is recorded, and the pipe closes either way.
                if (!isOriginalWithdrawal59(originalWithdrawalScope, failure)) {
                    recordOriginalFailure59(failure);
                }
                close();
                throw failure;
            }
            // Rechecked after the send returns, so an owner change during the send still fails the
            // call even though the record was handed to the sender.
            requireCurrent();
        }
    }

    @Override
    public PeerPacketTransport.Received receive(int maximumBytes) throws IOException {
        if (maximumBytes < 1 || maximumBytes > MAX_RECORD) {
            throw new IllegalArgumentException("Invalid WebRTC receive bound");
        }
        requireCurrent();
        final long deadline;
        synchronized (this) {
            // The deadline is fixed once per call, so wakeups that find the queue empty do not
            // extend the total wait; a later setReadTimeout affects only later calls.
            deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis);
        }
        while (true) {
            requireCurrent();
            synchronized (this) {
                if (closed) {
                    requireOriginalNotWithdrawn59();
                    throw new IOException("WebRTC record route is retired");
                }
                if (!open) {
                    IOException failure = new IOException("WebRTC record route has not been admitted");
                    recordOriginalFailure59(failure);
                    throw failure;
                }
                if (!incoming.isEmpty()) {
                    // The record is removed before the bound check, so a record over maximumBytes
                    // is dropped rather than left for a larger read.
                    byte[] packet = incoming.removeFirst();
                    queuedBytes -= packet.length;
                    if (packet.length > maximumBytes) {
                        IOException failure = new IOException("WebRTC record exceeds negotiated receive bound");
                        recordOriginalFailure59(failure);
                        throw failure;
                    }
                    return new PeerPacketTransport.Received(packet, PEER);
                }
                // Example: with the default 200 ms, a wakeup at 150 ms that finds the queue empty
                // waits only the remaining 50 ms.
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new SocketTimeoutException("WebRTC record read timed out");
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(this, remaining);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag; a normal withdrawal takes precedence over the
                    // interrupt failure.
                    Thread.currentThread().interrupt();
                    requireOriginalNotWithdrawn59();
                    IOException failure = new IOException("WebRTC record read was interrupted", interrupted);
                    recordOriginalFailure59(failure);
                    throw failure;
                }
            }
        }
    }

    @Override
    public synchronized void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 1 || timeoutMillis > 30_000) {
            throw new IllegalArgumentException("Invalid read timeout");
        }
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public InetSocketAddress recordPeer() {
        return PEER;
    }

    @Override
    public boolean isEstablished() {
        // Polling the owner can close the pipe as a side effect; establishment also needs an
        // admitted pair.
        if (!currentNow()) {
            close();
            return false;
        }
        synchronized (this) {
            return !closed && open && selectedPair != null;
        }
    }

    @Override
    public boolean isClosed() {
        if (!currentNow()) {
            close();
        }
        synchronized (this) {
            return closed;
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            // Only the thread that flips closed continues, so retireSdk runs once; waiters wake,
            // see closed and throw.
            if (closed) return;
            closed = true;
            open = false;
            incoming.clear();
            queuedBytes = 0;
            notifyAll();
        }
        // Runs outside the monitor, so the callback does not hold the pipe lock.
        retireSdk.run();
    }

    private boolean currentNow() {
        synchronized (this) {
            // A recorded failure makes the pipe not current without consulting the supplier.
            if (originalWithdrawalScope != null && originalFailure != null) {
                return false;
            }
        }
        try {
            return current.getAsBoolean();
        } catch (RuntimeException unavailable) {
            // A supplier exception counts as not current and, under a scope, becomes the recorded
            // failure.
            recordOriginalFailure59(unavailable);
            return false;
        }
    }

    private void requireCurrent() throws IOException {
        if (!currentNow()) {
            // Close runs first so the withdrawal check sees closed; after a supplier exception a
            // failure is recorded, so the generic owner-change error is thrown instead.
            close();
            requireOriginalNotWithdrawn59();
            throw new IOException("WebRTC route owner changed");
        }
    }
}
