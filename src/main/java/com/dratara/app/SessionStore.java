/*
 * Keeps remote-support state in one private preferences file: a nine-digit device code plus
 * active, support-desired and unattended flags. In-memory tokens, guarded by the class lock, sit
 * alongside that file. A start commit creates an OwnerStart token that later unattended commits
 * must present. A stop or disable clears that token and sets startPersistenceRefused until a later
 * start commit succeeds. A StartPreparation59 token gates commitOriginalSupportStart59 and
 * playback permission codes, and most state writes invalidate it. captureOriginalLocation61
 * snapshots the inactive file, and restoreOriginalLocation61 later writes a different code only if
 * the rest of that snapshot is unchanged.
 */
package com.dratara.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class SessionStore {
    private static final String PREFS = "fronts_support_session";
    private static final String KEY_CODE = "access_code";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_SUPPORT_DESIRED = "support_desired";
    private static final String KEY_UNATTENDED = "unattended_enabled";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final HostDeviceIdentity DEVICE_ID = new HostDeviceIdentity();
    private static final SupportStopAcknowledgment STOP_ACKNOWLEDGMENT =
        new SupportStopAcknowledgment();
    /**
     * Token of the latest start commit, matched by identity. It is null after a stop, a disable or
     * a failed save.
     */
    private static OwnerStart currentOwnerStart;

    /**
     * True while a start or unattended save is being written and after a stop or disable, until a
     * start save succeeds. While it is true, mayStartSupport and isCurrentOwnerStart return false,
     * and location capture and restore refuse.
     */
    private static boolean startPersistenceRefused;

    /**
     * Opaque identity token that only this class can create; toString prints a fixed string so
     * logs show no details.
     */
    static final class OwnerStart {
        private OwnerStart() { }
        @Override public String toString() {
            return "OwnerSupportStart[redacted]";
        }
    }

    static final class StartPreparation59 {
        private StartPreparation59() { }
        @Override public String toString() { return "OriginalStartPreparation[redacted]"; }
    }
    private static StartPreparation59 currentStartPreparation59;
    /**
     * Next code returned by reservePlaybackPermission59. It starts at 405 and is never reset, so
     * codes 405 to 499 give at most 95 reservations per process.
     */
    private static int nextPlaybackPermissionCode59 = 405;

    static final class DeviceLocation61 {
        private final Context application;
        private final SharedPreferences prefs;
        /**
         * Copy of every preference at capture time, compared against fresh reads to detect any
         * later write.
         */
        private final Map<String, Object> image;
        /**
         * Set under synchronized(this) in restoreOriginalLocation61, so a captured location is
         * restored at most once, even after a failed attempt.
         */
        private boolean restoreAttempted;
        private DeviceLocation61(Context application, SharedPreferences prefs,
                Map<String, Object> image) {
            this.application = application;
            this.prefs = prefs;
            this.image = image;
        }
        /**
         * Throws if any key, value or string-set content differs from the captured image, for
         * example a flag written after capture.
         */
        void requireUnchanged() throws IOException {
            if (!image.equals(copyLocationImage61(prefs.getAll())))
                throw new IOException("Original device-location image changed");
        }
        @Override public String toString() {
            return "OriginalDeviceLocation61[redacted,no-authority]";
        }
    }

    static final class RestoredLocation61 {
        private final DeviceLocation61 original;
        private final OriginalRegistrationLocation61.Result result;
        private RestoredLocation61(DeviceLocation61 original,
                OriginalRegistrationLocation61.Result result) {
            this.original = original; this.result = result;
        }
        /**
         * Identity comparison, so only the exact Result instance passed to the restore matches.
         */
        boolean belongsTo(OriginalRegistrationLocation61.Result result) {
            return this.result == result;
        }
        @Override public String toString() {
            return "OriginalExistingIdRestored61[actual-local-ACK,no-grant]";
        }
    }

    private SessionStore() { }

    static String getOrCreateCode(Context context) {
        try {
            SharedPreferences prefs =
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Hands DEVICE_ID a store that reads KEY_CODE and writes it with a synchronous commit,
            // together with createDeviceId as the generator.
            return DEVICE_ID.resolve(new HostDeviceIdentity.Store() {
                @Override
                public String read() {
                    return prefs.getString(KEY_CODE, null);
                }

                @Override
                public boolean commit(String code) {
                    return prefs.edit().putString(KEY_CODE, code).commit();
                }
            }, SessionStore::createDeviceId);
        } catch (RuntimeException failure) {
            // On any runtime failure the identity is refused, and the caller gets Unavailable
            // instead of the original exception.
            DEVICE_ID.refuse();
            throw new HostDeviceIdentity.Unavailable();
        }
    }

    private static String createDeviceId() {
        // The first digit is 1 to 9 and the next eight are 0 to 9, so the code is always nine
        // digits with no leading zero. For example, 4 followed by 07215938 gives 407215938, which
        // passes the [0-9]{9} checks elsewhere.
        int first = RANDOM.nextInt(9) + 1;
        StringBuilder code = new StringBuilder(Integer.toString(first));
        for (int index = 1; index < 9; index++)
            code.append(RANDOM.nextInt(10));
        return code.toString();
    }

    static void setActive(Context context, boolean active) {
        // Every state write discards a pending start preparation, so a prepared start cannot
        // commit over the new state.
        invalidateStartPreparation59();
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ACTIVE, active).commit();
    }

    static boolean isActive(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACTIVE, false);
    }

    static synchronized void setSupportDesired(Context context, boolean desired) {
        invalidateStartPreparation59();
        // Turning support off also ends the owner start and blocks starts until a new start commit
        // succeeds.
        if (!desired) invalidateOwnerStart();
        SharedPreferences.Editor editor =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_SUPPORT_DESIRED, desired);
        // Clearing support desire clears unattended in the same commit, so the file never holds
        // unattended on with support off.
        if (!desired) editor.putBoolean(KEY_UNATTENDED, false);
        editor.commit();
    }

    static boolean isSupportDesired(Context context) {
        SharedPreferences prefs =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // When support_desired was never written, the unattended flag serves as the default, so a
        // file holding only the unattended flag still reads as desired.
        return prefs.getBoolean(KEY_SUPPORT_DESIRED,
            prefs.getBoolean(KEY_UNATTENDED, false));
    }

    static synchronized void setUnattendedEnabled(Context context, boolean enabled) {
        invalidateStartPreparation59();
        if (!enabled) invalidateOwnerStart();
        // Both flags are written together, so enabling unattended also makes support desired and
        // disabling clears both.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_UNATTENDED, enabled)
            .putBoolean(KEY_SUPPORT_DESIRED, enabled)
            .commit();
    }

    /** Clears support and unattended intent and records whether the stop was saved. */
    static synchronized boolean commitOwnerRevocation(Context context) {
        invalidateStartPreparation59();
        invalidateOwnerStart();
        // Tokens are invalidated first; the acknowledgment attempt is opened before the write and
        // closed with the commit result.
        SupportStopAcknowledgment.Attempt attempt = STOP_ACKNOWLEDGMENT.begin();
        boolean committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_UNATTENDED, false)
            .putBoolean(KEY_SUPPORT_DESIRED, false)
            .commit();
        STOP_ACKNOWLEDGMENT.complete(attempt, committed);
        return committed;
    }

    static boolean hasUnacknowledgedOwnerRevocation() {
        return STOP_ACKNOWLEDGMENT.hasUnacknowledgedStop();
    }

    static boolean commitInactiveState(Context context) {
        invalidateStartPreparation59();
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ACTIVE, false)
            .commit();
    }

    /**
     * Explicit owner start writes support intent while leaving the active and
     * unattended flags false. Returns null if the save fails or a newer start
     * replaced this one.
     */
    static synchronized OwnerStart commitSupportStart(Context context) {
        invalidateStartPreparation59();
        // The new token replaces any older one. The refusal stays set during the write, so
        // mayStartSupport and isCurrentOwnerStart refuse until the save is confirmed.
        OwnerStart attempt = new OwnerStart();
        currentOwnerStart = attempt;
        startPersistenceRefused = true;
        boolean committed;
        try {
            committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_SUPPORT_DESIRED, true)
                .putBoolean(KEY_ACTIVE, false)
                .putBoolean(KEY_UNATTENDED, false)
                .commit();
        } catch (RuntimeException storageFailure) {
            // A throwing save drops the token only if no other start replaced it, then rethrows
            // the failure.
            if (currentOwnerStart == attempt) currentOwnerStart = null;
            throw storageFailure;
        }
        // The token is checked again after the write; if it is no longer this attempt, null is
        // returned and the shared state is left as it is.
        if (currentOwnerStart != attempt) return null;
        if (!committed) {
            currentOwnerStart = null;
            return null;
        }
        // Only a confirmed save lifts the refusal and records the explicit start with the stop
        // acknowledgment.
        startPersistenceRefused = false;
        STOP_ACKNOWLEDGMENT.acknowledgedExplicitStart();
        return attempt;
    }

    static synchronized StartPreparation59 prepareOriginalStart59() {
        currentStartPreparation59 = null;
        // Each call replaces the current preparation, so only the most recent one passes
        // currentOriginalStart59.
        StartPreparation59 preparation = new StartPreparation59();
        currentStartPreparation59 = preparation;
        return preparation;
    }

    static synchronized boolean currentOriginalStart59(StartPreparation59 preparation) {
        return preparation != null && currentStartPreparation59 == preparation;
    }

    static synchronized boolean originalOwnerStartIdentity59(OwnerStart expected) {
        // Checks only the in-memory token and refusal, without reading preferences as
        // isCurrentOwnerStart does.
        return expected != null && currentOwnerStart == expected
            && !startPersistenceRefused;
    }

    static synchronized void withdrawOriginalStart59(
            StartPreparation59 preparation) {
        if (preparation != null && currentStartPreparation59 == preparation)
            currentStartPreparation59 = null;
    }

    static synchronized int reservePlaybackPermission59(
            StartPreparation59 preparation) {
        // Refuses when the preparation is stale or the codes are used up. Otherwise it returns the
        // code and advances it: the first call returns 405 and leaves 406.
        if (!currentOriginalStart59(preparation)
            || nextPlaybackPermissionCode59 > 499)
            throw new IllegalStateException(
                "Original sound permission request unavailable");
        return nextPlaybackPermissionCode59++;
    }

    static synchronized void invalidateStartPreparation59() {
        currentStartPreparation59 = null;
    }

    /** Commits a support start only while the given preparation is still current. */
    static OwnerStart commitOriginalSupportStart59(Context context,
            StartPreparation59 preparation) {
        // The class lock is held across the check and the commit, so no other synchronized method
        // can replace the preparation between them. Because commitSupportStart invalidates the
        // preparation, each preparation commits at most once.
        synchronized (SessionStore.class) {
            return currentOriginalStart59(preparation)
                ? commitSupportStart(context) : null;
        }
    }

    /** Commit only the exact Start generation that requested unattended authority. */
    static synchronized boolean commitUnattendedStart(Context context, OwnerStart expected) {
        invalidateStartPreparation59();
        // The token must still be current and not refused, and support must still be desired on
        // disk; otherwise nothing is written.
        if (!isCurrentOwnerStart(context, expected)) return false;
        boolean committed;
        // Uses the same in-flight refusal and post-write identity check as commitSupportStart. A
        // failed save drops the token, so later unattended attempts with it fail.
        startPersistenceRefused = true;
        try {
            committed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_UNATTENDED, true)
                .putBoolean(KEY_SUPPORT_DESIRED, true)
                .putBoolean(KEY_ACTIVE, false)
                .commit();
        } catch (RuntimeException storageFailure) {
            if (currentOwnerStart == expected) currentOwnerStart = null;
            throw storageFailure;
        }
        if (currentOwnerStart != expected) return false;
        if (!committed) {
            currentOwnerStart = null;
            return false;
        }
        startPersistenceRefused = false;
        return true;
    }

    static synchronized boolean isCurrentOwnerStart(Context context, OwnerStart expected) {
        return expected != null && currentOwnerStart == expected && !startPersistenceRefused
            && isSupportDesired(context) && currentOwnerStart == expected
            && !startPersistenceRefused;
    }

    static synchronized boolean mayStartSupport(Context context) {
        // Refused while a save is in flight or after a stop, even when the flag on disk is true.
        return !startPersistenceRefused && isSupportDesired(context)
            && !startPersistenceRefused;
    }

    private static void invalidateOwnerStart() {
        currentOwnerStart = null;
        // Only a later successful commitSupportStart clears this refusal, because
        // commitUnattendedStart requires it to be clear already.
        startPersistenceRefused = true;
    }

    static boolean isUnattendedEnabled(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_UNATTENDED, false);
    }

    /** Accepts a nine-digit code only when it equals the stored device code. */
    static boolean isCurrentDeviceCode(Context context, String candidate) {
        try {
            // The candidate must be exactly nine digits and equal the stored code, and
            // availability is checked before and after the read. For example, "123 456 789" with
            // spaces fails the pattern, and a missing stored code never matches.
            return DEVICE_ID.available() && candidate != null
                && candidate.matches("[0-9]{9}")
                && candidate.equals(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_CODE, null))
                && DEVICE_ID.available();
        } catch (RuntimeException failure) {
            DEVICE_ID.refuse();
            return false;
        }
    }

    private static Map<String, Object> copyLocationImage61(
            Map<String, ?> values) {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // String sets are copied, so the image compares by content and does not share the set
            // objects returned by getAll.
            if (value instanceof Set<?> set) value = Set.copyOf(set);
            copy.put(entry.getKey(), value);
        }
        return Collections.unmodifiableMap(copy);
    }

    static DeviceLocation61 captureOriginalLocation61(Context context,
            String displayedCode) throws Exception {
        Context application = context.getApplicationContext();
        SharedPreferences prefs =
            application.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The image is read before the lock is taken. The checks then require an available
        // identity, no live start or preparation, no refusal, a displayed code equal to the stored
        // nine-digit code, and none of the three flags true; an absent flag counts as false.
        Map<String, Object> image = copyLocationImage61(prefs.getAll());
        synchronized (SessionStore.class) {
            if (!DEVICE_ID.available()
                || currentOwnerStart != null || currentStartPreparation59 != null
                || startPersistenceRefused
                || !displayedCode.equals(image.get(KEY_CODE))
                || !displayedCode.matches("[0-9]{9}")
                || Boolean.TRUE.equals(image.get(KEY_ACTIVE))
                || Boolean.TRUE.equals(image.get(KEY_SUPPORT_DESIRED))
                || Boolean.TRUE.equals(image.get(KEY_UNATTENDED)))
                throw new IOException(
                    "Original inactive device location required");
        }
        return new DeviceLocation61(application, prefs, image);
    }

    static RestoredLocation61 restoreOriginalLocation61(DeviceLocation61 target,
            OriginalRegistrationLocation61.Result result,
            BooleanSupplier currentUi) throws Exception {
        // Requires the main thread and a live UI confirmation. These checks run before the
        // one-shot latch, so a call rejected here does not use up the target.
        if (Looper.myLooper() != Looper.getMainLooper()
            || target == null || result == null || currentUi == null
            || !currentUi.getAsBoolean())
            throw new IOException(
                "Original explicit restoration UI required");
        synchronized (target) {
            if (target.restoreAttempted)
                throw new IOException(
                    "Original ID restoration remains held");
            // Latched before any work and never reset, so a failed restore also holds the target
            // permanently.
            target.restoreAttempted = true;
        }
        try {
            result.requireLocation(target);
            synchronized (SessionStore.class) {
                // Restoring proceeds only while no start or preparation exists and starts are not
                // refused.
                if (!DEVICE_ID.available() ||
                        currentOwnerStart != null || currentStartPreparation59 != null || startPersistenceRefused)
                    throw new IOException(
                        "Original no-Start restoration scope changed");
            }
            String code = result.resolved();
            // The resolved code must be nine digits and differ from the captured code, so
            // restoring the same code is rejected.
            if (code == null || !code.matches("[0-9]{9}") ||
                code.equals(target.image.get(KEY_CODE)))
                throw new IOException(
                    "Only a different actual uniquely located existing ID may be restored");
            if (!currentUi.getAsBoolean())
                throw new IOException("Original restoration UI withdrew");
            // Only KEY_CODE is written, then the whole file is reread. It must equal the captured
            // image with just the code swapped, so any other write since capture makes the restore
            // fail.
            boolean acknowledged = target.prefs.edit()
                .putString(KEY_CODE, code).commit();
            Map<String, Object> expected = new HashMap<>(target.image);
            expected.put(KEY_CODE, code);
            if (!acknowledged || !expected.equals(copyLocationImage61(
                    target.prefs.getAll())))
                throw new IOException(
                    "Existing ID restoration was not durably acknowledged");
            // Scope and UI are checked again after the save. A failure here throws even though the
            // new code has already been written.
            synchronized (SessionStore.class) {
                if (!DEVICE_ID.available() ||
                        currentOwnerStart != null || currentStartPreparation59 != null || startPersistenceRefused)
                    throw new IOException(
                        "Original restoration scope changed during save");
            }
            if (!currentUi.getAsBoolean())
                throw new IOException(
                    "Original restoration UI changed during save");
            return new RestoredLocation61(target, result);
        } catch (Exception | Error error) {
            DEVICE_ID.refuse();
            throw error;
        }
    }

    /** Groups the nine digits in threes. */
    static String formatCode(String code) {
        // Null or malformed input shows the placeholder; for example, 407215938 becomes 407 215
        // 938.
        if (code == null || !code.matches("[0-9]{9}"))
            return "--- --- ---";
        return code.substring(0, 3) + " "
            + code.substring(3, 6) + " "
            + code.substring(6, 9);
    }
}
