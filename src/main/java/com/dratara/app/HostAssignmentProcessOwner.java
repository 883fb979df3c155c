package com.dratara.app;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;

final class HostAssignmentProcessOwner {
    private static HostAssignmentProcessOwner process;

    private final Object lock = new Object();
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;
    private final List<ExternalMove62> externalMoveHistory62 = new ArrayList<>();
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59, ServiceRegistration>
            originalSourceCustody59 = new IdentityHashMap<>();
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

    // Main-thread step of an external move: 0 pending rows, 5 pending barrier, 1 publication,
    // 2 publication barrier, 3 outcome notice, 4 notice barrier.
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
}
