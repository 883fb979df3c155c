/*
 * Binds one Service object to the shared HostAssignmentProcessOwner and relays that Service's
 * callbacks, all checked on the Android main thread. Construction goes only through
 * registerOnMain, which obtains the owner and a registration. Each later call must pass the same
 * receiver object, compared by reference, and fails after retireOnMain. Metadata intents are
 * forwarded only when they carry both a correlation extra and an action.
 */
package com.dratara.app;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Objects;

/** Forwards Service lifecycle events of one registered Service to the assignment process owner. */
final class HostAssignmentServiceBridge59 {
    /**
     * Intent extra key holding the correlation string that receiveMetadataOnMain requires.
     */
    static final String ORIGINAL_CORRELATION = "assignment_original_correlation";
    private final HostAssignmentProcessOwner owner;
    private final HostAssignmentProcessOwner.ServiceRegistration registration;
    private final Object originalService;
    /**
     * Set by retireOnMain and never reset, so every later receiver check throws.
     */
    private boolean retired;

    private HostAssignmentServiceBridge59(Context context, Object originalService) {
        requireMain();
        this.originalService = Objects.requireNonNull(originalService);
        owner = HostAssignmentProcessOwner.ensureOnMain(context);
        registration = owner.registerServiceOnMain(originalService);
    }
    static HostAssignmentServiceBridge59 registerOnMain(Context context, Object originalService) {
        // Refuses construction when the assignment gate reports that it is disabled.
        if (!HostAssignmentCallSite59.enabled())
            throw new IllegalStateException("Original assignment gate is disabled");
        return new HostAssignmentServiceBridge59(context, originalService);
    }

    HostAssignmentProcessOwner.AssignedHostCredential59 originalAssignedHostCredentialOnMain59(Object receiver) {
        requireReceiver(receiver); return owner.originalAssignedHostCredentialOnMain59();
    }

    HostAssignmentProcessOwner.GuestHostCredential63 originalGuestHostCredentialOnMain63(Object receiver) {
        requireReceiver(receiver); return owner.originalGuestHostCredentialOnMain63();
    }

    void holdSourceBeforeEntryOnMain59(Object receiver, int originalStartId,
            CaptureService.AssignmentSourceCustody59 source) {
        requireReceiver(receiver);
        owner.holdOriginalSourceOnMain59(registration, originalStartId, source);
    }

    void originalUnrelatedStartOnMain(Object receiver,
            int startId, boolean definitelyNotCapturing) {
        // Every unrelated start is noted, but the start id is recorded as not capturing only when
        // the caller says so.
        requireReceiver(receiver); owner.noteUnrelatedStartOnMain(registration);
        if (definitelyNotCapturing) owner.recordNotCapturingStartOnMain(registration, startId);
    }

    void receiveMetadataOnMain(Object receiver, Intent originalIntent, int startId,
            boolean definitelyNotCapturing, HostAssignmentProcessOwner.ServiceBody originalBody) {
        requireReceiver(receiver);
        Objects.requireNonNull(originalIntent); Objects.requireNonNull(originalBody);
        String correlation = originalIntent.getStringExtra(ORIGINAL_CORRELATION);
        String action = originalIntent.getAction();
        // Intents missing either the correlation extra or an action are refused before the owner
        // is told anything.
        if (correlation == null || action == null)
            throw new IllegalStateException("Unowned account envelope refused");
        // Capturing transitions are never accepted. The owner is told of the rejection using the
        // same exception object that is then thrown to the caller.
        if (!definitelyNotCapturing) {
            IllegalStateException closed = new IllegalStateException("Captured-source transition bridge is not qualified");
            owner.rejectOriginalTransitionOnMain(registration, correlation, action, closed);
            throw closed;
        }
        owner.acceptOriginalNotCapturingTransitionOnMain(
                registration, startId, correlation, action, originalBody);
    }

    void retireOnMain(Object receiver) {
        // The owner retires the registration first, so if that call throws, retired stays false.
        requireReceiver(receiver); owner.retireServiceOnMain(registration); retired = true;
    }

    private void requireReceiver(Object receiver) {
        requireMain();
        // Reference equality rather than equals(), so only the exact object given at registration
        // passes.
        if (retired || receiver != originalService)
            throw new IllegalStateException("Exact original Service required");
    }

    private static void requireMain() {
        if (Looper.myLooper() != Looper.getMainLooper()) { throw new IllegalStateException("Exact Android main callback required"); }
    }
    /**
     * Fixed text, so logging the bridge reveals no state.
     */
    @Override public String toString() { return "UnadoptedOriginalMetadataReceiver[redacted]"; }
}
