package com.dratara.p2p;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Keeps a licensed session open only while its licence lease is current. start renews once; then
 * a one-second tick renews the lease before it lapses (every 30 s, sooner for a short lease). A
 * refused renewal, a renewed lease bound to something else, or a lease that lapses while renewal
 * fails closes the peer through the revoked callback. Closing or revoking releases the lease once,
 * best effort. Time is measured on the monotonic clock from start, and the wall clock a renewal is
 * judged by never runs behind that, so setting the device clock back extends nothing.
 */
public final class LicenseLeaseGuard implements AutoCloseable {
    private static final long RENEW_MILLIS = 30_000L;
    private static final ScheduledExecutorService TICKS = Executors.newSingleThreadScheduledExecutor(
            task -> daemon(task, "front-support-license-deadlines"));
    /** Renewals, releases and revocation callbacks of all guards; never the tick thread. */
    private static final ExecutorService CALLS = Executors.newCachedThreadPool(
            task -> daemon(task, "front-support-license-renewal"));

    /** Renews and releases a lease at the licence service. */
    public interface Remote {
        LicenseLease renew(LicenseLease lease) throws Exception;

        void release(LicenseLease lease) throws Exception;
    }

    /** The licence service refused the lease, or a renewal did not match its binding. */
    public static final class Denied extends IOException {
        public Denied() {
            super("License authorization is no longer available");
        }
    }

    private final LicenseLease binding;
    private final Remote remote;
    private final Runnable revoked;
    private final long anchorMonotonic = monotonicMillis();
    private final long anchorWall = System.currentTimeMillis();
    /** Guarded by this. */
    private long deadline;
    private long lastExpiresAt;
    private long nextRenewal;
    private boolean renewing;
    private boolean closed;
    private boolean released;
    private volatile ScheduledFuture<?> ticks;

    private LicenseLeaseGuard(LicenseLease binding, Remote remote, Runnable revoked) {
        this.binding = binding;
        this.remote = remote;
        this.revoked = revoked;
    }

    /**
     * The first renewal happens here and fixes the deadline; when it fails the lease is released
     * and the failure rethrown, so the session is refused before it starts.
     */
    public static LicenseLeaseGuard start(LicenseLease initial, Remote remote, Runnable revoked)
            throws Exception {
        if (initial == null || remote == null || revoked == null) {
            throw new IllegalArgumentException("License guard arguments required");
        }
        LicenseLeaseGuard guard = new LicenseLeaseGuard(initial, remote, revoked);
        try {
            guard.accept(remote.renew(initial), System.currentTimeMillis());
        } catch (Exception failed) {
            guard.close();
            throw failed;
        }
        guard.ticks = TICKS.scheduleAtFixedRate(guard::tick, 1, 1, TimeUnit.SECONDS);
        synchronized (guard) {
            if (guard.closed) guard.ticks.cancel(false);
        }
        return guard;
    }

    /**
     * Takes a renewed lease. It must keep the binding and end within LicenseLease.MAX_MILLIS of
     * the effective wall time; a lease that is not later than one already taken cannot extend the
     * deadline, and nothing revives a guard whose deadline has passed.
     */
    public synchronized void accept(LicenseLease renewed, long wallMillis) throws Denied {
        long now = monotonicMillis();
        if (closed || renewed == null || !binding.sameBinding(renewed)
                || lastExpiresAt != 0 && now >= deadline) {
            throw new Denied();
        }
        long effectiveWall = Math.max(wallMillis, anchorWall + (now - anchorMonotonic));
        long remaining = renewed.expiresAt() - effectiveWall;
        if (remaining <= 0 || remaining > LicenseLease.MAX_MILLIS) throw new Denied();
        long proposed = now + remaining;
        deadline = renewed.expiresAt() <= lastExpiresAt ? Math.min(deadline, proposed) : proposed;
        lastExpiresAt = Math.max(lastExpiresAt, renewed.expiresAt());
        nextRenewal = now + renewalDelay(remaining);
    }

    public synchronized boolean isAuthorized() {
        return !closed && lastExpiresAt != 0 && monotonicMillis() < deadline;
    }

    /** Releases the lease; the revoked callback does not run for a guard closed this way. */
    @Override
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        finish();
    }

    void tick() {
        boolean expired;
        synchronized (this) {
            if (closed) return;
            long now = monotonicMillis();
            expired = now >= deadline;
            if (!expired && (renewing || now < nextRenewal)) return;
            renewing = !expired;
        }
        if (expired) {
            revoke();
            return;
        }
        try {
            CALLS.execute(this::renew);
        } catch (RejectedExecutionException saturated) {
            renewalFailed();
        }
    }

    private void renew() {
        try {
            if (!isClosed()) accept(remote.renew(binding), System.currentTimeMillis());
            synchronized (this) {
                renewing = false;
            }
        } catch (Denied denied) {
            revoke();
        } catch (Exception transientOutage) {
            // The deadline keeps running: if the service stays unreachable the lease lapses.
            renewalFailed();
        }
        finish();
    }

    private synchronized void renewalFailed() {
        renewing = false;
        long now = monotonicMillis();
        nextRenewal = now + renewalDelay(Math.max(0, deadline - now));
    }

    private void revoke() {
        synchronized (this) {
            renewing = false;
            if (closed) return;
            closed = true;
        }
        try {
            CALLS.execute(revoked);
        } catch (RejectedExecutionException ignored) {
            // The peer's own timeouts still end the session.
        }
        finish();
    }

    private synchronized boolean isClosed() {
        return closed;
    }

    /** Once closed and no renewal is in flight: stop ticking and release the lease once. */
    private void finish() {
        synchronized (this) {
            if (!closed || renewing || released) return;
            released = true;
        }
        ScheduledFuture<?> current = ticks;
        if (current != null) current.cancel(false);
        try {
            CALLS.execute(() -> {
                try {
                    remote.release(binding);
                } catch (Exception ignored) {
                    // Best effort: the lease still lapses on its own.
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Lease expiry remains the bound.
        }
    }

    /** Renew every 30 s, or halfway through a shorter remaining lifetime, at least 1 s apart. */
    private static long renewalDelay(long remaining) {
        return Math.max(1_000L, Math.min(RENEW_MILLIS, remaining / 2));
    }

    private static long monotonicMillis() {
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }
}
