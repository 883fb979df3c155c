/*
 * Lets only one metrics sample run at a time, at most once per second, and turns CPU and
 * wall-clock deltas into a 0 to 100 percent figure. A caller that gets true from tryStart must
 * call complete afterwards, or every later start is refused.
 */
package com.dratara.app;

/** Prevents overlapping metric samples and derives bounded app CPU usage. */
final class DeviceMetricsRequestGate {
    private long lastStarted = -1L;
    private boolean pending;

    synchronized boolean tryStart(String requestId, long nowMillis) {
        if (requestId == null || requestId.isEmpty() || requestId.length() > 64
                || !requestId.matches("[-A-Za-z0-9_]{1,64}")
                || nowMillis < 0 || pending
                || lastStarted >= 0 && nowMillis - lastStarted < 1_000L) return false;
        pending = true;
        lastStarted = nowMillis;
        return true;
    }

    synchronized void complete() { pending = false; }

    static Double applicationCpuPercent(long previousCpuMillis, long previousWallMillis,
            long cpuMillis, long wallMillis, int logicalProcessors) {
        if (previousCpuMillis < 0 || previousWallMillis < 0 || cpuMillis < previousCpuMillis
                || wallMillis <= previousWallMillis || logicalProcessors < 1) return null;
        // CPU delta over wall delta, scaled to percent and split across processors: 500 ms of CPU
        // over 1,000 ms of wall time on 4 processors gives 500 * 100 / 1000 / 4 = 12.5.
        double value = ((cpuMillis - previousCpuMillis) * 100.0)
                / (wallMillis - previousWallMillis) / logicalProcessors;
        if (!Double.isFinite(value)) return null;
        return Math.max(0.0, Math.min(100.0, value));
    }
}
