package com.dratara.app;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Objects;

final class HostAssignmentProcessOwner {
    /**
     * The single current owner instance. State checks compare against it with process == owner, so
     * an owner that has been replaced fails every check.
     */
    private static HostAssignmentProcessOwner process;

    private final Object lock = new Object();
    /**
     * All UI stages are posted through this main-looper handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ColdInput59 originalColdInput;
    private final CapabilityAuthorizationState originalColdFloors;
    private Mutation active;
    private Epoch current;
    private Bootstrap bootstrap;
    private RecoveryReservation62 recoveryReservation62;
    private AuthTicket59 auth59;
    private CommittedAccount59 committedAccount59;
    private Throwable processFailure;

    /**
     * Ties one ticket to the exact portal, session and raw record it was issued with.
     */
    private static final class AuthReceipt59 {
        private final AuthTicket59 original;
        private final PortalClient portal;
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
     * Only the outer class can create this type, because its constructor is private. Its toString
     * always returns a fixed label, so logging it reveals no ticket data.
     */
    static final class CompanySetupRequired63 {
        private final AuthTicket59 original;
        private CompanySetupRequired63(AuthTicket59 exact) { original = exact; }
        @Override public String toString() {
            return "OriginalFreshCompanySetupRequired[NEGATIVE_NOT_AUTHORITY]";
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

    private interface Command { void onOriginalSupervisor() throws Exception; }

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

    static final class BackendReceipt {
        private final Mutation mutation;
        private final Object originalRequest;
        private final PreparedRequest request;
        private final HostAssignmentOriginalHttp59.OperationReceipt wire;
        private final String revision;
        private final boolean assigned;
        private final String credentialHash;

        private BackendReceipt(Mutation original, PreparedRequest request,
                               HostAssignmentOriginalHttp59.OperationReceipt wire) throws IOException {
            // A result is accepted only if it belongs to this exact prepared request and carries
            // the current revision. Because of that, assigned is always true on any instance that
            // was built.
            if (request == null || wire == null
                    || !wire.belongsTo(request.preparation.wire)
                    || !wire.currentRevisionMatches()) {
                throw new IOException("Original operation result is not current metadata");
            }
            this.mutation = original;
            // original must be non-null, since its operation is dereferenced after the checks.
            this.originalRequest = original.operation.originalRequest;
            this.request = request;
            this.wire = wire;
            this.revision = wire.revision();
            this.assigned = true;
            this.credentialHash = wire.credentialHash();
        }

        /**
         * Revision and credential hash are kept out of logs by this fixed string.
         */
        @Override public String toString() {
            return "OriginalCommittedHttpMetadata[redacted]";
        }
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

    static final class BackendBinding59 {
        private final OriginalHttpBackend59 adapter;

        /**
         * A thin wrapper. All calls go straight through to the wrapped adapter.
         */
        private BackendBinding59(OriginalHttpBackend59 original) { adapter = original; }

        Object originalRequestIdentity() { return adapter.requestIdentity; }

        BackendAdapter originalBackend() { return adapter; }

        HostAssignmentOriginalHttp59.RetainedRequest retainedMetadataOnOwnedWorker(
                Mutation original, PortalClient.AccountSession exactCurrentSession) throws Exception {
            return adapter.retainedMetadata(original, exactCurrentSession);
        }

        @Override public String toString() {
            return "OriginalBackendRequestBinding[redacted]";
        }
    }

    /**
     * prepareOriginal runs first, and its PreparedRequest is what executeOriginal checks the
     * result against.
     */
    interface BackendAdapter {
        BackendPreparation prepareOriginal(Mutation o) throws Exception;
        BackendReceipt executeOriginal(Mutation o, PreparedRequest r) throws Exception;
    }
}
