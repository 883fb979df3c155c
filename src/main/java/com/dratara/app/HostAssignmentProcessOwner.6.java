package com.dratara.app;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;

/** Process-scoped serial owner for the original service. */
final class HostAssignmentProcessOwner {
    interface ServiceBody { void performOriginal(Transition transition) throws Exception; }
    interface MainServiceAdapter { void deliverOriginal(Transition transition) throws Exception; }

    enum SourceState { NOT_CAPTURING, CAPTURED_ORIGINAL }

    private final Object lock = new Object();
    private final ArrayBlockingQueue<Command> queue = new ArrayBlockingQueue<>(64);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HostAssignmentJournal59 store;
    private final Thread originalSupervisor;
    private ServiceRegistration service;
    private Mutation active;
    private boolean supervisorStartAttempted;
    private boolean supervisorEntered;
    private Throwable processFailure;

    /** Opaque capture of one Service start. */
    static final class ServiceStart {
        private final ServiceRegistration registration;
        private final int startId;
        private final Object originalSource;
        private final Object originalHost;
        private final Object originalSourceAdmission;
        private final SourceState sourceState;
        private boolean withdrawn;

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
        /**
         * A fixed string keeps the start id and source objects out of string output.
         */
        @Override public String toString() { return "HostOriginalServiceStart[redacted]"; }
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
        @Override public String toString() { return "HostServiceIncarnation[redacted]"; }
    }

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

        private BackendReceipt(Mutation mutation, PreparedRequest request,
                               HostAssignmentOriginalHttp59.OperationReceipt wire) throws IOException {
            // The wire result must belong to the wire of this request's preparation and report the
            // current revision. Otherwise no receipt is created.
            if (request == null || wire == null
                    || !wire.belongsTo(request.preparation.wire)
                    || !wire.currentRevisionMatches()) {
                throw new IOException("Original operation result is not current metadata");
            }
            this.mutation = mutation;
            originalRequest = mutation.operation.originalRequest;
            this.request = request;
            this.wire = wire;
            revision = wire.revision();
            assigned = true;
            credentialHash = wire.credentialHash();
        }
        @Override public String toString() { return "OriginalCommittedHttpMetadata[redacted]"; }
    }

    static final class GuestReceipt {
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final OriginalLocalEffect59 effect;
        private final GuestHostCredentialStore.OriginalClear59 originalClear;
        private GuestReceipt(Mutation mutation, BackendReceipt backend,
                OriginalLocalEffect59 effect, GuestHostCredentialStore.OriginalClear59 originalClear)
                throws IOException {
            // A guest receipt is built only from an effect tied to the same mutation and backend
            // receipt that still acknowledges this clear object.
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

    static final class PolicyReceipt {
        private final Mutation mutation;
        private final BackendReceipt backend;
        private final OriginalLocalEffect59 effect;
        private final AndroidHostLicensePolicy.OriginalRequired59 originalRequired;
        private PolicyReceipt(Mutation mutation, BackendReceipt backend,
                OriginalLocalEffect59 effect,
                AndroidHostLicensePolicy.OriginalRequired59 originalRequired) throws IOException {
            // A policy receipt is built only from an effect tied to the same mutation and backend
            // receipt that still acknowledges this requirement object.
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
}
