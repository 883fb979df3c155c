/*
 * Computes how much of a fixed 120-second draft lifetime remains between two nanosecond clock
 * readings.
 */
package com.dratara.app;

final class HostPasswordDraftLifetime63 {
    static final long LIFETIME_NANOS = 120_000_000_000L;

    private HostPasswordDraftLifetime63() {
    }

    static long remaining(long beganNanos, long nowNanos) {
        long elapsed = nowNanos - beganNanos;
        // A clock that appears to run backwards counts as expired, returning 0.
        return elapsed < 0 || elapsed >= LIFETIME_NANOS
                ? 0 : LIFETIME_NANOS - elapsed;
    }

    /** Remaining lifetime rounded up to whole milliseconds. */
    static long delayMillis(long beganNanos, long nowNanos) {
        long remaining = remaining(beganNanos, nowNanos);
        // For example, 1 ns left gives 1 ms and 2,000,001 ns gives 3 ms.
        return remaining == 0 ? 0 : 1 + (remaining - 1) / 1_000_000;
    }
}
