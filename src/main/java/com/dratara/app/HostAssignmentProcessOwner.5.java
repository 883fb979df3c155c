package com.dratara.app;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

final class HostAssignmentProcessOwner {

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

    private static HostAssignmentProcessOwner process;

    private final Object lock = new Object();
    private final HostAssignmentJournal59 store;
    private final Thread originalSupervisor;
    /**
     * Used as an identity set: effects are told apart by reference, never by equals.
     */
    private final IdentityHashMap<Effect, Boolean> effects = new IdentityHashMap<>();
    /**
     * Holds at most one entry, since holdOriginalSourceOnMain59 refuses while it is non-empty.
     */
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59, ServiceRegistration> originalSourceCustody59 = new IdentityHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private Epoch current;
    private Mutation active;
    private ServiceRegistration service;
    private Bootstrap bootstrap;
    private AuthTicket59 auth59;
    private HeadlessTransferAccount62 headlessTransferAccount62;
    private Throwable processFailure;
    private boolean supervisorStartAttempted;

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
         * This is a fresh random value for each registration.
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

    static final class ServiceStart {
        private final ServiceRegistration registration;
        private final int startId;
        private final Object originalSource;
        private final Object originalHost;
        private final Object originalSourceAdmission;
        private boolean withdrawn;
        private final SourceState sourceState;

        private ServiceStart(ServiceRegistration registration, int startId, Object source, Object host, Object admission) {
            this.registration = registration;
            this.startId = startId;
            this.originalSource = source;
            this.originalHost = host;
            this.originalSourceAdmission = admission;
            // NOT_CAPTURING only when source, host and admission are all null. Any non-null one
            // means CAPTURED_ORIGINAL.
            this.sourceState = source == null && host == null && admission == null
                    ? SourceState.NOT_CAPTURING
                    : SourceState.CAPTURED_ORIGINAL;
        }

        @Override
        public String toString() {
            return "HostOriginalServiceStart[redacted]";
        }
    }
}
