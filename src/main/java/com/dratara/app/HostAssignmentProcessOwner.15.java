package com.dratara.app;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Owns one process's host assignment state. The fields below are read together by
 * AssignedHostCredential59.currentLocked59 under lock, so any change to them decides whether an
 * already issued credential stays usable.
 */
final class HostAssignmentProcessOwner {
    /**
     * A credential is current only while this static field refers to its own owner, so replacing
     * it withdraws every credential issued by the old owner.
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
    /**
     * Guards the owner fields that currentLocked59 reads; originalCurrent59 takes this lock before
     * calling it.
     */
    private final Object lock = new Object();
    /**
     * A move whose history was transferred keeps its credential current only while the move is
     * still listed here.
     */
    private final List<ExternalMove62> externalMoveHistory62 = new ArrayList<>();
    private final Context originalApplication;

    interface PolicyAdapter {
        PolicyReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception;
    }

    interface GuestAdapter {
        GuestReceipt applyOriginal(Mutation mutation, BackendReceipt backend) throws Exception;
    }

    interface FreshAuthUi59 {
        /**
         * Optional hooks are no-ops by default. Only the company setup hook fails by default, so
         * an implementation that does not override it ends that path with an IOException.
         */
        default void originalColdMetadataOnMain(AuthTicket59 ticket) throws Exception {}

        default void originalFailureOnMain60(AuthTicket59 ticket, HostSignInFailure60.Report report) throws Exception {}

        default void originalCompanySetupRequiredOnMain63(AuthTicket59 ticket, CompanySetupRequired63 exact)
                throws Exception {
            throw new IOException("Original company preflight UI is unsupported");
        }

        default void originalCompanySetupDeliveryHeldOnMain63(AuthTicket59 ticket) throws Exception {}

        /**
         * These two have no default, so every implementation must answer currency and deliver the
         * outcome.
         */
        boolean originalCurrentOnMain(AuthTicket59 ticket);

        void originalOutcomeOnMain(AuthTicket59 ticket, PortalClient.PortalException denial) throws Exception;
    }

    private static final class ExplicitUpgradeChoice59 {
        private final Object ui;
        private final Object view;
        private final Object challenge;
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
         * Compares by reference, so an equal but distinct ui, view or challenge object does not
         * match.
         */
        private boolean exact59(Object ui, Object view, Object challenge) {
            return this.ui == ui && this.view == view && this.challenge == challenge;
        }
    }

    private static final class ExplicitSameCandidateChoice63 {
        private final Object ui;
        private final Object view;
        private final Object challenge;
        private final AlertDialog dialog;
        private final Button button;

        private ExplicitSameCandidateChoice63(Object ui, Object view, Object challenge, AlertDialog dialog,
                Button button) {
            this.ui = ui;
            this.view = view;
            this.challenge = challenge;
            this.dialog = dialog;
            this.button = button;
        }
    }

    static final class CompanySetupRequired63 {
        private final AuthTicket59 original;

        private CompanySetupRequired63(AuthTicket59 exact) {
            original = exact;
        }

        @Override
        public String toString() {
            // Fixed text, so logging this object never exposes the ticket it wraps.
            return "OriginalFreshCompanySetupRequired[NEGATIVE_NOT_AUTHORITY]";
        }
    }

    static final class AuthTicket59 {
        private PortalClient.AccountSession actualSession;
        private HostExternalCompanyMoveHttp62.AuthOwnerLocation62 authOwnerLocation62;
        private boolean awaitingFirstBind61;
        private boolean awaitingMoveBind61;
        private boolean awaitingOriginalLocation61;
        private boolean awaitingUpgrade60;
        private GuestHostCredentialStore.ClaimedGuestCustody61 claimedGuest61;
        private boolean coldRequested;
        private Throwable companyCleanupFailure63;
        private Throwable companyDiagnosticFailure63;
        private PortalClient.OriginalFreshLogoutReceipt63 companyLogout63;
        private PortalClient.OriginalFreshCompanyPreflight63 companyPreflight63;
        private CompanySetupRequired63 companyRetry63;
        private boolean companySetupRequired63;
        private boolean entered;
        private Throwable failure;
        private boolean failureNoticeQueued60;
        private HostSignInFailure60.Report failureReport60;
        private boolean firstBindContinuationQueued61;
        private HostFirstCompanyBindingHttp61.Preview firstBindPreview61;
        private PortalClient.OriginalFreshSession63 freshSessionCleanup63;
        private HeadlessAuthMainBody62 headlessMainBody62;
        private boolean joined;
        private volatile HostSignInFailure60.LocalSnapshot localSnapshot60;
        private boolean logoutAttempted;
        private boolean logoutEntered;
        private Throwable logoutFailure;
        private boolean logoutJoined;
        private boolean logoutNormalReturn;
        private Thread logoutWorker;
        private boolean mainEntered;
        private boolean mainReturned;
        private HostMigrationStatusHttp60.Result migrationStatus60;
        private boolean moveBindContinuationQueued61;
        private HostCompanyMoveApprovalHttp61.Preview moveBindPreview61;
        private boolean newEnrollment59;
        private boolean noFreshMutation63;
        private boolean normalReturn;
        private PortalClient.PortalException ordinaryDenial;
        private GuestHostCredentialStore.OriginalKeyObservation61 originalKeyObservation61;
        private OriginalRegistrationLocation61.Result originalLocation61;
        private PortalClient portal;
        private boolean postReturned;
        private boolean queued;
        private HostAssignmentJournal59.RawRecord raw;
        private AuthReceipt59 receipt;
        private GuestHostCredentialStore.OriginalSigningIdentity59 registeredKey61;
        private HostRegisteredAgentHttp61.Result registeredPreflight61;
        private HostRegisteredAgentHttp61.Request registeredPreflightRequest61;
        private boolean released;
        private ExplicitSameCandidateChoice63 sameCandidateChoice63;
        private HostAssignmentJournal59.SameCandidateObservation63 sameLoginObservation63;
        private String savedAlias60;
        private boolean startAttempted;
        private boolean startCallFailed61;
        private boolean upgradeContinuationQueued60;
        private GuestHostCredentialStore.OriginalSigningIdentity59 upgradeKey59;
        private boolean withdrawn;
        /**
         * Field initializers run before the constructor body, so this admission is reserved even
         * when a requireNonNull check below then throws.
         */
        private final PortalClient.OriginalFreshAdmission63 companyAdmission63 = PortalClient.reserveOriginalFreshAdmission63();
        /**
         * Every ticket starts at the reservation stage until a later stage is recorded.
         */
        private HostSignInFailure60.Stage failureStage60 = HostSignInFailure60.Stage.RESERVATION;
        private final HostLoginUiLifetime59 uiLifetime59 = new HostLoginUiLifetime59();
        private ExplicitUpgradeChoice59 explicitUpgrade59;
        private final HostAssignmentProcessOwner owner;
        private final Object ui;
        private final Object view;
        private final Object challenge;
        private final String device;
        private final String email;
        private final String alias;
        private String password;
        private String factor;
        private final FreshAuthUi59 uiBody;
        private final Thread worker;
        private final CompanySetupUi63 companyUi63;

        private AuthTicket59(HostAssignmentProcessOwner owner, Object ui, Object view, Object challenge, String device,
                String email, String alias, String password, String factor, FreshAuthUi59 body,
                ExplicitUpgradeChoice59 choice) {
            explicitUpgrade59 = choice;
            this.owner = owner;
            // ui, view, challenge, password, factor and body must be non-null; device, email and
            // alias are stored unchecked.
            this.ui = Objects.requireNonNull(ui);
            this.view = Objects.requireNonNull(view);
            this.challenge = Objects.requireNonNull(challenge);
            this.device = device;
            this.email = email;
            this.alias = alias;
            this.password = Objects.requireNonNull(password);
            this.factor = Objects.requireNonNull(factor);
            uiBody = Objects.requireNonNull(body);
            // The worker is created but not started here. As a daemon it does not keep the process
            // alive, and a stack size of 0 leaves the size to the platform default.
            worker = new Thread(null, () -> owner.runFreshAuth59(this), "front-support-original-host-login", 0L);
            worker.setDaemon(true);
            // Runs last, so every other final field is already assigned when this ticket is passed
            // to CompanySetupUi63.
            companyUi63 = new CompanySetupUi63(this);
        }

        boolean exactUi(Object ui, Object view, Object challenge, String device) {
            // ui, view and challenge must be the same objects, while device is compared by value.
            return this.ui == ui && this.view == view && this.challenge == challenge && this.device.equals(device);
        }

        @Override
        public String toString() {
            // Redacted so the email, password and factor held by the ticket never reach logs.
            return "OriginalFreshHostAuthTicket[redacted]";
        }
    }

    private static final class AuthReceipt59 {
        private final AuthTicket59 original;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59.RawRecord raw;

        private AuthReceipt59(AuthTicket59 original, PortalClient portal, PortalClient.AccountSession session,
                HostAssignmentJournal59.RawRecord raw) {
            this.original = original;
            this.portal = portal;
            this.session = session;
            this.raw = raw;
        }
    }

    static final class AssignedUiMetadata59 {
        private final AssignedHostCredential59 credential;
        private final String email;
        private final String alias;

        private AssignedUiMetadata59(AssignedHostCredential59 credential, HostAssignmentJournal59.RawRecord raw) {
            this.credential = credential;
            // Email and alias are copied once here. The getters below still refuse to return them
            // after the credential stops being current.
            email = raw.email();
            alias = raw.alias();
        }

        String email59() {
            credential.requireCurrent59();
            return email;
        }

        String alias59() {
            credential.requireCurrent59();
            return alias;
        }

        boolean originalCurrent59() {
            // Reports currency without throwing, unlike email59 and alias59.
            return credential.originalCurrent59();
        }
    }

    static final class AssignedLocalEffectsBinding59 {
        private final OriginalAssignedGuest59 guest;
        private final OriginalAssignedPolicy59 policy;

        private AssignedLocalEffectsBinding59(HostAssignmentProcessOwner owner, Context application) {
            // One guest and one policy adapter per binding; the getters always return these same
            // instances.
            guest = new OriginalAssignedGuest59(owner, application);
            policy = new OriginalAssignedPolicy59(owner, application);
        }

        GuestAdapter originalGuest() {
            return guest;
        }

        PolicyAdapter originalPolicy() {
            return policy;
        }

        @Override
        public String toString() {
            return "OriginalAssignedLocalEffectsBinding[redacted]";
        }
    }

    /**
     * A published host credential has exactly one source: a bootstrap with cold material, a
     * bootstrap with registered material, an external move, or a recovery. The constructor used
     * leaves the other sources null, and currentLocked59 picks its checks from which one is set.
     * Every accessor fails once that source is withdrawn.
     */
    static final class AssignedHostCredential59 {
        private final HostAssignmentProcessOwner owner;
        private final Epoch originalEpoch;
        private final Bootstrap originalBootstrap;
        private final ExternalMove62 originalExternalMove62;
        private final HostAssignedColdHttp59.CommittedCredential59 originalMaterial;
        private final HostRegisteredAgentHttp61.Material registeredMaterial61;
        private final RecoveryReservation62 originalRecovery62;
        private final String device;
        private final String bearer;
        private final PortalClient portal;
        private final long authorizationVersion;
        private final Context application;

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, Bootstrap original,
                HostAssignedColdHttp59.CommittedCredential59 material) {
            // The cold material must belong to this bootstrap's exact cold request, receipt,
            // portal and session, and to this epoch's raw record.
            if (original == null || material == null || original.auth59 == null || original.coldInput == null
                    || original.originalColdRequest == null || original.originalColdReceipt == null
                    || !material.belongsToOriginal59(original.originalColdRequest, epoch.raw,
                    original.originalColdReceipt, original.coldInput.portal, original.coldInput.session)) {
                throw new IllegalStateException("Exact original committed cold credential required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = original;
            originalExternalMove62 = null;
            originalMaterial = material;
            registeredMaterial61 = null;
            originalRecovery62 = null;
            device = originalMaterial.originalDevice59();
            bearer = originalMaterial.originalBearer59();
            portal = originalMaterial.originalPortal59();
            authorizationVersion = originalMaterial.originalAuthorizationVersion59();
            // Versions start at 1, so 0 or a negative value means no committed authorization and
            // is refused.
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual original committed cold version required");
            }
            application = owner.originalApplication;
        }

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, Bootstrap original,
                HostRegisteredAgentHttp61.Material material) {
            if (original == null || material == null || original.auth59 == null || original.coldInput == null
                    || original.registeredRequest61 == null || original.registeredResult61 == null
                    || !material.belongsTo(original.registeredRequest61, epoch.raw, original.registeredResult61,
                    original.coldInput.portal, original.coldInput.session)) {
                throw new IllegalStateException("Exact acknowledged registered scope required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = original;
            originalExternalMove62 = null;
            originalMaterial = null;
            registeredMaterial61 = material;
            originalRecovery62 = null;
            device = registeredMaterial61.device();
            bearer = registeredMaterial61.bearer();
            portal = registeredMaterial61.portal();
            authorizationVersion = registeredMaterial61.version();
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual registered scope version required");
            }
            application = owner.originalApplication;
        }

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, ExternalMove62 original,
                HostRegisteredAgentHttp61.Material material) {
            // The move must belong to this owner, carry this exact material and have committed
            // this epoch, so material from another move or epoch is rejected.
            if (original == null || material == null || original.owner != owner || original.cold == null
                    || original.proof == null || original.commit == null || original.material != material
                    || original.commit.fresh() != epoch.raw || !material.belongsTo(original.cold, epoch.raw,
                    original.proof, original.portal, original.hostSession)) {
                throw new IllegalStateException("Exact genuine external move destination cold/ACK required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = null;
            originalExternalMove62 = original;
            originalRecovery62 = null;
            originalMaterial = null;
            registeredMaterial61 = material;
            device = registeredMaterial61.device();
            bearer = registeredMaterial61.bearer();
            portal = registeredMaterial61.portal();
            authorizationVersion = registeredMaterial61.version();
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual destination version required");
            }
            application = owner.originalApplication;
        }

        /**
         * Caller must hold owner.lock. Returns false rather than throwing, and is re-evaluated on
         * every access, so withdrawal takes effect without touching this object.
         */
        private boolean currentLocked59() {
            ExternalMove62 externalMove62 = owner.externalMove62;
            // A reserved external move withdraws every credential except the one it has published for its epoch.
            if (externalMove62 != null && owner.externalMove62.reserved
                    && (!owner.externalMove62.published || owner.externalMove62.epoch != originalEpoch)) {
                return false;
            }
            // A recovery credential is current only while the owner's reservation and account both
            // refer to this recovery, no auth, bootstrap or active mutation is in progress, and
            // the recovery's normal publication is still current. Unlike the branches below, it
            // does not re-check for a reserved external move beyond the check above.
            if (originalRecovery62 != null) {
                RecoveryAccount62 account = owner.recoveryAccount62;
                return HostAssignmentProcessOwner.process == owner && owner.recoveryReservation62 == originalRecovery62
                        && account != null && account.original == originalRecovery62
                        && account.producer == originalRecovery62.original && owner.processFailure == null
                        && owner.active == null && owner.auth59 == null && owner.bootstrap == null
                        && owner.current == originalEpoch && !originalEpoch.withdrawn
                        && originalEpoch.assignedHostCredential59 == this && registeredMaterial61 != null
                        && account.portal == portal
                        && account.session == originalRecovery62.original.actualSessionIdentity62()
                        && originalRecovery62.original.normalPublicationCurrent62();
            }
            // The move must still be held by the owner, or be listed in the history after a
            // transfer. Any reserved move withdraws this credential, even one that passed the
            // check above. The move must also have run every stage through postReturned.
            if (originalExternalMove62 != null) {
                ExternalMove62 original = originalExternalMove62;
                return HostAssignmentProcessOwner.process == owner && (owner.externalMove62 == original
                        || original.historyTransferred62 && owner.externalMoveHistory62.contains(original))
                        && (owner.externalMove62 == null || !owner.externalMove62.reserved)
                        && owner.processFailure == null && owner.active == null && owner.current == originalEpoch
                        && !originalEpoch.withdrawn && originalEpoch.assignedHostCredential59 == this
                        && original.epoch == originalEpoch && original.published && !original.withdrawn
                        && original.first == null && original.material == registeredMaterial61 && original.entered
                        && original.normalReturn && original.joined && original.queued && original.mainEntered
                        && original.mainReturned && original.postReturned && original.account.identityLocked62();
            }
            // Only the two bootstrap constructors reach here, and both leave originalBootstrap
            // non-null. Currency requires the same bootstrap, fully completed with no failure, and
            // an auth ticket whose committed account is still current.
            AuthTicket59 auth = originalBootstrap.auth59;
            return HostAssignmentProcessOwner.process == owner && owner.processFailure == null && owner.active == null
                    && (owner.externalMove62 == null || !owner.externalMove62.reserved)
                    && owner.current == originalEpoch && !originalEpoch.withdrawn
                    && originalEpoch.assignedHostCredential59 == this && owner.bootstrap == originalBootstrap
                    && (registeredMaterial61 != null ? originalBootstrap.registeredCredential61 == registeredMaterial61
                    : originalMaterial != null && originalBootstrap.originalCredential59 == originalMaterial)
                    && originalBootstrap.epoch == originalEpoch && originalBootstrap.failure == null
                    && originalBootstrap.normalReturn && originalBootstrap.joined && originalBootstrap.queued
                    && originalBootstrap.mainEntered && originalBootstrap.mainReturned && originalBootstrap.postReturned
                    && auth != null && owner.currentCommittedAccountLocked59(auth) && auth.normalReturn && auth.joined
                    && auth.mainReturned && auth.postReturned && auth.coldRequested;
        }

        /**
         * Takes the lock, so this can be called from any thread.
         */
        boolean originalCurrent59() {
            synchronized (owner.lock) {
                return currentLocked59();
            }
        }

        private AssignedHostCredential59(HostAssignmentProcessOwner owner, Epoch epoch, RecoveryReservation62 original,
                HostExternalMoveRecovery62 producer, HostRegisteredAgentHttp61.Material material) {
            // The recovery reservation must belong to this owner and to this producer, and the
            // producer must own the material for this epoch.
            if (original == null || producer == null || material == null || original.owner != owner
                    || original.original != producer || !producer.belongsToActualMaterial62(material, epoch.raw)) {
                throw new IllegalStateException("Actual recovery cold/ACK/normal publication required");
            }
            this.owner = owner;
            originalEpoch = epoch;
            originalBootstrap = null;
            originalExternalMove62 = null;
            originalRecovery62 = original;
            originalMaterial = null;
            registeredMaterial61 = material;
            device = material.device();
            bearer = material.bearer();
            portal = material.portal();
            authorizationVersion = material.version();
            if (authorizationVersion < 1L) {
                throw new IllegalStateException("Actual recovered version required");
            }
            application = owner.originalApplication;
        }

        private void requireCurrent59() {
            // Throws IllegalStateException rather than IOException, so callers that only catch
            // IOException see a withdrawal as unchecked.
            if (!originalCurrent59()) {
                throw new IllegalStateException("Original Host credential publication withdrew");
            }
        }

        String originalDevice59() {
            requireCurrent59();
            return device;
        }

        String originalBearer59() {
            requireCurrent59();
            return bearer;
        }

        long originalAuthorizationVersion59() {
            requireCurrent59();
            return authorizationVersion;
        }

        PortalClient originalPortal59() {
            requireCurrent59();
            return portal;
        }

        Context originalApplication59() {
            requireCurrent59();
            return application;
        }

        String originalIdentityKeyHash59() {
            requireCurrent59();
            String value;
            if (registeredMaterial61 == null) {
                value = originalMaterial.originalIdentityKeyHash59();
            } else {
                value = registeredMaterial61.keyHash();
            }
            // The hash is read outside the lock, so currency is checked again. A value read while
            // the credential was being withdrawn is then never returned.
            requireCurrent59();
            return value;
        }

        boolean matchesOriginalMaterial59(HostAssignedColdHttp59.CommittedCredential59 material) {
            // Reference comparison, and false rather than an exception when withdrawn or when this
            // is a registered credential.
            return originalCurrent59() && originalMaterial != null && originalMaterial == material;
        }

        boolean matchesOriginalSigner59(GuestHostCredentialStore.OriginalSigningIdentity59 identity) {
            // Matches against whichever material this credential holds.
            return originalCurrent59() && (registeredMaterial61 == null
                    ? originalMaterial.matchesOriginalSigner59(identity) : registeredMaterial61.matchesSigner(identity));
        }

        boolean registeredScope61() {
            requireCurrent59();
            return registeredMaterial61 != null;
        }

        boolean matchesRegisteredMaterial61(HostRegisteredAgentHttp61.Material material) {
            return originalCurrent59() && registeredMaterial61 != null && registeredMaterial61 == material;
        }

        /**
         * Registered credentials only; a cold credential gets an IOException here.
         */
        Map<String, Object> manualRegisteredScope63() throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null) {
                throw new IOException("Actual registered Host material required");
            }
            Map<String, Object> result = registeredMaterial61.manualRegisteredScope63();
            // Re-checked after the call, so a result produced during withdrawal is discarded by
            // throwing.
            requireCurrent59();
            return result;
        }

        String signOriginalManualPreauth63(AndroidManualPreauth63.SignatureInput original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Actual registered Host preauthorization required");
            }
            // The signature is produced outside the lock. The following check discards it if the
            // credential withdrew meanwhile, and the other signing methods follow the same
            // pattern.
            String result = registeredMaterial61.signManualPreauth63(original);
            requireCurrent59();
            return result;
        }

        String signOriginalManualNotification63(AndroidManualNotifications63.SignatureInput original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Actual registered manual notification required");
            }
            String proof = registeredMaterial61.signManualNotification63(original);
            requireCurrent59();
            return proof;
        }

        String signOriginalManualApproval63(AndroidManualApproval63.SignatureInput original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Original registered manual approval required");
            }
            String result = registeredMaterial61.signManualApproval63(original);
            requireCurrent59();
            return result;
        }

        String signOriginalManualActiveGuard63(AndroidManualApproval63.GuardSignatureInput63 original) throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null || original == null) {
                throw new IOException("Original registered manual guard required");
            }
            String proof = registeredMaterial61.signManualActiveGuard63(original);
            requireCurrent59();
            return proof;
        }

        HostRegisteredAgentHttp61.ListenerCold61 registeredListenerCold61(HostBrowserListener59.Exchange exchange)
                throws Exception {
            requireCurrent59();
            if (registeredMaterial61 == null) {
                throw new IOException("Actual registered material required");
            }
            HostRegisteredAgentHttp61.ListenerCold61 result = registeredMaterial61.listenerCold(exchange);
            requireCurrent59();
            return result;
        }

        /**
         * Works for both kinds; registered material takes precedence when present.
         */
        String signOriginalBrowserActivation59(HostBrowserActivation59.Challenge original) throws Exception {
            requireCurrent59();
            if (original == null) {
                throw new IOException("Exact original typed browser activation required");
            }
            String result;
            if (registeredMaterial61 != null) {
                result = registeredMaterial61.signActivation(original);
            } else {
                result = originalMaterial.signOriginalBrowserActivation59(original);
            }
            requireCurrent59();
            return result;
        }

        HostAssignedColdHttp59.ListenerCold59 originalListenerCold59(HostBrowserListener59.Exchange original)
                throws IOException {
            requireCurrent59();
            // Cold credentials only, and the exchange must belong to this exact cold material.
            if (originalMaterial == null || original == null || !original.matchesOriginalMaterial59(originalMaterial)) {
                throw new IOException("Exact original protocol1 listener material required");
            }
            HostAssignedColdHttp59.ListenerCold59 result = originalMaterial.originalListenerCold59(original);
            requireCurrent59();
            return result;
        }

        String signOriginalListenerChallenge59(HostBrowserListener59.Challenge original) throws Exception {
            requireCurrent59();
            if (original == null) {
                throw new IOException("Exact typed original listener challenge required");
            }
            String result;
            if (registeredMaterial61 != null) {
                result = registeredMaterial61.signListener(original);
            } else {
                result = originalMaterial.signOriginalListener59(original);
            }
            requireCurrent59();
            return result;
        }

        String signOriginalListenerEnd59(HostBrowserListenerEnd59.SignatureInput original) throws Exception {
            requireCurrent59();
            if (original == null) {
                throw new IOException("Exact typed original Host End required");
            }
            String result;
            if (registeredMaterial61 != null) {
                result = registeredMaterial61.signEnd(original);
            } else {
                result = originalMaterial.signOriginalListenerEnd59(original);
            }
            requireCurrent59();
            return result;
        }

        @Override
        public String toString() {
            return "OriginalAssignedHostCredentialPublication[redacted]";
        }
    }
}
