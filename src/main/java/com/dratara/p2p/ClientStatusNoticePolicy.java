/*
 * Lets one status check run at a time, spaces automatic checks at least a minute apart, and
 * remembers the last notice shown so that repeats are suppressed. Each successful start must be
 * paired with end, or no later check can start.
 */
package com.dratara.p2p;

/** Serialises status checks and suppresses repeated display of the same notice. */
public final class ClientStatusNoticePolicy {
    private boolean inFlight;
    private String shown;
    private long lastStart = Long.MIN_VALUE;
    private long lastMaintenanceErrorStart = Long.MIN_VALUE;

    public synchronized boolean begin(boolean manual, long monotonicMillis) {
        // Manual checks skip the one-minute wait but not the in-flight test; a reading earlier
        // than lastStart is not throttled.
        if (inFlight || (!manual && lastStart != Long.MIN_VALUE
                && monotonicMillis >= lastStart && monotonicMillis - lastStart < 60_000L)) return false;
        inFlight = true; lastStart = monotonicMillis; return true;
    }

    public synchronized void end() { inFlight = false; }

    /** Rate-limits rechecks after a maintenance error separately from ordinary checks. */
    public synchronized boolean beginAfterMaintenanceError(long monotonicMillis) {
        if (inFlight || (lastMaintenanceErrorStart != Long.MIN_VALUE && monotonicMillis >= lastMaintenanceErrorStart
                && monotonicMillis - lastMaintenanceErrorStart < 60_000L)) return false;
        // Also updating lastStart keeps the next automatic begin within the same one-minute wait.
        inFlight = true; lastStart = monotonicMillis; lastMaintenanceErrorStart = monotonicMillis;
        return true;
    }

    public synchronized boolean shouldShow(ClientServiceStatus status, boolean manual) {
        if (status == null) return false;
        // Clearing shown means a later notice, even one seen before, displays again.
        if (status.notice() == ClientServiceStatus.Notice.NONE) { shown = null; return manual; }
        String key = status.noticeKey();
        if (manual || !key.equals(shown)) { shown = key; return true; }
        return false;
    }
}
