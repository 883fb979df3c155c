/*
 * Decides, call by call, whether a waiter for an offer should keep waiting, send a heartbeat, or
 * stop. The constructor fixes the original wall-clock expiry and an elapsed-time deadline capped
 * at five minutes. Each call to next checks both clocks against these and returns a Plan. Once
 * finished is set by next or retire, the original owner always gets FINISHED, while any other
 * owner object gets STALE_OWNER.
 */
package com.dratara.p2p;

/**
 * Plans waits for a Host-owned offer, bounded by the original offer expiry
 * and a five-minute hold.
 */
public final class HostOwnedOfferWait {
    /**
     * A single wait never exceeds one second.
     */
    public static final long MAX_RECHECK_MILLIS = 1_000L;
    public static final long MAX_HOLD_MILLIS = 300_000L;

    public enum Action {
        WAIT,
        HEARTBEAT_DUE,
        FINISHED,
        STALE_OWNER
    }

    public static final class Plan {
        private final Action action;
        private final long waitMillis;

        private Plan(Action action, long waitMillis) {
            this.action = action;
            this.waitMillis = waitMillis;
        }

        public Action action() {
            return action;
        }

        public long waitMillis() {
            return waitMillis;
        }
    }

    private static final Plan HEARTBEAT =
            new Plan(Action.HEARTBEAT_DUE, 0L);
    private static final Plan FINISHED =
            new Plan(Action.FINISHED, 0L);
    private static final Plan STALE =
            new Plan(Action.STALE_OWNER, 0L);

    private final Object originalOwner;
    private final long originalExpiresAt;
    /**
     * Elapsed budget measured from zero on the elapsed clock. Created at wall 1_000_000 with
     * expiry 1_060_000 it is 60_000; with expiry 2_000_000 it is capped at 300_000; with an expiry
     * at or before creation it is 0.
     */
    private final long elapsedDeadline;
    private long lastElapsed;
    private boolean finished;

    public HostOwnedOfferWait(Object originalOwner,
            long initialWallMillis,
            long originalExpiresAt) {
        if (originalOwner == null || initialWallMillis < 0L
                || originalExpiresAt <= 0L) {
            throw new IllegalArgumentException(
                    "Exact owner and original expiry required");
        }
        this.originalOwner = originalOwner;
        this.originalExpiresAt = originalExpiresAt;
        this.elapsedDeadline = originalExpiresAt <= initialWallMillis
                ? 0L
                : Math.min(MAX_HOLD_MILLIS,
                        originalExpiresAt - initialWallMillis);
    }

    /**
     * A stale owner cannot return HEARTBEAT_DUE, and an expired original
     * cannot reschedule.
     */
    public synchronized Plan next(Object currentOwner,
            boolean originalContextCurrent,
            boolean originalOfferPending,
            long currentWallMillis,
            long elapsedMillis,
            long hostExpiresAtMillis) {
        // Owners are compared by identity, and a stale owner is turned away before the finished
        // state is looked at.
        if (currentOwner != originalOwner) {
            return STALE;
        }
        if (finished) {
            return FINISHED;
        }
        if (!originalContextCurrent || !originalOfferPending) {
            finished = true;
            return FINISHED;
        }
        // The elapsed clock must never go down. Clocks are validated only after the owner,
        // finished and context checks.
        if (currentWallMillis < 0L || elapsedMillis < lastElapsed
                || hostExpiresAtMillis < 0L) {
            throw new IllegalArgumentException("Valid current clocks required");
        }
        lastElapsed = elapsedMillis;
        if (currentWallMillis >= originalExpiresAt
                || elapsedMillis >= elapsedDeadline) {
            finished = true;
            return FINISHED;
        }
        // When the host expiry has passed, this asks for a heartbeat without finishing, so a later
        // call can wait again once the host expiry moves forward.
        if (hostExpiresAtMillis <= currentWallMillis) {
            return HEARTBEAT;
        }
        // Example: 5_000 ms left until the original expiry, 200_000 ms left of the elapsed budget
        // and host expiry 300 ms away gives a 300 ms wait.
        long remaining = Math.min(originalExpiresAt - currentWallMillis,
                elapsedDeadline - elapsedMillis);
        long interval = Math.min(MAX_RECHECK_MILLIS,
                Math.min(remaining, hostExpiresAtMillis - currentWallMillis));
        return new Plan(Action.WAIT, Math.max(1L, interval));
    }

    /** Finishes the wait for the original owner; returns whether it was still active. */
    public synchronized boolean retire(Object currentOwner) {
        if (currentOwner != originalOwner || finished) {
            return false;
        }
        finished = true;
        return true;
    }
}
