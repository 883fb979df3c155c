/*
 * Records a single approval decision with a 30-second window. The state starts pending (0) and
 * moves once, by compare-and-set, to allowed (1) or rejected (-1).
 */
package com.dratara.app;

import java.util.concurrent.atomic.AtomicInteger;

final class AttendedApprovalDecision {
    static final long TIMEOUT_MS = 30_000L;

    private final long id;
    private final long createdAt;
    private final long deadline;
    private final AtomicInteger state = new AtomicInteger();

    AttendedApprovalDecision(long id, long nowMs) {
        // Rejects non-positive ids, negative times, and times whose deadline would overflow a
        // long.
        if (id <= 0 || nowMs < 0 || nowMs > Long.MAX_VALUE - TIMEOUT_MS) {
            throw new IllegalArgumentException("Invalid approval scope");
        }
        this.id = id;
        this.createdAt = nowMs;
        this.deadline = nowMs + TIMEOUT_MS;
    }

    /**
     * Also counts as expired when the clock is earlier than creation. The deadline itself is
     * expired: created at 1000 means expired from 31000.
     */
    boolean expired(long nowMs) { return nowMs < createdAt || nowMs >= deadline; }
    long remaining(long nowMs) { return expired(nowMs) ? 0 : deadline - nowMs; }
    boolean pending() { return state.get() == 0; }
    boolean allowed() { return state.get() == 1; }
    boolean reject() { return state.compareAndSet(0, -1); }

    /**
     * A mismatched id returns false and leaves the state unchanged. Any other failed check rejects
     * permanently, and only the first successful compare-and-set wins.
     */
    boolean explicitAllow(
            long currentId,
            long nowMs,
            boolean notificationShown,
            boolean currentAuthority) {
        if (currentId != id) return false;
        if (!currentAuthority || !notificationShown || expired(nowMs)) {
            reject();
            return false;
        }
        return state.compareAndSet(0, 1);
    }
}
