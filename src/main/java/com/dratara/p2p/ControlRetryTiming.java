/*
 * Estimates control-message retry delays from acknowledgment round trips. It keeps a smoothed
 * round trip and its variation, and retryMillis doubles a clamped baseline for each attempt.
 */
package com.dratara.p2p;

import java.util.concurrent.TimeUnit;

/** Retry timing for control messages, adapted from acknowledgment round trips. */
final class ControlRetryTiming {
  private static final long DEFAULT_MILLIS = 1_000L;
  private static final long MIN_MILLIS = 250L;
  private static final long MAX_SAMPLE_NANOS = TimeUnit.MILLISECONDS.toNanos(1_000L);
  private static final long SAMPLE_FRESHNESS_NANOS = TimeUnit.SECONDS.toNanos(30L);

  private long smoothedNanos;
  private long variationNanos;
  private int samples;
  private long lastSampleAtNanos;

  synchronized void acknowledged(long sentAtNanos, long receivedAtNanos) {
    long elapsed = receivedAtNanos - sentAtNanos;
    // Ignore round trips that are non-positive or longer than the largest accepted sample.
    if (elapsed <= 0L || elapsed > MAX_SAMPLE_NANOS) return;
    // Samples older than 30 seconds are dropped, so the estimate restarts from the new sample.
    if (samples != 0 && !fresh(receivedAtNanos)) samples = 0;
    if (samples == 0) {
      smoothedNanos = elapsed;
      variationNanos = elapsed / 2L;
    } else {
      long deviation = Math.abs(smoothedNanos - elapsed);
      variationNanos = (variationNanos * 3L + deviation) / 4L;
      smoothedNanos = (smoothedNanos * 7L + elapsed) / 8L;
    }
    // The count stops at 3, because retryMillis only needs to know that at least three fresh
    // samples exist.
    samples = Math.min(3, samples + 1);
    lastSampleAtNanos = receivedAtNanos;
  }

  synchronized long retryMillis(int attempt, long nowNanos) {
    if (attempt < 0 || attempt >= 5) throw new IllegalArgumentException("Invalid retry attempt");
    long baseline = DEFAULT_MILLIS;
    if (samples >= 3 && fresh(nowNanos)) {
      long estimate = smoothedNanos + variationNanos * 4L;
      // Example: a smoothed round trip of 100 ms with 30 ms variation gives 220 ms, which is
      // raised to the 250 ms floor.
      baseline = Math.max(MIN_MILLIS, Math.min(DEFAULT_MILLIS, (estimate + 999_999L) / 1_000_000L));
    }
    // Example: attempt 4 on a 1000 ms baseline gives 16000 ms, capped at 4000 ms.
    return Math.min(4_000L, baseline << attempt);
  }

  private boolean fresh(long nowNanos) {
    long age = nowNanos - lastSampleAtNanos;
    // A negative age, where now is before the last sample, counts as stale.
    return age >= 0L && age <= SAMPLE_FRESHNESS_NANOS;
  }
}
