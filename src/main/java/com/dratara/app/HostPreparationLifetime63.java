/*
 * Converts a server-issued preparation window into the nanoseconds still usable, measured from the
 * local request start. It throws the same IOException for interruption, bad timestamps, a window
 * over 60 seconds, or elapsed time outside the window.
 */
package com.dratara.app;

import java.io.IOException;

/** Tightens, never widens, the original 60-second server preparation bound. */
final class HostPreparationLifetime63 {
    private HostPreparationLifetime63() {
    }

    static long remainingNanos(
            long originalRequestStartNanos, long nowNanos, long serverIssuedMillis,
            long serverExpiresMillis, boolean interrupted) throws IOException {
        if (interrupted || serverIssuedMillis < 0
                || serverExpiresMillis <= serverIssuedMillis) {
            throw held();
        }
        long serverLifetimeMillis = serverExpiresMillis - serverIssuedMillis;
        if (serverLifetimeMillis > 60_000) {
            throw held();
        }
        long serverLifetimeNanos = serverLifetimeMillis * 1_000_000L;
        long elapsed = nowNanos - originalRequestStartNanos;
        // A backward clock or a used-up window is withheld rather than returning 0.
        if (elapsed < 0 || elapsed >= serverLifetimeNanos) {
            throw held();
        }
        // For example, a 30000 ms window with 10 s elapsed leaves 20,000,000,000 ns.
        return serverLifetimeNanos - elapsed;
    }

    private static IOException held() {
        return new IOException("Original preparation lifetime is withheld");
    }
}
