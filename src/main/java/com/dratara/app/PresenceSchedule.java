/*
 * Gives the retry delay after a failed presence delivery. There is no delay after success, before
 * any failure, or after more than three failures. Otherwise the delay is drawn from the caller's
 * entropy within 0 to a ceiling of 2 s that doubles per extra failure.
 */
package com.dratara.app;

import java.util.concurrent.TimeUnit;

final class PresenceSchedule {
    static final long NO_FURTHER_DELIVERY = -1L;
    static final int MAX_RETRY_ATTEMPTS = 3;
    static final long RETRY_BASE_MS = TimeUnit.SECONDS.toMillis(2);
    static final long RETRY_MAX_MS = TimeUnit.SECONDS.toMillis(30);

    private PresenceSchedule() {

    }

    static long nextDelay(boolean delivered, int failedDeliveryAttempts,
                          long entropyMillis) {
        if (delivered || failedDeliveryAttempts < 1
                || failedDeliveryAttempts > MAX_RETRY_ATTEMPTS) {
            return NO_FURTHER_DELIVERY;
        }
        long ceiling = RETRY_BASE_MS;
        // Three failures give 2000, then 4000, then 8000 ms as the ceiling.
        for (int doubling = 1; doubling < failedDeliveryAttempts
                && ceiling < RETRY_MAX_MS; doubling++) {
            ceiling = Math.min(RETRY_MAX_MS, ceiling * 2);
        }
        return bounded(entropyMillis, ceiling);
    }

    private static long bounded(long value, long maximumInclusive) {
        if (maximumInclusive <= 0L) {
            return 0L;
        }
        // floorMod keeps negative entropy in range, so -1 with an 8000 ms ceiling gives 8000.
        return Math.floorMod(value, maximumInclusive + 1L);
    }
}
