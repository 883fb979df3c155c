/*
 * Runs a host's first company binding against a portal over HTTP in two stages, a preview and an
 * execution. `preview` runs on a worker thread, posts a preview request and checks the returned
 * fields, then captures everything in a `Preview`. The user confirms that preview on the main
 * thread through `confirmOnMain`. `executeOriginal` then ties the `Preview` to a journal pending
 * entry, and `Execution.execute` posts "prepare", journals the preparation, has the key sign it,
 * posts "execute" and journals the receipt. Each HTTP call is a `Phase` that re-runs an ownership
 * guard around every network step, caps the response size and fits its read timeout inside a
 * 15-second budget.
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

final class HostFirstCompanyBindingHttp61 {
    /**
     * Total budget per `Phase`, measured from the moment the `Phase` object is constructed, not
     * from connect.
     */
    private static final long DEADLINE_NANOS = 15_000_000_000L;
    /**
     * `confirmOnMain` rejects a `Preview` whose server response came back 120 seconds or more
     * before confirmation.
     */
    private static final long LOCATION_FRESH_NANOS = 120_000_000_000L;
    /**
     * Upper bound for any single read; `budget` lowers it further as the phase deadline nears.
     */
    private static final long PER_READ_TIMEOUT_CAP_MS = 8_000L;
    private static final long PHASE_CONNECT_TIMEOUT_MS = 8_000L;
    /**
     * Limit applied both to the declared Content-Length and to the bytes actually read, since a
     * server may send no length.
     */
    private static final int MAX_RESPONSE_BYTES = 32_768;
    private HostFirstCompanyBindingHttp61() { }

    /**
     * Any throw from `check` aborts the current phase step.
     */
    @FunctionalInterface
    private interface Guard { void check() throws Exception; }

    /**
     * Must run off the main thread, and only for a location marked as a first-bind candidate with
     * guest custody matching every passed object. It posts one preview, validates the fields
     * against the request, the key hash and the host credential hash, and checks that the actor
     * matches the location's actor.
     */
    static Preview preview(HostAssignmentProcessOwner.AuthTicket59 at, PortalClient portal,
            PortalClient.AccountSession session, GuestHostCredentialStore.OriginalSigningIdentity59 oi,
            HostAssignmentJournal59 store, HostAssignmentJournal59.RawRecord raw,
            String deviceId, String destination, OriginalRegistrationLocation61.Result firstLocation,
            GuestHostCredentialStore.ClaimedGuestCustody61 guest,
            BooleanSupplier main) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper() || firstLocation == null
                || !firstLocation.firstCompanyBindCandidate61() || guest == null
                || !guest.belongsTo(at, portal, session, store, raw, oi)) throw held();
        guest.requireLocation(firstLocation);
        oi.requireExistingUpgradeIdentity59();
        final String publicKey = oi.existingPublicKey61();
        // The host credential is derived from the decrypted cold original; it is sent as a header
        // in every phase and hashed for the preview check.
        final String host = HostRegisteredAgentProtocol61.canonicalBytes(
                store.decryptColdOriginal(raw), 32);
        final String credentialHash = HostFirstCompanyBindingProtocol61.hash(
                host.getBytes(StandardCharsets.UTF_8));
        final String requestId = UUID.randomUUID().toString();
        final String base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
        // The guard below is only satisfied on this same worker thread, so a `Preview` flow cannot
        // be continued on another thread.
        final Thread worker = Thread.currentThread();
        final BooleanSupplier activity = () -> main.getAsBoolean()
                && Thread.currentThread() == worker;
        // Re-checked before the connection opens and at every budget point, so a lost main
        // activity or a changed cold record or guest custody stops the request mid-flight.
        final Guard guard = () -> {
            require(activity);
            store.requireColdOriginal(raw, deviceId, session.email());
            guest.requireCurrent(raw);
        };
        final Phase phase = new Phase(guard, base, session.token(), host);
        final Map<String, Object> fields = phase.post("preview", Map.of(
                "protocol", "2", "requestId", requestId, "deviceId", deviceId,
                "destinationCompanyId", destination, "hostIdentityPublicKey", publicKey));
        HostFirstCompanyBindingProtocol61.preview(fields, requestId, deviceId, destination,
                oi.publicKeyHash59(), credentialHash);
        // The preview is rejected unless the server's actorAccountId equals the actor the first
        // location chose.
        if (!firstLocation.actorForFirstBind61().equals(fields.get("actorAccountId"))) {
            throw held();
        }
        // A last guard check plus `requireNormal` ensure the phase closed both streams,
        // disconnected and recorded no failure before the result is trusted.
        guard.check();
        phase.requireNormal();
        // The nanoTime stamp is the start point for the freshness check in `confirmOnMain`.
        return new Preview(at, portal, session, oi, store, raw, deviceId, host,
                publicKey, guest, fields, System.nanoTime());
    }

    /**
     * Requires that confirmation was attempted on the preview and that the pending journal entry
     * belongs to it; the `Execution` then binds to the calling thread.
     */
    static Execution executeOriginal(Preview preview, HostAssignmentJournal59.FirstBindPending61 pending,
            BooleanSupplier main) throws Exception {
        if (preview == null || pending == null || !preview.confirmationAttempted
                || !pending.belongsTo(preview)) throw held();
        return new Execution(preview, pending, main);
    }

    private static void require(BooleanSupplier active) throws IOException {
        if (active == null || !active.getAsBoolean()) throw held();
    }

    private static IOException held() {
        return HostFirstCompanyBindingProtocol61.held();
    }

    /**
     * One HTTP POST with its state flags; in this code each `Phase` is created for a single `post`
     * call.
     */
    private static final class Phase {
        private final Guard owner;
        private final String base, account, host;
        private final long started = System.nanoTime();
        private HttpURLConnection connection;
        /**
         * Set step by step during `post`, so `requireNormal` can tell whether every stage
         * completed.
         */
        private boolean outputClosed, inputClosed, disconnected, returned;
        /**
         * The first throwable seen by `post` or by disconnect; a non-null value makes
         * `requireNormal` fail.
         */
        private Throwable first;

        Phase(Guard owner, String base, String account, String host) {
            this.owner = owner; this.base = base; this.account = account; this.host = host;
        }

        Map<String, Object> post(String path, Map<String, Object> body) throws Exception {
            try {
                owner.check();
                connection = (HttpURLConnection) new URL(base
                        + "/api/v1/hosts/first-company-bind61/" + path).openConnection();
                // With redirects off, a 3xx response reaches the status check below and is
                // rejected like any other non-200.
                connection.setInstanceFollowRedirects(false); connection.setUseCaches(false);
                connection.setConnectTimeout((int) PHASE_CONNECT_TIMEOUT_MS);
                connection.setReadTimeout((int) PER_READ_TIMEOUT_CAP_MS);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                connection.setRequestProperty("Authorization", "Bearer " + account);
                connection.setRequestProperty("X-Front-Support-Host-Credential", host);
                connection.setRequestProperty("Cookie", "");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                byte[] encoded = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
                // Fixed-length mode sends exactly the encoded size; the finally zeroes the request
                // bytes whether or not the write succeeds.
                try { connection.setFixedLengthStreamingMode(encoded.length); budget();
                    try (OutputStream out = connection.getOutputStream()) {
                        budget(); out.write(encoded); budget(); }
                } finally { Arrays.fill(encoded, (byte) 0); }
                outputClosed = true;
                // `getResponseCode` blocks, so the guard and timeout are refreshed just before it.
                budget(); int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    // The status is carried in the failure so callers can tell a denial from the
                    // generic held error.
                    throw new HostSignInFailure60.Failure(HostSignInFailure60.Code.HTTP_DENIED, status);
                }
                String type = connection.getContentType();
                // A length of -1 (unknown) passes here and is bounded by the read loop instead.
                // After lowercasing, "application/json; charset=UTF-8" matches, while
                // "application/json; charset=latin1" or a missing type are refused.
                if (connection.getContentLengthLong() > MAX_RESPONSE_BYTES || type == null
                        || !type.toLowerCase(Locale.ROOT).matches(
                                "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) throw held();
                byte[] bytes;
                try (InputStream in = connection.getInputStream();
                        ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[2_048];
                    while (true) { budget(); int n = in.read(chunk); budget();
                        if (n == -1) break;
                        // Written as size > MAX - n so the sum cannot overflow; for example a size
                        // of 32,000 with n of 2,048 gives 32,000 > 30,720, so the read is refused.
                        if (n < 0 || collected.size() > MAX_RESPONSE_BYTES - n) throw held();
                        collected.write(chunk, 0, n); }
                    bytes = collected.toByteArray(); } inputClosed = true;
                String json;
                // The strict decoder throws `CharacterCodingException`, an `IOException`, on bad
                // UTF-8 instead of substituting replacement characters.
                try { json = StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT).decode(
                        ByteBuffer.wrap(bytes)).toString(); }
                finally { Arrays.fill(bytes, (byte) 0); }
                // The response bytes are already zeroed here, so only the decoded string and
                // parsed map hold the content.
                Map<String, Object> parsed = HostRegisteredAgentProtocol61.parse(json);
                budget();
                return parsed;
            } catch (Exception | Error e) { first = e; throw e; }
            finally { if (connection != null) {
                    // A runtime failure during disconnect replaces any earlier recorded failure
                    // and is the one that propagates.
                    try { connection.disconnect(); disconnected = true; }
                    catch (RuntimeException | Error failed) { first = failed; throw failed; } }
                // `returned` is set only when neither the request nor the disconnect failed.
                if (first == null) returned = true; }
        }

        void requireNormal() throws IOException {
            if (first != null || !outputClosed || !inputClosed || !disconnected || !returned) throw held();
        }

        // Re-checks ownership and shrinks the read timeout to what is left of the phase deadline.
        private void budget() throws Exception {
            // A negative elapsed value is refused along with an expired one. With 10 s elapsed,
            // the remaining 5,000 ms is below the 8,000 cap and becomes the timeout; with 14.9995
            // s elapsed the division gives 0, and max lifts it to 1 ms, because 0 would mean no
            // timeout.
            owner.check(); long elapsed = System.nanoTime() - started;
            if (elapsed < 0 || elapsed >= DEADLINE_NANOS) throw held();
            connection.setReadTimeout((int) Math.max(1L, Math.min(PER_READ_TIMEOUT_CAP_MS,
                    (DEADLINE_NANOS - elapsed) / 1_000_000L)));
        }
    }

    /**
     * Captures the objects used for the preview plus the server fields, which `executeOriginal`
     * and `Execution` later compare against by reference identity.
     */
    static final class Preview {
        private final HostAssignmentProcessOwner.AuthTicket59 auth; private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final HostAssignmentJournal59 store; private final HostAssignmentJournal59.RawRecord raw;
        private final String device, host, publicKey;
        private final GuestHostCredentialStore.ClaimedGuestCustody61 guest;
        private final Map<String, Object> fields; private final long returned;
        /**
         * Becomes true only after every check in `confirmOnMain` passes; there is no path that
         * resets it.
         */
        private boolean confirmationAttempted;

        private Preview(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
                PortalClient.AccountSession session, GuestHostCredentialStore.OriginalSigningIdentity59 key,
                HostAssignmentJournal59 store, HostAssignmentJournal59.RawRecord raw,
                String device, String host, String publicKey, GuestHostCredentialStore.ClaimedGuestCustody61 guest,
                Map<String, Object> fields, long returned) {
            this.auth = auth; this.portal = portal; this.session = session; this.key = key;
            this.store = store; this.raw = raw; this.device = device; this.host = host;
            this.publicKey = publicKey; this.guest = guest;
            // The copy keeps the server's field order and cannot be changed through `Preview`.
            this.fields = Collections.unmodifiableMap(new LinkedHashMap<>(fields));
            this.returned = returned;
        }

        /**
         * Uses == on every argument, so an equal but different instance does not match.
         */
        boolean belongsTo(HostAssignmentProcessOwner.AuthTicket59 auth, PortalClient portal,
                PortalClient.AccountSession session, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, GuestHostCredentialStore.OriginalSigningIdentity59 key) {
            return this.auth == auth && this.portal == portal && this.session == session
                    && this.store == store && this.raw == raw && this.key == key;
        }

        /**
         * These getters cast raw server fields; a non-string value there would throw
         * `ClassCastException` when read.
         */
        String company() { return (String) fields.get("destinationCompanyId"); }
        String actor() { return (String) fields.get("actorAccountId"); }
        String device() { return device; }
        String keyHash() { return key.publicKeyHash59(); }
        String version() { return (String) fields.get("authorizationVersion"); }
        String credentialHash() { return (String) fields.get("credentialHash"); }

        /**
         * Accepts one confirmation only, on the main thread, and only if the button is the showing
         * dialog's positive button, attached and visible.
         */
        void confirmOnMain(AlertDialog dialog, Button button, BooleanSupplier main)
                throws Exception {
            if (Looper.myLooper() != Looper.getMainLooper() || confirmationAttempted
                    || dialog == null || button == null || !dialog.isShowing()
                    || dialog.getButton(AlertDialog.BUTTON_POSITIVE) != button
                    || !button.isAttachedToWindow() || !button.isShown()) throw held();
            // For example, a preview returned 130 s earlier gives an age of 130,000,000,000 ns, at
            // or over the limit, so it is refused.
            long age = System.nanoTime() - returned;
            if (age < 0 || age >= LOCATION_FRESH_NANOS) throw held();
            // The flag is set last, so if the main check throws the preview can still be confirmed
            // later.
            require(main); confirmationAttempted = true;
        }

        /**
         * Called back on a worker thread after confirmation and before a pending entry is written;
         * it re-checks the cold record and guest custody.
         */
        void requireBeforePending(HostAssignmentProcessOwner.AuthTicket59 at, HostAssignmentJournal59 store,
                HostAssignmentJournal59.RawRecord raw, BooleanSupplier main) throws Exception {
            if (!confirmationAttempted || auth != at || this.store != store || this.raw != raw
                    || Looper.myLooper() == Looper.getMainLooper()) throw held();
            require(main); store.requireColdOriginal(raw, device, session.email());
            guest.requireCurrent(raw);
        }

        /**
         * Keeps identities, tokens and fields out of logs and string output.
         */
        @Override public String toString() { return "OriginalFirstBindPreview61[metadata-only,redacted]"; }
    }

    /**
     * The server's prepare result plus the canonical text the original identity signs.
     */
    static final class Preparation {
        private final Execution owner; private final Map<String, Object> fields;
        private final String canonical;

        private Preparation(Execution owner, Map<String, Object> fields, String canonical) {
            // `Map.copyOf` throws `NullPointerException` if any key or value is null.
            this.owner = owner; this.fields = Map.copyOf(fields); this.canonical = canonical;
        }

        String canonicalForOriginalIdentity61(GuestHostCredentialStore.OriginalSigningIdentity59 key)
                throws Exception {
            // The owner check runs first, then the time check is repeated at signing with the
            // current wall clock, and only then are the preparation and key identities compared.
            owner.requireOriginal();
            HostRegisteredAgentProtocol61.currentTime(fields, System.currentTimeMillis());
            if (owner.preparation != this || owner.preview.key != key
                    || !key.publicKeyHash59().equals(fields.get("identityKeyHash"))) throw held();
            return canonical;
        }

        boolean belongsTo(HostAssignmentJournal59.FirstBindPending61 pending) {
            // Valid only while this is the execution's current preparation and the execution has
            // not failed.
            return owner.pending == pending && owner.preparation == this && owner.first == null;
        }

        String challenge() { return (String) fields.get("challengeId"); }
        String digest() { return (String) fields.get("requestDigest"); }
    }

    /**
     * The server's completion result, kept as an immutable copy and checked against the prepare
     * fields before it is built.
     */
    static final class Receipt {
        private final Execution owner; private final Map<String, Object> fields;
        private Receipt(Execution owner, Map<String, Object> fields) {
            this.owner = owner; this.fields = Map.copyOf(fields);
        }
        boolean belongsTo(HostAssignmentJournal59.FirstBindPending61 pending) {
            return owner.pending == pending && owner.receipt == this && owner.first == null;
        }
        void requireScope(Map<String, Object> scope) throws Exception {
            HostFirstCompanyBindingProtocol61.scopeAfterReceipt(scope, fields);
        }
        String head() { return (String) fields.get("headRevision"); }
        /**
         * Read through the protocol helpers, which may throw if the field is not positive or not a
         * number.
         */
        long version() throws Exception { return HostFirstCompanyBindingProtocol61.positive(fields,
                "authorizationVersion"); }
        long committedAt() throws Exception { return HostRegisteredAgentProtocol61.number(fields,
                "committedAt"); }
        String outcome() { return (String) fields.get("outcome"); }
        @Override public String toString() { return "ActualFirstCompanyBindReceipt61[metadata-only,no-peer-stop-proof]"; }
    }

    /**
     * Single-use driver for prepare and execute, pinned to the thread that constructed it.
     */
    static final class Execution {
        private final Preview preview; private final HostAssignmentJournal59.FirstBindPending61 pending;
        private final BooleanSupplier main; private final Thread worker = Thread.currentThread();
        private final List<Phase> phases = new ArrayList<>(); private boolean issued;
        private Preparation preparation; private Receipt receipt; private Throwable first;

        private Execution(Preview preview, HostAssignmentJournal59.FirstBindPending61 pending,
                BooleanSupplier main) throws Exception {
            // `main` must be non-null because every owner check calls it.
            this.preview = preview; this.pending = pending; this.main = Objects.requireNonNull(main);
            // Checked at construction, so the pending entry and guest custody must already be
            // current when the execution is created.
            requireOriginal();
        }

        Receipt execute() throws Exception {
            // `issued` is set before the try, so a second call is refused even if the first one
            // failed.
            requireOriginal(); if (issued) throw held(); issued = true;
            try {
                // Echoes the preview's authorization version and selection intent as expected
                // values next to the binding id.
                LinkedHashMap<String, Object> body = new LinkedHashMap<>();
                body.put("protocol", "2"); body.put("bindingId", pending.binding());
                body.put("deviceId", preview.device); body.put("destinationCompanyId", preview.company());
                body.put("expectedAuthorizationVersion", preview.version());
                body.put("expectedSelectionIntentCompanyId",
                        preview.fields.get("selectionIntentCompanyId"));
                body.put("expectedSelectionIntentRevision",
                        preview.fields.get("selectionIntentRevision"));
                body.put("hostIdentityPublicKey", preview.publicKey);
                body.put("acknowledgeFirstCompanyBinding", true);
                Map<String, Object> prepared = post("prepare", body);
                // The hash of the session token is the value the prepare response is validated
                // against.
                String expected = HostFirstCompanyBindingProtocol61.hash(
                        preview.session.token().getBytes(StandardCharsets.UTF_8));
                String canonical = HostFirstCompanyBindingProtocol61.preparation(prepared,
                        preview.fields, pending.binding(), expected, preview.publicKey);
                HostRegisteredAgentProtocol61.currentTime(prepared, System.currentTimeMillis());
                preparation = new Preparation(this, prepared, canonical);
                // The preparation is journaled before signing, and ownership is re-checked after
                // the signature and before the proof is sent.
                pending.journalPreparation(preparation);
                String proof = preview.key.signOriginalFirstBind61(preparation);
                requireOriginal();
                Map<String, Object> completion = post("execute", Map.of(
                        "protocol", "2", "bindingId", pending.binding(),
                        "challengeId", prepared.get("challengeId"), "deviceId", preview.device,
                        "proof", proof));
                // The completion is validated against the prepare response before any receipt is
                // built.
                HostFirstCompanyBindingProtocol61.receipt(completion, prepared);
                requireOriginal();
                // Requires that both phases finished without a recorded failure before the receipt
                // is accepted.
                requireNormal();
                receipt = new Receipt(this, completion); pending.journalReceipt(receipt);
                requireOriginal();
                return receipt;
            } catch (Exception | Error e) {
                // Only the first failure is kept; once set, every later `requireOriginal` throws,
                // and the pending entry is told of each failure.
                if (first == null) first = e; pending.failed(e); throw e;
            }
        }

        private Map<String, Object> post(String path, Map<String, Object> body) throws Exception {
            // Every phase re-validates the base URL and uses `requireOriginal` as its guard.
            Phase phase = new Phase(this::requireOriginal, PortalClient.validateBaseUrl(
                    preview.portal.originalAssignmentBaseUrl59()), preview.session.token(), preview.host);
            phases.add(phase); return phase.post(path, body);
        }

        private void requireOriginal() throws Exception {
            // Refuses calls from another thread, after an interrupt, or once any failure was
            // recorded.
            if (Thread.currentThread() != worker || Thread.currentThread().isInterrupted()
                    || first != null) throw held();
            // The main check runs both before and after the pending and guest checks, so a change
            // during those checks is also caught.
            require(main); pending.requireOriginal();
            preview.guest.requireFirstBindCurrent(pending);
            require(main);
        }

        private void requireNormal() throws Exception {
            for (Phase phase : phases) phase.requireNormal();
        }
    }
}
