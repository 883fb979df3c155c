/*
 * Serializes caller-supplied work onto one pool thread and then retires that thread through a
 * single cleanup pass. submit wraps each Work in a Job whose future the caller holds. retire sets
 * the shared retiring flag under the object monitor, rejects every queued Job, queues a Cleanup
 * behind the task already running and shuts the pool down. afterExecute passes every finished task
 * to originalCleanupReturned, which acts only on that Cleanup and completes the JavaWorkBoundary.
 * Every thread the pool creates is recorded, so originalThreadsReturnedNormally and the timed join
 * can check that each one has ended and its body returned without throwing.
 */
package com.dratara.p2p;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs all work for one RTC route on a single worker thread.
 */
public final class RtcSdkWorker {
  private final ThreadPoolExecutor executor;
  /**
   * Completed by the Cleanup task after its steps, or exceptionally by retire if the Cleanup
   * cannot be queued; it can complete before acceptedWorkReturned, which waits for afterExecute.
   */
  private final CompletableFuture<Void> retired = new CompletableFuture<>();
  /**
   * Completed only from afterExecute for the Cleanup task, so it also sees a throwable that
   * escaped Cleanup.run.
   */
  private final JavaWorkBoundary acceptedWorkReturned = new JavaWorkBoundary();
  /**
   * Guards both thread lists; the factory adds to them from whichever thread starts a worker, and
   * readers scan or copy them under it.
   */
  private final Object originalThreadCustody = new Object();
  /**
   * Every thread the factory made, including any replacement the pool starts after a worker ends
   * by throwing, so a list can hold more than one entry.
   */
  private final List<Thread> originalThreads = new ArrayList<>();
  private final List<OriginalExecutorThread> originalExecutorThreads = new ArrayList<>();
  /**
   * First failure of a timed join; once set, every later join returns false.
   */
  private Throwable originalProcessJoinFailure;
  /**
   * Set once by retire and read under the object monitor by submit, Job.run and the join.
   */
  private boolean retiring;
  /**
   * The exact Cleanup instance queued by retire; afterExecute matches tasks against it by
   * identity.
   */
  private Cleanup originalCleanup;

  public RtcSdkWorker(String name) {
    // One thread with a 64-slot queue and AbortPolicy: with one task running and 64 queued, the
    // next execute throws RejectedExecutionException, which submit turns into a failed future.
    executor =
        new ThreadPoolExecutor(
            1,
            1,
            0,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(64),
            task -> {
              // Each thread runs the pool's worker loop through OriginalExecutorThread, which
              // records whether that loop returned without throwing.
              OriginalExecutorThread original = new OriginalExecutorThread(name, task);
              synchronized (originalThreadCustody) {
                originalThreads.add(original.thread);
                originalExecutorThreads.add(original);
              }
              return original.thread;
            },
            new ThreadPoolExecutor.AbortPolicy()) {
          @Override
          protected void afterExecute(Runnable task, Throwable error) {
            super.afterExecute(task, error);
            // Runs on the worker thread after every task, including tasks that threw.
            originalCleanupReturned(task, error);
          }
        };
  }

  /** Submits to the retained SDK worker or rejects after retirement. */
  public synchronized <T> CompletableFuture<T> submit(Work<T> work) {
    CompletableFuture<T> result = new CompletableFuture<>();
    // Checked under the same monitor retire uses, so no Job enters the queue after retire has
    // drained it.
    if (retiring) {
      result.completeExceptionally(new RejectedExecutionException("RTC route is retired"));
      return result;
    }
    try {
      executor.execute(new Job<>(work, result));
    } catch (RejectedExecutionException full) {
      result.completeExceptionally(full);
    }
    return result;
  }

  /**
   * Rejects queued work and queues the cleanup steps exactly once after the task already running.
   * Step failures are retained as the first failure plus suppressed ones.
   */
  public synchronized void retire(Runnable... cleanup) {
    // One to five non-null steps are required; validation runs even on a repeat call, so a second
    // retire with bad arguments still throws.
    if (cleanup == null || cleanup.length < 1 || cleanup.length > 5) {
      throw new IllegalArgumentException("Invalid RTC cleanup closure");
    }
    // The steps are checked and run from this copy, so later changes to the caller's array affect
    // neither.
    Runnable[] originalSteps = cleanup.clone();
    for (Runnable step : originalSteps) {
      Objects.requireNonNull(step);
    }
    // A second valid retire does nothing; only the first call's steps are ever run.
    if (retiring) {
      return;
    }
    retiring = true;
    originalCleanup = new Cleanup(originalSteps);
    Runnable queued;
    // Draining under the monitor puts the Cleanup directly behind the running task; a Job the
    // worker already dequeued is rejected by its own retiring check.
    while ((queued = executor.getQueue().poll()) != null) {
      if (queued instanceof Job<?> job) {
        job.reject();
      }
    }
    try {
      executor.execute(originalCleanup);
    } catch (RejectedExecutionException failure) {
      retired.completeExceptionally(failure);
      acceptedWorkReturned.firstFailure = failure;
      acceptedWorkReturned.result.completeExceptionally(failure);
    }
    // shutdown still runs the queued Cleanup, then lets the worker exit, which isTerminated and
    // the join depend on.
    executor.shutdown();
  }

  public CompletableFuture<Void> retirement() {
    return retired;
  }

  /** Completion of the cleanup task on the worker thread. */
  public JavaWorkBoundary acceptedWorkReturned() {
    return acceptedWorkReturned;
  }

  /**
   * True once the cleanup completed normally, the executor terminated and no original thread is
   * alive.
   */
  public boolean originalThreadsReturnedNormally() {
    // The thread scan only counts once the Cleanup completed normally and the pool terminated.
    if (!acceptedWorkReturned.completedNormally() || !executor.isTerminated()) {
      return false;
    }
    synchronized (originalThreadCustody) {
      for (Thread original : originalThreads) {
        if (original.isAlive()) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Waits up to the given time for the executor to terminate and every original thread to return
   * normally. A failure is recorded once and makes later calls return false; interruption is
   * recorded and rethrown.
   */
  public boolean joinOriginalJavaThreadsForProcessBoundary(long milliseconds)
      throws InterruptedException {
    // Accepts 1 to 30000 milliseconds; before retire, or after a recorded failure, it returns
    // false without waiting.
    if (milliseconds < 1 || milliseconds > 30_000L) {
      throw new IllegalArgumentException("Invalid original worker join");
    }
    synchronized (this) {
      if (!retiring || originalProcessJoinFailure != null) {
        return false;
      }
    }
    // A pool thread waiting for its own pool to terminate would never finish, so it is refused
    // before any waiting.
    synchronized (originalThreadCustody) {
      for (OriginalExecutorThread original : originalExecutorThreads) {
        if (original.thread == Thread.currentThread()) {
          throw new IllegalStateException("Original SDK worker cannot await or join itself");
        }
      }
    }
    // One deadline is shared: awaitTermination may use the full budget, and the thread joins get
    // only what is left; with 1000 ms and termination after 700 ms, all joins together share about
    // 300 ms.
    long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(milliseconds);
    try {
      if (!executor.awaitTermination(milliseconds, TimeUnit.MILLISECONDS)) {
        recordOriginalProcessJoinFailure(
            new IllegalStateException("Original SDK Java executor did not terminate"));
        return false;
      }
      List<OriginalExecutorThread> originals;
      synchronized (originalThreadCustody) {
        // The copy lets the joins run without holding the custody lock.
        originals = List.copyOf(originalExecutorThreads);
      }
      for (OriginalExecutorThread original : originals) {
        if (original.thread == Thread.currentThread()) {
          throw new IllegalStateException("Original SDK worker cannot join itself");
        }
        long remaining = deadline - System.nanoTime();
        if (remaining <= 0) {
          recordOriginalProcessJoinFailure(
              new IllegalStateException("Original SDK Java join deadline failed"));
          return false;
        }
        // bodyReturnedNormally stays false for a thread whose worker loop ended by throwing, such
        // as after a rethrown fatal error.
        TimeUnit.NANOSECONDS.timedJoin(original.thread, remaining);
        if (original.thread.isAlive() || !original.bodyReturnedNormally) {
          recordOriginalProcessJoinFailure(
              new IllegalStateException("Original SDK Java Thread did not return normally"));
          return false;
        }
      }
      synchronized (this) {
        // Rechecked under the monitor because another join may have recorded a failure meanwhile.
        return originalProcessJoinFailure == null && acceptedWorkReturned.completedNormally();
      }
    } catch (InterruptedException originalFailure) {
      // Recorded so later joins return false, then rethrown to the caller.
      recordOriginalProcessJoinFailure(originalFailure);
      throw originalFailure;
    }
  }

  private synchronized void recordOriginalProcessJoinFailure(Throwable original) {
    // Keeps only the first failure; later ones are dropped.
    if (originalProcessJoinFailure == null) {
      originalProcessJoinFailure = original;
    }
  }

  /** Completes the work boundary only for the exact cleanup task queued by retire. */
  private void originalCleanupReturned(Runnable originalTask, Throwable escaped) {
    final Cleanup exact;
    synchronized (this) {
      // Jobs and every other task return here; only the Cleanup passes this identity test.
      if (originalTask != originalCleanup) {
        return;
      }
      exact = originalCleanup;
    }
    Throwable failure = exact.firstFailure;
    if (failure == null) {
      // Falls back to whatever escaped the cleanup task.
      failure = escaped;
    } else if (escaped != null && escaped != failure && !alreadySuppressed(failure, escaped)) {
      // A fatal error rethrown by Cleanup.run arrives again as escaped while already being the
      // first failure or one of its suppressed ones; these checks stop it being added twice, and
      // addSuppressed refuses self-suppression.
      failure.addSuppressed(escaped);
    }
    if (failure == null) {
      acceptedWorkReturned.result.complete(null);
    } else {
      // The volatile field is written before the future completes, so a reader that sees isDone
      // also gets the failure from firstFailure().
      acceptedWorkReturned.firstFailure = failure;
      acceptedWorkReturned.result.completeExceptionally(failure);
    }
  }

  private static boolean alreadySuppressed(Throwable first, Throwable observed) {
    for (Throwable previous : first.getSuppressed()) {
      if (previous == observed) {
        return true;
      }
    }
    return false;
  }

  @FunctionalInterface
  public interface Work<T> {
    /**
     * Job moves checked and unchecked exceptions from run into the caller's future.
     */
    T run() throws Exception;
  }

  private static final class OriginalExecutorThread implements Runnable {
    final Thread thread;
    final Runnable original;
    /**
     * Written by this thread after the worker loop returns; stays false if the loop threw.
     */
    volatile boolean bodyReturnedNormally;

    OriginalExecutorThread(String name, Runnable original) {
      this.original = original;
      thread = new Thread(this, name);
      thread.setDaemon(true);
    }

    @Override
    public void run() {
      original.run();
      bodyReturnedNormally = true;
    }
  }

  private final class Job<T> implements Runnable {
    private final Work<T> work;
    private final CompletableFuture<T> result;

    Job(Work<T> work, CompletableFuture<T> result) {
      this.work = work;
      this.result = result;
    }

    void reject() {
      result.completeExceptionally(new RejectedExecutionException("RTC route is retired"));
    }

    @Override
    public void run() {
      // A Job the worker took from the queue before retire ran is rejected here instead of run.
      synchronized (RtcSdkWorker.this) {
        if (retiring) {
          reject();
          return;
        }
      }
      try {
        result.complete(work.run());
      } catch (Exception failure) {
        result.completeExceptionally(failure);
      } catch (Error failure) {
        result.completeExceptionally(failure);
        // Other Errors end only in the future; these two are rethrown, which ends this worker
        // thread and leaves bodyReturnedNormally false.
        if (failure instanceof VirtualMachineError || failure instanceof ThreadDeath) {
          throw failure;
        }
      }
    }
  }

  private final class Cleanup implements Runnable {
    private final Runnable[] originalSteps;
    private Throwable firstFailure;

    Cleanup(Runnable[] originalSteps) {
      this.originalSteps = originalSteps;
    }

    @Override
    public void run() {
      // Steps run in the given order on the worker thread; firstFailure is a plain field read
      // afterwards by afterExecute on this same thread.
      for (Runnable step : originalSteps) {
        try {
          step.run();
        } catch (RuntimeException | Error error) {
          if (firstFailure == null) {
            firstFailure = error;
          } else if (firstFailure != error) {
            firstFailure.addSuppressed(error);
          }
          if (error instanceof VirtualMachineError || error instanceof ThreadDeath) {
            // Fatal errors stop the remaining steps after completing the retirement.
            retired.completeExceptionally(firstFailure);
            // The rethrow reaches afterExecute as escaped and ends the worker thread; the
            // remaining steps are skipped.
            throw error;
          }
        }
      }
      // A non-fatal failure in one step never stops the later ones.
      if (firstFailure == null) {
        retired.complete(null);
      } else {
        retired.completeExceptionally(firstFailure);
      }
    }
  }

  /** Completion of the cleanup task on the worker thread, with its first failure. */
  public static final class JavaWorkBoundary {
    /**
     * Holds the same throwable as the failed future; firstFailure() hides it until the future is
     * done.
     */
    private volatile Throwable firstFailure;
    private final CompletableFuture<Void> result = new CompletableFuture<>();

    private JavaWorkBoundary() {}

    public boolean isDone() {
      return result.isDone();
    }

    public boolean completedNormally() {
      return result.isDone() && !result.isCompletedExceptionally();
    }

    public Throwable firstFailure() {
      return result.isDone() ? firstFailure : null;
    }

    /** A dependent observation that cannot complete the underlying result. */
    public CompletableFuture<Void> observation() {
      // thenApply returns a new future, so completing it leaves result untouched; a failed result
      // reaches it wrapped in a CompletionException.
      return result.thenApply(ignored -> null);
    }
  }
}
