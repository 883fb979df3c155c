/*
 * Runs a company-move approval with a portal over three steps, all answered by JSON from HTTP POST
 * calls. preview() runs off the main thread: it posts to "preview", checks the reply and returns a
 * Preview. The dialog's positive button then marks that Preview confirmed on the main thread.
 * executeOriginal() builds a single-use Execution on a worker thread. Its execute() posts
 * "request", "prepare" and "execute" in that order, journals each result into the pending record
 * and signs the prepared canonical string. Before every network step the caller's BooleanSupplier,
 * the journal and the guest custody are checked again, and a failed check throws the IOException
 * from held().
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/** Original-only company-bind portal state machine. */
final class HostCompanyMoveApprovalHttp61 {
    private HostCompanyMoveApprovalHttp61() {
    }

    /**
     * Snapshot of one checked preview, tied to the exact objects that produced it. belongsTo and
     * requireBeforePending compare these by reference, so an equal but distinct session or record
     * does not match.
     */
    static final class Preview {
        private final HostAssignmentProcessOwner.AuthTicket59 auth;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final HostAssignmentJournal59 store;
        private final HostAssignmentJournal59.RawRecord raw;
        private final String device;
        private final String host;
        private final String publicKey;
        private final GuestHostCredentialStore.ClaimedGuestCustody61 guest;
        private final Map<String, Object> fields;
        /**
         * Set only by confirmOnMain. executeOriginal and requireBeforePending refuse to go on
         * while it is false.
         */
        private boolean confirmed;

        private Preview(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
                        PortalClient.AccountSession session,
                        GuestHostCredentialStore.OriginalSigningIdentity59 key, HostAssignmentJournal59 store,
                        HostAssignmentJournal59.RawRecord raw, String device, String host, String publicKey,
                        GuestHostCredentialStore.ClaimedGuestCustody61 guest, Map<String, Object> fields) {
            this.auth = auth;
            this.portal = portal;
            this.session = session;
            this.key = key;
            this.store = store;
            this.raw = raw;
            this.device = device;
            this.host = host;
            this.publicKey = publicKey;
            this.guest = guest;
            // Copied into a new LinkedHashMap before wrapping, so later changes to the caller's
            // map cannot reach the preview, and key order is kept.
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
        }

        boolean belongsTo(HostAssignmentProcessOwner.AuthTicket59 expectedAuth,
                          PortalClient expectedPortal,
                          PortalClient.AccountSession expectedSession,
                          HostAssignmentJournal59 expectedStore,
                          HostAssignmentJournal59.RawRecord expectedRaw,
                          GuestHostCredentialStore.OriginalSigningIdentity59 expectedKey) {
            return auth == expectedAuth
                    && portal == expectedPortal
                    && session == expectedSession
                    && store == expectedStore
                    && raw == expectedRaw
                    && key == expectedKey;
        }

        /**
         * Accepts a confirmation only on the main looper, only once, and only when the given
         * button is the showing dialog's positive button and is attached and visible. A stale or
         * hidden dialog, or some other button, is refused.
         */
        void confirmOnMain(AlertDialog dialog, Button button, BooleanSupplier current) throws Exception {
            if (Looper.myLooper() != Looper.getMainLooper() || confirmed || dialog == null || button == null
                    || !dialog.isShowing() || dialog.getButton(AlertDialog.BUTTON_POSITIVE) != button
                    || !button.isAttachedToWindow() || !button.isShown()) {
                throw held();
            }
            // The confirmation must fall inside the server's window, observedAt <= now <
            // previewExpiresAt. For example, with observedAt 1000 and previewExpiresAt 61000, a
            // click at now 61000 throws.
            long now = System.currentTimeMillis();
            if (now < HostRegisteredAgentProtocol61.number(fields, "observedAt")
                    || now >= HostRegisteredAgentProtocol61.number(fields, "previewExpiresAt")) {
                throw held();
            }
            require(current);
            // Set only after every check passes, so a refused click leaves the preview unconfirmed
            // and a later click can still succeed.
            confirmed = true;
        }

        /**
         * The opposite thread rule from confirmOnMain: this must run off the main looper, and only
         * after confirmation.
         */
        void requireBeforePending(HostAssignmentProcessOwner.AuthTicket59 expectedAuth,
                                  HostAssignmentJournal59 expectedStore,
                                  HostAssignmentJournal59.RawRecord expectedRaw,
                                  BooleanSupplier current) throws Exception {
            if (auth != expectedAuth || store != expectedStore || raw != expectedRaw || !confirmed
                    || Looper.myLooper() == Looper.getMainLooper()) {
                throw held();
            }
            require(current);
            // Journal and custody are checked again here because time has passed since the dialog
            // was confirmed.
            store.requireColdOriginal(raw, device, session.email());
            guest.requireCurrent(raw);
        }

        String company() { return (String) fields.get("destinationCompanyId"); }
        String device() { return device; }
        String keyHash() { return key.publicKeyHash59(); }
        String version() { return (String) fields.get("authorizationVersion"); }
        /**
         * Hashes the UTF-8 bytes of the host string decrypted in preview(). Execution passes the
         * result to the prepare check.
         */
        String credentialHash() throws Exception {
            return HostFirstCompanyBindingProtocol61.hash(host.getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Fixed text, so logging a Preview never prints its fields or its host string.
         */
        @Override
        public String toString() {
            return "OriginalOwnerCompanyBindPreview61[metadata-only,redacted]";
        }
    }

    /**
     * Holds the checked "prepare" reply and the canonical string that
     * HostCompanyMoveApprovalProtocol61.prepared returned. Map.copyOf throws on null keys or
     * values, and its result cannot be changed.
     */
    static final class Preparation {
        private final Execution execution;
        private final Map<String, Object> fields;
        private final String canonical;

        private Preparation(Execution execution, Map<String, Object> fields, String canonical) {
            this.execution = execution;
            this.fields = Map.copyOf(fields);
            this.canonical = canonical;
        }

        String challenge() { return (String) fields.get("challengeId"); }
        String digest() { return (String) fields.get("requestDigest"); }

        /**
         * Releases the canonical string only while the execution passes requireOriginal and this
         * is still its current preparation. The given key must also be the preview's key object,
         * and its hash must equal the server's identityKeyHash.
         */
        String canonicalForOriginalIdentity61(GuestHostCredentialStore.OriginalSigningIdentity59 expectedKey)
                throws Exception {
            execution.requireOriginal();
            HostRegisteredAgentProtocol61.currentTime(fields, System.currentTimeMillis());
            if (execution.prepared != this || execution.preview.key != expectedKey
                    || !expectedKey.publicKeyHash59().equals(fields.get("identityKeyHash"))) {
                throw held();
            }
            return canonical;
        }

        /**
         * True only while no failure has been recorded in execution.first, so a failed run disowns
         * its own records.
         */
        boolean belongsTo(HostAssignmentJournal59.FirstBindPending61 pending) {
            return execution.pending == pending && execution.prepared == this && execution.first == null;
        }
    }

    /**
     * Result of the "request" phase. It is journaled before "prepare" is posted.
     */
    static final class Requested {
        private final Execution execution;
        private final Map<String, Object> fields;

        private Requested(Execution execution, Map<String, Object> fields) {
            this.execution = execution;
            this.fields = Map.copyOf(fields);
        }

        boolean belongsTo(HostAssignmentJournal59.FirstBindPending61 pending) {
            return execution.pending == pending && execution.requestReceipt == this && execution.first == null;
        }

        String id() { return (String) fields.get("requestId"); }

        @Override
        public String toString() {
            return "ActualOwnerCompanyBindRequest61[pending-metadata-only,redacted]";
        }
    }

    /**
     * Final "execute" result. belongsTo follows the same identity and no-failure rule as the other
     * step records.
     */
    static final class Receipt {
        private final Execution execution;
        private final Map<String, Object> fields;

        private Receipt(Execution execution, Map<String, Object> fields) {
            this.execution = execution;
            this.fields = Map.copyOf(fields);
        }

        boolean belongsTo(HostAssignmentJournal59.FirstBindPending61 pending) {
            return execution.pending == pending && execution.receipt == this && execution.first == null;
        }

        void requireScope(Map<String, Object> expected) throws Exception {
            HostCompanyMoveApprovalProtocol61.scopeAfterReceipt(expected, fields);
        }

        String head() { return (String) fields.get("resultRevision"); }
        long version() throws Exception {
            return HostCompanyMoveApprovalProtocol61.positive(fields, "authorizationVersion");
        }
        long committedAt() throws Exception { return HostRegisteredAgentProtocol61.number(fields, "committedAt"); }
        String outcome() { return (String) fields.get("outcome"); }

        @Override
        public String toString() {
            return "ActualOwnerCompanyBindReceipt61[metadata-only,no-peer-stop-proof]";
        }
    }

    /**
     * Must run off the main thread. The location must be a bind candidate, and the guest custody
     * must belong to exactly these objects, before anything is decrypted or sent.
     */
    static Preview preview(HostAssignmentProcessOwner.AuthTicket59 auth,
                           PortalClient portal,
                           PortalClient.AccountSession session,
                           GuestHostCredentialStore.OriginalSigningIdentity59 key,
                           HostAssignmentJournal59 store,
                           HostAssignmentJournal59.RawRecord raw,
                           String device,
                           String destination,
                           OriginalRegistrationLocation61.Result location,
                           GuestHostCredentialStore.ClaimedGuestCustody61 guest,
                           BooleanSupplier current) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper() || location == null
                || !location.existingCompanyBindCandidate61() || guest == null
                || !guest.belongsTo(auth, portal, session, store, raw, key)) {
            throw held();
        }
        guest.requireLocation(location);
        // A fresh request id. The preview check later receives the same id to compare against the
        // reply.
        String request = UUID.randomUUID().toString();
        key.requireExistingUpgradeIdentity59();
        // Kept as the host string. Only phases built with hostHeader true send it, and this
        // preview phase passes false.
        String host = HostRegisteredAgentProtocol61.canonicalBytes(store.decryptColdOriginal(raw), 32);
        String publicKey = key.existingPublicKey61();
        Thread owner = Thread.currentThread();
        // Guard run before the request and at each budget tick. It is bound to the calling thread,
        // so a call from any other thread fails. It also repeats the supplier, journal and custody
        // checks.
        Guard guard = () -> {
            if (Thread.currentThread() != owner) throw held();
            require(current);
            store.requireColdOriginal(raw, device, session.email());
            guest.requireCurrent(raw);
        };
        Phase phase = new Phase(guard, PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59()),
                session.token(), host, false);
        Map<String, Object> response = phase.post("preview",
                Map.of("protocol", "2", "requestId", request, "deviceId", device, "destinationCompanyId", destination));
        HostCompanyMoveApprovalProtocol61.preview(response, request, device, destination,
                location.actorForFirstBind61(), key.publicKeyHash59(), System.currentTimeMillis());
        // Checks run after the reply was validated: the guard again, then requireNormal to prove
        // the phase wrote, read, disconnected and recorded no failure.
        guard.check();
        phase.requireNormal();
        return new Preview(auth, portal, session, key, store, raw, device, host, publicKey, guest, response);
    }

    /**
     * Builds an execution only from a confirmed preview that the pending record accepts through
     * belongsToMove.
     */
    static Execution executeOriginal(Preview preview,
                                     HostAssignmentJournal59.FirstBindPending61 pending,
                                     BooleanSupplier current) throws Exception {
        if (preview == null || pending == null || !preview.confirmed || !pending.belongsToMove(preview)) {
            throw held();
        }
        return new Execution(preview, pending, current);
    }

    /**
     * Single use. worker is the thread that built it, and requireOriginal refuses every other
     * thread. So construction, execute() and every check must run on that one thread.
     */
    static final class Execution {
        private final Preview preview;
        private final HostAssignmentJournal59.FirstBindPending61 pending;
        private final BooleanSupplier current;
        private final List<Phase> phases = new ArrayList<>();
        private final Thread worker = Thread.currentThread();
        private Map<String, Object> requested;
        private Requested requestReceipt;
        private Preparation prepared;
        private Receipt receipt;
        /**
         * The earliest failure. Once set, requireOriginal always throws and every belongsTo
         * returns false, so nothing later in the run can proceed.
         */
        private Throwable first;
        private boolean issued;

        private Execution(Preview preview, HostAssignmentJournal59.FirstBindPending61 pending,
                          BooleanSupplier current) throws Exception {
            this.preview = preview;
            this.pending = pending;
            this.current = Objects.requireNonNull(current);
            requireOriginal();
        }

        Receipt execute() throws Exception {
            requireOriginal();
            // issued is set before the try block, so a second call throws even after a failed
            // first run.
            if (issued) throw held();
            issued = true;
            try {
                // The request repeats the values the preview showed as expected values.
                // acknowledgeMove is always true.
                Map<String, Object> p = preview.fields;
                Map<String, Object> body = new LinkedHashMap<>();
                body.put("protocol", "2");
                body.put("operationId", pending.binding());
                body.put("deviceId", preview.device);
                body.put("destinationCompanyId", preview.company());
                body.put("expectedSourceCompanyId", p.get("sourceCompanyId"));
                body.put("expectedProvenanceOwnerAccountId", p.get("provenanceOwnerAccountId"));
                body.put("expectedHeadRevision", p.get("headRevision"));
                body.put("expectedHeadSequence", p.get("headSequence"));
                body.put("expectedAuthorizationVersion", preview.version());
                body.put("expectedIdentityKeyHash", preview.keyHash());
                body.put("expectedSelectionIntentCompanyId", p.get("selectionIntentCompanyId"));
                body.put("expectedSelectionIntentRevision", p.get("selectionIntentRevision"));
                body.put("acknowledgeMove", true);
                // The request phase is sent without the host credential header. prepare and
                // execute send it.
                requested = post("request", body, false);
                // The reply is checked against the preview fields, the binding and the current
                // time before anything is journaled.
                HostCompanyMoveApprovalProtocol61.pending(requested, p, pending.binding(), System.currentTimeMillis());
                requireOriginal();
                requireNormal();
                // The Requested record is journaled before "prepare" is posted, so the pending
                // record holds the server request id before any signing happens.
                requestReceipt = new Requested(this, requested);
                pending.journalMoveRequest(requestReceipt);
                requireOriginal();

                Map<String, Object> response = post("prepare",
                        Map.of("protocol", "2", "requestId", requested.get("requestId"), "deviceId", preview.device,
                                "hostIdentityPublicKey", preview.publicKey), true);
                // Hash of the bearer token. Together with the host credential hash, it goes to
                // prepared(), which returns the canonical string to sign.
                String sessionHash = HostFirstCompanyBindingProtocol61.hash(
                        preview.session.token().getBytes(StandardCharsets.UTF_8));
                String canonical = HostCompanyMoveApprovalProtocol61.prepared(
                        response, p, requested, sessionHash, preview.credentialHash());
                HostRegisteredAgentProtocol61.currentTime(response, System.currentTimeMillis());
                prepared = new Preparation(this, response, canonical);
                // The preparation is journaled before the signing key is used.
                pending.journalMovePreparation(prepared);
                String proof = preview.key.signOriginalCompanyBind61(prepared);
                requireOriginal();

                Map<String, Object> committed = post("execute",
                        Map.of("protocol", "2", "requestId", requested.get("requestId"), "challengeId",
                                response.get("challengeId"), "deviceId", preview.device, "proof", proof), true);
                // The committed reply is checked against the prepare reply, which carries
                // challengeId, before a Receipt is built.
                HostCompanyMoveApprovalProtocol61.receipt(committed, response);
                requireOriginal();
                requireNormal();
                receipt = new Receipt(this, committed);
                pending.journalMoveReceipt(receipt);
                requireOriginal();
                return receipt;
            } catch (Exception | Error failure) {
                if (first == null) first = failure;
                pending.failed(failure);
                throw failure;
            }
        }

        /**
         * Every call builds a new Phase whose guard is requireOriginal. All phases stay in the
         * list, so requireNormal also checks the earlier ones again.
         */
        private Map<String, Object> post(String phase, Map<String, Object> body, boolean host) throws Exception {
            Phase request = new Phase(this::requireOriginal,
                    PortalClient.validateBaseUrl(preview.portal.originalAssignmentBaseUrl59()),
                    preview.session.token(), preview.host, host);
            phases.add(request);
            return request.post(phase, body);
        }

        /**
         * require(current) runs both before and after the journal and custody checks, so a state
         * change during those checks is still caught.
         */
        private void requireOriginal() throws Exception {
            if (Thread.currentThread() != worker || Thread.currentThread().isInterrupted() || first != null) {
                throw held();
            }
            require(current);
            pending.requireOriginal();
            preview.guest.requireFirstBindCurrent(pending);
            require(current);
        }

        private void requireNormal() throws IOException {
            for (Phase phase : phases) phase.requireNormal();
        }
    }

    /**
     * One POST exchange. started is taken when the Phase is built, so the 15 s budget also covers
     * opening the connection.
     */
    private static final class Phase {
        private final Guard original;
        private final String base;
        private final String account;
        private final String host;
        private final boolean hostHeader;
        private final long started = System.nanoTime();
        private HttpURLConnection connection;
        private Throwable first;
        private boolean outputClosed;
        private boolean inputClosed;
        private boolean disconnected;
        private boolean returned;

        Phase(Guard original, String base, String account, String host, boolean hostHeader) {
            this.original = original;
            this.base = base;
            this.account = account;
            this.host = host;
            this.hostHeader = hostHeader;
        }

        Map<String, Object> post(String phase, Map<String, Object> body) throws Exception {
            try {
                original.check();
                connection = (HttpURLConnection) new URL(
                        base + "/api/v1/companies/host-move61/" + phase).openConnection();
                // No redirects and no caches, so the reply always comes from this exact URL.
                connection.setInstanceFollowRedirects(false);
                connection.setUseCaches(false);
                connection.setConnectTimeout(8_000);
                connection.setReadTimeout(8_000);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + account);
                if (hostHeader) {
                    connection.setRequestProperty("X-Front-Support-Host-Credential", host);
                }
                // Sets the Cookie header to an empty value for this request.
                connection.setRequestProperty("Cookie", "");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // The JSON body is encoded once. The finally block zeroes the bytes after writing,
                // even if writing fails.
                byte[] encoded = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
                try {
                    connection.setFixedLengthStreamingMode(encoded.length);
                    budget();
                    try (OutputStream out = connection.getOutputStream()) {
                        budget();
                        out.write(encoded);
                        budget();
                    }
                    outputClosed = true;
                } finally {
                    Arrays.fill(encoded, (byte) 0);
                }
                budget();
                // Only 200 is accepted. Any other status becomes HTTP_DENIED with the code
                // attached.
                int code = connection.getResponseCode();
                if (code != 200) throw new HostSignInFailure60.Failure(HostSignInFailure60.Code.HTTP_DENIED, code);
                String type = connection.getContentType();
                // A declared length over 32768 is refused. An unknown length (-1) passes here and
                // is capped in the read loop. The type check lowercases first, so
                // "application/json; charset=UTF-8" matches, while
                // "application/json;charset=iso-8859-1" does not.
                if (connection.getContentLengthLong() > 32_768
                        || type == null || !type.toLowerCase(Locale.ROOT).matches(
                        "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) {
                    throw held();
                }
                byte[] response;
                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[2048];
                    while (true) {
                        budget();
                        int read = in.read(buffer);
                        budget();
                        if (read == -1) break;
                        // Written as out.size() > 32768 - read so the sum cannot overflow. For
                        // example, with 32000 bytes buffered a read of 2048 gives 32000 > 30720
                        // and throws, so at most 32768 bytes are kept.
                        if (read < 0 || out.size() > 32_768 - read) throw held();
                        out.write(buffer, 0, read);
                    }
                    response = out.toByteArray();
                }
                inputClosed = true;
                String json;
                try {
                    // Strict decoder: bad UTF-8 raises an exception instead of being replaced.
                    json = StandardCharsets.UTF_8.newDecoder()
                            .onMalformedInput(CodingErrorAction.REPORT)
                            .onUnmappableCharacter(CodingErrorAction.REPORT)
                            .decode(ByteBuffer.wrap(response)).toString();
                } finally {
                    Arrays.fill(response, (byte) 0);
                }
                Map<String, Object> fields = HostRegisteredAgentProtocol61.parse(json);
                budget();
                return fields;
            } catch (Exception | Error failure) {
                // Recording the failure makes requireNormal fail later, even if a caller catches
                // the exception.
                first = failure;
                throw failure;
            } finally {
                // Always disconnects. If disconnect itself throws, that failure is recorded and
                // replaces the one in flight. returned becomes true only when no failure was
                // recorded.
                if (connection != null) {
                    try {
                        connection.disconnect();
                        disconnected = true;
                    } catch (RuntimeException | Error failure) {
                        first = failure;
                        throw failure;
                    }
                }
                if (first == null) returned = true;
            }
        }

        /**
         * Passes only after a full, failure-free exchange: output closed, input closed,
         * disconnected and returned.
         */
        void requireNormal() throws IOException {
            if (first != null || !outputClosed || !inputClosed || !disconnected || !returned) throw held();
        }

        // Enforces the 15 s phase deadline and shrinks the read timeout to the time left.
        private void budget() throws Exception {
            original.check();
            long elapsed = System.nanoTime() - started;
            // A negative elapsed time is refused as well. The read timeout is clamped to 1..8000
            // ms. For example, 12.5 s elapsed leaves 2500 ms, and 14.9995 s leaves 0, which is
            // raised to 1.
            if (elapsed < 0 || elapsed >= 15_000_000_000L) throw held();
            connection.setReadTimeout((int) Math.max(1, Math.min(8_000, (15_000_000_000L - elapsed) / 1_000_000L)));
        }
    }

    @FunctionalInterface
    private interface Guard { void check() throws Exception; }

    /**
     * A null supplier counts as a failed check.
     */
    private static void require(BooleanSupplier current) throws IOException {
        if (current == null || !current.getAsBoolean()) throw held();
    }

    /**
     * Returns the exception without throwing it, and callers write "throw held()". Every refusal
     * in this class throws this same type.
     */
    private static IOException held() {
        return HostCompanyMoveApprovalProtocol61.held();
    }
}
