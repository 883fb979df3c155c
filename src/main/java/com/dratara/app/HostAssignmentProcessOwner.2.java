package com.dratara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * This is the process-wide owner held in the static field process. Its mutable fields are read and
 * written under lock. Methods named OnMain require the Android main looper.
 */
final class HostAssignmentProcessOwner {
    private static HostAssignmentProcessOwner process;
    private Mutation active;
    private AuthTicket59 auth59;
    private Bootstrap bootstrap;
    private CommittedAccount59 committedAccount59;
    private Epoch current;
    private PersonalGuestSetup63 personalGuest63;
    private PersonalGuestIntent63 personalGuestIntent63;
    private Throwable processFailure;
    private ServiceRegistration service;
    private final Object lock = new Object();
    /**
     * IdentityHashMap keys custody objects by reference. Two equal custody objects stay separate
     * entries.
     */
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59, ServiceRegistration> originalSourceCustody59 = new IdentityHashMap<>();
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;

    static final class GuestUiIdentity63 {
        private final GuestHostCredential63 original;
        private GuestUiIdentity63(GuestHostCredential63 credential) { original = credential; }
        boolean originalCurrent63() { return original.originalCurrent59(); }
    }

    interface FreshAuthUi59 {
        default void originalColdMetadataOnMain(AuthTicket59 original) throws Exception {}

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

        boolean originalCurrentOnMain(AuthTicket59 original);

        void originalOutcomeOnMain(AuthTicket59 original, PortalClient.PortalException failure) throws Exception;
    }

    private static final class ExplicitUpgradeChoice59 {
        private final Object ui;
        private final Object view;
        private final Object challenge;
        private final AlertDialog dialog;
        private final Button button;
        private ExplicitUpgradeChoice59(Object expectedUi, Object expectedView, Object expectedChallenge,
                AlertDialog currentDialog, Button currentButton) {
            ui = expectedUi; view = expectedView; challenge = expectedChallenge;
            dialog = currentDialog; button = currentButton;
        }
        /**
         * Matching is by reference, not equals, for all three objects.
         */
        private boolean exact59(Object expectedUi, Object expectedView, Object expectedChallenge) {
            return ui == expectedUi && view == expectedView && challenge == expectedChallenge;
        }
    }

    static final class BackendBinding59 {
        private final OriginalHttpBackend59 adapter;
        private BackendBinding59(OriginalHttpBackend59 created) { adapter = created; }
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
    private static final class AuthReceipt59 {
        private final AuthTicket59 original; private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59.RawRecord raw;
        private AuthReceipt59(AuthTicket59 current, PortalClient client,
                PortalClient.AccountSession activeSession, HostAssignmentJournal59.RawRecord record) {
            original = current; portal = client; session = activeSession; raw = record;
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
        boolean originalCurrent59() { return credential.originalCurrent59(); }
    }
    static final class AssignedLocalEffectsBinding59 {
        private final OriginalAssignedGuest59 guest;
        private final OriginalAssignedPolicy59 policy;
        private AssignedLocalEffectsBinding59(HostAssignmentProcessOwner owner, Context application) {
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

}
