package com.dratara.app;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.function.BooleanSupplier;

/**
 * Process-wide owner of the original Host assignment.
 *
 * This is the process-wide owner held in the static field process. Its mutable fields are read and
 * written under lock. Methods named OnMain require the Android main looper.
 *
 * Owns the host sign-in state of this process. The mutable fields are read and written under lock,
 * and a recorded processFailure blocks later sign-in work.
 *
 * Owns one process-wide bootstrap and its published epoch. Every bootstrap field is read
 * and written only under lock, and current stays null until tryBootstrapPublishLocked accepts a
 * bootstrap.
 *
 * Process-wide custody for host assignment. At most one mutation is active at a time, tied to the
 * epoch it started from, and every adapter step checks again that it still holds that custody.
 *
 * Owns one process's host assignment state. Its fields are read together by
 * AssignedHostCredential59.currentLocked59 under lock, so any change to them decides whether an
 * already issued credential stays usable.
 *
 * Process-scoped serial owner for the original service.
 */
final class HostAssignmentProcessOwner {
    /**
     * Single owner for the whole process, created lazily by the first reservation. It is read and
     * written on the main thread without the lock, and no shown code ever clears it.
     */
    private static HostAssignmentProcessOwner process;
    /**
     * Guards active, current and processFailure, and also each adapter's one-shot state. All
     * custody checks take this one lock.
     */
    private final Object lock = new Object();
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;
    /**
     * A move whose history was transferred keeps its credential current only while the move is
     * still listed here.
     */
    private final List<ExternalMove62> externalMoveHistory62 = new ArrayList<>();
    /**
     * Keys compare by reference, so two custody objects that are equals() still occupy separate
     * entries, and any entry blocks a recovery reservation.
     */
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59, ServiceRegistration> originalSourceCustody59 = new IdentityHashMap<>();
    /**
     * All UI stages are posted through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private AuthTicket59 auth59;
    private CommittedAccount59 committedAccount59;
    private Epoch current;
    private ServiceRegistration service;
    private ExternalMove62 externalMove62;
    private RecoveryReservation62 recoveryReservation62;
    private PersonalGuestSetup63 personalGuest63;
    private PersonalGuestIntent63 personalGuestIntent63;
    private Mutation active;
    private Throwable processFailure;
    /**
     * The kind selects the callback. 0 is pending, 1 is publication, 2 is publication on the
     * next loop, 3 is notice, 4 is notice on the next loop. Every other value falls through to
     * pending on the next loop. Kinds 0 and 1 pass the move, and the others pass this body
     * instance itself.
     */
    private static final class ExternalMainBody62 implements Runnable {
        private final int kind;
        private final ExternalMove62 original;
        private ExternalMainBody62(ExternalMove62 original, int kind) {
            this.original = original;
            this.kind = kind;
        }
        @Override public void run() {
            HostAssignmentProcessOwner owner = original.owner;
            if (kind == 0) owner.receiveExternalPending62(original);
            else if (kind == 1) owner.receiveExternalPublication62(original);
            else if (kind == 2) owner.observeExternalPublicationOnNextLoop62(this);
            else if (kind == 3) owner.receiveExternalNotice62(this);
            else if (kind == 4) owner.observeExternalNoticeOnNextLoop62(this);
            else owner.observeExternalPendingOnNextLoop62(this);
        }
    }
    private void runExternalMove62(ExternalMove62 original) {
        try {
            try {
                synchronized (lock) {
                    // Entry gate: the body runs once, on this worker only, after
                    // superviseExternalMove62 set startAttempted, and only while this is the
                    // owner's current external move.
                    if (externalMove62 != original || Thread.currentThread() != original.worker ||
                            !original.startAttempted || original.entered || !original.currentLocked62())
                        throw externalMoveHeld62();
                    original.entered = true;
                }
                original.requireWorker62();
                original.floors = new CapabilityAuthorizationState(originalApplication, original.account.device);
                original.requester = HostExternalCompanyMoveHttp62.reserveRequesterOnWorker62(original.portal,
                        original.requesterEmail, original::workerCurrent62);
                original.requester.loginOriginalOnWorker62(original.password, original.factor);
                // Credentials are dropped as soon as login returns. The finally block clears them
                // again for paths that throw before this line.
                original.password = null; original.factor = null;
                store.transferSuccessfulProducerForMove62(original.account, original.raw);
                original.list = HostExternalCompanyMoveHttp62.readPending(original.account, original.portal,
                        original.hostSession, original.requester, original.key, original.observation, store,
                        original.raw, original.account.device, original.floors, original.location, original::workerCurrent62);
                original.requireWorker62();
                synchronized (lock) {
                    if (original.pendingBody != null) throw externalMoveHeld62();
                    original.pendingBody = new ExternalMainBody62(original, 0);
                    // Handler.post returns false when the main looper is quitting; that is a hold,
                    // not a retry. pendingPostReturned is set only after a successful post, and
                    // the pending barrier requires it.
                    if (!main.post(original.pendingBody)) throw externalMoveHeld62();
                    original.pendingPostReturned = true;
                    lock.notifyAll();
                }

                synchronized (lock) {
                    // Woken by notifyAll from the main-thread steps and the failure paths. The
                    // loop ends on a user choice, a recorded failure, a withdrawal, or when this
                    // move stops being current.
                    while (!original.choice && original.first == null && !original.withdrawn && original.currentLocked62()) {
                        long waited = System.nanoTime() - original.began;
                        // A bounded wait: 180_000_000_000 ns is 180 s, checked on each 250 ms
                        // poll. A negative difference is treated as a hold too, not as time still
                        // to wait.
                        if (waited < 0L || waited >= 180_000_000_000L) throw externalMoveHeld62();
                        lock.wait(250L);
                    }
                }
                original.requireWorker62();
                // A cancelled move ends as a normal return with nothing executed.
                // tryExternalPublishLocked62 later rejects a cancel that left a confirmation,
                // reservation, execution, journal or receipt behind.
                if (original.cancelled) {
                    synchronized (lock) { original.normalReturn = true; }
                    return;
                }
                if (!original.confirmed || original.selected == null || !original.reserved)
                    throw externalMoveHeld62();
                original.execution = HostExternalCompanyMoveHttp62.executionOriginal(original.selected);
                original.receipt = original.execution.execute();
                original.requireWorker62();
                // The receipt must belong to the journal this move opened. A missing journal or a
                // foreign receipt holds the move before any registration proof is read.
                if (original.journal == null || !original.receipt.belongsTo(original.journal))
                    throw externalMoveHeld62();
                original.cold = HostRegisteredAgentHttp61.openAfterExternalMove62(original.account, original.portal,
                        original.hostSession, original.key, store, original.journal, original.account.device,
                        original.floors, original::workerCurrent62);
                original.proof = original.cold.verify();
                original.requireWorker62();
                // Commit only when the cold proof reports registered and points to this move's
                // journal by identity.
                if (!original.proof.registered() || original.proof.externalMovePendingForStore62() != original.journal)
                    throw externalMoveHeld62();
                original.commit = store.commitRegisteredScope61(original.journal.pendingRaw62(), original.proof);
                original.material = original.cold.retain(original.commit);
                original.requireWorker62();
                original.epoch = new Epoch(this, original.commit.fresh(), original, original.material);
                original.requireWorker62();
                synchronized (lock) { original.normalReturn = true; }
            } catch (Throwable thrown) {
                // Every failure is recorded in original.first and waiters are woken, so the wait
                // loop and the supervisor both see it.
                synchronized (lock) {
                    original.first = first(original.first, thrown);
                    lock.notifyAll();
                }
                if (original.journal != null) original.journal.failed(thrown);
                preserveFatalOrInterrupt(thrown);
            } finally {
                original.password = null; original.factor = null;
                // Logout runs whenever a requester was reserved, failures included. A logout
                // failure is recorded the same way as a body failure.
                if (original.requester != null) {
                    try { original.requester.logoutOriginalOnWorker62(original.portal, original.hostSession); } catch (Throwable closed) {
                        synchronized (lock) {
                            original.first = first(original.first, closed);
                            lock.notifyAll();
                        }
                        if (original.journal != null) original.journal.failed(closed);
                        preserveFatalOrInterrupt(closed);
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }
    private void receiveExternalPending62(ExternalMove62 original) {
        try {
            requireMain();
            if (!original.ui.originalCurrentOnMain62(original)) throw externalMoveHeld62();
            synchronized (lock) {
                if (!original.currentLocked62() || original.pendingMainEntered || original.list == null)
                    throw externalMoveHeld62();
                original.pendingMainEntered = true;
            }
            original.ui.originalPendingOnMain62(original, original.list.originalRows());
            if (!original.ui.originalCurrentOnMain62(original)) throw externalMoveHeld62();
            synchronized (lock) {
                if (!original.currentLocked62() || original.pendingBarrier != null || !original.pendingPostReturned)
                    throw externalMoveHeld62();
                // The pending step counts as returned only one loop pass later. The kind-5 barrier
                // is posted behind the UI update, and it is what sets pendingMainReturned.
                original.pendingNormalCandidate = true;
                original.pendingBarrier = new ExternalMainBody62(original, 5);
                original.pendingBarrierPostReturned = main.post(original.pendingBarrier);
                if (!original.pendingBarrierPostReturned) throw externalMoveHeld62();
            }
        } catch (Throwable thrown) {
            synchronized (lock) {
                original.first = first(original.first, thrown);
                lock.notifyAll();
            }
            preserveFatalOrInterrupt(thrown);
        }
    }
    private void observeExternalPendingOnNextLoop62(ExternalMainBody62 actual) {
        ExternalMove62 original = actual.original;
        try {
            requireMain();
            if (!original.ui.originalCurrentOnMain62(original)) throw externalMoveHeld62();
            synchronized (lock) {
                // The barrier must be the exact instance that receiveExternalPending62 posted, and
                // it may complete only once.
                if (actual != original.pendingBarrier || actual.kind != 5 ||
                        !original.pendingNormalCandidate || !original.pendingBarrierPostReturned ||
                        !original.pendingPostReturned || original.pendingMainReturned ||
                        !original.currentLocked62()) throw externalMoveHeld62();
                original.pendingMainReturned = true;
                lock.notifyAll();
            }
        } catch (Throwable thrown) {
            synchronized (lock) {
                original.first = first(original.first, thrown);
                lock.notifyAll();
            }
            preserveFatalOrInterrupt(thrown);
        }
    }
    private void superviseExternalMove62(ExternalMove62 original) throws Exception {
        requireSupervisor();
        synchronized (lock) {
            // startAttempted is set under the lock before start, so a move is started at most
            // once.
            if (externalMove62 != original || original.startAttempted || !original.currentLocked62())
                throw externalMoveHeld62();
            original.startAttempted = true;
        }
        // If start throws, the worker never ran, and the failure goes straight to the outcome
        // notice.
        try { original.worker.start(); } catch (Throwable thrown) {
            synchronized (lock) { original.first = first(original.first, thrown); }
            queueExternalOutcome62(original);
            preserveFatalOrInterrupt(thrown);
            return;
        }
        original.worker.join();
        synchronized (lock) {
            // join alone is not taken as proof: the worker must also report not alive and
            // TERMINATED.
            original.joined = !original.worker.isAlive() &&
                    original.worker.getState() == Thread.State.TERMINATED;
            // Publication goes ahead only after a normal worker return with no failure, no
            // withdrawal and no process failure. Anything else records a hold and queues the
            // outcome notice.
            if (!original.joined || !original.normalReturn || original.first != null ||
                    original.withdrawn || processFailure != null)
                original.first = first(original.first, externalMoveHeld62());
            else original.queued = true;
        }
        if (original.first != null) {
            queueExternalOutcome62(original);
            return;
        }
        try {
            synchronized (lock) {
                if (original.publicationBody != null) throw externalMoveHeld62();
                original.publicationBody = new ExternalMainBody62(original, 1);
                if (!main.post(original.publicationBody)) throw externalMoveHeld62();
                original.postReturned = true;
            }
            // On the normal path this returns without posting, because no failure, publication or
            // finished cancel is recorded yet. It posts only if a failure was recorded.
            queueExternalOutcome62(original);
        } catch (Throwable thrown) {
            synchronized (lock) { original.first = first(original.first, thrown); }
            queueExternalOutcome62(original);
            preserveFatalOrInterrupt(thrown);
        }
    }
    private void receiveExternalPublication62(ExternalMove62 original) {
        try {
            requireMain();
            if (!original.ui.originalCurrentOnMain62(original)) throw externalMoveHeld62();
            synchronized (lock) {
                if (!original.currentLocked62() || !original.queued || original.mainEntered ||
                        original.first != null) throw externalMoveHeld62();
                if (!original.postReturned) throw externalMoveHeld62();
                original.mainEntered = true;
                original.publicationNormalCandidate = true;
                original.publicationBarrier = new ExternalMainBody62(original, 2);
                original.publicationBarrierPostReturned = main.post(original.publicationBarrier);
                if (!original.publicationBarrierPostReturned) throw externalMoveHeld62();
            }
            queueExternalOutcome62(original);
        } catch (Throwable thrown) {
            synchronized (lock) { original.first = first(original.first, thrown); }
            queueExternalOutcome62(original);
            preserveFatalOrInterrupt(thrown);
        }
    }
    private void observeExternalPublicationOnNextLoop62(ExternalMainBody62 actual) {
        ExternalMove62 original = actual.original;
        try {
            requireMain();
            if (!original.ui.originalCurrentOnMain62(original)) throw externalMoveHeld62();
            synchronized (lock) {
                if (actual != original.publicationBarrier || actual.kind != 2 ||
                        !original.publicationNormalCandidate || !original.publicationBarrierPostReturned ||
                        original.mainReturned ||
                        !original.postReturned || !original.currentLocked62())
                    throw externalMoveHeld62();
                original.mainReturned = true;
                // Publication happens only on this barrier pass, one loop after
                // receiveExternalPublication62, and only while the lock is held.
                tryExternalPublishLocked62(original);
            }
            queueExternalOutcome62(original);
        } catch (Throwable thrown) {
            synchronized (lock) { original.first = first(original.first, thrown); }
            queueExternalOutcome62(original);
            preserveFatalOrInterrupt(thrown);
        }
    }
    private void tryExternalPublishLocked62(ExternalMove62 original) throws Exception {
        if (original.published || !original.mainReturned || !original.postReturned) return;
        long age = System.nanoTime() - original.began;
        // 300_000_000_000 ns is 300 s from began. A move older than that, or one with a negative
        // age, is held instead of published.
        if (!original.currentLocked62() || !original.joined || !original.normalReturn ||
                original.first != null || age < 0L || age >= 300_000_000_000L)
            throw externalMoveHeld62();
        if (original.cancelled) {
            // A cancel publishes nothing. Any sign of confirmation, reservation or executed work
            // turns the cancel into a hold.
            if (original.confirmed || original.reserved || original.execution != null ||
                    original.journal != null || original.receipt != null)
                throw externalMoveHeld62();
            return;
        }
        if (!original.confirmed || !original.reserved || original.journal == null ||
                original.receipt == null || original.commit == null || original.material == null ||
                original.proof == null || original.cold == null || original.epoch == null ||
                !original.material.belongsTo(original.cold, original.commit.fresh(), original.proof,
                        original.portal, original.hostSession)) throw externalMoveHeld62();
        // A move started from an uncommitted sign-in commits the account here. committedAccount59
        // must still be empty and the UI lifetime pending.
        if (original.pendingAccount) {
            if (committedAccount59 != null || !original.auth.uiLifetime59.pendingCurrent59())
                throw externalMoveHeld62();
            CommittedAccount59 committed = new CommittedAccount59(this, original.auth, original.auth.receipt);
            if (!original.auth.uiLifetime59.commit59()) throw externalMoveHeld62();
            original.auth.coldRequested = true;
            original.auth.awaitingMoveBind61 = false;
            committedAccount59 = committed;
            if (original.account.headless != null) original.account.headless.consumed = true;
        }
        // Compare-and-swap on the epoch: the move replaces only the epoch it started from, and
        // holds if anything else changed current in the meantime. The replaced epoch is marked
        // withdrawn.
        if (current != original.originalEpoch) throw externalMoveHeld62();
        if (current != null) current.withdrawn = true;
        current = original.epoch;
        original.published = true;
    }
    static void deliverActualExternalColdFeedbackOnMain62(ExternalMove62 original) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        owner.requireMain();
        synchronized (owner.lock) {
            if (owner.externalMove62 != original || !original.published || original.first != null ||
                    original.withdrawn || !original.joined || !original.normalReturn ||
                    !original.mainReturned || !original.postReturned || owner.current != original.epoch ||
                    !original.account.identityLocked62()) throw externalMoveHeld62();
        }
        if (original.pendingAccount) {
            if (!original.auth.uiBody.originalCurrentOnMain(original.auth)) throw externalMoveHeld62();
            original.auth.uiBody.originalColdMetadataOnMain(original.auth);
        }
        // Rechecked after the UI callback, because the lock was released while it ran and the move
        // or epoch may have been withdrawn.
        synchronized (owner.lock) {
            if (owner.externalMove62 != original || !original.published || original.first != null ||
                    original.withdrawn || owner.current != original.epoch || owner.current.withdrawn ||
                    !original.account.identityLocked62()) throw externalMoveHeld62();
        }
    }
    private void queueExternalOutcome62(ExternalMove62 original) {
        synchronized (lock) {
            // One notice per move. It is issued only after a failure, a publication, or a cancel
            // whose worker joined and whose publication barrier returned.
            if (externalMove62 != original || original.noticeIssued ||
                    (original.first == null && !original.published &&
                        !(original.cancelled && original.joined && original.mainReturned &&
                            original.postReturned))) return;
            original.noticeIssued = true;
        }
        try {
            synchronized (lock) {
                if (original.noticeBody != null) throw externalMoveHeld62();
                original.noticeBody = new ExternalMainBody62(original, 3);
                original.noticePostReturned = main.post(original.noticeBody);
                if (!original.noticePostReturned) throw externalMoveHeld62();
            }
        } catch (Throwable thrown) {
            synchronized (lock) {
                original.first = first(original.first, thrown);
                // If the notice cannot be posted, an epoch this move published is withdrawn rather
                // than left current without its notice.
                if (current == original.epoch) current.withdrawn = true;
            }
            preserveFatalOrInterrupt(thrown);
        }
    }
    private void receiveExternalNotice62(ExternalMainBody62 actual) {
        ExternalMove62 original = actual.original;
        try {
            requireMain();
            synchronized (lock) {
                if (actual != original.noticeBody || actual.kind != 3 || !original.noticePostReturned)
                    throw externalMoveHeld62();
            }
            if (!original.ui.originalCurrentOnMain62(original)) throw externalMoveHeld62();
            // The last argument reports a clean cancel: cancelled with no recorded failure.
            original.ui.originalOutcomeOnMain62(original, original.published,
                    original.cancelled && original.first == null);
            synchronized (lock) {
                if (original.first != null || original.withdrawn || original.noticeBarrier != null)
                    throw externalMoveHeld62();
                original.noticeNormalCandidate = true;
                original.noticeBarrier = new ExternalMainBody62(original, 4);
                original.noticeBarrierPostReturned = main.post(original.noticeBarrier);
                if (!original.noticeBarrierPostReturned) throw externalMoveHeld62();
            }
        } catch (Throwable thrown) {
            synchronized (lock) {
                original.first = first(original.first, thrown);
                if (current == original.epoch) current.withdrawn = true;
            }
            preserveFatalOrInterrupt(thrown);
        }
    }
    private void observeExternalNoticeOnNextLoop62(ExternalMainBody62 actual) {
        ExternalMove62 original = actual.original;
        try {
            requireMain();
            synchronized (lock) {
                if (actual != original.noticeBarrier || actual.kind != 4 ||
                        !original.noticeBarrierPostReturned || !original.noticeNormalCandidate ||
                        !original.noticePostReturned ||
                        original.noticeReturned || original.first != null || original.withdrawn ||
                        externalMove62 != original || !original.joined || !original.mainReturned ||
                        !original.postReturned || !original.normalReturn ||
                        original.worker.isAlive() || original.worker.getState() != Thread.State.TERMINATED)
                    throw externalMoveHeld62();
                // Final check before the slot is released. A published move must still own the
                // current, unwithdrawn epoch; an unpublished one must be a cancel that did
                // nothing.
                if (original.published) {
                    if (current != original.epoch || current.withdrawn ||
                            !original.account.identityLocked62()) throw externalMoveHeld62();
                } else if (!original.cancelled || original.execution != null || original.journal != null ||
                        original.confirmed || original.reserved) throw externalMoveHeld62();
                original.noticeReturned = true;
                externalMoveHistory62.add(original);
                original.historyTransferred62 = true;
                // Clearing externalMove62 frees the owner for the next operation;
                // beginPersonalGuestOnMain63 refuses while it is set.
                externalMove62 = null;
            }
        } catch (Throwable thrown) {
            synchronized (lock) {
                original.first = first(original.first, thrown);
                if (current == original.epoch) current.withdrawn = true;
            }
            preserveFatalOrInterrupt(thrown);
        }
    }
    /**
     * Every refused step of the external move throws this same exception. Its message is fixed and
     * does not say which check failed.
     */
    private static IOException externalMoveHeld62() {
        return new IOException("Original company move is held; no replacement request, " +
                "reset, permission or physical Stop is implied");
    }

    interface PersonalGuestUi63 {
        boolean originalCurrent63();
        void originalResultOnMain63(String message);
    }

    static void beginPersonalGuestOnMain63(Context application, View action, PersonalGuestUi63 ui,
            String device, String originalVersion) throws Exception {
        // Main thread only. process is read and set below without the lock, so this method relies
        // on this check.
        if (Looper.myLooper() != Looper.getMainLooper()) throw personalGuestHeld63();
        if (!HostAssignmentCallSite59.enabled() || application == null || action == null ||
                ui == null || device == null || !device.matches("[0-9]{9}")) throw personalGuestHeld63();
        Context appApplication = application.getApplicationContext();
        HostAssignmentProcessOwner owner = process;
        boolean supervisorStarted = false;
        if (owner == null) {
            owner = new HostAssignmentProcessOwner(appApplication);
            process = owner;
            supervisorStarted = true;
        }
        // The owner is bound to one application context by identity. A different context is
        // refused instead of rebinding the singleton.
        if (owner.originalApplication != appApplication) throw personalGuestHeld63();
        PersonalGuestIntent63 intent = new PersonalGuestIntent63(owner, action, ui, device, originalVersion);
        intent.requireOnMain63();
        boolean continuePreviousAttempt;
        synchronized (owner.lock) {
            // Refuses while any sign-in, committed account, recovery, mutation, service, external
            // move, process failure, held source custody or pending personal-guest intent exists.
            if (owner.auth59 != null || owner.committedAccount59 != null ||
                    owner.recoveryReservation62 != null || owner.active != null ||
                    owner.service != null || owner.externalMove62 != null ||
                    owner.processFailure != null ||
                    !owner.originalSourceCustody59.isEmpty() || owner.personalGuestIntent63 != null)
                throw personalGuestHeld63();
            // An existing personalGuest63 means an earlier attempt is under way, and the new
            // intent continues it instead of becoming the pending intent.
            continuePreviousAttempt = owner.personalGuest63 != null;
            if (!continuePreviousAttempt) {
                // An owner that already existed needs a current epoch before a new personal guest
                // begins. A freshly created owner starts its supervisor instead.
                if (!supervisorStarted && owner.current == null) throw personalGuestHeld63();
                owner.personalGuestIntent63 = intent;
            }
        }
        if (continuePreviousAttempt) owner.personalGuest63.reserveContinuationOnMain63(intent);
        else if (supervisorStarted) owner.startOriginalSupervisorAndBootstrap();
        else owner.maybeBeginPersonalGuestOnMain63();
    }
    private Bootstrap bootstrap;

    static final class GuestUiIdentity63 {
        private final GuestHostCredential63 original;
        private GuestUiIdentity63(GuestHostCredential63 credential) { original = credential; }
        boolean originalCurrent63() { return original.originalCurrent59(); }
    }

    /**
     * The guest step of a cold bootstrap on an unassigned, signed-out record: request confirms the
     * guest host credential saved on this device, and material is what it confirmed (null when no
     * guest is saved).
     */
    static final class GuestBootstrap63 {
        private final HostAssignmentProcessOwner owner;
        private final Bootstrap original;
        private final HostAssignmentJournal59.RawRecord raw;
        private OriginalGuestHostBootstrap63 request;
        private OriginalGuestHostBootstrap63.Material material;

        private GuestBootstrap63(HostAssignmentProcessOwner owner, Bootstrap original,
                HostAssignmentJournal59.RawRecord raw) {
            this.owner = owner;
            this.original = original;
            this.raw = raw;
        }

        Context application63() { return owner.originalApplication; }

        /**
         * Throws unless called on the bootstrap's worker while this is its guest step and the
         * bootstrap is the owner's, signed out, entered and not returned or failed, with nothing
         * published or active.
         */
        void requireWorker63() throws IOException {
            synchronized (owner.lock) {
                if (owner.bootstrap != original || original.guestBootstrap63 != this || original.auth59 != null
                        || Thread.currentThread() != original.worker || !original.entered
                        || original.normalReturn || original.failure != null || owner.processFailure != null
                        || owner.current != null || owner.active != null) {
                    throw existingGuestHeld63();
                }
            }
        }

        @Override public String toString() { return "HostGuestBootstrap63[redacted]"; }
    }

    /**
     * The published credential of a guest host: the confirmed guest's device and bearer. It is
     * usable only while the epoch its guest bootstrap published is current, so the next bootstrap,
     * mutation or reserved company move withdraws it.
     */
    static final class GuestHostCredential63 {
        private final HostAssignmentProcessOwner owner;
        private final Epoch originalEpoch;
        private final GuestBootstrap63 originalBootstrap;
        private final OriginalGuestHostBootstrap63.Material material;

        private GuestHostCredential63(HostAssignmentProcessOwner owner, Epoch epoch, GuestBootstrap63 original,
                OriginalGuestHostBootstrap63.Material material) {
            if (original == null || material == null || original.owner != owner || original.material != material
                    || original.raw != epoch.raw) {
                throw new IllegalStateException("Exact confirmed existing Guest required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = original;
            this.material = material;
        }

        /** Caller holds owner.lock; re-evaluated on every access, like currentLocked59. */
        private boolean currentLocked63() {
            Bootstrap boot = originalBootstrap.original;
            return process == owner && owner.processFailure == null && owner.active == null
                    && (owner.externalMove62 == null || !owner.externalMove62.reserved)
                    && owner.current == originalEpoch && !originalEpoch.withdrawn
                    && originalEpoch.guestHostCredential63 == this && owner.bootstrap == boot
                    && boot.guestBootstrap63 == originalBootstrap && originalBootstrap.material == material
                    && boot.epoch == originalEpoch && boot.failure == null && boot.normalReturn && boot.joined
                    && boot.queued && boot.mainEntered && boot.mainReturned && boot.postReturned;
        }

        /** Takes the lock, so this can be called from any thread. */
        boolean originalCurrent59() {
            synchronized (owner.lock) {
                return currentLocked63();
            }
        }

        private void requireCurrent63() {
            if (!originalCurrent59()) throw new IllegalStateException("Original Guest Host publication withdrew");
        }

        Context originalApplication63() { requireCurrent63(); return owner.originalApplication; }
        String originalDevice63() { requireCurrent63(); return material.device63(); }
        String originalBearer63() { requireCurrent63(); return material.bearer63(); }
        PortalClient originalPortal63() { requireCurrent63(); return material.portal63(); }

        @Override public String toString() { return "HostGuestCredential63[redacted]"; }
    }

    interface FreshAuthUi59 {
        /**
         * Optional hooks are no-ops by default. Only the company setup hook fails by default, so
         * an implementation that does not override it ends that path with an IOException.
         */
        default void originalColdMetadataOnMain(AuthTicket59 ticket) throws Exception {}

        default void originalFailureOnMain60(AuthTicket59 original, HostSignInFailure60.Report report) throws Exception {}

        /**
         * Unlike the other defaults, this one throws. A UI that does not override it fails the
         * company-setup-required path.
         */
        default void originalCompanySetupRequiredOnMain63(AuthTicket59 original, CompanySetupRequired63 negative)
                throws Exception {
            throw new IOException("Original company preflight UI is unsupported");
        }

        default void originalCompanySetupDeliveryHeldOnMain63(AuthTicket59 original) throws Exception {}

        /**
         * These two have no default, so every implementation must answer currency and deliver the
         * outcome.
         */
        boolean originalCurrentOnMain(AuthTicket59 ticket);

        void originalOutcomeOnMain(AuthTicket59 original, PortalClient.PortalException failure) throws Exception;
    }

    private static final class ExplicitUpgradeChoice59 {
        private final Object ui;
        private final Object view;
        private final Object challenge;
        private final AlertDialog dialog;
        private final Button button;

        private ExplicitUpgradeChoice59(Object ui, Object view, Object challenge,
                AlertDialog dialog, Button button) {
            this.ui = ui;
            this.view = view;
            this.challenge = challenge;
            this.dialog = dialog;
            this.button = button;
        }

        /**
         * Identity comparison. The consent must belong to the very same ui, view and challenge
         * objects, not merely equal ones.
         */
        private boolean exact59(Object ui, Object view, Object challenge) {
            return this.ui == ui && this.view == view && this.challenge == challenge;
        }
    }

    static final class BackendBinding59 {
        private final OriginalHttpBackend59 adapter;

        /**
         * A thin wrapper. All calls go straight through to the wrapped adapter.
         */
        private BackendBinding59(OriginalHttpBackend59 original) { adapter = original; }
        Object originalRequestIdentity() { return adapter.requestIdentity; }
        BackendAdapter originalBackend() { return adapter; }
        HostAssignmentOriginalHttp59.RetainedRequest retainedMetadataOnOwnedWorker(
                Mutation mutation, PortalClient.AccountSession session) throws Exception {
            return adapter.retainedMetadata(mutation, session);
        }
        @Override
        public String toString() {
            // The adapter stays out of string output.
            return "OriginalBackendRequestBinding[redacted]";
        }
    }

    /**
     * Result of a successful sign-in. It ties the ticket to the portal, session and journal record
     * that were checked together.
     */
    private static final class AuthReceipt59 {
        private final AuthTicket59 original; private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59.RawRecord raw;

        private AuthReceipt59(AuthTicket59 original, PortalClient portal,
                              PortalClient.AccountSession session,
                              HostAssignmentJournal59.RawRecord raw) {
            this.original = original;
            this.portal = portal;
            this.session = session;
            this.raw = raw;
        }
    }
    static final class AssignedUiMetadata59 {
        private final AssignedHostCredential59 credential;
        private final String email;
        private final String alias;
        /**
         * Email and alias are captured once at construction. Each read re-requires the credential
         * to be current.
         */
        private AssignedUiMetadata59(AssignedHostCredential59 exact, HostAssignmentJournal59.RawRecord raw) {
            credential = exact;
            email = raw.email();
            alias = raw.alias();
        }
        String email59() { credential.requireCurrent59(); return email; }
        String alias59() { credential.requireCurrent59(); return alias; }

        boolean originalCurrent59() {
            // Reports currency without throwing, unlike email59 and alias59.
            return credential.originalCurrent59();
        }
    }
    static final class AssignedLocalEffectsBinding59 {
        private final OriginalAssignedGuest59 guest;
        private final OriginalAssignedPolicy59 policy;

        private AssignedLocalEffectsBinding59(HostAssignmentProcessOwner owner, Context application) {
            // One guest and one policy adapter per binding; the getters always return these same
            // instances.
            guest = new OriginalAssignedGuest59(owner, application);
            policy = new OriginalAssignedPolicy59(owner, application);
        }
        GuestAdapter originalGuest() { return guest; }
        PolicyAdapter originalPolicy() { return policy; }
        @Override
        public String toString() {
            // The adapters stay out of string output.
            return "OriginalAssignedLocalEffectsBinding[redacted]";
        }
    }

    /**
     * Snapshot under the lock, check eligibility under the lock, build the setup outside it, then
     * re-check under the lock before publishing. Anything that changes while the setup is being
     * built makes the second check throw, and nothing is published.
     */
    private void maybeBeginPersonalGuestOnMain63() {
        requireMain();
        PersonalGuestIntent63 intent;
        Epoch epoch;
        Bootstrap cold;
        synchronized (lock) {
            intent = personalGuestIntent63;
            epoch = current;
            cold = bootstrap;
        }
        if (intent == null) return;
        try {
            intent.requireOnMain63();
            /* Personal setup starts only from a fully settled, unassigned local state. */
            synchronized (lock) {
                // Every field must show a quiet, unassigned process. That means a cold bootstrap
                // for this same epoch that returned normally on the worker, on main and in post;
                // no auth ticket, committed account, mutation or service; and no source custody
                // entries.
                if (personalGuestIntent63 != intent || personalGuest63 != null || epoch == null || current != epoch
                        || epoch.withdrawn || epoch.guestHostCredential63 != null
                        || epoch.assignedHostCredential59 != null || cold == null || bootstrap != cold
                        || cold.epoch != epoch || !cold.normalReturn || !cold.joined || !cold.mainReturned
                        || !cold.postReturned || cold.failure != null || auth59 != null || committedAccount59 != null
                        || active != null || service != null
                        || epoch.raw.classification() != HostAssignmentJournal59.Classification.READY_LOCAL
                        || epoch.raw.locallyAssigned() || !originalSourceCustody59.isEmpty()) {
                    throw personalGuestHeld63();
                }
            }
            PersonalGuestSetup63 actual = new PersonalGuestSetup63(this, intent, epoch, cold);
            synchronized (lock) {
                if (personalGuestIntent63 != intent || current != epoch || epoch.withdrawn || bootstrap != cold
                        || personalGuest63 != null) {
                    throw personalGuestHeld63();
                }
                // Publishing the setup, clearing the intent and withdrawing the epoch happen in
                // one locked step. A repeated call then finds no intent and returns at the null
                // check.
                personalGuest63 = actual;
                personalGuestIntent63 = null;
                epoch.withdrawn = true;
            }
            // The supervisor is queued only after the lock is released and the setup is published.
            enqueue(() -> actual.superviseOriginal63(actual.attempt));
        } catch (Throwable raw) {
            intent.failure = raw;
            intent.ui.originalResultOnMain63("Personal Host setup is unavailable for this original state. Nothing was reset or enrolled.");
            preserveFatalOrInterrupt(raw);
        }
    }

    static String personalGuestActionOnMain63(Context application) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Exact Android main required");
        HostAssignmentProcessOwner owner = process;
        // With no process owner yet, setup is always offered.
        if (owner == null) return "SET_UP";
        // The application context is compared by reference. A different context than the one this
        // owner was created with is always HELD.
        if (owner.originalApplication != application.getApplicationContext()) return "HELD";
        // Checks run in priority order. Any process or bootstrap failure means HELD. Next an
        // existing setup reports its own progress, then a pending intent, then the current epoch
        // decides.
        synchronized (owner.lock) {
            if (owner.processFailure != null || (owner.bootstrap != null && owner.bootstrap.failure != null)) {
                return "HELD";
            }
            if (owner.personalGuest63 != null) {
                PersonalGuestSetup63 actual = owner.personalGuest63;
                if (actual.nextBootstrap != null) return "DONE";
                // A previous step that returned its checkpoint without a positive result can be
                // resumed.
                if (actual.previous != null && actual.previous.positive == null
                        && actual.previous.checkpointReturned) return "CONTINUE";
                return actual.attempt != null && !actual.attempt.joined && actual.attempt.firstError == null
                        ? "WORKING" : "HELD";
            }
            if (owner.personalGuestIntent63 != null) {
                return owner.personalGuestIntent63.failure == null ? "WORKING" : "HELD";
            }
            // With no setup or intent pending, SET_UP is offered only for a current, unwithdrawn
            // epoch with no guest or assigned credential whose journal record is READY_LOCAL and
            // not locally assigned.
            return owner.processFailure == null && owner.current != null && !owner.current.withdrawn
                    && owner.current.guestHostCredential63 == null && owner.current.assignedHostCredential59 == null
                    && owner.current.raw.classification() == HostAssignmentJournal59.Classification.READY_LOCAL
                    && !owner.current.raw.locallyAssigned() ? "SET_UP" : "HELD";
        }
    }

    private static IOException personalGuestHeld63() {
        return new IOException("Original personal Host setup is held; no reset, new identity or remote permission occurred");
    }

    GuestHostCredential63 originalGuestHostCredentialOnMain63() {
        requireMain();
        synchronized (lock) {
            GuestHostCredential63 credential = current == null ? null : current.guestHostCredential63;
            // A credential is returned only while currentLocked63 holds, and the lock is held for
            // that check.
            return credential != null && credential.currentLocked63() ? credential : null;
        }
    }

    static GuestUiIdentity63 originalGuestUiIdentityOnMain63(Context application) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Exact Android main required");
        HostAssignmentProcessOwner owner = process;
        if (owner == null || owner.originalApplication != application.getApplicationContext()) return null;
        GuestHostCredential63 original = owner.originalGuestHostCredentialOnMain63();
        return original != null ? new GuestUiIdentity63(original) : null;
    }

    private static IOException existingGuestHeld63() {
        return new IOException("Original existing Guest authentication is held; no enrollment or reset occurred");
    }

    AssignedHostCredential59 originalAssignedHostCredentialOnMain59() {
        requireMain();
        synchronized (lock) {
            AssignedHostCredential59 credential = current == null ? null : current.assignedHostCredential59;
            return credential != null && credential.currentLocked59() ? credential : null;
        }
    }

    static AssignedUiMetadata59 originalAssignedUiMetadataOnMain59(Context application) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Exact original main required");
        HostAssignmentProcessOwner owner = process;
        if (owner == null || owner.originalApplication != application.getApplicationContext()) return null;
        synchronized (owner.lock) {
            AssignedHostCredential59 credential = owner.current == null ? null
                    : owner.current.assignedHostCredential59;
            // Credential and record are read from the same epoch under the lock, so the metadata
            // cannot mix two epochs.
            return credential != null && credential.currentLocked59()
                    ? new AssignedUiMetadata59(credential, owner.current.raw) : null;
        }
    }

    BackendBinding59 originalHttpBackendOnMain59(PortalClient originalPortal,
            PortalClient.AccountSession originalSession, String alias, String appVersion) {
        requireMain();
        return new BackendBinding59(new OriginalHttpBackend59(this, originalPortal, originalSession, alias, appVersion));
    }

    AssignedLocalEffectsBinding59 originalAssignedLocalEffectsOnMain59() {
        requireMain();
        return new AssignedLocalEffectsBinding59(this, originalApplication);
    }

    private boolean currentCommittedAccountLocked59(AuthTicket59 original) {
        return committedAccount59 != null && committedAccount59.original == original
                && committedAccount59.currentLocked59();
    }

    /**
     * This uses the same check-build-recheck pattern as personal setup. CommittedAccount59 is
     * built outside the lock, and the transfer conditions are re-verified before it is published.
     * If the UI lifetime refuses the commit, committedAccount59 stays null.
     */
    private void commitOriginalAccountAfterAcknowledgements59(AuthTicket59 original, Bootstrap boot) throws IOException {
        requireSupervisor();
        AuthReceipt59 receipt;
        synchronized (lock) {
            requireAccountTransferLocked59(original, boot);
            receipt = original.receipt;
        }
        CommittedAccount59 next = new CommittedAccount59(this, original, receipt);
        synchronized (lock) {
            requireAccountTransferLocked59(original, boot);
            if (!original.uiLifetime59.commit59()) throw new IOException("Original pending UI transfer refused");
            committedAccount59 = next;
        }
    }

    /**
     * The caller must hold the lock. The ticket must be the owner's current, unwithdrawn,
     * failure-free auth with every acknowledgement set. Its receipt and the bootstrap's cold input
     * must refer to the same portal and session objects, compared by reference. There must be no
     * epoch or active mutation yet.
     */
    private void requireAccountTransferLocked59(AuthTicket59 original, Bootstrap boot) throws IOException {
        if (process != this || auth59 != original || original.owner != this || committedAccount59 != null
                || original.withdrawn || !original.uiLifetime59.pendingCurrent59()
                || original.failure != null || processFailure != null || original.ordinaryDenial != null
                || original.actualSession == null || original.receipt == null || original.receipt.original != original
                || original.receipt.portal != original.portal || original.receipt.session != original.actualSession
                || original.receipt.raw != original.raw || !original.startAttempted || !original.entered
                || !original.normalReturn || !original.joined || !original.queued || !original.mainEntered
                || !original.mainReturned || !original.postReturned || !original.coldRequested
                || bootstrap != boot || boot == null || boot.auth59 != original || current != null
                || active != null || boot.coldInput.portal != original.receipt.portal
                || boot.coldInput.session != original.receipt.session) {
            throw new IOException("Exact unwithdrawn original login/work/Main/post acknowledgement required for account transfer");
        }
    }

    static AuthTicket59 originalCommittedAccountIdentityOnMain59(Context application) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Exact original main required");
        HostAssignmentProcessOwner owner = process;
        if (owner == null || owner.originalApplication != Objects.requireNonNull(application).getApplicationContext()) {
            return null;
        }
        synchronized (owner.lock) {
            return owner.committedAccount59 == null || !owner.committedAccount59.currentLocked59()
                    ? null : owner.committedAccount59.original;
        }
    }

    static boolean refusesOriginalAccountStartOnMain59(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Exact original main required");
        Context application = Objects.requireNonNull(context).getApplicationContext();
        HostAssignmentProcessOwner owner = process;
        if (owner == null) return false;
        // With an owner present, a different application context always refuses. With no owner at
        // all, nothing refuses.
        if (owner.originalApplication != application) return true;
        synchronized (owner.lock) {
            if (owner.processFailure != null) return true;
            // A guest bootstrap that has not produced an epoch yet blocks account start.
            if (owner.bootstrap != null && owner.bootstrap.guestBootstrap63 != null
                    && owner.current == null) return true;
            // An auth ticket or committed account in progress blocks start, unless the current
            // epoch already holds a currently valid assigned credential.
            return (owner.auth59 != null || owner.committedAccount59 != null)
                    && (owner.current == null || owner.current.assignedHostCredential59 == null
                    || !owner.current.assignedHostCredential59.currentLocked59());
        }
    }

    static void withdrawOriginalAccountOnMain59(AuthTicket59 original) {
        if (original == null) return;
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        CommittedAccount59 committed = null;
        synchronized (owner.lock) {
            // A ticket that is no longer the owner's auth may only be withdrawn after it was
            // released. Then it is just marked and the owner is left untouched.
            if (owner.auth59 != original) {
                if (!original.released) throw new IllegalStateException("Exact original process account identity required");
                original.withdrawn = true;
                return;
            }
            // The committed account is marked withdrawn under the lock before the out-of-lock
            // withdrawal runs.
            if (owner.committedAccount59 != null && owner.committedAccount59.original == original) {
                committed = owner.committedAccount59;
                committed.withdrawn = true;
            }
        }
        owner.withdrawOriginalAuthAndAccount59(original);
    }

    static AuthTicket59 reserveExplicitUpgradeAuthOnMain59(Context context, Object ui, Object view,
            Object challenge, String device, String email, String alias, String password,
            String factor, FreshAuthUi59 body, AlertDialog dialog, Button button) {
        // The call must come from a showing dialog whose neutral button is this exact, attached
        // and visible Button instance.
        if (Looper.myLooper() != Looper.getMainLooper() || dialog == null || button == null
                || !dialog.isShowing() || dialog.getButton(AlertDialog.BUTTON_NEUTRAL) != button
                || !button.isAttachedToWindow() || !button.isShown()) {
            throw new IllegalStateException("Genuine original explicit existing-key owner action required");
        }
        ExplicitUpgradeChoice59 choice = new ExplicitUpgradeChoice59(ui, view, challenge, dialog, button);
        return reserveAuthOnMain59(context, ui, view, challenge, device, email, alias,
                password, factor, body, choice);
    }

    static AuthTicket59 reserveSameCandidateAuthOnMain63(Context context, Object ui, Object view,
            Object challenge, String device, String email, String alias, String password,
            String factor, FreshAuthUi59 body, AlertDialog dialog, Button button) {
        // Same rule as the explicit upgrade path, but for the dialog's positive button.
        if (Looper.myLooper() != Looper.getMainLooper() || dialog == null || button == null
                || !dialog.isShowing() || dialog.getButton(AlertDialog.BUTTON_POSITIVE) != button
                || !button.isAttachedToWindow() || !button.isShown()) {
            throw new IllegalStateException("Explicit original pending recovery action required");
        }
        ExplicitSameCandidateChoice63 choice = new ExplicitSameCandidateChoice63(ui, view, challenge, dialog, button);
        return reserveAuthOnMain63(context, ui, view, challenge, device, email, alias,
                password, factor, body, null, choice);
    }

    static boolean originalSameCandidateOrdinaryRetryOnMain63(AuthTicket59 original) {
        return original != null && original.sameCandidateChoice63 != null
                && originalOrdinaryRetryAvailableOnMain59(original);
    }

    static AuthTicket59 reserveFreshAuthOnMain59(Context context, Object ui, Object view, Object challenge,
            String device, String email, String alias, String password, String factor,
            FreshAuthUi59 body) {
        return reserveAuthOnMain59(context, ui, view, challenge, device, email, alias, password,
                factor, body, null);
    }

    static boolean requiresMigrationConfirmationOnMain60(AuthTicket59 original) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        owner.requireFreshAuthUi59(original);
        synchronized (owner.lock) {
            // True only while confirmation is awaited and not yet queued. The status must belong
            // to this ticket's record, portal, session and upgrade key.
            return original.awaitingUpgrade60 && !original.upgradeContinuationQueued60
                    && original.explicitUpgrade59 == null && original.actualSession != null
                    && original.migrationStatus60 != null && original.migrationStatus60.needsConfirmation()
                    && original.migrationStatus60.belongsTo(original, original.raw, original.portal,
                    original.actualSession, original.upgradeKey59);
        }
    }

    static OriginalRegistrationLocation61.Result originalLocationConfirmationOnMain61(
            AuthTicket59 original) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        owner.requireFreshAuthUi59(original);
        synchronized (owner.lock) {
            // Returns null rather than throwing whenever the confirmation is not the live one. Any
            // existing bootstrap, epoch, mutation, service or custody entry disqualifies it.
            if (!original.awaitingOriginalLocation61 || original.originalLocation61 == null
                    || !original.originalLocation61.needsConfirmation() || original.newEnrollment59 || original.explicitUpgrade59 != null
                    || original.actualSession == null || original.raw == null
                    || owner.bootstrap != null || owner.current != null || owner.active != null
                    || owner.service != null || !owner.originalSourceCustody59.isEmpty()
                    || !original.originalLocation61.belongsTo(
                            original, original.portal, original.actualSession, owner.store, original.raw,
                            original.originalKeyObservation61)) {
                return null;
            }
            return original.originalLocation61;
        }
    }

    static SessionStore.RestoredLocation61 restoreOriginalIdOnMain61(
            AuthTicket59 original, OriginalRegistrationLocation61.Result location,
            AlertDialog dialog, Button button) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        // The comparison is by reference. A Result from an earlier confirmation is refused even if
        // it is equal in content.
        if (location == null || originalLocationConfirmationOnMain61(original) != location) {
            throw new IOException("Exact original ID confirmation required");
        }
        synchronized (owner.lock) {
            if (!original.mainReturned || !original.postReturned || original.coldRequested
                    || original.withdrawn || original.failure != null || owner.processFailure != null
                    || owner.committedAccount59 != null) {
                throw new IOException("Original account/ID restoration acknowledgement is not current");
            }
        }
        SessionStore.RestoredLocation61 restored = location.restore(dialog, button,
                () -> {
                    try {
                        return originalLocationConfirmationOnMain61(original) == location;
                    } catch (Exception ignored) {
                        return false;
                    }
                });
        if (!restored.belongsTo(location)) throw new IOException("Actual local ID restoration receipt required");
        // The auth ticket and account are withdrawn only after a receipt that belongs to this
        // location.
        owner.withdrawOriginalAuthAndAccount59(original);
        return restored;
    }

    static void continueVerifiedMigrationOnMain60(AuthTicket59 original, AlertDialog dialog,
            Button button) throws Exception {
        try {
            HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
            if (!requiresMigrationConfirmationOnMain60(original) || dialog == null
                    || button == null || !dialog.isShowing()
                    || dialog.getButton(AlertDialog.BUTTON_NEUTRAL) != button || !button.isAttachedToWindow()
                    || !button.isShown()) {
                throw new IOException("Original migration confirmation is unavailable");
            }
            synchronized (owner.lock) {
                if (!original.mainReturned || !original.postReturned || original.withdrawn
                        || original.failure != null || owner.processFailure != null
                        || owner.bootstrap != null || owner.current != null
                        || owner.active != null) {
                    throw new IOException("Original login acknowledgement is not current");
                }
                // The choice is recorded and the flags are flipped before any work starts.
                // requiresMigrationConfirmationOnMain60 then returns false, so a second tap fails
                // at the first check instead of queuing twice.
                original.explicitUpgrade59 = new ExplicitUpgradeChoice59(
                        original.ui, original.view, original.challenge, dialog, button);
                original.awaitingUpgrade60 = false;
                original.upgradeContinuationQueued60 = true;
            }
            Throwable failure;
            try {
                ensureAuthenticatedColdOnMain59(original);
                Bootstrap boot;
                synchronized (owner.lock) {
                    boot = owner.bootstrap;
                    if (boot == null || boot.auth59 != original) {
                        throw new IOException("Original migration bootstrap missing");
                    }
                }
                owner.enqueue(() -> owner.completeAuthBootstrap60(original, boot));
                return;
            } catch (Exception | Error raw) {
                failure = raw;
            }
            // A failure is recorded on both the ticket and the process. Later checks that test
            // processFailure refuse from then on, and logout supervision is queued before
            // rethrowing.
            synchronized (owner.lock) {
                original.failure = first(original.failure, failure);
                owner.processFailure = first(owner.processFailure, failure);
            }
            owner.enqueue(() -> owner.superviseOriginalLogout59(original));
            throw failure;
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    static HostFirstCompanyBindingHttp61.Preview originalFirstBindConfirmationOnMain61(AuthTicket59 original)
            throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        owner.requireFreshAuthUi59(original);
        synchronized (owner.lock) {
            // Returns null unless the preview awaits confirmation, no continuation is queued, and
            // no location confirmation or upgrade competes with it. No local assignment state may
            // exist, and the preview must belong to this ticket's portal, session, store, record
            // and registered key.
            if (!original.awaitingFirstBind61 || original.firstBindContinuationQueued61
                    || original.firstBindPreview61 == null || original.awaitingOriginalLocation61
                    || original.explicitUpgrade59 != null || original.newEnrollment59
                    || owner.bootstrap != null || owner.current != null || owner.active != null
                    || owner.service != null || !owner.originalSourceCustody59.isEmpty()
                    || !original.firstBindPreview61.belongsTo(
                            original, original.portal, original.actualSession, owner.store, original.raw,
                            original.registeredKey61)) {
                return null;
            }
            return original.firstBindPreview61;
        }
    }
    private final Thread originalSupervisor;
    private boolean supervisorStartAttempted;
    private Object reservedAuthUi59;

    /**
     * Only the outer class can create this type, because its constructor is private. Its toString
     * always returns a fixed label, so logging it reveals no ticket data.
     */
    static final class CompanySetupRequired63 {
        private final AuthTicket59 original;

        private CompanySetupRequired63(AuthTicket59 exact) {
            original = exact;
        }

        @Override
        public String toString() {
            // A fixed string, so logging this value never shows the ticket it holds.
            return "OriginalFreshCompanySetupRequired[NEGATIVE_NOT_AUTHORITY]";
        }
    }
    private static final class ExplicitSameCandidateChoice63 {
        private final Object ui, view, challenge;
        private final AlertDialog dialog;
        private final Button button;

        private ExplicitSameCandidateChoice63(Object ui, Object view, Object challenge,
                                              AlertDialog dialog, Button button) {
            this.ui = ui;
            this.view = view;
            this.challenge = challenge;
            this.dialog = dialog;
            this.button = button;
        }
    }

    private static final class ColdInput59 {
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final String device;
        private final Object originalLoginAttempt;
        private final Object originalHostIdentity;

        private ColdInput59(PortalClient portal, PortalClient.AccountSession session,
                            String device, Object login, Object identity) {
            // Every other input must be non-null. A null argument fails at construction, not
            // later.
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            // The device must be exactly nine ASCII digits, because String.matches tests the whole
            // string. For example, "012345678" passes, while "12345678", "0123456789" or null are
            // rejected.
            if (device == null || !device.matches("[0-9]{9}")) {
                throw new IllegalArgumentException("Original existing Host device required");
            }
            this.device = device;
            this.originalLoginAttempt = Objects.requireNonNull(login);
            this.originalHostIdentity = Objects.requireNonNull(identity);
        }
    }

    /**
     * Main-only explicit first-bind continuation, run once the original
     * preview has been confirmed.
     */
    static void continueFirstCompanyBindOnMain61(
            AuthTicket59 original,
            HostFirstCompanyBindingHttp61.Preview preview,
            AlertDialog dialog, Button button) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        // The preview must be the exact object the current confirmation returns. A stale or
        // substituted preview is rejected before any dialog runs.
        if (preview == null
                || originalFirstBindConfirmationOnMain61(original) != preview) {
            throw new IOException("Original first binding confirmation required");
        }
        // The supplier checks the confirmation again while the dialog is open. Any exception
        // counts as "no longer current" instead of escaping from the confirm callback.
        preview.confirmOnMain(dialog, button, () -> {
            try {
                return originalFirstBindConfirmationOnMain61(original) == preview;
            } catch (Exception redacted) {
                return false;
            }
        });
        synchronized (owner.lock) {
            // Login acknowledgement must have finished on both the main and post paths, with
            // nothing withdrawn or failed, before the awaiting flag is consumed.
            if (!original.mainReturned || !original.postReturned
                    || original.withdrawn || original.failure != null
                    || owner.processFailure != null) {
                throw new IOException(
                        "Original first binding login acknowledgement is not current");
            }
            // Clearing the awaiting flag and setting the queued flag in one locked step lets the
            // bind continue only once.
            original.awaitingFirstBind61 = false;
            original.firstBindContinuationQueued61 = true;
        }
        try {
            ensureAuthenticatedColdOnMain59(original);
            Bootstrap boot;
            synchronized (owner.lock) {
                boot = owner.bootstrap;
                if (boot == null || boot.auth59 != original
                        || !boot.firstBind61) {
                    throw new IOException(
                            "Original first binding bootstrap missing");
                }
            }
            // Bootstrap completion runs on the supervisor queue and is handed the exact bootstrap
            // checked above, not whatever the field holds later.
            owner.enqueue(() -> owner.completeAuthBootstrap60(original, boot));
        } catch (Exception | Error failure) {
            // Any failure, including an Error, is recorded on both the ticket and the process
            // before logout is queued. It is then rethrown to the caller.
            synchronized (owner.lock) {
                original.failure = first(original.failure, failure);
                owner.processFailure = first(owner.processFailure, failure);
            }
            owner.enqueue(() -> owner.superviseOriginalLogout59(original));
            throw failure;
        }
    }

    static HostCompanyMoveApprovalHttp61.Preview
            originalExistingCompanyBindConfirmationOnMain61(
                    AuthTicket59 original) throws Exception {
        original = Objects.requireNonNull(original);
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireFreshAuthUi59(original);
        synchronized (owner.lock) {
            // This returns the preview only while the move bind is still awaiting and not yet
            // queued. Once the continuation sets the queued flag, later calls return null, so a
            // confirmation cannot be used twice.
            return original.awaitingMoveBind61
                    && !original.moveBindContinuationQueued61
                    && original.moveBindPreview61 != null
                    && !original.awaitingFirstBind61
                    && !original.awaitingOriginalLocation61
                    && original.explicitUpgrade59 == null
                    && !original.newEnrollment59
                    && owner.bootstrap == null && owner.current == null
                    && owner.active == null && owner.service == null
                    && owner.originalSourceCustody59.isEmpty()
                    && original.moveBindPreview61.belongsTo(
                    original, original.portal, original.actualSession,
                    owner.store, original.raw, original.registeredKey61)
                    ? original.moveBindPreview61 : null;
        }
    }

    /** Main-only existing-key company binding continuation. */
    static void continueExistingCompanyBindOnMain61(
            AuthTicket59 original,
            HostCompanyMoveApprovalHttp61.Preview preview,
            AlertDialog dialog, Button button) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        if (preview == null
                || originalExistingCompanyBindConfirmationOnMain61(
                original) != preview) {
            throw new IOException(
                    "Exact existing-key company binding confirmation required");
        }
        preview.confirmOnMain(dialog, button, () -> {
            try {
                return originalExistingCompanyBindConfirmationOnMain61(
                        original) == preview;
            } catch (Exception redacted) {
                return false;
            }
        });
        synchronized (owner.lock) {
            if (!original.mainReturned || !original.postReturned
                    || original.withdrawn || original.failure != null
                    || owner.processFailure != null) {
                throw new IOException(
                        "Original company binding login acknowledgement is not current");
            }
            // Clearing the awaiting flag and setting the queued flag under the lock makes the
            // confirmation check above fail from now on.
            original.awaitingMoveBind61 = false;
            original.moveBindContinuationQueued61 = true;
        }
        try {
            ensureAuthenticatedColdOnMain59(original);
            Bootstrap boot;
            synchronized (owner.lock) {
                boot = owner.bootstrap;
                if (boot == null || boot.auth59 != original
                        || !boot.firstBind61) {
                    throw new IOException(
                            "Original company binding bootstrap missing");
                }
            }
            owner.enqueue(() -> owner.completeAuthBootstrap60(original, boot));
        } catch (Exception | Error failure) {
            synchronized (owner.lock) {
                original.failure = first(original.failure, failure);
                owner.processFailure = first(
                        owner.processFailure, failure);
            }
            owner.enqueue(() -> owner.superviseOriginalLogout59(original));
            throw failure;
        }
    }

    private static AuthTicket59 reserveAuthOnMain59(
            Context application, Object ui, Object view, Object challenge,
            String device, String email, String deviceName, String password,
            String fullLegalName, FreshAuthUi59 callbacks,
            ExplicitUpgradeChoice59 upgrade) {
        return reserveAuthOnMain63(application, ui, view, challenge, device,
                email, deviceName, password, fullLegalName, callbacks, upgrade,
                null);
    }

    private static AuthTicket59 reserveAuthOnMain63(
            Context application, Object ui, Object view, Object challenge,
            String device, String email, String deviceName, String password,
            String fullLegalName, FreshAuthUi59 callbacks,
            ExplicitUpgradeChoice59 upgrade,
            ExplicitSameCandidateChoice63 sameCandidate) {
        // Every reservation happens on the main thread. This is also what keeps the unlocked reads
        // and writes of the static process field consistent.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original main required");
        }
        // An upgrade choice and a same-candidate choice cannot both be given. Whichever is given
        // must carry the same ui, view and challenge objects passed here.
        if ((upgrade != null && !upgrade.exact59(ui, view, challenge))
                || (sameCandidate != null && (upgrade != null
                || sameCandidate.ui != ui || sameCandidate.view != view
                || sameCandidate.challenge != challenge))) {
            throw new IllegalStateException("Original consent envelope changed");
        }
        // The owner is keyed to the application context, so any Context from the same application
        // resolves to the same object.
        Context context = Objects.requireNonNull(application).getApplicationContext();
        Objects.requireNonNull(context);
        Objects.requireNonNull(ui);
        Objects.requireNonNull(view);
        Objects.requireNonNull(challenge);
        Objects.requireNonNull(password);
        Objects.requireNonNull(fullLegalName);
        Objects.requireNonNull(callbacks);
        if (device == null || !device.matches("[0-9]{9}")
                || email == null || email.isBlank()
                || deviceName == null || deviceName.isBlank()) {
            throw new IllegalArgumentException("Captured original Host login required");
        }
        HostAssignmentProcessOwner owner = process;
        boolean start = false;
        // The first reservation creates the owner and ties it to its ui. Only that ui object can
        // ever reserve on this owner, as checked below.
        if (owner == null) {
            owner = new HostAssignmentProcessOwner(context);
            process = owner;
            owner.reservedAuthUi59 = Objects.requireNonNull(ui);
            start = true;
        }
        // Reference comparison. A different application context never takes over an existing
        // owner.
        if (owner.originalApplication != context) {
            throw new IllegalStateException("Original application cannot be substituted");
        }
        final AuthTicket59 original;
        try {
            original = new AuthTicket59(owner, ui, view, challenge, device, email,
                    deviceName, password, fullLegalName, callbacks,
                    upgrade);
        } catch (RuntimeException | Error failure) {
            owner.failProcess(failure);
            throw failure;
        }
        synchronized (owner.lock) {
            // Only one ticket exists per owner. Once an auth, bootstrap, epoch, recovery
            // reservation, mutation or process failure is present, no new reservation is accepted.
            if (owner.reservedAuthUi59 != ui || owner.auth59 != null
                    || owner.bootstrap != null
                    || owner.current != null || owner.recoveryReservation62 != null
                    || owner.active != null || owner.processFailure != null) {
                throw new IllegalStateException("Existing process/bootstrap/failure cannot be adopted or reset");
            }
            original.sameCandidateChoice63 = sameCandidate;
            owner.auth59 = original;
            // The attempt is recorded under the lock before start() is called. The thread itself
            // is started outside the lock and only by the call that created the owner.
            if (start) {
                owner.supervisorStartAttempted = true;
            }
        }
        if (start) {
            try {
                owner.originalSupervisor.start();
            } catch (RuntimeException | Error failure) {
                owner.failProcess(failure);
                throw failure;
            }
        }
        // An effectively final copy, needed because the lambda cannot capture the reassigned local
        // variable.
        HostAssignmentProcessOwner exact = owner;
        owner.enqueue(() -> exact.superviseFreshAuth59(original));
        return original;
    }

    /**
     * Main-only handoff from the exact auth receipt to the first bootstrap.
     */
    static HostAssignmentProcessOwner ensureAuthenticatedColdOnMain59(
            AuthTicket59 original) throws Exception {
        original = Objects.requireNonNull(original);
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        owner.requireFreshAuthUi59(original);
        AuthReceipt59 receipt;
        // The receipt is read under the lock after every precondition holds. The bootstrap is then
        // built outside the lock.
        synchronized (owner.lock) {
            owner.requireAuthForColdLocked59(original);
            receipt = original.receipt;
        }
        ColdInput59 input = new ColdInput59(
                receipt.portal, receipt.session, original.device,
                original.challenge,
                original.ui);
        // CapabilityAuthorizationState is built per device from the original application context.
        CapabilityAuthorizationState floors = new CapabilityAuthorizationState(
                owner.originalApplication, original.device);
        Bootstrap boot = new Bootstrap(owner, input, floors, receipt.raw,
                original);
        // State may have changed while the lock was released, so every precondition is checked
        // again before the bootstrap is published.
        synchronized (owner.lock) {
            owner.requireAuthForColdLocked59(original);
            // New, upgrade, first-bind and same-candidate bootstraps need a process with no
            // service and no source custody.
            if ((boot.fresh59 || boot.upgrade59 || boot.firstBind61
                    || boot.sameCandidate63)
                    && (owner.service != null
                    || !owner.originalSourceCustody59.isEmpty())) {
                throw new IOException(
                        "NEW or explicit upgrade requires an original no-Service/"
                                + "no-source reservation before HTTP");
            }
            owner.bootstrap = boot;
            // Together with the bootstrap check in requireAuthForColdLocked59, this allows one
            // cold bootstrap per ticket.
            original.coldRequested = true;
        }
        return owner;
    }


    /** Main-only, read-only preconditions for same-object ordinary retry. */
    static boolean originalOrdinaryRetryAvailableOnMain59(
            AuthTicket59 original) {
        if (original == null) {
            return false;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // Retry needs a released ticket with an ordinary denial and no session. The joined
            // work must have returned normally on every path, with no failure, bootstrap or auth
            // left.
            return original.released && original.ordinaryDenial != null
                    && original.actualSession == null
                    && original.joined && original.normalReturn
                    && original.mainReturned && original.postReturned
                    && original.failure == null && owner.processFailure == null
                    && owner.bootstrap == null && owner.auth59 == null;
        }
    }

    static boolean originalCompanySetupRetryAvailableOnMain63(
            AuthTicket59 original, CompanySetupRequired63 negative) {
        // Retry is narrower than delivery. It needs the released state in which company UI
        // delivery has already completed normally.
        return originalCompanySetupDeliveryAvailableOnMain63(original, negative)
                && original.companyUi63.deliveryNormal;
    }

    static boolean originalCompanySetupDeliveryAvailableOnMain63(
            AuthTicket59 original, CompanySetupRequired63 negative) {
        if (original == null || negative == null) {
            return false;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // Delivery is allowed in two states only: still reserved and not yet delivered, or
            // released and already delivered. Either way, the logout must have finished normally
            // for this portal, session and preflight.
            return negative.original == original
                    && original.companyRetry63 == negative
                    && ((owner.auth59 == original && !original.released
                    && !original.companyUi63.deliveryNormal)
                    || (owner.auth59 == null && original.released
                    && original.companyUi63.deliveryNormal))
                    && original.companyUi63.failure == null
                    && original.companyUi63.bodyReturned
                    && original.companyUi63.observerReturned
                    && original.joined && original.normalReturn
                    && original.companySetupRequired63
                    && original.noFreshMutation63
                    && original.companyLogout63 != null
                    && original.companyLogout63.normalFor63(
                    original.portal, original.actualSession,
                    original.companyPreflight63)
                    && original.receipt == null && !original.coldRequested
                    && original.failure == null && process == owner
                    && owner.processFailure == null && owner.bootstrap == null
                    && owner.current == null && owner.active == null
                    && owner.recoveryReservation62 == null;
        }
    }

    /** Original same-lifetime negative report for the current ticket. */
    static HostSignInFailure60.Report originalNegativeSnapshotOnMain61(
            AuthTicket59 original) {
        if (original == null) {
            return null;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // A ticket that is no longer the process's current auth gets null rather than a
            // report.
            if (process != owner || owner.auth59 != original
                    || original.owner != owner) {
                return null;
            }
            // Precedence: the ticket's own report first, then the report of a bootstrap built from
            // this ticket. Otherwise an UNVERIFIED original-lifetime withdrawal report is
            // synthesised.
            if (original.failureReport60 != null) {
                return original.failureReport60;
            }
            if (owner.bootstrap != null && owner.bootstrap.auth59 == original
                    && owner.bootstrap.failureReport61 != null) {
                return owner.bootstrap.failureReport61;
            }
            return HostSignInFailure60.withdrawal(HostSignInFailure60
                    .withLocal(HostSignInFailure60.report(
                            HostSignInFailure60.Stage.ORIGINAL_LIFETIME,
                            HostSignInFailure60.Code.UNVERIFIED, 0),
                            original.localSnapshot60));
        }
    }

    /**
     * Main-only.  Withdraws the UI and, unless the account is already
     * committed, the pending authentication.
     */
    static void withdrawFreshAuthOnMain59(AuthTicket59 original) {
        if (original == null) {
            return;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // The UI is always withdrawn, even for a released ticket. Only the account side
            // depends on the state below.
            original.uiLifetime59.withdrawUi59();
            if (original.released) {
                original.withdrawn = true;
                return;
            }
            if (owner.auth59 != original) {
                throw new IllegalStateException("Original auth ticket is not this process");
            }
            // A committed account made from this ticket keeps its authentication. Only the UI is
            // withdrawn.
            if (owner.committedAccount59 != null
                    && owner.committedAccount59.original == original) {
                return;
            }
        }
        // Called outside the lock. The method re-checks that this ticket is still current under
        // its own lock.
        owner.withdrawOriginalAuthAndAccount59(original);
    }

    private void withdrawOriginalAuthAndAccount59(AuthTicket59 original) {
        boolean logout;
        synchronized (lock) {
            if (auth59 != original) {
                throw new IllegalStateException("Exact original account withdrawal required");
            }
            logout = true;
            original.withdrawn = true;
            original.uiLifetime59.withdrawAccount59();
            if (committedAccount59 != null && committedAccount59.original == original) {
                committedAccount59.withdrawn = true;
            }
            // A report is synthesised only when no failure and no report exist yet, so an earlier,
            // more specific report is kept.
            if (original.failure == null && original.failureReport60 == null) {
                original.failureReport60 = HostSignInFailure60.withLocal(
                        HostSignInFailure60.report(
                                HostSignInFailure60.Stage.ORIGINAL_LIFETIME,
                                HostSignInFailure60.Code.UNVERIFIED, 0),
                        original.localSnapshot60);
            }
            original.failure = first(original.failure,
                    new IOException("Original Host account or pending authentication withdrew"));
            // Withdrawal fails the whole process as well as the ticket. Later reservations are
            // then refused by the checks in reserveAuthOnMain63.
            processFailure = first(processFailure, original.failure);
            if (current != null) {
                current.withdrawn = true;
            }
            // Logout only applies to a joined login that produced a session.
            if (!original.joined || original.actualSession == null) {
                logout = false;
            }
            // Wakes any thread waiting on the lock so it can see the withdrawal.
            lock.notifyAll();
        }
        if (logout) {
            enqueue(() -> superviseOriginalLogout59(original));
        }
    }

    private void requireFreshAuthUi59(AuthTicket59 original) throws Exception {
        requireMain();
        synchronized (lock) {
            if (auth59 != original || original.owner != this
                    || original.withdrawn
                    || !original.uiLifetime59.uiCurrent59()
                    || original.failure != null
                    || processFailure != null) {
                throw new IOException("Original authentication custody retired");
            }
        }
        // The UI callback runs without the lock held, so UI code never executes under it. State is
        // checked again afterwards because it may have changed during the call.
        boolean current = original.uiBody.originalCurrentOnMain(original);
        synchronized (lock) {
            if (!current || auth59 != original
                    || original.withdrawn
                    || !original.uiLifetime59.uiCurrent59()
                    || original.failure != null
                    || processFailure != null) {
                throw new IOException("Original authentication UI retired");
            }
        }
    }

    /**
     * Caller must hold lock. The receipt must match this ticket's portal, actual session and raw
     * record by identity.
     */
    private void requireAuthForColdLocked59(AuthTicket59 original)
            throws IOException {
        if (process != this || auth59 != original || original.owner != this
                || original.withdrawn || original.failure != null
                || processFailure != null || bootstrap != null
                || current != null || active != null || original.coldRequested
                || !original.joined || !original.normalReturn
                || !original.mainEntered || original.receipt == null
                || original.receipt.original != original
                || original.receipt.portal != original.portal
                || original.receipt.session != original.actualSession
                || original.receipt.raw != original.raw) {
            throw new IOException("Exact reserved unfailed auth receipt required before first bootstrap");
        }
    }

    /**
     * Runs one sign-in attempt for the given ticket on its worker thread. It reads and checks the
     * local journal, logs in through the portal, and checks the same local state again afterwards.
     * Depending on the path, it then prepares location, company-binding, registration or migration
     * results. It ends with a receipt, an ordinary denial, a setup-required return, or a recorded
     * failure.
     */
    private void runFreshAuth59(AuthTicket59 original) {
        try {
            synchronized (lock) {
                // Entry guard: the work runs at most once per ticket. It runs only on the ticket's
                // own worker thread, only while the ticket is still the current auth59, and only
                // after a start was attempted. A withdrawn ticket or any earlier process failure
                // also stops it. A refused entry records a failure on the ticket and returns
                // without touching the store or clearing the password.
                if (auth59 != original
                        || Thread.currentThread() != original.worker
                        || !original.startAttempted
                        || original.entered
                        || original.withdrawn
                        || processFailure != null) {
                    original.failure = first(
                            original.failure,
                            new IOException("Original auth work unavailable"));
                    return;
                }
                // Set under the lock before any work, so a second call for the same ticket fails
                // the guard above.
                original.entered = true;
            }
            try {
                // failureStage60 is advanced before each step, so a throw is reported against the
                // step that was running. A stage set and then overwritten without an intervening
                // call is never reported.
                original.failureStage60 = HostSignInFailure60.Stage.LOCAL_JOURNAL;
                original.raw = store.readOriginal();
                // Local snapshot for the failure report: the classification name, whether it is
                // anything but EMPTY_LEGACY, whether a device id is stored, and whether it equals
                // the ticket's device.
                original.localSnapshot60 = HostSignInFailure60.local(
                        original.raw.classification().name(),
                        original.raw.classification()
                                != HostAssignmentJournal59.Classification.EMPTY_LEGACY,
                        !original.raw.deviceId().isEmpty(),
                        original.device.equals(original.raw.deviceId()));
                original.failureStage60 = HostSignInFailure60.Stage.LOCAL_IMAGE;
                // Fresh enrollment applies only when neither a same-candidate choice nor an
                // explicit upgrade was requested and the store reports a fresh empty shape. The
                // branches below are tried in that order, and plain cold sign-in is the fallback.
                original.newEnrollment59 = original.sameCandidateChoice63 == null
                        && original.explicitUpgrade59 == null
                        && store.freshEmptyShape59(original.raw);
                if (original.sameCandidateChoice63 != null) {
                    store.requireSameCandidateLogin63(
                            original.raw,
                            original.device,
                            original.email,
                            original.alias);
                    original.originalKeyObservation61 =
                            GuestHostCredentialStore
                                    .observeOriginalExistingKey61(
                                            originalApplication);
                    original.originalKeyObservation61.requireUnchanged();
                    original.registeredKey61 =
                            original.originalKeyObservation61.existingKey();
                    original.registeredKey61.requireExistingUpgradeIdentity59();
                    original.sameLoginObservation63 =
                            store.observeSameCandidate63(
                                    original.raw,
                                    original.device,
                                    original.email,
                                    original.registeredKey61,
                                    () -> {
                                        // The store receives a plain boolean, so the currency
                                        // failure is turned into false instead of being thrown.
                                        try {
                                            requireAuthWorkCurrent59(original);
                                            return true;
                                        } catch (IOException ignored) {
                                            return false;
                                        }
                                    });
                } else if (original.explicitUpgrade59 != null) {
                    store.requireUpgradeLegacyOriginal59(
                            original.raw,
                            original.device,
                            original.email,
                            original.alias);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.LOCAL_GUEST_STATE;
                    GuestHostCredentialStore.requireFreshGuestAbsent59(originalApplication);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                    original.upgradeKey59 =
                            GuestHostCredentialStore.existingOriginalSigningIdentity59();
                    original.upgradeKey59.requireExistingUpgradeIdentity59();
                    original.failureStage60 = HostSignInFailure60.Stage.LOCAL_CREDENTIAL;
                    deviceBearerCredentialHash(store.decryptColdOriginal(original.raw));
                } else if (original.newEnrollment59) {
                    store.requireFreshEmptyOriginal59(original.raw);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.LOCAL_GUEST_STATE;
                    GuestHostCredentialStore.requireFreshGuestAbsent59(originalApplication);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                    GuestHostCredentialStore.requireFreshIdentityAbsent59();
                } else {
                    store.requireColdOriginal(
                            original.raw,
                            original.device,
                            original.email);
                    original.failureStage60 = HostSignInFailure60.Stage.LOCAL_CREDENTIAL;
                    String host = store.decryptColdOriginal(original.raw);
                    deviceBearerCredentialHash(host);
                    if (original.raw.classification()
                            == HostAssignmentJournal59.Classification.ASSIGNED_LEGACY) {
                        // savedAlias60 is set only for an ASSIGNED_LEGACY cold record. It later
                        // decides whether the registration location is read.
                        original.savedAlias60 = original.raw.alias();
                        original.failureStage60 =
                                HostSignInFailure60.Stage.LOCAL_IMAGE;
                        store.requireUpgradeLegacyOriginal59(
                                original.raw,
                                original.device,
                                original.email,
                                original.savedAlias60);
                        original.failureStage60 =
                                HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                        original.originalKeyObservation61 =
                                GuestHostCredentialStore
                                        .observeOriginalExistingKey61(originalApplication);
                    }
                }
                original.failureStage60 =
                        HostSignInFailure60.Stage.ORIGINAL_LIFETIME;
                // The ticket must still be current before the network login. Stale or withdrawn
                // work never reaches the portal.
                requireAuthWorkCurrent59(original);
                original.portal = new PortalClient(originalApplication);
                try {
                    original.failureStage60 =
                            HostSignInFailure60.Stage.ACCOUNT_LOGIN;
                    if (original.newEnrollment59) {
                        // A fresh enrollment must hold company admission before the portal login
                        // is attempted.
                        original.companyAdmission63.require63();
                    }
                    original.actualSession =
                            original.portal.login(
                                    original.email,
                                    original.password,
                                    original.factor);
                    // The fresh session is reserved right after login, so a later failure can
                    // still log it out in the handler below.
                    if (original.newEnrollment59
                            && original.actualSession != null) {
                        original.freshSessionCleanup63 =
                                original.portal.reserveOriginalFreshSession63(
                                        original.actualSession,
                                        original.companyAdmission63);
                    }
                } catch (PortalClient.PortalException denial) {
                    // An ordinary denial is kept as the attempt's outcome and ends in a normal
                    // return without a receipt. Any other portal exception goes to the failure
                    // handler.
                    if (ordinaryAuthDenial59(denial)) {
                        original.ordinaryDenial = denial;
                    } else {
                        throw denial;
                    }
                }
                original.failureStage60 =
                        HostSignInFailure60.Stage.ORIGINAL_LIFETIME;
                requireAuthWorkCurrent59(original);
                // Login is a network round trip, so every local precondition checked before it is
                // checked again here. This uses the same branch order as before login, and the
                // journal or keys may have changed in between.
                original.failureStage60 = HostSignInFailure60.Stage.LOCAL_IMAGE;
                if (original.sameCandidateChoice63 != null) {
                    store.requireSameCandidateLogin63(
                            original.raw,
                            original.device,
                            original.email,
                            original.alias);
                    // The key observed before login must still be unchanged. The observation taken
                    // before login must belong to this store, this raw record and this key.
                    original.originalKeyObservation61.requireUnchanged();
                    original.registeredKey61.requireExistingUpgradeIdentity59();
                    if (original.sameLoginObservation63 == null
                            || !original.sameLoginObservation63.belongsTo63(
                                    store,
                                    original.raw,
                                    original.registeredKey61)) {
                        throw new IOException(
                                "Exact original pre-login pending observation required");
                    }
                    original.sameLoginObservation63.requireOriginal63();
                } else if (original.newEnrollment59) {
                    store.requireFreshEmptyOriginal59(original.raw);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.LOCAL_GUEST_STATE;
                    GuestHostCredentialStore.requireFreshGuestAbsent59(originalApplication);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                    GuestHostCredentialStore.requireFreshIdentityAbsent59();
                } else if (original.explicitUpgrade59 != null) {
                    store.requireUpgradeLegacyOriginal59(
                            original.raw,
                            original.device,
                            original.email,
                            original.alias);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.LOCAL_GUEST_STATE;
                    GuestHostCredentialStore.requireFreshGuestAbsent59(originalApplication);
                    original.failureStage60 =
                            HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                    original.upgradeKey59.requireExistingUpgradeIdentity59();
                } else {
                    store.requireColdOriginal(
                            original.raw,
                            original.device,
                            original.email);
                }
                if (original.actualSession != null) {
                    original.failureStage60 =
                            HostSignInFailure60.Stage.AUTH_RECEIPT;
                    // The session must be for the email that was asked for. A different account is
                    // a failure even though login succeeded.
                    if (!original.email.equals(original.actualSession.email())) {
                        throw new IOException("Original login identity changed");
                    }
                    if (original.newEnrollment59) {
                        original.failureStage60 =
                                HostSignInFailure60.Stage.FRESH_COMPANY_SELECTION;
                        original.companyPreflight63 =
                                original.portal.originalFreshCompanyPreflight63(
                                        original.freshSessionCleanup63);
                        // Setup-required path for a fresh enrollment. It logs out the reserved
                        // session first, then re-runs every fresh-enrollment precondition with a
                        // currency check between each. It returns without a receipt and without
                        // changing the journal.
                        if (original.companyPreflight63.requiresSetupFor63(
                                original.portal,
                                original.actualSession)) {
                            synchronized (lock) {
                                // Marked before the logout call so that the failure handler below
                                // never logs out the same reserved session a second time.
                                original.logoutAttempted = true;
                            }
                            original.companyLogout63 =
                                    original.portal.logoutOriginalFreshSession63(
                                            original.freshSessionCleanup63);
                            original.companyAdmission63.require63();
                            requireAuthWorkCurrent59(original);
                            store.requireFreshEmptyOriginal59(original.raw);
                            requireAuthWorkCurrent59(original);
                            GuestHostCredentialStore
                                    .requireFreshGuestAbsent59(originalApplication);
                            requireAuthWorkCurrent59(original);
                            GuestHostCredentialStore
                                    .requireFreshIdentityAbsent59();
                            requireAuthWorkCurrent59(original);
                            synchronized (lock) {
                                // Final no-mutation check, under the lock. It requires that
                                // nothing else started or finished meanwhile, that no failure was
                                // recorded, and that the logout result is normal for this portal,
                                // session and preflight. Only then is the attempt flagged as a
                                // setup-required normal return.
                                if (auth59 != original
                                        || bootstrap != null
                                        || current != null
                                        || active != null
                                        || recoveryReservation62 != null
                                        || original.receipt != null
                                        || original.coldRequested
                                        || original.failure != null
                                        || processFailure != null
                                        || !original.companyLogout63.normalFor63(
                                                original.portal,
                                                original.actualSession,
                                                original.companyPreflight63)) {
                                    throw new IOException(
                                            "Original no-mutation preflight withdrew");
                                }
                                original.noFreshMutation63 = true;
                                original.companySetupRequired63 = true;
                                original.normalReturn = true;
                            }
                            // Returning from inside the try still runs the finally, so password
                            // and factor are cleared on this path too.
                            return;
                        }
                        original.companyAdmission63.require63();
                        requireAuthWorkCurrent59(original);
                    }
                    if (original.explicitUpgrade59 == null
                            && original.savedAlias60 != null) {
                        original.failureStage60 =
                                HostSignInFailure60.Stage.REGISTRATION_LOCATION61;
                        String saved =
                                store.decryptColdOriginal(original.raw);
                        deviceBearerCredentialHash(saved);
                        original.originalLocation61 =
                                OriginalRegistrationLocation61.read(
                                        original,
                                        original.portal,
                                        original.actualSession,
                                        store,
                                        original.raw,
                                        original.device,
                                        saved,
                                        original.originalKeyObservation61,
                                        originalApplication,
                                        () -> {
                                            // Liveness check handed to the location read. It is
                                            // true only while this ticket is current, on its
                                            // worker thread, not withdrawn, and free of any ticket
                                            // or process failure.
                                            synchronized (lock) {
                                                return auth59 == original
                                                        && Thread.currentThread()
                                                        == original.worker
                                                        && !original.withdrawn
                                                        && original.failure == null
                                                        && processFailure == null;
                                            }
                                        });
                        requireAuthWorkCurrent59(original);
                        original.awaitingOriginalLocation61 =
                                original.originalLocation61.needsConfirmation();
                        if (!original.awaitingOriginalLocation61) {
                            original.failureStage60 =
                                    HostSignInFailure60.Stage.LOCAL_GUEST_STATE;
                            original.failureStage60 =
                                    HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                            original.originalKeyObservation61.requireUnchanged();
                            original.upgradeKey59 =
                                    original.originalKeyObservation61.existingKey();
                            original.upgradeKey59
                                    .requireExistingUpgradeIdentity59();
                        }
                    }
                    // Registration checks run only for a plain cold sign-in whose location needs
                    // no confirmation.
                    if (original.sameCandidateChoice63 == null
                            && !original.newEnrollment59
                            && original.explicitUpgrade59 == null
                            && !original.awaitingOriginalLocation61) {
                        original.failureStage60 =
                                HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                        // This key is only checked for upgrade identity. The key kept afterwards
                        // is the one from the existing-key observation, which is created here if
                        // the cold path did not already make one.
                        original.registeredKey61 =
                                original.upgradeKey59 != null
                                        ? original.upgradeKey59
                                        : GuestHostCredentialStore
                                                .existingOriginalSigningIdentity59();
                        original.registeredKey61
                                .requireExistingUpgradeIdentity59();
                        if (original.originalKeyObservation61 == null) {
                            original.originalKeyObservation61 =
                                    GuestHostCredentialStore
                                            .observeOriginalExistingKey61(originalApplication);
                        }
                        original.registeredKey61 =
                                original.originalKeyObservation61
                                        .existingKey();
                        original.failureStage60 =
                                HostSignInFailure60.Stage.REGISTRATION_LOCATION61;
                        original.authOwnerLocation62 =
                                HostExternalCompanyMoveHttp62
                                        .readAuthOwnerLocation62(
                                                original,
                                                original.portal,
                                                original.actualSession,
                                                store,
                                                original.raw,
                                                original.registeredKey61,
                                                original.originalKeyObservation61,
                                                original.device,
                                                new CapabilityAuthorizationState(
                                                        originalApplication,
                                                        original.device)
                                                        .greatestRecordedMetadata59());
                        requireAuthWorkCurrent59(original);
                        original.claimedGuest61 =
                                GuestHostCredentialStore.captureClaimedDuplicate61(
                                        original,
                                        original.portal,
                                        original.actualSession,
                                        store,
                                        original.raw,
                                        original.device,
                                        original.originalKeyObservation61);
                        // At most one of these follows: a first company-bind preview, a
                        // company-move preview, or a registered-agent preflight. The preflight
                        // applies only when the owner location is not a headless organization.
                        // Each preview leaves the ticket awaiting confirmation.
                        if (original.originalLocation61 != null
                                && original.originalLocation61
                                        .firstCompanyBindCandidate61()) {
                            original.failureStage60 =
                                    HostSignInFailure60.Stage.COMPANY_SELECTION;
                            String selected = original.portal
                                    .originalSelectedCompanyForFresh59(
                                            original.actualSession);
                            requireAuthWorkCurrent59(original);
                            original.firstBindPreview61 =
                                    HostFirstCompanyBindingHttp61.preview(
                                            original,
                                            original.portal,
                                            original.actualSession,
                                            original.registeredKey61,
                                            store,
                                            original.raw,
                                            original.device,
                                            selected,
                                            original.originalLocation61,
                                            original.claimedGuest61,
                                            () -> {
                                                synchronized (lock) {
                                                    return auth59 == original
                                                            && Thread
                                                                    .currentThread()
                                                                    == original.worker
                                                            && !original.withdrawn
                                                            && original.failure
                                                                    == null
                                                            && processFailure
                                                                    == null;
                                                }
                                            });
                            requireAuthWorkCurrent59(original);
                            original.awaitingFirstBind61 = true;
                        } else if (original.originalLocation61 != null
                                && original.originalLocation61
                                        .existingCompanyBindCandidate61()) {
                            original.failureStage60 =
                                    HostSignInFailure60.Stage.COMPANY_SELECTION;
                            String selected = original.portal
                                    .originalSelectedCompanyForFresh59(
                                            original.actualSession);
                            requireAuthWorkCurrent59(original);
                            original.moveBindPreview61 =
                                    HostCompanyMoveApprovalHttp61.preview(
                                            original,
                                            original.portal,
                                            original.actualSession,
                                            original.registeredKey61,
                                            store,
                                            original.raw,
                                            original.device,
                                            selected,
                                            original.originalLocation61,
                                            original.claimedGuest61,
                                            () -> {
                                                synchronized (lock) {
                                                    return auth59 == original
                                                            && Thread
                                                                    .currentThread()
                                                                    == original.worker
                                                            && !original.withdrawn
                                                            && original.failure
                                                                    == null
                                                            && processFailure
                                                                    == null;
                                                }
                                            });
                            requireAuthWorkCurrent59(original);
                            original.awaitingMoveBind61 = true;
                        } else if (!original.authOwnerLocation62
                                .headlessOrganization62()) {
                            original.failureStage60 =
                                    HostSignInFailure60.Stage.COLD_PROOF;
                            original.registeredPreflightRequest61 =
                                    HostRegisteredAgentHttp61.openClaimed61(
                                            original,
                                            original.portal,
                                            original.actualSession,
                                            original.registeredKey61,
                                            store,
                                            original.raw,
                                            original.device,
                                            new CapabilityAuthorizationState(
                                                    originalApplication,
                                                    original.device),
                                            () -> {
                                                synchronized (lock) {
                                                    return auth59 == original
                                                            && Thread
                                                                    .currentThread()
                                                                    == original.worker
                                                            && !original.withdrawn
                                                            && original.failure
                                                                    == null
                                                            && processFailure
                                                                    == null;
                                                }
                                            },
                                            original.claimedGuest61);
                            original.registeredPreflight61 =
                                    original.registeredPreflightRequest61
                                            .verify();
                            requireAuthWorkCurrent59(original);
                            // The preflight must report either registered or a legacy record
                            // needing explicit upgrade. Any other classification fails the
                            // attempt.
                            if (!original.registeredPreflight61.registered()
                                    && !original.registeredPreflight61
                                            .legacyNeedsExplicitUpgrade()) {
                                throw new IOException(
                                        "Original registered classification withheld");
                            }
                        }
                    }
                    // Legacy migration path: the journal and credential are checked, the selected
                    // company is read, and then the migration status is fetched. Afterwards the
                    // journal and upgrade key are checked again, because the status read is
                    // remote.
                    if (original.explicitUpgrade59 == null
                            && original.savedAlias60 != null
                            && !original.awaitingOriginalLocation61
                            && original.registeredPreflight61 != null
                            && original.registeredPreflight61
                                    .legacyNeedsExplicitUpgrade()) {
                        store.requireUpgradeLegacyOriginal59(
                                original.raw,
                                original.device,
                                original.email,
                                original.savedAlias60);
                        original.failureStage60 =
                                HostSignInFailure60.Stage.LOCAL_CREDENTIAL;
                        String host =
                                store.decryptColdOriginal(original.raw);
                        deviceBearerCredentialHash(host);
                        original.failureStage60 =
                                HostSignInFailure60.Stage.COMPANY_SELECTION;
                        String company =
                                original.portal.originalSelectedCompanyForFresh59(
                                        original.actualSession);
                        original.failureStage60 =
                                HostSignInFailure60.Stage.ORIGINAL_LIFETIME;
                        requireAuthWorkCurrent59(original);
                        original.failureStage60 =
                                HostSignInFailure60.Stage.MIGRATION_STATUS;
                        original.migrationStatus60 =
                                HostMigrationStatusHttp60.read(
                                        original,
                                        original.raw,
                                        original.portal,
                                        original.actualSession,
                                        original.upgradeKey59,
                                        original.device,
                                        host,
                                        company,
                                        () -> {
                                            synchronized (lock) {
                                                return auth59 == original
                                                        && !original.withdrawn
                                                        && original.failure
                                                        == null
                                                        && processFailure
                                                        == null;
                                            }
                                        });
                        original.failureStage60 =
                                HostSignInFailure60.Stage.ORIGINAL_LIFETIME;
                        requireAuthWorkCurrent59(original);
                        original.failureStage60 =
                                HostSignInFailure60.Stage.LOCAL_IMAGE;
                        store.requireUpgradeLegacyOriginal59(
                                original.raw,
                                original.device,
                                original.email,
                                original.savedAlias60);
                        original.failureStage60 =
                                HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;
                        original.upgradeKey59.requireExistingUpgradeIdentity59();
                        original.failureStage60 =
                                HostSignInFailure60.Stage.MIGRATION_CLASSIFICATION;
                        // The migration must either already match or need confirmation. Otherwise
                        // the attempt fails with MIGRATION_RECOVERY_REQUIRED and the number 0.
                        if (!original.migrationStatus60.currentMatch()
                                && !original.migrationStatus60
                                        .needsConfirmation()) {
                            throw new HostSignInFailure60.Failure(
                                    HostSignInFailure60.Code
                                            .MIGRATION_RECOVERY_REQUIRED,
                                    0);
                        }
                        original.awaitingUpgrade60 =
                                original.migrationStatus60.needsConfirmation();
                    }
                    original.failureStage60 =
                            HostSignInFailure60.Stage.AUTH_RECEIPT;
                    // A receipt exists only when login returned a session and every recheck and
                    // path-specific step above passed.
                    original.receipt =
                            new AuthReceipt59(
                                    original,
                                    original.portal,
                                    original.actualSession,
                                    original.raw);
                } else if (original.ordinaryDenial == null) {
                    // No session and no ordinary denial means login produced no outcome, which is
                    // treated as a failure.
                    throw new IOException(
                            "Actual account login did not return an outcome");
                }
                // normalReturn is written under the lock because other threads read the ticket's
                // state through the same lock.
                synchronized (lock) {
                    original.normalReturn = true;
                }
            } catch (Throwable failure) {
                // Failure outside fresh enrollment: the failure goes on the ticket and also in
                // processFailure. That makes the entry guard refuse every later ticket. The report
                // is built once, with the local snapshot if one was taken, and only its support
                // code is logged.
                if (!original.newEnrollment59) {
                    synchronized (lock) {
                        original.failure = first(original.failure, failure);
                        processFailure = first(processFailure, failure);
                        if (original.failureReport60 == null) {
                            original.failureReport60 =
                                    HostSignInFailure60.withLocal(
                                            failureReport60(
                                                    original.failureStage60,
                                                    original.failure),
                                            original.localSnapshot60);
                        }
                    }
                    Log.w("DrataRa",
                            original.failureReport60.supportCode());
                    preserveFatalOrInterrupt(failure);
                    return;
                }
                boolean cleanup;
                synchronized (lock) {
                    original.failure = first(original.failure, failure);
                    processFailure = first(processFailure, failure);
                    cleanup = false;
                }
                // A fresh enrollment that failed before its receipt logs out the reserved session once.
                synchronized (lock) {
                    // A fresh enrollment that failed before its receipt and had a reserved session
                    // logs that session out here. The setup-required path may already have
                    // attempted this, so it is skipped then.
                    if (original.newEnrollment59
                            && original.receipt == null
                            && original.freshSessionCleanup63 != null
                            && !original.logoutAttempted) {
                        original.logoutAttempted = true;
                        cleanup = true;
                    }
                }
                if (cleanup) {
                    try {
                        original.companyLogout63 =
                                original.portal.logoutOriginalFreshSession63(
                                        original.freshSessionCleanup63);
                    } catch (Throwable cleanupFailure) {
                        synchronized (lock) {
                            original.companyCleanupFailure63 = first(
                                    original.companyCleanupFailure63,
                                    cleanupFailure);
                        }
                    }
                }
                // Report building or logging can throw as well. Such a failure is kept separately
                // and does not replace the original failure.
                try {
                    synchronized (lock) {
                        if (original.failureReport60 == null) {
                            original.failureReport60 =
                                    HostSignInFailure60.withLocal(
                                            failureReport60(
                                                    original.failureStage60,
                                                    original.failure),
                                            original.localSnapshot60);
                        }
                    }
                    Log.w("DrataRa",
                            original.failureReport60.supportCode());
                } catch (Throwable diagnostic) {
                    synchronized (lock) {
                        original.companyDiagnosticFailure63 =
                                first(original.companyDiagnosticFailure63,
                                        diagnostic);
                    }
                }
                // The interrupt flag is restored if the original failure, the cleanup or the
                // report building was interrupted.
                if (failure instanceof InterruptedException
                        || original.companyCleanupFailure63
                                instanceof InterruptedException
                        || original.companyDiagnosticFailure63
                                instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                Throwable cleanupFailure = original.companyCleanupFailure63;
                Throwable diagnosticFailure = original.companyDiagnosticFailure63;
                // Errors are rethrown in a fixed priority: the original failure, then the cleanup
                // failure, then the diagnostic failure.
                if (failure instanceof Error) {
                    throw (Error) failure;
                }
                if (cleanupFailure instanceof Error) {
                    throw (Error) cleanupFailure;
                }
                if (diagnosticFailure instanceof Error) {
                    throw (Error) diagnosticFailure;
                }
                preserveFatalOrInterrupt(failure);
                if (cleanupFailure != null) {
                    preserveFatalOrInterrupt(cleanupFailure);
                }
                if (diagnosticFailure != null) {
                    preserveFatalOrInterrupt(diagnosticFailure);
                }
            } finally {
                // Runs on every exit after the ticket was entered, so the password and second
                // factor do not outlive the attempt.
                original.password = null;
                original.factor = null;
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    enum Kind {
        INITIALIZE,
        ASSIGN,
        REUSE,
        BIND,
        UNASSIGN
    }

    enum EffectKind {
        ACCEPTED_POLICY,
        SIGNED_VERSION,
        ASSET
    }

    interface SynchronousEffect {
        void performOriginal(Effect effect) throws Exception;
    }
    /**
     * Used as an identity set: effects are told apart by reference, never by equals.
     */
    private final IdentityHashMap<Effect, Boolean> effects = new IdentityHashMap<>();
    private HeadlessTransferAccount62 headlessTransferAccount62;

    /**
     * The sign-in ticket of a headless organization, registered on main once the ticket's outcome
     * was shown. It keeps the ticket's session for a company move (MoveAccount62.headless) until
     * that move commits the account and marks it consumed.
     */
    private static final class HeadlessTransferAccount62 {
        private final HostAssignmentProcessOwner owner;
        private final AuthTicket59 auth;
        private boolean consumed;

        private HeadlessTransferAccount62(HostAssignmentProcessOwner owner, AuthTicket59 auth) {
            this.owner = owner;
            this.auth = auth;
        }

        /**
         * The caller holds owner.lock. The ticket must still be the owner's current one, returned
         * on main with a receipt, with its headless location tied to the ticket's own session
         * objects, and the owner must hold no epoch, bootstrap, mutation, service or custody.
         */
        private boolean currentLocked62() {
            return process == owner && owner.headlessTransferAccount62 == this && !consumed
                    && owner.processFailure == null && owner.auth59 == auth && auth.owner == owner
                    && !auth.withdrawn && !auth.released && auth.failure == null && auth.receipt != null
                    && auth.mainReturned && auth.postReturned && !auth.coldRequested
                    && auth.authOwnerLocation62 != null && auth.authOwnerLocation62.headlessOrganization62()
                    && auth.authOwnerLocation62.belongsTo62(auth, auth.portal, auth.actualSession, owner.store,
                            auth.raw, auth.registeredKey61, auth.originalKeyObservation61)
                    && owner.current == null && owner.bootstrap == null && owner.active == null
                    && owner.service == null && owner.originalSourceCustody59.isEmpty();
        }
    }

    /**
     * Main-thread body of a sign-in that found a headless organization: it delivers the outcome
     * like receiveFreshAuth59, then registers the ticket as the headless transfer account that the
     * supervisor waits for. Anything that keeps the account from being registered is recorded as
     * the ticket's failure, so the supervisor never waits for it in vain.
     */
    private static final class HeadlessAuthMainBody62 implements Runnable {
        private final HostAssignmentProcessOwner owner;
        private final AuthTicket59 original;

        private HeadlessAuthMainBody62(HostAssignmentProcessOwner owner, AuthTicket59 original) {
            this.owner = owner;
            this.original = original;
        }

        @Override public void run() {
            owner.receiveFreshAuth59(original);
            synchronized (owner.lock) {
                if (original.failure == null && owner.processFailure == null) {
                    HeadlessTransferAccount62 account = new HeadlessTransferAccount62(owner, original);
                    if (original.headlessMainBody62 == this && owner.headlessTransferAccount62 == null) {
                        owner.headlessTransferAccount62 = account;
                    }
                    if (!account.currentLocked62()) {
                        if (owner.headlessTransferAccount62 == account) owner.headlessTransferAccount62 = null;
                        original.failure = first(original.failure, externalMoveHeld62());
                    }
                }
                owner.lock.notifyAll();
            }
        }
    }

    // Only a bare portal denial (no cause, nothing suppressed) counts as an ordinary credential/MFA rejection.
    private static boolean ordinaryAuthDenial59(PortalClient.PortalException denial) {
        // For example, 401 with "mfa_required" is not ordinary, and neither is 403 with
        // "invalid_credentials".
        return denial.getCause() == null
                && denial.getSuppressed().length == 0
                && ((denial.status == 401 && "invalid_credentials".equals(denial.code))
                || (denial.status == 403
                && ("mfa_required".equals(denial.code) || "mfa_invalid".equals(denial.code))));
    }

    /**
     * Typed failures keep their own code and HTTP status. Portal exceptions pass status before
     * code. Anything else is reported as UNVERIFIED with status 0.
     */
    private static HostSignInFailure60.Report failureReport60(
            HostSignInFailure60.Stage stage,
            Throwable failure
    ) {
        if (failure instanceof HostSignInFailure60.Failure) {
            HostSignInFailure60.Failure typed =
                    (HostSignInFailure60.Failure) failure;
            return HostSignInFailure60.report(stage, typed.code, typed.httpStatus);
        }
        if (failure instanceof PortalClient.PortalException) {
            PortalClient.PortalException denial =
                    (PortalClient.PortalException) failure;
            return HostSignInFailure60.report(stage, denial.status, denial.code);
        }
        return HostSignInFailure60.report(
                stage,
                HostSignInFailure60.Code.UNVERIFIED,
                0
        );
    }

    /**
     * The company admission check runs before taking the lock, for new enrollments only. After it,
     * the call throws if the ticket was replaced, withdrawn or failed, or the process failed. It
     * also throws if the caller is not the ticket's own worker thread.
     */
    private void requireAuthWorkCurrent59(AuthTicket59 original) throws IOException {
        if (original.newEnrollment59) original.companyAdmission63.require63();
        synchronized (lock) {
            if (auth59 != original
                    || Thread.currentThread() != original.worker
                    || original.withdrawn
                    || original.failure != null
                    || processFailure != null) {
                throw new IOException("Original login work retired");
            }
        }
    }

    /**
     * Every object argument must be the very instance the ticket holds (identity, not equals), and
     * device must be equal. The owner must hold no epoch, bootstrap, mutation, service or source
     * custody.
     */
    static void requireAuthOwnerLocationWorker62(
            AuthTicket59 auth,
            PortalClient portal,
            PortalClient.AccountSession session,
            HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord raw,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            GuestHostCredentialStore.OriginalKeyObservation61 observation,
            String device
    ) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(auth).owner;
        owner.requireAuthWorkCurrent59(auth);
        synchronized (owner.lock) {
            if (owner.store != store
                    || auth.portal != portal
                    || auth.actualSession != session
                    || auth.raw != raw
                    || auth.registeredKey61 != key
                    || auth.originalKeyObservation61 != observation
                    || !auth.device.equals(device)
                    || auth.newEnrollment59
                    || auth.explicitUpgrade59 != null
                    || auth.awaitingOriginalLocation61
                    || auth.coldRequested
                    || owner.bootstrap != null
                    || owner.current != null
                    || owner.active != null
                    || owner.service != null
                    || !owner.originalSourceCustody59.isEmpty()) {
                throw externalMoveHeld62();
            }
        }
        // The store and key checks run outside the lock, so ticket currency is checked again at
        // the end.
        store.requireColdOriginal(raw, device, session.email());
        observation.requireUnchanged();
        if (observation.existingKey() != key) {
            throw externalMoveHeld62();
        }
        key.requireExistingUpgradeIdentity59();
        owner.requireAuthWorkCurrent59(auth);
    }

    /**
     * True only for a headless-organization location tied to the ticket's exact session objects,
     * after a normal, joined worker whose main body ran with a receipt. The owner must also be
     * idle.
     */
    static boolean originalHeadlessTransferAwaitingOnMain62(AuthTicket59 auth) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(auth).owner;
        owner.requireFreshAuthUi59(auth);
        synchronized (owner.lock) {
            return auth.authOwnerLocation62 != null
                    && auth.authOwnerLocation62.headlessOrganization62()
                    && auth.authOwnerLocation62.belongsTo62(
                            auth,
                            auth.portal,
                            auth.actualSession,
                            owner.store,
                            auth.raw,
                            auth.registeredKey61,
                            auth.originalKeyObservation61
                    )
                    && auth.normalReturn
                    && auth.joined
                    && auth.mainEntered
                    && auth.receipt != null
                    && !auth.coldRequested
                    && owner.current == null
                    && owner.bootstrap == null
                    && owner.active == null
                    && owner.service == null
                    && owner.originalSourceCustody59.isEmpty();
        }
    }

    /**
     * Runs on the supervisor. It starts the sign-in worker, joins it, then hands the outcome to
     * the main thread. Every exit that does not continue into a queued step either reports failure
     * or revokes the session.
     */
    private void superviseFreshAuth59(AuthTicket59 original) throws Exception {
        requireSupervisor();
        synchronized (lock) {
            if (auth59 != original
                    || original.startAttempted
                    || original.withdrawn
                    || processFailure != null) {
                return;
            }
            // This is set under the lock before start(), so a second call returns early even if
            // start() throws. The worker is started at most once per ticket.
            original.startAttempted = true;
        }
        try {
            original.worker.start();
        } catch (Throwable failure) {
            synchronized (lock) {
                original.failure = first(original.failure, failure);
                processFailure = first(processFailure, failure);
                // This lets queueAuthFailureUi60 report the failure even though the worker was
                // never joined.
                original.startCallFailed61 = true;
                if (original.failureReport60 == null) {
                    original.failureReport60 = failureReport60(
                            HostSignInFailure60.Stage.RESERVATION,
                            original.failure
                    );
                }
            }
            queueAuthFailureUi60(original);
            preserveFatalOrInterrupt(failure);
            return;
        }
        original.worker.join();
        boolean deliver;
        synchronized (lock) {
            original.joined = !original.worker.isAlive()
                    && original.worker.getState() == Thread.State.TERMINATED;
            deliver = original.joined
                    && original.normalReturn
                    && !original.withdrawn
                    && original.failure == null
                    && processFailure == null;
            // receiveFreshAuth59 refuses to enter unless queued is true.
            if (deliver) original.queued = true;
        }
        // Undelivered outcome: tell the UI, then revoke any session the worker obtained.
        if (!deliver) {
            queueAuthFailureUi60(original);
            superviseOriginalLogout59(original);
            return;
        }
        // Company setup path: admission is re-checked on the supervisor, then the company body is
        // posted. The supervisor does not wait for it.
        if (original.companySetupRequired63) {
            try {
                original.companyAdmission63.require63();
            } catch (Throwable late) {
                synchronized (lock) {
                    original.failure = first(original.failure, late);
                    processFailure = first(processFailure, late);
                }
                queueAuthFailureUi60(original);
                preserveFatalOrInterrupt(late);
                return;
            }
            synchronized (lock) {
                // The post happens under the lock, so bodyPostReturned is already true before the
                // posted body can take the lock on the main thread.
                try {
                    if (!main.post(original.companyUi63.body)) {
                        throw new IOException("Original company-preflight Main post refused");
                    }
                    original.companyUi63.bodyPostReturned = true;
                } catch (Throwable actual) {
                    original.companyUi63.failed63(actual);
                    preserveFatalOrInterrupt(actual);
                }
            }
            return;
        }
        try {
            boolean posted;
            if (original.authOwnerLocation62 != null
                    && original.authOwnerLocation62.headlessOrganization62()) {
                synchronized (lock) {
                    // The body is assigned and posted under the same lock hold. The main thread
                    // therefore sees headlessMainBody62 and postReturned already set when it first
                    // takes the lock.
                    original.headlessMainBody62 = new HeadlessAuthMainBody62(this, original);
                    posted = main.post(original.headlessMainBody62);
                    if (posted) original.postReturned = true;
                    lock.notifyAll();
                }
            } else {
                // The ordinary path posts outside the lock. postReturned is set afterwards, and
                // the check further down requires it together with mainReturned.
                posted = main.post(() -> receiveFreshAuth59(original));
            }
            synchronized (lock) {
                // Handler.post returns false when the main looper is quitting. This is treated as
                // a process-wide failure.
                if (!posted) {
                    original.failure = first(
                            original.failure,
                            new IOException("Original auth main post refused")
                    );
                    processFailure = first(processFailure, original.failure);
                } else {
                    original.postReturned = true;
                }
                lock.notifyAll();
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                original.failure = first(original.failure, failure);
                processFailure = first(processFailure, failure);
                lock.notifyAll();
            }
            preserveFatalOrInterrupt(failure);
        }
        // Wait for the main-thread body (and, for a headless transfer, its account registration) or a failure.
        synchronized (lock) {
            // lock.wait releases the lock while waiting. The loop re-tests after every wake,
            // spurious ones included, and ends only on a main-thread return (plus, for a headless
            // transfer, an account registered for this exact ticket) or on any ticket or process
            // failure.
            while (((!original.mainReturned
                    || (original.authOwnerLocation62 != null
                            && original.authOwnerLocation62.headlessOrganization62()
                            && (headlessTransferAccount62 == null
                                    || headlessTransferAccount62.auth != original)))
                    && original.failure == null
                    && processFailure == null)) {
                lock.wait();
            }
        }
        Bootstrap boot = null;
        synchronized (lock) {
            if (original.mainReturned
                    && original.postReturned
                    && original.failure == null
                    && !original.withdrawn
                    && processFailure == null) {
                // A queued or awaiting continuation owns the ticket from here. Return without
                // logout, so its session stays valid for that continuation.
                if (original.upgradeContinuationQueued60) return;
                if (original.firstBindContinuationQueued61 || original.awaitingFirstBind61) {
                    return;
                }
                if (original.moveBindContinuationQueued61 || original.awaitingMoveBind61) {
                    return;
                }
                if (headlessTransferAccount62 != null
                        && headlessTransferAccount62.auth == original
                        && headlessTransferAccount62.currentLocked62()) return;
                if (original.awaitingUpgrade60) return;
                if (original.awaitingOriginalLocation61) return;
                // An ordinary denial with no session leaves nothing to revoke. The ticket is
                // released and the slot cleared, so a new sign-in can be admitted.
                if (original.ordinaryDenial != null
                        && original.actualSession == null
                        && bootstrap == null
                        && !original.coldRequested) {
                    original.released = true;
                    auth59 = null;
                    return;
                }
                // Only a cold request whose bootstrap is tied to this exact ticket goes on to
                // bootstrap. Every other outcome falls through to logout.
                if (original.coldRequested
                        && bootstrap != null
                        && bootstrap.auth59 == original) {
                    boot = bootstrap;
                }
            }
        }
        if (boot == null) {
            superviseOriginalLogout59(original);
            return;
        }
        completeAuthBootstrap60(original, boot);
    }

    /**
     * If the commit fails, the failure is recorded as a startup report at the AUTH_RECEIPT stage
     * and the UI is told. The session is then revoked. A revoke failure goes to logoutFailure and
     * is preserved after the transfer failure.
     */
    private void completeAuthBootstrap60(AuthTicket59 original, Bootstrap boot) throws Exception {
        requireSupervisor();
        try {
            commitOriginalAccountAfterAcknowledgements59(original, boot);
        } catch (Throwable failedTransfer) {
            synchronized (lock) {
                original.failure = first(original.failure, failedTransfer);
                processFailure = first(processFailure, failedTransfer);
                if (original.failureReport60 == null) {
                    original.failureReport60 = HostSignInFailure60.startup(
                            HostSignInFailure60.withLocal(
                                    failureReport60(
                                            HostSignInFailure60.Stage.AUTH_RECEIPT,
                                            original.failure
                                    ),
                                    original.localSnapshot60
                            )
                    );
                }
            }
            queueAuthFailureUi60(original);
            Throwable revokeFailure = null;
            try {
                superviseOriginalLogout59(original);
            } catch (Throwable failed) {
                revokeFailure = failed;
                synchronized (lock) {
                    original.logoutFailure = first(original.logoutFailure, failed);
                }
            }
            preserveFatalOrInterrupt(failedTransfer);
            if (revokeFailure != null) {
                preserveFatalOrInterrupt(revokeFailure);
            }
            return;
        }
        // The session is kept only if the ticket, the process and the bootstrap all end without
        // failure or withdrawal.
        superviseBootstrap(boot);
        queueBootstrapFailureUi61(boot);
        synchronized (lock) {
            if (!original.withdrawn
                    && original.failure == null
                    && processFailure == null
                    && boot.failure == null) {
                return;
            }
        }
        superviseOriginalLogout59(original);
    }

    /**
     * At most one failure notice is queued per ticket. The notice requires a joined worker or a
     * failed start call.
     */
    private void queueAuthFailureUi60(AuthTicket59 original) {
        synchronized (lock) {
            if (auth59 != original
                    || original.withdrawn
                    || (!original.joined && !original.startCallFailed61)
                    || original.failureNoticeQueued60) {
                return;
            }
            original.failureNoticeQueued60 = true;
        }
        main.post(() -> {
            try {
                synchronized (lock) {
                    if (auth59 != original
                            || original.withdrawn
                            || !original.uiLifetime59.uiCurrent59()) {
                        return;
                    }
                }
                // originalCurrentOnMain runs outside the lock, so currency is re-checked after it
                // returns.
                if (!original.uiBody.originalCurrentOnMain(original)) return;
                synchronized (lock) {
                    if (auth59 != original
                            || original.withdrawn
                            || !original.uiLifetime59.uiCurrent59()) {
                        return;
                    }
                }
                HostSignInFailure60.Report report;
                synchronized (lock) {
                    report = original.failureReport60;
                    // With no report set yet, one is built lazily from failureStage60 and the
                    // local snapshot.
                    if (report == null) {
                        report = original.failureReport60 = HostSignInFailure60.withLocal(
                                failureReport60(
                                        original.failureStage60,
                                        original.failure
                                ),
                                original.localSnapshot60
                        );
                    }
                }
                original.uiBody.originalFailureOnMain60(original, report);
            } catch (Throwable failure) {
                synchronized (lock) {
                    original.failure = first(original.failure, failure);
                    processFailure = first(processFailure, failure);
                }
                preserveFatalOrInterrupt(failure);
            }
        });
    }

    /**
     * Runs on the main thread and may enter only once per ticket. Any throw records a UI_ACK-stage
     * report and wakes the supervisor waiting for mainReturned.
     */
    private void receiveFreshAuth59(AuthTicket59 original) {
        try {
            requireFreshAuthUi59(original);
            synchronized (lock) {
                if (original.mainEntered
                        || !original.queued
                        || !original.joined
                        || !original.normalReturn) {
                    throw new IOException("Original auth main body unavailable");
                }
                original.mainEntered = true;
            }
            original.uiBody.originalOutcomeOnMain(
                    original,
                    original.ordinaryDenial
            );
            synchronized (lock) {
                if (auth59 != original
                        || original.withdrawn
                        || original.failure != null
                        || processFailure != null) {
                    throw new IOException("Original auth withdrew during main body");
                }
                original.mainReturned = true;
                lock.notifyAll();
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                original.failure = first(original.failure, failure);
                processFailure = first(processFailure, failure);
                if (original.failureReport60 == null) {
                    original.failureReport60 = HostSignInFailure60.withLocal(
                            failureReport60(
                                    HostSignInFailure60.Stage.UI_ACK,
                                    original.failure
                            ),
                            original.localSnapshot60
                    );
                }
                lock.notifyAll();
            }
            Log.w("DrataRa", original.failureReport60.supportCode());
            preserveFatalOrInterrupt(failure);
        }
    }

    /**
     * A new enrollment holding a session but no receipt is not revoked here. Otherwise logout is
     * attempted at most once per joined ticket with a session.
     */
    private void superviseOriginalLogout59(AuthTicket59 original) throws InterruptedException {
        requireSupervisor();
        boolean eligible;
        synchronized (lock) {
            if (original.newEnrollment59
                    && original.actualSession != null
                    && original.receipt == null) {
                return;
            }
            if (original.owner != this
                    || !original.joined
                    || original.actualSession == null
                    || original.portal == null
                    || original.logoutAttempted) {
                return;
            }
            eligible = true;
            original.logoutAttempted = true;
        }
        // A stack size of 0 lets the platform pick its default.
        Thread logout = new Thread(null, () -> {
            synchronized (lock) {
                // logoutWorker is assigned before start(), so only the thread started below passes
                // this check.
                if (Thread.currentThread() != original.logoutWorker
                        || original.logoutEntered) {
                    original.logoutFailure = first(
                            original.logoutFailure,
                            new IOException("Original logout worker mismatch")
                    );
                    return;
                }
                original.logoutEntered = true;
            }
            try {
                original.portal.logout(original.actualSession.token());
                synchronized (lock) {
                    original.logoutNormalReturn = true;
                }
            } catch (Throwable revokeFailure) {
                synchronized (lock) {
                    original.logoutFailure = first(original.logoutFailure, revokeFailure);
                }
                preserveFatalOrInterrupt(revokeFailure);
            }
        }, "front-support-original-host-login-revoke", 0);
        // A daemon thread does not keep the JVM alive if the portal call hangs.
        logout.setDaemon(true);
        synchronized (lock) {
            original.logoutWorker = logout;
        }
        try {
            logout.start();
        } catch (Throwable failure) {
            synchronized (lock) {
                original.logoutFailure = first(original.logoutFailure, failure);
            }
            preserveFatalOrInterrupt(failure);
            return;
        }
        logout.join();
        synchronized (lock) {
            original.logoutJoined = !logout.isAlive()
                    && logout.getState() == Thread.State.TERMINATED
                    && eligible;
        }
    }

    private HostAssignmentProcessOwner(Context applicationContext) {
        this(applicationContext, null);
    }

    /**
     * coldInput is the account and device input of a cold start that follows a sign-in; the
     * ordinary cold start passes null and so has no cold floors either. The supervisor is created
     * here but started only once, by the first bootstrap or sign-in, and runSupervisor admits no
     * other thread.
     */
    private HostAssignmentProcessOwner(Context applicationContext, ColdInput59 coldInput) {
        originalApplication = Objects.requireNonNull(applicationContext);
        store = new HostAssignmentJournal59(applicationContext);
        originalColdInput = coldInput;
        originalColdFloors = coldInput == null
                ? null : new CapabilityAuthorizationState(applicationContext, coldInput.device);
        originalSupervisor = new Thread(null, this::runSupervisor,
                "front-support-assignment-supervisor", 0L);
        originalSupervisor.setDaemon(true);
    }

    /**
     * The first call creates, publishes and starts the owner. Later calls get it only while a
     * bootstrap is reserved and no failure is recorded; otherwise they throw. process is assigned
     * before start, so a start that throws still leaves it in place.
     */
    static HostAssignmentProcessOwner ensureOnMain(Context context) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Exact Android main owner required");
        }
        if (process != null) {
            boolean reserved;
            synchronized (process.lock) {
                reserved = process.bootstrap != null && process.processFailure == null;
            }
            if (!reserved) {
                throw new IllegalStateException("Reserved/failed original process cannot be adopted by a different caller");
            }
            return process;
        }
        HostAssignmentProcessOwner candidate = new HostAssignmentProcessOwner(Objects.requireNonNull(context).getApplicationContext());
        process = candidate;
        candidate.startOriginalSupervisorAndBootstrap();
        return candidate;
    }

    private void startOriginalSupervisorAndBootstrap() {
        try {
            requireMain();
            Bootstrap original = new Bootstrap(this);
            synchronized (lock) {
                // The bootstrap is reserved before the supervisor starts, so ensureOnMain already
                // sees it as reserved.
                supervisorStartAttempted = true;
                bootstrap = original;
            }
            try {
                originalSupervisor.start();
            } catch (RuntimeException | Error failure) {
                failProcess(failure);
                throw failure;
            }
            // Bootstrap supervision is enqueued only after the supervisor thread started.
            enqueue(() -> superviseBootstrap(original));
        } catch (Throwable undeclared) {
            throw rethrow$(undeclared);
        }
    }

    /**
     * Returns null while a mutation is active, after a process failure, or once the epoch is
     * withdrawn.
     */
    Epoch currentLocalMetadata() {
        synchronized (lock) {
            return processFailure == null && active == null && current != null && !current.withdrawn
                    ? current
                    : null;
        }
    }

    boolean hasVerifiedOriginalAssignment(Epoch original) {
        synchronized (lock) {
            return processFailure == null
                    && active == null
                    && current == original
                    && original != null
                    && original.owner == this
                    && !original.withdrawn
                    && original.verifiedBackend != null;
        }
    }

    /**
     * The start id must be positive and belong to this exact service. Custody is refused during a
     * mutation, after failure, or while an enrollment-type bootstrap has not yet published an
     * epoch. Only one custody entry may exist at a time.
     */
    void holdOriginalSourceOnMain59(
            ServiceRegistration registration,
            int actualStartId,
            CaptureService.AssignmentSourceCustody59 original
    ) {
        requireMain();
        Objects.requireNonNull(original);
        if (actualStartId <= 0
                || !original.belongsToOriginalService59(registration.service, actualStartId)) {
            throw new IllegalStateException("Exact original source attempt required");
        }
        synchronized (lock) {
            requireServiceLocked(registration);
            if (active != null
                    || processFailure != null
                    || ((bootstrap != null
                            && (bootstrap.fresh59
                                    || bootstrap.upgrade59
                                    || bootstrap.firstBind61
                                    || bootstrap.sameCandidate63
                                    || bootstrap.guestBootstrap63 != null)) && current == null)) {
                throw new IllegalStateException("Original mutation/new enrollment/process holds source entry; no new source");
            }
            if (!originalSourceCustody59.isEmpty()) {
                throw new IllegalStateException("Original source custody is unresolved; no replacement source");
            }
            originalSourceCustody59.put(original, registration);
            // Taking custody withdraws the registration's metadata start.
            registration.unrelatedStart = true;
            withdrawOriginalServiceStartLocked(registration, "Original source entry withdrew metadata start");
        }
    }

    /**
     * Only INITIALIZE and REUSE are blocked by held custody. ASSIGN, BIND and UNASSIGN are not
     * checked here.
     */
    private void requireNoSourceCustodyBeforeMutation59(Operation operation) {
        if ((operation.kind == Kind.INITIALIZE || operation.kind == Kind.REUSE)
                && !originalSourceCustody59.isEmpty()) {
            throw new IllegalStateException("Stop/restart is not a source close receipt; original source custody is held");
        }
    }

    Mutation beginOnMain(Epoch original, Operation operation) {
        requireMain();
        Objects.requireNonNull(operation);
        List<Effect> prior;
        ServiceRegistration target;
        ServiceStart targetStart;
        synchronized (lock) {
            requireCurrentLocalLocked(original);
            requireNoSourceCustodyBeforeMutation59(operation);
            // The snapshot is taken under the lock so the Mutation is built outside it, then
            // refreshed below.
            prior = new ArrayList<>(effects.keySet());
            target = service;
            targetStart = target == null ? null : target.start;
            if (target != null && targetStart == null) {
                throw new IllegalStateException("Original Service start receipt missing");
            }
        }
        Mutation candidate = new Mutation(this, original, operation, prior, target, targetStart);
        // Re-check under the lock: state may have moved while the mutation was built.
        synchronized (lock) {
            requireCurrentLocalLocked(original);
            requireNoSourceCustodyBeforeMutation59(operation);
            // This picks up effects admitted while the mutation was being built.
            candidate.priorEffects.clear();
            candidate.priorEffects.addAll(effects.keySet());
            if (service != target || (target != null && target.start != targetStart)) {
                throw new IllegalStateException("Original Service/start changed before mutation seal");
            }
            // From here currentLocalMetadata returns null and hasVerifiedOriginalAssignment
            // returns false for this epoch.
            original.withdrawn = true;
            active = candidate;
        }
        // Supervision is enqueued only after active is set.
        enqueue(() -> superviseMutation(candidate));
        return candidate;
    }

    Effect issueOriginalEffect(
            Epoch original,
            Object request,
            Object participant,
            String device,
            EffectKind kind,
            SynchronousEffect body
    ) {
        Objects.requireNonNull(request);
        Objects.requireNonNull(participant);
        Objects.requireNonNull(kind);
        Objects.requireNonNull(body);
        // String.matches needs the whole string to match, so exactly nine ASCII digits. For
        // example, "12345678" and "1234567890" are rejected.
        if (device == null || !device.matches("[0-9]{9}")) {
            throw new IllegalArgumentException("Original device required");
        }
        Effect candidate = new Effect(this, original, request, participant, device, kind, body);
        synchronized (lock) {
            requireCurrentLocalLocked(original);
            // At most 32 effects are admitted at once, and only against an epoch with a verified
            // backend. A refused candidate is simply discarded.
            if (original.verifiedBackend == null || effects.size() >= 32) {
                throw new IllegalStateException("Original effect admission withheld");
            }
            effects.put(candidate, Boolean.TRUE);
        }
        enqueue(() -> superviseEffect(candidate));
        return candidate;
    }

    /**
     * Only one Service may be registered at a time. A new Service is also refused while a fresh,
     * upgrade, first-bind or same-candidate bootstrap has not yet published an epoch.
     */
    ServiceRegistration registerServiceOnMain(Object exactService) {
        requireMain();
        Objects.requireNonNull(exactService);
        ServiceRegistration candidate = new ServiceRegistration(this, exactService);
        synchronized (lock) {
            if (service != null) {
                throw new IllegalStateException("Original Service still registered");
            }
            if (bootstrap != null
                    && (bootstrap.fresh59
                            || bootstrap.upgrade59
                            || bootstrap.firstBind61
                            || bootstrap.sameCandidate63)
                    && current == null) {
                throw new IllegalStateException("Original NEW enrollment reservation cannot adopt a new Service before credential publication");
            }
            service = candidate;
            return service;
        }
    }

    void noteUnrelatedStartOnMain(ServiceRegistration original) {
        requireMain();
        synchronized (lock) {
            requireServiceLocked(original);
            original.unrelatedStart = true;
            withdrawOriginalServiceStartLocked(original, "Original Service received an unrelated start during mutation");
        }
    }

    static final class ServiceRegistration {
        private final HostAssignmentProcessOwner owner;
        private final Object service;
        /**
         * Each registration gets its own random incarnation, so two registrations of the same
         * service object stay distinct.
         */
        private final String incarnation = UUID.randomUUID().toString();
        private ServiceStart start;
        private boolean unrelatedStart;
        private boolean consumedReservation;

        private ServiceRegistration(HostAssignmentProcessOwner owner, Object service) {
            this.owner = owner;
            this.service = service;
        }

        @Override
        public String toString() {
            // The returned text never includes the service, start or incarnation.
            return "HostServiceIncarnation[redacted]";
        }
    }

    /**
     * What a service start captured: the source, host and admission seen at start, plus the start
     * id. The capture state is fixed at construction.
     */
    static final class ServiceStart {
        private final ServiceRegistration registration;
        private final int startId;
        private final Object originalSource;
        private final Object originalHost;
        private final Object originalSourceAdmission;
        private boolean withdrawn;
        private final SourceState sourceState;

        private ServiceStart(ServiceRegistration r, int id, Object source, Object host,
                             Object sourceAdmission) {
            registration = r;
            startId = id;
            originalSource = source;
            originalHost = host;
            originalSourceAdmission = sourceAdmission;
            // A start is NOT_CAPTURING only when all three source objects are null. Starts from
            // recordOriginalStartOnMain are always CAPTURED_ORIGINAL, because it rejects nulls.
            sourceState = source == null && host == null && sourceAdmission == null
                    ? SourceState.NOT_CAPTURING : SourceState.CAPTURED_ORIGINAL;
        }

        @Override
        public String toString() {
            // Fixed text, so captured sources and hosts never appear in logs or exception
            // messages. The other toString methods here follow the same rule.
            return "HostOriginalServiceStart[redacted]";
        }
    }
    interface ServiceBody { void performOriginal(Transition transition) throws Exception; }
    interface MainServiceAdapter { void deliverOriginal(Transition transition) throws Exception; }

    enum SourceState { NOT_CAPTURING, CAPTURED_ORIGINAL }
    private final ArrayBlockingQueue<Command> queue = new ArrayBlockingQueue<>(64);
    private boolean supervisorEntered;

    ServiceStart recordOriginalStartOnMain(ServiceRegistration registration, int startId, Object source,
                                           Object host, Object sourceAdmission) {
        requireMain();
        if (startId <= 0) throw new IllegalArgumentException("Actual original startId required");
        ServiceStart next = new ServiceStart(registration, startId,
                Objects.requireNonNull(source), Objects.requireNonNull(host),
                Objects.requireNonNull(sourceAdmission));
        // Marking the start unrelated stops this registration from later consuming a start
        // reservation. Replacing the start also makes a pending publication see a different start
        // than the one it captured, so that publication fails.
        synchronized (lock) { requireServiceLocked(registration); registration.unrelatedStart = true;
            withdrawOriginalServiceStartLocked(registration,
                    "Original Service start/source replaced during mutation");
            registration.start = next;
            return next; }
    }

    ServiceStart recordNotCapturingStartOnMain(ServiceRegistration registration, int startId) {
        requireMain();
        if (startId <= 0) throw new IllegalArgumentException("Actual original startId required");
        ServiceStart next = new ServiceStart(registration, startId, null, null, null);
        synchronized (lock) {
            requireServiceLocked(registration);
            registration.unrelatedStart = true;
            withdrawOriginalServiceStartLocked(registration,
                    "Original non-capturing Service start replaced during mutation");
            registration.start = next;
            return next;
        }
    }

    void retireServiceOnMain(ServiceRegistration registration) {
        requireMain();
        synchronized (lock) {
            requireServiceLocked(registration);
            withdrawOriginalServiceStartLocked(registration,
                    "Original Service retired before transition publication");
            // After this, a pending publication that captured this Service fails its service
            // check. One that captured no Service can still publish without a receiver.
            service = null;
        }
    }

    Intent originalAccountIntentOnMain(Context context, Transition transition) {
        requireMain();
        Objects.requireNonNull(context);
        Objects.requireNonNull(transition);
        synchronized (lock) {
            // The Intent is built only while this exact transition belongs to the active,
            // main-entered, unfailed mutation and its target Service still holds the start
            // captured for it. Anything else means custody has moved.
            if (active != transition.mutation
                    || active.transition != transition
                    || !active.mainEntered
                    || active.failure != null
                    || processFailure != null
                    || transition.exactTarget == null
                    || service != transition.exactTarget
                    || service.start != active.originalServiceStart) {
                throw new IllegalStateException("Original account delivery custody unavailable");
            }
        }
        // The Intent is explicit to CaptureService within this package and carries the
        // transition's action and correlation id.
        return new Intent(context, CaptureService.class)
                .setAction(transition.expectedAction())
                .setPackage(context.getPackageName())
                .putExtra("assignment_original_correlation", transition.correlationId());
    }

    MainServiceAdapter originalMetadataDeliveryOnMain(Context context) {
        requireMain();
        // Only the application context is captured, so the returned adapter does not keep the
        // caller's context alive.
        final Context application = Objects.requireNonNull(context).getApplicationContext();
        return transition -> {
            requireMain();
            Intent intent = originalAccountIntentOnMain(application, transition);
            // startService returns null when no matching service could be started. Throwing here
            // lets the caller fail the mutation instead of waiting for a receiver that never runs.
            ComponentName accepted = application.startService(intent);
            if (accepted == null) {
                throw new IOException("Original account metadata delivery was not accepted");
            }
        };
    }

    void acceptOriginalNotCapturingTransitionOnMain(ServiceRegistration receiver,
                                                    int startId,
                                                    String correlation,
                                                    String action,
                                                    ServiceBody body) {
        requireMain();
        synchronized (lock) {
            requireServiceLocked(receiver);
            // Only a live, non-withdrawn, non-capturing start may take this path. The delegate
            // then also requires all sources to be null.
            if (receiver.start == null || receiver.start.withdrawn
                    || receiver.start.sourceState != SourceState.NOT_CAPTURING) {
                throw new IllegalStateException("Original non-capturing Service receipt required");
            }
        }
        acceptOriginalTransitionOnMain(receiver, startId, null, null, null,
                correlation, action, body);
    }

    void rejectOriginalTransitionOnMain(ServiceRegistration receiver, String correlation, String action,
                                        Throwable failure) {
        requireMain();
        Objects.requireNonNull(failure);
        // A rejection that does not match the active transition's target, correlation and action
        // is ignored rather than thrown, so a stale rejection cannot fail a newer mutation.
        synchronized (lock) { requireServiceLocked(receiver); Mutation mutation = active;
            if (mutation == null || mutation.transition == null
                    || mutation.transition.exactTarget != receiver
                    || !mutation.transition.correlation.equals(correlation)
                    || !mutation.transition.action.equals(action)) return;
            failMutationLocked(mutation, failure); }
    }

    void acceptOriginalTransitionOnMain(ServiceRegistration receiver, int newStartId, Object newSource,
                                        Object newHost, Object newSourceAdmission, String correlation,
                                        String action, ServiceBody body) {
        requireMain(); Objects.requireNonNull(body); Mutation mutation; Transition transition;
        synchronized (lock) { requireServiceLocked(receiver); mutation = active;
            if (mutation == null || mutation.transition == null || !mutation.mainEntered
                    || mutation.failure != null || processFailure != null) {
                throw new IllegalStateException("No original receiver custody");
            }
            transition = mutation.transition;
            if (!transition.correlation.equals(correlation) || !transition.action.equals(action)
                    || mutation.receiverEntered || mutation.staged == null) {
                throw new IllegalStateException("Foreign or already consumed transition");
            }
            if (transition.startReservation) {
                // The reservation is consumed only by the first actual start of a fresh receiver.
                if (mutation.originalService != null || transition.reservedService != null
                        || receiver.unrelatedStart || receiver.consumedReservation
                        || receiver.start != null) {
                    throw new IllegalStateException("Original start reservation unavailable");
                }
                // A reservation is consumed only by a start that carries a real startId and all
                // three source objects. After that, the receiver is marked consumed and cannot
                // take another reservation.
                if (newStartId <= 0 || newSource == null || newHost == null
                        || newSourceAdmission == null) {
                    throw new IllegalStateException("Actual original receiver source/start receipt required");
                }
                transition.receivedStart = new ServiceStart(receiver, newStartId, newSource,
                        newHost, newSourceAdmission);
                receiver.start = transition.receivedStart;
                transition.reservedService = receiver;
                receiver.consumedReservation = true;
                mutation.receiverEntered = true;
            } else { boolean notCapturing = mutation.originalServiceStart.sourceState
                    == SourceState.NOT_CAPTURING;
            // Without a reservation, the receiver must be the exact target still holding the
            // captured start. The three source objects must be the same instances captured
            // earlier, compared by reference, and for a non-capturing start all three must be
            // null. A new positive startId is accepted, but a new source is not.
            if (transition.exactTarget != receiver
                    || receiver.start != mutation.originalServiceStart
                    || mutation.originalServiceStart.withdrawn || newStartId <= 0
                    || newSource != mutation.originalServiceStart.originalSource
                    || newHost != mutation.originalServiceStart.originalHost
                    || newSourceAdmission != mutation.originalServiceStart.originalSourceAdmission
                    || notCapturing && (newSource != null || newHost != null
                    || newSourceAdmission != null)) {
                throw new IllegalStateException("Transition cannot adopt successor Service/source/start");
            }
            transition.receivedStart = new ServiceStart(receiver, newStartId, newSource,
                    newHost, newSourceAdmission);
            receiver.start = transition.receivedStart;
            mutation.receiverEntered = true; }
        }
        // The body runs outside the lock. On success the receiver is marked done and publication
        // is attempted. Any failure is recorded on the mutation before preserveFatalOrInterrupt
        // sees it.
        try {
            body.performOriginal(transition);
            synchronized (lock) { mutation.receiverBodyReturned = true; tryPublishLocked(mutation); }
        } catch (Throwable failure) {
            synchronized (lock) { failMutationLocked(mutation, failure); }
            preserveFatalOrInterrupt(failure);
        }
    }

    private void runSupervisor() {
        synchronized (lock) {
            // The supervisor body runs once, only on originalSupervisor and only after its start
            // was attempted. Any other entry records a process failure instead.
            if (Thread.currentThread() != originalSupervisor || !supervisorStartAttempted || supervisorEntered) {
                processFailure = first(processFailure,
                        new IllegalStateException("Original supervisor mismatch"));
                return;
            }
            supervisorEntered = true;
        }
        while (true) {
            try {
                // Any throwable from take or a command, including interruption, fails the whole
                // process and ends the loop, so no later command runs.
                queue.take().onOriginalSupervisor();
            } catch (Throwable failure) {
                failProcess(failure);
                preserveFatalOrInterrupt(failure);
                return;
            }
        }
    }

    private void enqueue(Command command) {
        // offer never blocks. A full queue of 64 commands fails the process rather than stalling
        // the caller.
        if (!queue.offer(command)) failProcess(new IllegalStateException("Original supervisor queue is full"));
    }

    private interface Command { void onOriginalSupervisor() throws Exception; }

    static final class BackendReceipt {
        private final Mutation mutation;
        private final Object originalRequest;
        private final PreparedRequest request;
        private final HostAssignmentOriginalHttp59.OperationReceipt wire;
        private final String revision;
        private final boolean assigned;
        private final String credentialHash;

        private BackendReceipt(Mutation original, PreparedRequest acknowledgedRequest,
                HostAssignmentOriginalHttp59.OperationReceipt operation) throws IOException {
            // A receipt exists only for an operation result tied to the acknowledged request's
            // wire preparation and carrying the current revision. Anything else fails
            // construction.
            if (acknowledgedRequest == null || operation == null
                    || !operation.belongsTo(acknowledgedRequest.preparation.wire)
                    || !operation.currentRevisionMatches()) {
                throw new IOException("Original operation result is not current metadata");
            }
            mutation = original;
            originalRequest = original.operation.originalRequest;
            request = acknowledgedRequest;
            wire = operation;
            revision = operation.revision();
            // Always true for any constructed receipt. requireOriginal still tests it, so a
            // receipt that is not assigned can never authorize a local effect.
            assigned = true;
            credentialHash = operation.credentialHash();
        }

        /**
         * Returns a fixed string so the revision and credential hash never reach logs.
         */
        @Override public String toString() { return "OriginalCommittedHttpMetadata[redacted]"; }
    }

    static final class GuestReceipt {
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final OriginalLocalEffect59 effect;
        private final GuestHostCredentialStore.OriginalClear59 originalClear;

        private GuestReceipt(Mutation original, BackendReceipt acknowledgedBackend,
                OriginalLocalEffect59 originalEffect,
                GuestHostCredentialStore.OriginalClear59 clear) throws IOException {
            // Reference equality is used on purpose. The effect must have been created for this
            // exact mutation and backend receipt, not for equal copies.
            if (originalEffect.mutation != original || originalEffect.backend != acknowledgedBackend
                    || !originalEffect.guestAcknowledged59(clear)) {
                throw new IOException("Original checked guest storage receipt required");
            }
            mutation = original;
            backend = acknowledgedBackend;
            effect = originalEffect;
            originalClear = clear;
        }
        @Override public String toString() { return "OriginalGuestCommitReceipt[redacted]"; }
    }

    static final class PolicyReceipt {
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final OriginalLocalEffect59 effect;
        private final AndroidHostLicensePolicy.OriginalRequired59 originalRequired;

        private PolicyReceipt(Mutation mutation, BackendReceipt backend, OriginalLocalEffect59 effect,
                AndroidHostLicensePolicy.OriginalRequired59 originalRequired) throws IOException {
            // The effect must belong to this exact mutation and backend receipt, compared by
            // reference, and must have acknowledged this policy requirement.
            if (effect.mutation != mutation || effect.backend != backend
                    || !effect.policyAcknowledged59(originalRequired)) {
                throw new IOException("Original checked paid-denial storage receipt required");
            }
            this.mutation = mutation;
            this.backend = backend;
            this.effect = effect;
            this.originalRequired = originalRequired;
        }
        @Override public String toString() { return "OriginalPaidDenialCommitReceipt[redacted]"; }
    }

    private void runMutation(Mutation mutation) {
        synchronized (lock) {
            // The worker enters at most once, only on its own thread, only after the supervisor
            // recorded the start attempt, and only while the mutation is still active and
            // unfailed.
            if (Thread.currentThread() != mutation.worker || active != mutation
                    || !mutation.startAttempted || mutation.entered || mutation.failure != null
                    || processFailure != null) {
                failMutationLocked(mutation, new IllegalStateException("Original mutation Work mismatch"));
                return;
            }
            mutation.entered = true;
        }
        try {
            mutation.pending = store.beginOriginal(mutation.original.raw, mutation.id,
                    mutation.operation.kind.name());
            BackendPreparation preparation = Objects.requireNonNull(
                    mutation.operation.backend.prepareOriginal(mutation));
            requirePreparationOriginal(mutation, preparation);
            String token = prospectiveOriginalToken(mutation);
            // An empty token gives an empty hash and no encrypted credential, but the prospective
            // entry is still journaled.
            String credentialHash = token.isEmpty() ? "" : deviceBearerCredentialHash(token);
            HostAssignmentJournal59.Credential encrypted = token.isEmpty()
                    ? null
                    : store.encryptOriginalCandidate(preparation.email,
                            preparation.alias, token, mutation.operation.originalDevice);
            String requestDigest = originalRequestDigest(mutation, preparation, credentialHash);
            // The credential, hash, request digest and expected revision are journaled before
            // executeOriginal is called.
            mutation.pending = store.journalProspectiveOriginal(mutation.pending, encrypted,
                    mutation.operation.originalDevice, credentialHash, requestDigest,
                    preparation.expectedRevision, preparation.expectedSequence,
                    preparation.hostKeyHash, preparation.companyIntentRevision);
            PreparedRequest prepared = new PreparedRequest(mutation, preparation,
                    mutation.pending, encrypted, token, credentialHash, requestDigest);
            mutation.prepared = prepared;
            prepared.requireOriginalBeforeMutationPost();
            BackendReceipt backend = Objects.requireNonNull(
                    mutation.operation.backend.executeOriginal(mutation, prepared));
            requireBackendOriginal(mutation, backend);
            GuestReceipt guest = Objects.requireNonNull(
                    mutation.operation.guest.applyOriginal(mutation, backend));
            PolicyReceipt policy = Objects.requireNonNull(
                    mutation.operation.policy.applyOriginal(mutation, backend));
            // Both local effects must be bound to this mutation and to the same backend receipt,
            // and each must still acknowledge its own clear or requirement object.
            if (guest.mutation != mutation || policy.mutation != mutation
                    || guest.backend != backend || policy.backend != backend
                    || !guest.effect.guestAcknowledged59(guest.originalClear)
                    || !policy.effect.policyAcknowledged59(policy.originalRequired)) {
                throw new IOException("Foreign original local effect receipt");
            }
            // Stage the fresh credential before the final local commit.
            mutation.pending = store.stageOriginal(mutation.pending, encrypted,
                    mutation.operation.originalDevice, backend.revision);
            EffectsSeal seal = new EffectsSeal(this, mutation, mutation.pending, backend,
                    guest, policy);
            HostAssignmentJournal59.Finalized finalized = store.finalizeOriginal(mutation.pending, seal);
            if (!finalized.belongsTo(store, mutation.pending)) {
                throw new IOException("Foreign final original commit");
            }
            HostAssignmentJournal59.RawRecord fresh = finalized.fresh();
            Epoch staged = new Epoch(this, fresh, backend);
            // The store commit has already happened here, yet a custody change still fails the
            // mutation. The results and normalReturn become visible together under one lock.
            synchronized (lock) {
                if (active != mutation || processFailure != null || mutation.failure != null) {
                    throw new IOException("Original mutation custody changed after local commit");
                }
                mutation.backend = backend;
                mutation.finalized = finalized;
                mutation.staged = staged;
                mutation.normalReturn = true;
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                failMutationLocked(mutation, failure);
            }
            preserveFatalOrInterrupt(failure);
        }
    }

    private void superviseMutation(Mutation mutation) throws Exception {
        requireSupervisor();
        // Prior effects are supervised in order and each must have joined and returned normally.
        // One held effect fails this mutation before its worker starts.
        for (Effect prior : mutation.priorEffects) {
            superviseEffect(prior);
            synchronized (lock) {
                if (!prior.joined || !prior.normalReturn || prior.failure != null) {
                    failMutationLocked(mutation,
                            new IllegalStateException("Original prior effect remains held"));
                    return;
                }
            }
        }
        synchronized (lock) {
            if (active != mutation || mutation.failure != null || processFailure != null) {
                return;
            }
            // startAttempted is set before start() because runMutation refuses to enter without
            // it.
            mutation.startAttempted = true;
        }
        try {
            mutation.worker.start();
        } catch (Throwable failure) {
            synchronized (lock) {
                failMutationLocked(mutation, failure);
            }
            preserveFatalOrInterrupt(failure);
            return;
        }
        // join waits without a timeout, and an InterruptedException propagates out of this method.
        // joined is then taken from the thread's final state only.
        mutation.worker.join();
        synchronized (lock) {
            mutation.joined = !mutation.worker.isAlive()
                    && mutation.worker.getState() == Thread.State.TERMINATED;
            if (!mutation.joined || !mutation.normalReturn
                    || mutation.failure != null || processFailure != null) {
                return;
            }
            // mainQueued is set before posting because receivePublication may run on the main
            // thread before post returns.
            mutation.mainQueued = true;
        }
        try {
            boolean posted = main.post(() -> receivePublication(mutation));
            synchronized (lock) {
                if (!posted) {
                    failMutationLocked(mutation,
                            new IllegalStateException("Original main publication refused"));
                } else {
                    mutation.postReturned = true;
                }
                // tryPublishLocked runs on both outcomes, after either postReturned or the failure
                // has been recorded.
                tryPublishLocked(mutation);
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                failMutationLocked(mutation, failure);
            }
            preserveFatalOrInterrupt(failure);
        }
    }

    private void receivePublication(Mutation mutation) {
        Transition transition;
        try {
            requireMain();
            synchronized (lock) {
                if (active != mutation || mutation.mainEntered || !mutation.mainQueued
                        || !mutation.joined || !mutation.normalReturn || mutation.failure != null
                        || processFailure != null) {
                    throw new IllegalStateException("Original main publication custody unavailable");
                }
                // mainEntered is set before the Service checks, so a failed check still uses up
                // this publication and a second post cannot enter again.
                mutation.mainEntered = true;
                if (service != mutation.originalService
                        || (service != null && service.start != mutation.originalServiceStart)) {
                    throw new IllegalStateException("Original captured Service changed before publication");
                }
                if (mutation.staged == null) {
                    throw new IllegalStateException("Original fresh metadata was not staged by W");
                }
                String action = mutation.backend.assigned
                        ? "com.dratara.app.ACCOUNT_ASSIGNED"
                        : "com.dratara.app.ACCOUNT_UNASSIGNED";
                transition = new Transition(mutation, action, service, false);
                mutation.transition = transition;
                // With no live Service there is no receiver to wait for. Both receiver flags are
                // set here so publication can proceed without delivery.
                if (service == null) {
                    mutation.receiverEntered = true;
                    mutation.receiverBodyReturned = true;
                }
            }
            if (!mutation.receiverBodyReturned) {
                mutation.operation.mainService.deliverOriginal(transition);
            }
            synchronized (lock) {
                mutation.mainBodyReturned = true;
                tryPublishLocked(mutation);
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                failMutationLocked(mutation, failure);
            }
            preserveFatalOrInterrupt(failure);
        }
    }

    /**
     * Publishes only when every condition holds and otherwise returns silently, recording no
     * failure, so a later call can still publish. The parameter current shadows the field, so
     * this.current is the epoch being replaced and it must still be the mutation's original, which
     * must already be withdrawn.
     */
    private void tryPublishLocked(Mutation current) {
        if (active != current || current.published || current.failure != null || processFailure != null
            || this.current != current.original || !current.original.withdrawn
            || !current.joined || !current.normalReturn || !current.mainEntered
            || !current.mainBodyReturned || !current.postReturned || !current.receiverBodyReturned
            || current.staged == null) return;
        ServiceStart start = current.transition.receivedStart;
        // With a reserved start, the live service must be exactly the reserved registration, still
        // holding the received start, neither withdrawn nor marked as an unrelated start.
        if (current.transition.startReservation) {
            ServiceRegistration registration = current.transition.reservedService;
            if (registration == null || service != registration
                || start == null || start.registration != registration
                || start.withdrawn || registration.start != start
                || registration.unrelatedStart) return;
        } else if (service != current.originalService || (service != null
                && (start == null || start.registration != service || start.withdrawn
                    || service.start != start))) return;
        // The staged epoch becomes current and the active slot is freed in the same locked step,
        // so no caller sees a published mutation that is still active.
        current.published = true;
        this.current = current.staged;
        active = null;
    }

    private void superviseEffect(Effect effect) throws InterruptedException {
        requireSupervisor();
        synchronized (lock) {
            if (effect.owner != this || effect.joined) return;
            if (!effects.containsKey(effect) || effect.failure != null
                || processFailure != null) return;
            // A thread can be started only once, so a repeat launch is turned into an effect
            // failure rather than retried.
            if (effect.startAttempted) {
                failEffectLocked(effect, new IllegalStateException(
                    "Original effect launch already attempted"));
                return;
            }
            // Set under the lock before start runs outside it, so a second concurrent supervisor
            // sees the attempt and fails instead of starting again.
            effect.startAttempted = true;
        }
        try {
            effect.worker.start();
        } catch (Throwable failure) {
            synchronized (lock) {
                failEffectLocked(effect, failure);
            }
            preserveFatalOrInterrupt(failure);
            return;
        }
        // join runs outside the lock on purpose: runEffect takes the same lock, so waiting while
        // holding it would deadlock with the worker.
        effect.worker.join();
        synchronized (lock) {
            // The effect counts as joined only once the worker is truly terminated. An interrupted
            // join throws before this point and leaves joined false.
            effect.joined = !effect.worker.isAlive()
                && effect.worker.getState() == Thread.State.TERMINATED;
            // Only a clean, joined effect leaves the registry; failed or unfinished effects stay
            // tracked.
            if (effect.joined && effect.normalReturn && effect.failure == null) {
                effects.remove(effect);
            }
        }
    }

    private void runEffect(Effect effect) {
        synchronized (lock) {
            // The body may run only on the effect's own worker, after a recorded launch, and only
            // once; any other entry fails the effect.
            if (Thread.currentThread() != effect.worker || !effects.containsKey(effect)
                || !effect.startAttempted || effect.entered || effect.failure != null
                || processFailure != null) {
                failEffectLocked(effect, new IllegalStateException(
                    "Original effect Work mismatch"));
                return;
            }
            // Marked before the body runs so a second entry on the same thread is rejected.
            effect.entered = true;
        }
        try {
            effect.body.performOriginal(effect);
            synchronized (lock) {
                // Set only when the body returns without throwing; any Throwable, Errors included,
                // goes to the failure path instead.
                effect.normalReturn = true;
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                failEffectLocked(effect, failure);
            }
            preserveFatalOrInterrupt(failure);
        }
    }

    private void runBootstrap(Bootstrap bootstrap) {
        synchronized (lock) {
            if (this.bootstrap != bootstrap || Thread.currentThread() != bootstrap.worker
                || !bootstrap.startAttempted || bootstrap.entered || bootstrap.failure != null
                || processFailure != null) {
                // first keeps any earlier failure, so the first cause is reported. A mismatch here
                // does not mark the whole process failed.
                bootstrap.failure = first(bootstrap.failure, new IllegalStateException(
                    "Original startup Work mismatch"));
                return;
            }
            bootstrap.entered = true;
        }
        try {
            requireBootstrapAuth59(bootstrap);
            // The stage is advanced before each phase so the failure report names the phase that
            // was reached.
            bootstrap.failureStage61 = HostSignInFailure60.Stage.COLD_IMAGE;
            // Without sign-in the journal is read afresh; with sign-in the record captured at
            // login is reused.
            HostAssignmentJournal59.RawRecord raw = bootstrap.auth59 == null
                ? store.readOriginal() : bootstrap.originalLoginRaw59;
            // Only one special path runs, checked in this order: same candidate, fresh, upgrade,
            // first bind.
            if (bootstrap.sameCandidate63) {
                raw = runSameCandidateBootstrap63(bootstrap, raw);
            } else if (bootstrap.fresh59) raw = runFreshEnrollmentBootstrap59(bootstrap, raw);
            else if (bootstrap.upgrade59) raw = runExplicitUpgradeBootstrap59(bootstrap, raw);
            else if (bootstrap.firstBind61) raw = runFirstCompanyBindBootstrap61(bootstrap, raw);
            // Skipped for first bind, whose raw is the pending bind record rather than the cold
            // original.
            if (bootstrap.auth59 != null && !bootstrap.firstBind61) {
                store.requireColdOriginal(
                    raw, bootstrap.coldInput.device, bootstrap.coldInput.session.email());
            }
            // An empty legacy record is initialized first, so the classification tests below see
            // the initialized form.
            if (raw.classification()
                == HostAssignmentJournal59.Classification.EMPTY_LEGACY) {
                raw = store.initializeEmptyOriginal(raw);
            }
            // Assigned means legacy-assigned, ready and locally assigned, or a first or move bind
            // that produced a receipt against a pending bind.
            boolean assigned = raw.classification()
                == HostAssignmentJournal59.Classification.ASSIGNED_LEGACY
                || (raw.classification()
                    == HostAssignmentJournal59.Classification.READY_LOCAL
                    && raw.locallyAssigned())
                || (bootstrap.firstBind61
                    && (bootstrap.firstBindReceipt61 != null
                        || bootstrap.moveBindReceipt61 != null)
                    && bootstrap.firstBindPending61 != null);
            HostAssignedColdHttp59.ColdReceipt cold = null;
            if (assigned) {
                if (bootstrap.coldInput == null) {
                    throw new IOException(
                        "Original authenticated account/Host cold recovery required");
                }
                bootstrap.originalColdRaw = raw;
                bootstrap.failureStage61 = HostSignInFailure60.Stage.COLD_SIGNING_KEY;
                // The signing key follows the same path priority, except that a registered key is
                // used for same-candidate and claimed-guest starts.
                GuestHostCredentialStore.OriginalSigningIdentity59 key = bootstrap.fresh59
                    ? bootstrap.freshKey59
                    : bootstrap.sameCandidate63 ? bootstrap.auth59.registeredKey61
                        : bootstrap.upgrade59 ? bootstrap.upgradeKey59
                        : bootstrap.auth59 != null && bootstrap.auth59.claimedGuest61 != null
                            ? bootstrap.auth59.registeredKey61
                            : GuestHostCredentialStore.existingOriginalSigningIdentity59();
                // The auth check is repeated between steps as a checkpoint before each following
                // network or journal action.
                requireBootstrapAuth59(bootstrap);
                if (bootstrap.auth59 != null) {
                    bootstrap.failureStage61 = HostSignInFailure60.Stage.COLD_PROOF;
                    if (bootstrap.auth59.claimedGuest61 != null
                        && !bootstrap.firstBind61) {
                        bootstrap.auth59.claimedGuest61.requireCurrent(raw);
                    }
                    HostRegisteredAgentHttp61.Request registered = bootstrap.firstBind61
                        ? HostRegisteredAgentHttp61.openAfterFirstBind61(bootstrap.auth59,
                            bootstrap.coldInput.portal, bootstrap.coldInput.session, key,
                            store, bootstrap.firstBindPending61,
                            bootstrap.coldInput.device, bootstrap.coldFloors,
                            () -> registeredBootstrapCurrent61(bootstrap),
                            bootstrap.auth59.claimedGuest61)
                        : bootstrap.auth59.claimedGuest61 == null
                            ? HostRegisteredAgentHttp61.open(bootstrap.auth59,
                                bootstrap.coldInput.portal, bootstrap.coldInput.session,
                                key, store, raw, bootstrap.coldInput.device,
                                bootstrap.coldFloors,
                                () -> registeredBootstrapCurrent61(bootstrap))
                            : HostRegisteredAgentHttp61.openClaimed61(bootstrap.auth59,
                                bootstrap.coldInput.portal, bootstrap.coldInput.session,
                                key, store, raw, bootstrap.coldInput.device,
                                bootstrap.coldFloors,
                                () -> registeredBootstrapCurrent61(bootstrap),
                                bootstrap.auth59.claimedGuest61);
                    bootstrap.registeredRequest61 = registered;
                    bootstrap.registeredResult61 = registered.verify();
                    // A start the server does not report as registered stops here, before anything
                    // is committed.
                    if (!bootstrap.registeredResult61.registered()) throw new IOException(
                        "Registered startup is not current");
                    requireBootstrapAuth59(bootstrap);
                    bootstrap.failureStage61 = HostSignInFailure60.Stage.COLD_COMMIT;
                    HostAssignmentJournal59.RegisteredCommitted61 committed =
                        store.commitRegisteredScope61(raw, bootstrap.registeredResult61);
                    if (bootstrap.auth59.claimedGuest61 != null) {
                        bootstrap.auth59.claimedGuest61.acknowledgeRegisteredCommit(
                            committed, bootstrap.registeredResult61);
                    }
                    // From here on raw is the committed record, so later checks and the epoch use
                    // it rather than the pre-commit copy.
                    raw = committed.fresh();
                    requireBootstrapAuth59(bootstrap);
                    bootstrap.registeredCredential61 = registered.retain(committed);
                    requireBootstrapAuth59(bootstrap);
                    if (bootstrap.fresh59) {
                        // This observation may be taken only once, only for the fresh key just
                        // used, and only after a registered credential is retained.
                        if (bootstrap.freshExistingObservation62 != null
                            || bootstrap.freshExistingKey62 != null
                            || bootstrap.freshKey59 != key
                            || bootstrap.registeredCredential61 == null
                            || !bootstrap.registeredResult61.registered()) {
                            throw new IOException("Fresh bootstrap " +
                                "existing-key observation cannot replace retained custody");
                        }
                        GuestHostCredentialStore.OriginalKeyObservation61 observation =
                            GuestHostCredentialStore.observeOriginalExistingKey61(
                                originalApplication);
                        // Checked before and after the cold check, so the existing key cannot
                        // change while that check runs.
                        observation.requireUnchanged();
                        GuestHostCredentialStore.OriginalSigningIdentity59 existingKey =
                            observation.existingKey();
                        existingKey.requireExistingUpgradeIdentity59();
                        // The key found on the device must hash the same as the key the server
                        // just acknowledged.
                        if (!key.publicKeyHash59().equals(existingKey.publicKeyHash59())) {
                            throw new IOException(
                                "Fresh acknowledged Host identity changed before existing observation");
                        }
                        requireBootstrapAuth59(bootstrap);
                        store.requireColdOriginal(raw,
                            bootstrap.coldInput.device, bootstrap.coldInput.session.email());
                        observation.requireUnchanged();
                        requireBootstrapAuth59(bootstrap);
                        bootstrap.freshExistingObservation62 = observation;
                        bootstrap.freshExistingKey62 = existingKey;
                        requireBootstrapAuth59(bootstrap);
                    }
                } else {
                    if (!bootstrap.fresh59 && !bootstrap.upgrade59
                        && bootstrap.auth59 != null
                        && store.hasRetainedColdMetadata59(raw)) {
                        bootstrap.originalFreshColdAdmission59 =
                            new FreshColdAdmission59(HostAssignmentProcessOwner.this, bootstrap, raw);
                    }
                    bootstrap.originalColdRequest = bootstrap.originalFreshColdAdmission59 == null
                        ? HostAssignedColdHttp59.openOnOriginalWorker(bootstrap.coldInput.portal,
                            bootstrap.coldInput.session, key, store, raw,
                            bootstrap.coldInput.device, bootstrap.coldFloors)
                        : HostAssignedColdHttp59.openOnOriginalFreshColdWorker59(
                            bootstrap.coldInput.portal, bootstrap.coldInput.session, key, store,
                            raw, bootstrap.coldInput.device, bootstrap.coldFloors,
                            bootstrap.originalFreshColdAdmission59);
                    bootstrap.failureStage61 = HostSignInFailure60.Stage.COLD_PROOF;
                    cold = bootstrap.originalColdRequest.verifyOriginalCurrentHead();
                    bootstrap.originalColdReceipt = cold;
                    requireBootstrapAuth59(bootstrap);
                    if (bootstrap.originalFreshColdAdmission59 != null) {
                        bootstrap.originalCredential59 =
                            bootstrap.originalColdRequest.retainOriginalFreshCurrentCredential59(
                                bootstrap.originalFreshColdAdmission59);
                    } else {
                        // Commit comes before retaining the credential, and the credential is tied
                        // to the committed record.
                        bootstrap.failureStage61 = HostSignInFailure60.Stage.COLD_COMMIT;
                        HostAssignmentJournal59.ColdCommitted59 committed =
                            store.commitOriginalColdMetadata(raw, cold);
                        raw = committed.fresh();
                        requireBootstrapAuth59(bootstrap);
                        bootstrap.originalCredential59 =
                            bootstrap.originalColdRequest.retainOriginalCommittedCredential59(committed);
                    }
                    requireBootstrapAuth59(bootstrap);
                }
            } else if (raw.classification()
                    != HostAssignmentJournal59.Classification.READY_LOCAL) {
                throw new IOException(
                    "Original pending/quarantined/unknown startup remains held");
            }
            // Guest bootstrap runs only for an unassigned, signed-out, ready record with no local
            // assignment.
            if (!assigned && bootstrap.auth59 == null
                && raw.classification()
                    == HostAssignmentJournal59.Classification.READY_LOCAL
                && !raw.locallyAssigned()) {
                GuestBootstrap63 guest = new GuestBootstrap63(
                    HostAssignmentProcessOwner.this, bootstrap, raw);
                bootstrap.guestBootstrap63 = guest;
                guest.request = new OriginalGuestHostBootstrap63(guest);
                guest.material = guest.request.runOriginal();
            }
            // Guest material, then registered credential, then cold credential decides the epoch form.
            Epoch epoch;
            if (bootstrap.guestBootstrap63 != null && bootstrap.guestBootstrap63.material != null) {
                epoch = new Epoch(this, raw, bootstrap.guestBootstrap63,
                    bootstrap.guestBootstrap63.material);
            } else if (bootstrap.registeredCredential61 != null) {
                epoch = new Epoch(this, raw, bootstrap, bootstrap.registeredCredential61);
            } else {
                epoch = new Epoch(this, raw, null, cold,
                    bootstrap.originalCredential59 == null ? null : bootstrap,
                    bootstrap.originalCredential59);
            }
            // The claimed guest is checked again against the final record before the result is
            // exposed.
            if (bootstrap.auth59 != null && bootstrap.auth59.claimedGuest61 != null) {
                bootstrap.auth59.claimedGuest61.requireCurrent(raw);
            }
            // Record, epoch and success flag are set together, only after every step has
            // succeeded.
            synchronized (lock) {
                bootstrap.local = raw;
                bootstrap.epoch = epoch;
                bootstrap.normalReturn = true;
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                bootstrap.failure = first(bootstrap.failure, failure);
                // The report is built once; a later failure does not replace the first report.
                if (bootstrap.failureReport61 == null) {
                    bootstrap.failureReport61 = bootstrapReport61(
                        bootstrap, bootstrap.failureStage61, bootstrap.failure);
                }
                // Only a signed-in bootstrap failure marks the whole process failed.
                if (bootstrap.auth59 != null) {
                    processFailure = first(processFailure, failure);
                }
                // Any pending journal entry opened by the path is closed as failed, so none is
                // left open after an error.
                if (bootstrap.freshPending59 != null) {
                    store.failFreshOriginal59(bootstrap.freshPending59, failure);
                }
                if (bootstrap.upgradePending59 != null) {
                    store.failUpgradeOriginal59(bootstrap.upgradePending59, failure);
                }
                if (bootstrap.firstBindPending61 != null) {
                    bootstrap.firstBindPending61.failed(failure);
                }
                if (bootstrap.sameContinuation63 != null) {
                    store.failSameCandidateContinuation63(bootstrap.sameContinuation63, failure);
                }
            }
            // Only the support code is logged, not the exception text.
            Log.w("DrataRa", bootstrap.failureReport61.supportCode());
            preserveFatalOrInterrupt(failure);
        }
    }

    private HostAssignmentJournal59.RawRecord runFirstCompanyBindBootstrap61(
            Bootstrap bootstrap, HostAssignmentJournal59.RawRecord raw) throws Exception {
        // A queued move-bind continuation takes the existing-key path instead.
        if (bootstrap.auth59 != null && bootstrap.auth59.moveBindContinuationQueued61) {
            return runExistingCompanyBindBootstrap61(bootstrap, raw);
        }
        requireBootstrapAuth59(bootstrap);
        if (!bootstrap.firstBind61 || bootstrap.fresh59 || bootstrap.upgrade59
            || bootstrap.auth59.claimedGuest61 == null
            || bootstrap.auth59.firstBindPreview61 == null) {
            throw new IOException("Exact original first binding choice required");
        }
        bootstrap.failureStage61 = HostSignInFailure60.Stage.UPGRADE_CONTINUATION;
        // The preview version may not be below the greatest recorded metadata version: with a
        // floor of 7, version 6 is rejected and 7 is accepted.
        if (HostFirstCompanyBindingProtocol61.positive(Map.of(
            "version", bootstrap.auth59.firstBindPreview61.version()),
            "version") < bootstrap.coldFloors.greatestRecordedMetadata59()) {
            throw new IOException(
                "First binding cannot lower the original signed metadata floor");
        }
        // The pending bind is journalled before the server call, so a failure after this point can
        // be marked on it.
        bootstrap.firstBindPending61 = store.beginFirstBind61(bootstrap.auth59,
            raw, bootstrap.auth59.firstBindPreview61, bootstrap.auth59.
                registeredKey61, bootstrap.auth59.claimedGuest61,
            () -> registeredBootstrapCurrent61(bootstrap));
        bootstrap.firstBindExecution61 = HostFirstCompanyBindingHttp61.executeOriginal(
            bootstrap.auth59.firstBindPreview61, bootstrap.firstBindPending61,
            () -> registeredBootstrapCurrent61(bootstrap));
        bootstrap.firstBindReceipt61 = bootstrap.firstBindExecution61.execute();
        requireBootstrapAuth59(bootstrap);
        // The receipt must belong to this pending bind; a receipt for another bind is rejected.
        if (!bootstrap.firstBindReceipt61.belongsTo(bootstrap.firstBindPending61)) {
            throw new IOException("Actual first binding receipt required");
        }
        // The pending record is returned, not the input, which is why the caller skips the
        // cold-original check for first bind.
        return bootstrap.firstBindPending61.pendingRaw();
    }

    private HostAssignmentJournal59.RawRecord runExistingCompanyBindBootstrap61(
            Bootstrap bootstrap, HostAssignmentJournal59.RawRecord raw) throws Exception {
        requireBootstrapAuth59(bootstrap);
        // This path requires a move preview and no first-bind preview, so the two bind kinds never
        // mix.
        if (!bootstrap.firstBind61 || bootstrap.fresh59 || bootstrap.upgrade59
            || bootstrap.auth59.claimedGuest61 == null
            || bootstrap.auth59.moveBindPreview61 == null
            || bootstrap.auth59.firstBindPreview61 != null) {
            throw new IOException(
                "Exact original existing-key PERSONAL binding choice required");
        }
        bootstrap.failureStage61 = HostSignInFailure60.Stage.UPGRADE_CONTINUATION;
        // Same floor rule as first bind: a version below the recorded floor is rejected.
        if (HostCompanyMoveApprovalProtocol61.positive(Map.of(
            "version", bootstrap.auth59.moveBindPreview61.version()),
            "version") < bootstrap.coldFloors.greatestRecordedMetadata59()) {
            throw new IOException(
                "Company binding cannot lower original signed metadata floor");
        }
        bootstrap.firstBindPending61 = store.beginExistingCompanyBind61(bootstrap.auth59,
            raw, bootstrap.auth59.moveBindPreview61, bootstrap.auth59.registeredKey61,
            bootstrap.auth59.claimedGuest61, () -> registeredBootstrapCurrent61(bootstrap));
        bootstrap.moveBindExecution61 = HostCompanyMoveApprovalHttp61.executeOriginal(
            bootstrap.auth59.moveBindPreview61, bootstrap.firstBindPending61,
            () -> registeredBootstrapCurrent61(bootstrap));
        bootstrap.moveBindReceipt61 = bootstrap.moveBindExecution61.execute();
        requireBootstrapAuth59(bootstrap);
        if (!bootstrap.moveBindReceipt61.belongsTo(bootstrap.firstBindPending61)) {
            throw new IOException("Actual existing-key company binding receipt required");
        }
        return bootstrap.firstBindPending61.pendingRaw();
    }

    private HostAssignmentJournal59.RawRecord runExplicitUpgradeBootstrap59(
            Bootstrap bootstrap, HostAssignmentJournal59.RawRecord originalRaw) throws Exception {
        bootstrap.failureStage61 = HostSignInFailure60.Stage.UPGRADE_CONTINUATION;
        requireUpgradeBootstrapWorker59(bootstrap);
        HostMigrationStatusHttp60.Result status = bootstrap.auth59.migrationStatus60;
        // The migration status must ask for confirmation and belong to this sign-in, record,
        // portal, session and key.
        if (status == null || !status.needsConfirmation() || !status.belongsTo(
            bootstrap.auth59, originalRaw, bootstrap.coldInput.portal,
            bootstrap.coldInput.session, bootstrap.upgradeKey59)) {
            throw new IOException("Verified original migration status is required");
        }
        String originalAlias = bootstrap.auth59.savedAlias60;
        store.requireUpgradeLegacyOriginal59(originalRaw, bootstrap.coldInput.device,
            bootstrap.coldInput.session.email(), originalAlias);
        // Upgrade proceeds only when no fresh guest credential exists.
        GuestHostCredentialStore.requireFreshGuestAbsent59(originalApplication);
        bootstrap.upgradeKey59.requireExistingUpgradeIdentity59();
        String company = status.company();
        requireUpgradeBootstrapWorker59(bootstrap);
        // The pending upgrade is journalled before any upgrade request is sent.
        bootstrap.upgradePending59 = store.beginUpgradeOriginal59(originalRaw,
            bootstrap.coldInput.device, bootstrap.coldInput.session.email(),
            originalAlias, bootstrap.upgradeKey59);
        requireUpgradeBootstrapWorker59(bootstrap);
        String version = HostPresenceClient.versionName(originalApplication);
        bootstrap.upgradeHttp59 = HostOwnedUpgradeHttp59.openOnOriginalWorker(
            bootstrap.coldInput.portal, bootstrap.coldInput.session,
            bootstrap.upgradePending59, bootstrap.upgradeKey59, company, version);
        bootstrap.upgradePreparation59 = bootstrap.upgradeHttp59.prepare(status);
        requireUpgradeBootstrapWorker59(bootstrap);
        // Checked before the preparation is journalled, so a version below the floor is never
        // recorded.
        if (bootstrap.upgradePreparation59.version59()
                < bootstrap.coldFloors.greatestRecordedMetadata59()) {
            throw new IOException("Greater signed replay floor cannot be reset by explicit upgrade");
        }
        // Each prepared step is journalled before it is executed.
        store.journalUpgradePreparation59(bootstrap.upgradePending59,
            bootstrap.upgradePreparation59);
        requireUpgradeBootstrapWorker59(bootstrap);
        bootstrap.upgradeNoHead59 =
            bootstrap.upgradeHttp59.execute(bootstrap.upgradePreparation59);
        requireUpgradeBootstrapWorker59(bootstrap);
        store.retainUpgradeBinding59(bootstrap.upgradePending59, bootstrap.upgradeNoHead59);
        requireUpgradeBootstrapWorker59(bootstrap);
        bootstrap.upgradeInitialize59 = HostAssignmentOriginalHttp59.openOnOriginalWorker(
            bootstrap.coldInput.portal, bootstrap.coldInput.session,
            bootstrap.upgradeKey59, UUID.randomUUID().toString(), "INITIALIZE",
            bootstrap.coldInput.device, bootstrap.upgradePending59.token59(),
            originalAlias, version);
        bootstrap.upgradeInitializePreparation59 = bootstrap.upgradeInitialize59.prepare();
        requireUpgradeBootstrapWorker59(bootstrap);
        store.journalUpgradeInitialize59(bootstrap.upgradePending59,
            bootstrap.upgradeInitializePreparation59);
        requireUpgradeBootstrapWorker59(bootstrap);
        // The pending upgrade must accept this preparation before it is executed.
        bootstrap.upgradePending59.requireInitializeExecute59(
            bootstrap.upgradeInitializePreparation59);
        bootstrap.upgradeInitializeReceipt59 = bootstrap.upgradeInitialize59.execute(
            bootstrap.upgradeInitializePreparation59,
            bootstrap.upgradeInitializePreparation59.digest());
        requireUpgradeBootstrapWorker59(bootstrap);
        bootstrap.upgradePolicy59 =
            AndroidHostLicensePolicy.requireUpgradeAssignedPaid59(bootstrap.upgradePending59);
        requireUpgradeBootstrapWorker59(bootstrap);
        store.retainUpgradePolicy59(bootstrap.upgradePending59, bootstrap.upgradePolicy59);
        // The commit comes last, after the binding and license policy are both retained.
        HostAssignmentJournal59.RawRecord actual = store.commitUpgradeInitialized59(
            bootstrap.upgradePending59, bootstrap.upgradeInitializeReceipt59,
            bootstrap.coldFloors);
        requireUpgradeBootstrapWorker59(bootstrap);
        return actual;
    }
    /**
     * An upgrade is admitted only on the bootstrap's own worker, with the ticket's upgrade key
     * identical to the bootstrap's and not null. Nothing may be published, active or held yet: no
     * epoch, mutation, service or source custody.
     */
    private void requireUpgradeBootstrapWorker59(Bootstrap bootstrap)throws IOException{requireBootstrapAuth59(bootstrap);synchronized(lock){if(!bootstrap.upgrade59||bootstrap.fresh59||bootstrap.auth59.explicitUpgrade59==null||bootstrap.auth59.upgradeKey59!=bootstrap.upgradeKey59||bootstrap.upgradeKey59==null||this.bootstrap!=bootstrap||Thread.currentThread()!=bootstrap.worker||bootstrap.failure!=null||current!=null||active!=null||service!=null||!originalSourceCustody59.isEmpty())throw new IOException("Exact explicit owner upgrade no-Service/no-source custody retired");}}

    /**
     * Supplied as a callback to the journal, so it reports false instead of throwing. It also
     * needs the worker to have entered and not yet returned, been joined or failed.
     */
    private boolean registeredBootstrapCurrent61(Bootstrap bootstrap){
        try{requireBootstrapAuth59(bootstrap);synchronized(lock){return this.bootstrap==bootstrap&&Thread.currentThread()==bootstrap.worker&&bootstrap.entered&&!bootstrap.normalReturn&&!bootstrap.joined&&bootstrap.failure==null&&processFailure==null&&current==null&&active==null&&service==null&&originalSourceCustody59.isEmpty();}}catch(IOException ignored){return false;}
    }

    /**
     * The hash is discarded; the call only lets deviceBearerCredentialHash throw on a credential
     * it rejects.
     */
    static void validateOriginalDeviceBearer59(String credential)throws Exception{deviceBearerCredentialHash(credential); }

    /**
     * Same-candidate recovery. failureStage61 is set before each step so a failure report names
     * the step that threw. After every portal, HTTP or journal step, the auth ticket and the
     * original key observation are checked again, so a withdrawn ticket or changed key stops the
     * chain before its next write. Execute runs only when prepare has not already returned a
     * committed result.
     */
    private HostAssignmentJournal59.RawRecord runSameCandidateBootstrap63(Bootstrap bootstrap,HostAssignmentJournal59.RawRecord originalLoginRaw)throws Exception{requireBootstrapAuth59(bootstrap);if(!bootstrap.sameCandidate63||bootstrap.fresh59||bootstrap.upgrade59||bootstrap.firstBind61||bootstrap.auth59.sameCandidateChoice63==null)throw new IOException("Exact original same-candidate recovery bootstrap required");bootstrap.auth59.originalKeyObservation61.requireUnchanged();GuestHostCredentialStore.OriginalSigningIdentity59 key=bootstrap.auth59.registeredKey61;bootstrap.failureStage61=HostSignInFailure60.Stage.LOCAL_IMAGE;store.requireSameCandidateLogin63(originalLoginRaw,bootstrap.coldInput.device,bootstrap.coldInput.session.email(),bootstrap.auth59.alias);bootstrap.sameObservation63=store.observeSameCandidate63(originalLoginRaw,bootstrap.coldInput.device,bootstrap.coldInput.session.email(),key,()->registeredBootstrapCurrent61(bootstrap));bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_COMPANY_SELECTION;String company=bootstrap.coldInput.portal.originalSelectedCompanyForFresh59(bootstrap.coldInput.session);requireBootstrapAuth59(bootstrap);bootstrap.auth59.originalKeyObservation61.requireUnchanged();bootstrap.failureStage61=HostSignInFailure60.Stage.SAME_CANDIDATE_SUPPORT63;bootstrap.sameSupportRequest63=HostOwnedSameCandidateRecoveryHttp63.reserveSupportOnOriginalWorker63(store,originalLoginRaw,bootstrap.sameObservation63,bootstrap.coldInput.portal,bootstrap.coldInput.session,key,company);bootstrap.sameSupport63=HostOwnedSameCandidateRecoveryHttp63.performReservedSupport63(bootstrap.sameSupportRequest63);requireBootstrapAuth59(bootstrap);bootstrap.auth59.originalKeyObservation61.requireUnchanged();bootstrap.sameReservation63=store.reserveSameCandidateRequest63(bootstrap.sameObservation63,bootstrap.coldInput.portal,bootstrap.coldInput.session,company,bootstrap.sameSupport63);bootstrap.failureStage61=HostSignInFailure60.Stage.SAME_CANDIDATE_RECOVERY63;bootstrap.sameHttp63=HostOwnedSameCandidateRecoveryHttp63.openOnOriginalWorker63(store,originalLoginRaw,bootstrap.sameReservation63,bootstrap.coldInput.portal,bootstrap.coldInput.session,key);bootstrap.failureStage61=HostSignInFailure60.Stage.SAME_CANDIDATE_RECOVERY63;bootstrap.sameOutcome63=bootstrap.sameHttp63.prepare();requireBootstrapAuth59(bootstrap);bootstrap.sameCommitted63=bootstrap.sameOutcome63.committed63();if(bootstrap.sameCommitted63==null){bootstrap.failureStage61=HostSignInFailure60.Stage.SAME_CANDIDATE_RECOVERY63;bootstrap.sameCommitted63=bootstrap.sameHttp63.execute(bootstrap.sameOutcome63.prepared63());}requireBootstrapAuth59(bootstrap);bootstrap.auth59.originalKeyObservation61.requireUnchanged();bootstrap.sameContinuation63=store.beginSameCandidateContinuation63(bootstrap.sameReservation63,bootstrap.sameCommitted63,bootstrap.coldInput.portal,bootstrap.coldInput.session,key,()->registeredBootstrapCurrent61(bootstrap));bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_INITIALIZE;bootstrap.sameInitialize63=HostAssignmentOriginalHttp59.openOnOriginalWorker(bootstrap.coldInput.portal,bootstrap.coldInput.session,key,UUID.randomUUID().toString(),"INITIALIZE",bootstrap.coldInput.device,bootstrap.sameContinuation63.token63(),bootstrap.auth59.alias,HostPresenceClient.versionName(originalApplication));bootstrap.samePreparation63=bootstrap.sameInitialize63.prepare();requireBootstrapAuth59(bootstrap);bootstrap.failureStage61=HostSignInFailure60.Stage.SAME_CANDIDATE_HISTORY63;store.journalSameCandidateInitialize63(bootstrap.sameContinuation63,bootstrap.samePreparation63);bootstrap.sameContinuation63.requireInitialize63(bootstrap.samePreparation63);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_INITIALIZE;bootstrap.sameInitialized63=bootstrap.sameInitialize63.execute(bootstrap.samePreparation63,bootstrap.samePreparation63.digest());requireBootstrapAuth59(bootstrap);bootstrap.auth59.originalKeyObservation61.requireUnchanged();bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_POLICY;bootstrap.samePolicy63=AndroidHostLicensePolicy.requireSameCandidateAssignedPaid63(bootstrap.sameContinuation63);store.retainSameCandidatePolicy63(bootstrap.sameContinuation63,bootstrap.samePolicy63);bootstrap.failureStage61=HostSignInFailure60.Stage.SAME_CANDIDATE_HISTORY63;HostAssignmentJournal59.RawRecord actual=store.commitSameCandidateInitialized63(bootstrap.sameContinuation63,bootstrap.sameInitialized63,bootstrap.coldFloors);requireBootstrapAuth59(bootstrap);bootstrap.auth59.originalKeyObservation61.requireUnchanged();return actual;}
    /**
     * Fresh enrollment first requires that there is no original record, guest state or signing
     * identity. The worker admission is checked again after every step.
     */
    private HostAssignmentJournal59.RawRecord runFreshEnrollmentBootstrap59(Bootstrap bootstrap,HostAssignmentJournal59.RawRecord originalLoginRaw)throws Exception{requireFreshBootstrapWorker59(bootstrap);bootstrap.failureStage61=HostSignInFailure60.Stage.LOCAL_IMAGE;store.requireFreshEmptyOriginal59(originalLoginRaw);bootstrap.failureStage61=HostSignInFailure60.Stage.LOCAL_GUEST_STATE;GuestHostCredentialStore.requireFreshGuestAbsent59(originalApplication);bootstrap.failureStage61=HostSignInFailure60.Stage.EXISTING_SIGNING_KEY;GuestHostCredentialStore.requireFreshIdentityAbsent59();bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_COMPANY_SELECTION;String fresh=bootstrap.coldInput.portal.originalSelectedCompanyForFresh59(bootstrap.coldInput.session);requireFreshBootstrapWorker59(bootstrap);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_LOCAL_CANDIDATE;bootstrap.freshPending59=store.beginFreshOriginal59(originalLoginRaw,bootstrap.coldInput.device,bootstrap.coldInput.session.email(),bootstrap.auth59.alias);requireFreshBootstrapWorker59(bootstrap);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_SIGNING_KEY;bootstrap.freshKey59=GuestHostCredentialStore.createFreshOriginalIdentity59(bootstrap.freshPending59);requireFreshBootstrapWorker59(bootstrap);String version=HostPresenceClient.versionName(originalApplication);bootstrap.freshHttp59=HostOwnedFreshHttp59.openOnOriginalWorker(bootstrap.coldInput.portal,bootstrap.coldInput.session,bootstrap.freshPending59,bootstrap.freshKey59,fresh,version);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_ENROLLMENT_PREPARE;bootstrap.freshPreparation59=bootstrap.freshHttp59.prepare();requireFreshBootstrapWorker59(bootstrap);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_ENROLLMENT_JOURNAL;store.journalFreshPreparation59(bootstrap.freshPending59,bootstrap.freshPreparation59);bootstrap.freshPreparation59.requireCurrentLifetime63();requireFreshBootstrapWorker59(bootstrap);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_ENROLLMENT_EXECUTE;bootstrap.freshNoHead59=bootstrap.freshHttp59.execute(bootstrap.freshPreparation59);requireFreshBootstrapWorker59(bootstrap);store.retainFreshEnrollment59(bootstrap.freshPending59,bootstrap.freshNoHead59);requireFreshBootstrapWorker59(bootstrap);bootstrap.freshInitialize59=HostAssignmentOriginalHttp59.openOnOriginalWorker(bootstrap.coldInput.portal,bootstrap.coldInput.session,bootstrap.freshKey59,UUID.randomUUID().toString(),"INITIALIZE",bootstrap.coldInput.device,bootstrap.freshPending59.token59(),bootstrap.auth59.alias,version);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_INITIALIZE;bootstrap.freshInitializePreparation59=bootstrap.freshInitialize59.prepare();requireFreshBootstrapWorker59(bootstrap);store.journalFreshInitialize59(bootstrap.freshPending59,bootstrap.freshInitializePreparation59);bootstrap.freshInitializePreparation59.requireCurrentLifetime63();requireFreshBootstrapWorker59(bootstrap);bootstrap.freshPending59.requireInitializeExecute59(bootstrap.freshInitializePreparation59);bootstrap.freshInitializeReceipt59=bootstrap.freshInitialize59.execute(bootstrap.freshInitializePreparation59,bootstrap.freshInitializePreparation59.digest());requireFreshBootstrapWorker59(bootstrap);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_POLICY;bootstrap.freshPolicy59=AndroidHostLicensePolicy.requireFreshAssignedPaid59(bootstrap.freshPending59);requireFreshBootstrapWorker59(bootstrap);store.retainFreshPolicy59(bootstrap.freshPending59,bootstrap.freshPolicy59);bootstrap.failureStage61=HostSignInFailure60.Stage.FRESH_COMMIT;HostAssignmentJournal59.RawRecord actual=store.commitFreshInitialized59(bootstrap.freshPending59,bootstrap.freshInitializeReceipt59,bootstrap.coldFloors);requireFreshBootstrapWorker59(bootstrap);return actual;}
    /**
     * On failure the message asks callers to keep the pending enrollment rather than discard it.
     */
    private void requireFreshBootstrapWorker59(Bootstrap bootstrap)throws IOException{requireBootstrapAuth59(bootstrap);synchronized(lock){if(!bootstrap.fresh59||this.bootstrap!=bootstrap||Thread.currentThread()!=bootstrap.worker||bootstrap.failure!=null||processFailure!=null||current!=null||active!=null||service!=null||!originalSourceCustody59.isEmpty())throw new IOException("Original NEW worker/no-source admission withdrew; preserve pending");}}
    /**
     * A bootstrap without an auth ticket passes with no checks. Otherwise the ticket must be the
     * owner's current one, fully returned and cold-requested. Its receipt's raw record, portal and
     * session must be the very instances the bootstrap holds.
     */
    private void requireBootstrapAuth59(Bootstrap bootstrap)throws IOException{if(bootstrap.auth59==null)return;synchronized(lock){AuthTicket59 auth=bootstrap.auth59;if(this.bootstrap!=bootstrap||auth59!=auth||auth.owner!=this||!currentCommittedAccountLocked59(auth)||!auth.joined||!auth.normalReturn||!auth.mainReturned||!auth.postReturned||!auth.coldRequested||auth.receipt==null||bootstrap.originalLoginRaw59!=auth.receipt.raw||bootstrap.coldInput.portal!=auth.receipt.portal||bootstrap.coldInput.session!=auth.receipt.session||(bootstrap.fresh59||bootstrap.upgrade59||bootstrap.firstBind61||bootstrap.sameCandidate63)&&(service!=null||!originalSourceCustody59.isEmpty()))throw new IOException("Exact original reserved auth/cold admission retired");}}
    /**
     * startAttempted is set under lock, so only the first call starts the worker; later calls and
     * already failed bootstraps return.
     */
    private void superviseBootstrap(Bootstrap bootstrap)throws InterruptedException{requireSupervisor();synchronized(lock){if(this.bootstrap!=bootstrap||bootstrap.startAttempted||bootstrap.failure!=null||processFailure!=null)return;bootstrap.startAttempted=true;}try{bootstrap.worker.start();}catch(Throwable failure){synchronized(lock){bootstrap.failure=first(bootstrap.failure,failure);}queueBootstrapFailureUi61(bootstrap);preserveFatalOrInterrupt(failure);return;}bootstrap.worker.join();boolean failed;synchronized(lock){bootstrap.joined=!bootstrap.worker.isAlive()&&bootstrap.worker.getState()==Thread.State.TERMINATED;failed=!bootstrap.joined||!bootstrap.normalReturn||bootstrap.failure!=null||processFailure!=null;if(!failed)bootstrap.queued=true;}if(failed){queueBootstrapFailureUi61(bootstrap);return;}
        // The post happens under lock, so receiveBootstrap, which takes the same lock, always sees
        // postReturned already set. A refused post is recorded as a BOOTSTRAP_PUBLICATION failure.
        try{synchronized(lock){boolean posted=main.post(()->receiveBootstrap(bootstrap));if(!posted){bootstrap.failure=first(bootstrap.failure,new IllegalStateException("Original startup main refused"));bootstrap.failureStage61=HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;}else bootstrap.postReturned=true;tryBootstrapPublishLocked(bootstrap);}
            // Both notices are queued; each returns without effect when its own conditions are not
            // met.
            queueOriginalBootstrapUi59(bootstrap);
            queueBootstrapFailureUi61(bootstrap);}
        catch(Throwable failure){synchronized(lock){bootstrap.failure=first(bootstrap.failure,failure);bootstrap.failureStage61=HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;}queueBootstrapFailureUi61(bootstrap);preserveFatalOrInterrupt(failure);}}
    /**
     * Runs on main. mainEntered and the barrier field make this a one-shot receiver: a second
     * delivery throws. Guest publication checks run before the lock is taken.
     */
    private void receiveBootstrap(Bootstrap bootstrap){try{requireMain();if(bootstrap.auth59!=null&&bootstrap.auth59.claimedGuest61!=null){bootstrap.auth59.claimedGuest61.requirePublicationOnMain(bootstrap.local);}if(bootstrap.guestBootstrap63!=null&&bootstrap.guestBootstrap63.material!=null){store.requireOriginalUnassignedGuestImage63(bootstrap.local);bootstrap.guestBootstrap63.material.requireOriginalImageOnMain63();}synchronized(lock){if(this.bootstrap!=bootstrap||bootstrap.mainEntered||!bootstrap.queued||bootstrap.failure!=null)throw new IllegalStateException("Original startup receiver unavailable");bootstrap.mainEntered=true;if(!bootstrap.postReturned||bootstrap.originalBootstrapBarrier62!=null)throw new IllegalStateException("Original bootstrap post acknowledgement unavailable");bootstrap.bootstrapNormalCandidate62=true;bootstrap.originalBootstrapBarrier62=(()->observeBootstrapOnNextLoop62(bootstrap));boolean barrier=main.post(bootstrap.originalBootstrapBarrier62);bootstrap.bootstrapBarrierPostReturned62=barrier;if(!barrier)throw new IllegalStateException("Original bootstrap completion observer refused");}queueOriginalBootstrapUi59(bootstrap);}catch(Throwable failure){synchronized(lock){bootstrap.failure=first(bootstrap.failure,failure);bootstrap.failureStage61=HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;}queueBootstrapFailureUi61(bootstrap);preserveFatalOrInterrupt(failure);}}
    // Runs one main-loop turn after receiveBootstrap, so the receiver has fully returned before publication.
    private void observeBootstrapOnNextLoop62(Bootstrap bootstrap){try{requireMain();synchronized(lock){if(this.bootstrap!=bootstrap||!bootstrap.bootstrapNormalCandidate62||!bootstrap.bootstrapBarrierPostReturned62||!bootstrap.mainEntered||bootstrap.mainReturned||!bootstrap.postReturned||bootstrap.failure!=null||processFailure!=null)throw new IllegalStateException("Original bootstrap normal return unavailable");bootstrap.mainReturned=true;tryBootstrapPublishLocked(bootstrap);}
        queueOriginalBootstrapUi59(bootstrap);
        // The personal guest flow starts only for bootstraps without an auth ticket.
        if(bootstrap.auth59==null)maybeBeginPersonalGuestOnMain63(); }catch(Throwable failure){synchronized(lock){bootstrap.failure=first(bootstrap.failure,failure);bootstrap.failureStage61=HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;}queueBootstrapFailureUi61(bootstrap);preserveFatalOrInterrupt(failure);}}
    /**
     * Report sources are tried in order: same-candidate support request, fresh HTTP, then the
     * generic report. The local snapshot is attached only when an auth ticket exists.
     */
    private HostSignInFailure60.Report bootstrapReport61(Bootstrap bootstrap,HostSignInFailure60.Stage stage,Throwable failure){HostSignInFailure60.Report report=bootstrap.sameSupportRequest63==null?null:bootstrap.sameSupportRequest63.failureReport63(stage,failure);if(report==null)report=bootstrap.freshHttp59==null?null:bootstrap.freshHttp59.failureReport60(stage,failure);if(report==null)report=failureReport60(stage,failure);if(bootstrap.auth59!=null)report=HostSignInFailure60.withLocal(report,bootstrap.auth59.localSnapshot60);return HostSignInFailure60.startup(report);}

    /**
     * A failure notice is delivered at most once per bootstrap. Before join it is delivered only
     * for a BOOTSTRAP_START failure; after join, for any bootstrap, UI or process failure. The
     * shown failure is copied into processFailure, which blocks later publication. An epoch
     * already published from this bootstrap is withdrawn.
     */
    private void queueBootstrapFailureUi61(Bootstrap bootstrap){AuthTicket59 auth=bootstrap.auth59;if(auth==null)return;HostSignInFailure60.Report report;synchronized(lock){boolean provableEarlyFailure=bootstrap.startAttempted&&!bootstrap.joined&&bootstrap.failure!=null&&bootstrap.failureStage61==HostSignInFailure60.Stage.BOOTSTRAP_START;boolean provablePostJoinFailure=bootstrap.joined&&(bootstrap.failure!=null||bootstrap.uiNoticeFailure59!=null||processFailure!=null);boolean deliverable=!bootstrap.failureNoticeQueued61&&(provableEarlyFailure||provablePostJoinFailure);if(this.bootstrap!=bootstrap||auth59!=auth||auth.withdrawn||!auth.uiLifetime59.uiCurrent59()||!deliverable)return;Throwable shown=bootstrap.failure!=null?bootstrap.failure:bootstrap.uiNoticeFailure59!=null?bootstrap.uiNoticeFailure59:processFailure;if(bootstrap.failureReport61==null)bootstrap.failureReport61=bootstrapReport61(bootstrap,bootstrap.failureStage61,shown);report=bootstrap.failureReport61;bootstrap.failureNoticeQueued61=true;processFailure=first(processFailure,shown);if(current==bootstrap.epoch&&current!=null)current.withdrawn=true;}Log.w("DrataRa",report.supportCode());main.post(()->{try{synchronized(lock){if(this.bootstrap!=bootstrap||auth59!=auth||auth.withdrawn||!auth.uiLifetime59.uiCurrent59())return;}if(!auth.uiBody.originalCurrentOnMain(auth))return;synchronized(lock){if(this.bootstrap!=bootstrap||auth59!=auth||auth.withdrawn||!auth.uiLifetime59.uiCurrent59())return;}auth.uiBody.originalFailureOnMain60(auth,report);}catch(Throwable failure){synchronized(lock){bootstrap.uiNoticeFailure59=first(bootstrap.uiNoticeFailure59,failure);processFailure=first(processFailure,failure);}preserveFatalOrInterrupt(failure);}});}
    // Publishes the bootstrap epoch as current only after the worker, the post and both main-loop steps have completed.
    private void tryBootstrapPublishLocked(Bootstrap bootstrap){if(this.bootstrap!=bootstrap||current!=null||active!=null||processFailure!=null||bootstrap.failure!=null||!bootstrap.joined||!bootstrap.normalReturn||!bootstrap.postReturned||!bootstrap.mainEntered||!bootstrap.mainReturned||(bootstrap.originalFreshColdAdmission59!=null&&(bootstrap.originalFreshColdAdmission59.original!=bootstrap||bootstrap.originalFreshColdAdmission59.owner!=this||bootstrap.epoch==null||bootstrap.originalFreshColdAdmission59.raw!=bootstrap.epoch.raw||service!=null||!originalSourceCustody59.isEmpty()))||(bootstrap.auth59!=null&&(!currentCommittedAccountLocked59(bootstrap.auth59)||!bootstrap.auth59.mainReturned||!bootstrap.auth59.postReturned)))return;current=bootstrap.epoch;}

    /**
     * prepareOriginal runs first, and its PreparedRequest is what executeOriginal checks the
     * result against.
     */
    interface BackendAdapter {
        BackendPreparation prepareOriginal(Mutation active) throws Exception;
        BackendReceipt executeOriginal(Mutation active, PreparedRequest request) throws Exception;
    }

    static final class Transition {
        private final Mutation mutation;
        private final String correlation;
        private final String action;
        private final ServiceRegistration exactTarget;
        private final boolean startReservation;
        private ServiceRegistration reservedService;
        private ServiceStart receivedStart;

        private Transition(Mutation mutation, String action,
                ServiceRegistration target, boolean startReservation) {
            this.mutation = mutation;
            this.correlation = mutation.transitionCorrelation;
            this.action = action;
            this.exactTarget = target;
            this.startReservation = startReservation;
        }

        String correlationId() { return correlation; }
        String expectedAction() { return action; }
        Epoch freshMetadata() { return mutation.staged; }
        /**
         * True only when neither an exact registration nor a start reservation is involved.
         */
        boolean hasNoServiceTarget() { return exactTarget == null && !startReservation; }
        int originalStartId() { return receivedStart.startId; }
        /**
         * With no exact target the received start is used, which is null until a start arrives.
         * The accessors then throw NullPointerException.
         */
        Object originalSource() {
            ServiceStart start = exactTarget == null ? receivedStart : mutation.originalServiceStart;
            return start.originalSource;
        }

        Object originalHost() {
            ServiceStart start = exactTarget == null ? receivedStart : mutation.originalServiceStart;
            return start.originalHost;
        }

        Object originalSourceAdmission() {
            ServiceStart start = exactTarget == null ? receivedStart : mutation.originalServiceStart;
            return start.originalSourceAdmission;
        }

        @Override public String toString() { return "HostExactServiceTransition[redacted]"; }
    }

    static final class SuccessfulMoveSource62 {
        private final HostAssignmentProcessOwner owner;
        private final MoveAccount62 account;
        private final ExternalMove62 next;
        private final Epoch epoch;
        private final HostAssignmentJournal59.RawRecord raw;
        private final Bootstrap boot;
        private final ExternalMove62 move;
        private final RecoveryAccount62 recovery;

        private SuccessfulMoveSource62(HostAssignmentProcessOwner owner,
                MoveAccount62 account, ExternalMove62 expected, Epoch successfulEpoch) {
            this.owner = owner;
            this.account = account;
            next = expected;
            epoch = successfulEpoch;
            // Without a successful epoch the raw record comes from the expected move. boot, move
            // and recovery all stay null, so the owns* checks return false.
            raw = successfulEpoch == null ? expected.raw : successfulEpoch.raw;
            AssignedHostCredential59 credential = successfulEpoch == null
                    ? null : successfulEpoch.assignedHostCredential59;
            boot = credential == null ? null : credential.originalBootstrap;
            move = credential == null ? null : credential.originalExternalMove62;
            // recovery is set only when the credential carries originalRecovery62. Otherwise
            // recovery checks are skipped.
            recovery = credential == null || credential.originalRecovery62 == null
                    ? null : owner.recoveryAccount62;
        }

        /**
         * The worker check runs again at the end because the observation and store checks run
         * outside the lock. Every mismatch throws externalMoveHeld62 rather than continuing with
         * stale state.
         */
        void requireOriginal62(HostAssignmentJournal59 expectedStore,
                HostAssignmentJournal59.RawRecord expectedRaw) throws Exception {
            next.requireWorker62();
            synchronized (owner.lock) {
                if (owner.store != expectedStore || raw != expectedRaw
                        || owner.current != epoch || owner.externalMove62 != next
                        || next.account != account || !account.identityLocked62()) {
                    throw externalMoveHeld62();
                }
                // With no successful epoch, only identity and store state are checked. With one,
                // its bootstrap, move and recovery must each be fully finished and current.
                if (epoch != null) {
                    if (epoch.withdrawn || epoch.assignedHostCredential59 == null
                            || !epoch.assignedHostCredential59.currentLocked59()) {
                        throw externalMoveHeld62();
                    }
                    if (boot != null && (!boot.uiNoticeObserved62 || boot.uiNoticeFailure59 != null
                            || !boot.normalReturn || !boot.joined || !boot.mainReturned
                            || !boot.postReturned || boot.worker.isAlive()
                            || boot.worker.getState() != Thread.State.TERMINATED)) {
                        throw externalMoveHeld62();
                    }
                    if (move != null && (!move.historyTransferred62
                            || !move.noticeReturned || move.first != null
                            || move.withdrawn || move.worker.isAlive())) {
                        throw externalMoveHeld62();
                    }
                    if (recovery != null && (!recovery.currentLocked62()
                            || !recovery.producer.actualCurrentDeliveryReturned62())) {
                        throw externalMoveHeld62();
                    }
                }
            }
            next.observation.requireUnchanged();
            if (next.observation.existingKey() != next.key) throw externalMoveHeld62();
            expectedStore.requireCurrentMoveSource62(account, expectedRaw,
                    account.device, account.session.email());
            next.requireWorker62();
        }

        boolean ownsFresh62(HostAssignmentJournal59.FreshPending59 actual) {
            return boot != null && boot.freshPending59 == actual;
        }
        boolean ownsUpgrade62(HostAssignmentJournal59.UpgradePending59 actual) {
            return boot != null && boot.upgradePending59 == actual;
        }
        boolean ownsFirstBind62(HostAssignmentJournal59.FirstBindPending61 actual) {
            return boot != null && boot.firstBindPending61 == actual;
        }
        boolean ownsExternal62(HostAssignmentJournal59.ExternalMovePending62 actual) {
            return move != null && move.journal == actual;
        }
        boolean matchesRaw62(HostAssignmentJournal59.RawRecord actual) {
            return raw == actual;
        }
    }
    /**
     * The thread that constructs the owner counts as the main thread. Later calls compare against
     * it to forbid blocking work there.
     */
    private final Thread mainThread = Thread.currentThread();
    private RecoveryAccount62 recoveryAccount62;

    /**
     * uiNoticeIssued59 is set under the lock before posting, so a Bootstrap gets at most one
     * notice. The flag stays set even if posting later fails.
     */
    private void queueOriginalBootstrapUi59(Bootstrap original) {
        if (original.auth59 == null) return;
        synchronized (lock) {
            if (current != original.epoch || current == null || current.withdrawn
                    || processFailure != null || original.failure != null
                    || original.uiNoticeIssued59) return;
            original.uiNoticeIssued59 = true;
        }
        original.originalUiNotice59 = () -> {
            try {
                requireMain();
                synchronized (lock) {
                    if (current != original.epoch || current == null || current.withdrawn
                            || processFailure != null || !original.uiNoticePostReturned62
                            || !currentCommittedAccountLocked59(original.auth59)
                            || !original.auth59.uiLifetime59.uiCurrent59()) return;
                }
                if (original.auth59.uiBody.originalCurrentOnMain(original.auth59)) {
                    original.auth59.uiBody.originalColdMetadataOnMain(original.auth59);
                }
                // Only one completion barrier may exist per Bootstrap. It is posted while holding
                // the lock, so noticeBarrierPostReturned62 is already set when the barrier reads
                // it.
                synchronized (lock) {
                    if (original.originalNoticeBarrier62 != null) {
                        throw new IOException("Original notice observer already exists");
                    }
                    original.noticeNormalCandidate62 = true;
                    // Observed on the next main loop pass to confirm the notice returned normally.
                    original.originalNoticeBarrier62 = () -> observeBootstrapNoticeOnNextLoop62(original);
                    boolean posted = main.post(original.originalNoticeBarrier62);
                    original.noticeBarrierPostReturned62 = posted;
                    if (!posted) {
                        throw new IOException("Original notice completion observer refused");
                    }
                }
            } catch (Throwable failure) {
                synchronized (lock) {
                    original.uiNoticeFailure59 = first(original.uiNoticeFailure59, failure);
                    original.failureStage61 = HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;
                    if (current == original.epoch) {
                        current.withdrawn = true;
                        processFailure = first(processFailure, failure);
                    }
                }
                queueBootstrapFailureUi61(original);
                preserveFatalOrInterrupt(failure);
            }
        };
        // The post and the uiNoticePostReturned62 write happen under one lock. The notice checks
        // that flag under the same lock, so it never sees the post as unreturned once it runs.
        try {
            boolean posted;
            synchronized (lock) {
                posted = main.post(original.originalUiNotice59);
                original.uiNoticePostReturned62 = posted;
            }
            if (!posted) {
                synchronized (lock) {
                    original.uiNoticeFailure59 = first(original.uiNoticeFailure59,
                            new IOException("Original cold UI post refused"));
                    original.failureStage61 = HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;
                    if (current == original.epoch) {
                        current.withdrawn = true;
                        processFailure = first(processFailure, original.uiNoticeFailure59);
                    }
                }
            }
            queueBootstrapFailureUi61(original);
        } catch (Throwable failure) {
            synchronized (lock) {
                original.uiNoticeFailure59 = first(original.uiNoticeFailure59, failure);
                original.failureStage61 = HostSignInFailure60.Stage.BOOTSTRAP_PUBLICATION;
                if (current == original.epoch) {
                    current.withdrawn = true;
                    processFailure = first(processFailure, failure);
                }
            }
            queueBootstrapFailureUi61(original);
            preserveFatalOrInterrupt(failure);
        }
    }

    /**
     * Runs one main loop pass after the notice. Every flag must still show a normal, single,
     * returned notice. Any mismatch throws and withdraws the epoch if it is still current.
     */
    private void observeBootstrapNoticeOnNextLoop62(Bootstrap original) {
        try {
            requireMain();
            synchronized (lock) {
                if (bootstrap != original || current != original.epoch || current == null
                        || current.withdrawn || original.failure != null
                        || original.uiNoticeFailure59 != null || processFailure != null
                        || !original.noticeNormalCandidate62 || !original.noticeBarrierPostReturned62
                        || !original.uiNoticePostReturned62 || original.uiNoticeObserved62
                        || !original.mainReturned || !original.postReturned) {
                    throw new IOException("Original normal notice return unavailable");
                }
                original.uiNoticeReturned59 = true;
                original.uiNoticeObserved62 = true;
            }
        } catch (Throwable failure) {
            synchronized (lock) {
                original.uiNoticeFailure59 = first(original.uiNoticeFailure59, failure);
                if (current == original.epoch) {
                    current.withdrawn = true;
                }
            }
            queueBootstrapFailureUi61(original);
            preserveFatalOrInterrupt(failure);
        }
    }

    private void requirePreparationOriginal(Mutation original, BackendPreparation preparation)
            throws IOException {
        // INITIALIZE must name no prior state: revision "ABSENT" and sequence "0". Every other
        // kind needs a canonical UUID revision and a decimal sequence of 1 to 19 digits with no
        // leading zero.
        boolean revision = original.operation.kind == Kind.INITIALIZE
                ? "ABSENT".equals(preparation.expectedRevision)
                        && "0".equals(preparation.expectedSequence)
                : canonicalUuid(preparation.expectedRevision)
                        && preparation.expectedSequence != null
                        && preparation.expectedSequence.matches("[1-9][0-9]{0,18}");
        if (preparation.mutation != original
                || preparation.originalRequest != original.operation.originalRequest
                || preparation.http == null || preparation.wire == null
                || !preparation.wire.belongsTo(preparation.http)
                || !(original.operation.backend instanceof OriginalHttpBackend59)
                || ((OriginalHttpBackend59) original.operation.backend).original != original
                || ((OriginalHttpBackend59) original.operation.backend).http != preparation.http
                || ((OriginalHttpBackend59) original.operation.backend).preparation != preparation
                || !revision
                || !canonicalUuid(preparation.actorId)
                || preparation.hostKeyHash == null
                || !preparation.hostKeyHash.matches("[A-Za-z0-9_-]{43}")
                || !canonicalUuid(preparation.companyIntentRevision)
                || preparation.email == null || preparation.email.isBlank()
                || preparation.email.length() > 254
                || preparation.alias == null || preparation.alias.isBlank()
                || preparation.alias.length() > 80
                || preparation.appVersion == null || preparation.appVersion.isEmpty()
                || preparation.appVersion.length() > 40) {
            throw new IOException("Authenticated original Host preparation unavailable; update/recovery required");
        }
        // The regex admits up to 19 digits, so values above Long.MAX_VALUE such as
        // "9999999999999999999" still match. Here parseLong rejects them, and the
        // NumberFormatException becomes the same IOException as other invalid sequences.
        try {
            if (original.operation.kind != Kind.INITIALIZE
                    && Long.parseLong(preparation.expectedSequence) < 1L) {
                throw new IOException("Original sequence is invalid");
            }
        } catch (NumberFormatException failure) {
            throw new IOException("Original sequence is invalid", failure);
        }
        store.requireOriginalColdPreparation59(original.pending,
                preparation.expectedRevision, preparation.expectedSequence,
                preparation.actorId, preparation.wire.company(),
                preparation.companyIntentRevision, preparation.hostKeyHash);
    }

    /**
     * UNASSIGN needs an assigned Host and sends an empty token. ASSIGN refuses to overwrite and
     * makes 32 fresh random bytes. Every other kind reuses the stored credential after checking
     * that it decodes to 32 bytes.
     */
    private String prospectiveOriginalToken(Mutation original) throws Exception {
        if (original.operation.kind == Kind.UNASSIGN) {
            if (!original.original.raw.locallyAssigned())
                throw new IOException("Original assigned Host required for removal");
            return "";
        }
        if (original.operation.kind == Kind.ASSIGN) {
            if (original.original.raw.locallyAssigned()) {
                throw new IOException("ASSIGN cannot silently replace an original assigned Host");
            }
            // The raw bytes are zeroed once encoded; only the immutable String leaves this method.
            byte[] credential = new byte[32];
            new SecureRandom().nextBytes(credential);
            try { return encodeDeviceBearerBytes59(credential); }
            finally { Arrays.fill(credential, (byte) 0); }
        }
        if (!original.original.raw.locallyAssigned())
            throw new IOException("Original assigned Host required for reuse/binding");
        String original32 = store.decryptOriginal(original.original.raw);
        byte[] decoded = decodeCanonicalDeviceBearer59(original32);
        try {
            if (decoded.length != 32)
                throw new IOException("Original Host credential is invalid");
        } finally { Arrays.fill(decoded, (byte) 0); }
        return original32;
    }

    /**
     * The hash covers the UTF-8 bytes of the token text, not the decoded 32 bytes. It is returned
     * as 43 unpadded URL-safe characters, so it must be compared against a value hashed the same
     * way.
     */
    private static String deviceBearerCredentialHash(String token) throws Exception {
        byte[] credential = decodeCanonicalDeviceBearer59(token);
        try {
            if (credential.length != 32
                    || !encodeDeviceBearerBytes59(credential).equals(token)) {
                throw new IOException("Prospective credential must be canonical unpadded 32 bytes");
            }
        } finally { Arrays.fill(credential, (byte) 0); }
        byte[] raw = token.getBytes(StandardCharsets.UTF_8);
        try {
            return encodeDeviceBearerBytes59(
                    MessageDigest.getInstance("SHA-256").digest(raw));
        } finally { Arrays.fill(raw, (byte) 0); }
    }

    private static String encodeDeviceBearerBytes59(byte[] bytes) {
        return Base64.encodeToString(bytes,
                Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
    }

    /**
     * 43 URL-safe characters carry 258 bits, 2 more than 32 bytes need. The re-encode comparison
     * rejects tokens whose last character sets those spare bits. Only one spelling per credential
     * passes. On success the caller owns the returned bytes and must zero them.
     */
    private static byte[] decodeCanonicalDeviceBearer59(String token) throws IOException {
        if (token == null || !token.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("Original credential must be canonical unpadded 32 bytes");
        }
        byte[] decoded;
        try {
            decoded = Base64.decode(token,
                    Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);
        } catch (IllegalArgumentException failure) {
            throw new IOException("Original canonical credential is malformed", failure);
        }
        if (decoded.length != 32
                || !encodeDeviceBearerBytes59(decoded).equals(token)) {
            Arrays.fill(decoded, (byte) 0);
            throw new IOException("Original credential is not canonical unpadded 32 bytes");
        }
        return decoded;
    }

    /**
     * Each field is written as its UTF-8 byte length, ':', the text, then '\n'. A ':' or newline
     * inside a value therefore cannot shift field boundaries. For example "é" becomes "2:é\n" and
     * the empty UNASSIGN token becomes "0:\n". A null field throws NullPointerException. The
     * result is 64 uppercase hex characters.
     */
    private static String originalRequestDigest(Mutation original,
            BackendPreparation preparation, String token) throws Exception {
        StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-HOST-ASSIGNMENT/1\n");
        for (String value : new String[]{original.id, original.operation.kind.name(),
                original.operation.originalDevice, preparation.actorId,
                preparation.expectedRevision, preparation.expectedSequence,
                preparation.hostKeyHash, preparation.companyIntentRevision,
                preparation.email, preparation.alias, preparation.appVersion, token}) {
            byte[] raw = value.getBytes(StandardCharsets.UTF_8);
            canonical.append(raw.length).append(':').append(value).append('\n');
        }
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                canonical.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder output = new StringBuilder(64);
        for (byte item : digest) {
            output.append(Character.forDigit((item >>> 4) & 0xf, 16))
                    .append(Character.forDigit(item & 0xf, 16));
        }
        return output.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * The round trip through UUID.toString rejects uppercase and unpadded forms. For example
     * "1-2-3-4-5" parses but prints as "00000001-0002-0003-0004-000000000005".
     */
    private static boolean canonicalUuid(String value) {
        if (value == null) return false;
        try { return UUID.fromString(value).toString().equals(value); }
        catch (IllegalArgumentException rejected) { return false; }
    }

    /**
     * The backend must report a new canonical revision that differs from the expected one. It must
     * also carry the credential hash that was sent, and use the same HTTP preparation and request
     * objects.
     */
    private void requireBackendOriginal(Mutation original, BackendReceipt receipt)
            throws IOException {
        if (receipt.mutation != original
                || receipt.originalRequest != original.operation.originalRequest
                || receipt.request != original.prepared
                || receipt.request == null || receipt.wire == null
                || !receipt.wire.belongsTo(receipt.request.preparation.wire)
                || !receipt.wire.currentRevisionMatches()
                || !canonicalUuid(receipt.revision)
                || receipt.revision.equals(receipt.request.preparation.expectedRevision)
                || !receipt.assigned
                || !Objects.equals(receipt.credentialHash, receipt.request.credentialHash)
                || !(original.operation.backend instanceof OriginalHttpBackend59)
                || ((OriginalHttpBackend59) original.operation.backend).original != original
                || ((OriginalHttpBackend59) original.operation.backend).http
                        != receipt.request.preparation.http
                || ((OriginalHttpBackend59) original.operation.backend).preparation
                        != receipt.request.preparation) {
            throw new IOException("Original backend acknowledgement not validated; custody remains held");
        }
    }

    /**
     * Reads lock-guarded fields; callers hold lock. Custody requires no process failure, no active
     * mutation, and a current, unwithdrawn, READY_LOCAL epoch.
     */
    private void requireCurrentLocalLocked(Epoch original) {
        if (processFailure != null || active != null || original == null
                || original.owner != this || current != original || original.withdrawn
                || original.raw.classification()
                        != HostAssignmentJournal59.Classification.READY_LOCAL) {
            throw new IllegalStateException("Original coherent assignment custody unavailable");
        }
    }

    /**
     * Marks the start withdrawn. The active mutation fails only when it targets or reserved this
     * exact registration.
     */
    private void withdrawOriginalServiceStartLocked(ServiceRegistration original, String reason) {
        if (original.start != null) original.start.withdrawn = true;
        Mutation held = active;
        if (held != null && (held.originalService == original
                || held.transition != null && held.transition.reservedService == original)) {
            failMutationLocked(held, new IllegalStateException(reason));
        }
    }

    private void requireServiceLocked(ServiceRegistration original) {
        if (original == null || original.owner != this || service != original) {
            throw new IllegalStateException("Exact original Service registration required");
        }
    }

    /**
     * Both the thread identity and the main Looper must match.
     */
    private void requireMain() {
        if (Thread.currentThread() != mainThread
                || Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Exact original Android main Thread required");
        }
    }

    private void requireSupervisor() {
        if (Thread.currentThread() != originalSupervisor) {
            throw new IllegalStateException("Exact original supervisor required");
        }
    }

    private void failMutationLocked(Mutation original, Throwable failure) {
        original.failure = first(original.failure, failure);
    }

    private void failEffectLocked(Effect original, Throwable failure) {
        original.failure = first(original.failure, failure);
    }

    /**
     * notifyAll wakes every thread waiting on lock so they can see the process failure.
     */
    private void failProcess(Throwable failure) {
        synchronized (lock) {
            processFailure = first(processFailure, failure);
            lock.notifyAll();
        }
    }

    /**
     * Keeps the earliest failure; later ones are dropped.
     */
    private static Throwable first(Throwable current, Throwable next) {
        return current == null ? next : current;
    }

    /**
     * Restores the interrupt flag. VM errors, ThreadDeath and LinkageError are rethrown, while
     * other failures are only recorded by the caller.
     */
    private static void preserveFatalOrInterrupt(Throwable failure) {
        if (failure instanceof InterruptedException) {
            Thread.currentThread().interrupt();
        }
        if (failure instanceof VirtualMachineError || failure instanceof ThreadDeath
                || failure instanceof LinkageError) {
            throw (Error) failure;
        }
    }

    @Override public String toString() {
        return "HostAssignmentProcessOwner[redacted]";
    }

    // Rethrows any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    interface PolicyAdapter { PolicyReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception;
    }

    static final class PreparedRequest {
        private final Mutation mutation;
        private final BackendPreparation preparation;
        private final HostAssignmentJournal59.Pending pending;
        private final HostAssignmentJournal59.Credential candidate;
        private final String prospectiveToken;
        private final String credentialHash;
        private final String requestDigest;

        private PreparedRequest(Mutation mutation, BackendPreparation preparation,
                HostAssignmentJournal59.Pending pending,
                HostAssignmentJournal59.Credential candidate,
                String prospectiveToken, String credentialHash, String requestDigest) {
            this.mutation = mutation;
            this.preparation = preparation;
            this.pending = pending;
            this.candidate = candidate;
            this.prospectiveToken = prospectiveToken;
            this.credentialHash = credentialHash;
            this.requestDigest = requestDigest;
        }

        void requireOriginalBeforeMutationPost() throws IOException {
            HostAssignmentProcessOwner owner = mutation.owner;
            // All comparisons are by reference, so a request built for another mutation,
            // preparation, pending entry or worker thread is rejected even when its values are
            // equal.
            if (Thread.currentThread() != mutation.worker
                    || mutation.prepared != this || preparation.mutation != mutation
                    || preparation.originalRequest != mutation.operation.originalRequest
                    || mutation.pending != pending) {
                throw new IOException("Foreign prepared original request");
            }
            // The owner lock is released before the journal check below.
            synchronized (owner.lock) {
                // Custody holds only while this mutation is active and has not failed, the process
                // has not failed, and the owner's current epoch is this mutation's original and
                // has been withdrawn.
                if (owner.active != mutation || mutation.failure != null
                        || owner.processFailure != null
                        || owner.current != mutation.original
                        || !mutation.original.withdrawn) {
                    throw new IOException("Original mutation request no longer owns custody");
                }
            }
            owner.store.requireProspectiveOriginal(pending, candidate,
                    credentialHash, requestDigest);
        }

        /**
         * Returns a fixed string, so printing the request never shows the token, credential hash
         * or digest.
         */
        @Override public String toString() {
            return "HostPreparedOriginalRequest[redacted]";
        }
    }

    static final class RecoveryReservation62 {
        private final HostAssignmentProcessOwner owner;
        private final View view;
        private final BooleanSupplier uiCurrent;
        private HostExternalMoveRecovery62 original;

        private RecoveryReservation62(HostAssignmentProcessOwner owner, View view,
                BooleanSupplier uiCurrent) {
            this.owner = owner;
            this.view = view;
            this.uiCurrent = uiCurrent;
        }

        /**
         * The view and UI checks run before the lock is taken. Any failure throws
         * externalMoveHeld62.
         */
        void requireMain62() throws Exception {
            owner.requireMain();
            if (!view.isAttachedToWindow() || !view.isShown() || !uiCurrent.getAsBoolean()) {
                throw externalMoveHeld62();
            }
            synchronized (owner.lock) {
                requireLocked62();
            }
        }

        void requireExactViewOnMain62(Context expectedContext, View expectedView,
                BooleanSupplier expectedUi) throws Exception {
            requireMain62();
            // The view and the supplier must be the same instances given at reservation time. The
            // context counts only if its application context is the owner's original application.
            if (expectedView != view || expectedUi != uiCurrent
                    || expectedContext == null
                    || expectedContext.getApplicationContext() != owner.originalApplication) {
                throw externalMoveHeld62();
            }
        }

        /**
         * The caller must hold owner.lock. The reservation is valid only while its owner is the
         * process singleton, holds this reservation and is otherwise idle: no failure, auth,
         * bootstrap, epoch, active mutation, service, external move or source custody.
         */
        private void requireLocked62() throws IOException {
            if (process != owner || owner.recoveryReservation62 != this
                    || owner.processFailure != null || owner.auth59 != null
                    || owner.bootstrap != null || owner.current != null
                    || owner.active != null || owner.service != null
                    || owner.externalMove62 != null
                    || !owner.originalSourceCustody59.isEmpty()) {
                throw externalMoveHeld62();
            }
        }

        void attachOnMain62(HostExternalMoveRecovery62 candidate) throws Exception {
            requireMain62();
            synchronized (owner.lock) {
                requireLocked62();
                // A producer can be attached only once, and null is refused.
                if (original != null || candidate == null) throw externalMoveHeld62();
                original = candidate;
            }
        }

        HostAssignmentJournal59 originalStore62(HostExternalMoveRecovery62 producer)
                throws Exception {
            requireWorker62(producer);
            return owner.store;
        }

        void requireWorker62(HostExternalMoveRecovery62 producer) throws Exception {
            synchronized (owner.lock) {
                requireLocked62();
                // Only the attached producer, running on its own worker thread, passes.
                if (original != producer || producer == null
                        || Thread.currentThread() != producer.originalWorker62()) {
                    throw externalMoveHeld62();
                }
            }
            // The UI check runs after the owner lock is released.
            if (!uiCurrent.getAsBoolean()) throw externalMoveHeld62();
        }

        void enqueueOnMain62(HostExternalMoveRecovery62 producer) throws Exception {
            requireMain62();
            synchronized (owner.lock) {
                if (original != producer) throw externalMoveHeld62();
            }
            // The check above is only an early rejection on main. The queued task checks again on
            // the supervisor, because state can change before it runs.
            owner.enqueue(() -> {
                owner.requireSupervisor();
                synchronized (owner.lock) {
                    requireLocked62();
                    if (original != producer) throw externalMoveHeld62();
                }
                producer.superviseOnOriginalOwner62(this);
            });
        }

        void requireSupervisor62(HostExternalMoveRecovery62 producer) throws Exception {
            owner.requireSupervisor();
            synchronized (owner.lock) {
                requireLocked62();
                if (original != producer) throw externalMoveHeld62();
            }
        }

        void requireCurrentMaterial62(HostExternalMoveRecovery62 producer) throws Exception {
            // This check leaves out current, service and source custody, so it also passes after
            // publication, when current is set.
            boolean unreachable;
            synchronized (owner.lock) {
                if (process != owner || owner.recoveryReservation62 != this
                        || original != producer || owner.processFailure != null
                        || owner.auth59 != null || owner.bootstrap != null
                        || owner.active != null || owner.externalMove62 != null) {
                    throw externalMoveHeld62();
                }
                // Before publication current is null; afterwards the recovery account must be current.
                unreachable = owner.current == null;
                if (!unreachable && (owner.recoveryAccount62 == null
                        || owner.recoveryAccount62.original != this
                        || owner.recoveryAccount62.producer != producer
                        || !owner.recoveryAccount62.currentLocked62())) {
                    throw externalMoveHeld62();
                }
            }
            // The UI is consulted only before publication, and outside the lock. After publication
            // the recovery account check above takes its place.
            if (unreachable && !uiCurrent.getAsBoolean()) {
                throw externalMoveHeld62();
            }
        }

        void enqueuePublicationOnMain62(HostExternalMoveRecovery62 producer) throws Exception {
            requireMain62();
            synchronized (owner.lock) {
                if (original != producer) throw externalMoveHeld62();
            }
            // The enqueue and the record call both run while owner.lock is held, so a task on
            // another thread stalls at its first synchronized check until the record call has
            // returned.
            synchronized (owner.lock) {
                requireLocked62();
                owner.enqueue(() -> {
                    requireSupervisor62(producer);
                    // Material, raw record, portal and session are fetched without the lock, so
                    // the publication below validates the owner state again before storing
                    // anything.
                    HostRegisteredAgentHttp61.Material material =
                            producer.actualMaterialForPublication62(this);
                    HostAssignmentJournal59.RawRecord raw =
                            producer.actualRawForPublication62(this);
                    PortalClient portal =
                            producer.actualPortalForPublication62(this);
                    PortalClient.AccountSession session =
                            producer.actualSessionForPublication62(this);
                    RecoveryAccount62 account = new RecoveryAccount62(this, producer,
                            portal, session, material, raw);
                    Epoch candidate = new Epoch(owner, raw, this, producer, material);
                    synchronized (owner.lock) {
                        // requireLocked62 demands that current is null, so this block can succeed
                        // only once. After it, every check built on requireLocked62 fails and only
                        // requireCurrentMaterial62 and the requirePublished checks can pass.
                        requireLocked62();
                        if (original != producer || owner.recoveryAccount62 != null) {
                            throw externalMoveHeld62();
                        }
                        // The account and the epoch are set in one locked step, so currentLocked62
                        // never sees one of them without the other.
                        owner.recoveryAccount62 = account;
                        owner.current = candidate;
                    }
                    // Runs only after both fields are published and the lock is released.
                    producer.queueCurrentHostOnOriginalSupervisor62();
                });
                producer.recordPublicationEnqueueReturnedOnMain62(this);
            }
        }

        /**
         * Same as requirePublishedMain62 but for the supervisor thread. Both need the published
         * epoch to carry an assigned credential that is still current.
         */
        void requirePublishedSupervisor62(HostExternalMoveRecovery62 producer) throws Exception {
            owner.requireSupervisor();
            requireCurrentMaterial62(producer);
            synchronized (owner.lock) {
                if (owner.current == null || owner.recoveryAccount62 == null
                        || owner.recoveryAccount62.producer != producer
                        || owner.current.assignedHostCredential59 == null
                        || !owner.current.assignedHostCredential59.currentLocked59()) {
                    throw externalMoveHeld62();
                }
            }
        }

        void requirePublishedMain62(HostExternalMoveRecovery62 producer) throws Exception {
            owner.requireMain();
            requireCurrentMaterial62(producer);
            synchronized (owner.lock) {
                if (owner.current == null || owner.recoveryAccount62 == null
                        || owner.recoveryAccount62.producer != producer
                        || owner.current.assignedHostCredential59 == null
                        || !owner.current.assignedHostCredential59.currentLocked59()) {
                    throw externalMoveHeld62();
                }
            }
        }
    }

    private static final class RecoveryAccount62 {
        private final RecoveryReservation62 original;
        private final HostExternalMoveRecovery62 producer;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostRegisteredAgentHttp61.Material actualMaterial;
        private final HostAssignmentJournal59.RawRecord actualRaw;

        private RecoveryAccount62(RecoveryReservation62 original, HostExternalMoveRecovery62 producer,
                PortalClient portal, PortalClient.AccountSession session,
                HostRegisteredAgentHttp61.Material material,
                HostAssignmentJournal59.RawRecord raw) {
            this.original = original;
            this.producer = producer;
            this.portal = portal;
            this.session = session;
            this.actualMaterial = material;
            this.actualRaw = raw;
        }

        /**
         * The caller must hold owner.lock. Besides the owner being idle, the published epoch must
         * still be unwithdrawn and must carry exactly the raw record, material and reservation
         * captured at publication.
         */
        private boolean currentLocked62() {
            HostAssignmentProcessOwner owner = original.owner;
            return process == owner && owner.recoveryAccount62 == this
                    && owner.recoveryReservation62 == original && original.original == producer
                    && owner.processFailure == null && owner.auth59 == null && owner.bootstrap == null
                    && owner.active == null && owner.current != null && !owner.current.withdrawn
                    && owner.current.raw == actualRaw && owner.current.assignedHostCredential59 != null
                    && owner.current.assignedHostCredential59.originalRecovery62 == original
                    && owner.current.assignedHostCredential59.registeredMaterial61 == actualMaterial
                    && producer.normalPublicationCurrent62() && producer.actualSessionIdentity62() == session;
        }

        /**
         * This holds the same identity checks as currentLocked62 but does not look at the active
         * mutation, the epoch, the raw record or the material.
         */
        private boolean identityLocked62() {
            HostAssignmentProcessOwner owner = original.owner;
            return process == owner && owner.recoveryAccount62 == this
                    && owner.recoveryReservation62 == original && original.original == producer
                    && owner.processFailure == null && owner.auth59 == null && owner.bootstrap == null
                    && producer.normalPublicationCurrent62() && producer.actualSessionIdentity62() == session;
        }
    }

    /**
     * The account a company move runs under: a signed-in ticket, pending or committed (with its
     * headless transfer account when the sign-in found a headless organization), or in recovery
     * the recovery account. Portal, session, key, observation and location are that ticket's or
     * recovery's exact objects.
     */
    static final class MoveAccount62 {
        private final HostAssignmentProcessOwner owner;
        private final AuthTicket59 auth;
        private final RecoveryAccount62 recovery;
        private final HeadlessTransferAccount62 headless;
        private final PortalClient portal;
        final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalKeyObservation61 observation;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final OriginalRegistrationLocation61.Result location;
        final String device;

        private MoveAccount62(HostAssignmentProcessOwner owner, AuthTicket59 auth, RecoveryAccount62 recovery,
                HeadlessTransferAccount62 headless, PortalClient portal, PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalKeyObservation61 observation,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                OriginalRegistrationLocation61.Result location, String device) {
            // Exactly one of ticket and recovery account.
            if ((auth == null) == (recovery == null)) throw new IllegalArgumentException("Exact move account required");
            this.owner = Objects.requireNonNull(owner);
            this.auth = auth;
            this.recovery = recovery;
            this.headless = headless;
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            this.observation = Objects.requireNonNull(observation);
            this.key = Objects.requireNonNull(key);
            this.location = location;
            this.device = Objects.requireNonNull(device);
        }

        /**
         * The caller holds owner.lock. Identity only: the ticket (or recovery account) is still
         * the owner's, not withdrawn, released or failed, with this account's exact portal and
         * session. It stays true after the move publishes, so the published credential can rest
         * on it.
         */
        private boolean identityLocked62() {
            if (recovery != null) {
                return recovery.identityLocked62() && recovery.portal == portal && recovery.session == session;
            }
            return process == owner && owner.processFailure == null && owner.auth59 == auth && auth.owner == owner
                    && !auth.withdrawn && !auth.released && auth.failure == null
                    && auth.portal == portal && auth.actualSession == session;
        }

        /** The ticket a personal-account BIND row is checked against; a recovery move has none. */
        AuthTicket59 originalAuthForPersonalBind62() {
            return recovery == null ? auth : null;
        }

        @Override public String toString() { return "HostExternalMoveAccount62[redacted]"; }
    }

    /**
     * Custody of a company move before its journal, on the move's worker: the account, store,
     * raw record, portal, session and key must be the owner's current move's very objects.
     */
    static void requireExternalCompanyMoveAccount62(MoveAccount62 account, PortalClient portal,
            PortalClient.AccountSession session, HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalSigningIdentity59 key)
            throws IOException {
        if (currentMoveWorker62(account, portal, session, store, key).raw != raw) throw externalMoveHeld62();
    }

    /**
     * Custody of a company move once its journal is begun. The journal is begun inside the move's
     * execution on its worker, so the first check of it is where the move takes it; every later
     * check needs that same journal.
     */
    static void requireExternalCompanyMovePending62(MoveAccount62 account, PortalClient portal,
            PortalClient.AccountSession session, HostAssignmentJournal59 store,
            HostAssignmentJournal59.ExternalMovePending62 pending,
            GuestHostCredentialStore.OriginalSigningIdentity59 key) throws Exception {
        ExternalMove62 move = currentMoveWorker62(account, portal, session, store, key);
        if (pending == null || !pending.belongsToAccount62(account, portal, session, store, key)) {
            throw externalMoveHeld62();
        }
        pending.requireOriginal();
        synchronized (move.owner.lock) {
            if (move.journal != null && move.journal != pending) throw externalMoveHeld62();
            move.journal = pending;
        }
        currentMoveWorker62(account, portal, session, store, key);
    }

    /**
     * After a move published: the material must be the registered material of the current
     * epoch's credential, made by a move under this account on the committed fresh record, and
     * that credential must still be current.
     */
    static void requirePublishedMoveMaterial62(MoveAccount62 account, HostRegisteredAgentHttp61.Material material,
            HostAssignmentJournal59.RawRecord fresh) throws IOException {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(account).owner;
        synchronized (owner.lock) {
            Epoch epoch = owner.current;
            AssignedHostCredential59 credential = epoch == null ? null : epoch.assignedHostCredential59;
            if (material == null || credential == null || credential.originalExternalMove62 == null
                    || credential.originalExternalMove62.account != account
                    || credential.registeredMaterial61 != material || epoch.raw != fresh
                    || !credential.currentLocked59()) {
                throw externalMoveHeld62();
            }
        }
    }

    // The owner's current move, held by this account with these exact objects, checked on its
    // own worker while current.
    private static ExternalMove62 currentMoveWorker62(MoveAccount62 account, PortalClient portal,
            PortalClient.AccountSession session, HostAssignmentJournal59 store,
            GuestHostCredentialStore.OriginalSigningIdentity59 key) throws IOException {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(account).owner;
        synchronized (owner.lock) {
            ExternalMove62 move = owner.externalMove62;
            if (move == null || move.account != account || owner.store != store || account.portal != portal
                    || account.session != session || account.key != key || !move.workerCurrent62()) {
                throw externalMoveHeld62();
            }
            return move;
        }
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

    interface GuestAdapter { GuestReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception; }

    private static final class OriginalHttpBackend59 implements BackendAdapter {
        private final HostAssignmentProcessOwner owner;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final String alias;
        private final String version;
        /**
         * A fresh identity per adapter. An operation must carry this exact object as
         * originalRequest, which binds the operation to one adapter instance.
         */
        private final Object requestIdentity = new Object();
        private HostAssignmentOriginalHttp59.Request http;
        private BackendPreparation preparation;
        private Mutation original;
        private boolean preparationAttempted;
        private HostAssignmentOriginalHttp59.RetainedRequest retainedStatus;
        private boolean retainedStatusAttempted;

        private OriginalHttpBackend59(HostAssignmentProcessOwner owner, PortalClient portal,
                PortalClient.AccountSession session, String alias, String version) {
            this.owner = owner;
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            this.alias = Objects.requireNonNull(alias);
            this.version = Objects.requireNonNull(version);
        }

        /**
         * Rules for the caller: it must run on the mutation's own worker thread, be owned by this
         * process owner, and refer to exactly this adapter, request identity, portal and session.
         * Under the lock, the mutation must still be active and its epoch still current and
         * withdrawn, with no failure recorded.
         */
        private void requireOriginalWorker(Mutation mutation) throws IOException {
            if (mutation == null || mutation.owner != owner || Thread.currentThread() != mutation.worker
                    || mutation.operation.backend != this
                    || mutation.operation.originalRequest != requestIdentity
                    || mutation.operation.originalPortalParticipant != portal
                    || mutation.operation.originalAccountSession != session
                    || (mutation.operation.kind != Kind.INITIALIZE
                    && mutation.operation.kind != Kind.REUSE)) {
                throw new IOException("Exact enrolled original mutation/HTTP worker required");
            }
            synchronized (owner.lock) {
                if (owner.active != mutation || owner.current != mutation.original
                        || !mutation.original.withdrawn || owner.processFailure != null
                        || mutation.failure != null || original != null && original != mutation) {
                    throw new IOException("Original HTTP mutation no longer owns custody");
                }
            }
        }

        @Override
        public BackendPreparation prepareOriginal(Mutation mutation) throws Exception {
            requireOriginalWorker(mutation);
            // The one-shot flag is set before any decrypt or network work. A failed or rejected
            // attempt therefore still uses up this adapter, and a second prepare on it always
            // throws.
            synchronized (owner.lock) {
                if (preparationAttempted) throw new IOException("Original preparation was already attempted");
                preparationAttempted = true;
                original = mutation;
            }
            // Only metadata that is already locally assigned, for the same device and the
            // session's email, can be migrated. The one-shot flag is already spent if this throws.
            if (!mutation.original.raw.locallyAssigned()
                    || !mutation.operation.originalDevice.equals(mutation.original.raw.deviceId())
                    || !session.email().equals(mutation.original.raw.email())) {
                throw new IOException("Already-enrolled original assigned Host metadata required; migration remains held");
            }
            String originalToken = owner.store.decryptOriginal(mutation.original.raw);
            GuestHostCredentialStore.OriginalSigningIdentity59 signerIdentity =
                    GuestHostCredentialStore.existingOriginalSigningIdentity59();
            // Custody is checked again after every blocking step (decrypt, open, prepare), because
            // the lock is not held during them and the mutation can lose custody meanwhile.
            requireOriginalWorker(mutation);
            http = HostAssignmentOriginalHttp59.openOnOriginalWorker(portal, session, signerIdentity,
                    mutation.id, mutation.operation.kind.name(), mutation.operation.originalDevice,
                    originalToken, alias, version);
            HostAssignmentOriginalHttp59.Preparation wire = http.prepare();
            requireOriginalWorker(mutation);
            preparation = new BackendPreparation(mutation, http, wire);
            return preparation;
        }

        @Override
        public BackendReceipt executeOriginal(Mutation mutation, PreparedRequest request) throws Exception {
            requireOriginalWorker(mutation);
            // The journaled request must match the live HTTP preparation exactly: same preparation
            // and connection instances, and equal digest and credential hash. Otherwise the
            // request that is sent would differ from what was recorded.
            if (request == null || request.mutation != mutation || request.preparation != preparation
                    || preparation == null || preparation.http != http
                    || !preparation.wire.belongsTo(http)
                    || !preparation.wire.digest().equals(request.requestDigest)
                    || !preparation.wire.credentialHash().equals(request.credentialHash)) {
                throw new IOException("Actual original HTTP challenge differs from prospective journal");
            }
            // Checked both before and after execute, so a receipt is only built while the prepared
            // request is still before its mutation post.
            request.requireOriginalBeforeMutationPost();
            HostAssignmentOriginalHttp59.OperationReceipt receipt =
                    http.execute(preparation.wire, request.requestDigest);
            requireOriginalWorker(mutation);
            request.requireOriginalBeforeMutationPost();
            return new BackendReceipt(mutation, request, receipt);
        }

        private HostAssignmentOriginalHttp59.RetainedRequest retainedMetadata(Mutation mutation,
                PortalClient.AccountSession currentSession) throws Exception {
            // Status recovery blocks on the network, so it is refused on the thread that built the
            // owner.
            if (Thread.currentThread() == owner.mainThread) {
                throw new IOException("Owned original status worker required");
            }
            synchronized (owner.lock) {
                if (mutation == null || original != mutation || owner.active != mutation
                        || owner.current != mutation.original || !mutation.original.withdrawn
                        || owner.processFailure != null || preparation == null
                        || preparation.mutation != mutation || preparation.http != http
                        || retainedStatusAttempted) {
                    throw new IOException("Exact held original operation status unavailable");
                }
                // One attempt only. The flag is set before the network call, so a failed recovery
                // cannot be retried on this adapter.
                retainedStatusAttempted = true;
            }
            // The stored result keeps the recovery outcome for this adapter, which has only this
            // one chance to obtain it.
            retainedStatus = HostAssignmentOriginalHttp59.recoverRetainedOnOriginalWorker(
                    portal, currentSession, preparation.wire);
            return retainedStatus;
        }

        @Override
        public String toString() {
            return "OriginalHttpBackendAdapter[redacted]";
        }
    }

    private static final class OriginalAssignedGuest59 implements GuestAdapter {
        private final HostAssignmentProcessOwner owner;
        private final Context application;
        private OriginalLocalEffect59 originalEffect;

        private OriginalAssignedGuest59(HostAssignmentProcessOwner owner, Context applicationContext) {
            this.owner = owner;
            application = applicationContext;
        }

        @Override
        public GuestReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception {
            if (mutation == null || backend == null) {
                throw new IOException("Original assigned guest effect required");
            }
            // The boolean marks this as a guest effect, which only guest checks and guest
            // retention accept.
            OriginalLocalEffect59 effect =
                    new OriginalLocalEffect59(owner, mutation, backend, this, application, true);
            // The participant and custody check runs before the one-shot slot is claimed. A
            // foreign or stale call therefore throws without using up this adapter.
            effect.requireGuestParticipant59(application, mutation.operation.originalDevice);
            synchronized (owner.lock) {
                if (originalEffect != null) throw new IOException("Original guest effect was already attempted");
                originalEffect = effect;
            }
            GuestHostCredentialStore.OriginalClear59 clear;
            try {
                clear = GuestHostCredentialStore.clearOriginalAssigned59(
                        application, mutation.operation.originalDevice, effect);
                effect.requireGuestParticipant59(application, mutation.operation.originalDevice);
                // Acknowledgment needs the store to have handed this very clear object back
                // through retainGuestOriginal59. Returning a different instance counts as not
                // acknowledged.
                if (!effect.guestAcknowledged59(clear)) {
                    throw new IOException("Original guest clear was not acknowledged");
                }
            } catch (Exception | Error failure) {
                effect.hold(failure);
                throw failure;
            }
            try {
                return new GuestReceipt(mutation, backend, effect, clear);
            } catch (Exception | Error failure) {
                effect.hold(failure);
                throw failure;
            }
        }

        @Override
        public String toString() {
            return "OriginalAssignedGuestAdapter[redacted]";
        }
    }

    private static final class OriginalAssignedPolicy59 implements PolicyAdapter {
        private final HostAssignmentProcessOwner owner;
        private final Context application;
        private OriginalLocalEffect59 originalEffect;

        private OriginalAssignedPolicy59(HostAssignmentProcessOwner owner, Context applicationContext) {
            this.owner = owner;
            application = applicationContext;
        }

        @Override
        public PolicyReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception {
            if (mutation == null || backend == null) {
                throw new IOException("Original assigned policy effect required");
            }
            // False marks a policy effect, which only policy checks and policy retention accept.
            OriginalLocalEffect59 effect =
                    new OriginalLocalEffect59(owner, mutation, backend, this, application, false);
            effect.requirePolicyParticipant59(application, mutation.operation.originalDevice);
            synchronized (owner.lock) {
                if (originalEffect != null) throw new IOException("Original policy effect was already attempted");
                originalEffect = effect;
            }
            AndroidHostLicensePolicy.OriginalRequired59 required;
            try {
                required = AndroidHostLicensePolicy.requireAssignedPaidOriginal59(
                        application, mutation.operation.originalDevice, effect);
                effect.requirePolicyParticipant59(application, mutation.operation.originalDevice);
                if (!effect.policyAcknowledged59(required)) {
                    throw new IOException("Original paid denial policy was not acknowledged");
                }
            } catch (Exception | Error failure) {
                effect.hold(failure);
                throw failure;
            }
            try {
                return new PolicyReceipt(mutation, backend, effect, required);
            } catch (Exception | Error failure) {
                effect.hold(failure);
                throw failure;
            }
        }

        @Override
        public String toString() {
            return "OriginalAssignedPolicyAdapter[redacted]";
        }
    }

    static final class OriginalLocalEffect59 {
        private final HostAssignmentProcessOwner owner;
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final Object adapter;
        private final Context application;
        private final boolean guest;
        private Throwable firstFailure;
        private GuestHostCredentialStore.OriginalClear59 originalGuestClear;
        private AndroidHostLicensePolicy.OriginalRequired59 originalPolicyWrite;

        private OriginalLocalEffect59(HostAssignmentProcessOwner processOwner, Mutation originalMutation,
                BackendReceipt originalBackend, Object ownerAdapter, Context applicationContext, boolean guestEffect) {
            owner = processOwner;
            mutation = originalMutation;
            backend = originalBackend;
            adapter = ownerAdapter;
            application = applicationContext;
            guest = guestEffect;
        }

        /**
         * Order matters. Cheap identity checks come first, then custody under the owner lock, then
         * the backend and prepared-request checks. Those last ones run outside the lock.
         */
        private void requireOriginal() throws IOException {
            if (Thread.currentThread() != mutation.worker || mutation.owner != owner
                    || firstFailure != null
                    || (mutation.operation.kind != Kind.INITIALIZE && mutation.operation.kind != Kind.REUSE)
                    || !backend.assigned
                    || (guest ? mutation.operation.guest != adapter : mutation.operation.policy != adapter)) {
                throw new IOException("Exact original assigned local-effect worker required");
            }
            synchronized (owner.lock) {
                if (owner.active != mutation || owner.current != mutation.original
                        || !mutation.original.withdrawn || owner.processFailure != null
                        || mutation.failure != null) {
                    throw new IOException("Original local effect no longer owns mutation custody");
                }
            }
            owner.requireBackendOriginal(mutation, backend);
            mutation.prepared.requireOriginalBeforeMutationPost();
        }

        void requireGuestParticipant59(Context participant, String device) throws IOException {
            if (!guest || participant != application || !mutation.operation.originalDevice.equals(device)) {
                throw new IOException("Foreign original guest effect participant");
            }
            requireOriginal();
        }

        /**
         * This is the mirror of the guest check. It rejects guest effects, other contexts and
         * other devices, and then requires full custody.
         */
        void requirePolicyParticipant59(Context participant, String device) throws IOException {
            if (guest || participant != application || !mutation.operation.originalDevice.equals(device)) {
                throw new IOException("Foreign original policy effect participant");
            }
            requireOriginal();
        }

        void retainGuestOriginal59(GuestHostCredentialStore.OriginalClear59 clear) throws IOException {
            // Each effect retains at most one storage result, only on the mutation's worker, and
            // only of its own kind (guest or policy).
            if (!guest || Thread.currentThread() != mutation.worker || originalGuestClear != null) {
                throw new IOException("Original guest storage effect already retained");
            }
            originalGuestClear = Objects.requireNonNull(clear);
        }

        void retainPolicyOriginal59(AndroidHostLicensePolicy.OriginalRequired59 required) throws IOException {
            if (guest || Thread.currentThread() != mutation.worker || originalPolicyWrite != null) {
                throw new IOException("Original policy storage effect already retained");
            }
            originalPolicyWrite = Objects.requireNonNull(required);
        }

        private void hold(Throwable failure) {
            // Keeps only the first failure, so later failures caused by it do not overwrite the
            // cause.
            if (firstFailure == null) firstFailure = failure;
        }

        private boolean guestAcknowledged59(GuestHostCredentialStore.OriginalClear59 clear) {
            return guest && clear != null && originalGuestClear == clear && firstFailure == null
                    && clear.belongsTo(this, application, mutation.operation.originalDevice);
        }

        private boolean policyAcknowledged59(AndroidHostLicensePolicy.OriginalRequired59 required) {
            return !guest && required != null && originalPolicyWrite == required && firstFailure == null
                    && required.belongsTo(this, application, mutation.operation.originalDevice);
        }

        @Override
        public String toString() {
            return "OriginalAssignedStorageEffect[redacted]";
        }
    }

    static final class Operation {
        final Object originalUi;
        final Object originalAccountSession;
        final Object originalPortalParticipant;
        final Object originalRequest;
        final String originalDevice;
        final Kind kind;
        final BackendAdapter backend;
        final GuestAdapter guest;
        final PolicyAdapter policy;
        final MainServiceAdapter mainService;

        /**
         * Every identity object and adapter is mandatory; a null one throws NullPointerException
         * here, not later on the worker.
         */
        Operation(Object ui, Object session,
                Object participant, Object request, String device, Kind operationKind,
                BackendAdapter backendAdapter, GuestAdapter guestAdapter, PolicyAdapter policyAdapter,
                MainServiceAdapter serviceAdapter) {
            originalUi = Objects.requireNonNull(ui);
            originalAccountSession = Objects.requireNonNull(session);
            originalPortalParticipant = Objects.requireNonNull(participant);
            originalRequest = Objects.requireNonNull(request);
            // String.matches needs the whole string to be exactly nine ASCII digits. "012345678"
            // passes, while "12345678" and "0123456789" throw.
            if (device == null || !device.matches("[0-9]{9}")) throw new IllegalArgumentException("Original device required");
            originalDevice = device;
            kind = Objects.requireNonNull(operationKind);
            backend = Objects.requireNonNull(backendAdapter);
            guest = Objects.requireNonNull(guestAdapter);
            policy = Objects.requireNonNull(policyAdapter);
            mainService = Objects.requireNonNull(serviceAdapter);
        }

        @Override
        public String toString() {
            return "HostAssignmentOperation[redacted]";
        }
    }

    static final class Mutation {
        /**
         * A random id per mutation. It is passed to the HTTP layer as the mutation id, so two
         * mutations never share one.
         */
        private final String id = UUID.randomUUID().toString();
        private final String transitionCorrelation = UUID.randomUUID().toString();
        private final HostAssignmentProcessOwner owner;
        private final Epoch original;
        private final Operation operation;
        private final List<Effect> priorEffects;
        private final ServiceRegistration originalService;
        private final ServiceStart originalServiceStart;
        private final Thread worker;
        private boolean entered;
        private boolean startAttempted;
        private boolean joined;
        private BackendReceipt backend;
        private Epoch staged;
        private Transition transition;
        private boolean published;
        private boolean postReturned;
        private boolean mainQueued;
        private boolean mainEntered;
        private boolean mainBodyReturned;
        private boolean receiverEntered;
        private boolean receiverBodyReturned;
        private boolean normalReturn;
        private Throwable failure;
        private HostAssignmentJournal59.Pending pending;
        private PreparedRequest prepared;
        private HostAssignmentJournal59.Finalized finalized;

        private Mutation(HostAssignmentProcessOwner processOwner, Epoch originalEpoch,
                Operation mutationOperation, List<Effect> originalHeldEffects,
                ServiceRegistration registration, ServiceStart start) {
            owner = processOwner;
            original = originalEpoch;
            operation = mutationOperation;
            priorEffects = originalHeldEffects;
            originalService = registration;
            originalServiceStart = start;
            // The worker is created but not started here. A stack size of 0 leaves the size to the
            // VM, and the daemon flag keeps this thread from holding the process open.
            worker = new Thread(null, () -> owner.runMutation(this),
                    "front-support-assignment-work", 0L);
            worker.setDaemon(true);
        }

        Operation originalOperation() { return operation; }
        String mutationId() { return id; }

        @Override
        public String toString() {
            return "HostOriginalMutation[redacted]";
        }
    }

    interface ExternalMoveUi62 {
        boolean originalCurrentOnMain62(ExternalMove62 original);
        void originalPendingOnMain62(ExternalMove62 original,
                List<HostExternalCompanyMoveHttp62.PendingRow> rows) throws Exception;
        void originalOutcomeOnMain62(ExternalMove62 original, boolean success, boolean retryAvailable) throws Exception;
    }

        static final class ExternalMove62 {
        /**
         * This is the start time for the worker's window. workerCurrent62 accepts an elapsed time
         * from 0 up to 300_000_000_000 ns, which is 300 s or 5 minutes. It compares differences of
         * nanoTime rather than raw values, which stays correct if nanoTime wraps.
         */
        private final long began = System.nanoTime();
        private final HostAssignmentProcessOwner owner;
        private final MoveAccount62 account;
        private final AuthTicket59 auth;
        private final Epoch originalEpoch;
        private final HostAssignmentJournal59.RawRecord raw;
        private final PortalClient portal;
        private final PortalClient.AccountSession hostSession;
        private final GuestHostCredentialStore.OriginalKeyObservation61 observation;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final OriginalRegistrationLocation61.Result location;
        private final ExternalMoveUi62 ui;
        private final boolean pendingAccount;
        private final Thread worker;
        private HostExternalCompanyMoveHttp62.RequesterLogin requester;
        private HostRegisteredAgentHttp61.Request cold;
        private HostAssignmentJournal59.RegisteredCommitted61 commit;
        private HostRegisteredAgentHttp61.Result proof;
        private HostExternalCompanyMoveHttp62.PendingList list;
        private HostExternalCompanyMoveHttp62.PendingRow selected;
        private HostExternalCompanyMoveHttp62.Receipt receipt;
        private HostAssignmentJournal59.ExternalMovePending62 journal;
        private Epoch epoch;
        private CapabilityAuthorizationState floors;
        private HostRegisteredAgentHttp61.Material material;
        private HostExternalCompanyMoveHttp62.Execution execution;
        private Throwable first;
        private boolean reserved;
        private boolean startAttempted;
                private boolean entered;
        private boolean normalReturn;
        private ExternalMainBody62 pendingBody;
        private ExternalMainBody62 noticeBody;
        private ExternalMainBody62 pendingBarrier;
        private boolean pendingBarrierPostReturned;
        private ExternalMainBody62 noticeBarrier;
        private boolean noticeBarrierPostReturned;
                private ExternalMainBody62 publicationBody;
                private boolean publicationNormalCandidate;
                private ExternalMainBody62 publicationBarrier;
                private boolean publicationBarrierPostReturned;
                private boolean noticeNormalCandidate;
                private boolean pendingNormalCandidate;
                private boolean noticeReturned;
                private boolean noticeIssued;
                private boolean noticePostReturned;
                private boolean pendingMainEntered;
                private boolean pendingMainReturned;
                private boolean pendingPostReturned;
                private boolean mainEntered;
        private boolean mainReturned;
                private boolean postReturned;
        private boolean queued;
        private boolean joined;
        private boolean published;
        private boolean historyTransferred62;
        private boolean confirmed;
        private boolean choice;
        private boolean cancelled;
        private String requesterEmail;
        private String password;
        private String factor;
        private volatile boolean withdrawn;

        private ExternalMove62(HostAssignmentProcessOwner owner, MoveAccount62 account, Epoch epoch,
                HostAssignmentJournal59.RawRecord raw, String requesterEmail, String password, String factor,
                ExternalMoveUi62 ui, boolean pendingAccount) throws Exception {
            this.owner = owner;
            this.account = account;
            auth = account.auth;
            originalEpoch = epoch;
            this.raw = raw;
            portal = account.portal;
            hostSession = account.session;
            observation = account.observation;
            key = account.key;
            location = account.location;
            this.requesterEmail = requesterEmail;
            this.password = password;
            this.factor = factor;
            this.ui = ui;
            this.pendingAccount = pendingAccount;
            // The thread is created here but not started. It is a daemon so it does not keep the
            // process alive. A stack size of 0 leaves the JVM default.
            worker = new Thread(null, () -> owner.runExternalMove62(this), "front-support-original-company-move62", 0L);
            worker.setDaemon(true);
        }

        /**
         * Callers hold owner.lock, because this reads owner fields. When account.recovery is set,
         * the auth ticket is not consulted at all. Only a non-pending account whose portal and
         * session are still the captured ones qualifies.
         */
        private boolean accountLocked62() {
            if (account.recovery != null) return !pendingAccount && account.identityLocked62() && account.portal == portal && account.session == hostSession;
            // Outside recovery, the ticket must be the owner's current auth59 and must have
            // finished its whole worker lifecycle without failure, denial, withdrawal or release.
            // Its receipt must match this move's portal, session and raw record.
            if (owner.auth59 != auth || auth.owner != owner || auth.withdrawn || auth.failure != null || auth.ordinaryDenial != null
                    || auth.receipt == null || auth.receipt.original != auth || auth.receipt.portal != portal
                    || auth.receipt.session != hostSession || portal != auth.portal || hostSession != auth.actualSession
                    || auth.receipt.raw != auth.raw || !auth.entered || !auth.startAttempted || !auth.normalReturn || !auth.joined
                    || !auth.mainEntered || !auth.mainReturned || !auth.postReturned || auth.released) return false;
            // Before publication, a pending account is accepted only while no epoch or bootstrap
            // exists. It also needs either a current headless login, or a move bind that is
            // awaited but not yet queued.
            if (pendingAccount && !published) return auth.raw == raw && !auth.coldRequested && auth.uiLifetime59.pendingCurrent59()
                    && owner.current == null && owner.bootstrap == null && ((account.headless != null && account.headless.currentLocked62())
                    || (auth.awaitingMoveBind61 && !auth.moveBindContinuationQueued61));
            return owner.currentCommittedAccountLocked59(auth);
        }

        /**
         * Callers hold owner.lock. This turns false once any of these happens: the move is
         * published, withdrawn or failed; a mutation becomes active; a service is registered;
         * source custody is non-empty; or the current epoch differs from the one captured at
         * construction.
         */
        private boolean currentLocked62() {
            return process == owner && owner.externalMove62 == this && owner.processFailure == null && first == null && !withdrawn
                    && owner.active == null && owner.current == originalEpoch && !published && accountLocked62()
                    && owner.service == null && owner.originalSourceCustody59.isEmpty();
        }

        /**
         * This is true only on the move's own worker thread, between entry and normal return,
         * while the thread is not interrupted and the 300 s window is open.
         */
        private boolean workerCurrent62() {
            synchronized (owner.lock) {
                return Thread.currentThread() == worker && !worker.isInterrupted() && entered && !normalReturn && currentLocked62()
                        && System.nanoTime() - began >= 0L && System.nanoTime() - began < 300_000_000_000L;
            }
        }

                /**
                 * This throws instead of returning false, so worker steps stop as soon as the move
                 * is no longer current.
                 */
                private void requireWorker62() throws IOException {
                        if (!workerCurrent62()) throw externalMoveHeld62();
                }

        /**
         * This is a main-thread check and takes the lock because currentLocked62 requires it.
         */
        boolean originalCurrentOnMain62() {
            owner.requireMain();
            synchronized (owner.lock) { return currentLocked62(); }
        }

        /**
         * withdrawn is volatile, so reads outside the lock also see it. notifyAll wakes any thread
         * waiting on owner.lock so it can re-check currentLocked62, which now returns false.
         */
        void withdrawOnMain62() {
            owner.requireMain();
            synchronized (owner.lock) {
                withdrawn = true;
                owner.lock.notifyAll();
            }
        }

        /**
         * This stays fixed so that logging a move never prints the password, factor or requester
         * email it holds.
         */
        @Override public String toString() { return "OriginalHostExternalMove62[retained,redacted,no-Stop-proof]"; }
    }

    /**
     * Each epoch carries a random incarnation, so two epochs built from the same raw record still
     * differ.
     */
    static final class Epoch {
        private final String incarnation = UUID.randomUUID().toString();
        private final HostAssignmentProcessOwner owner;
        private final HostAssignmentJournal59.RawRecord raw;
        private final BackendReceipt verifiedBackend;
        private final HostAssignedColdHttp59.ColdReceipt originalColdMetadata;
        private final AssignedHostCredential59 assignedHostCredential59;
        private GuestHostCredential63 guestHostCredential63;
        private boolean withdrawn;

        private Epoch(HostAssignmentProcessOwner owner, HostAssignmentJournal59.RawRecord raw,
                BackendReceipt verifiedBackend) {
            this(owner, raw, verifiedBackend, null);
        }

        private Epoch(HostAssignmentProcessOwner owner, HostAssignmentJournal59.RawRecord raw,
                BackendReceipt verifiedBackend, HostAssignedColdHttp59.ColdReceipt originalColdMetadata) {
            this(owner, raw, verifiedBackend, originalColdMetadata, null, null);
        }

        private Epoch(HostAssignmentProcessOwner owner, HostAssignmentJournal59.RawRecord raw,
                BackendReceipt verifiedBackend, HostAssignedColdHttp59.ColdReceipt originalColdMetadata,
                Bootstrap original, HostAssignedColdHttp59.CommittedCredential59 credential) {
            this.owner = owner;
            this.raw = raw;
            this.verifiedBackend = verifiedBackend;
            this.originalColdMetadata = originalColdMetadata;
            // The credential is null only when both bootstrap and committed credential are absent.
            assignedHostCredential59 = original == null && credential == null
                    ? null : new AssignedHostCredential59(owner, this, original, credential);
        }

        private Epoch(HostAssignmentProcessOwner owner, HostAssignmentJournal59.RawRecord raw,
                Bootstrap original, HostRegisteredAgentHttp61.Material material) {
            this.owner = owner;
            this.raw = raw;
            verifiedBackend = null;
            originalColdMetadata = null;
            assignedHostCredential59 = new AssignedHostCredential59(owner, this, original, material);
        }

        private Epoch(HostAssignmentProcessOwner owner, HostAssignmentJournal59.RawRecord raw,
                ExternalMove62 original, HostRegisteredAgentHttp61.Material material) {
            this.owner = owner;
            this.raw = raw;
            verifiedBackend = null;
            originalColdMetadata = null;
            assignedHostCredential59 = new AssignedHostCredential59(owner, this, original, material);
        }

        private Epoch(HostAssignmentProcessOwner owner, HostAssignmentJournal59.RawRecord raw,
                RecoveryReservation62 original, HostExternalMoveRecovery62 producer,
                HostRegisteredAgentHttp61.Material material) {
            this.owner = owner;
            this.raw = raw;
            verifiedBackend = null;
            originalColdMetadata = null;
            assignedHostCredential59 = new AssignedHostCredential59(owner, this, original, producer, material);
        }

        private Epoch(HostAssignmentProcessOwner owner, HostAssignmentJournal59.RawRecord raw,
                GuestBootstrap63 original, OriginalGuestHostBootstrap63.Material material) {
            // This chains with no backend receipt and no cold metadata, so
            // assignedHostCredential59 stays null and only the guest credential is set.
            this(owner, raw, null);
            guestHostCredential63 = new GuestHostCredential63(owner, this, original, material);
        }

        HostAssignmentJournal59.RawRecord originalRaw() { return raw; }
        String incarnation() { return incarnation; }

        @Override public String toString() { return "HostAssignmentEpoch[redacted]"; }
    }

    /**
     * The worker thread is created here but not started. It is a daemon thread that runs
     * owner.runEffect for this effect.
     */
    static final class Effect {
        private final HostAssignmentProcessOwner owner;
        private final Epoch original;
        private final Object request;
        private final Object participant;
        private final String device;
        private final EffectKind kind;
        private final SynchronousEffect body;
        private final Thread worker;
        private boolean entered;
        private boolean startAttempted;
        private boolean normalReturn;
        private boolean joined;
        private Throwable failure;

        private Effect(HostAssignmentProcessOwner owner, Epoch original, Object request,
                Object participant, String device, EffectKind kind, SynchronousEffect body) {
            this.owner = owner;
            this.original = original;
            this.request = request;
            this.participant = participant;
            this.device = device;
            this.kind = kind;
            this.body = body;
            worker = new Thread(null, () -> owner.runEffect(this), "front-support-assignment-effect", 0L);
            worker.setDaemon(true);
        }

        Epoch originalEpoch() { return original; }
        Object originalRequest() { return request; }
        Object originalParticipant() { return participant; }
        String originalDevice() { return device; }
        EffectKind kind() { return kind; }

        @Override public String toString() { return "HostOriginalEffect[redacted]"; }
    }

    static final class FinalColdMetadata59 {
        private final EffectsSeal seal;
        private final CapabilityAuthorizationState floors;
        private final String revision, sequence, actor, company, intent, key;
        private final long version;

        /**
         * This copies revision, sequence, version and the preparation fields from the seal at
         * construction time.
         */
        private FinalColdMetadata59(EffectsSeal seal, CapabilityAuthorizationState floors) {
            this.seal = seal;
            this.floors = floors;
            HostAssignmentOriginalHttp59.Preparation p = seal.backend.request.preparation.wire;
            HostAssignmentOriginalHttp59.OperationReceipt result = seal.backend.wire;
            revision = result.revision(); sequence = result.sequence(); version = result.authorizationVersion();
            actor = p.actor(); company = p.company(); intent = p.companyIntent(); key = p.keyHash();
        }

        String revision() { return revision; }
        String sequence() { return sequence; }
        long version() { return version; }
        String actor() { return actor; }
        String company() { return company; }
        String intent() { return intent; }
        String key() { return key; }

        /**
         * Only INITIALIZE or REUSE mutations with a current assigned revision and version of at
         * least 1 pass. The recorded floor may equal the version but not exceed it. With a floor
         * of 5, version 5 passes and version 4 throws.
         */
        void requireOriginal(HostAssignmentJournal59 store, HostAssignmentJournal59.Pending pending)
                throws IOException {
            seal.requireOriginal(store, pending);
            seal.owner.requireBackendOriginal(seal.mutation, seal.backend);
            if ((seal.mutation.operation.kind != Kind.INITIALIZE
                            && seal.mutation.operation.kind != Kind.REUSE)
                    || !seal.backend.assigned || version < 1 || !seal.backend.wire.currentRevisionMatches()) {
                throw new IOException("Actual original assigned operation cold metadata required");
            }
            // A higher signed floor already recorded on the device blocks publication of older
            // metadata.
            if (floors.greatestRecordedMetadata59() > version) {
                throw new IOException("Greater original signed floor prevents operation metadata publication");
            }
        }

        @Override public String toString() { return "OriginalFinalColdMetadata[redacted]"; }
    }

    static final class EffectsSeal {
        private final String id = UUID.randomUUID().toString();
        private final HostAssignmentProcessOwner owner;
        private final Mutation mutation;
        private final HostAssignmentJournal59.Pending pending;
        private final BackendReceipt backend;
        private final GuestReceipt guest;
        private final PolicyReceipt policy;
        private FinalColdMetadata59 originalFinalColdMetadata59;

        private EffectsSeal(HostAssignmentProcessOwner owner, Mutation mutation,
                HostAssignmentJournal59.Pending pending, BackendReceipt backend, GuestReceipt guest,
                PolicyReceipt policy) {
            this.owner = owner;
            this.mutation = mutation;
            this.pending = pending;
            this.backend = backend;
            this.guest = guest;
            this.policy = policy;
        }

        /**
         * Only one attempt per seal is allowed. The field is set before result.requireOriginal
         * runs, so a check that throws still uses up the attempt, and a second call fails with
         * "already attempted".
         */
        FinalColdMetadata59 retainOriginalFinalColdMetadata59(HostAssignmentJournal59 store,
                HostAssignmentJournal59.Pending pending) throws IOException {
            requireOriginal(store, pending);
            owner.requireBackendOriginal(mutation, backend);
            if (originalFinalColdMetadata59 != null) {
                throw new IOException("Original final cold metadata was already attempted");
            }
            CapabilityAuthorizationState floors = new CapabilityAuthorizationState(
                    owner.originalApplication, mutation.operation.originalDevice);
            FinalColdMetadata59 result = new FinalColdMetadata59(this, floors);
            originalFinalColdMetadata59 = result;
            result.requireOriginal(store, pending);
            return result;
        }

        String id() { return id; }

        /**
         * This must run on the mutation's own worker thread. Receipt identity and acknowledgements
         * are checked first. Then, under the lock, the mutation must still be active, the current
         * epoch must be its epoch, and that epoch must already be withdrawn.
         */
        void requireOriginal(HostAssignmentJournal59 store, HostAssignmentJournal59.Pending pending)
                throws IOException {
            if (owner.store != store || this.pending != pending || Thread.currentThread() != mutation.worker
                    || backend.mutation != mutation || guest.mutation != mutation
                    || policy.mutation != mutation || guest.backend != backend
                    || policy.backend != backend || guest.effect.owner != owner
                    || policy.effect.owner != owner
                    || !guest.effect.guestAcknowledged59(guest.originalClear)
                    || !policy.effect.policyAcknowledged59(policy.originalRequired)) {
                throw new IOException("Original effect acknowledgements do not belong to this work");
            }
            synchronized (owner.lock) {
                if (owner.active != mutation || owner.current != mutation.original
                        || !mutation.original.withdrawn || mutation.failure != null
                        || owner.processFailure != null) {
                    throw new IOException("Original mutation effects lost custody");
                }
            }
        }
    }
    private final ColdInput59 originalColdInput;
    private final CapabilityAuthorizationState originalColdFloors;

    /**
     * Drives the company-setup-required notice through three main-thread stages in a fixed order:
     * body, then observer, then delivery. Each stage posts the next only from its own finally
     * block and only while failure is still null. A failure at any stage stops the chain, and no
     * later stage runs.
     */
    private static final class CompanySetupUi63 {
        final AuthTicket59 original;
        final Runnable body = this::body63;
        final Runnable observer = this::observer63;
        final Runnable delivery = this::delivery63;
        Throwable failure;
        Throwable displayFailure;
        boolean bodyPostReturned;
        boolean bodyReturned;
        boolean bodyUnwound;
        boolean observerPostReturned;
        boolean observerReturned;
        boolean observerUnwound;
        boolean deliveryPostReturned;
        boolean deliveryNormal;

        CompanySetupUi63(AuthTicket59 exact) { original = exact; }

        private HostAssignmentProcessOwner owner() { return original.owner; }

        /**
         * Every stage calls this before and after running UI callbacks, because those callbacks
         * run outside this class and may change the ticket or the process state. Any slot that is
         * no longer in its expected pending shape fails the stage.
         */
        private void requirePending63() throws IOException {
            HostAssignmentProcessOwner owner = owner();
            // Runs before the lock is taken, so a call from the wrong thread fails without
            // touching the shared state.
            owner.requireMain();
            original.companyAdmission63.require63();
            // The mutable owner and ticket fields are read together under owner.lock, so the
            // checks see one consistent state.
            synchronized (owner.lock) {
                if (process != owner || owner.auth59 != original
                        || original.withdrawn || original.failure != null
                        || owner.processFailure != null || !original.joined
                        || !original.normalReturn || !original.companySetupRequired63
                        || !original.noFreshMutation63 || original.receipt != null
                        || original.coldRequested || owner.bootstrap != null
                        || owner.current != null || owner.active != null
                        || owner.recoveryReservation62 != null || failure != null
                        || original.companyLogout63 == null
                        || !original.companyLogout63.normalFor63(
                                original.portal, original.actualSession,
                                original.companyPreflight63)) {
                    throw new IOException("Original known-negative preflight is unavailable");
                }
            }
        }

        /**
         * The failure is always kept on this chain. It reaches the ticket and the process only
         * while the ticket is unreleased. The failure UI is queued outside the lock, and an error
         * from that UI is kept separately in displayFailure.
         */
        private void failed63(Throwable actual) {
            HostAssignmentProcessOwner owner = owner();
            boolean notify;
            synchronized (owner.lock) {
                // Repeated failures are combined through first(...) instead of overwriting one
                // another.
                failure = first(failure, actual);
                notify = !original.released;
                if (notify) {
                    original.failure = first(original.failure, actual);
                    owner.processFailure = first(owner.processFailure, actual);
                }
            }
            if (notify) {
                try { owner.queueAuthFailureUi60(original); }
                catch (Throwable display) {
                    // A failure raised by the failure UI itself is recorded under the lock and is
                    // not passed back into failed63.
                    synchronized (owner.lock) { displayFailure = first(displayFailure, display); }
                }
            }
        }

        /**
         * Applied to the main failure first, then to any display failure.
         */
        private void preserveSelected63(Throwable actual) {
            preserveFatalOrInterrupt(actual);
            if (displayFailure != null) preserveFatalOrInterrupt(displayFailure);
        }

        private void body63() {
            try {
                requirePending63();
                // bodyPostReturned is never set inside this class. The stage fails unless
                // something else has set it before the body runs.
                if (!bodyPostReturned || !original.uiBody.originalCurrentOnMain(original)) {
                    throw new IOException("Original preflight view withdrew");
                }
                requirePending63();
                bodyReturned = true;
            } catch (Throwable actual) {
                failed63(actual);
                preserveSelected63(actual);
            } finally {
                bodyUnwound = true;
                HostAssignmentProcessOwner owner = owner();
                synchronized (owner.lock) {
                    if (failure == null) {
                        try {
                            // Handler.post returns false when the main looper is exiting. That
                            // case is treated as a failure rather than silently dropping the
                            // chain.
                            if (!owner.main.post(observer)) {
                                throw new IOException("Original preflight observer post refused");
                            }
                            observerPostReturned = true;
                        } catch (Throwable actual) {
                            failed63(actual);
                            preserveSelected63(actual);
                        }
                    }
                }
            }
        }

        private void observer63() {
            try {
                requirePending63();
                // The observer proves that the body both returned normally and unwound, and that
                // its own post returned.
                if (!bodyPostReturned || !bodyReturned || !bodyUnwound
                        || !observerPostReturned) {
                    throw new IOException("Original Main body not observed");
                }
                observerReturned = true;
            } catch (Throwable actual) {
                failed63(actual);
                preserveSelected63(actual);
            } finally {
                observerUnwound = true;
                HostAssignmentProcessOwner owner = owner();
                synchronized (owner.lock) {
                    if (failure == null) {
                        try {
                            if (!owner.main.post(delivery)) {
                                throw new IOException("Original preflight delivery post refused");
                            }
                            deliveryPostReturned = true;
                        } catch (Throwable actual) {
                            failed63(actual);
                            preserveSelected63(actual);
                        }
                    }
                }
            }
        }

        /**
         * This is the terminal stage. It publishes the negative result, shows it, and then
         * releases the ticket only if nothing changed during the UI call.
         */
        private void delivery63() {
            try {
                requirePending63();
                if (!observerReturned || !observerUnwound
                        || !deliveryPostReturned
                        || !original.uiBody.originalCurrentOnMain(original)) {
                    throw new IOException("Original preflight delivery withdrew");
                }
                // The negative result carries only its ticket, and its toString is marked as not
                // granting authority.
                CompanySetupRequired63 negative = new CompanySetupRequired63(original);
                requirePending63();
                HostAssignmentProcessOwner owner = owner();
                // The negative is stored before the UI call. The identity check after the call can
                // then detect whether the UI replaced or cleared it.
                synchronized (owner.lock) { original.companyRetry63 = negative; }
                original.uiBody.originalCompanySetupRequiredOnMain63(original, negative);
                synchronized (owner.lock) {
                    original.companyAdmission63.require63();
                    // The UI call above ran without the lock. Every slot that could block release
                    // is therefore checked again before release is committed.
                    if (failure != null || original.failure != null
                            || owner.processFailure != null
                            || owner.auth59 != original
                            || original.companyRetry63 != negative
                            || original.released || original.withdrawn
                            || owner.bootstrap != null || owner.current != null
                            || owner.active != null
                            || owner.recoveryReservation62 != null) {
                        throw new IOException("Original negative delivery changed");
                    }
                    // Set only after every re-check above passes.
                    deliveryNormal = true;
                    // Once released is set, failed63 no longer writes failures into the ticket or
                    // the process. The owner's auth slot is also cleared here.
                    original.released = true;
                    owner.auth59 = null;
                }
            } catch (Throwable actual) {
                failed63(actual);
                try {
                    // After release, a failure only produces the held-delivery notice. It no
                    // longer reports through the ticket's failure path.
                    if (original.released) {
                        original.uiBody.originalCompanySetupDeliveryHeldOnMain63(original);
                    }
                } catch (Throwable display) {
                    displayFailure = first(displayFailure, display);
                    failed63(display);
                }
                preserveSelected63(actual);
            }
        }
    }

    /**
     * Ties a committed account to the exact ticket and receipt it was created from. The withdrawn
     * flag only ever removes it from being current.
     */
    private static final class CommittedAccount59 {
        private final HostAssignmentProcessOwner owner;
        private final AuthTicket59 original;
        private final AuthReceipt59 receipt;
        private boolean withdrawn;

        private CommittedAccount59(HostAssignmentProcessOwner owner, AuthTicket59 original,
                                   AuthReceipt59 receipt) {
            this.owner = owner;
            this.original = original;
            this.receipt = receipt;
        }

        /**
         * Every comparison here is by reference. A receipt or session that is equal but a
         * different object makes the account not current. This reads the same lock-guarded fields
         * that requirePending63 reads under owner.lock, so call it under that lock as well.
         */
        private boolean currentLocked59() {
            return process == owner
                    && owner.committedAccount59 == this
                    && owner.auth59 == original
                    && !withdrawn
                    && !original.withdrawn
                    && original.uiLifetime59.committedCurrent59()
                    && original.failure == null
                    && owner.processFailure == null
                    && original.owner == owner
                    && original.receipt == receipt
                    && receipt.original == original
                    && receipt.portal == original.portal
                    && receipt.session == original.actualSession
                    && receipt.raw == original.raw
                    && original.ordinaryDenial == null
                    && original.actualSession != null
                    && original.startAttempted && original.entered
                    && original.normalReturn && original.joined
                    && original.queued && original.mainEntered
                    && original.mainReturned && original.postReturned
                    && original.coldRequested;
        }

        @Override public String toString() {
            return "OriginalCommittedHostAccount[retained,redacted]";
        }
    }

    private static final class Bootstrap {
        private final ColdInput59 coldInput;
        private final CapabilityAuthorizationState coldFloors;
        private final HostAssignmentJournal59.RawRecord originalLoginRaw59;
        private final AuthTicket59 auth59;
        private final boolean fresh59;
        private final boolean sameCandidate63;
        private final boolean upgrade59;
        private final Thread worker;
        private HostAssignmentJournal59.RawRecord originalColdRaw;
        private HostRegisteredAgentHttp61.Request registeredRequest61;
        private HostRegisteredAgentHttp61.Result registeredResult61;
        private HostRegisteredAgentHttp61.Material registeredCredential61;
        private GuestHostCredentialStore.OriginalSigningIdentity59 upgradeKey59;
        private HostAssignmentOriginalHttp59.Request upgradeInitialize59;
        private HostAssignmentOriginalHttp59.OperationReceipt upgradeInitializeReceipt59;
        private HostAssignmentOriginalHttp59.Preparation upgradeInitializePreparation59;
        private HostOwnedUpgradeHttp59.Request upgradeHttp59;
        private HostOwnedUpgradeHttp59.Preparation upgradePreparation59;
        private HostOwnedUpgradeHttp59.NoHeadReceipt upgradeNoHead59;
        private HostAssignmentJournal59.UpgradePending59 upgradePending59;
        private AndroidHostLicensePolicy.UpgradeRequired59 upgradePolicy59;
        private GuestHostCredentialStore.OriginalSigningIdentity59 freshKey59;
        private HostAssignmentOriginalHttp59.Request freshInitialize59;
        private HostAssignmentOriginalHttp59.OperationReceipt freshInitializeReceipt59;
        private HostAssignmentOriginalHttp59.Preparation freshInitializePreparation59;
        private HostOwnedFreshHttp59.Request freshHttp59;
        private HostOwnedFreshHttp59.Preparation freshPreparation59;
        private HostOwnedFreshHttp59.NoHeadReceipt freshNoHead59;
        private HostAssignmentJournal59.FreshPending59 freshPending59;
        private AndroidHostLicensePolicy.FreshRequired59 freshPolicy59;
        private HostAssignmentJournal59.SameCandidateRequest63 sameReservation63;
        private HostOwnedSameCandidateRecoveryHttp63.Request sameHttp63;
        private HostOwnedSameCandidateRecoveryHttp63.Outcome sameOutcome63;
        private HostOwnedSameCandidateRecoveryHttp63.Committed sameCommitted63;
        private GuestHostCredentialStore.OriginalKeyObservation61 freshExistingObservation62;
        private GuestHostCredentialStore.OriginalSigningIdentity59 freshExistingKey62;
        private GuestBootstrap63 guestBootstrap63;
        private HostAssignmentOriginalHttp59.Request sameInitialize63;
        private HostAssignmentOriginalHttp59.OperationReceipt sameInitialized63;
        private HostAssignmentOriginalHttp59.Preparation samePreparation63;
        private HostOwnedSameCandidateRecoveryHttp63.Support63 sameSupport63;
        private HostOwnedSameCandidateRecoveryHttp63.SupportRequest63 sameSupportRequest63;
        private HostAssignmentJournal59.SameCandidateObservation63 sameObservation63;
        private HostAssignmentJournal59.SameCandidateContinuation63 sameContinuation63;
        private AndroidHostLicensePolicy.SameCandidateRequired63 samePolicy63;
        private HostFirstCompanyBindingHttp61.Receipt firstBindReceipt61;
        private final boolean firstBind61;
        private HostCompanyMoveApprovalHttp61.Receipt moveBindReceipt61;
        private HostAssignedColdHttp59.Request originalColdRequest;
        private FreshColdAdmission59 originalFreshColdAdmission59;
        private Runnable originalNoticeBarrier62;
        private Runnable originalUiNotice59;
        private boolean uiNoticeIssued59;
        private boolean uiNoticeReturned59;
        private Throwable uiNoticeFailure59;
        private boolean noticeBarrierPostReturned62;
        private boolean noticeNormalCandidate62;
        private boolean uiNoticePostReturned62;
        private boolean uiNoticeObserved62;
        private Runnable originalBootstrapBarrier62;
        private boolean entered;
        private boolean startAttempted;
        private boolean bootstrapBarrierPostReturned62;
        private boolean bootstrapNormalCandidate62;
        private boolean mainEntered;
        private boolean mainReturned;
        private boolean postReturned;
        private boolean normalReturn;
        private boolean joined;
        private boolean queued;
        private Throwable failure;
        private boolean failureNoticeQueued61;
        /**
         * The stage reported for failures starts at BOOTSTRAP_START until the bootstrap advances
         * it.
         */
        private HostSignInFailure60.Stage failureStage61 =
                HostSignInFailure60.Stage.BOOTSTRAP_START;
        private HostSignInFailure60.Report failureReport61;
        private HostAssignmentJournal59.FirstBindPending61 firstBindPending61;
        private HostFirstCompanyBindingHttp61.Execution firstBindExecution61;
        private HostAssignmentJournal59.RawRecord local;
        private HostAssignedColdHttp59.CommittedCredential59 originalCredential59;
        private HostAssignedColdHttp59.ColdReceipt originalColdReceipt;
        private HostCompanyMoveApprovalHttp61.Execution moveBindExecution61;
        private Epoch epoch;

        private Bootstrap(HostAssignmentProcessOwner owner, ColdInput59 coldInput,
                          CapabilityAuthorizationState coldFloors,
                          HostAssignmentJournal59.RawRecord originalRaw, AuthTicket59 auth) {
            this.coldInput = coldInput;
            this.coldFloors = coldFloors;
            // Both raw fields start as the same record. Only originalColdRaw can be replaced
            // later, while originalLoginRaw59 keeps the record this bootstrap started from.
            this.originalColdRaw = originalRaw;
            this.originalLoginRaw59 = originalRaw;
            this.auth59 = auth;
            // Without a ticket, all mode flags are false and the bootstrap is an ordinary cold
            // start.
            fresh59 = auth != null && auth.newEnrollment59;
            sameCandidate63 = auth != null && auth.sameCandidateChoice63 != null;
            upgrade59 = auth != null && auth.explicitUpgrade59 != null;
            // The upgrade key is copied only in upgrade mode and stays null otherwise.
            upgradeKey59 = upgrade59 ? auth.upgradeKey59 : null;
            // A first-bind or move-bind continuation counts only when its queued flag and its
            // preview are both present.
            firstBind61 = auth != null && ((auth.firstBindContinuationQueued61
                    && auth.firstBindPreview61 != null)
                    || (auth.moveBindContinuationQueued61
                    && auth.moveBindPreview61 != null));
            // The worker is created here but not started. A stack size of 0 leaves the platform
            // default in place.
            worker = new Thread(null, () -> owner.runBootstrap(this),
                    "front-support-assignment-startup", 0L);
            // As a daemon thread, the worker does not keep the process alive at exit.
            worker.setDaemon(true);
        }

        /**
         * A cold bootstrap built from the process-wide original inputs, with no login record and
         * no ticket.
         */
        private Bootstrap(HostAssignmentProcessOwner owner) {
            this(owner, owner.originalColdInput, owner.originalColdFloors, null, null);
        }
    }

    /**
     * Admits one fresh cold re-attestation: a signed-in cold start of a record whose cold metadata
     * is retained. It is checked on the bootstrap's worker before every cold step.
     */
    static final class FreshColdAdmission59 {
        private final HostAssignmentProcessOwner owner;
        private final Bootstrap original;
        private final HostAssignmentJournal59.RawRecord raw;

        private FreshColdAdmission59(HostAssignmentProcessOwner owner, Bootstrap original,
                HostAssignmentJournal59.RawRecord raw) {
            this.owner = owner;
            this.original = original;
            this.raw = raw;
        }

        /**
         * Throws unless store and raw are this admission's very objects and the call runs on its
         * bootstrap's worker while that bootstrap is the owner's, entered, not returned or failed,
         * with nothing published or active.
         */
        void requireOriginalWorker59(HostAssignmentJournal59 store, HostAssignmentJournal59.RawRecord raw)
                throws IOException {
            owner.requireBootstrapAuth59(original);
            synchronized (owner.lock) {
                if (store != owner.store || raw != this.raw || owner.bootstrap != original
                        || original.originalFreshColdAdmission59 != this || original.auth59 == null
                        || Thread.currentThread() != original.worker || !original.entered
                        || original.normalReturn || original.failure != null || owner.processFailure != null
                        || owner.current != null || owner.active != null) {
                    throw new IOException("Original fresh cold admission withdrew");
                }
            }
        }

        @Override public String toString() { return "HostFreshColdAdmission59[redacted]"; }
    }

    static final class BackendPreparation {
        private final Mutation mutation;
        private final Object originalRequest;
        private final HostAssignmentOriginalHttp59.Request http;
        private final HostAssignmentOriginalHttp59.Preparation wire;
        private final String expectedRevision;
        private final String expectedSequence;
        private final String hostKeyHash;
        private final String companyIntentRevision;
        private final String actorId;
        private final String email;
        private final String alias;
        private final String appVersion;

        private BackendPreparation(Mutation original, HostAssignmentOriginalHttp59.Request http,
                                   HostAssignmentOriginalHttp59.Preparation wire) throws IOException {
            // Every expected value below is copied only after the preparation is confirmed to
            // belong to this request.
            if (http == null || wire == null || !wire.belongsTo(http)) {
                throw new IOException("Foreign actual preparation");
            }
            this.mutation = original;
            this.originalRequest = original.operation.originalRequest;
            this.http = http;
            this.wire = wire;
            this.expectedRevision = wire.expectedRevision();
            this.expectedSequence = wire.expectedSequence();
            this.hostKeyHash = wire.keyHash();
            this.companyIntentRevision = wire.companyIntent();
            this.actorId = wire.actor();
            this.email = wire.email();
            this.alias = wire.alias();
            this.appVersion = wire.appVersion();
        }

        /**
         * Actor, email and alias are kept out of logs by this fixed string.
         */
        @Override public String toString() {
            return "OriginalAuthenticatedHttpPreparation[redacted]";
        }
    }

    static final class AuthTicket59 {
        private PortalClient.AccountSession actualSession;
        private HostExternalCompanyMoveHttp62.AuthOwnerLocation62 authOwnerLocation62;
        private boolean awaitingFirstBind61;
        private boolean awaitingMoveBind61;
        private boolean awaitingOriginalLocation61;
        private boolean awaitingUpgrade60;
        private GuestHostCredentialStore.ClaimedGuestCustody61 claimedGuest61;
        private boolean coldRequested;
        private Throwable companyCleanupFailure63;
        private Throwable companyDiagnosticFailure63;
        private PortalClient.OriginalFreshLogoutReceipt63 companyLogout63;
        private PortalClient.OriginalFreshCompanyPreflight63 companyPreflight63;
        private CompanySetupRequired63 companyRetry63;
        private boolean companySetupRequired63;
        private boolean entered;
        private Throwable failure;
        private boolean failureNoticeQueued60;
        private HostSignInFailure60.Report failureReport60;
        private boolean firstBindContinuationQueued61;
        private HostFirstCompanyBindingHttp61.Preview firstBindPreview61;
        private PortalClient.OriginalFreshSession63 freshSessionCleanup63;
        private HeadlessAuthMainBody62 headlessMainBody62;
        private boolean joined;
        private volatile HostSignInFailure60.LocalSnapshot localSnapshot60;
        private boolean logoutAttempted;
        private boolean logoutEntered;
        private Throwable logoutFailure;
        private boolean logoutJoined;
        private boolean logoutNormalReturn;
        private Thread logoutWorker;
        private boolean mainEntered;
        private boolean mainReturned;
        private HostMigrationStatusHttp60.Result migrationStatus60;
        private boolean moveBindContinuationQueued61;
        private HostCompanyMoveApprovalHttp61.Preview moveBindPreview61;
        private boolean newEnrollment59;
        private boolean noFreshMutation63;
        private boolean normalReturn;
        private PortalClient.PortalException ordinaryDenial;
        private GuestHostCredentialStore.OriginalKeyObservation61 originalKeyObservation61;
        private OriginalRegistrationLocation61.Result originalLocation61;
        private PortalClient portal;
        private boolean postReturned;
        private boolean queued;
        private HostAssignmentJournal59.RawRecord raw;
        private AuthReceipt59 receipt;
        private GuestHostCredentialStore.OriginalSigningIdentity59 registeredKey61;
        private HostRegisteredAgentHttp61.Result registeredPreflight61;
        private HostRegisteredAgentHttp61.Request registeredPreflightRequest61;
        private boolean released;
        private ExplicitSameCandidateChoice63 sameCandidateChoice63;
        private HostAssignmentJournal59.SameCandidateObservation63 sameLoginObservation63;
        private String savedAlias60;
        private boolean startAttempted;
        private boolean startCallFailed61;
        private boolean upgradeContinuationQueued60;
        private GuestHostCredentialStore.OriginalSigningIdentity59 upgradeKey59;
        private boolean withdrawn;
        /**
         * Field initializers run before the constructor body, so this admission is reserved even
         * when a requireNonNull check below then throws.
         */
        private final PortalClient.OriginalFreshAdmission63 companyAdmission63 = PortalClient.reserveOriginalFreshAdmission63();
        /**
         * Every ticket starts at the reservation stage until a later stage is recorded.
         */
        private HostSignInFailure60.Stage failureStage60 = HostSignInFailure60.Stage.RESERVATION;
        private final HostLoginUiLifetime59 uiLifetime59 = new HostLoginUiLifetime59();
        private ExplicitUpgradeChoice59 explicitUpgrade59;
        private final HostAssignmentProcessOwner owner;
        private final Object ui;
        private final Object view;
        private final Object challenge;
        private final String device;
        private final String email;
        private final String alias;
        private String password;
        private String factor;
        private final FreshAuthUi59 uiBody;
        private final Thread worker;
        private final CompanySetupUi63 companyUi63;

        private AuthTicket59(HostAssignmentProcessOwner owner, Object ui, Object view, Object challenge, String device,
                String email, String alias, String password, String factor, FreshAuthUi59 body,
                ExplicitUpgradeChoice59 choice) {
            explicitUpgrade59 = choice;
            this.owner = owner;
            // ui, view, challenge, password, factor and body must be non-null; device, email and
            // alias are stored unchecked.
            this.ui = Objects.requireNonNull(ui);
            this.view = Objects.requireNonNull(view);
            this.challenge = Objects.requireNonNull(challenge);
            this.device = device;
            this.email = email;
            this.alias = alias;
            this.password = Objects.requireNonNull(password);
            this.factor = Objects.requireNonNull(factor);
            uiBody = Objects.requireNonNull(body);
            // The worker is created but not started here. As a daemon it does not keep the process
            // alive, and a stack size of 0 leaves the size to the platform default.
            worker = new Thread(null, () -> owner.runFreshAuth59(this), "front-support-original-host-login", 0L);
            worker.setDaemon(true);
            // Runs last, so every other final field is already assigned when this ticket is passed
            // to CompanySetupUi63.
            companyUi63 = new CompanySetupUi63(this);
        }

        boolean exactUi(Object ui, Object view, Object challenge, String device) {
            // ui, view and challenge must be the same objects, while device is compared by value.
            return this.ui == ui && this.view == view && this.challenge == challenge && this.device.equals(device);
        }

        @Override
        public String toString() {
            // Redacted so the email, password and factor held by the ticket never reach logs.
            return "OriginalFreshHostAuthTicket[redacted]";
        }
    }

    /**
     * A published host credential has exactly one source: a bootstrap with cold material, a
     * bootstrap with registered material, an external move, or a recovery. The constructor used
     * leaves the other sources null, and currentLocked59 picks its checks from which one is set.
     * Every accessor fails once that source is withdrawn.
     */
    static final class AssignedHostCredential59 {
        private final HostAssignmentProcessOwner owner;
        private final Epoch originalEpoch;
        private final Bootstrap originalBootstrap;
        private final ExternalMove62 originalExternalMove62;
        private final HostAssignedColdHttp59.CommittedCredential59 originalMaterial;
        private final HostRegisteredAgentHttp61.Material registeredMaterial61;
        private final RecoveryReservation62 originalRecovery62;
        private final String device;
        private final String bearer;
        private final PortalClient portal;
        private final long authorizationVersion;
        private final Context application;

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, Bootstrap original,
                HostAssignedColdHttp59.CommittedCredential59 material) {
            // The cold material must belong to this bootstrap's exact cold request, receipt,
            // portal and session, and to this epoch's raw record.
            if (original == null || material == null || original.auth59 == null || original.coldInput == null
                    || original.originalColdRequest == null || original.originalColdReceipt == null
                    || !material.belongsToOriginal59(original.originalColdRequest, epoch.raw,
                    original.originalColdReceipt, original.coldInput.portal, original.coldInput.session)) {
                throw new IllegalStateException("Exact original committed cold credential required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = original;
            originalExternalMove62 = null;
            originalMaterial = material;
            registeredMaterial61 = null;
            originalRecovery62 = null;
            device = originalMaterial.originalDevice59();
            bearer = originalMaterial.originalBearer59();
            portal = originalMaterial.originalPortal59();
            authorizationVersion = originalMaterial.originalAuthorizationVersion59();
            // Versions start at 1, so 0 or a negative value means no committed authorization and
            // is refused.
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual original committed cold version required");
            }
            application = owner.originalApplication;
        }

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, Bootstrap original,
                HostRegisteredAgentHttp61.Material material) {
            if (original == null || material == null || original.auth59 == null || original.coldInput == null
                    || original.registeredRequest61 == null || original.registeredResult61 == null
                    || !material.belongsTo(original.registeredRequest61, epoch.raw, original.registeredResult61,
                    original.coldInput.portal, original.coldInput.session)) {
                throw new IllegalStateException("Exact acknowledged registered scope required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = original;
            originalExternalMove62 = null;
            originalMaterial = null;
            registeredMaterial61 = material;
            originalRecovery62 = null;
            device = registeredMaterial61.device();
            bearer = registeredMaterial61.bearer();
            portal = registeredMaterial61.portal();
            authorizationVersion = registeredMaterial61.version();
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual registered scope version required");
            }
            application = owner.originalApplication;
        }

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, ExternalMove62 original,
                HostRegisteredAgentHttp61.Material material) {
            // The move must belong to this owner, carry this exact material and have committed
            // this epoch, so material from another move or epoch is rejected.
            if (original == null || material == null || original.owner != owner || original.cold == null
                    || original.proof == null || original.commit == null || original.material != material
                    || original.commit.fresh() != epoch.raw || !material.belongsTo(original.cold, epoch.raw,
                    original.proof, original.portal, original.hostSession)) {
                throw new IllegalStateException("Exact genuine external move destination cold/ACK required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = null;
            originalExternalMove62 = original;
            originalRecovery62 = null;
            originalMaterial = null;
            registeredMaterial61 = material;
            device = registeredMaterial61.device();
            bearer = registeredMaterial61.bearer();
            portal = registeredMaterial61.portal();
            authorizationVersion = registeredMaterial61.version();
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual destination version required");
            }
            application = owner.originalApplication;
        }

        /**
         * Caller must hold owner.lock. Returns false rather than throwing, and is re-evaluated on
         * every access, so withdrawal takes effect without touching this object.
         */
        private boolean currentLocked59() {
            ExternalMove62 externalMove62 = owner.externalMove62;
            // A reserved external move withdraws every credential except the one it has published for its epoch.
            if (externalMove62 != null && owner.externalMove62.reserved
                    && (!owner.externalMove62.published || owner.externalMove62.epoch != originalEpoch)) {
                return false;
            }
            // A recovery credential is current only while the owner's reservation and account both
            // refer to this recovery, no auth, bootstrap or active mutation is in progress, and
            // the recovery's normal publication is still current. Unlike the branches below, it
            // does not re-check for a reserved external move beyond the check above.
            if (originalRecovery62 != null) {
                RecoveryAccount62 account = owner.recoveryAccount62;
                return HostAssignmentProcessOwner.process == owner && owner.recoveryReservation62 == originalRecovery62
                        && account != null && account.original == originalRecovery62
                        && account.producer == originalRecovery62.original && owner.processFailure == null
                        && owner.active == null && owner.auth59 == null && owner.bootstrap == null
                        && owner.current == originalEpoch && !originalEpoch.withdrawn
                        && originalEpoch.assignedHostCredential59 == this && registeredMaterial61 != null
                        && account.portal == portal
                        && account.session == originalRecovery62.original.actualSessionIdentity62()
                        && originalRecovery62.original.normalPublicationCurrent62();
            }
            // The move must still be held by the owner, or be listed in the history after a
            // transfer. Any reserved move withdraws this credential, even one that passed the
            // check above. The move must also have run every stage through postReturned.
            if (originalExternalMove62 != null) {
                ExternalMove62 original = originalExternalMove62;
                return HostAssignmentProcessOwner.process == owner && (owner.externalMove62 == original
                        || original.historyTransferred62 && owner.externalMoveHistory62.contains(original))
                        && (owner.externalMove62 == null || !owner.externalMove62.reserved)
                        && owner.processFailure == null && owner.active == null && owner.current == originalEpoch
                        && !originalEpoch.withdrawn && originalEpoch.assignedHostCredential59 == this
                        && original.epoch == originalEpoch && original.published && !original.withdrawn
                        && original.first == null && original.material == registeredMaterial61 && original.entered
                        && original.normalReturn && original.joined && original.queued && original.mainEntered
                        && original.mainReturned && original.postReturned && original.account.identityLocked62();
            }
            // Only the two bootstrap constructors reach here, and both leave originalBootstrap
            // non-null. Currency requires the same bootstrap, fully completed with no failure, and
            // an auth ticket whose committed account is still current.
            AuthTicket59 auth = originalBootstrap.auth59;
            return HostAssignmentProcessOwner.process == owner && owner.processFailure == null && owner.active == null
                    && (owner.externalMove62 == null || !owner.externalMove62.reserved)
                    && owner.current == originalEpoch && !originalEpoch.withdrawn
                    && originalEpoch.assignedHostCredential59 == this && owner.bootstrap == originalBootstrap
                    && (registeredMaterial61 != null ? originalBootstrap.registeredCredential61 == registeredMaterial61
                    : originalMaterial != null && originalBootstrap.originalCredential59 == originalMaterial)
                    && originalBootstrap.epoch == originalEpoch && originalBootstrap.failure == null
                    && originalBootstrap.normalReturn && originalBootstrap.joined && originalBootstrap.queued
                    && originalBootstrap.mainEntered && originalBootstrap.mainReturned && originalBootstrap.postReturned
                    && auth != null && owner.currentCommittedAccountLocked59(auth) && auth.normalReturn && auth.joined
                    && auth.mainReturned && auth.postReturned && auth.coldRequested;
        }

        /**
         * Takes the lock, so this can be called from any thread.
         */
        boolean originalCurrent59() {
            synchronized (owner.lock) {
                return currentLocked59();
            }
        }

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, RecoveryReservation62 original,
                HostExternalMoveRecovery62 producer, HostRegisteredAgentHttp61.Material material) {
            // The recovery reservation must belong to this owner and to this producer, and the
            // producer must own the material for this epoch.
            if (original == null || producer == null || material == null || original.owner != owner
                    || original.original != producer || !producer.belongsToActualMaterial62(material, epoch.raw)) {
                throw new IllegalStateException("Actual recovery cold/ACK/normal publication required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = null;
            originalExternalMove62 = null;
            originalRecovery62 = original;
            originalMaterial = null;
            registeredMaterial61 = material;
            device = material.device();
            bearer = material.bearer();
            portal = material.portal();
            authorizationVersion = material.version();
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual recovered version required");
            }
            application = owner.originalApplication;
        }

        private void requireCurrent59() {
            // Throws IllegalStateException rather than IOException, so callers that only catch
            // IOException see a withdrawal as unchecked.
            if (!originalCurrent59()) {
                throw new IllegalStateException("Original Host credential publication withdrew");
            }
        }

        String originalDevice59() {
            requireCurrent59();
            return device;
        }

        String originalBearer59() {
            requireCurrent59();
            return bearer;
        }

        long originalAuthorizationVersion59() {
            requireCurrent59();
            return authorizationVersion;
        }

        PortalClient originalPortal59() {
            requireCurrent59();
            return portal;
        }

        Context originalApplication59() {
            requireCurrent59();
            return application;
        }

        String originalIdentityKeyHash59() {
            requireCurrent59();
            String value;
            if (registeredMaterial61 == null) {
                value = originalMaterial.originalIdentityKeyHash59();
            } else {
                value = registeredMaterial61.keyHash();
            }
            // The hash is read outside the lock, so currency is checked again. A value read while
            // the credential was being withdrawn is then never returned.
            requireCurrent59();
            return value;
        }

        boolean matchesOriginalMaterial59(HostAssignedColdHttp59.CommittedCredential59 material) {
            // Reference comparison, and false rather than an exception when withdrawn or when this
            // is a registered credential.
            return originalCurrent59() && originalMaterial != null && originalMaterial == material;
        }

        boolean matchesOriginalSigner59(GuestHostCredentialStore.OriginalSigningIdentity59 identity) {
            // Matches against whichever material this credential holds.
            return originalCurrent59() && (registeredMaterial61 == null
                    ? originalMaterial.matchesOriginalSigner59(identity) : registeredMaterial61.matchesSigner(identity));
        }

        boolean registeredScope61() {
            requireCurrent59();
            return registeredMaterial61 != null;
        }

        boolean matchesRegisteredMaterial61(HostRegisteredAgentHttp61.Material material) {
            return originalCurrent59() && registeredMaterial61 != null && registeredMaterial61 == material;
        }

        /**
         * Registered credentials only; a cold credential gets an IOException here.
         */
        Map<String, Object> manualRegisteredScope63() throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null) {
                throw new IOException("Actual registered Host material required");
            }
            Map<String, Object> result = registeredMaterial61.manualRegisteredScope63();
            // Re-checked after the call, so a result produced during withdrawal is discarded by
            // throwing.
            requireCurrent59();
            return result;
        }

        String signOriginalManualPreauth63(AndroidManualPreauth63.SignatureInput original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Actual registered Host preauthorization required");
            }
            // The signature is produced outside the lock. The following check discards it if the
            // credential withdrew meanwhile, and the other signing methods follow the same
            // pattern.
            String result = registeredMaterial61.signManualPreauth63(original);
            requireCurrent59();
            return result;
        }

        String signOriginalManualNotification63(AndroidManualNotifications63.SignatureInput original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Actual registered manual notification required");
            }
            String proof = registeredMaterial61.signManualNotification63(original);
            requireCurrent59();
            return proof;
        }

        String signOriginalManualApproval63(AndroidManualApproval63.SignatureInput original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Original registered manual approval required");
            }
            String result = registeredMaterial61.signManualApproval63(original);
            requireCurrent59();
            return result;
        }

        String signOriginalManualActiveGuard63(AndroidManualApproval63.GuardSignatureInput63 original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Original registered manual guard required");
            }
            String proof = registeredMaterial61.signManualActiveGuard63(original);
            requireCurrent59();
            return proof;
        }

        HostRegisteredAgentHttp61.ListenerCold61 registeredListenerCold61(HostBrowserListener59.Exchange exchange)
                throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null) {
                throw new IOException("Actual registered material required");
            }
            HostRegisteredAgentHttp61.ListenerCold61 result = registeredMaterial61.listenerCold(exchange);
            requireCurrent59();
            return result;
        }

        /**
         * Works for both kinds; registered material takes precedence when present.
         */
        String signOriginalBrowserActivation59(HostBrowserActivation59.Challenge original) throws Exception {
            requireCurrent59();
            if (original == null) {
                throw new IOException("Exact original typed browser activation required");
            }
            String result;
            if (registeredMaterial61 != null) {
                result = registeredMaterial61.signActivation(original);
            } else {
                result = originalMaterial.signOriginalBrowserActivation59(original);
            }
            requireCurrent59();
            return result;
        }

        HostAssignedColdHttp59.ListenerCold59 originalListenerCold59(HostBrowserListener59.Exchange original)
                throws IOException {
            requireCurrent59();
            // Cold credentials only, and the exchange must belong to this exact cold material.
            if (originalMaterial == null || original == null || !original.matchesOriginalMaterial59(originalMaterial)) {
                throw new IOException("Exact original protocol1 listener material required");
            }
            HostAssignedColdHttp59.ListenerCold59 result = originalMaterial.originalListenerCold59(original);
            requireCurrent59();
            return result;
        }

        String signOriginalListenerChallenge59(HostBrowserListener59.Challenge original) throws Exception {
            requireCurrent59();
            if (original == null) {
                throw new IOException("Exact typed original listener challenge required");
            }
            String result;
            if (registeredMaterial61 != null) {
                result = registeredMaterial61.signListener(original);
            } else {
                result = originalMaterial.signOriginalListener59(original);
            }
            requireCurrent59();
            return result;
        }

        String signOriginalListenerEnd59(HostBrowserListenerEnd59.SignatureInput original) throws Exception {
            requireCurrent59();
            if (original == null) {
                throw new IOException("Exact typed original Host End required");
            }
            String result;
            if (registeredMaterial61 != null) {
                result = registeredMaterial61.signEnd(original);
            } else {
                result = originalMaterial.signOriginalListenerEnd59(original);
            }
            requireCurrent59();
            return result;
        }

        @Override
        public String toString() {
            return "OriginalAssignedHostCredentialPublication[redacted]";
        }
    }
}
