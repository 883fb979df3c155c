package com.dratara.app;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Lets each capability (by its jti) authorize one session only, for as long as it is valid.
 * Entries leave once their capability has expired. When MAX_ENTRIES unexpired capabilities are
 * held, new ones are refused rather than forgetting one that could then be replayed.
 */
final class CapabilityReplayCache {
    static final int MAX_ENTRIES = 1024;

    /** jti to expiry, in insertion order. */
    private final LinkedHashMap<String, Long> seen = new LinkedHashMap<>();

    /** True the first time an unexpired jti is offered; false for a repeat, an expired or empty one. */
    synchronized boolean consume(String jti, long expiresAtMillis, long nowMillis) {
        for (Iterator<Long> expiries = seen.values().iterator(); expiries.hasNext();) {
            if (expiries.next() <= nowMillis) expiries.remove();
        }
        if (jti == null || jti.isEmpty() || expiresAtMillis <= nowMillis
                || seen.containsKey(jti) || seen.size() >= MAX_ENTRIES) {
            return false;
        }
        seen.put(jti, expiresAtMillis);
        return true;
    }
}
