/*
 * Keeps one session authorized while its lease is renewed, and revokes it when the monotonic
 * deadline passes. start performs the first renewal, then a shared timer calls tick every second;
 * tick either revokes or hands a renewal to the REQUESTS pool, whose result goes through accept,
 * which moves the deadline. The renewing flag, guarded by the object monitor, keeps one renewal in
 * flight and lets a close defer the release call until that renewal ends. Whichever of close or
 * revoke runs first closes the guard, and releaseQueued limits the release call to one attempt.
 */
package com.dratara.p2p;

import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.LongSupplier;

/**
 * Revokes the session once the lease deadline passes and renews the lease periodically before
 * that point.
 *
 * <p>Monotonic elapsed time is the primary timer. The wall clock used for lease checks never runs
 * behind the anchor plus elapsed monotonic time, so turning the device clock back cannot extend a
 * lease.
 */
public final class SessionSecurityLeaseGuard implements AutoCloseable {
  private static final long RENEW_MILLIS = 30_000L;
  private static final ScheduledExecutorService TIMER =
      Executors.newSingleThreadScheduledExecutor(
          task -> {
            Thread thread = new Thread(task, "front-support-security-deadlines");
            thread.setDaemon(true);
            return thread;
          });
  /**
   * Renewals and releases of all guards share this pool: at most 4 run and 16 wait, beyond that
   * execute throws.
   */
  private static final ThreadPoolExecutor REQUESTS =
      new ThreadPoolExecutor(
          4,
          4,
          30,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(16),
          task -> {
            Thread thread = new Thread(task, "front-support-security-renewal");
            thread.setDaemon(true);
            return thread;
          },
          new ThreadPoolExecutor.AbortPolicy());
  private static final ThreadPoolExecutor CLEANUP =
      new ThreadPoolExecutor(
          4,
          4,
          30,
          TimeUnit.SECONDS,
          new ArrayBlockingQueue<>(16),
          task -> {
            Thread thread = new Thread(task, "front-support-security-cleanup");
            thread.setDaemon(true);
            return thread;
          },
          new ThreadPoolExecutor.AbortPolicy());

  static {
    REQUESTS.allowCoreThreadTimeOut(true);
    // Lets idle threads of both pools exit after 30 seconds.
    CLEANUP.allowCoreThreadTimeOut(true);
  }

  private final SessionSecurityLease binding;
  private final Remote remote;
  private final Runnable revoked;
  private final LongSupplier monotonic;
  private final LongSupplier wall;
  /**
   * Sampled once here; accept measures elapsed monotonic time from this anchor and never lets the
   * wall time it uses fall below anchorWall plus that elapsed time.
   */
  private final long anchorMonotonic;
  private final long anchorWall;
  private volatile ScheduledFuture<?> timer;
  /**
   * Monotonic time at which authorization ends; monotonic values are used as milliseconds, since
   * remaining lease time and RENEW_MILLIS are added to them.
   */
  private volatile long deadline;
  /**
   * Latest expiresAt accepted so far, guarded by the object monitor.
   */
  private long lastExpiresAt;
  private volatile long nextRenewal;
  private volatile boolean initialized;
  /**
   * True while a renewal call is in flight; a close in that window leaves the release to
   * renewalFinished.
   */
  private boolean renewing;
  private volatile boolean closed;
  private final AtomicBoolean releaseQueued = new AtomicBoolean();

  public interface Remote {
    SessionSecurityLease renew(SessionSecurityLease binding) throws Exception;

    void release(SessionSecurityLease binding) throws Exception;
  }

  public SessionSecurityLeaseGuard(
      SessionSecurityLease initial,
      Remote remote,
      Runnable revoked,
      LongSupplier monotonic,
      LongSupplier wall) {
    if (initial == null
        || remote == null
        || revoked == null
        || monotonic == null
        || wall == null) {
      throw new IllegalArgumentException("Security guard arguments required");
    }
    this.binding = initial;
    this.remote = remote;
    this.revoked = revoked;
    this.monotonic = monotonic;
    this.wall = wall;
    anchorMonotonic = monotonic.getAsLong();
    anchorWall = wall.getAsLong();
    // Throws IllegalArgumentException if the initial lease is already expired or ends too far
    // ahead of the wall clock.
    initial.remainingAt(anchorWall);
  }

  public static SessionSecurityLeaseGuard start(
      SessionSecurityLease initial,
      Remote remote,
      Runnable revoked,
      LongSupplier monotonic)
      throws Exception {
    SessionSecurityLeaseGuard guard =
        new SessionSecurityLeaseGuard(
            initial, remote, revoked, monotonic, System::currentTimeMillis);
    synchronized (guard) {
      // Marked renewing before the first call so that a close during it defers the release to
      // renewalFinished in the finally block.
      guard.renewing = true;
    }
    try {
      // The initial lease only fixes the binding; the deadline comes from this first renewal.
      guard.accept(remote.renew(initial));
    } catch (Exception failed) {
      guard.close();
      throw failed;
    } finally {
      guard.renewalFinished();
    }
    guard.timer =
        TIMER.scheduleAtFixedRate(guard::tick, 1, 1, TimeUnit.SECONDS);
    // A close that ran before the timer field was set found nothing to cancel, so the timer is
    // cancelled here.
    if (guard.closed) {
      guard.cancelTimer();
    }
    return guard;
  }

  public synchronized void accept(SessionSecurityLease renewed) throws Denied {
    if (closed || renewed == null || !binding.sameBinding(renewed)) {
      throw new Denied();
    }
    long now = monotonic.getAsLong();
    // Once initialized, a renewal arriving after the deadline has passed is refused rather than
    // reviving the session.
    if (initialized && !authorizedAt(now)) {
      throw new Denied();
    }
    try {
      long elapsed = Math.subtractExact(now, anchorMonotonic);
      if (elapsed < 0) {
        throw new IllegalArgumentException("Elapsed clock moved backwards");
      }
      // With anchorWall 1000000, 60000 ms elapsed and the wall clock set back to 900000,
      // effectiveWall is 1060000, so remaining time is measured from there.
      long effectiveWall = Math.max(wall.getAsLong(), Math.addExact(anchorWall, elapsed));
      long remaining = renewed.remainingAt(effectiveWall);
      long proposedDeadline = Math.addExact(now, remaining);
      // A renewal whose expiry is not later than one already accepted can shorten the deadline but
      // never extend it.
      if (initialized && renewed.expiresAt() <= lastExpiresAt) {
        proposedDeadline = Math.min(deadline, proposedDeadline);
      }
      deadline = proposedDeadline;
      lastExpiresAt = Math.max(lastExpiresAt, renewed.expiresAt());
      nextRenewal = Math.addExact(now, RENEW_MILLIS);
      initialized = true;
    } catch (RuntimeException invalid) {
      // Overflow, backwards monotonic time or an out-of-range lifetime all end as Denied.
      throw new Denied();
    }
  }

  private boolean authorizedAt(long now) {
    // A monotonic value below the anchor counts as unauthorized.
    return !closed && initialized && now >= anchorMonotonic && now < deadline;
  }

  public boolean isAuthorized() {
    return authorizedAt(monotonic.getAsLong());
  }

  public void tick() {
    boolean expired;
    synchronized (this) {
      if (closed) {
        return;
      }
      expired = !authorizedAt(monotonic.getAsLong());
      // No renewal before nextRenewal, and none while another is in flight.
      if (!expired && (monotonic.getAsLong() < nextRenewal || renewing)) {
        return;
      }
      if (!expired) {
        renewing = true;
      }
    }
    if (expired) {
      revoke();
      return;
    }
    try {
      REQUESTS.execute(
          () -> {
            try {
              // A close after scheduling skips the remote call; renewalFinished then queues the
              // release.
              if (!closed) {
                accept(remote.renew(binding));
              }
            } catch (Denied denied) {
              // Denied thrown by accept or by the remote itself ends the session.
              revoke();
            } catch (Exception transientOutage) {
              synchronized (this) {
                // Other failures retry after 30 seconds; the deadline keeps running, so tick
                // revokes if it passes first.
                nextRenewal = monotonic.getAsLong() + RENEW_MILLIS;
              }
            } finally {
              renewalFinished();
            }
          });
    } catch (RejectedExecutionException saturated) {
      synchronized (this) {
        nextRenewal = monotonic.getAsLong() + RENEW_MILLIS;
      }
      renewalFinished();
    }
  }

  private void renewalFinished() {
    boolean release;
    synchronized (this) {
      renewing = false;
      release = closed;
    }
    if (release) {
      // A close during the renewal skipped the release; it is queued here instead.
      queueRelease();
    }
  }

  private void revoke() {
    // close and revoke share markClosed, so once close has run, revoke returns here and the
    // revoked callback never runs.
    if (!markClosed()) {
      return;
    }
    cancelTimer();
    releaseIfQuiescent();
    try {
      CLEANUP.execute(revoked);
    } catch (RejectedExecutionException ignored) {
      // The revocation callback is never run on the calling thread.
    }
  }

  @Override
  public void close() {
    if (!markClosed()) {
      return;
    }
    cancelTimer();
    releaseIfQuiescent();
  }

  private synchronized boolean markClosed() {
    if (closed) {
      return false;
    }
    closed = true;
    return true;
  }

  private void cancelTimer() {
    ScheduledFuture<?> current = timer;
    if (current != null) {
      // false, so a tick already running is not interrupted.
      current.cancel(false);
    }
  }

  private void releaseIfQuiescent() {
    synchronized (this) {
      if (renewing) {
        return;
      }
    }
    queueRelease();
  }

  private void queueRelease() {
    // At most one release attempt per guard, even when close, revoke and renewalFinished all reach
    // here; a rejected attempt is not retried.
    if (!releaseQueued.compareAndSet(false, true)) {
      return;
    }
    try {
      REQUESTS.execute(
          () -> {
            try {
              remote.release(binding);
            } catch (Exception ignored) {
              // Release is best effort; the lease still expires on its own.
            }
          });
    } catch (RejectedExecutionException ignored) {
      // Lease expiry remains the bound if the release cannot be queued.
    }
  }

  /**
   * A checked IOException, so callers of accept must handle it; the renewal task treats it as the
   * reason to revoke.
   */
  public static final class Denied extends IOException {
    public Denied() {
      super("Session security authorization is no longer available");
    }
  }
}
