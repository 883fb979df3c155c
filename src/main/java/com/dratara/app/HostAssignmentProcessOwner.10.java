package com.dratara.app;
import android.content.Context;
import android.view.View;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.function.BooleanSupplier;

final class HostAssignmentProcessOwner {
    /**
     * The reservation and account checks compare their owner with this field, so an owner stops
     * being valid once it is no longer the process instance.
     */
    private static HostAssignmentProcessOwner process;
    private Mutation active;
    private AuthTicket59 auth59;
    private Bootstrap bootstrap;
    private Epoch current;
    private ExternalMove62 externalMove62;
    private Throwable processFailure;
    private RecoveryAccount62 recoveryAccount62;
    private RecoveryReservation62 recoveryReservation62;
    private ServiceRegistration service;
    /**
     * Guards the mutable owner fields, which the shown code reads and writes only inside
     * synchronized blocks on this object.
     */
    private final Object lock = new Object();
    /**
     * Keys compare by reference, so two custody objects that are equals() still occupy separate
     * entries, and any entry blocks a recovery reservation.
     */
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59, ServiceRegistration> originalSourceCustody59 = new IdentityHashMap<>();
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;

    interface PolicyAdapter {
        PolicyReceipt applyOriginal(Mutation original, BackendReceipt wire) throws Exception;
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
            // A wire result that belongs to another preparation, or whose revision is no longer
            // current, never becomes a receipt. Every receipt that is built has assigned set to
            // true.
            if (request == null || wire == null
                    || !wire.belongsTo(request.preparation.wire)
                    || !wire.currentRevisionMatches()) {
                throw new IOException("Original operation result is not current metadata");
            }
            this.mutation = original;
            this.originalRequest = original.operation.originalRequest;
            this.request = request;
            this.wire = wire;
            this.revision = wire.revision();
            this.assigned = true;
            this.credentialHash = wire.credentialHash();
        }

        @Override public String toString() {
            return "OriginalCommittedHttpMetadata[redacted]";
        }
    }

    static final class PolicyReceipt {
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final OriginalLocalEffect59 effect;
        private final AndroidHostLicensePolicy.OriginalRequired59 originalRequired;

        private PolicyReceipt(Mutation mutation, BackendReceipt backend,
                OriginalLocalEffect59 effect,
                AndroidHostLicensePolicy.OriginalRequired59 originalRequired)
                throws IOException {
            // The effect must have been produced for exactly this mutation and backend receipt,
            // and the policy must have acknowledged originalRequired.
            if (effect.mutation != mutation || effect.backend != backend
                    || !effect.policyAcknowledged59(originalRequired)) {
                throw new IOException("Original checked paid-denial storage receipt required");
            }
            this.mutation = mutation;
            this.backend = backend;
            this.effect = effect;
            this.originalRequired = originalRequired;
        }

        @Override public String toString() {
            return "OriginalPaidDenialCommitReceipt[redacted]";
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

    interface PersonalGuestUi63 {
        boolean originalCurrent63();
        void originalResultOnMain63(String outcome);
    }

}
