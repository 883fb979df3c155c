package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The per-device licenseRequired flag the backend reports, kept in the app's private storage so
 * that a restart answers with the backend's last word. A device the backend has not reported on
 * counts as requiring a licence. The assignment flows record their paid assignment here through
 * the require…AssignedPaid receipts, which set the flag before the assignment commits.
 */
final class AndroidHostLicensePolicy {
    /** Renaming the file or the key prefix forgets every stored answer. */
    private static final String PREFS = "front_support_host_license_v1";
    private static final String KEY_REQUIRED = "license_required_";
    private static final Map<String, Boolean> CACHE = new HashMap<>();
    private static Context application;

    private AndroidHostLicensePolicy() { }

    static synchronized void initialize(Context context) {
        if (context == null) return;
        Context original = context.getApplicationContext();
        if (application != original) CACHE.clear();
        application = original;
    }

    /** Stores the backend's answer; a null answer (field absent) leaves the last one in force. */
    static void update(String deviceId, Boolean licenseRequired) {
        if (licenseRequired == null) return;
        update(deviceId, licenseRequired.booleanValue());
    }

    static synchronized void update(String deviceId, boolean licenseRequired) {
        if (deviceId == null) return;
        CACHE.put(deviceId, licenseRequired);
        if (application != null) {
            // commit(), not apply(): the answer is on disk before a restart can read it.
            application.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putBoolean(KEY_REQUIRED + deviceId, licenseRequired).commit();
        }
    }

    /** What the backend last said for this device; true when it has not said anything yet. */
    static synchronized boolean required(String deviceId) {
        if (deviceId == null) return true;
        Boolean cached = CACHE.get(deviceId);
        if (cached != null) return cached;
        if (application == null) return true;
        SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.contains(KEY_REQUIRED + deviceId)) return true;
        boolean stored = prefs.getBoolean(KEY_REQUIRED + deviceId, true);
        CACHE.put(deviceId, stored);
        return stored;
    }

    /**
     * A detached copy of every entry in a preferences file, with set values copied, so that a
     * before image compares by content with an after image.
     */
    static Map<String, Object> preferenceImage59(SharedPreferences preferences) {
        Map<String, Object> image = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            Object value = entry.getValue();
            image.put(entry.getKey(), value instanceof Set ? Set.copyOf((Set<?>) value) : value);
        }
        return image;
    }

    /** Records "licence required" for a device that an assignment mutation makes a paid Host. */
    static OriginalRequired59 requireAssignedPaidOriginal59(Context originalApplication,
            String originalDevice, HostAssignmentProcessOwner.OriginalLocalEffect59 originalEffect)
            throws Exception {
        originalEffect.requirePolicyParticipant59(originalApplication, originalDevice);
        OriginalRequired59 original = new OriginalRequired59(originalEffect, originalApplication,
            originalDevice);
        // Handed to the effect before any write, so the effect holds the receipt even when the
        // write throws.
        originalEffect.retainPolicyOriginal59(original);
        write(original, originalApplication, originalDevice);
        originalEffect.requirePolicyParticipant59(originalApplication, originalDevice);
        original.complete = true;
        return original;
    }

    static FreshRequired59 requireFreshAssignedPaid59(HostAssignmentJournal59.FreshPending59 pending)
            throws Exception {
        return record(new FreshRequired59(pending), pending);
    }

    static UpgradeRequired59 requireUpgradeAssignedPaid59(
            HostAssignmentJournal59.UpgradePending59 pending) throws Exception {
        return record(new UpgradeRequired59(pending), pending);
    }

    static SameCandidateRequired63 requireSameCandidateAssignedPaid63(
            HostAssignmentJournal59.SameCandidateContinuation63 continuation) throws Exception {
        continuation.requireOriginal63();
        SameCandidateRequired63 result = new SameCandidateRequired63(continuation);
        write(result, continuation.application63(), continuation.device63());
        continuation.requireOriginal63();
        result.complete = true;
        return result;
    }

    /** Writes the flag for a NEW or upgrade entry that must stay current around the write. */
    private static <R extends Receipt> R record(R result, HostAssignmentJournal59.OwnedPending59 pending)
            throws Exception {
        pending.requireOriginal59();
        write(result, pending.application59(), pending.device59());
        pending.requireOriginal59();
        result.complete = true;
        return result;
    }

    /**
     * Sets the device's flag to required in one synchronous commit, and checks that the commit
     * changed nothing else in the file.
     */
    private static void write(Receipt receipt, Context context, String device) throws IOException {
        if (context == null || device == null || !device.matches("[0-9]{9}")) {
            throw new IOException("Original licence policy device is invalid");
        }
        synchronized (AndroidHostLicensePolicy.class) {
            initialize(context);
            SharedPreferences prefs = application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            receipt.before = preferenceImage59(prefs);
            receipt.attempted = true;
            if (!prefs.edit().putBoolean(KEY_REQUIRED + device, true).commit()) {
                throw new IOException("Original licence policy commit was not acknowledged");
            }
            Map<String, Object> expected = new LinkedHashMap<>(receipt.before);
            expected.put(KEY_REQUIRED + device, true);
            if (!expected.equals(preferenceImage59(prefs))) {
                throw new IOException("Original licence policy image changed unexpectedly");
            }
            CACHE.put(device, true);
        }
    }

    private abstract static class Receipt {
        private Map<String, Object> before;
        private boolean attempted;
        boolean complete;

        boolean written() { return attempted && complete; }
        @Override public String toString() { return getClass().getSimpleName() + "[redacted]"; }
    }

    static final class OriginalRequired59 extends Receipt {
        private final HostAssignmentProcessOwner.OriginalLocalEffect59 effect;
        private final Context application;
        private final String device;

        private OriginalRequired59(HostAssignmentProcessOwner.OriginalLocalEffect59 effect,
                Context application, String device) {
            this.effect = effect;
            this.application = application;
            this.device = device;
        }

        boolean belongsTo(HostAssignmentProcessOwner.OriginalLocalEffect59 expected,
                Context expectedApplication, String expectedDevice) {
            return written() && effect == expected && application == expectedApplication
                && device.equals(expectedDevice);
        }
    }

    static final class FreshRequired59 extends Receipt {
        private final HostAssignmentJournal59.FreshPending59 pending;
        private FreshRequired59(HostAssignmentJournal59.FreshPending59 pending) { this.pending = pending; }
        boolean belongsTo(HostAssignmentJournal59.FreshPending59 expected) {
            return written() && pending == expected;
        }
    }

    static final class UpgradeRequired59 extends Receipt {
        private final HostAssignmentJournal59.UpgradePending59 pending;
        private UpgradeRequired59(HostAssignmentJournal59.UpgradePending59 pending) { this.pending = pending; }
        boolean belongsTo(HostAssignmentJournal59.UpgradePending59 expected) {
            return written() && pending == expected;
        }
    }

    static final class SameCandidateRequired63 extends Receipt {
        private final HostAssignmentJournal59.SameCandidateContinuation63 continuation;
        private SameCandidateRequired63(HostAssignmentJournal59.SameCandidateContinuation63 continuation) {
            this.continuation = continuation;
        }
        boolean belongsTo(HostAssignmentJournal59.SameCandidateContinuation63 expected) {
            return written() && continuation == expected;
        }
    }
}
