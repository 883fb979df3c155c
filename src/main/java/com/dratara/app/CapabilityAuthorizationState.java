/*
 * Keeps the greatest accepted signed metadata version for each nine-digit host device ID in a
 * private SharedPreferences file. A candidate passes only if it is at least 1 and not below that
 * floor. One static lock is shared by every instance, which makes accept's read, compare and write
 * atomic within the process. clearAll wipes every floor, but refuses while
 * HostAssignmentCallSite59 reports enabled.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;

/** Pins one nine-digit device ID to the highest accepted signed metadata version. */
final class CapabilityAuthorizationState {
    private static final String PREFS = "front_support_capability_authorization";
    private static final String KEY_PREFIX = "authorization_version_";
    private static final Object LOCK = new Object();
    /**
     * The key appends the device ID to a fixed prefix, so each host keeps its own floor inside the
     * shared preferences file.
     */
    private final SharedPreferences preferences; private final String key;

    CapabilityAuthorizationState(Context context, String hostDeviceId) {
        this(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE),
                hostDeviceId);
    }

    CapabilityAuthorizationState(SharedPreferences preferences, String hostDeviceId) {
        // matches() requires the whole string to be exactly nine digits; null and every other
        // shape are rejected before storage is checked.
        if (hostDeviceId == null || !hostDeviceId.matches("[0-9]{9}"))
            throw new IllegalArgumentException("Capability authorization state requires a device ID");
        if (preferences == null)
            throw new IllegalArgumentException("Authorization storage is required");
        this.preferences = preferences; key = KEY_PREFIX + hostDeviceId;
    }

    /**
     * With a stored floor of 5: candidate 4 returns false, 5 returns true without writing, and 7
     * writes 7 and returns commit's result. A missing entry reads as 0, so any first candidate of
     * 1 or more is accepted.
     */
    boolean accept(long candidateVersion) {
        synchronized (LOCK) {
            long greatestAccepted = preferences.getLong(key, 0L);
            if (!isAcceptable(greatestAccepted, candidateVersion)) return false;
            // Only a strictly newer version is written back.
            if (candidateVersion <= greatestAccepted) return true;
            return preferences.edit().putLong(key, candidateVersion).commit();
        }
    }

    /**
     * Returns 0 when nothing was recorded yet and throws if the stored value is negative.
     */
    long greatestRecordedMetadata59() {
        synchronized (LOCK) {
            long original = preferences.getLong(key, 0L);
            if (original < 0L) throw new IllegalStateException("Original signed floor is invalid");
            return original;
        }
    }

    /**
     * Versions below 1 never pass; a version equal to the floor passes, so the same version can be
     * accepted again.
     */
    static boolean isAcceptable(long greatestAccepted, long candidateVersion) {
        return candidateVersion >= 1L && candidateVersion >= greatestAccepted;
    }

    /** Clears every stored floor; refused while host assignment is enabled. */
    static void clearAll(Context context) {
        if (HostAssignmentCallSite59.enabled()) {
            throw new IllegalStateException("Original assignment preserves greatest signed authorization floors");
        }
        synchronized (LOCK) {
            // apply() writes asynchronously, unlike the blocking commit() that accept uses.
            context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit().clear().apply();
        }
    }
}
