/*
 * Runs a fixed number of cleanup steps in turn, recording each step's failure without stopping the
 * rest, then finish rethrows one primary failure with the other distinct failures attached as
 * suppressed. The primary starts as the first failure; a later Error replaces a non-Error, and a
 * fatal Error (any Error but LinkageError) replaces a non-fatal one. attempt may run at most
 * actionCount times, before the single finish call.
 */
package com.dratara.app;

final class NativeMeetingCleanup63 {
  @FunctionalInterface
  interface Action { void run() throws Throwable; }
  private final Throwable[] failures;
  private final Throwable[] bookkeepingFailures;
  private int attempted;
  private boolean finished;
  /**
   * Kept apart from failure, so firstFailure() still returns the earliest throwable after a later
   * Error has become the primary.
   */
  private Throwable firstFailure;
  private Throwable failure;

  NativeMeetingCleanup63(int actionCount) {
    // The cap bounds both arrays; with zero, attempt always throws and finish returns normally.
    if(actionCount < 0 || actionCount > 1024) throw new IllegalArgumentException("actionCount");
    failures = new Throwable[actionCount];
    bookkeepingFailures = new Throwable[actionCount];
  }

  void attempt(Action action) {
    if(finished) throw new IllegalStateException("Meeting cleanup is already finished");
    if(action == null) throw new NullPointerException("action");
    if(attempted == failures.length) throw new IllegalStateException("Unexpected cleanup action");
    // The index is taken before the step runs, so a failing step still uses its slot.
    int index = attempted++;
    try { action.run(); } catch(Throwable cleanupFailure) {
      failures[index] = cleanupFailure;
      retainPrimary(cleanupFailure);
    }
  }

  /** Throws the primary failure, with the other distinct failures attached as suppressed. */
  void finish() throws Throwable {
    if(finished) throw new IllegalStateException("Meeting cleanup is already finished");
    // Set before the loop, so a second finish call is rejected even when this one throws.
    finished = true;
    for(int index = 0; index < attempted; index++) {
      Throwable cleanupFailure = failures[index];
      // Skips empty slots, the primary itself, and any throwable already seen at an earlier index,
      // so one exception thrown by two steps is attached once.
      if(cleanupFailure == null || cleanupFailure == failure || appearedBefore(cleanupFailure, index)) continue;
      // If addSuppressed itself throws, that throwable is offered as primary and may replace
      // failure for the remaining iterations.
      try { failure.addSuppressed(cleanupFailure); }
      catch(Throwable bookkeepingFailure) {
        bookkeepingFailures[index] = bookkeepingFailure;
        retainPrimary(bookkeepingFailure);
      }
    }
    if(failure != null) throw failure;
  }

  Throwable firstFailure() { return firstFailure; }

  private static boolean fatal(Throwable value) { return value instanceof Error && !(value instanceof LinkageError); }
  private void retainPrimary(Throwable candidate) {
    if(firstFailure == null) firstFailure = candidate;
    if(failure == null || (fatal(candidate) && !fatal(failure))
        || (candidate instanceof Error && !(failure instanceof Error))) failure = candidate;
  }

  private boolean appearedBefore(Throwable candidate, int end) {
    for(int index = 0; index < end; index++) if(failures[index] == candidate) return true;
    return false;
  }
}
