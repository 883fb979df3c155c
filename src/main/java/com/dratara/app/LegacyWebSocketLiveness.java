/*
 * Holds the legacy socket's timing limits and decides when a silent peer counts as gone.
 */
package com.dratara.app;

import java.util.concurrent.TimeUnit;

final class LegacyWebSocketLiveness {
    static final int READ_TIMEOUT_MILLIS = 4_000;
    static final long PEER_DEADLINE_MILLIS = 16_000L;
    static final long PEER_DEADLINE_NANOS = TimeUnit.MILLISECONDS.toNanos(PEER_DEADLINE_MILLIS);

    private LegacyWebSocketLiveness() {}

    static boolean deadlineExpired(long lastInboundNanos, long nowNanos) {
        return deadlineExpired(lastInboundNanos, nowNanos, PEER_DEADLINE_NANOS);
    }

    static boolean deadlineExpired(long lastInboundNanos, long nowNanos, long deadlineNanos) {
        // Silence is the difference of monotonic timestamps. With the 16-second default, exactly
        // 16_000_000_000 ns already counts as expired, and a negative deadline never expires.
        long silence = nowNanos - lastInboundNanos;
        return deadlineNanos >= 0L && silence >= deadlineNanos;
    }
}
