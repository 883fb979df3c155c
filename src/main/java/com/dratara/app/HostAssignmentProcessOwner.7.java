package com.dratara.app;
import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.UUID;

final class HostAssignmentProcessOwner {
    private Mutation active;
    private Bootstrap bootstrap;
    private Epoch current;
    private Throwable processFailure;
    private ServiceRegistration service;
    private final Object lock = new Object();
    private final IdentityHashMap<Effect, Boolean> effects = new IdentityHashMap<>();
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;

    /**
     * Holds one service start and what it captured. The state is NOT_CAPTURING only when all three
     * captured values are null.
     */
    static final class ServiceStart {
        private final ServiceRegistration registration;
        private final int startId;
        private final Object originalSource;
        private final Object originalHost;
        private final Object originalSourceAdmission;
        private final SourceState sourceState;
        private boolean withdrawn;

        private ServiceStart(ServiceRegistration registration, int startId,
                Object originalSource, Object originalHost, Object originalSourceAdmission) {
            this.registration = registration;
            this.startId = startId;
            this.originalSource = originalSource;
            this.originalHost = originalHost;
            this.originalSourceAdmission = originalSourceAdmission;
            sourceState = originalSource == null && originalHost == null && originalSourceAdmission == null
                ? SourceState.NOT_CAPTURING : SourceState.CAPTURED_ORIGINAL;
        }

        @Override
        public String toString() {
            // Redacted so the captured objects never show up in log or string output.
            return "HostOriginalServiceStart[redacted]";
        }
    }

    static final class ServiceRegistration {
        private final HostAssignmentProcessOwner owner;
        private final Object service;
        /**
         * Each registration gets its own random incarnation, so two registrations for the same
         * service differ.
         */
        private final String incarnation = UUID.randomUUID().toString();
        private ServiceStart start;
        private boolean consumedReservation;
        private boolean unrelatedStart;

        private ServiceRegistration(HostAssignmentProcessOwner owner, Object service) {
            this.owner = owner;
            this.service = service;
        }
        @Override
        public String toString() {
            return "HostServiceIncarnation[redacted]";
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
}
