/*
 * Runs one mutation at a time that replaces the current host assignment incarnation with a new one
 * built from a snapshot returned by a background worker. The creating thread calls begin, which
 * withdraws the current incarnation and marks the mutation active. It then calls start, which
 * launches a daemon worker to run the Work, and observeOriginalWorkerReturn, which joins that
 * worker within a bounded wait. Finally publishAfterOriginalWorkerReturn installs the worker's
 * result only if every step succeeded. All shared flags are guarded by one lock, and a failed
 * mutation stays active, so every later begin is refused.
 */
package com.dratara.app;

import java.util.Objects;

final class AndroidHostAssignmentMutation {
  /**
   * Immutable pair of a required durable snapshot identity and an assigned flag; toString hides
   * both values.
   */
  static final class Snapshot {
    private final Object originalDurableSnapshot;
    private final boolean assigned;

    Snapshot(final Object durableSnapshotIdentity, final boolean assigned) {
      this.originalDurableSnapshot =
          Objects.requireNonNull(
              durableSnapshotIdentity,
              "Original coherent durable snapshot identity is required");
      this.assigned = assigned;
    }

    boolean assigned() {
      return assigned;
    }

    Object durableSnapshotIdentity() {
      return originalDurableSnapshot;
    }

    @Override
    public String toString() {
      return "HostAssignmentSnapshot[redacted]";
    }
  }

  /**
   * One generation of the model; its withdrawn flag is written only by begin, under the owner's
   * lock, and is never cleared.
   */
  static final class Incarnation {
    private final AndroidHostAssignmentMutation owner;
    private final Snapshot snapshot;
    private boolean withdrawn;

    private Incarnation(
        final AndroidHostAssignmentMutation owner, final Snapshot snapshot) {
      this.owner = owner;
      this.snapshot = snapshot;
    }

    Snapshot snapshot() {
      return snapshot;
    }

    /**
     * True only while this is the owner's current incarnation, it is not withdrawn and no mutation
     * is active.
     */
    boolean current() {
      return owner.isCurrent(this);
    }

    boolean withdrawn() {
      synchronized (owner.lock) {
        return withdrawn;
      }
    }

    @Override
    public String toString() {
      return "HostAssignmentIncarnation[redacted]";
    }
  }

  enum Kind {
    ASSIGN,
    ACKNOWLEDGE_REUSE,
    BIND_COMPANY,
    UNASSIGN
  }

  @FunctionalInterface
  interface Work {
    Snapshot perform(Mutation mutation) throws Exception;
  }

  /**
   * Progress flags advance in order (startAttempted, workEntered, workReturnedNormally with
   * result, workerJoined, published), and every access to them by this code happens under
   * owner.lock.
   */
  static final class Mutation {
    private final AndroidHostAssignmentMutation owner;
    private final Incarnation original;
    private final Object originalUi;
    private final Object originalAccountSession;
    private final Object originalParticipant;
    private final String originalDevice;
    private final Kind kind;
    private final Work work;
    private final Thread originalWorker;
    private boolean startAttempted;
    private boolean workEntered;
    private boolean workReturnedNormally;
    private boolean workerJoined;
    private boolean published;
    /**
     * Replacement incarnation built by the worker; it becomes current only when published.
     */
    private Incarnation result;
    /**
     * Earliest throwable from launch or from the worker; later ones are dropped by
     * keepFirstFailure, and any value here blocks publishing.
     */
    private Throwable firstFailure;
    /**
     * Earliest join timeout or interrupt; it is never cleared, so even a later successful join
     * cannot lead to publishing.
     */
    private Throwable firstObservationFailure;

    private Mutation(
        final AndroidHostAssignmentMutation owner,
        final Incarnation original,
        final Object originalUi,
        final Object originalAccountSession,
        final Object originalParticipant,
        final String originalDevice,
        final Kind kind,
        final Work work) {
      this.owner = owner;
      this.original = original;
      this.originalUi = originalUi;
      this.originalAccountSession = originalAccountSession;
      this.originalParticipant = originalParticipant;
      this.originalDevice = originalDevice;
      this.kind = kind;
      this.work = work;
      // Dedicated daemon worker that runs the mutation's work off the creating thread.
      this.originalWorker =
          new Thread(
              null,
              () -> owner.runOriginal(this),
              "front-support-assignment-model",
              0);
      originalWorker.setDaemon(true);
    }

    Incarnation original() {
      return original;
    }

    Object originalUi() {
      return originalUi;
    }

    Object originalAccountSession() {
      return originalAccountSession;
    }

    Object originalParticipant() {
      return originalParticipant;
    }

    String originalDevice() {
      return originalDevice;
    }

    Kind kind() {
      return kind;
    }

    Thread originalWorker() {
      return originalWorker;
    }

    boolean launchAttempted() {
      synchronized (owner.lock) {
        return startAttempted;
      }
    }

    /**
     * True from begin until a successful publish clears active.
     */
    boolean held() {
      synchronized (owner.lock) {
        return owner.active == this;
      }
    }

    boolean workEntered() {
      synchronized (owner.lock) {
        return workEntered;
      }
    }

    boolean workReturnedNormally() {
      synchronized (owner.lock) {
        return workReturnedNormally;
      }
    }

    Throwable firstFailure() {
      synchronized (owner.lock) {
        return firstFailure;
      }
    }

    Throwable firstObservationFailure() {
      synchronized (owner.lock) {
        return firstObservationFailure;
      }
    }

    @Override
    public String toString() {
      return "HostAssignmentMutation[redacted]";
    }
  }

  private final Object lock = new Object();
  /**
   * Captured when the factory runs; requireCreatingThread compares every begin, start, observe and
   * publish caller against it.
   */
  private final Thread creatingThread = Thread.currentThread();
  private Incarnation current;
  private Mutation active;

  private AndroidHostAssignmentMutation(final Snapshot originalSnapshot) {
    this.current = new Incarnation(this, originalSnapshot);
  }

  static AndroidHostAssignmentMutation forOriginalCreatingThread(
      final Snapshot originalSnapshot) {
    return new AndroidHostAssignmentMutation(
        Objects.requireNonNull(originalSnapshot));
  }

  Incarnation current() {
    synchronized (lock) {
      // Null from begin until a publish installs the worker's replacement.
      return current == null || current.withdrawn ? null : current;
    }
  }

  Mutation begin(
      final Incarnation original,
      final Object originalUi,
      final Object originalSession,
      final Object originalParticipant,
      final String originalDevice,
      final Kind kind,
      final Work work) {
    requireCreatingThread();
    Objects.requireNonNull(originalUi, "Original UI identity is required");
    Objects.requireNonNull(originalSession, "Original account session is required");
    Objects.requireNonNull(originalParticipant, "Original participant is required");
    Objects.requireNonNull(kind, "Original mutation kind is required");
    Objects.requireNonNull(work, "Original work is required");
    // The whole string must be exactly nine ASCII digits, so "123456789" passes while "12345678"
    // or null throws.
    if (originalDevice == null || !originalDevice.matches("[0-9]{9}")) {
      throw new IllegalArgumentException("Original device metadata is required");
    }
    // Checked before building the Mutation and its Thread so an unavailable original fails early;
    // it is rechecked below because the lock is released meanwhile.
    synchronized (lock) {
      requireAvailable(original);
    }
    final Mutation candidate =
        new Mutation(
            this,
            original,
            originalUi,
            originalSession,
            originalParticipant,
            originalDevice,
            kind,
            work);
    synchronized (lock) {
      requireAvailable(original);
      // Withdrawing the original together with setting active makes current() return null and
      // isCurrent false while the mutation runs.
      original.withdrawn = true;
      active = candidate;
      return candidate;
    }
  }

  void start(final Mutation candidate) {
    requireCreatingThread();
    synchronized (lock) {
      // startAttempted is set before Thread.start, so a launch can be tried at most once, even if
      // it fails.
      if (candidate == null
          || candidate.owner != this
          || active != candidate
          || candidate.startAttempted) {
        throw new IllegalStateException("Original mutation launch is unavailable");
      }
      candidate.startAttempted = true;
    }
    try {
      candidate.originalWorker.start();
    } catch (final RuntimeException | Error error) {
      synchronized (lock) {
        keepFirstFailure(candidate, error);
      }
      throw error;
    }
  }

  Incarnation publishAfterOriginalWorkerReturn(final Mutation candidate) {
    requireCreatingThread();
    // A null or foreign mutation yields null rather than an exception.
    if (candidate == null || candidate.owner != this) {
      return null;
    }
    synchronized (lock) {
      // Every step must have succeeded; for example, if the worker joined but the work threw,
      // firstFailure is set and null is returned, leaving the original withdrawn.
      if (active != candidate
          || candidate.published
          || !candidate.workerJoined
          || !candidate.startAttempted
          || !candidate.workEntered
          || !candidate.workReturnedNormally
          || candidate.firstFailure != null
          || candidate.firstObservationFailure != null
          || candidate.result == null
          || current != candidate.original
          || !candidate.original.withdrawn) {
        return null;
      }
      // Clearing active makes the new current incarnation usable by a later begin.
      candidate.published = true;
      current = candidate.result;
      active = null;
      return current;
    }
  }

  boolean observeOriginalWorkerReturn(
      final Mutation candidate, final long timeoutMillis) {
    requireCreatingThread();
    // The wait is between 1 and 5000 ms; a zero wait would make Thread.join wait without limit.
    if (timeoutMillis < 1 || timeoutMillis > 5000) {
      throw new IllegalArgumentException("A finite original observation budget is required");
    }
    synchronized (lock) {
      if (candidate == null
          || candidate.owner != this
          || active != candidate
          || !candidate.startAttempted
          || candidate.published) {
        return false;
      }
    }
    final Thread worker = candidate.originalWorker;
    boolean joined = false;
    Throwable failure = null;
    try {
      worker.join(timeoutMillis);
      // join can return at the timeout with the worker still running, so completion also requires
      // the TERMINATED state.
      joined = !worker.isAlive() && worker.getState() == Thread.State.TERMINATED;
      if (!joined) {
        failure = new IllegalStateException("Original worker observation timed out");
      }
    } catch (final InterruptedException interrupted) {
      failure = interrupted;
      // Restores the interrupt status that was cleared when InterruptedException was thrown.
      Thread.currentThread().interrupt();
    }
    synchronized (lock) {
      if (failure != null && candidate.firstObservationFailure == null) {
        candidate.firstObservationFailure = failure;
      }
      if (joined) {
        candidate.workerJoined = true;
      }
      // True only when a publish call now would pass the same join, success and failure checks.
      return active == candidate
          && candidate.workerJoined
          && candidate.workReturnedNormally
          && candidate.firstFailure == null
          && candidate.firstObservationFailure == null;
    }
  }

  private void runOriginal(final Mutation candidate) {
    synchronized (lock) {
      // Rejects running on any thread but this mutation's worker, a mutation that is no longer
      // active, or a second entry.
      if (Thread.currentThread() != candidate.originalWorker
          || active != candidate
          || !candidate.startAttempted
          || candidate.workEntered) {
        keepFirstFailure(
            candidate, new IllegalStateException("Original worker identity mismatch"));
        return;
      }
      candidate.workEntered = true;
    }
    try {
      // A null snapshot becomes a NullPointerException and is recorded as the first failure.
      final Snapshot snapshot =
          Objects.requireNonNull(
              candidate.work.perform(candidate),
              "A coherent model snapshot must return normally");
      final Incarnation replacement = new Incarnation(this, snapshot);
      synchronized (lock) {
        // Custody is rechecked after the work returns; the exception thrown here is caught below
        // and recorded.
        if (active != candidate
            || current != candidate.original
            || !candidate.original.withdrawn) {
          throw new IllegalStateException("Original mutation custody changed");
        }
        candidate.result = replacement;
        candidate.workReturnedNormally = true;
      }
    } catch (final Throwable throwable) {
      synchronized (lock) {
        keepFirstFailure(candidate, throwable);
      }
    }
  }

  private boolean isCurrent(final Incarnation value) {
    synchronized (lock) {
      return value != null
          && value.owner == this
          && current == value
          && !value.withdrawn
          && active == null;
    }
  }

  /**
   * The caller must hold the lock; begin calls this twice under it.
   */
  private void requireAvailable(final Incarnation value) {
    if (value == null
        || value.owner != this
        || current != value
        || value.withdrawn
        || active != null) {
      throw new IllegalStateException("Original assignment mutation is unavailable");
    }
  }

  /**
   * Static and unsynchronized, so every caller takes the lock first; only the first failure is
   * kept.
   */
  private static void keepFirstFailure(
      final Mutation candidate, final Throwable throwable) {
    if (candidate.firstFailure == null) {
      candidate.firstFailure = throwable;
    }
  }

  /**
   * Thread identity, not just any single thread, gates every mutating entry point.
   */
  private void requireCreatingThread() {
    if (Thread.currentThread() != creatingThread) {
      throw new IllegalStateException(
          "Only the exact creating Thread may mutate or publish");
    }
  }

  @Override
  public String toString() {
    return "HostAssignmentMutationOwner[redacted]";
  }
}
