/*
 * Coordinates one process-wide support-capture session as a state machine driven from a single
 * thread, with two paths that end in a Lease. In the projection path, prepare stores a Pending
 * record and returns a Receipt. claimPromptLaunch and consumeResult then move the record from
 * PROMPT_PENDING to APPROVED, markDispatched moves it to DISPATCHED, and acceptService exchanges
 * it for a Lease; enableSupportedRestore may commit an unattended start while the record is
 * APPROVED. In the accessibility path, prepareOwnerAccessibility commits an unattended start and
 * returns an OwnerAccessibilityReceipt, which markOwnerAccessibilityDispatched and
 * acceptOwnerAccessibility turn into a Lease. Each step re-matches epoch, nonce and code against
 * the one held record and rechecks SessionStore, and only one Lease is held until retireLease.
 */
package com.dratara.app;

import android.content.Context;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Owns the only live relationship between a consented MediaProjection request and an
 * accessibility-service lifetime.
 */
final class SupportCaptureBroker {
    /**
     * Shared generator used only by randomLabel.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Process-wide instance, written only inside the class lock held by forProcess.
     */
    private static SupportCaptureBroker process;

    /**
     * Passed to every SessionStore check and to each owner made by newUiOwner.
     */
    private final Context applicationContext;
    /**
     * One code range shared by this broker and all its owners, so codes from both paths come from
     * the same sequence and are not reused within this broker.
     */
    private final SupportCaptureRequestOwner.RequestCodes codes;
    /**
     * Supplies the epoch and every nonce; each value passes through nextLabel's format check
     * before use.
     */
    private final Supplier<String> labels;
    /**
     * Fixed for the life of this broker, so a receipt made by another broker instance fails every
     * match.
     */
    private final String epoch;
    /**
     * Captured by the constructor, so the thread that first calls forProcess is the only one later
     * calls may use.
     */
    private final Thread ownerThread = Thread.currentThread();

    /**
     * Holds the single projection-path record; clearPending empties it together with ownerPending,
     * so the two paths never hold records at once after a prepare.
     */
    private Pending pending;
    private OwnerPending ownerPending;
    /**
     * The single live lease; while it is set, both prepare methods and both accept methods refuse.
     */
    private Lease accepted;
    /**
     * Remembers which path the last ticket object was first prepared for, compared by reference in
     * selectSource.
     */
    private SessionStore.OwnerStart selectedTicket;
    private Source selectedSource;

    /**
     * The first call builds the broker on its calling thread with codes 1000 to 65535 and random
     * labels; every call, including the first, then throws IllegalStateException unless made on
     * that thread.
     */
    static synchronized SupportCaptureBroker forProcess(Context context) {
        if (process == null) {
            process = new SupportCaptureBroker(
                    context,
                    new SupportCaptureRequestOwner.RequestCodes(1000, 65535),
                    SupportCaptureBroker::randomLabel);
        }
        process.requireOwnerThread();
        return process;
    }

    /**
     * 32 random bytes encode to exactly 43 URL-safe characters without padding, which is the only
     * shape nextLabel accepts.
     */
    private static String randomLabel() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    SupportCaptureBroker(
            Context context,
            SupportCaptureRequestOwner.RequestCodes codes,
            Supplier<String> labels) {
        this.applicationContext = Objects.requireNonNull(context);
        this.codes = Objects.requireNonNull(codes);
        this.labels = Objects.requireNonNull(labels);
        // The epoch is drawn here, so a label supplier that returns a malformed value makes
        // construction fail.
        this.epoch = nextLabel();
    }

    /**
     * The new owner captures the calling thread as its own, which the check above makes the
     * broker's thread; it draws codes from the shared range.
     */
    SupportCaptureRequestOwner newUiOwner() {
        requireOwnerThread();
        return new SupportCaptureRequestOwner(applicationContext, codes);
    }

    /**
     * Returns null when a lease is live, when the device code or ticket is no longer current, or
     * when this ticket object was already prepared for the accessibility path.
     */
    Receipt prepare(SupportCaptureRequestOwner owner,
                    SessionStore.OwnerStart ticket,
                    String deviceId,
                    boolean playbackAudio) {
        requireOwnerThread();
        Objects.requireNonNull(owner);
        // selectSource runs last, so the path is recorded only after the other checks pass; it
        // stays recorded even if a later step returns null.
        if (accepted != null
                || !SessionStore.isCurrentDeviceCode(applicationContext, deviceId)
                || !SessionStore.isCurrentOwnerStart(applicationContext, ticket)
                || !selectSource(ticket, Source.GENUINE_PROJECTION_RESULT)) {
            return null;
        }

        // Drops any earlier record of either path and tells the earlier projection owner to
        // discard its request before a new one is made.
        clearPending();
        SupportCaptureRequestOwner.Request request =
                owner.prepare(ticket, deviceId, playbackAudio);
        if (request == null) return null;
        String nonce;
        try {
            nonce = nextLabel();
        } catch (RuntimeException unavailable) {
            owner.discardPending();
            throw unavailable;
        }
        // Rechecks after nonce generation, because the owner's start can stop being current in
        // between.
        if (!owner.pendingCurrent(request)) return null;

        Receipt receipt = new Receipt(
                epoch,
                nonce,
                request.code(),
                request.deviceId(),
                request.playbackAudio());
        // The record is stored only after every check has passed, so a null return leaves pending
        // empty.
        pending = new Pending(owner, request, ticket, receipt);
        return receipt;
    }

    /**
     * Requires API level 30 or higher, no playback audio, and an enabled, connected service; any
     * failed condition returns null without changing state.
     */
    OwnerAccessibilityReceipt prepareOwnerAccessibility(
            SupportCaptureRequestOwner owner,
            SessionStore.OwnerStart ticket,
            String deviceId,
            int sdkInt,
            boolean playbackAudio,
            boolean enabled,
            boolean connected) {
        requireOwnerThread();
        Objects.requireNonNull(owner);
        if (sdkInt < 30
                || playbackAudio
                || !enabled
                || !connected
                || accepted != null
                || !owner.acknowledgedStartCurrent(ticket)
                || !SessionStore.isCurrentDeviceCode(applicationContext, deviceId)
                || !selectSource(ticket, Source.OWNER_ACCESSIBILITY)) {
            return null;
        }

        clearPending();
        // Reserves a code from the shared range without involving owner.prepare, so the owner
        // holds no request on this path.
        int code = codes.reserve();
        String nonce = nextLabel();
        // Start and device are checked again after the reservation and nonce generation, and a
        // failure here leaves the reserved code unused.
        if (!owner.acknowledgedStartCurrent(ticket)
                || !SessionStore.isCurrentDeviceCode(applicationContext, deviceId)) {
            return null;
        }

        OwnerAccessibilityReceipt receipt =
                new OwnerAccessibilityReceipt(epoch, nonce, code, deviceId);
        OwnerPending candidate = new OwnerPending(owner, ticket, receipt);
        // Stored before the commit, because ownerPendingCurrent needs ownerPending to be this
        // candidate and unattended mode enabled, and the second can only hold after the commit.
        ownerPending = candidate;
        try {
            // The identity check catches the record being replaced or cleared while the commit
            // runs, and ownerPendingCurrent confirms that the commit enabled unattended mode.
            if (SessionStore.commitUnattendedStart(applicationContext, ticket)
                    && ownerPending == candidate
                    && ownerPendingCurrent(candidate)) {
                return receipt;
            }
            // Clears only its own record, so a newer record stored during the commit survives.
            if (ownerPending == candidate) ownerPending = null;
            return null;
        } catch (RuntimeException unavailable) {
            if (ownerPending == candidate) ownerPending = null;
            throw unavailable;
        }
    }

    /**
     * Succeeds once per record: a second call sees dispatched already set and returns false.
     */
    boolean markOwnerAccessibilityDispatched(OwnerAccessibilityReceipt receipt) {
        requireOwnerThread();
        OwnerPending candidate = matchedOwner(receipt);
        if (candidate == null || candidate.dispatched
                || !ownerPendingCurrent(candidate)) {
            return false;
        }
        candidate.dispatched = true;
        return true;
    }

    /**
     * Accepts only a record that was marked dispatched. Once a matched, dispatched record reaches
     * the try block, the finally clause drops it whether the checks pass or fail, so a failed
     * acceptance means starting over from prepareOwnerAccessibility.
     */
    Lease acceptOwnerAccessibility(String receiptEpoch,
                                   String nonce,
                                   int code,
                                   Object service,
                                   long serviceGeneration,
                                   String deviceId,
                                   int sdkInt,
                                   boolean playbackAudio,
                                   boolean enabled,
                                   boolean connected) {
        requireOwnerThread();
        OwnerPending candidate = matchedOwner(receiptEpoch, nonce, code);
        if (candidate == null || !candidate.dispatched) return null;
        try {
            if (accepted != null
                    || service == null
                    || serviceGeneration <= 0
                    || sdkInt < 30
                    || playbackAudio
                    || !enabled
                    || !connected
                    || !candidate.receipt.deviceId.equals(deviceId)
                    || !ownerPendingCurrent(candidate)) {
                return null;
            }

            // Accessibility leases never carry audio, in line with the playbackAudio refusal
            // above.
            Lease lease = new Lease(this,
                    candidate.ticket,
                    service,
                    serviceGeneration,
                    candidate.receipt.deviceId,
                    false,
                    Source.OWNER_ACCESSIBILITY);
            ownerPending = null;
            accepted = lease;
            return lease;
        } finally {
            if (ownerPending == candidate) ownerPending = null;
        }
    }

    /**
     * Drops the record only when the receipt matches it, so a stale receipt cannot clear a newer
     * record.
     */
    void discardOwnerAccessibility(OwnerAccessibilityReceipt receipt) {
        requireOwnerThread();
        if (matchedOwner(receipt) != null) ownerPending = null;
    }

    /**
     * Grants the prompt launch once per record. A recreated activity discards the whole pending
     * request instead, so the prompt cannot be launched twice.
     */
    boolean claimPromptLaunch(String receiptEpoch,
                              String nonce,
                              int code,
                              boolean activityRecreated) {
        requireOwnerThread();
        Pending candidate = matched(receiptEpoch, nonce, code);
        if (candidate == null) return false;
        if (activityRecreated) {
            clearPending();
            return false;
        }
        if (candidate.state != State.PROMPT_PENDING
                || candidate.launched
                || !pendingCurrent(candidate)) {
            return false;
        }
        candidate.launched = true;
        return true;
    }

    /**
     * Requires a prior successful claimPromptLaunch. owner.consume removes the owner's pending
     * request whenever the code matches, so a denial or stale start returns null and the record is
     * cleared. For example, approved false makes consume return null, null differs from the stored
     * request, and clearPending runs.
     */
    Receipt consumeResult(String receiptEpoch,
                          String nonce,
                          int code,
                          boolean approved) {
        requireOwnerThread();
        Pending candidate = matched(receiptEpoch, nonce, code);
        if (candidate == null || candidate.state != State.PROMPT_PENDING
                || !candidate.launched) {
            return null;
        }
        if (!pendingCurrent(candidate)) {
            clearPending();
            return null;
        }

        SupportCaptureRequestOwner.Request consumed =
                candidate.owner.consume(code, approved);
        // The identity comparison accepts only the exact request this record stored, not another
        // request that happens to share the code.
        if (consumed != candidate.request) {
            clearPending();
            return null;
        }
        // After approval the owner no longer holds the request as pending, so later steps check it
        // with approvedCurrent instead of pendingCurrent.
        candidate.state = State.APPROVED;
        return candidate.receipt;
    }

    /**
     * Leaves the state at APPROVED, so it may run before markDispatched. It requires API level 30
     * or higher and an enabled accessibility service, and a failed commit or a check that fails
     * after the commit discards the record.
     */
    boolean enableSupportedRestore(Receipt receipt,
                                   int sdkInt,
                                   boolean accessibilityEnabled) {
        requireOwnerThread();
        Pending candidate = matched(receipt);
        if (candidate == null || candidate.state != State.APPROVED
                || sdkInt < 30
                || !accessibilityEnabled
                || !approvedCurrent(candidate)) {
            return false;
        }
        try {
            boolean committed = candidate.owner.enableUnattended(candidate.request);
            // Rechecked after the commit because the commit may change what is current, or replace
            // the record.
            if (committed && pending == candidate && approvedCurrent(candidate)) {
                return true;
            }
            if (pending == candidate) clearPending();
            return false;
        } catch (RuntimeException unavailable) {
            if (pending == candidate) clearPending();
            throw unavailable;
        }
    }

    /**
     * Moves APPROVED to DISPATCHED once; a repeat call fails because the state has already moved
     * on.
     */
    boolean markDispatched(Receipt receipt) {
        requireOwnerThread();
        Pending candidate = matched(receipt);
        if (candidate == null || candidate.state != State.APPROVED
                || !approvedCurrent(candidate)) {
            return false;
        }
        candidate.state = State.DISPATCHED;
        return true;
    }

    /**
     * Unlike the accessibility path, an unmatched or undispatched receipt changes nothing, but a
     * matched, dispatched record that fails any check is cleared together with the owner's
     * request.
     */
    Lease acceptService(String receiptEpoch,
                        String nonce,
                        int code,
                        Object service,
                        long serviceGeneration,
                        String deviceId,
                        boolean playbackAudio,
                        boolean startedServiceApproved) {
        requireOwnerThread();
        Pending candidate = matched(receiptEpoch, nonce, code);
        if (candidate == null || candidate.state != State.DISPATCHED) return null;
        try {
            if (accepted != null
                    || service == null
                    || serviceGeneration <= 0
                    || !startedServiceApproved
                    || !approvedCurrent(candidate)
                    || !candidate.receipt.deviceId.equals(deviceId)
                    || candidate.receipt.audio != playbackAudio) {
                clearPending();
                return null;
            }

            Lease lease = new Lease(this,
                    candidate.ticket,
                    service,
                    serviceGeneration,
                    candidate.receipt.deviceId,
                    candidate.receipt.audio,
                    Source.GENUINE_PROJECTION_RESULT);
            // The record becomes the lease; only pending is cleared, because the owner already
            // gave up the request in consume.
            pending = null;
            accepted = lease;
            return lease;
        } catch (RuntimeException unavailable) {
            if (pending == candidate) clearPending();
            throw unavailable;
        }
    }

    /**
     * True only for the held lease with the same service object, compared by reference, and the
     * same generation while SessionStore still treats its ticket and device as current.
     * Accessibility leases also need unattended mode to stay enabled.
     */
    boolean currentLease(Lease lease, Object service, long serviceGeneration) {
        requireOwnerThread();
        return lease != null
                && lease.broker == this
                && accepted == lease
                && !lease.retired
                && lease.service == service
                && lease.generation == serviceGeneration
                && SessionStore.isCurrentOwnerStart(applicationContext, lease.ticket)
                && SessionStore.isCurrentDeviceCode(applicationContext, lease.deviceId)
                && (lease.source != Source.OWNER_ACCESSIBILITY
                || SessionStore.isUnattendedEnabled(applicationContext));
    }

    /**
     * A call whose lease, service or generation does not match does nothing. The retired flag
     * makes any other reference to this lease fail currentLease.
     */
    void retireLease(Lease lease, Object service, long serviceGeneration) {
        requireOwnerThread();
        if (lease == null
                || accepted != lease
                || lease.broker != this
                || lease.service != service
                || lease.generation != serviceGeneration) {
            return;
        }
        lease.retired = true;
        accepted = null;
    }

    void retireUi(SupportCaptureRequestOwner owner) {
        requireOwnerThread();
        // The owner is retired before its records are dropped; clearPending also empties
        // ownerPending whatever its owner.
        Objects.requireNonNull(owner).retire();
        if (pending != null && pending.owner == owner) clearPending();
        if (ownerPending != null && ownerPending.owner == owner) {
            ownerPending = null;
        }
    }

    /**
     * Discards the projection record only for a matching receipt, leaving a newer request
     * untouched.
     */
    void discardLaunch(String receiptEpoch, String nonce, int code) {
        requireOwnerThread();
        if (matched(receiptEpoch, nonce, code) != null) clearPending();
    }

    /**
     * True only when the broker holds no record or lease and no cleanup is running; the final
     * answer then comes from SessionStore and UnattendedRestorePolicy.
     */
    boolean mayRestore(int sdkInt,
                       boolean unattendedEnabled,
                       boolean accessibilityEnabled,
                       boolean accessibilityConnected,
                       boolean hostRunning,
                       boolean cleanupInProgress) {
        requireOwnerThread();
        return pending == null
                && ownerPending == null
                && accepted == null
                && !cleanupInProgress
                && SessionStore.mayStartSupport(applicationContext)
                && UnattendedRestorePolicy.mayStartBoundHost(
                        sdkInt,
                        unattendedEnabled,
                        accessibilityEnabled,
                        accessibilityConnected,
                        hostRunning);
    }

    /**
     * Check for the stage before consumeResult, while the owner still holds the request as
     * pending.
     */
    private boolean pendingCurrent(Pending candidate) {
        return pending == candidate
                && candidate.owner.pendingCurrent(candidate.request)
                && SessionStore.isCurrentDeviceCode(applicationContext,
                candidate.receipt.deviceId);
    }

    /**
     * Check for the stages after consumeResult, when the owner treats the request as approved.
     */
    private boolean approvedCurrent(Pending candidate) {
        return pending == candidate
                && candidate.owner.current(candidate.request)
                && SessionStore.isCurrentDeviceCode(applicationContext,
                candidate.receipt.deviceId);
    }

    private Pending matched(Receipt receipt) {
        return receipt == null
                ? null
                : matched(receipt.epoch, receipt.nonce, receipt.code);
    }

    /**
     * The epoch is compared against this broker, not the stored receipt, which matches it by
     * construction; a null nonce or epoch argument matches nothing.
     */
    private Pending matched(String receiptEpoch, String nonce, int code) {
        Pending candidate = pending;
        return candidate != null
                && epoch.equals(receiptEpoch)
                && candidate.receipt.nonce.equals(nonce)
                && candidate.receipt.code == code
                ? candidate
                : null;
    }

    /**
     * Unlike pendingCurrent, this also needs unattended mode enabled, so it can pass only after
     * commitUnattendedStart has succeeded.
     */
    private boolean ownerPendingCurrent(OwnerPending candidate) {
        return ownerPending == candidate
                && candidate.owner.acknowledgedStartCurrent(candidate.ticket)
                && SessionStore.isCurrentDeviceCode(applicationContext,
                candidate.receipt.deviceId)
                && SessionStore.isUnattendedEnabled(applicationContext);
    }

    private OwnerPending matchedOwner(OwnerAccessibilityReceipt receipt) {
        return receipt == null ? null : matchedOwner(
                receipt.epoch,
                receipt.nonce,
                receipt.code);
    }

    private OwnerPending matchedOwner(String receiptEpoch, String nonce, int code) {
        OwnerPending candidate = ownerPending;
        return candidate != null
                && epoch.equals(receiptEpoch)
                && candidate.receipt.nonce.equals(nonce)
                && candidate.receipt.code == code
                ? candidate
                : null;
    }

    /**
     * The first path prepared for a ticket object wins. For example, prepare with ticket T selects
     * the projection path, and a later prepareOwnerAccessibility with T then returns null; a
     * different ticket object resets the choice.
     */
    private boolean selectSource(SessionStore.OwnerStart ticket, Source source) {
        if (selectedTicket == ticket) return selectedSource == source;
        selectedTicket = ticket;
        selectedSource = source;
        return true;
    }

    /**
     * Both records are cleared, but only the projection owner is told to discard, because the
     * accessibility path leaves no request in the owner.
     */
    private void clearPending() {
        Pending old = pending;
        pending = null;
        ownerPending = null;
        if (old != null) old.owner.discardPending();
    }

    /**
     * Accepts only 43 characters from the URL-safe alphabet. The decode and re-encode round trip
     * rejects strings whose last character sets the unused low bits, so each accepted label stands
     * for exactly one 32-byte value.
     */
    private String nextLabel() {
        String label = Objects.requireNonNull(labels.get());
        if (!label.matches("[A-Za-z0-9_-]{43}")
                || !Base64.encodeToString(Base64.decode(label,
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)
                .equals(label)) {
            throw new IllegalArgumentException(
                    "Invalid process/request correlation label");
        }
        return label;
    }

    /**
     * Everything runs on one thread, so these fields need no locks.
     */
    private void requireOwnerThread() {
        if (Thread.currentThread() != ownerThread) {
            throw new IllegalStateException(
                    "Capture ownership requires original UI thread");
        }
    }

    @Override
    public String toString() {
        // Returns a fixed string, so logging the broker never prints its fields.
        return "SupportCaptureBroker[redacted]";
    }

    /**
     * Steps of a projection record in order; each step may only move one stage forward.
     */
    private enum State {
        PROMPT_PENDING,
        APPROVED,
        DISPATCHED
    }

    enum Source {
        GENUINE_PROJECTION_RESULT,
        OWNER_ACCESSIBILITY
    }

    /**
     * matched compares only epoch, nonce and code; acceptService compares deviceId and audio
     * separately against the values the service reports.
     */
    static final class Receipt {
        private final String epoch;
        private final String nonce;
        private final int code;
        private final String deviceId;
        private final boolean audio;

        private Receipt(String epoch,
                        String nonce,
                        int code,
                        String deviceId,
                        boolean audio) {
            this.epoch = epoch;
            this.nonce = nonce;
            this.code = code;
            this.deviceId = deviceId;
            this.audio = audio;
        }

        int code() { return code; }
        String epoch() { return epoch; }
        String nonce() { return nonce; }
        boolean audio() { return audio; }
        String deviceId() { return deviceId; }

        @Override
        public String toString() {
            return "CaptureReceipt[redacted]";
        }
    }

    private static final class Pending {
        final SupportCaptureRequestOwner owner;
        final SupportCaptureRequestOwner.Request request;
        final SessionStore.OwnerStart ticket;
        final Receipt receipt;
        /**
         * Starts at PROMPT_PENDING; launched records that claimPromptLaunch has already granted
         * the prompt.
         */
        State state = State.PROMPT_PENDING;
        boolean launched;

        Pending(SupportCaptureRequestOwner owner,
                SupportCaptureRequestOwner.Request request,
                SessionStore.OwnerStart ticket,
                Receipt receipt) {
            this.owner = owner;
            this.request = request;
            this.ticket = ticket;
            this.receipt = receipt;
        }
    }

    /**
     * Carries no audio flag, because the accessibility path refuses playback audio.
     */
    static final class OwnerAccessibilityReceipt {
        private final String epoch;
        private final String nonce;
        private final int code;
        private final String deviceId;

        private OwnerAccessibilityReceipt(
                String epoch, String nonce, int code, String deviceId) {
            this.epoch = epoch;
            this.nonce = nonce;
            this.code = code;
            this.deviceId = deviceId;
        }

        int code() { return code; }
        String epoch() { return epoch; }
        String nonce() { return nonce; }
        String deviceId() { return deviceId; }

        @Override
        public String toString() {
            return "OwnerAccessibilityReceipt[redacted]";
        }
    }

    private static final class OwnerPending {
        final SupportCaptureRequestOwner owner;
        final SessionStore.OwnerStart ticket;
        final OwnerAccessibilityReceipt receipt;
        /**
         * Set once by markOwnerAccessibilityDispatched; acceptOwnerAccessibility needs it.
         */
        boolean dispatched;

        OwnerPending(SupportCaptureRequestOwner owner,
                     SessionStore.OwnerStart ticket,
                     OwnerAccessibilityReceipt receipt) {
            this.owner = owner;
            this.ticket = ticket;
            this.receipt = receipt;
        }
    }

    /**
     * Works as an identity token: currentLease and retireLease compare it and its service by
     * reference, and broker lets them reject a lease issued by another broker.
     */
    static final class Lease {
        private final SupportCaptureBroker broker;
        private final SessionStore.OwnerStart ticket;
        private final Object service;
        private final long generation;
        private final String deviceId;
        private final boolean audio;
        private final Source source;
        private boolean retired;

        private Lease(SupportCaptureBroker broker,
                      SessionStore.OwnerStart ticket,
                      Object service,
                      long generation,
                      String deviceId,
                      boolean audio,
                      Source source) {
            this.broker = broker;
            this.ticket = ticket;
            this.service = service;
            this.generation = generation;
            this.deviceId = deviceId;
            this.audio = audio;
            this.source = source;
        }

        boolean audio() { return audio; }
        String deviceId() { return deviceId; }
        Source source() { return source; }

        @Override
        public String toString() {
            return "CaptureServiceLease[redacted]";
        }
    }
}
