/*
 * Computes how much of a monotonic-clock window is left, capped at 60 seconds, and turns it into a
 * millisecond timeout.
 */
package com.dratara.app;

final class HostFreshDeadlineData63 {
    static final long ADMISSION_NANOS = 60_000_000_000L;
    static final long CLEANUP_NANOS = 30_000_000_000L;

    private HostFreshDeadlineData63() {}

    static long remaining(long startNanos, long nowNanos, long limitNanos) {
        if (limitNanos <= 0 || limitNanos > ADMISSION_NANOS || startNanos < 0
                || nowNanos < startNanos) return 0L;
        long elapsed = nowNanos - startNanos;
        return elapsed < limitNanos ? limitNanos - elapsed : 0L;
    }

    static int timeoutMillis(long remainingNanos, int requested) {
        if (remainingNanos <= 0 || requested <= 0) {
            throw new IllegalArgumentException("Original deadline expired");
        }
        // Rounds up, so 1,500,000 ns gives 2 ms and a sub-millisecond remainder never becomes 0.
        long millis = remainingNanos / 1_000_000L
            + (remainingNanos % 1_000_000L == 0 ? 0 : 1);
        return (int) Math.min(millis, requested);
    }
}
