/*
 * Queues CONTROL messages and writes them in submission order to a Sink from one worker thread,
 * under fixed limits on message size, message count and retained bytes. submit copies each message
 * into the queue under a shared lock and starts the worker on first use; the worker takes one
 * message at a time, sends it outside the lock and completes its future. Any over-limit message,
 * admission failure or send failure closes the whole sender: retirement fails every pending
 * future, interrupts the worker and calls the failure callback, while close() does the same
 * without the callback. An OriginalWorkerReturn63 receipt tracks that worker's lifecycle so a
 * caller can later confirm it ended cleanly.
 */
package com.dratara.app;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

/**
 * Bounded, ordered CONTROL egress. Blocking transport writes happen on a single worker thread,
 * never with the lock held.
 */
final class AndroidControlSender implements AutoCloseable {
  /**
   * The limits are 65,536 bytes per message, 512 messages queued or in flight, and 1,048,576 bytes
   * held across them.
   */
  static final int MAX_MESSAGE_BYTES = 64 * 1024;
  static final int MAX_OUTSTANDING = 512;
  static final int MAX_RETAINED_BYTES = 1024 * 1024;

  interface Sink {
    void send(byte[] message) throws java.io.IOException;
  }

  private record Pending(byte[] bytes, CompletableFuture<Void> result) {}

  private record Retirement(
      java.util.List<Pending> pending,
      Thread worker,
      Throwable reason) {}

  /**
   * Opaque receipt recording the lifecycle of the original CONTROL worker thread and the first
   * fault it retained.
   */
  static final class OriginalWorkerReturn63 {
    private final AndroidControlSender owner;
    /**
     * These flags are set in lifecycle order under owner.lock: construction and start by submit,
     * body entry and return by the worker, and observed by observeOriginalWorkerReturned63.
     */
    private boolean constructionReturned;
    private boolean startEntered;
    private boolean startReturned;
    private boolean ambiguousStart;
    private Thread thread;
    private boolean bodyEntered;
    private boolean bodyReturned;
    private boolean bodyNormal;
    private boolean observed;
    private Throwable firstRawFault;

    private OriginalWorkerReturn63(AndroidControlSender owner) {
      this.owner = owner;
    }

    /**
     * True only when the sender is closed, this receipt is still its current one, the worker was
     * built, started and ran its body to a normal return, its thread has terminated, and no
     * message or counted byte remains.
     */
    private boolean negativeStateLocked63() {
      return owner.closed
          && owner.originalWorkerReturn63 == this
          && constructionReturned
          && startEntered
          && startReturned
          && !ambiguousStart
          && bodyEntered
          && bodyReturned
          && bodyNormal
          && thread != null
          && thread.getState() == Thread.State.TERMINATED
          && owner.worker == null
          && owner.current == null
          && owner.queue.isEmpty()
          && owner.outstanding == 0
          && owner.retainedBytes == 0;
    }

    /**
     * Answers true only after a successful observation and only while that clean end state still
     * holds.
     */
    boolean matchesOriginal63(AndroidControlSender candidate) {
      synchronized (owner.lock) {
        return candidate == owner && observed && negativeStateLocked63();
      }
    }

    boolean hasRetainedOriginalFault63(AndroidControlSender candidate) {
      synchronized (owner.lock) {
        if (candidate != owner || !observed || !negativeStateLocked63()) {
          throw new IllegalStateException("Original CONTROL return receipt unavailable");
        }
        // A normal body return can still carry a fault, for example a Sink IOException, which
        // runWorker handles by retiring and returning rather than throwing.
        return firstRawFault != null;
      }
    }

    @Override
    public String toString() { return "OriginalControlWorkerReturn[Java-body-only,redacted]"; }
  }

  private final Object lock = new Object();
  private final java.util.ArrayDeque<Pending> queue = new java.util.ArrayDeque<>();
  private final Sink sink;
  private final Consumer<Throwable> failed;
  private final ThreadFactory threads;
  /**
   * current is the message being written; it stays counted in outstanding and retainedBytes until
   * the worker clears it, even after retirement.
   */
  private Pending current;
  private Thread worker;
  private OriginalWorkerReturn63 originalWorkerReturn63;
  /**
   * outstanding counts queued entries plus current, and retainedBytes sums their copied lengths.
   */
  private int outstanding;
  private int retainedBytes;
  private boolean closed;

  AndroidControlSender(Sink sink, Consumer<Throwable> failed) {
    this(sink, failed, task -> {
      Thread thread = new Thread(task, "front-support-direct-control-writer");
      // Daemon, so a blocked writer does not keep the JVM from exiting.
      thread.setDaemon(true);
      return thread;
    });
  }

  AndroidControlSender(Sink sink, Consumer<Throwable> failed, ThreadFactory threads) {
    this.sink = java.util.Objects.requireNonNull(sink, "CONTROL sink required");
    this.failed = java.util.Objects.requireNonNull(failed, "CONTROL failure callback required");
    this.threads = java.util.Objects.requireNonNull(threads, "CONTROL worker factory required");
  }

  CompletableFuture<Void> submit(byte[] message) {
    java.util.Objects.requireNonNull(message, "CONTROL message required");
    CompletableFuture<Void> result = new CompletableFuture<>();
    Retirement retirement = null;
    Throwable failure = null;
    synchronized (lock) {
      // A closed sender only fails this future; it does not retire again or call the failure
      // callback.
      if (closed) {
        failure = unavailable();
      } else if (message.length > MAX_MESSAGE_BYTES) {
        failure = new IllegalArgumentException("Direct message exceeds its channel limit");
        retainOriginalFaultLocked63(failure);
        retirement = retireLocked(failure);
      } else if (outstanding == MAX_OUTSTANDING
          || message.length > MAX_RETAINED_BYTES - retainedBytes) {
        failure = new java.io.IOException("The CONTROL queue exceeded its retained-work limit");
        retainOriginalFaultLocked63(failure);
        retirement = retireLocked(failure);
      } else {
        try {
          // The clone means later changes to the caller's array do not alter what is sent.
          Pending pending = new Pending(message.clone(), result);
          // Admit the payload before constructing a worker so a worker failure retires it too.
          queue.addLast(pending);
          outstanding++;
          retainedBytes += pending.bytes.length;
          // Wakes the worker if it is waiting on the lock; it can run only once this method
          // releases the lock.
          lock.notifyAll();
          if (worker == null) {
            // A sender gets one receipt and so at most one worker; a second start attempt is
            // treated as an admission failure.
            if (originalWorkerReturn63 != null) {
              throw new IllegalStateException("Original CONTROL worker remains retained");
            }
            OriginalWorkerReturn63 candidate = new OriginalWorkerReturn63(this);
            originalWorkerReturn63 = candidate;
            @SuppressWarnings("this-escape") // Exactly this receipt can start this worker body.
            Thread constructed = java.util.Objects.requireNonNull(
                threads.newThread(() -> runOriginalWorker63(candidate)),
                "CONTROL worker required");
            // Publish the returned worker identity before the thread can execute or re-enter submit().
            worker = constructed;
            candidate.thread = constructed;
            candidate.constructionReturned = true;
            // startEntered is set before start() so that a throw from start() is recognised below
            // as ambiguous.
            candidate.startEntered = true;
            constructed.start();
            // A later Java failure now means start normal return plus a post-return fault,
            // not ambiguity about whether the worker factory/start was entered.
            candidate.startReturned = true;
          }
        } catch (RuntimeException | Error admissionFailure) {
          retainOriginalFaultLocked63(admissionFailure);
          // A failure between entering and returning from start() leaves the worker state unknown.
          if (originalWorkerReturn63 != null && originalWorkerReturn63.startEntered
              && !originalWorkerReturn63.startReturned) {
            originalWorkerReturn63.ambiguousStart = true;
          }
          failure = admissionFailure;
          retirement = retireLocked(failure);
        }
      }
    }
    if (failure != null) {
      result.completeExceptionally(failure);
    }
    // Retirement callbacks run outside the lock.
    finishRetirement(retirement, true);
    // An Error is rethrown only after the future is failed and the retirement callbacks have run.
    if (failure instanceof Error fatal) { throw fatal; }
    return result;
  }

  /**
   * Because submit holds the lock from thread construction through start(), this body cannot pass
   * the check until candidate.thread is published. A foreign thread, a replaced receipt or a
   * second entry marks the start ambiguous.
   */
  private void runOriginalWorker63(OriginalWorkerReturn63 candidate) {
    boolean normal = false;
    synchronized (lock) {
      if (candidate != originalWorkerReturn63 || candidate.thread != Thread.currentThread()
          || candidate.bodyEntered) {
        candidate.ambiguousStart = true;
        throw new IllegalStateException("Original CONTROL worker identity unavailable");
      }
      candidate.bodyEntered = true;
    }
    try {
      runWorker();
      normal = true;
    } catch (RuntimeException | Error fault) {
      synchronized (lock) {
        retainOriginalFaultLocked63(fault);
      }
      throw fault;
    } finally {
      synchronized (lock) {
        candidate.bodyReturned = true;
        candidate.bodyNormal = normal;
      }
    }
  }

  /**
   * Called with the lock held; while a receipt exists, only the first fault is kept and later ones
   * are ignored.
   */
  private void retainOriginalFaultLocked63(Throwable fault) {
    OriginalWorkerReturn63 candidate = originalWorkerReturn63;
    if (candidate != null && candidate.firstRawFault == null) {
      candidate.firstRawFault = fault;
    }
  }

  /**
   * Waits until the original worker thread has terminated and confirms that its body returned
   * normally and that the closed sender holds no remaining work.
   */
  OriginalWorkerReturn63 observeOriginalWorkerReturned63(long originalDeadlineNanos)
      throws java.io.IOException, InterruptedException {
    // The deadline is an absolute System.nanoTime value and must lie within the next 60 seconds.
    long remaining = originalDeadlineNanos - System.nanoTime();
    if (remaining <= 0L
        || remaining > java.util.concurrent.TimeUnit.SECONDS.toNanos(60L)) {
      throw new java.io.IOException("Original CONTROL observation budget unavailable");
    }
    OriginalWorkerReturn63 candidate;
    Thread exactThread;
    synchronized (lock) {
      candidate = originalWorkerReturn63;
      // Observation requires a closed sender and a clean start. A call from the worker thread
      // itself is refused, since joining would wait on its own end.
      if (!closed || candidate == null || !candidate.constructionReturned
          || !candidate.startEntered
          || !candidate.startReturned || candidate.ambiguousStart || candidate.thread == null
          || candidate.thread == Thread.currentThread()) {
        throw new java.io.IOException("Original CONTROL worker remains unobserved");
      }
      exactThread = candidate.thread;
    }
    while (exactThread.getState() != Thread.State.TERMINATED) {
      long wait = originalDeadlineNanos - System.nanoTime();
      if (wait <= 0L) { throw new java.io.IOException("Original CONTROL worker return deadline"); }
      // The remaining nanoseconds are split for join; for example, 2,500,000 ns becomes join(2,
      // 500000). The loop repeats because join can return before the thread ends.
      exactThread.join(wait / 1_000_000L, (int) (wait % 1_000_000L));
    }
    synchronized (lock) {
      // After termination the deadline and the end state are rechecked under the lock, so a late
      // or unclean end still fails.
      if (originalDeadlineNanos - System.nanoTime() <= 0L || candidate != originalWorkerReturn63
          || !candidate.negativeStateLocked63()) {
        throw new java.io.IOException("Original CONTROL worker did not return normally");
      }
      candidate.observed = true;
      return candidate;
    }
  }

  private void runWorker() {
    try {
      for (;;) {
        Pending pending;
        synchronized (lock) {
          while (!closed && queue.isEmpty()) {
            try {
              lock.wait();
            } catch (InterruptedException interrupted) {
              Thread.currentThread().interrupt();
              // An interrupt while idle becomes an IOException, which retires the sender; the
              // outer handler then returns without rethrowing.
              throw new java.io.IOException("The CONTROL worker was interrupted", interrupted);
            }
          }
          // Queued messages were already failed by retireLocked, so the worker just exits.
          if (closed) {
            return;
          }
          pending = queue.pollFirst();
          current = pending;
        }
        Throwable transportFailure = null;
        boolean writeSucceeded = false;
        try {
          // The send runs without the lock, so submit and close never wait on transport I/O.
          sink.send(pending.bytes);
          synchronized (lock) {
            // If the sender closed during the send, retirement has already failed this future, so
            // it is not completed here.
            writeSucceeded = !closed;
          }
        } catch (java.io.IOException | RuntimeException | Error cause) {
          transportFailure = cause;
        }
        if (writeSucceeded) {
          pending.result.complete(null);
        }
        if (transportFailure != null) {
          // Retire while the failed message is still current so its result is completed too.
          try {
            Retirement retirement;
            synchronized (lock) {
              retainOriginalFaultLocked63(transportFailure);
              retirement = retireLocked(transportFailure);
            }
            // This retirement interrupts the recorded worker, which is this same thread.
            finishRetirement(retirement, true);
          } finally {
            synchronized (lock) {
              // retireLocked left the failed current message counted, so it is uncounted here; the
              // identity check skips it if it was already cleared.
              if (current == pending) {
                current = null;
                outstanding--;
                retainedBytes -= pending.bytes.length;
              }
            }
          }
          if (transportFailure instanceof Error fatal) { throw fatal; }
          if (transportFailure instanceof RuntimeException unchecked) { throw unchecked; }
          // A checked Sink failure ends the worker with a normal return after retirement.
          return;
        }
        synchronized (lock) {
          if (current == pending) {
            current = null;
            outstanding--;
            retainedBytes -= pending.bytes.length;
          }
        }
      }
    } catch (java.io.IOException | RuntimeException | Error unexpected) {
      Retirement retirement;
      synchronized (lock) {
        retainOriginalFaultLocked63(unexpected);
        retirement = retireLocked(unexpected);
      }
      finishRetirement(retirement, true);
      if (unexpected instanceof Error fatal) { throw fatal; }
      if (unexpected instanceof RuntimeException unchecked) { throw unchecked; }
    } finally {
      synchronized (lock) {
        // Clears the worker field only if it still names this thread.
        if (worker == Thread.currentThread()) {
          worker = null;
        }
      }
    }
  }

  /**
   * Runs once, because later calls return null, so each future is failed and the callback fires at
   * most once. Queued entries are uncounted here, but current stays counted for the worker to
   * clear.
   */
  private Retirement retireLocked(Throwable reason) {
    if (closed) {
      return null;
    }
    closed = true;
    lock.notifyAll();
    java.util.List<Pending> retired = new java.util.ArrayList<>(outstanding);
    if (current != null) {
      retired.add(current);
    }
    for (Pending pending; (pending = queue.pollFirst()) != null;) {
      retired.add(pending);
      outstanding--;
      retainedBytes -= pending.bytes.length;
    }
    return new Retirement(retired, worker, reason);
  }

  /**
   * Runs outside the lock. Interrupting the recorded worker signals it to stop, and it also sees
   * closed the next time it takes the lock.
   */
  private void finishRetirement(Retirement retirement, boolean notifyOwner) {
    if (retirement == null) {
      return;
    }
    for (Pending pending : retirement.pending) {
      pending.result.completeExceptionally(retirement.reason);
    }
    if (retirement.worker != null) {
      retirement.worker.interrupt();
    }
    if (!notifyOwner) {
      return;
    }
    try {
      failed.accept(retirement.reason);
    } catch (RuntimeException | Error callbackFailure) {
      // Skips addSuppressed when the callback rethrows the reason itself, since a throwable cannot
      // suppress itself. An Error reason takes precedence over the callback's failure.
      if (callbackFailure != retirement.reason) {
        retirement.reason.addSuppressed(callbackFailure);
      }
      if (retirement.reason instanceof Error fatal) { throw fatal; }
      throw callbackFailure;
    }
  }

  boolean isClosed() {
    synchronized (lock) {
      return closed;
    }
  }

  int outstandingCount() {
    synchronized (lock) {
      return outstanding;
    }
  }

  int retainedBytes() {
    synchronized (lock) {
      return retainedBytes;
    }
  }

  @Override
  public void close() {
    Retirement retirement;
    synchronized (lock) {
      // An explicit close fails pending futures but does not call the failure callback; a second
      // close does nothing.
      retirement = retireLocked(unavailable());
    }
    finishRetirement(retirement, false);
  }

  private static java.io.IOException unavailable() {
    return new java.io.IOException("The CONTROL sender is closed");
  }
}
