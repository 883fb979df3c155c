/*
 * Records, under a lock, which owner object first claimed each pair-id and registration
 * combination, up to a fixed cap between 1 and 1024. A claim returns false if that combination is
 * already held or the map is full. No method removes entries, so the cap is total over the
 * object's lifetime.
 */
package com.dratara.app;

import java.util.HashMap;
import java.util.Map;

final class DirectMeetingPairCustody63 {
    private final Map<String, Object> originals = new HashMap<>();
    private final int maximum;

    DirectMeetingPairCustody63(int maximum) {
        if (maximum < 1 || maximum > 1024) throw new IllegalArgumentException("Bounded pair custody required");
        this.maximum = maximum;
    }

    synchronized boolean claimOriginal(String pairId, String ownRegistration, Object actualOriginalOwner) {
        if (!uuid(pairId) || !uuid(ownRegistration) || actualOriginalOwner == null) {
            throw new IllegalArgumentException("Exact original pair tuple and owner required");
        }
        // A "/" cannot occur in a UUID, so two different pairs never build the same key.
        String key = pairId + "/" + ownRegistration;
        if (originals.containsKey(key) || originals.size() >= maximum) return false;
        originals.put(key, actualOriginalOwner);
        return true;
    }

    private static boolean uuid(String value) {
        return value != null && value.matches(
                "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    @Override public String toString() {
        return "DirectMeetingPairCustody63[NOT_ADMISSION_NOT_SDK_STOP]";
    }
}
