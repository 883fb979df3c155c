package com.dratara.app;

import android.content.Context;
import android.util.Log;

import java.io.IOException;

/**
 * Owns the host sign-in state of this process. The mutable fields are read and written under lock,
 * and a recorded processFailure blocks later sign-in work.
 */
final class HostAssignmentProcessOwner {
    private Mutation active;
    private AuthTicket59 auth59;
    private Bootstrap bootstrap;
    private Epoch current;
    private Throwable processFailure;
    private RecoveryReservation62 recoveryReservation62;
    private final Object lock = new Object();
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;

    /**
     * Result of a successful sign-in. It ties the ticket to the portal, session and journal record
     * that were checked together.
     */
    private static final class AuthReceipt59 {
        private final AuthTicket59 original;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59.RawRecord raw;

        private AuthReceipt59(
                AuthTicket59 original,
                PortalClient portal,
                PortalClient.AccountSession session,
                HostAssignmentJournal59.RawRecord raw) {
            this.original = original;
            this.portal = portal;
            this.session = session;
            this.raw = raw;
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
}
