package com.dratara.app;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class HostAssignmentProcessOwner {
    private static HostAssignmentProcessOwner process;
    private Mutation active;
    private AuthTicket59 auth59;
    private Bootstrap bootstrap;
    private CommittedAccount59 committedAccount59;
    private Epoch current;
    private ExternalMove62 externalMove62;
    private PersonalGuestSetup63 personalGuest63;
    private Throwable processFailure;
    private RecoveryReservation62 recoveryReservation62;
    private ServiceRegistration service;
    private final Object lock = new Object();
    /**
     * Keyed by object identity, not equals().
     */
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59, ServiceRegistration> originalSourceCustody59 = new IdentityHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;

    interface PersonalGuestUi63 {
        boolean originalCurrent63();
        void originalResultOnMain63(String message);
    }

    private static final class PersonalGuestIntent63 {
        final HostAssignmentProcessOwner owner;
        final View action;
        final PersonalGuestUi63 ui;
        final String device;
        final String version;
        final View root;
        final Object window;
        Throwable failure;

        PersonalGuestIntent63(HostAssignmentProcessOwner original, View actionValue, PersonalGuestUi63 uiValue, String deviceValue, String versionValue) {
            owner = original;
            action = actionValue;
            ui = uiValue;
            device = deviceValue;
            version = versionValue;
            // Root and window token are captured now, so a later detach, reattach or window change
            // makes requireOnMain63 fail.
            root = actionValue.getRootView();
            window = actionValue.getWindowToken();
        }

        void requireOnMain63() throws Exception {
            owner.requireMain();
            // Fails when the intent already failed, the view is hidden, detached or in another
            // window, or the UI is no longer current.
            if (failure != null || window == null || !action.isAttachedToWindow() || !action.isShown() ||
                    action.getRootView() != root || action.getWindowToken() != window || !ui.originalCurrent63()) {
                throw personalGuestHeld63();
            }
            synchronized (owner.lock) {
                // Also fails once this owner is no longer the process instance or the process has
                // failed.
                if (process != owner || owner.processFailure != null) throw personalGuestHeld63();
            }
        }
    }

    /**
     * Lifecycle flags are set in order: startEntered, startReturned, entered, bodyReturned,
     * joined, postReturned, mainEntered, mainBodyNormal, observerPostReturned, mainReturned.
     */
    private static final class PersonalGuestAttempt63 {
        final PersonalGuestSetup63 owner;
        final PersonalGuestIntent63 intent;
        final long beganNanos = System.nanoTime();
        final Thread worker;
        boolean entered;
        boolean bodyReturned;
        boolean startEntered;
        boolean startReturned;
        boolean joined;
        boolean postReturned;
        boolean mainEntered;
        boolean mainBodyNormal;
        boolean observerPostReturned;
        boolean mainReturned;
        boolean confirmationEntered;
        boolean confirmed;
        Throwable failure;
        Error firstError;
        Runnable mainBody;
        Runnable mainObserver;
        PersonalGuestSetupStore63.PreparedProof63 proof;
        PersonalGuestEnrollmentHttp63 http;
        PersonalGuestEnrollmentHttp63.Committed20163 committed;
        PersonalGuestCandidate63.PersonalConfirmation63 confirmation;

        PersonalGuestAttempt63(PersonalGuestSetup63 original, PersonalGuestIntent63 authority) {
            owner = original;
            intent = authority;
            // Built here but started only by superviseOriginal63. As a daemon it does not keep the
            // process alive, and the handler keeps only this worker's uncaught throwable.
            worker = new Thread(null, () -> owner.runOriginal63(this),
                    "front-support-explicit-personal-host63", 0L);
            worker.setDaemon(true);
            worker.setUncaughtExceptionHandler((thread, raw) -> {
                if (thread == worker) retain(raw);
            });
        }

        // Keeps the first failure and, separately, the first Error seen by this attempt.
        void retain(Throwable raw) {
            // Held under the process lock, so the supervisor and main-thread checks see a
            // consistent failure state.
            synchronized (owner.owner.lock) {
                if (failure == null) failure = raw;
                if (raw instanceof Error && firstError == null) firstError = (Error) raw;
            }
        }
    }

    static final class PersonalGuestSetup63 {
        final HostAssignmentProcessOwner owner;
        final String operation = UUID.randomUUID().toString();
        final Epoch originalEpoch;
        final Bootstrap originalCold;
        final String device;
        final String version;
        final String instance;
        final List<PersonalGuestAttempt63> attempts = new ArrayList<>();
        PersonalGuestSetupStore63 storage;
        PersonalGuestCandidate63.Absent63 absence;
        PersonalGuestSetupStore63.Pending63 pending;
        PersonalGuestCandidate63 candidate;
        PersonalGuestAttempt63 attempt;
        PersonalGuestAttemptReturned63 previous;
        Bootstrap nextBootstrap;

        PersonalGuestSetup63(HostAssignmentProcessOwner original, PersonalGuestIntent63 authority,
                             Epoch epoch, Bootstrap cold) {
            owner = original;
            originalEpoch = epoch;
            originalCold = cold;
            device = authority.device;
            version = authority.version;
            instance = "android-personal-" + operation;
            attempt = new PersonalGuestAttempt63(this, authority);
            attempts.add(attempt);
        }

        // Only the current attempt's worker thread may pass, within 60 seconds of the attempt's creation.
        void requireWorker63() throws Exception {
            PersonalGuestAttempt63 current;
            synchronized (owner.lock) {
                current = attempt;
                requireIdentityLocked63();
                if (current == null || Thread.currentThread() != current.worker ||
                        !current.startEntered || !current.entered || current.bodyReturned ||
                        current.joined || current.failure != null || current.firstError != null) {
                    throw personalGuestHeld63();
                }
            }
            // 60_000_000_000 ns is 60 s. A negative elapsed value is refused as well, and so is an
            // interrupted worker.
            long elapsed = System.nanoTime() - current.beganNanos;
            if (elapsed < 0 || elapsed >= 60_000_000_000L || Thread.currentThread().isInterrupted()) {
                throw personalGuestHeld63();
            }
            if (!current.intent.ui.originalCurrent63()) throw personalGuestHeld63();
            // The store check runs outside the lock, so identity and attempt are checked again
            // afterwards in case either changed meanwhile.
            owner.store.requireOriginalUnassignedGuestImage63(originalEpoch.raw);
            synchronized (owner.lock) {
                requireIdentityLocked63();
                if (attempt != current || current.bodyReturned || current.failure != null) {
                    throw personalGuestHeld63();
                }
            }
        }

        /**
         * Caller must hold owner.lock. Passes only while this setup is the process's only
         * operation: the original epoch is current and withdrawn, the cold bootstrap is unchanged,
         * every other owner slot is empty and no next bootstrap exists yet.
         */
        private void requireIdentityLocked63() throws IOException {
            if (process != owner || owner.personalGuest63 != this ||
                    owner.current != originalEpoch || !originalEpoch.withdrawn ||
                    owner.bootstrap != originalCold || owner.processFailure != null ||
                    owner.active != null || owner.auth59 != null ||
                    owner.committedAccount59 != null || owner.recoveryReservation62 != null ||
                    owner.service != null || owner.externalMove62 != null ||
                    !owner.originalSourceCustody59.isEmpty() || nextBootstrap != null) {
                throw personalGuestHeld63();
            }
        }

        Context application63() throws Exception {
            requireWorker63();
            return owner.originalApplication;
        }

        void retainOriginalAbsence63(PersonalGuestCandidate63.Absent63 value) throws Exception {
            requireWorker63();
            // Set once; a second value or null is refused.
            if (absence != null || value == null) throw personalGuestHeld63();
            absence = value;
        }

        void requireOriginalAbsentGuestProvider63() throws Exception {
            requireWorker63();
            if (absence == null) throw personalGuestHeld63();
            absence.requireOriginal63(this);
        }

        void retainOriginalCandidate63(PersonalGuestCandidate63 value) throws Exception {
            requireWorker63();
            if (candidate != null || value == null) throw personalGuestHeld63();
            candidate = value;
        }

        /**
         * Requires the previous attempt to have ended negatively with its checkpoint written, and
         * its digest to match the supplied evidence.
         */
        void requirePreviousOriginalAttemptReturned63(Map<String, Object> publicEvidence) throws Exception {
            requireWorker63();
            PersonalGuestAttemptReturned63 negative = previous;
            if (negative == null || negative.positive != null || !negative.checkpointReturned ||
                    !negative.originalPublicDigest63().equals(publicEvidence.get("previousReturnDigest"))) {
                throw personalGuestHeld63();
            }
            negative.requirePrevious63(this);
        }

        /**
         * Starts a further attempt only after the current one ended with a written negative
         * checkpoint, and never beyond 64 attempts. The state is checked, the attempt is built
         * outside the lock, and then the check is repeated so a concurrent change is not
         * overwritten.
         */
        private void reserveContinuationOnMain63(PersonalGuestIntent63 authority) throws Exception {
            owner.requireMain();
            authority.requireOnMain63();
            PersonalGuestAttempt63 current;
            PersonalGuestAttemptReturned63 negative;
            synchronized (owner.lock) {
                requireIdentityLocked63();
                current = attempt;
                negative = previous;
                if (negative == null || negative.positive != null || !negative.checkpointReturned ||
                        negative.original != current || !device.equals(authority.device) ||
                        attempts.size() >= 64) {
                    throw personalGuestHeld63();
                }
            }
            negative.requirePrevious63(this);
            PersonalGuestAttempt63 next = new PersonalGuestAttempt63(this, authority);
            synchronized (owner.lock) {
                requireIdentityLocked63();
                if (attempt != current || previous != negative || !negative.checkpointReturned) {
                    throw personalGuestHeld63();
                }
                attempts.add(next);
                attempt = next;
            }
            owner.enqueue(() -> superviseOriginal63(next));
        }

        /**
         * Runs at most once per attempt, and only on its own worker while it is still the current
         * attempt.
         */
        private void runOriginal63(PersonalGuestAttempt63 current) {
            synchronized (owner.lock) {
                if (attempt != current || Thread.currentThread() != current.worker ||
                        !current.startEntered || current.entered) {
                    current.retain(personalGuestHeld63());
                    return;
                }
                current.entered = true;
            }
            try {
                requireWorker63();
                // Storage is null only for the first attempt, and later attempts reuse pending and
                // candidate. The candidate is reserved and persisted as unconfirmed before any
                // network call.
                if (storage == null) {
                    storage = new PersonalGuestSetupStore63(this, owner.originalApplication);
                    PersonalGuestSetupStore63.Raw63 raw = storage.readOriginal63();
                    PersonalGuestCandidate63.Absent63 observed =
                            PersonalGuestCandidate63.observeAbsent63(this);
                    pending = storage.reserveAbsentOriginal63(
                            raw, device, originalEpoch.raw.revision(), operation);
                    candidate = PersonalGuestCandidate63.prepareOriginal63(
                            this, pending, observed, device, instance, version);
                    pending.retainEncryptedCandidate63(candidate);
                    candidate.persistOriginalUnconfirmed63();
                }
                // Each attempt takes a fresh proof number from the same pending reservation.
                long proofNumber = pending.beginOriginalProof63();
                pending.decryptOriginalCandidate63(candidate);
                current.proof = candidate.prepareOriginalProof63(proofNumber);
                requireWorker63();
                current.http = new PersonalGuestEnrollmentHttp63(this, current.proof);
                current.committed = current.http.runOriginal63();
                requireWorker63();
                // Set before confirming so that a throw inside confirmOriginal63 is never recorded
                // as a negative return; finishOriginalOnSupervisor63 writes a negative checkpoint
                // only while this is false.
                current.confirmationEntered = true;
                current.confirmation = candidate.confirmOriginal63(current.committed, current.proof);
                pending.acknowledgeOriginalConfirmed63(current.confirmation);
                requireWorker63();
                current.confirmed = true;
            } catch (Throwable raw) {
                current.retain(raw);
            } finally {
                // Always set, even after a failure, so the supervisor can tell the body has ended.
                current.bodyReturned = true;
            }
        }

        /**
         * startEntered is set before start() because runOriginal63 refuses to run without it, and
         * setting it twice is refused, so a worker is started at most once.
         */
        private void superviseOriginal63(PersonalGuestAttempt63 current) throws Exception {
            owner.requireSupervisor();
            synchronized (owner.lock) {
                requireIdentityLocked63();
                if (attempt != current || current.startEntered) throw personalGuestHeld63();
                current.startEntered = true;
            }
            try {
                current.worker.start();
                current.startReturned = true;
            } catch (Throwable raw) {
                current.retain(raw);
                preserveFatalOrInterrupt(raw);
                return;
            }
            // Wait for the worker only for what is left of the attempt's 60 second budget.
            long remainingNanos = 60_000_000_000L - (System.nanoTime() - current.beganNanos);
            if (remainingNanos > 0) {
                current.worker.join(remainingNanos / 1_000_000L,
                        (int) (remainingNanos % 1_000_000L));
            }
            synchronized (owner.lock) {
                current.joined = current.worker.getState() == Thread.State.TERMINATED &&
                        !current.worker.isAlive();
                // Returns with no post when the worker is still running, failed with an Error or
                // ran past its budget. No checkpoint follows, so no continuation can be reserved.
                if (!current.joined || !current.startReturned || !current.entered ||
                        !current.bodyReturned || current.firstError != null ||
                        System.nanoTime() - current.beganNanos >= 60_000_000_000L) return;
                current.mainBody = () -> receiveOriginalOnMain63(current);
                // Handler.post returns false when the main looper cannot accept the task, and that
                // is recorded as a failure.
                current.postReturned = owner.main.post(current.mainBody);
                if (!current.postReturned) current.retain(personalGuestHeld63());
            }
        }

        private void receiveOriginalOnMain63(PersonalGuestAttempt63 current) {
            try {
                owner.requireMain();
                synchronized (owner.lock) {
                    requireIdentityLocked63();
                    if (attempt != current || !current.joined || !current.postReturned ||
                            current.mainEntered || System.nanoTime() - current.beganNanos >= 60_000_000_000L) {
                        throw personalGuestHeld63();
                    }
                    current.mainEntered = true;
                }
                // The message is shown only while the UI that started the attempt is still
                // current.
                if (current.intent.ui.originalCurrent63()) {
                    current.intent.ui.originalResultOnMain63(current.confirmed
                            ? "Personal Host enrollment was confirmed. Checking the original saved credential; remote permission is still separate."
                            : "Personal Host setup stopped. Its original candidate was preserved; do not reinstall or reset it.");
                }
                synchronized (owner.lock) {
                    current.mainBodyNormal = true;
                    // Posts a second main-loop task, so mainReturned is set only after the result
                    // body has finished normally.
                    current.mainObserver = () -> observeMainReturn63(current);
                    current.observerPostReturned = owner.main.post(current.mainObserver);
                    if (!current.observerPostReturned) throw personalGuestHeld63();
                }
            } catch (Throwable raw) {
                current.retain(raw);
                preserveFatalOrInterrupt(raw);
            }
        }

        private void observeMainReturn63(PersonalGuestAttempt63 current) {
            try {
                owner.requireMain();
                synchronized (owner.lock) {
                    requireIdentityLocked63();
                    if (attempt != current || !current.mainEntered || !current.mainBodyNormal ||
                            !current.observerPostReturned || current.mainReturned ||
                            System.nanoTime() - current.beganNanos >= 60_000_000_000L) {
                        throw personalGuestHeld63();
                    }
                    current.mainReturned = true;
                }
                owner.enqueue(() -> finishOriginalOnSupervisor63(current));
            } catch (Throwable raw) {
                current.retain(raw);
                preserveFatalOrInterrupt(raw);
            }
        }

        private void finishOriginalOnSupervisor63(PersonalGuestAttempt63 current) throws Exception {
            owner.requireSupervisor();
            synchronized (owner.lock) {
                requireIdentityLocked63();
                if (attempt != current || !current.joined || !current.mainReturned ||
                        !current.postReturned || current.firstError != null ||
                        System.nanoTime() - current.beganNanos >= 60_000_000_000L) {
                    throw personalGuestHeld63();
                }
            }
            // Positive path, in order: record the checkpoint as previous, persist it, mark it
            // returned, then recheck the budget before replacing the bootstrap.
            if (current.confirmed && current.failure == null && current.confirmation != null &&
                    current.committed != null) {
                PersonalGuestAttemptReturned63 positive =
                        new PersonalGuestAttemptReturned63(this, current, current.confirmation);
                synchronized (owner.lock) {
                    previous = positive;
                    positive.checkpointEntered = true;
                }
                pending.acknowledgeOriginalCompletedReturn63(positive);
                synchronized (owner.lock) {
                    positive.checkpointReturned = true;
                }
                // Past the budget, the written positive checkpoint stays but no new bootstrap is
                // started.
                if (System.nanoTime() - current.beganNanos >= 60_000_000_000L) {
                    throw personalGuestHeld63();
                }
                Bootstrap nextStart = new Bootstrap(owner, null, null, originalEpoch.raw, null);
                // A non-null nextBootstrap also makes requireIdentityLocked63 fail from here on.
                nextBootstrap = nextStart;
                synchronized (owner.lock) {
                    if (owner.personalGuest63 != this || owner.current != originalEpoch ||
                            owner.bootstrap != originalCold) {
                        throw personalGuestHeld63();
                    }
                    // Once current is cleared and bootstrap replaced, requireIdentityLocked63
                    // fails for this setup, so every later guarded call on it throws.
                    owner.current = null;
                    owner.bootstrap = nextStart;
                }
                owner.superviseBootstrap(nextStart);
                return;
            }
            // A negative checkpoint needs a returned transport and no confirmation attempt. A
            // failure before the transport returned writes no checkpoint, so
            // reserveContinuationOnMain63 then refuses any further attempt.
            if (!current.confirmationEntered && current.http != null &&
                    current.http.originalTransportReturned63()) {
                PersonalGuestAttemptReturned63 negative = new PersonalGuestAttemptReturned63(this, current);
                synchronized (owner.lock) {
                    previous = negative;
                    negative.checkpointEntered = true;
                }
                pending.acknowledgeOriginalNegativeReturn63(negative);
                synchronized (owner.lock) {
                    negative.checkpointReturned = true;
                }
            }
        }

        /**
         * Fixed text, so no setup state appears in string output.
         */
        @Override
        public String toString() {
            return "OriginalPersonalGuestSetup63[REDACTED_NOT_GUEST_OR_CAPTURE_AUTHORITY]";
        }
    }

    static final class PersonalGuestAttemptReturned63 {
        private final PersonalGuestSetup63 owner;
        private final PersonalGuestAttempt63 original;
        private final PersonalGuestCandidate63.PersonalConfirmation63 positive;
        private final String digest;
        private boolean checkpointEntered;
        private boolean checkpointReturned;

        private PersonalGuestAttemptReturned63(PersonalGuestSetup63 authority, PersonalGuestAttempt63 current)
                throws Exception {
            this(authority, current, null);
        }

        private PersonalGuestAttemptReturned63(PersonalGuestSetup63 authority, PersonalGuestAttempt63 current,
                                               PersonalGuestCandidate63.PersonalConfirmation63 confirmed)
                throws Exception {
            owner = authority;
            original = current;
            positive = confirmed;
            // ASCII digest over a prefix that differs for negative and confirmed returns, the
            // operation id and the attempt's index, where the second attempt has index 1. It is
            // compared with "previousReturnDigest" in requirePreviousOriginalAttemptReturned63.
            digest = AndroidManualPreauthWire63.hash(((confirmed == null
                    ? "FRONT-SUPPORT-PERSONAL-GUEST-NEGATIVE-RETURN/1\n"
                    : "FRONT-SUPPORT-PERSONAL-GUEST-CONFIRMED-RETURN/1\n") +
                    authority.operation + "\n" + authority.attempts.indexOf(current))
                    .getBytes(StandardCharsets.US_ASCII));
            requirePrevious63(authority);
        }

        /**
         * Requires the attempt's whole lifecycle to have completed and its transport to have
         * returned. A negative record must never have entered confirmation, and a positive one
         * must hold this attempt's own confirmation.
         */
        private void requirePrevious63(PersonalGuestSetup63 authority) throws Exception {
            if (authority != owner || !owner.attempts.contains(original) ||
                    !original.startEntered || !original.startReturned ||
                    !original.entered || !original.bodyReturned || !original.joined ||
                    original.worker.getState() != Thread.State.TERMINATED || original.worker.isAlive() ||
                    !original.mainReturned || !original.postReturned ||
                    original.firstError != null || original.http == null ||
                    !original.http.originalTransportReturned63()) {
                throw personalGuestHeld63();
            }
            if (positive == null) {
                if (original.confirmationEntered) throw personalGuestHeld63();
            } else if (!original.confirmationEntered || !original.confirmed ||
                    original.failure != null || original.confirmation != positive ||
                    original.committed == null) {
                throw personalGuestHeld63();
            }
        }

        void requireNegativeCheckpointWriter63(PersonalGuestSetup63 authority,
                                               PersonalGuestSetupStore63.Pending63 attempt)
                throws Exception {
            if (positive != null) throw personalGuestHeld63();
            requireOriginalCheckpointWriter63(authority, attempt);
        }

        void requirePositiveCheckpointWriter63(PersonalGuestSetup63 authority,
                                               PersonalGuestSetupStore63.Pending63 attempt)
                throws Exception {
            if (positive == null) throw personalGuestHeld63();
            requireOriginalCheckpointWriter63(authority, attempt);
        }

        /**
         * Passes only on the supervisor, for the setup's current previous record, after
         * checkpointEntered and before checkpointReturned, so persistence can happen only between
         * those two flag writes.
         */
        void requireOriginalCheckpointWriter63(PersonalGuestSetup63 authority,
                                               PersonalGuestSetupStore63.Pending63 attempt)
                throws Exception {
            owner.owner.requireSupervisor();
            requirePrevious63(authority);
            synchronized (owner.owner.lock) {
                owner.requireIdentityLocked63();
                if (owner.previous != this || owner.attempt != original ||
                        owner.pending != attempt || !checkpointEntered ||
                        checkpointReturned ||
                        System.nanoTime() - original.beganNanos >= 60_000_000_000L) {
                    throw personalGuestHeld63();
                }
            }
        }

        String originalPublicDigest63() {
            return digest;
        }

        @Override
        public String toString() {
            return "OriginalPersonalGuestNegativeReturn63[NOT_SERVER_OUTCOME_OR_PHYSICAL_STOP]";
        }
    }
}
