/*
 * Runs a two-step HTTP enrollment exchange for a pending original Host assignment: prepare posts
 * the enrollment fields and gets back a signed-over challenge, and execute posts a proof for that
 * challenge and gets back a commit receipt. Request owns the state for both steps. It is bound to
 * the thread that created it, allows each step once, and stops working after the first failure it
 * holds. Each HTTP call runs inside a Phase, which records how far the call got and a detail stage
 * used to classify failures. Every response must have an exact key set, and each field is checked
 * against the values the request sent before a Preparation or NoHeadReceipt is returned.
 */
package com.dratara.app;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class HostOwnedFreshHttp59 {
    private static final String ROOT = "/api/v1/hosts/owned-enrollment/";
    /**
     * The exact key set a prepare response must carry; only() rejects the response if any key is
     * missing or any extra key is present.
     */
    private static final Set<String> PREPARATION = Set.of(
            "protocol", "purpose", "challengeId", "nonce", "actorAccountId",
            "accountSessionHash", "mfaRevision", "enrollmentId", "deviceId",
            "companyId", "companyIntentRevision", "identityKeyHash",
            "credentialHash", "requestDigest", "actorEmail", "alias",
            "appVersion", "issuedAt", "expiresAt");
    /**
     * The exact key set an execute response must carry, enforced the same way as PREPARATION.
     */
    private static final Set<String> RESULT = Set.of(
            "protocol", "enrollmentId", "challengeId", "deviceId",
            "actorAccountId", "identityKeyHash", "credentialHash", "requestDigest",
            "companyId", "companyIntentRevision", "committedAt",
            "originalAuthorizationVersion", "headCreated", "outcome",
            "authority");

    private HostOwnedFreshHttp59() {}

    /**
     * Entry point: the calling thread becomes the Request's worker, because Request captures
     * Thread.currentThread() when it is constructed, and every later call must come from that same
     * thread.
     */
    static Request openOnOriginalWorker(
            PortalClient portal,
            PortalClient.AccountSession session,
            HostAssignmentJournal59.FreshPending59 original,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            String company,
            String version) throws Exception {
        // Calls from the Android main thread are refused. A thread with no Looper has myLooper()
        // null, which differs from the main looper, so it passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw unavailable();
        }
        // The company must already be a lowercase canonical UUID and the version at most 40
        // characters, or uuid()/metadata() throw before any request state exists.
        return new Request(portal, session, original, key,
                uuid(company), metadata(version, 40));
    }

    /**
     * Immutable, validated view of one prepare response, tied by identity to the Request that
     * produced it; accessors are usable only while that Request still holds it as its current
     * preparation.
     */
    static final class Preparation {
        private final Request request;
        private final String challenge;
        private final String nonce;
        private final String actor;
        private final String sessionHash;
        private final String enrollment;
        private final String device;
        private final String company;
        private final String intent;
        private final String keyHash;
        private final String hash;
        private final String digest;
        private final String email;
        private final String alias;
        private final String version;
        /**
         * Holds the response's mfaRevision, which parsePreparation requires to be zero or greater.
         */
        private final long factor;
        private final long issued;
        private final long expires;

        private Preparation(
                Request request,
                String challenge,
                String nonce,
                String actor,
                String sessionHash,
                String enrollment,
                String device,
                String company,
                String intent,
                String keyHash,
                String hash,
                String digest,
                String email,
                String alias,
                String version,
                long factor,
                long issued,
                long expires) {
            this.request = request;
            this.challenge = challenge;
            this.nonce = nonce;
            this.actor = actor;
            this.sessionHash = sessionHash;
            this.enrollment = enrollment;
            this.device = device;
            this.company = company;
            this.intent = intent;
            this.keyHash = keyHash;
            this.hash = hash;
            this.digest = digest;
            this.email = email;
            this.alias = alias;
            this.version = version;
            this.factor = factor;
            this.issued = issued;
            this.expires = expires;
        }

        String challenge59() {
            return challenge;
        }

        String company59() {
            return company;
        }

        String intent59() {
            return intent;
        }

        String actor59() {
            return actor;
        }

        String keyHash59() {
            return keyHash;
        }

        String digest59() {
            return digest;
        }

        /**
         * Compares by reference (==), so an equal but distinct pending or preparation object does
         * not match; the lifetime check runs first and throws rather than returning false when the
         * preparation has expired or the request has failed.
         */
        boolean belongsToOriginal59(HostAssignmentJournal59.FreshPending59 original)
                throws Exception {
            requireCurrentLifetime63();
            return request.pending == original && request.prepared == this;
        }

        /**
         * Passes only on the worker thread, with no held failure, while this object is still the
         * request's prepared value and its issuedAt/expiresAt window is accepted by the lifetime
         * check.
         */
        void requireCurrentLifetime63() throws Exception {
            request.requireCurrent();
            if (request.prepared != this) {
                throw unavailable();
            }
            request.requirePreparationLifetime63(issued, expires);
        }

        /**
         * Builds the newline-separated text for the given signing identity, which must be the same
         * object the Request was built with.
         */
        String canonicalForOriginalIdentity59(
                GuestHostCredentialStore.OriginalSigningIdentity59 key)
                throws Exception {
            requireCurrentLifetime63();
            if (request.key != key || request.prepared != this) {
                throw unavailable();
            }
            // The field order and the two header lines are fixed, so reordering or adding a field
            // changes the produced text. Email, alias and app version are not listed directly but
            // are bound through the digest, which parsePreparation recomputes from them.
            return "FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT/1\nNEW\n"
                    + challenge + '\n' + nonce + '\n'
                    + actor + '\n' + sessionHash + '\n' + factor + '\n'
                    + enrollment + '\n' + device + '\n'
                    + company + '\n' + intent + '\n' + keyHash + '\n'
                    + hash + '\n' + digest + '\n'
                    + issued + '\n' + expires;
        }

        /**
         * Returns a fixed string, so string conversion and logging of this object show no field
         * values.
         */
        @Override
        public String toString() {
            return "OriginalFreshEnrollmentPreparation[redacted]";
        }
    }

    /**
     * Receipt of a committed execute step whose response reported headCreated false; it keeps the
     * commit time and one of the two accepted outcome strings.
     */
    static final class NoHeadReceipt {
        private final Preparation preparation;
        private final long at;
        private final String outcome;

        private NoHeadReceipt(Preparation preparation, long at, String outcome) {
            this.preparation = preparation;
            this.at = at;
            this.outcome = outcome;
        }

        /**
         * requireReturned59 throws unless both HTTP phases completed normally, and the identity
         * checks then confirm this receipt is the one stored by the same request for the same
         * pending entry and preparation.
         */
        boolean belongsToOriginal59(
                HostAssignmentJournal59.FreshPending59 original,
                Preparation prepared) throws Exception {
            preparation.request.requireReturned59();
            return preparation == prepared
                    && preparation.request.pending == original
                    && preparation.request.result == this;
        }

        long committedAt59() {
            return at;
        }

        String outcome59() {
            return outcome;
        }

        /**
         * Cross-checks this receipt's preparation against a separate original Preparation. Every
         * listed field must match exactly, and the key must be the same object, or the method
         * throws.
         */
        void requireActualInitialize59(
                HostAssignmentOriginalHttp59.Preparation original,
                GuestHostCredentialStore.OriginalSigningIdentity59 key)
                throws Exception {
            Request request = preparation.request;
            request.requireReturned59();
            if (request.result != this || key != request.key
                    || !original.exactFreshInitialize59(
                    request.portal, request.session, key, preparation.device,
                    preparation.hash)
                    || !preparation.actor.equals(original.actor())
                    || !preparation.company.equals(original.company())
                    || !preparation.intent.equals(original.companyIntent())
                    || !preparation.email.equals(original.email())
                    || !preparation.alias.equals(original.alias())
                    || !preparation.version.equals(original.appVersion())
                    || !preparation.keyHash.equals(original.keyHash())) {
                throw unavailable();
            }
        }

        @Override
        public String toString() {
            return "OriginalEnrollmentNoHeadMetadata[redacted]";
        }
    }

    /**
     * Single-use, thread-confined driver for one prepare followed by one execute. prepare must
     * complete before execute, and any held failure blocks both.
     */
    static final class Request {
        /**
         * Captured at construction; requireCurrent compares the calling thread against it by
         * reference.
         */
        private final Thread worker = Thread.currentThread();
        private final List<Phase> phases = new ArrayList<>();
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59.FreshPending59 pending;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final String base;
        private final String company;
        private final String version;
        private final String sessionHash;
        private final String hash;
        /**
         * One-shot guards: each is set before its network call and never cleared, so a retry after
         * a failure is refused.
         */
        private boolean prepareIssued;
        private boolean executeIssued;
        private Preparation prepared;
        private NoHeadReceipt result;
        /**
         * The first failure held by hold(). Once set, requireCurrent throws for every later call
         * on this request.
         */
        private Throwable firstFailure;
        /**
         * The prepare phase, which the lifetime checks consult for its start time and clean 200
         * completion.
         */
        private Phase preparationPhase;
        /**
         * The phase to blame when a thrown failure is not owned by any phase; execute sets it to
         * null while signing, so signing failures are left without a phase.
         */
        private Phase reportingPhase;
        /**
         * The phase matched to firstFailure, which failureReport60 uses for status and detail.
         */
        private Phase failurePhase;

        private Request(
                PortalClient portal,
                PortalClient.AccountSession session,
                HostAssignmentJournal59.FreshPending59 pending,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                String company,
                String version) throws Exception {
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            this.pending = Objects.requireNonNull(pending);
            this.key = Objects.requireNonNull(key);
            // The pending entry must still be original, hold this exact key and share the
            // session's email before any URL or hash is computed.
            pending.requireOriginal59();
            if (!pending.exactKey59(key) || !pending.email59().equals(session.email())) {
                throw unavailable();
            }
            this.base = PortalClient.validateBaseUrl(
                    portal.originalAssignmentBaseUrl59());
            this.company = company;
            this.version = version;
            // The session token must be 43 base64url characters decoding to 32 bytes; its SHA-256
            // is later compared with the accountSessionHash in the prepare response.
            this.sessionHash = bearerHash(token(session.token()));
            this.hash = pending.credentialHash59();
        }

        /**
         * Posts the enrollment fields and parses the reply into a Preparation, which is stored as
         * the request's current preparation.
         */
        Preparation prepare() throws Exception {
            requireCurrent();
            // This check sits outside the try, so a repeated call is refused without holding a
            // failure or disabling the request.
            if (prepareIssued || firstFailure != null) {
                throw unavailable();
            }
            prepareIssued = true;
            try {
                Phase phase = new Phase("prepare");
                phases.add(phase);
                // The new phase is both the blame target and the reference point for the
                // preparation lifetime checks.
                reportingPhase = phase;
                preparationPhase = phase;
                JSONObject body = new JSONObject()
                        .put("enrollmentId", pending.enrollment59())
                        .put("deviceId", pending.device59())
                        .put("companyId", company)
                        .put("alias", pending.alias59())
                        .put("appVersion", version)
                        .put("hostIdentityPublicKey",
                                key.freshPublicKey59(pending));
                // Only the prepare call sends the pending entry's credential header; execute
                // passes null.
                JSONObject root = postOriginal(
                        base, session.token(), pending.token59(), body, phase);
                // From here on a failure is classified as a binding mismatch, unless the lifetime
                // check switches the detail while it runs.
                phase.detail = HostSignInFailure60.Detail.RESPONSE_BINDINGS;
                requireCurrent();
                // Example: if the response's enrollmentId differs, postOriginal has already
                // succeeded, so no phase owns the failure; hold then blames this prepare phase
                // with detail RESPONSE_BINDINGS.
                Preparation value = parsePreparation(this, root);
                prepared = value;
                return value;
            } catch (Exception | Error e) {
                hold(e);
                throw e;
            }
        }

        /**
         * Signs the prepared challenge and posts the proof. The value must be this request's own
         * current preparation, and execute may run only once.
         */
        NoHeadReceipt execute(Preparation value) throws Exception {
            requireCurrent();
            if (value == null || prepared != value || value.request != this
                    || executeIssued || firstFailure != null) {
                throw unavailable();
            }
            pending.requireExecute59(value);
            // Lifetime is checked before signing and again after it, because signing takes time
            // and the window may close in between.
            value.requireCurrentLifetime63();
            executeIssued = true;
            try {
                // Cleared so that a failure during signing gets no blame phase and failureReport60
                // returns null for it.
                reportingPhase = null;
                String proof = key.signOriginalFreshChallenge59(value);
                value.requireCurrentLifetime63();
                // This phase carries the preparation, so each budget check in postOriginal also
                // re-runs the preparation lifetime check.
                Phase phase = new Phase("execute", value);
                phases.add(phase);
                reportingPhase = phase;
                JSONObject root = postOriginal(base, session.token(), null,
                        new JSONObject()
                                .put("deviceId", pending.device59())
                                .put("challengeId", value.challenge)
                                .put("proof", proof),
                        phase);
                phase.detail = HostSignInFailure60.Detail.RESPONSE_BINDINGS;
                requireCurrent();
                NoHeadReceipt receipt = parseResult(value, root);
                result = receipt;
                return receipt;
            } catch (Exception | Error e) {
                hold(e);
                throw e;
            }
        }

        /**
         * Passes only when exactly two phases exist and each one wrote its body, read the
         * response, disconnected and completed normally with no failure.
         */
        private void requireReturned59() throws Exception {
            requireCurrent();
            if (!prepareIssued || !executeIssued || phases.size() != 2) {
                throw unavailable();
            }
            for (Phase phase : phases) {
                if (phase.firstFailure != null || !phase.outputReturned
                        || !phase.inputReturned || !phase.disconnectReturned
                        || !phase.normalBodyReturned) {
                    throw unavailable();
                }
            }
        }

        /**
         * Called at the start of every operation; it also re-checks that the pending entry is
         * still original and holds this key, since that state can change between calls.
         */
        private void requireCurrent() throws Exception {
            if (Thread.currentThread() != worker || firstFailure != null) {
                throw unavailable();
            }
            pending.requireOriginal59();
            if (!pending.exactKey59(key)) {
                throw unavailable();
            }
        }

        /**
         * Keeps only the first failure. A failure already recorded on a phase wins over the one
         * being thrown, with phases checked in list order.
         */
        private void hold(Throwable failure) {
            if (firstFailure != null) {
                return;
            }
            firstFailure = firstOwnedFailure(phases, failure);
            for (Phase owned : phases) {
                if (owned.firstFailure == firstFailure) {
                    failurePhase = owned;
                    break;
                }
            }
            // Falls back to reportingPhase only when the thrown failure itself became
            // firstFailure. A thrown failure that lost to an earlier phase-owned failure gets no
            // fallback phase.
            if (failurePhase == null && firstFailure == failure) {
                failurePhase = reportingPhase;
            }
        }

        /**
         * Returns null unless the given throwable is the exact held first failure and a blame
         * phase was recorded.
         */
        HostSignInFailure60.Report failureReport60(
                HostSignInFailure60.Stage stage, Throwable original) {
            if (original == null || original != firstFailure
                    || failurePhase == null) {
                return null;
            }
            return HostSignInFailure60.observed(
                    stage, original, failurePhase.observedHttpStatus,
                    failurePhase.detail);
        }

        /**
         * Requires that the prepare phase returned a 200 body with no failure, then checks the
         * issuedAt/expiresAt window against the time elapsed since that phase started.
         */
        private void requirePreparationLifetime63(long issued, long expires)
                throws IOException {
            Phase phase = preparationPhase;
            if (phase == null || !phase.normalBodyReturned
                    || phase.firstFailure != null
                    || phase.observedHttpStatus != 200) {
                throw unavailable();
            }
            // The detail is changed only while prepare is still the reporting phase, as during
            // parsePreparation, so a failure raised by the lifetime call is classified as
            // RESPONSE_LIFETIME. Later calls leave the completed phase's detail alone.
            if (reportingPhase == phase) {
                phase.detail = HostSignInFailure60.Detail.RESPONSE_LIFETIME;
            }
            HostPreparationLifetime63.remainingNanos(
                    phase.originalStartedNanos, System.nanoTime(), issued,
                    expires, Thread.currentThread().isInterrupted());
            if (reportingPhase == phase) {
                phase.detail =
                        HostSignInFailure60.Detail.RESPONSE_BINDINGS;
            }
        }

        @Override
        public String toString() {
            return "OriginalFreshEnrollmentHttp[redacted]";
        }
    }

    /**
     * Mutable record of one HTTP call: its path suffix, start time, status, current detail stage
     * and flags for each step that returned.
     */
    private static final class Phase {
        final String path;
        /**
         * The start of both the 30-second budget and, for prepare, the preparation lifetime
         * measurement.
         */
        final long originalStartedNanos = System.nanoTime();
        Throwable firstFailure;
        int observedHttpStatus;
        /**
         * Advanced as the call progresses, so the value seen at a failure names the stage that
         * failed.
         */
        HostSignInFailure60.Detail detail = HostSignInFailure60.Detail.REQUEST;
        HttpURLConnection originalConnection;
        OutputStream originalOutput;
        InputStream originalInput;
        boolean outputReturned;
        boolean inputReturned;
        boolean disconnectReturned;
        boolean normalBodyReturned;
        final Preparation originalPreparation;

        Phase(String path, Preparation original) {
            this.path = path;
            originalPreparation = original;
        }

        Phase(String path) {
            this(path, null);
        }
    }

    /**
     * Performs one JSON POST under the phase's budget and returns the parsed body. It requires
     * status 200 and at most 32 KiB of response, records any failure on the phase and always
     * disconnects.
     */
    private static JSONObject postOriginal(
            String base,
            String sessionToken,
            String credential,
            JSONObject body,
            Phase phase) throws Exception {
        Throwable primary = null;
        JSONObject value;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(
                            base + "/api/v1/hosts/owned-enrollment/"
                                    + phase.path).openConnection();
            phase.originalConnection = connection;
            requireBudget(phase);
            // Redirects are not followed, so a 3xx arrives as a non-200 status and ends as
            // HTTP_DENIED.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization",
                    "Bearer " + sessionToken);
            // Sets an empty Cookie header on each call, next to the bearer token in Authorization.
            connection.setRequestProperty("Cookie", "");
            if (credential != null) {
                connection.setRequestProperty(
                        "X-Front-Support-Host-Credential", credential);
            }
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends exactly the encoded byte count.
            connection.setFixedLengthStreamingMode(encoded.length);
            requireBudget(phase);
            phase.originalOutput = connection.getOutputStream();
            try (OutputStream output = phase.originalOutput) {
                requireBudget(phase);
                output.write(encoded);
                requireBudget(phase);
            }
            phase.outputReturned = true;
            requireBudget(phase);
            phase.detail = HostSignInFailure60.Detail.RESPONSE_STATUS;
            int status = connection.getResponseCode();
            phase.observedHttpStatus = status;
            phase.detail = HostSignInFailure60.Detail.RESPONSE_BODY;
            // For a non-200 status the error body is still read, under the same size cap, before
            // the denial is thrown.
            InputStream stream = status == 200
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            phase.originalInput = stream;
            // A missing stream, for example no error body on a non-200 status, ends the call as an
            // IOException at stage RESPONSE_BODY.
            if (stream == null) {
                throw new IOException(
                        "Original Host operation has no response body");
            }
            String raw;
            try (InputStream input = stream;
                 ByteArrayOutputStream output =
                         new ByteArrayOutputStream()) {
                byte[] buffer = new byte[2048];
                while (true) {
                    requireBudget(phase);
                    int read = input.read(buffer);
                    requireBudget(phase);
                    if (read == -1) {
                        break;
                    }
                    // Response bodies are capped at 32 KiB.
                    if (output.size() > 32 * 1024 - read) {
                        throw unavailable();
                    }
                    output.write(buffer, 0, read);
                }
                raw = output.toString(StandardCharsets.UTF_8.name());
            }
            phase.inputReturned = true;
            // The status is checked only after the body was fully read, so inputReturned is
            // already true for denied responses.
            if (status != 200) {
                phase.detail = HostSignInFailure60.Detail.RESPONSE_STATUS;
                throw new HostSignInFailure60.Failure(
                        HostSignInFailure60.Code.HTTP_DENIED, status);
            }
            phase.detail = HostSignInFailure60.Detail.RESPONSE_JSON;
            value = new JSONObject(raw);
        } catch (Exception | Error e) {
            primary = e;
            phase.firstFailure = e;
            throw e;
        } finally {
            if (phase.originalConnection != null) {
                try {
                    phase.originalConnection.disconnect();
                    phase.disconnectReturned = true;
                } catch (RuntimeException | Error failure) {
                    // RESPONSE_CLOSE is set only when the request itself had succeeded; otherwise
                    // the earlier stage stays.
                    if (primary == null) {
                        phase.detail =
                                HostSignInFailure60.Detail.RESPONSE_CLOSE;
                    }
                    // Severe JVM errors from disconnect replace any primary failure, and the
                    // primary is attached to them as suppressed.
                    if (failure instanceof VirtualMachineError
                            || failure instanceof ThreadDeath
                            || failure instanceof LinkageError) {
                        if (phase.firstFailure == null) {
                            phase.firstFailure = failure;
                        }
                        if (primary != null && failure != primary) {
                            failure.addSuppressed(primary);
                        }
                        throw failure;
                    }
                    // With no earlier failure, a disconnect failure becomes the phase's failure
                    // and is thrown; otherwise it is attached to the primary, which keeps
                    // propagating.
                    if (primary == null) {
                        phase.firstFailure = failure;
                        throw failure;
                    }
                    if (failure != primary) {
                        primary.addSuppressed(failure);
                    }
                }
            }
        }
        // A final budget check after disconnect; missing the deadline here still fails the phase
        // even though a body was parsed.
        phase.detail = HostSignInFailure60.Detail.RESPONSE_COMPLETE;
        try {
            requireBudget(phase);
        } catch (IOException deadline) {
            phase.firstFailure = deadline;
            throw deadline;
        }
        phase.normalBodyReturned = true;
        return value;
    }

    /**
     * Throws once 30 seconds have passed since the phase started, or if the clock reading went
     * backwards.
     */
    private static void requireBudget(Phase phase) throws IOException {
        long elapsed = System.nanoTime() - phase.originalStartedNanos;
        if (elapsed < 0 || elapsed >= 30_000_000_000L) {
            throw new IOException(
                    "Original Host HTTP phase deadline failed; original remains retained");
        }
        // Only the execute phase carries a preparation, so only it also requires a clean 200
        // prepare phase and a valid preparation window.
        if (phase.originalPreparation != null) {
            Preparation preparation = phase.originalPreparation;
            Phase preparationPhase = preparation.request.preparationPhase;
            if (preparationPhase == null
                    || !preparationPhase.normalBodyReturned
                    || preparationPhase.firstFailure != null
                    || preparationPhase.observedHttpStatus != 200) {
                throw unavailable();
            }
            // The detail is set to RESPONSE_LIFETIME while checking and restored only if the check
            // returns; if it throws, the phase keeps the lifetime stage.
            HostSignInFailure60.Detail previous = phase.detail;
            phase.detail =
                    HostSignInFailure60.Detail.RESPONSE_LIFETIME;
            HostPreparationLifetime63.remainingNanos(
                    preparationPhase.originalStartedNanos, System.nanoTime(),
                    preparation.issued, preparation.expires,
                    Thread.currentThread().isInterrupted());
            phase.detail = previous;
        }
    }

    /**
     * Returns the failure of the earliest phase in list order, that is prepare before execute, or
     * the fallback when no phase recorded one.
     */
    private static Throwable firstOwnedFailure(
            List<Phase> phases, Throwable fallback) {
        for (Phase phase : phases) {
            if (phase.firstFailure != null) {
                return phase.firstFailure;
            }
        }
        return fallback;
    }

    /**
     * Validates the prepare response's shape, formats, lifetime and bindings to what this request
     * sent, then builds the Preparation.
     */
    private static Preparation parsePreparation(
            Request request, JSONObject root) throws Exception {
        only(root, PREPARATION);
        String challenge = uuid(text(root, "challengeId"));
        String nonce = token(text(root, "nonce"));
        String actor = uuid(text(root, "actorAccountId"));
        String sessionHash = token(text(root, "accountSessionHash"));
        String enrollment = uuid(text(root, "enrollmentId"));
        String device = device(text(root, "deviceId"));
        String company = uuid(text(root, "companyId"));
        String intent = uuid(text(root, "companyIntentRevision"));
        String keyHash = token(text(root, "identityKeyHash"));
        String hash = token(text(root, "credentialHash"));
        String digest = hex(text(root, "requestDigest"));
        String email = metadata(text(root, "actorEmail"), 254);
        String alias = metadata(text(root, "alias"), 80);
        String version = metadata(text(root, "appVersion"), 40);
        long factor = number(root, "mfaRevision");
        long issued = number(root, "issuedAt");
        long expires = number(root, "expiresAt");
        // The lifetime check runs before the binding checks, so an expired response fails as
        // RESPONSE_LIFETIME even if its fields also mismatch.
        request.requirePreparationLifetime63(issued, expires);
        // Every binding must match the request, its session or the pending entry. Hash-like values
        // are compared with equal(); UUIDs, device and metadata are compared with equals().
        if (number(root, "protocol") != 1
                || !"NEW_ASSIGNED_ENROLLMENT".equals(text(root, "purpose"))
                || factor < 0
                || !enrollment.equals(request.pending.enrollment59())
                || !device.equals(request.pending.device59())
                || !company.equals(request.company)
                || !equal(sessionHash, request.sessionHash)
                || !equal(keyHash, request.key.publicKeyHash59())
                || !equal(hash, request.hash)
                || !email.equals(request.session.email())
                || !email.equals(request.pending.email59())
                || !alias.equals(request.pending.alias59())
                || !version.equals(request.version)
                || !equal(digest, enrollmentDigest(
                enrollment, device, actor, company, intent, keyHash, hash,
                email, alias, version))) {
            throw unavailable();
        }
        return new Preparation(request, challenge, nonce, actor, sessionHash,
                enrollment, device, company, intent, keyHash, hash, digest,
                email, alias, version, factor, issued, expires);
    }

    /**
     * Accepts the execute reply only when it echoes every prepared binding, reports a commit
     * inside the preparation window and states that no head was created.
     */
    private static NoHeadReceipt parseResult(
            Preparation prepared, JSONObject root) throws Exception {
        only(root, RESULT);
        long committedAt = number(root, "committedAt");
        String outcome = text(root, "outcome");
        // headCreated must be the boolean false; false given as a string or a number fails the
        // instanceof check.
        Object head = root.get("headCreated");
        if (number(root, "protocol") != 1
                || !prepared.enrollment.equals(uuid(text(root, "enrollmentId")))
                || !prepared.challenge.equals(uuid(text(root, "challengeId")))
                || !prepared.device.equals(device(text(root, "deviceId")))
                || !prepared.actor.equals(uuid(text(root, "actorAccountId")))
                || !equal(prepared.keyHash, token(text(root, "identityKeyHash")))
                || !equal(prepared.hash, token(text(root, "credentialHash")))
                || !equal(prepared.digest, hex(text(root, "requestDigest")))
                || !prepared.company.equals(uuid(text(root, "companyId")))
                || !prepared.intent.equals(
                uuid(text(root, "companyIntentRevision")))
                || number(root, "originalAuthorizationVersion") != 1
                || !(head instanceof Boolean)
                || !Boolean.FALSE.equals(head)
                || committedAt < prepared.issued
                || committedAt >= prepared.expires
                || !Set.of("ORIGINAL_ENROLLMENT_COMMITTED",
                "ORIGINAL_ENROLLMENT_METADATA_RECOVERED").contains(outcome)
                || !"ORIGINAL_ENROLLMENT_METADATA_ONLY"
                .equals(text(root, "authority"))) {
            throw unavailable();
        }
        return new NoHeadReceipt(prepared, committedAt, outcome);
    }

    /**
     * Builds the request digest as uppercase hex SHA-256 over a header line plus length-prefixed
     * fields, the 64-character form that hex() accepts.
     */
    private static String enrollmentDigest(
            String enrollment, String device, String actor, String company,
            String intent, String keyHash, String hash, String email,
            String alias, String version) throws Exception {
        StringBuilder source = new StringBuilder(
                "FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT-REQUEST/1\n");
        // Each field is prefixed with its UTF-8 byte length.
        for (String field : new String[]{
                enrollment, device, actor, company, intent, keyHash, hash,
                email, alias, version}) {
            // Example: "abc" appends "3:abc" and a newline, and "é" appends "2:é" because it is
            // two UTF-8 bytes; the prefix keeps a field that contains a newline from merging into
            // the next one.
            int bytes = field.getBytes(StandardCharsets.UTF_8).length;
            source.append(bytes).append(':').append(field).append('\n');
        }
        byte[] hashed = java.security.MessageDigest.getInstance("SHA-256")
                .digest(source.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder(64);
        for (byte item : hashed) {
            value.append(Character.forDigit((item >>> 4) & 0x0F, 16))
                    .append(Character.forDigit(item & 0x0F, 16));
        }
        return value.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * SHA-256 of the token's UTF-8 bytes, base64url-encoded, for comparison with the response's
     * accountSessionHash.
     */
    private static String bearerHash(String token) throws Exception {
        java.security.MessageDigest digest =
                java.security.MessageDigest.getInstance("SHA-256");
        return Base64Url.encode(digest.digest(
                token.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Requires an exact key-set match, so a missing key and an unexpected extra key are both
     * rejected.
     */
    private static void only(JSONObject root, Set<String> expected)
            throws Exception {
        Set<String> names = new HashSet<>();
        Iterator<String> keys = root.keys();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        if (!names.equals(expected)) {
            throw unavailable();
        }
    }

    /**
     * Only values parsed as Integer or Long are accepted; a decimal such as 1.0 or a numeric
     * string is rejected.
     */
    private static long number(JSONObject root, String key) throws Exception {
        Object value = root.get(key);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw unavailable();
        }
        return ((Number) value).longValue();
    }

    /**
     * Only a real JSON string is accepted; a JSON null or a number fails the instanceof check.
     */
    private static String text(JSONObject root, String key) throws Exception {
        Object value = root.get(key);
        if (!(value instanceof String)) {
            throw unavailable();
        }
        return (String) value;
    }

    /**
     * The round trip accepts only the lowercase canonical 36-character form: UUID.fromString also
     * parses uppercase or short-group forms, but their toString differs from the input.
     */
    private static String uuid(String value) throws IOException {
        try {
            if (!UUID.fromString(value).toString().equals(value)) {
                throw unavailable();
            }
            return value;
        } catch (IllegalArgumentException | NullPointerException e) {
            throw unavailable();
        }
    }

    /**
     * Device ids are exactly nine ASCII digits.
     */
    private static String device(String value) throws IOException {
        if (value == null || !value.matches("[0-9]{9}")) {
            throw unavailable();
        }
        return value;
    }

    /**
     * 43 base64url characters carry 258 bits but 32 bytes need only 256. The re-encode comparison
     * rejects inputs whose two spare bits are not zero, so each 32-byte value has one accepted
     * spelling.
     */
    private static String token(String value) throws IOException {
        try {
            if (value == null
                    || !value.matches("[A-Za-z0-9_-]{43}")) {
                throw unavailable();
            }
            byte[] decoded = Base64Url.decode(value);
            if (decoded.length != 32
                    || !Base64Url.encode(decoded).equals(value)) {
                throw unavailable();
            }
            return value;
        } catch (IllegalArgumentException | NullPointerException e) {
            throw unavailable();
        }
    }

    /**
     * Exactly 64 uppercase hex characters; lowercase is rejected, matching enrollmentDigest's
     * output.
     */
    private static String hex(String value) throws IOException {
        if (value == null || !value.matches("[A-F0-9]{64}")) {
            throw unavailable();
        }
        return value;
    }

    private static String positiveDecimal(String value) throws IOException {
        try {
            if (value == null
                    || !value.matches("[1-9][0-9]{0,18}")
                    || Long.parseLong(value) < 1) {
                throw unavailable();
            }
            return value;
        } catch (NumberFormatException e) {
            throw unavailable();
        }
    }

    /**
     * Rejects null, blank, longer than maximum UTF-16 chars or containing any ISO control code
     * point, such as a newline or tab.
     */
    private static String metadata(String value, int maximum)
            throws IOException {
        if (value == null || value.isBlank() || value.length() > maximum
                || value.codePoints().anyMatch(
                java.lang.Character::isISOControl)) {
            throw unavailable();
        }
        return value;
    }

    /**
     * Null on either side gives false; otherwise the ASCII bytes are compared with
     * MessageDigest.isEqual.
     */
    private static boolean equal(String left, String right) {
        return left != null && right != null
                && java.security.MessageDigest.isEqual(
                left.getBytes(StandardCharsets.US_ASCII),
                right.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Every validation and state rejection in this class uses this one message; the stage is
     * recorded in the Phase detail instead.
     */
    private static IOException unavailable() {
        return new IOException(
                "Original Host operation requires checked update/recovery; custody remains held");
    }
}
