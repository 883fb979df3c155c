package com.dratara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.UUID;

final class HostAssignmentProcessOwner {
    private static HostAssignmentProcessOwner process;
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;
    /**
     * Keys are compared by reference, not equals. currentLocked62 requires this map to be empty
     * before an external move counts as current.
     */
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59, ServiceRegistration> originalSourceCustody59 = new IdentityHashMap<>();
    private final Object lock = new Object();
    private ServiceRegistration service;
    private Mutation active;
    private AuthTicket59 auth59;
    private Bootstrap bootstrap;
    private Epoch current;
    private Throwable processFailure;
    private ExternalMove62 externalMove62;
        /**
         * The kind selects the callback. 0 is pending, 1 is publication, 2 is publication on the
         * next loop, 3 is notice, 4 is notice on the next loop. Every other value falls through to
         * pending on the next loop. Kinds 0 and 1 pass the move, and the others pass this body
         * instance itself.
         */
        private static final class ExternalMainBody62 implements Runnable {
            private final ExternalMove62 original;
            private final int kind;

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

    interface SynchronousEffect {
        void performOriginal(Effect original) throws Exception;
    }

    enum Kind {
        INITIALIZE,
        ASSIGN,
        REUSE,
        BIND,
        UNASSIGN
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

    enum EffectKind { ACCEPTED_POLICY, SIGNED_VERSION, ASSET }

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

    static final class BackendReceipt {
        private final Mutation mutation;
        private final Object originalRequest;
        private final PreparedRequest request;
        private final HostAssignmentOriginalHttp59.OperationReceipt wire;
        private final String revision;
        private final boolean assigned;
        private final String credentialHash;

        /**
         * A wire result that belongs to another preparation, or whose revision is no longer
         * current, is rejected before any field is set. original is dereferenced after these
         * checks, so it must be non-null.
         */
        private BackendReceipt(Mutation original, PreparedRequest request,
                HostAssignmentOriginalHttp59.OperationReceipt wire) throws IOException {
            if (request == null || wire == null || !wire.belongsTo(request.preparation.wire)
                    || !wire.currentRevisionMatches()) {
                throw new IOException("Original operation result is not current metadata");
            }
            mutation = original;
            originalRequest = original.operation.originalRequest;
            this.request = request;
            this.wire = wire;
            revision = wire.revision();
            // Every BackendReceipt built here is marked assigned.
            assigned = true;
            credentialHash = wire.credentialHash();
        }

        @Override public String toString() { return "OriginalCommittedHttpMetadata[redacted]"; }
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

    static final class GuestReceipt {
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final OriginalLocalEffect59 effect;
        private final GuestHostCredentialStore.OriginalClear59 originalClear;

        private GuestReceipt(Mutation mutation, BackendReceipt backend, OriginalLocalEffect59 effect,
                GuestHostCredentialStore.OriginalClear59 originalClear) throws IOException {
            // The same identity rule applies to the guest clear acknowledgement.
            if (effect.mutation != mutation || effect.backend != backend
                    || !effect.guestAcknowledged59(originalClear)) {
                throw new IOException("Original checked guest storage receipt required");
            }
            this.mutation = mutation;
            this.backend = backend;
            this.effect = effect;
            this.originalClear = originalClear;
        }

        @Override public String toString() { return "OriginalGuestCommitReceipt[redacted]"; }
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

    private static final class ExplicitUpgradeChoice59 {
        private final Object ui, view, challenge;
        private final AlertDialog dialog;
        private final Button button;

        private ExplicitUpgradeChoice59(Object ui, Object view, Object challenge, AlertDialog dialog, Button button) {
            this.ui = ui;
            this.view = view;
            this.challenge = challenge;
            this.dialog = dialog;
            this.button = button;
        }

        /**
         * This matches only the same instances, compared by reference, not by equals.
         */
        private boolean exact59(Object ui, Object view, Object challenge) {
            return this.ui == ui && this.view == view && this.challenge == challenge;
        }
    }

}
