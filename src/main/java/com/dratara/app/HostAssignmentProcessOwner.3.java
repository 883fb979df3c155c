package com.dratara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Objects;

/**
 * Process-wide owner of the original Host assignment.
 */
final class HostAssignmentProcessOwner {
    /**
     * Single owner for the whole process, created lazily by the first reservation. It is read and
     * written on the main thread without the lock, and no shown code ever clears it.
     */
    private static HostAssignmentProcessOwner process;

    private final Object lock = new Object();
    private final Context originalApplication;
    private final HostAssignmentJournal59 store;
    private final Thread originalSupervisor;
    /**
     * Keys are matched by identity rather than equals(), so two equal custody objects still count
     * as separate entries.
     */
    private final IdentityHashMap<CaptureService.AssignmentSourceCustody59,
            ServiceRegistration> originalSourceCustody59
            = new IdentityHashMap<>();
    private boolean supervisorStartAttempted;
    private ServiceRegistration service;
    private Mutation active;
    private AuthTicket59 auth59;
    private Bootstrap bootstrap;
    private CommittedAccount59 committedAccount59;
    private Epoch current;
    private Throwable processFailure;
    private Object reservedAuthUi59;
    private RecoveryReservation62 recoveryReservation62;

    private static final class ExplicitUpgradeChoice59 {
        private final Object ui, view, challenge;
        private final AlertDialog dialog;
        private final Button button;

        private ExplicitUpgradeChoice59(Object ui, Object view, Object challenge,
                AlertDialog dialog, Button button) {
            this.ui = ui;
            this.view = view;
            this.challenge = challenge;
            this.dialog = dialog;
            this.button = button;
        }

        /**
         * Identity comparison. The consent must belong to the very same ui, view and challenge
         * objects, not merely equal ones.
         */
        private boolean exact59(Object ui, Object view, Object challenge) {
            return this.ui == ui && this.view == view && this.challenge == challenge;
        }
    }

    static final class CompanySetupRequired63 {
        private final AuthTicket59 original;

        private CompanySetupRequired63(AuthTicket59 exact) {
            original = exact;
        }

        @Override
        public String toString() {
            // A fixed string, so logging this value never shows the ticket it holds.
            return "OriginalFreshCompanySetupRequired[NEGATIVE_NOT_AUTHORITY]";
        }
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

    interface FreshAuthUi59 {
        default void originalColdMetadataOnMain(AuthTicket59 original) throws Exception {
        }

        default void originalCompanySetupRequiredOnMain63(
                AuthTicket59 original, CompanySetupRequired63 negative)
                throws Exception {
            // Unlike the other defaults, this one throws. A UI that does not override it cannot
            // accept a company-setup negative.
            throw new IOException("Original company preflight UI is unsupported");
        }

        default void originalCompanySetupDeliveryHeldOnMain63(
                AuthTicket59 original) throws Exception {
        }

        default void originalFailureOnMain60(AuthTicket59 original,
                                             HostSignInFailure60.Report report) throws Exception {
        }

        boolean originalCurrentOnMain(AuthTicket59 original);

        void originalOutcomeOnMain(AuthTicket59 original,
                                   PortalClient.PortalException outcome) throws Exception;
    }

    private static final class ColdInput59 {
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final String device;
        private final Object originalLoginAttempt;
        private final Object originalHostIdentity;

        private ColdInput59(PortalClient portal, PortalClient.AccountSession session,
                            String device, Object login, Object identity) {
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            // matches() tests the whole string, so exactly nine ASCII digits are accepted.
            // Anything longer, shorter or signed is rejected.
            if (device == null || !device.matches("[0-9]{9}")) {
                throw new IllegalArgumentException("Original existing Host device required");
            }
            this.device = device;
            originalLoginAttempt = Objects.requireNonNull(login);
            originalHostIdentity = Objects.requireNonNull(identity);
        }
    }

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
     * Main-only explicit first-bind continuation, run once the original
     * preview has been confirmed.
     */
    static void continueFirstCompanyBindOnMain61(
            AuthTicket59 original,
            HostFirstCompanyBindingHttp61.Preview preview,
            AlertDialog dialog, Button button) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        // The preview must be the exact object the current confirmation returns. A stale or
        // substituted preview is rejected before any dialog runs.
        if (preview == null
                || originalFirstBindConfirmationOnMain61(original) != preview) {
            throw new IOException("Original first binding confirmation required");
        }
        // The supplier checks the confirmation again while the dialog is open. Any exception
        // counts as "no longer current" instead of escaping from the confirm callback.
        preview.confirmOnMain(dialog, button, () -> {
            try {
                return originalFirstBindConfirmationOnMain61(original) == preview;
            } catch (Exception redacted) {
                return false;
            }
        });
        synchronized (owner.lock) {
            // Login acknowledgement must have finished on both the main and post paths, with
            // nothing withdrawn or failed, before the awaiting flag is consumed.
            if (!original.mainReturned || !original.postReturned
                    || original.withdrawn || original.failure != null
                    || owner.processFailure != null) {
                throw new IOException(
                        "Original first binding login acknowledgement is not current");
            }
            // Clearing the awaiting flag and setting the queued flag in one locked step lets the
            // bind continue only once.
            original.awaitingFirstBind61 = false;
            original.firstBindContinuationQueued61 = true;
        }
        try {
            ensureAuthenticatedColdOnMain59(original);
            Bootstrap boot;
            synchronized (owner.lock) {
                boot = owner.bootstrap;
                if (boot == null || boot.auth59 != original
                        || !boot.firstBind61) {
                    throw new IOException(
                            "Original first binding bootstrap missing");
                }
            }
            // Bootstrap completion runs on the supervisor queue and is handed the exact bootstrap
            // checked above, not whatever the field holds later.
            owner.enqueue(() -> owner.completeAuthBootstrap60(original, boot));
        } catch (Exception | Error failure) {
            // Any failure, including an Error, is recorded on both the ticket and the process
            // before logout is queued. It is then rethrown to the caller.
            synchronized (owner.lock) {
                original.failure = first(original.failure, failure);
                owner.processFailure = first(owner.processFailure, failure);
            }
            owner.enqueue(() -> owner.superviseOriginalLogout59(original));
            throw failure;
        }
    }

    static HostCompanyMoveApprovalHttp61.Preview
            originalExistingCompanyBindConfirmationOnMain61(
                    AuthTicket59 original) throws Exception {
        original = Objects.requireNonNull(original);
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireFreshAuthUi59(original);
        synchronized (owner.lock) {
            // This returns the preview only while the move bind is still awaiting and not yet
            // queued. Once the continuation sets the queued flag, later calls return null, so a
            // confirmation cannot be used twice.
            return original.awaitingMoveBind61
                    && !original.moveBindContinuationQueued61
                    && original.moveBindPreview61 != null
                    && !original.awaitingFirstBind61
                    && !original.awaitingOriginalLocation61
                    && original.explicitUpgrade59 == null
                    && !original.newEnrollment59
                    && owner.bootstrap == null && owner.current == null
                    && owner.active == null && owner.service == null
                    && owner.originalSourceCustody59.isEmpty()
                    && original.moveBindPreview61.belongsTo(
                    original, original.portal, original.actualSession,
                    owner.store, original.raw, original.registeredKey61)
                    ? original.moveBindPreview61 : null;
        }
    }

    /** Main-only existing-key company binding continuation. */
    static void continueExistingCompanyBindOnMain61(
            AuthTicket59 original,
            HostCompanyMoveApprovalHttp61.Preview preview,
            AlertDialog dialog, Button button) throws Exception {
        HostAssignmentProcessOwner owner = Objects.requireNonNull(original).owner;
        if (preview == null
                || originalExistingCompanyBindConfirmationOnMain61(
                original) != preview) {
            throw new IOException(
                    "Exact existing-key company binding confirmation required");
        }
        preview.confirmOnMain(dialog, button, () -> {
            try {
                return originalExistingCompanyBindConfirmationOnMain61(
                        original) == preview;
            } catch (Exception redacted) {
                return false;
            }
        });
        synchronized (owner.lock) {
            if (!original.mainReturned || !original.postReturned
                    || original.withdrawn || original.failure != null
                    || owner.processFailure != null) {
                throw new IOException(
                        "Original company binding login acknowledgement is not current");
            }
            // Clearing the awaiting flag and setting the queued flag under the lock makes the
            // confirmation check above fail from now on.
            original.awaitingMoveBind61 = false;
            original.moveBindContinuationQueued61 = true;
        }
        try {
            ensureAuthenticatedColdOnMain59(original);
            Bootstrap boot;
            synchronized (owner.lock) {
                boot = owner.bootstrap;
                if (boot == null || boot.auth59 != original
                        || !boot.firstBind61) {
                    throw new IOException(
                            "Original company binding bootstrap missing");
                }
            }
            owner.enqueue(() -> owner.completeAuthBootstrap60(original, boot));
        } catch (Exception | Error failure) {
            synchronized (owner.lock) {
                original.failure = first(original.failure, failure);
                owner.processFailure = first(
                        owner.processFailure, failure);
            }
            owner.enqueue(() -> owner.superviseOriginalLogout59(original));
            throw failure;
        }
    }

    private static AuthTicket59 reserveAuthOnMain59(
            Context application, Object ui, Object view, Object challenge,
            String device, String email, String deviceName, String password,
            String fullLegalName, FreshAuthUi59 callbacks,
            ExplicitUpgradeChoice59 upgrade) {
        return reserveAuthOnMain63(application, ui, view, challenge, device,
                email, deviceName, password, fullLegalName, callbacks, upgrade,
                null);
    }

    private static AuthTicket59 reserveAuthOnMain63(
            Context application, Object ui, Object view, Object challenge,
            String device, String email, String deviceName, String password,
            String fullLegalName, FreshAuthUi59 callbacks,
            ExplicitUpgradeChoice59 upgrade,
            ExplicitSameCandidateChoice63 sameCandidate) {
        // Every reservation happens on the main thread. This is also what keeps the unlocked reads
        // and writes of the static process field consistent.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Original main required");
        }
        // An upgrade choice and a same-candidate choice cannot both be given. Whichever is given
        // must carry the same ui, view and challenge objects passed here.
        if ((upgrade != null && !upgrade.exact59(ui, view, challenge))
                || (sameCandidate != null && (upgrade != null
                || sameCandidate.ui != ui || sameCandidate.view != view
                || sameCandidate.challenge != challenge))) {
            throw new IllegalStateException("Original consent envelope changed");
        }
        // The owner is keyed to the application context, so any Context from the same application
        // resolves to the same object.
        Context context = Objects.requireNonNull(application).getApplicationContext();
        Objects.requireNonNull(context);
        Objects.requireNonNull(ui);
        Objects.requireNonNull(view);
        Objects.requireNonNull(challenge);
        Objects.requireNonNull(password);
        Objects.requireNonNull(fullLegalName);
        Objects.requireNonNull(callbacks);
        if (device == null || !device.matches("[0-9]{9}")
                || email == null || email.isBlank()
                || deviceName == null || deviceName.isBlank()) {
            throw new IllegalArgumentException("Captured original Host login required");
        }
        HostAssignmentProcessOwner owner = process;
        boolean start = false;
        // The first reservation creates the owner and ties it to its ui. Only that ui object can
        // ever reserve on this owner, as checked below.
        if (owner == null) {
            owner = new HostAssignmentProcessOwner(context);
            process = owner;
            owner.reservedAuthUi59 = Objects.requireNonNull(ui);
            start = true;
        }
        // Reference comparison. A different application context never takes over an existing
        // owner.
        if (owner.originalApplication != context) {
            throw new IllegalStateException("Original application cannot be substituted");
        }
        final AuthTicket59 original;
        try {
            original = new AuthTicket59(owner, ui, view, challenge, device, email,
                    deviceName, password, fullLegalName, callbacks,
                    upgrade);
        } catch (RuntimeException | Error failure) {
            owner.failProcess(failure);
            throw failure;
        }
        synchronized (owner.lock) {
            // Only one ticket exists per owner. Once an auth, bootstrap, epoch, recovery
            // reservation, mutation or process failure is present, no new reservation is accepted.
            if (owner.reservedAuthUi59 != ui || owner.auth59 != null
                    || owner.bootstrap != null
                    || owner.current != null || owner.recoveryReservation62 != null
                    || owner.active != null || owner.processFailure != null) {
                throw new IllegalStateException("Existing process/bootstrap/failure cannot be adopted or reset");
            }
            original.sameCandidateChoice63 = sameCandidate;
            owner.auth59 = original;
            // The attempt is recorded under the lock before start() is called. The thread itself
            // is started outside the lock and only by the call that created the owner.
            if (start) {
                owner.supervisorStartAttempted = true;
            }
        }
        if (start) {
            try {
                owner.originalSupervisor.start();
            } catch (RuntimeException | Error failure) {
                owner.failProcess(failure);
                throw failure;
            }
        }
        // An effectively final copy, needed because the lambda cannot capture the reassigned local
        // variable.
        HostAssignmentProcessOwner exact = owner;
        owner.enqueue(() -> exact.superviseFreshAuth59(original));
        return original;
    }

    /**
     * Main-only handoff from the exact auth receipt to the first bootstrap.
     */
    static HostAssignmentProcessOwner ensureAuthenticatedColdOnMain59(
            AuthTicket59 original) throws Exception {
        original = Objects.requireNonNull(original);
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        owner.requireFreshAuthUi59(original);
        AuthReceipt59 receipt;
        // The receipt is read under the lock after every precondition holds. The bootstrap is then
        // built outside the lock.
        synchronized (owner.lock) {
            owner.requireAuthForColdLocked59(original);
            receipt = original.receipt;
        }
        ColdInput59 input = new ColdInput59(
                receipt.portal, receipt.session, original.device,
                original.challenge,
                original.ui);
        // CapabilityAuthorizationState is built per device from the original application context.
        CapabilityAuthorizationState floors = new CapabilityAuthorizationState(
                owner.originalApplication, original.device);
        Bootstrap boot = new Bootstrap(owner, input, floors, receipt.raw,
                original);
        // State may have changed while the lock was released, so every precondition is checked
        // again before the bootstrap is published.
        synchronized (owner.lock) {
            owner.requireAuthForColdLocked59(original);
            // New, upgrade, first-bind and same-candidate bootstraps need a process with no
            // service and no source custody.
            if ((boot.fresh59 || boot.upgrade59 || boot.firstBind61
                    || boot.sameCandidate63)
                    && (owner.service != null
                    || !owner.originalSourceCustody59.isEmpty())) {
                throw new IOException(
                        "NEW or explicit upgrade requires an original no-Service/"
                                + "no-source reservation before HTTP");
            }
            owner.bootstrap = boot;
            // Together with the bootstrap check in requireAuthForColdLocked59, this allows one
            // cold bootstrap per ticket.
            original.coldRequested = true;
        }
        return owner;
    }


    /** Main-only, read-only preconditions for same-object ordinary retry. */
    static boolean originalOrdinaryRetryAvailableOnMain59(
            AuthTicket59 original) {
        if (original == null) {
            return false;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // Retry needs a released ticket with an ordinary denial and no session. The joined
            // work must have returned normally on every path, with no failure, bootstrap or auth
            // left.
            return original.released && original.ordinaryDenial != null
                    && original.actualSession == null
                    && original.joined && original.normalReturn
                    && original.mainReturned && original.postReturned
                    && original.failure == null && owner.processFailure == null
                    && owner.bootstrap == null && owner.auth59 == null;
        }
    }

    static boolean originalCompanySetupRetryAvailableOnMain63(
            AuthTicket59 original, CompanySetupRequired63 negative) {
        // Retry is narrower than delivery. It needs the released state in which company UI
        // delivery has already completed normally.
        return originalCompanySetupDeliveryAvailableOnMain63(original, negative)
                && original.companyUi63.deliveryNormal;
    }

    static boolean originalCompanySetupDeliveryAvailableOnMain63(
            AuthTicket59 original, CompanySetupRequired63 negative) {
        if (original == null || negative == null) {
            return false;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // Delivery is allowed in two states only: still reserved and not yet delivered, or
            // released and already delivered. Either way, the logout must have finished normally
            // for this portal, session and preflight.
            return negative.original == original
                    && original.companyRetry63 == negative
                    && ((owner.auth59 == original && !original.released
                    && !original.companyUi63.deliveryNormal)
                    || (owner.auth59 == null && original.released
                    && original.companyUi63.deliveryNormal))
                    && original.companyUi63.failure == null
                    && original.companyUi63.bodyReturned
                    && original.companyUi63.observerReturned
                    && original.joined && original.normalReturn
                    && original.companySetupRequired63
                    && original.noFreshMutation63
                    && original.companyLogout63 != null
                    && original.companyLogout63.normalFor63(
                    original.portal, original.actualSession,
                    original.companyPreflight63)
                    && original.receipt == null && !original.coldRequested
                    && original.failure == null && process == owner
                    && owner.processFailure == null && owner.bootstrap == null
                    && owner.current == null && owner.active == null
                    && owner.recoveryReservation62 == null;
        }
    }

    /** Original same-lifetime negative report for the current ticket. */
    static HostSignInFailure60.Report originalNegativeSnapshotOnMain61(
            AuthTicket59 original) {
        if (original == null) {
            return null;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // A ticket that is no longer the process's current auth gets null rather than a
            // report.
            if (process != owner || owner.auth59 != original
                    || original.owner != owner) {
                return null;
            }
            // Precedence: the ticket's own report first, then the report of a bootstrap built from
            // this ticket. Otherwise an UNVERIFIED original-lifetime withdrawal report is
            // synthesised.
            if (original.failureReport60 != null) {
                return original.failureReport60;
            }
            if (owner.bootstrap != null && owner.bootstrap.auth59 == original
                    && owner.bootstrap.failureReport61 != null) {
                return owner.bootstrap.failureReport61;
            }
            return HostSignInFailure60.withdrawal(HostSignInFailure60
                    .withLocal(HostSignInFailure60.report(
                            HostSignInFailure60.Stage.ORIGINAL_LIFETIME,
                            HostSignInFailure60.Code.UNVERIFIED, 0),
                            original.localSnapshot60));
        }
    }

    /**
     * Main-only.  Withdraws the UI and, unless the account is already
     * committed, the pending authentication.
     */
    static void withdrawFreshAuthOnMain59(AuthTicket59 original) {
        if (original == null) {
            return;
        }
        HostAssignmentProcessOwner owner = original.owner;
        owner.requireMain();
        synchronized (owner.lock) {
            // The UI is always withdrawn, even for a released ticket. Only the account side
            // depends on the state below.
            original.uiLifetime59.withdrawUi59();
            if (original.released) {
                original.withdrawn = true;
                return;
            }
            if (owner.auth59 != original) {
                throw new IllegalStateException("Original auth ticket is not this process");
            }
            // A committed account made from this ticket keeps its authentication. Only the UI is
            // withdrawn.
            if (owner.committedAccount59 != null
                    && owner.committedAccount59.original == original) {
                return;
            }
        }
        // Called outside the lock. The method re-checks that this ticket is still current under
        // its own lock.
        owner.withdrawOriginalAuthAndAccount59(original);
    }

    private void withdrawOriginalAuthAndAccount59(AuthTicket59 original) {
        boolean logout;
        synchronized (lock) {
            if (auth59 != original) {
                throw new IllegalStateException("Exact original account withdrawal required");
            }
            logout = true;
            original.withdrawn = true;
            original.uiLifetime59.withdrawAccount59();
            if (committedAccount59 != null && committedAccount59.original == original) {
                committedAccount59.withdrawn = true;
            }
            // A report is synthesised only when no failure and no report exist yet, so an earlier,
            // more specific report is kept.
            if (original.failure == null && original.failureReport60 == null) {
                original.failureReport60 = HostSignInFailure60.withLocal(
                        HostSignInFailure60.report(
                                HostSignInFailure60.Stage.ORIGINAL_LIFETIME,
                                HostSignInFailure60.Code.UNVERIFIED, 0),
                        original.localSnapshot60);
            }
            original.failure = first(original.failure,
                    new IOException("Original Host account or pending authentication withdrew"));
            // Withdrawal fails the whole process as well as the ticket. Later reservations are
            // then refused by the checks in reserveAuthOnMain63.
            processFailure = first(processFailure, original.failure);
            if (current != null) {
                current.withdrawn = true;
            }
            // Logout only applies to a joined login that produced a session.
            if (!original.joined || original.actualSession == null) {
                logout = false;
            }
            // Wakes any thread waiting on the lock so it can see the withdrawal.
            lock.notifyAll();
        }
        if (logout) {
            enqueue(() -> superviseOriginalLogout59(original));
        }
    }

    private void requireFreshAuthUi59(AuthTicket59 original) throws Exception {
        requireMain();
        synchronized (lock) {
            if (auth59 != original || original.owner != this
                    || original.withdrawn
                    || !original.uiLifetime59.uiCurrent59()
                    || original.failure != null
                    || processFailure != null) {
                throw new IOException("Original authentication custody retired");
            }
        }
        // The UI callback runs without the lock held, so UI code never executes under it. State is
        // checked again afterwards because it may have changed during the call.
        boolean current = original.uiBody.originalCurrentOnMain(original);
        synchronized (lock) {
            if (!current || auth59 != original
                    || original.withdrawn
                    || !original.uiLifetime59.uiCurrent59()
                    || original.failure != null
                    || processFailure != null) {
                throw new IOException("Original authentication UI retired");
            }
        }
    }

    /**
     * Caller must hold lock. The receipt must match this ticket's portal, actual session and raw
     * record by identity.
     */
    private void requireAuthForColdLocked59(AuthTicket59 original)
            throws IOException {
        if (process != this || auth59 != original || original.owner != this
                || original.withdrawn || original.failure != null
                || processFailure != null || bootstrap != null
                || current != null || active != null || original.coldRequested
                || !original.joined || !original.normalReturn
                || !original.mainEntered || original.receipt == null
                || original.receipt.original != original
                || original.receipt.portal != original.portal
                || original.receipt.session != original.actualSession
                || original.receipt.raw != original.raw) {
            throw new IOException("Exact reserved unfailed auth receipt required before first bootstrap");
        }
    }
}
