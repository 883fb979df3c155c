/*
 * Allows one capture flight at a time: begin returns a nonzero ticket, or 0 while a flight is
 * active. Cleanup stored for the active ticket runs when complete or invalidate ends the flight;
 * onCompletion runs it at once if its ticket is already stale.
 */
package com.dratara.app;

/** Ensures one stop path owns a successful asynchronous capture's cleanup. */
final class CaptureFlightGuard {
    private long sequence, active; private Runnable cleanup;
    synchronized long begin() {
        if (active != 0L) return 0L;
        // Zero means no flight, so a sequence that wraps to 0 skips to 1.
        active = ++sequence; if (active == 0L) active = ++sequence; return active;
    }
    synchronized boolean current(long ticket) { return ticket != 0L && active == ticket; }
    void onCompletion(long ticket, Runnable action) {
        boolean run = false; synchronized (this) { if (!current(ticket)) run = true; else cleanup = action; }
        if (run) runCleanup(action);
    }
    boolean complete(long ticket) {
        Runnable action; synchronized (this) {
            if (!current(ticket)) return false; active = 0L; action = cleanup; cleanup = null;
        }
        runCleanup(action); return true;
    }
    void invalidate() { Runnable action; synchronized (this) { active = 0L; action = cleanup; cleanup = null; } runCleanup(action); }
    /**
     * Cleanup runs outside the lock, and its RuntimeExceptions are swallowed.
     */
    private static void runCleanup(Runnable action) { if (action != null) try { action.run(); } catch (RuntimeException ignored) { } }
}
