package com.dratara.app;
import android.content.Context;

import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * Process-wide custody for host assignment. At most one mutation is active at a time, tied to the
 * epoch it started from, and every adapter step checks again that it still holds that custody.
 */
final class HostAssignmentProcessOwner {
    private Mutation active;
    private Epoch current;
    private Throwable processFailure;
    /**
     * Guards active, current and processFailure, and also each adapter's one-shot state. All
     * custody checks take this one lock.
     */
    private final Object lock = new Object();
    /**
     * The thread that constructs the owner counts as the main thread. Later calls compare against
     * it to forbid blocking work there.
     */
    private final Thread mainThread = Thread.currentThread();
    private final HostAssignmentJournal59 store;

    enum Kind { INITIALIZE, ASSIGN, REUSE, BIND, UNASSIGN }

    /**
     * What a service start captured: the source, host and admission seen at start, plus the start
     * id. The capture state is fixed at construction.
     */
    static final class ServiceStart {
        private boolean withdrawn;
        private final ServiceRegistration registration;
        private final int startId;
        private final Object originalSource;
        private final Object originalHost;
        private final Object originalSourceAdmission;
        private final SourceState sourceState;

        private ServiceStart(ServiceRegistration registration, int startId, Object source, Object host,
                Object admission) {
            this.registration = registration;
            this.startId = startId;
            originalSource = source;
            originalHost = host;
            originalSourceAdmission = admission;
            // A start without any source, host or admission is not capturing anything.
            sourceState = source == null && host == null && admission == null ? SourceState.NOT_CAPTURING
                    : SourceState.CAPTURED_ORIGINAL;
        }

        @Override
        public String toString() {
            // Fixed text, so captured sources and hosts never appear in logs or exception
            // messages. The other toString methods here follow the same rule.
            return "HostOriginalServiceStart[redacted]";
        }
    }

    static final class ServiceRegistration {
        private boolean consumedReservation;
        private ServiceStart start;
        private boolean unrelatedStart;
        /**
         * A random value per registration, so two registrations of the same service object stay
         * distinct.
         */
        private final String incarnation = UUID.randomUUID().toString();
        private final HostAssignmentProcessOwner owner;
        private final Object service;

        private ServiceRegistration(HostAssignmentProcessOwner owner, Object service) {
            this.owner = owner;
            this.service = service;
        }

        @Override
        public String toString() {
            return "HostServiceIncarnation[redacted]";
        }
    }

    interface BackendAdapter {
        BackendPreparation prepareOriginal(Mutation mutation) throws Exception;
        BackendReceipt executeOriginal(Mutation mutation, PreparedRequest request) throws Exception;
    }

    interface GuestAdapter { GuestReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception; }
    interface PolicyAdapter { PolicyReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception; }
    interface MainServiceAdapter { void deliverOriginal(Transition transition) throws Exception; }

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

        @Override
        public String toString() {
            return "OriginalCommittedHttpMetadata[redacted]";
        }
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

        @Override
        public String toString() {
            return "OriginalGuestCommitReceipt[redacted]";
        }
    }

    static final class PolicyReceipt {
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final OriginalLocalEffect59 effect;
        private final AndroidHostLicensePolicy.OriginalRequired59 originalRequired;

        private PolicyReceipt(Mutation original, BackendReceipt acknowledgedBackend,
                OriginalLocalEffect59 originalEffect,
                AndroidHostLicensePolicy.OriginalRequired59 required) throws IOException {
            if (originalEffect.mutation != original || originalEffect.backend != acknowledgedBackend
                    || !originalEffect.policyAcknowledged59(required)) {
                throw new IOException("Original checked paid-denial storage receipt required");
            }
            mutation = original;
            backend = acknowledgedBackend;
            effect = originalEffect;
            originalRequired = required;
        }

        @Override
        public String toString() {
            return "OriginalPaidDenialCommitReceipt[redacted]";
        }
    }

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
}
