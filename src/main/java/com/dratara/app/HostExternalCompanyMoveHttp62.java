/*
 * Runs a move of this device to another company over HTTP, on one worker thread. It can resolve
 * the device's owner location. It lists pending move requests using a separately logged-in
 * requester account. The user confirms one row on the main thread, then the worker executes it: an
 * owner-location lookup or a preview, then journaling, prepare, signing and execute. Each network
 * exchange is a Phase, which makes one bounded POST and records whether every stream closed within
 * 15 seconds. Owner.requireBeforePending, and Execution.requireOriginal once a journal exists, are
 * rechecked around every step. Guard failures throw the IOException built by held(). Expected call
 * order: reserveRequesterOnWorker62, loginOriginalOnWorker62, readPending, confirmOnMain,
 * executionOriginal, execute.
 */
package com.dratara.app;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class HostExternalCompanyMoveHttp62 {
    private HostExternalCompanyMoveHttp62() {}

    /**
     * Runs the worker guard, then POSTs a location request. The bearer is the host session token,
     * and the credential header is the cold original decrypted from raw. The result is accepted
     * only when the resolved device equals the displayed one, the disposition is
     * ORIGINAL_DEVICE_ID_UNCHANGED and authorizationVersion is at least floor. The returned record
     * keeps every input by reference, plus the Phase, so belongsTo62 can later prove its origin.
     */
    static AuthOwnerLocation62 readAuthOwnerLocation62(HostAssignmentProcessOwner.AuthTicket59 auth,
            PortalClient portal, PortalClient.AccountSession session, HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalSigningIdentity59 key,
            GuestHostCredentialStore.OriginalKeyObservation61 observation, String device, long floor)
            throws Exception {
        HostAssignmentProcessOwner.requireAuthOwnerLocationWorker62(auth, portal, session, store, raw, key,
                observation, device);
        // The same id goes into the request body and into parse, so the response is checked
        // against this call.
        String requestId = UUID.randomUUID().toString();
        String base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
        // The guard lambda reruns the full worker check on every budget() and normal() call inside
        // the Phase.
        Phase phase = new Phase(() -> HostAssignmentProcessOwner.requireAuthOwnerLocationWorker62(auth, portal,
                session, store, raw, key, observation, device), base, session.token(),
                store.decryptColdOriginal(raw));
        Map<String, Object> located = phase.originalOwnerLocation62(Map.of(
                "protocol", "1", "requestId", requestId, "displayedDeviceId", device));
        // The return value of parse is not used; the checks below read the raw response map
        // directly.
        OriginalRegistrationLocationProtocol61.parse(located, requestId, device);
        // Confirms the exchange closed all streams within 15 seconds before any response field is
        // acted on.
        phase.normal();
        // With floor 5, an authorizationVersion of "4" decodes to 4, which is below 5, so the
        // location is held. "5" or higher passes this check.
        if (!device.equals(located.get("resolvedDeviceId"))
                || !"ORIGINAL_DEVICE_ID_UNCHANGED".equals(located.get("disposition"))
                || HostExternalCompanyMoveProtocol62.decimal(
                (String) located.get("authorizationVersion"), true) < floor) throw held();
        // The guard is repeated after the decision because state may have changed during the
        // network call.
        HostAssignmentProcessOwner.requireAuthOwnerLocationWorker62(auth, portal, session, store, raw, key,
                observation, device);
        phase.normal();
        return new AuthOwnerLocation62(auth, portal, session, store, raw, key, observation, located, phase);
    }

    /**
     * Builds an Owner, which fixes all identities and decrypts the host credential, on the calling
     * worker thread. It then POSTs "pending" with the requester's token as bearer and the host
     * credential as header. The validated rows are wrapped in a PendingList, whose rows keep that
     * Owner for later confirmation and execution.
     */
    static PendingList readPending(HostAssignmentProcessOwner.MoveAccount62 auth, PortalClient portal,
            PortalClient.AccountSession actualHostSession, RequesterLogin actualRequester,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            GuestHostCredentialStore.OriginalKeyObservation61 observation, HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord raw, String device, CapabilityAuthorizationState floors,
            OriginalRegistrationLocation61.Result location, BooleanSupplier originalCurrent) throws Exception {
        Owner owner = new Owner(auth, portal, actualHostSession, actualRequester, key, observation, store, raw,
                device, floors, location, originalCurrent);
        owner.requireBeforePending();
        Phase phase = new Phase(owner::requireBeforePending, owner.base, owner.requesterSession.token(),
                owner.host);
        Map<String, Object> response = phase.post("pending", Map.of("protocol", "2", "deviceId", device));
        // Validates the response against the device and the current wall-clock time; only the rows
        // it returns become PendingRows.
        List<Map<String, Object>> values = HostExternalCompanyMoveProtocol62.pendingList(response, device,
                System.currentTimeMillis());
        // Phase and owner checks are interleaved so a guard change during list validation still
        // aborts before a result is returned.
        phase.normal(); owner.requireBeforePending(); phase.normal();
        PendingList result = new PendingList(owner, response, values);
        owner.requireBeforePending(); phase.normal();
        return result;
    }

    /**
     * Must run off the main thread. The RequesterLogin is bound to the calling thread, and its
     * login, every later check and its logout must all run on that same thread.
     */
    static RequesterLogin reserveRequesterOnWorker62(PortalClient portal, String email,
            BooleanSupplier originalCurrent) throws Exception {
        // For example, a call from the UI thread is held before any network or portal work.
        if (Looper.myLooper() == Looper.getMainLooper() || portal == null || email == null) throw held();
        current(originalCurrent);
        String base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
        // The normalized email is what session.email() must later equal, at both login and logout.
        return new RequesterLogin(portal, CompanyTeamMembersModel.normalizeEmail(email), base,
                Thread.currentThread(), originalCurrent);
    }

    /**
     * Only a row that was confirmed and has no journal yet can start an Execution. The owner guard
     * is checked first, so this must run on the Owner's worker thread.
     */
    static Execution executionOriginal(PendingRow row) throws Exception {
        if (row == null || !row.confirmed || row.journal != null) throw held();
        row.originalList.owner.requireBeforePending();
        return new Execution(row);
    }

    /**
     * A check a Phase runs before and after its I/O steps; any exception it throws aborts the
     * exchange.
     */
    @FunctionalInterface private interface OriginalGuard { void require() throws Exception; }

    /**
     * Immutable result of readAuthOwnerLocation62. The inputs are held by identity and the Phase
     * is kept, so a caller can prove the fields came from these exact objects and from a cleanly
     * closed exchange.
     */
    static final class AuthOwnerLocation62 {
        private final HostAssignmentProcessOwner.AuthTicket59 auth;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59 store;
        private final HostAssignmentJournal59.RawRecord raw;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final GuestHostCredentialStore.OriginalKeyObservation61 observation;
        private final Map<String, Object> fields;
        private final Phase phase;
        private AuthOwnerLocation62(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
                PortalClient.AccountSession session, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalSigningIdentity59 key,
                GuestHostCredentialStore.OriginalKeyObservation61 observation,
                Map<String, Object> fields, Phase phase) {
            this.auth = auth; this.portal = portal; this.session = session; this.store = store; this.raw = raw;
            this.key = key; this.observation = observation;
            this.fields = HostExternalCompanyMoveProtocol62.freeze(fields); this.phase = phase;
        }
        /**
         * A missing field or a value of another type yields false, because each comparison uses
         * equals on a constant.
         */
        boolean headlessOrganization62() {
            return "ORGANIZATION".equals(fields.get("tenantType"))
                    && Boolean.TRUE.equals(fields.get("identityPresent"))
                    && Boolean.FALSE.equals(fields.get("headPresent"));
        }
        boolean belongsTo62(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
                PortalClient.AccountSession session, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalSigningIdentity59 key,
                GuestHostCredentialStore.OriginalKeyObservation61 observation) {
            // Identity comparisons mean equal but distinct objects fail. The Phase must have
            // returned with no error, its streams closed and its connection disconnected. The
            // close time must fall within 15 seconds of began: 14.9e9 ns passes and 15e9 ns fails.
            // The default normalClosedAt of -1 always fails because it is below began.
            return this.auth == auth && this.portal == portal && this.session == session
                    && this.store == store && this.raw == raw && this.key == key
                    && this.observation == observation && phase.first == null && phase.returned
                    && phase.outputClosed && phase.inputClosed && phase.disconnected
                    && phase.normalClosedAt >= phase.began
                    && phase.normalClosedAt - phase.began < 15_000_000_000L;
        }
        /**
         * A fixed label is returned so that logging this object never prints the location fields.
         */
        @Override public String toString() {
            return "ActualAuthenticatedOwnerLocation62[location-only,not-cold,redacted]";
        }
    }
    /**
     * The source a journal is begun with. A TRANSFER carries the verified registered result, or
     * nothing when the company has no head. A BIND carries the personal preview. It is created
     * only inside execute, and only while no journal exists.
     */
    static final class Source {
        private final Execution execution; private final HostRegisteredAgentHttp61.Result registered;
        private final Map<String, Object> personal;
        private Source(Execution execution, HostRegisteredAgentHttp61.Result registered,
                Map<String, Object> personal) {
            this.execution = execution; this.registered = registered;
            this.personal = personal == null ? null : HostExternalCompanyMoveProtocol62.freeze(personal);
        }
        /**
         * Valid only for the Source currently attached to the execution, before any journal or
         * error. The rules then depend on the row kind, and any other kind is held.
         */
        private void requireBeforeJournal62() throws Exception {
            execution.owner.requireBeforePending();
            if (execution.source != this || execution.journal != null || execution.first != null) {
                throw held();
            }
            // A TRANSFER never carries a personal preview. With a head present, registered must be
            // the very result verified in execute. Without a head, no registered source or scope
            // may exist.
            if (execution.row.kind().equals("TRANSFER")) {
                if (personal != null || execution.ownerLocation == null) throw held();
                execution.ownerLocation.requireCurrent62();
                if (execution.ownerLocation.headPresent) {
                    if (registered == null || registered != execution.registeredSource || !registered.registered()
                            || !registered.belongsToMove62(execution.owner.auth, execution.owner.store,
                            execution.owner.raw, execution.owner.portal, execution.owner.hostSession,
                            execution.owner.key)) {
                        throw held();
                    }
                    registered.requireOriginalForCommit();
                } else if (registered != null || execution.registeredSource != null
                        || execution.sourceScope != null) {
                    throw held();
                }
            } else if (execution.row.kind().equals("BIND")
                    && registered == null && personal != null
                    && execution.personalPreview != null
                    && personal.equals(execution.personalPreview)) {
                return;
            } else {
                throw held();
            }
        }
        /**
         * Every argument must be the same reference the Owner and Execution hold, so the journal
         * cannot combine objects from different moves.
         */
        void requireOriginalForJournal62(HostAssignmentProcessOwner.MoveAccount62 auth, PortalClient portal,
                HostAssignmentJournal59 store, HostAssignmentJournal59.RawRecord raw,
                PortalClient.AccountSession host, GuestHostCredentialStore.OriginalSigningIdentity59 key,
                PendingRow row) throws Exception {
            requireBeforeJournal62();
            Owner owner = execution.owner;
            if (owner.auth != auth || owner.portal != portal || owner.store != store || owner.raw != raw
                    || owner.hostSession != host || owner.key != key || execution.row != row) {
                throw held();
            }
        }
        /**
         * Pure identity check with no guard calls. It fails once any error has been recorded on
         * the execution.
         */
        boolean ownsActualRegisteredSource62(HostRegisteredAgentHttp61.Result result) {
            return registered == result && execution.registeredSource == result && execution.source == this
                    && execution.first == null;
        }
        /**
         * Hands out the decrypted host credential only after the full pre-journal checks pass.
         */
        String originalCredential62() throws Exception {
            requireBeforeJournal62(); return execution.owner.host;
        }
        /**
         * Priority: the registered result's scope, then the personal preview, then the
         * owner-location fields. The last case is a TRANSFER whose company has no head.
         */
        Map<String, Object> negativeSourceMetadata62() throws Exception {
            requireBeforeJournal62();
            return registered != null ? registered.scopeForStore() : personal != null
                    ? personal : execution.ownerLocation.fields;
        }
        @Override public String toString() {
            return "ActualOriginalMoveSource62[private-existing-identity-only,redacted]";
        }
    }
    /**
     * A second account's login, bound to the thread that reserved it. login and logout may each be
     * issued once. Any error recorded during login disables requireActual for good.
     */
    static final class RequesterLogin {
        private final PortalClient portal; private final String email; private final String base;
        private final Thread worker; private final BooleanSupplier originalCurrent;
        private PortalClient.AccountSession session; private boolean loginIssued62;
        private boolean loginNormal62; private boolean cleanupIssued62; private boolean cleanupReturned62;
        private Throwable first62;
        private RequesterLogin(PortalClient portal, String email, String base, Thread worker,
                BooleanSupplier current) {
            this.portal = portal; this.email = email; this.base = base; this.worker = worker;
            this.originalCurrent = current;
        }
        /**
         * loginIssued62 is set before the portal call, so a failed login cannot be retried on this
         * object. The login must take under 30 seconds and return a session for the same email.
         * The base URL must be unchanged, and the token must pass canonicalBytes with the argument
         * 32.
         */
        void loginOriginalOnWorker62(String password, String factor) throws Exception {
            if (Thread.currentThread() != worker || loginIssued62 || password == null || factor == null) {
                throw held();
            }
            loginIssued62 = true; long began = System.nanoTime();
            try {
                current(originalCurrent); session = portal.login(email, password, factor);
                current(originalCurrent); long elapsed = System.nanoTime() - began;
                if (elapsed < 0 || elapsed >= 30_000_000_000L || session == null
                        || !email.equals(session.email())
                        || !base.equals(PortalClient.validateBaseUrl(
                        portal.originalAssignmentBaseUrl59()))) {
                    throw held();
                }
                HostRegisteredAgentProtocol61.canonicalBytes(session.token(), 32); current(originalCurrent);
                loginNormal62 = true;
            } catch (Exception | Error e) { first62 = e; throw e; }
        }
        /**
         * Passes only on the worker thread, while not interrupted, after a normal login, for the
         * same PortalClient and base URL. The originalCurrent predicate is checked on both sides
         * of the token check.
         */
        private void requireActual(PortalClient portal) throws Exception {
            if (this.portal != portal || Thread.currentThread() != worker
                    || Thread.currentThread().isInterrupted() || first62 != null || !loginNormal62
                    || session == null) {
                throw held();
            }
            current(originalCurrent);
            if (!base.equals(PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59()))) {
                throw held();
            }
            HostRegisteredAgentProtocol61.canonicalBytes(session.token(), 32); current(originalCurrent);
        }
        /**
         * Does nothing if no session was obtained. The owner session's token must differ from the
         * requester token, so this cleanup cannot end the host's session. cleanupIssued62 is set
         * before the call, so logout is attempted at most once.
         */
        void logoutOriginalOnWorker62(PortalClient portal, PortalClient.AccountSession owner) throws Exception {
            if (session == null) return;
            if (this.portal != portal || Thread.currentThread() != worker || cleanupIssued62
                    || owner == null || !email.equals(session.email())
                    || session.token().equals(owner.token())
                    || !base.equals(PortalClient.validateBaseUrl(
                    portal.originalAssignmentBaseUrl59()))) {
                throw held();
            }
            HostRegisteredAgentProtocol61.canonicalBytes(session.token(), 32); cleanupIssued62 = true;
            long began = System.nanoTime(); portal.logout(session.token());
            long elapsed = System.nanoTime() - began;
            // After logout, the thread, the 30-second bound and the base URL are checked again;
            // cleanupReturned62 is set only if all pass.
            if (Thread.currentThread() != worker || elapsed < 0
                    || elapsed >= 30_000_000_000L
                    || !base.equals(PortalClient.validateBaseUrl(
                    portal.originalAssignmentBaseUrl59()))) {
                throw held();
            }
            cleanupReturned62 = true;
        }
        @Override public String toString() {
            return "ActualExternalMoveRequesterLogin62[redacted,no-Host-authority]";
        }
    }
    /**
     * Wraps one pending response and its rows. The envelope supplies actor(), and every row shares
     * this list's Owner.
     */
    static final class PendingList {
        private final Owner owner; private final Map<String, Object> envelope;
        private final List<PendingRow> rows;
        private PendingList(Owner owner, Map<String, Object> envelope,
                List<Map<String, Object>> values) {
            this.owner = owner; this.envelope = HostExternalCompanyMoveProtocol62.freeze(envelope);
            ArrayList<PendingRow> built = new ArrayList<>();
            // Each row keeps a back-reference to this list, which is how confirmation and
            // execution reach the Owner.
            for (Map<String, Object> value : values) built.add(new PendingRow(this, value));
            // List.copyOf gives an unmodifiable list, so rows.contains(this) in
            // requireForOriginalJournal62 checks against a fixed set.
            this.rows = List.copyOf(built);
        }
        List<PendingRow> originalRows() { return rows; }
        String actor() { return (String) envelope.get("actorAccountId"); }
        @Override public String toString() {
            return "ActualOriginalHostPendingList62[metadata-only,redacted]";
        }
    }
    /**
     * One pending request. It is confirmed on the main thread and then executed on the worker.
     * That is why confirmed and journal are volatile: writes on one thread must be visible on the
     * other.
     */
    static final class PendingRow {
        private final PendingList originalList;
        private final Map<String, Object> fields;
        private volatile boolean confirmed;
        private volatile HostAssignmentJournal59.ExternalMovePending62 journal;
        private PendingRow(PendingList originalList, Map<String, Object> fields) {
            this.originalList = originalList;
            this.fields = HostExternalCompanyMoveProtocol62.freeze(fields);
        }
        String originalRequestId() { return (String) fields.get("requestId"); }
        String operationId() { return (String) fields.get("operationId"); }
        String device() { return (String) fields.get("deviceId"); }
        String destination() { return (String) fields.get("destinationCompanyId"); }
        String kind() { return (String) fields.get("kind"); }
        Map<String, Object> displayMetadata() { return fields; }
        /**
         * Must be called on the main thread with the dialog's own positive button, while the
         * dialog is showing and the button is attached, shown and enabled. Confirmation is
         * one-way; a second call is held.
         */
        void confirmOnMain(AlertDialog dialog, Button button,
                BooleanSupplier originalCurrent) throws Exception {
            if (Looper.myLooper() != Looper.getMainLooper() || confirmed || journal != null
                    || dialog == null || button == null) throw held();
            current(originalCurrent);
            if (!dialog.isShowing() || dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    != button || !button.isAttachedToWindow() || !button.isShown()
                    || !button.isEnabled()) throw held();
            long now = System.currentTimeMillis();
            // Expiry is exclusive: with expiresAt 1000 and now 1000 the row is held, while now 999
            // passes.
            if (now >= HostExternalCompanyMoveProtocol62.integer(fields, "expiresAt")) throw held();
            current(originalCurrent); confirmed = true;
        }
        /**
         * Run on the worker before the journal is created. It requires confirmation, no existing
         * journal, the same owner objects by reference and a row still in its list. Expiry is
         * checked again because time has passed since confirmation.
         */
        void requireForOriginalJournal62(HostAssignmentProcessOwner.MoveAccount62 auth,
                PortalClient portal, PortalClient.AccountSession host, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalSigningIdentity59 key)
                throws Exception {
            Owner owner = originalList.owner; owner.requireBeforePending();
            if (!confirmed || journal != null || owner.auth != auth || owner.portal != portal
                    || owner.hostSession != host || owner.store != store || owner.raw != raw
                    || owner.key != key || !originalList.rows.contains(this)) throw held();
            long now = System.currentTimeMillis();
            if (now >= HostExternalCompanyMoveProtocol62.integer(fields, "expiresAt")) throw held();
        }
        /**
         * A journal can be attached once, and only one whose belongsTo accepts this row;
         * value.requireOriginal runs after the assignment.
         */
        void retainOriginalJournal62(HostAssignmentJournal59.ExternalMovePending62 value)
                throws Exception {
            if (value == null || journal != null || !value.belongsTo(this)) throw held();
            journal = value; value.requireOriginal();
        }
        @Override public String toString() {
            return "ActualOriginalHostPendingRow62[metadata-only,redacted]";
        }
    }
    /**
     * Holds the validated prepare response and the canonical string computed from it, which is
     * what the host key signs.
     */
    static final class Preparation {
        private final Execution execution; private final Map<String, Object> fields;
        private final String canonical;
        private Preparation(Execution execution, Map<String, Object> fields, String canonical) {
            this.execution = execution;
            this.fields = HostExternalCompanyMoveProtocol62.freeze(fields);
            this.canonical = canonical;
        }
        /**
         * Returns the string to sign only while the execution is healthy and this is its current
         * preparation. The key must be the Owner's and its hash must equal identityKeyHash. The
         * prepare fields are also passed with the current time to currentTime, which may throw.
         * TRANSFER rows rerun the transfer-specific preparation checks.
         */
        String canonicalForOriginalIdentity62(GuestHostCredentialStore.OriginalSigningIdentity59 key)
                throws Exception {
            execution.requireOriginal(); HostRegisteredAgentProtocol61.currentTime(
                    fields, System.currentTimeMillis());
            if (execution.preparation != this || execution.owner.key != key
                    || !key.publicKeyHash59().equals(fields.get("identityKeyHash"))) throw held();
            if (execution.row.kind().equals("TRANSFER")) execution.requireTransferPreparation62(fields);
            return canonical;
        }
        /**
         * True only for the execution's own journal and current preparation, before any error.
         */
        boolean belongsTo(HostAssignmentJournal59.ExternalMovePending62 journal) {
            return execution.journal == journal && execution.preparation == this && execution.first == null;
        }
        String challenge() { return (String) fields.get("challengeId"); }
        String digest() { return (String) fields.get("requestDigest"); }
        Map<String, Object> negativeExpectation() { return fields; }
    }
    /**
     * Holds the checked execute response; its accessors read destination, result head, sequence
     * and version from it.
     */
    static final class Receipt {
        private final Execution execution; private final Map<String, Object> fields;
        private Receipt(Execution execution, Map<String, Object> fields) {
            this.execution = execution;
            this.fields = HostExternalCompanyMoveProtocol62.freeze(fields);
        }
        boolean belongsTo(HostAssignmentJournal59.ExternalMovePending62 journal) {
            return execution.journal == journal && execution.receipt == this
                    && execution.first == null;
        }
        /**
         * Each pair maps a scope key to a receipt field. For example, scope companyId must equal
         * receipt destinationCompanyId, and scope headRevision must equal resultRevision.
         * authorizationVersion is compared as a number, because the receipt holds it as a decimal
         * string.
         */
        void requireDestinationScope62(Map<String, Object> scope) throws Exception {
            execution.requireOriginal(); HostRegisteredAgentProtocol61.tuple(scope);
            String[][] equal = {{"deviceId", "deviceId"},
                    {"provenanceOwnerAccountId", "provenanceOwnerAccountId"},
                    {"companyId", "destinationCompanyId"}, {"headRevision", "resultRevision"},
                    {"headSequence", "resultSequence"}, {"identityKeyHash", "identityKeyHash"},
                    {"credentialHash", "credentialHash"}};
            for (String[] pair : equal) if (!Objects.equals(scope.get(pair[0]),
                    fields.get(pair[1]))) throw held();
            if (HostRegisteredAgentProtocol61.number(scope, "authorizationVersion")
                    != HostExternalCompanyMoveProtocol62.decimal(
                    (String) fields.get("authorizationVersion"), true)) throw held();
        }
        Map<String, Object> negativeExpectation() { return fields; }
        String head() { return (String) fields.get("resultRevision"); }
        String sequence() { return (String) fields.get("resultSequence"); }
        String company() { return (String) fields.get("destinationCompanyId"); }
        /**
         * Parses the receipt's decimal authorizationVersion string on each call; a parse failure
         * surfaces as IOException.
         */
        long version() throws IOException {
            return HostExternalCompanyMoveProtocol62.decimal(
                    (String) fields.get("authorizationVersion"), true);
        }
        long committedAt() throws IOException {
            return HostExternalCompanyMoveProtocol62.integer(fields, "committedAt");
        }
        @Override public String toString() {
            return "ActualExternalMoveReceipt62[association-metadata-only,no-physical-stop-proof]";
        }
    }
    /**
     * Fixes every identity a move depends on, plus the thread that created it. All later guards
     * compare against these references and against originalWorker.
     */
    private static final class Owner {
        /**
         * Captured at construction, so worker() rejects any other thread, including the main
         * thread.
         */
        final Thread originalWorker = Thread.currentThread();
        final HostAssignmentProcessOwner.MoveAccount62 auth; final PortalClient portal;
        final PortalClient.AccountSession hostSession; final RequesterLogin requester;
        final PortalClient.AccountSession requesterSession;
        final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        final GuestHostCredentialStore.OriginalKeyObservation61 observation;
        final HostAssignmentJournal59 store; final HostAssignmentJournal59.RawRecord raw;
        final CapabilityAuthorizationState floors; final OriginalRegistrationLocation61.Result location;
        final BooleanSupplier originalCurrent; final String device; final String base; final String host;
        final String credentialHash; final String requesterSessionHash;
        Owner(HostAssignmentProcessOwner.MoveAccount62 auth, PortalClient portal,
                PortalClient.AccountSession hostSession, RequesterLogin requester,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                GuestHostCredentialStore.OriginalKeyObservation61 observation, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, String device, CapabilityAuthorizationState floors,
                OriginalRegistrationLocation61.Result location, BooleanSupplier originalCurrent) throws Exception {
            if (Looper.myLooper() == Looper.getMainLooper()) throw held();
            this.auth = Objects.requireNonNull(auth); this.portal = Objects.requireNonNull(portal);
            this.hostSession = Objects.requireNonNull(hostSession);
            // The requester must already be logged in on this same thread; its session is copied
            // once and reused for all requests.
            this.requester = Objects.requireNonNull(requester); requester.requireActual(portal);
            this.requesterSession = requester.session;
            this.key = Objects.requireNonNull(key);
            this.observation = Objects.requireNonNull(observation);
            this.store = Objects.requireNonNull(store); this.raw = Objects.requireNonNull(raw);
            this.floors = Objects.requireNonNull(floors); this.location = location;
            this.originalCurrent = Objects.requireNonNull(originalCurrent);
            this.device = HostRegisteredAgentProtocol61.canonicalDevice(device);
            this.base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
            // The move source is decrypted only after a full guard pass. Its canonical form
            // becomes the host credential header for every Phase.
            requireBeforePending(); host = HostRegisteredAgentProtocol61.canonicalBytes(
                    store.decryptMoveSource62(auth, raw), 32);
            // Both hashes are SHA-256, Base64Url-encoded. credentialHash is compared with the
            // prepare response's credentialHash, and requesterSessionHash is passed into the
            // canonical string.
            credentialHash = hash(host); requesterSessionHash = hash(
                    HostRegisteredAgentProtocol61.canonicalBytes(requesterSession.token(), 32));
            HostRegisteredAgentProtocol61.canonicalBytes(requesterSession.token(), 32);
            requireBeforePending();
        }
        /**
         * Ordered checks: thread, predicate, requester login, account, base URL, stored move
         * source, key observation and key identity. The predicate is rechecked at the end. Any
         * failure throws, and the caller's step does not run.
         */
        void requireBeforePending() throws Exception {
            worker(); current(originalCurrent); requester.requireActual(portal);
            HostAssignmentProcessOwner.requireExternalCompanyMoveAccount62(
                    auth, portal, hostSession, store, raw, key);
            if (!base.equals(PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59())))
                throw held();
            store.requireCurrentMoveSource62(auth, raw, device, hostSession.email());
            observation.requireUnchanged();
            if (observation.existingKey() != key) throw held();
            key.requireExistingUpgradeIdentity59(); current(originalCurrent);
        }
        /**
         * Interruption counts as failure, so an interrupted worker stops at the next guard.
         */
        void worker() throws IOException {
            if (Thread.currentThread() != originalWorker || Thread.currentThread().isInterrupted()
                    || Looper.myLooper() == Looper.getMainLooper()) throw held();
        }
        @Override public String toString() {
            return "ActualExternalMoveOwner62[redacted,existing-identity-only]";
        }
    }
    /**
     * Single-use executor for one confirmed row. It records every Phase, so normal() can
     * revalidate them all. It also keeps the first error, which makes later guard calls fail.
     */
    static final class Execution {
        private final Owner owner; private final PendingRow row;
        private final List<Phase> phases = new ArrayList<>(); private boolean issued;
        private Throwable first; private HostAssignmentJournal59.ExternalMovePending62 journal;
        private Source source; private HostRegisteredAgentHttp61.Result registeredSource;
        private Map<String, Object> sourceScope; private TransferOwnerLocation62 ownerLocation;
        private Map<String, Object> personalPreview;
        private Preparation preparation; private Receipt receipt;
        private Execution(PendingRow row) { this.row = row; owner = row.originalList.owner; }
        /**
         * Steps in order: source discovery by row kind, Source check, journal begin, prepare,
         * canonical check, journaling the preparation, signing, execute and journaling the
         * receipt. Each step is bracketed by guard calls. Any exception is recorded and passed to
         * the journal, if one exists, then rethrown.
         */
        Receipt execute() throws Exception {
            owner.requireBeforePending();
            // issued is set before any I/O, so a second call is held even if the first failed
            // early.
            if (issued || first != null) throw held(); issued = true;
            try {
                // A TRANSFER resolves the owner location with the host session token, not the
                // requester token.
                if (row.kind().equals("TRANSFER")) {
                    String locationRequest = UUID.randomUUID().toString();
                    Phase locationPhase = new Phase(() -> {
                        // Before a journal exists the owner guard is used; once a journal exists,
                        // the stricter journal guard takes over.
                        if (journal == null) owner.requireBeforePending(); else requireOriginal();
                    }, owner.base, owner.hostSession.token(), owner.host);
                    phases.add(locationPhase);
                    Map<String, Object> locationFields = locationPhase.originalOwnerLocation62(Map.of(
                            "protocol", "1", "requestId", locationRequest,
                            "displayedDeviceId", owner.device));
                    locationPhase.normal(); owner.requireBeforePending(); normal();
                    ownerLocation = new TransferOwnerLocation62(
                            this, locationRequest, locationFields, locationPhase);
                    // Only a company with a head needs a verified registered source. Its scope is
                    // kept for the later comparison against the prepare response.
                    if (ownerLocation.headPresent) {
                        HostRegisteredAgentHttp61.Request cold=HostRegisteredAgentHttp61
                                .openMoveSource62(owner.auth, owner.portal, owner.hostSession,
                                owner.key, owner.store, owner.raw, owner.device, owner.floors,
                                owner.originalCurrent);
                        registeredSource = cold.verify();
                        if (!registeredSource.registered() || !registeredSource.belongsToMove62(
                                owner.auth, owner.store, owner.raw, owner.portal,
                                owner.hostSession, owner.key)) throw held();
                        sourceScope = registeredSource.scopeForStore();
                    }
                } else if (row.kind().equals("BIND") && owner.location != null
                        && owner.location.existingCompanyBindCandidate61()
                        && owner.auth.originalAuthForPersonalBind62() != null
                        && owner.location.belongsTo(owner.auth.originalAuthForPersonalBind62(),
                        owner.portal, owner.hostSession, owner.store, owner.raw,
                        owner.observation) && !owner.location.needsConfirmation()
                        && owner.device.equals(owner.location.resolved())) {
                    String previewRequest = UUID.randomUUID().toString();
                    // The preview uses the requester token. Its route does not carry the host
                    // credential header, as the Phase code shows.
                    personalPreview = postBeforePending("preview", Map.of(
                            "protocol", "2", "requestId", previewRequest,
                            "deviceId", owner.device, "destinationCompanyId", row.destination()));
                    HostCompanyMoveApprovalProtocol61.preview(personalPreview,
                            previewRequest, owner.device, row.destination(),
                            (String) row.fields.get("provenanceOwnerAccountId"),
                            owner.key.publicKeyHash59(), System.currentTimeMillis());
                } else throw held();
                // All phases so far are revalidated before the Source is built, so a stale or
                // failed exchange cannot become a journal source.
                owner.requireBeforePending(); normal();
                source = new Source(this, registeredSource, personalPreview);
                source.requireBeforeJournal62();
                // The journal begins before prepare, so every later failure is reported through
                // journal.failed. Errors before this point leave nothing journaled.
                journal = owner.store.beginExternalCompanyMove62(
                        owner.auth, owner.portal, owner.raw, row, owner.key,
                        owner.observation, owner.hostSession, source, owner.originalCurrent);
                row.retainOriginalJournal62(journal); requireOriginal();
                // Prepare reuses the pending row's request id and sends the existing public key.
                Map<String, Object> rawPreparation = post("prepare", Map.of(
                        "protocol", "2", "requestId", row.originalRequestId(), "deviceId", owner.device,
                        "hostIdentityPublicKey", owner.key.existingPublicKey61()));
                // The canonical string combines the prepare response, the row, local hashes, the
                // key hash and the greatest recorded floor, checked at the current time.
                String canonical = HostExternalCompanyMoveProtocol62.canonical(rawPreparation,
                        row.fields, owner.requesterSessionHash, owner.key.publicKeyHash59(),
                        owner.credentialHash, owner.floors.greatestRecordedMetadata59(),
                        System.currentTimeMillis());
                if (row.kind().equals("TRANSFER")) {
                    requireTransferPreparation62(rawPreparation);
                } else {
                    // For a BIND, each preview field must equal the matching prepare field. For
                    // example, preview headRevision must equal prepare expectedHeadRevision, and
                    // authorizationVersion must equal expectedAuthorizationVersion.
                    for (String[] pair : new String[][]{{"deviceId", "deviceId"},
                            {"provenanceOwnerAccountId", "provenanceOwnerAccountId"},
                            {"sourceCompanyId", "sourceCompanyId"},
                            {"headRevision", "expectedHeadRevision"},
                            {"headSequence", "expectedHeadSequence"},
                            {"authorizationVersion", "expectedAuthorizationVersion"},
                            {"identityKeyHash", "identityKeyHash"}}) {
                        if (!Objects.equals(personalPreview.get(pair[0]), rawPreparation.get(pair[1]))) {
                            throw held();
                        }
                    }
                }
                requireOriginal(); normal();
                preparation = new Preparation(this, rawPreparation, canonical);
                // The preparation is journaled before signing, so the signed request is recorded
                // before the proof exists.
                journal.journalExternalMovePreparation62(preparation); requireOriginal();
                String proof = owner.key.signOriginalExternalCompanyMove62(preparation); requireOriginal();
                Map<String, Object> rawReceipt = post("execute", Map.of(
                        "protocol", "2", "requestId", row.originalRequestId(),
                        "challengeId", rawPreparation.get("challengeId"), "deviceId", owner.device,
                        "proof", proof));
                // The execute response is validated against the prepare response at the current
                // time before a Receipt is built.
                Map<String, Object> checkedReceipt = HostExternalCompanyMoveProtocol62.receipt(
                        rawReceipt, rawPreparation, System.currentTimeMillis());
                requireOriginal(); normal(); receipt = new Receipt(this, checkedReceipt);
                journal.journalExternalMoveReceipt62(receipt); requireOriginal();
                return receipt;
            } catch (Exception | Error error) {
                // Only the first error is kept. journal.failed is called only after a journal was
                // begun.
                if (first == null) first = error; if (journal != null) journal.failed(error); throw error;
            }
        }
        /**
         * Used before a journal exists; its guard switches to requireOriginal if a journal appears
         * later.
         */
        private Map<String, Object> postBeforePending(String route, Map<String, Object> body)
                throws Exception {
            Phase phase = new Phase(() -> {
                if (journal == null) owner.requireBeforePending(); else requireOriginal();
            }, owner.base, owner.requesterSession.token(), owner.host);
            phases.add(phase); return phase.post(route, body);
        }
        /**
         * Requires a journal to exist: the guard is requireOriginal, which throws while journal is
         * null.
         */
        private Map<String, Object> post(String route, Map<String, Object> body) throws Exception {
            Phase phase = new Phase(this::requireOriginal, owner.base, owner.requesterSession.token(), owner.host);
            phases.add(phase); return phase.post(route, body);
        }
        /**
         * Journal-stage guard. It checks the worker and the predicate and that the requester is
         * still valid. There must be no error, and the journal must match the row both ways. It
         * then checks the key observation, the base URL and the pending-move account, and finally
         * the predicate again.
         */
        private void requireOriginal() throws Exception {
            owner.worker(); current(owner.originalCurrent); owner.requester.requireActual(owner.portal);
            if (first != null || journal == null || row.journal != journal
                    || !journal.belongsTo(row)) throw held();
            journal.requireOriginal(); owner.observation.requireUnchanged();
            if (owner.observation.existingKey() != owner.key || !owner.base.equals(
                    PortalClient.validateBaseUrl(owner.portal.originalAssignmentBaseUrl59()))) throw held();
            HostAssignmentProcessOwner.requireExternalCompanyMovePending62(
                    owner.auth, owner.portal, owner.hostSession, owner.store, journal, owner.key);
            current(owner.originalCurrent);
        }
        /**
         * Revalidates every recorded Phase, so one failed or slow exchange fails every later step.
         */
        private void normal() throws Exception { for (Phase phase : phases) phase.normal(); }
        /**
         * A headless company must expect revision "ABSENT" and sequence "0", with no registered
         * source. A company with a head must have a registered source that accepts this journal
         * and matches the prepare response.
         */
        private void requireTransferPreparation62(Map<String, Object> raw) throws Exception {
            requireOriginal(); normal();
            if (!row.kind().equals("TRANSFER") || ownerLocation == null) throw held();
            ownerLocation.requireActualPreparation62(raw);
            if (!ownerLocation.headPresent) {
                if (registeredSource != null || sourceScope != null
                        || !"ABSENT".equals(raw.get("expectedHeadRevision"))
                        || !"0".equals(raw.get("expectedHeadSequence"))) throw held();
            } else {
                if (registeredSource == null || sourceScope == null) throw held();
                registeredSource.requireExternalMoveSource62(journal);
                HostExternalCompanyMoveProtocol62.registeredTransferSource62(sourceScope, raw);
            }
        }
        @Override public String toString() {
            return "ActualOriginalHostExternalMoveExecution62[redacted,no-stopped-proof]";
        }
    }
    /**
     * One HTTP exchange per instance. The flags record how it closed, and the timing fields
     * enforce a 15-second budget from construction. The thread is bound to the creator.
     */
    private static final class Phase {
        final OriginalGuard original; final Thread worker = Thread.currentThread();
        final String base; final String account; final String host; final long began = System.nanoTime();
        HttpURLConnection connection; Throwable first; long normalClosedAt = -1;
        boolean returned; boolean outputClosed; boolean inputClosed; boolean disconnected;
        Phase(OriginalGuard original, String base, String account, String host) throws Exception {
            this.original = Objects.requireNonNull(original);
            this.base = PortalClient.validateBaseUrl(base);
            // The bearer token and the host credential are both passed through canonicalBytes with
            // the argument 32 before use.
            this.account = HostRegisteredAgentProtocol61.canonicalBytes(account, 32);
            this.host = HostRegisteredAgentProtocol61.canonicalBytes(host, 32);
        }
        Map<String, Object> post(String route, Map<String, Object> body) throws Exception {
            // Only these four route names are accepted; any other name is held before a connection
            // opens.
            if (!Set.of("pending", "preview", "prepare", "execute").contains(route)) throw held();
            return exchangeOriginal62("/api/v1/companies/host-move61/" + route, body, false, route);
        }
        Map<String, Object> originalOwnerLocation62(Map<String, Object> body) throws Exception {
            return exchangeOriginal62("/api/v1/devices/original-registration61/resolve",
                    body, true, "");
        }
        /**
         * The ternary binds as locationRoute ? A : (B || C). A non-location call must name an
         * allowed route whose path is exactly the company-move prefix plus that route.
         */
        private Map<String, Object> exchangeOriginal62(String path, Map<String, Object> body,
                boolean locationRoute, String expectedRoute) throws Exception {
            if (locationRoute
                    ? !"/api/v1/devices/original-registration61/resolve".equals(path)
                    : !Set.of("pending", "preview", "prepare", "execute").contains(expectedRoute)
                    || !("/api/v1/companies/host-move61/" + expectedRoute).equals(path)) {
                throw held();
            }
            try {
                // The budget is checked before connecting, so an already failed or expired Phase
                // never opens a connection.
                budget(); connection = (HttpURLConnection) new URL(base + path).openConnection();
                // Redirects and caching are off; the 8-second timeouts are tightened further by
                // budget().
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setConnectTimeout(8_000); connection.setReadTimeout(8_000);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + account);
                // The location route and the pending, prepare and execute routes also carry the Host credential.
                if (locationRoute) {
                    connection.setRequestProperty(
                            "X-Front-Support-Original-Host-Credential", host);
                } else if (Set.of("pending", "prepare", "execute").contains(expectedRoute)) {
                    connection.setRequestProperty("X-Front-Support-Host-Credential", host);
                }
                connection.setRequestProperty("Cookie", "");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The JSON body bytes are zeroed in the finally block whether or not the write
                // succeeds.
                byte[] bytes = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
                try {
                    // The limit is 32 * 1024 = 32768 bytes, checked before any byte is sent.
                    if (bytes.length > 32 * 1024) throw held();
                    // Fixed-length mode sends exactly bytes.length bytes with a Content-Length
                    // header.
                    connection.setFixedLengthStreamingMode(bytes.length); budget();
                    try (OutputStream output = connection.getOutputStream()) {
                        budget(); output.write(bytes); budget();
                    }
                    outputClosed = true;
                } finally {
                    Arrays.fill(bytes, (byte) 0);
                }
                // Any status other than 200 is held; the body is then not read.
                budget(); if (connection.getResponseCode() != 200) throw held();
                budget(); String contentType = connection.getContentType();
                // An unknown length of -1 passes here and is bounded by the read loop. Content
                // types are compared in lower case: "application/json; charset=UTF-8" passes,
                // while "text/json" and a non-UTF-8 charset fail.
                if (connection.getContentLengthLong() > 32 * 1024 || contentType == null
                        || !contentType.toLowerCase(Locale.ROOT).matches(
                        "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) throw held();
                byte[] sensitive = null;
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream buffered = new ByteArrayOutputStream()) {
                    // Reads in 2048-byte chunks, checking the budget around each read.
                    byte[] chunk = new byte[2_048];
                    for (;;) {
                        budget(); int count = input.read(chunk); budget(); if (count == -1) break;
                        // The limit is written as size > 32768 - count to keep the sum from
                        // overflowing. With 31000 buffered and 2048 read, 31000 > 30720, so the
                        // response is held.
                        if (count < 0 || buffered.size() > 32 * 1024 - count) throw held();
                        buffered.write(chunk, 0, count);
                    }
                    sensitive = buffered.toByteArray();
                }
                inputClosed = true;
                String json;
                try {
                    // Strict decoding throws on malformed or unmappable input rather than
                    // substituting replacement characters.
                    json = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(sensitive)).toString();
                } finally {
                    // The raw response bytes are zeroed after decoding, including when decoding
                    // throws.
                    Arrays.fill(sensitive, (byte) 0);
                }
                Map<String, Object> actual = HostRegisteredAgentProtocol61.parse(json);
                budget();
                return actual;
            } catch (Exception | Error error) {
                // Only the first error is kept; a recorded error makes every later budget() and
                // normal() call fail.
                if (first == null) first = error;
                throw error;
            } finally {
                // Always disconnects. A failure during disconnect is recorded and thrown, which
                // replaces any exception already in flight.
                if (connection != null) {
                    try { connection.disconnect(); disconnected = true; }
                    catch (RuntimeException | Error error) { if (first == null) first = error; throw error; }
                }
                // Only a clean exchange is stamped as returned, after a final budget check. All
                // streams must be closed and the total time must be under 15 seconds.
                if (first == null) try {
                    budget(); long complete = System.nanoTime(); long elapsed = complete - began;
                    if (!outputClosed || !inputClosed || !disconnected || elapsed < 0
                            || elapsed >= 15_000_000_000L) throw held();
                    normalClosedAt = complete; returned = true;
                } catch (Exception | Error error) { if (first == null) first = error; throw error; }
            }
        }
        /**
         * Verifies a completed clean exchange, running the guard before and after the checks.
         * Calling this on an unfinished Phase is held, because the flags are still false.
         */
        void normal() throws Exception {
            if (Thread.currentThread() != worker || first != null) throw held(); original.require();
            long elapsed = normalClosedAt - began;
            if (first != null || !outputClosed || !inputClosed || !disconnected || !returned
                    || elapsed < 0 || elapsed >= 15_000_000_000L) throw held(); original.require();
        }
        /**
         * Checks the thread, the error state and the guard, then the 15-second budget. The read
         * timeout shrinks to the time left: at 10 s elapsed it becomes min(8000, 5000) = 5000 ms.
         * Near the limit it is clamped to 1 ms.
         */
        private void budget() throws Exception {
            if (Thread.currentThread() != worker || first != null) throw held(); original.require();
            long elapsed = System.nanoTime() - began;
            if (elapsed < 0 || elapsed >= 15_000_000_000L) throw held();
            if (connection != null) connection.setReadTimeout((int) Math.max(1, Math.min(
                    8_000, (15_000_000_000L - elapsed) / 1_000_000)));
        }
    }
    /**
     * A null predicate or a false result both throw.
     */
    private static void current(BooleanSupplier predicate) throws IOException {
        if (predicate == null || !predicate.getAsBoolean()) throw held();
    }
    /**
     * Hashes the UTF-8 bytes with SHA-256 and encodes them with Base64Url.encode; the input bytes
     * are zeroed afterwards.
     */
    private static String hash(String canonical) throws Exception {
        byte[] bytes = canonical.getBytes(StandardCharsets.UTF_8);
        try { return Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(bytes)); }
        finally { java.util.Arrays.fill(bytes, (byte) 0); }
    }
    /**
     * Owner location for a TRANSFER, checked against the pending row. It stays usable for 60
     * seconds after construction, while its Phase and the execution remain healthy.
     */
    private static final class TransferOwnerLocation62 {
        private final Execution execution;
        private final PendingRow row;
        private final Phase phase;
        private final Map<String, Object> fields;
        private final long observed = System.nanoTime();
        private final boolean headPresent;
        private TransferOwnerLocation62(Execution execution, String requestId,
                Map<String, Object> rawFields, Phase phase) throws Exception {
            this.execution = execution; this.row = execution.row; this.phase = phase;
            // The guard and the Phase are checked before the raw fields are parsed or compared.
            Owner owner = execution.owner; owner.requireBeforePending(); phase.normal();
            OriginalRegistrationLocationProtocol61.parse(rawFields, requestId, owner.device);
            // Actor, tenant and authorizationVersion must equal the row's provenance owner, source
            // company and version. The tenant must be an organization with an identity present.
            // The version must be at least the greatest recorded floor.
            if (!owner.device.equals(rawFields.get("resolvedDeviceId"))
                    || !"ORIGINAL_DEVICE_ID_UNCHANGED".equals(rawFields.get("disposition"))
                    || !row.fields.get("provenanceOwnerAccountId").equals(
                    rawFields.get("actorAccountId"))
                    || !row.fields.get("sourceCompanyId").equals(rawFields.get("tenantId"))
                    || !row.fields.get("authorizationVersion").equals(
                    rawFields.get("authorizationVersion"))
                    || !"ORGANIZATION".equals(rawFields.get("tenantType"))
                    || !Boolean.TRUE.equals(rawFields.get("identityPresent"))
                    || HostExternalCompanyMoveProtocol62.decimal(
                    (String) rawFields.get("authorizationVersion"), true)
                    < owner.floors.greatestRecordedMetadata59()) throw held();
            fields = HostExternalCompanyMoveProtocol62.freeze(rawFields);
            headPresent = (Boolean) rawFields.get("headPresent");
        }
        /**
         * Uses the guard for the current stage. The age must be under 60 seconds: 59e9 ns passes
         * and 60e9 ns fails. The Phase must still be recorded on this execution.
         */
        private void requireCurrent62() throws Exception {
            if (execution.journal == null) execution.owner.requireBeforePending();
            else execution.requireOriginal();
            long age = System.nanoTime() - observed;
            if (execution.ownerLocation != this || execution.row != row
                    || execution.first != null || !execution.phases.contains(phase) ||
                    age < 0 || age >= 60_000_000_000L) throw held();
            phase.normal(); execution.normal();
        }
        /**
         * The prepare response must describe a TRANSFER from an organization with the located
         * actor, tenant and version, this device, key hash and credential hash. The last test
         * requires a head revision other than "ABSENT" when a head is present, and "ABSENT" when
         * none is.
         */
        private void requireActualPreparation62(Map<String, Object> raw) throws Exception {
            requireCurrent62(); Owner owner = execution.owner;
            if (!"TRANSFER".equals(raw.get("kind"))
                    || !"ORGANIZATION".equals(raw.get("sourceTenantType"))
                    || !fields.get("actorAccountId").equals(raw.get("provenanceOwnerAccountId"))
                    || !fields.get("tenantId").equals(raw.get("sourceCompanyId"))
                    || !fields.get("authorizationVersion").equals(
                    raw.get("expectedAuthorizationVersion"))
                    || !owner.device.equals(raw.get("deviceId"))
                    || !owner.key.publicKeyHash59().equals(raw.get("identityKeyHash"))
                    || !owner.credentialHash.equals(raw.get("credentialHash"))
                    || headPresent == "ABSENT".equals(raw.get("expectedHeadRevision")))
                throw held();
        }
        @Override public String toString() {
            return "ActualTransferOwnerLocation62[location-only,not-Ready,redacted]";
        }
    }
    /**
     * Every guard failure uses this message, so callers cannot tell from the text which check
     * failed.
     */
    private static IOException held() {
        return new IOException("Original on-Host company request remains held; no replacement request, identity or physical Stop was asserted");
    }
}
