/*
 * Runs a two-step signed host assignment against a portal over HTTP. A Request posts a prepare
 * call carrying the host credential, checks the returned challenge into a Preparation, then signs
 * that challenge with the given identity and posts an execute call whose reply becomes an
 * OperationReceipt. A RetainedRequest repeats the proof step for an earlier Preparation through a
 * status-challenge and status-prove pair, possibly under a newer account session. Each request
 * object is single-use, tied to the thread that built it, and latches its first failure so later
 * calls are refused. Every HTTP exchange is tracked by a Phase whose start time bounds it, and
 * every reply must carry exactly the expected JSON keys with each value format-checked and
 * compared with what the client sent or holds.
 */
package com.dratara.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class HostAssignmentOriginalHttp59 {
    /**
     * Exact key set a prepare or status-challenge reply must have; only() rejects a reply with any
     * key missing or any extra key.
     */
    private static final Set<String> PREPARATION = Set.of(
            "protocol", "purpose", "challengeId", "nonce", "actorAccountId",
            "accountSessionHash", "mfaRevision", "deviceId", "operationId",
            "kind", "identityKeyHash", "credentialHash", "requestDigest",
            "expectedRevision", "expectedSequence", "companyId",
            "companyIntentRevision", "actorEmail", "alias", "appVersion",
            "issuedAt", "expiresAt");
    /**
     * Exact key set an execute or status-prove reply must have, checked the same way by
     * parseResult.
     */
    private static final Set<String> RESULT = Set.of(
            "protocol", "operationId", "actorAccountId", "deviceId", "kind",
            "identityKeyHash", "requestDigest", "expectedRevision",
            "expectedSequence", "companyIntentRevision", "resultRevision",
            "resultSequence", "resultState", "resultOwnerAccountId",
            "resultTenantId", "resultCredentialHash", "resultAuthorizationVersion",
            "committedAt", "currentRevisionMatches", "outcome", "authority");
    /**
     * Joined to the validated base URL and followed by a Phase path, so the prepare call goes to
     * base + /api/v1/hosts/assignment-operations/prepare.
     */
    private static final String ROOT = "/api/v1/hosts/assignment-operations/";

    private HostAssignmentOriginalHttp59() {
    }

    /**
     * Drives one prepare followed by at most one execute; prepare must come first because execute
     * only accepts the exact Preparation stored in prepared.
     */
    static final class Request {
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final String base;
        /**
         * Thread that constructed the request; each step checks it so the mutable flags below are
         * only touched from one thread.
         */
        private final Thread worker;
        private final String operation;
        private final String kind;
        private final String device;
        private final String hostToken;
        private final String alias;
        private final String version;
        /**
         * Hash of the account bearer token, which the server must echo as accountSessionHash in
         * its preparation.
         */
        private final String sessionHash;
        /**
         * Hash of the host credential; the server must echo it as credentialHash and later as
         * resultCredentialHash.
         */
        private final String credentialHash;
        /**
         * Phases in the order they were created; firstOwnedFailure scans them to find the earliest
         * recorded HTTP failure.
         */
        private final List<Phase> originals = new ArrayList<>();
        /**
         * Set before the HTTP call starts, so a failed or interrupted prepare is never retried on
         * this object.
         */
        private boolean preparationIssued;
        private boolean executeIssued;
        private Preparation prepared;
        /**
         * First failure seen by prepare or execute; once set, both refuse further work.
         */
        private Throwable firstFailure;

        private Request(PortalClient portal, PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                String operation, String kind, String device, String hostToken,
                String alias, String version) throws Exception {
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            this.key = Objects.requireNonNull(key);
            this.base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
            this.worker = Thread.currentThread();
            this.operation = operation;
            this.kind = kind;
            this.device = device;
            this.hostToken = hostToken;
            this.alias = alias;
            this.version = version;
            // token() refuses an account token that is not 43 base64url characters decoding to 32
            // bytes before it is hashed.
            this.sessionHash = bearerHash(token(session.token()));
            this.credentialHash = bearerHash(hostToken);
        }

        Preparation prepare() throws Exception {
            requireWorker();
            // A second prepare, or one after any held failure, is refused with the generic
            // unavailable error.
            if (preparationIssued || firstFailure != null) {
                throw unavailable();
            }
            preparationIssued = true;
            try {
                // The host credential travels as a header rather than in this body, and the
                // account token as bearer authorization.
                JSONObject body = new JSONObject()
                        .put("operationId", operation)
                        .put("kind", kind)
                        .put("deviceId", device)
                        .put("alias", alias)
                        .put("appVersion", version);
                Phase phase = new Phase("prepare");
                originals.add(phase);
                JSONObject response = postOriginal(base, session.token(),
                        hostToken, body, phase);
                // Expects purpose EXECUTE and passes no retained preparation, so the reply is
                // checked against this request's own email, alias, version and a locally computed
                // request digest.
                Preparation result = parsePreparation(this, response,
                        "EXECUTE", null, sessionHash, key, phase);
                // Kept so execute can require the very same object, not an equal copy.
                prepared = result;
                return result;
            } catch (Exception | Error failure) {
                hold(failure);
                throw failure;
            }
        }

        OperationReceipt execute(Preparation original, String exactJournalDigest)
                throws Exception {
            requireWorker();
            // Execute needs the Preparation returned by this request's own prepare, and the
            // caller's journaled digest must match its digest byte for byte; any mismatch, a
            // repeated execute or a held failure is refused.
            if (original == null || original != prepared
                    || original.request != this || executeIssued
                    || firstFailure != null
                    || !equal(original.digest, exactJournalDigest)) {
                throw unavailable();
            }
            // Latched before any network work, so execute runs at most once even when it fails.
            executeIssued = true;
            try {
                // The lifetime is checked both before and after signing because signing takes time
                // and the challenge must still be valid when the proof is sent.
                original.requireCurrentLifetime63();
                String proof = key.signOriginalAssignmentChallenge59(original);
                original.requireCurrentLifetime63();
                // Linking the phase to the preparation makes every budget check during this call
                // also re-check the preparation lifetime.
                Phase phase = new Phase("execute", original);
                originals.add(phase);
                // No host credential header here; the signed proof over the challenge is sent
                // instead.
                JSONObject response = postOriginal(base, session.token(), null,
                        new JSONObject()
                                .put("deviceId", device)
                                .put("challengeId", original.challenge)
                                .put("proof", proof), phase);
                // parseResult checks the reply against the preparation's fields before any receipt
                // is produced.
                return parseResult(original, response);
            } catch (Exception | Error failure) {
                hold(failure);
                throw failure;
            }
        }

        private void requireWorker() throws IOException {
            if (Thread.currentThread() != worker) {
                throw unavailable();
            }
        }

        /**
         * Keeps only the first failure. If any phase recorded an HTTP failure, the earliest such
         * one is held in preference to the thrown value; otherwise the thrown value, such as a
         * parse rejection, is held.
         */
        private void hold(Throwable first) {
            if (firstFailure == null) {
                firstFailure = firstOwnedFailure(originals, first);
            }
        }

        /**
         * Off the worker thread this throws an unchecked IllegalStateException, so the accessor
         * needs no throws clause.
         */
        Throwable firstFailure() {
            requireWorkerUnchecked();
            return firstFailure;
        }

        private void requireWorkerUnchecked() {
            if (Thread.currentThread() != worker) {
                throw new IllegalStateException(
                        "Original HTTP worker required");
            }
        }

        @Override
        public String toString() {
            // Fixed text, so logging a request never prints tokens or hashes.
            return "OriginalHostHttpRequest[redacted]";
        }
    }

    /**
     * Validated server challenge for one operation, bound by object identity to its Request, its
     * signing identity and the phase that fetched it.
     */
    static final class Preparation {
        private final Request request;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        /**
         * Phase whose clean completion and start time back every lifetime check made through
         * requireCurrentLifetime63.
         */
        private final Phase originalPreparationPhase;
        private final String purpose;
        private final String challenge;
        private final String nonce;
        private final String actor;
        private final String sessionHash;
        private final long mfaRevision;
        private final String device;
        private final String operation;
        private final String kind;
        private final String keyHash;
        private final String credentialHash;
        private final String digest;
        /**
         * ABSENT for INITIALIZE; for REUSE a canonical UUID, as enforced in parsePreparation.
         */
        private final String revision;
        /**
         * 0 for INITIALIZE; for REUSE a decimal of at least 1.
         */
        private final String sequence;
        private final String company;
        private final String intent;
        private final String email;
        private final String alias;
        private final String version;
        private final long issued;
        private final long expires;

        private Preparation(Request request,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                String purpose, String challenge, String nonce, String actor,
                String sessionHash, long mfaRevision, String device,
                String operation, String kind, String keyHash,
                String credentialHash, String digest, String revision,
                String sequence, String company, String intent, String email,
                String alias, String version, long issued, long expires,
                Phase originalPreparationPhase) {
            this.request = request;
            this.key = key;
            this.originalPreparationPhase = originalPreparationPhase;
            this.purpose = purpose;
            this.challenge = challenge;
            this.nonce = nonce;
            this.actor = actor;
            this.sessionHash = sessionHash;
            this.mfaRevision = mfaRevision;
            this.device = device;
            this.operation = operation;
            this.kind = kind;
            this.keyHash = keyHash;
            this.credentialHash = credentialHash;
            this.digest = digest;
            this.revision = revision;
            this.sequence = sequence;
            this.company = company;
            this.intent = intent;
            this.email = email;
            this.alias = alias;
            this.version = version;
            this.issued = issued;
            this.expires = expires;
        }

        String expectedRevision() {
            return revision;
        }

        String expectedSequence() {
            return sequence;
        }

        String actor() {
            return actor;
        }

        String alias() {
            return alias;
        }

        String email() {
            return email;
        }

        String appVersion() {
            return version;
        }

        String keyHash() {
            return keyHash;
        }

        String company() {
            return company;
        }

        String companyIntent() {
            return intent;
        }

        String digest() {
            return digest;
        }

        String credentialHash() {
            return credentialHash;
        }

        String operation59() {
            return operation;
        }

        /**
         * True only for a fresh INITIALIZE preparation still held by its request: same portal,
         * session and key objects, no held failure, purpose EXECUTE, revision ABSENT, sequence 0,
         * and matching device and credential hash. The worker and lifetime checks run first and
         * throw rather than return false.
         */
        boolean exactFreshInitialize59(PortalClient portal,
                PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                String device, String hash) throws Exception {
            request.requireWorker();
            requireCurrentLifetime63();
            return request.portal == portal && request.session == session
                    && request.key == key && request.prepared == this
                    && request.firstFailure == null
                    && "EXECUTE".equals(purpose)
                    && "INITIALIZE".equals(kind) && "ABSENT".equals(revision)
                    && "0".equals(sequence) && request.device.equals(device)
                    && equal(request.credentialHash, hash);
        }

        boolean belongsTo(Request original) {
            return request == original;
        }

        /**
         * Throws unless the fetching phase finished cleanly and the issued/expires window still
         * holds.
         */
        void requireCurrentLifetime63() throws IOException {
            requirePreparationLifetime63(originalPreparationPhase,
                    issued, expires);
        }

        /**
         * Builds the newline-joined text the identity signs; only the same identity object the
         * preparation was checked against may obtain it, and only while the lifetime holds.
         */
        String canonicalForOriginalIdentity(
                GuestHostCredentialStore.OriginalSigningIdentity59 original)
                throws IOException {
            requireCurrentLifetime63();
            if (key != original) {
                throw unavailable();
            }
            // Field order is fixed here; reordering or adding a field changes the signed text.
            return "FRONT-SUPPORT-HOST-ASSIGNMENT-OPERATION/1\n"
                    + purpose + "\n" + challenge + "\n" + nonce + "\n"
                    + actor + "\n" + sessionHash + "\n" + mfaRevision + "\n"
                    + device + "\n" + operation + "\n" + keyHash + "\n"
                    + credentialHash + "\n" + digest + "\n" + issued + "\n"
                    + expires;
        }

        @Override
        public String toString() {
            return "OriginalAuthenticatedHostPreparation[redacted]";
        }
    }

    /**
     * Re-proves an earlier Preparation under the current account session: it fetches a fresh
     * status challenge for the same operation, signs it with the original identity and reads back
     * the committed result.
     */
    static final class RetainedRequest {
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final String base;
        private final Thread worker;
        /**
         * Hash of the current session's token, which the status challenge must echo; it can differ
         * from the original preparation's session hash.
         */
        private final String sessionHash;
        private final Preparation original;
        private final List<Phase> originals = new ArrayList<>();
        /**
         * Latched before the calls so the status exchange runs at most once per object.
         */
        private boolean issued;
        private Throwable firstFailure;

        private RetainedRequest(PortalClient portal,
                PortalClient.AccountSession session,
                Preparation original) throws Exception {
            this.portal = portal;
            this.session = Objects.requireNonNull(session);
            this.original = original;
            this.base = PortalClient.validateBaseUrl(
                    portal.originalAssignmentBaseUrl59());
            this.worker = Thread.currentThread();
            this.sessionHash = bearerHash(token(session.token()));
        }

        /**
         * Thread, reuse and held-failure checks are combined in one test here.
         */
        OperationReceipt proveRetained() throws Exception {
            if (Thread.currentThread() != worker || issued
                    || firstFailure != null) {
                throw unavailable();
            }
            issued = true;
            try {
                Phase challenge = new Phase("status-challenge");
                originals.add(challenge);
                // Only the device and operation identify the retained operation; no host
                // credential header is sent.
                JSONObject response = postOriginal(base, session.token(), null,
                        new JSONObject()
                                .put("deviceId", original.device)
                                .put("operationId", original.operation),
                        challenge);
                // Parsed with purpose STATUS and the retained preparation, so the reply must
                // repeat the original actor, company, intent, revision, sequence, digest and
                // email, with alias and version set to status.
                Preparation fresh = parsePreparation(original.request, response,
                        "STATUS", original, sessionHash, original.key,
                        challenge);
                // The fresh challenge is signed with the original identity, and its lifetime is
                // re-checked before the proof is sent.
                String proof = original.key.signOriginalAssignmentChallenge59(
                        fresh);
                fresh.requireCurrentLifetime63();
                Phase prove = new Phase("status-prove", fresh);
                originals.add(prove);
                JSONObject result = postOriginal(base, session.token(), null,
                        new JSONObject()
                                .put("deviceId", original.device)
                                .put("challengeId", fresh.challenge)
                                .put("proof", proof), prove);
                // The receipt is checked against and tied to the original preparation, not the
                // fresh status one, so belongsTo(original) holds for it.
                return parseResult(original, result);
            } catch (Exception | Error failure) {
                // Same first-failure rule as Request.hold: an earlier phase failure wins over the
                // thrown value.
                if (firstFailure == null) {
                    firstFailure = firstOwnedFailure(originals, failure);
                }
                throw failure;
            }
        }

        @Override
        public String toString() {
            return "RetainedOriginalOperationStatusRequest[redacted]";
        }
    }

    /**
     * Result of a committed assignment as accepted by parseResult; it keeps the preparation it was
     * checked against.
     */
    static final class OperationReceipt {
        private final Preparation preparation;
        private final String revision;
        private final String sequence;
        private final String credentialHash;
        private final long version;
        private final long committedAt;
        /**
         * Whether the server reported the committed revision as still current; it decides which
         * outcome text parseResult accepts.
         */
        private final boolean current;

        private OperationReceipt(Preparation preparation, String revision,
                String sequence, String credentialHash, long version,
                long committedAt, boolean current) {
            this.preparation = preparation;
            this.revision = revision;
            this.sequence = sequence;
            this.credentialHash = credentialHash;
            this.version = version;
            this.committedAt = committedAt;
            this.current = current;
        }

        boolean belongsTo(Preparation other) {
            return preparation == other;
        }

        String credentialHash() {
            return credentialHash;
        }

        String revision() {
            return revision;
        }

        String sequence() {
            return sequence;
        }

        long authorizationVersion() {
            return version;
        }

        long committedAt() {
            return committedAt;
        }

        boolean currentRevisionMatches() {
            return current;
        }

        @Override
        public String toString() {
            return "OriginalOperationMetadataReceipt[redacted]";
        }
    }

    /**
     * Creates a Request on the calling thread, which becomes the only thread allowed to prepare
     * and execute. Only kinds INITIALIZE and REUSE pass; the operation must be a canonical UUID,
     * device nine digits, host token a 43-character base64url value, alias at most 80 and app
     * version at most 40 characters.
     */
    static Request openOnOriginalWorker(PortalClient portal,
            PortalClient.AccountSession session,
            GuestHostCredentialStore.OriginalSigningIdentity59 key,
            String operation, String kind, String device, String hostToken,
            String alias, String appVersion) throws Exception {
        if (!Set.of("INITIALIZE", "REUSE").contains(kind)) {
            throw unavailable();
        }
        return new Request(portal, session, key, uuid(operation), kind,
                device(device), token(hostToken), metadata(alias, 80),
                metadata(appVersion, 40));
    }

    /**
     * Allows recovery only through the same portal object and a current session whose email equals
     * the email the server reported in the original preparation; the session object itself may be
     * new.
     */
    static RetainedRequest recoverRetainedOnOriginalWorker(
            PortalClient portal,
            PortalClient.AccountSession currentSession,
            Preparation original) throws Exception {
        Objects.requireNonNull(original);
        if (portal != original.request.portal
                || !original.email.equals(currentSession.email())) {
            throw unavailable();
        }
        return new RetainedRequest(portal, currentSession, original);
    }

    /**
     * Turns a prepare or status-challenge reply into a Preparation, refusing it unless every key
     * is present, every value has its expected format and each echoed value matches what the
     * request sent or the retained preparation holds.
     */
    private static Preparation parsePreparation(Request request,
            JSONObject response, String purpose, Preparation retained,
            String sessionHash, GuestHostCredentialStore.OriginalSigningIdentity59 key,
            Phase originalPhase) throws Exception {
        only(response, PREPARATION);
        // Protocol must be exactly 1 and purpose must match the call: EXECUTE for prepare, STATUS
        // for recovery.
        if (number(response, "protocol") != 1L
                || !purpose.equals(text(response, "purpose"))) {
            throw unavailable();
        }
        String challenge = uuid(text(response, "challengeId"));
        String nonce = token(text(response, "nonce"));
        String actor = uuid(text(response, "actorAccountId"));
        long mfa = number(response, "mfaRevision");
        String keyHash = token(text(response, "identityKeyHash"));
        String credentialHash = token(text(response, "credentialHash"));
        String digest = hex(text(response, "requestDigest"));
        String revision = text(response, "expectedRevision");
        String sequence = text(response, "expectedSequence");
        String company = uuid(text(response, "companyId"));
        String intent = uuid(text(response, "companyIntentRevision"));
        String email = metadata(text(response, "actorEmail"), 254);
        String alias = metadata(text(response, "alias"), 80);
        String version = metadata(text(response, "appVersion"), 40);
        long issued = number(response, "issuedAt");
        long expires = number(response, "expiresAt");
        // The lifetime is checked as soon as issuedAt and expiresAt are read, ahead of the
        // cross-field comparisons.
        requirePreparationLifetime63(originalPhase, issued, expires);
        String device = device(text(response, "deviceId"));
        String operation = uuid(text(response, "operationId"));
        String kind = text(response, "kind");
        String observedHash = token(text(response, "accountSessionHash"));
        // Echoed identity fields must equal the request's own; the key hash must equal the signing
        // identity's public key hash, and a negative MFA revision is refused.
        if (mfa < 0 || !request.device.equals(device)
                || !request.operation.equals(operation)
                || !request.kind.equals(kind)
                || !equal(sessionHash, observedHash)
                || !equal(key.publicKeyHash59(), keyHash)
                || !equal(request.credentialHash, credentialHash)) {
            throw unavailable();
        }
        // INITIALIZE expects no prior assignment, so revision ABSENT and sequence 0; REUSE must
        // carry an existing revision UUID and a sequence of at least 1.
        if ("INITIALIZE".equals(request.kind)) {
            if (!"ABSENT".equals(revision) || !"0".equals(sequence)) {
                throw unavailable();
            }
        } else {
            uuid(revision);
            positiveDecimal(sequence);
        }
        // For a fresh prepare the digest is recomputed locally from the returned and sent fields,
        // so the digest the server reports must describe exactly those values.
        if (retained == null) {
            if (!request.session.email().equals(email)
                    || !request.alias.equals(alias)
                    || !request.version.equals(version)
                    || !equal(digest, requestDigest(operation, request.kind,
                    device, actor, revision, sequence, keyHash, intent,
                    email, alias, version, credentialHash))) {
                throw unavailable();
            }
        } else if (!actor.equals(retained.actor)
                || !company.equals(retained.company)
                || !intent.equals(retained.intent)
                || !revision.equals(retained.revision)
                || !sequence.equals(retained.sequence)
                || !equal(digest, retained.digest)
                || !email.equals(retained.email)
                || !"status".equals(alias) || !"status".equals(version)) {
            throw unavailable();
        }
        return new Preparation(request, key, purpose, challenge, nonce, actor,
                sessionHash, mfa, device, operation, kind, keyHash,
                credentialHash, digest, revision, sequence, company, intent,
                email, alias, version, issued, expires, originalPhase);
    }

    /**
     * Accepts an execute or status-prove reply only if it reports ASSIGNED for the same operation,
     * owner, tenant and credential, committed inside the preparation's window, with a new revision
     * and a sequence exactly one higher.
     */
    private static OperationReceipt parseResult(Preparation original,
            JSONObject response) throws Exception {
        only(response, RESULT);
        String resultRevision = uuid(text(response, "resultRevision"));
        String resultSequence = positiveDecimal(text(response,
                "resultSequence"));
        long authorizationVersion =
                number(response, "resultAuthorizationVersion");
        long committedAt = number(response, "committedAt");
        // currentRevisionMatches must be a JSON boolean; a quoted string is refused.
        Object truthValue = response.get("currentRevisionMatches");
        if (!(truthValue instanceof Boolean)) {
            throw unavailable();
        }
        boolean current = (Boolean) truthValue;
        // Example: an INITIALIZE prepared at sequence 0 must return resultSequence 1; with
        // issuedAt 1000 and expiresAt 1300, committedAt 1299 passes and 1300 fails. The
        // authorization version must be at least 2, the outcome must be ORIGINAL_COMMITTED_CURRENT
        // when current is true and ORIGINAL_COMMITTED_BUT_CHANGED otherwise, and Math.addExact
        // throws ArithmeticException instead of wrapping at Long.MAX_VALUE.
        if (number(response, "protocol") != 1L
                || !original.operation.equals(
                        uuid(text(response, "operationId")))
                || !original.actor.equals(
                        uuid(text(response, "actorAccountId")))
                || !original.device.equals(
                        device(text(response, "deviceId")))
                || !original.kind.equals(text(response, "kind"))
                || !equal(original.keyHash, token(text(response,
                        "identityKeyHash")))
                || !equal(original.digest, hex(text(response,
                        "requestDigest")))
                || !original.revision.equals(
                        text(response, "expectedRevision"))
                || !original.sequence.equals(
                        text(response, "expectedSequence"))
                || !original.intent.equals(uuid(text(response,
                        "companyIntentRevision")))
                || !"ASSIGNED".equals(text(response, "resultState"))
                || !original.actor.equals(uuid(text(response,
                        "resultOwnerAccountId")))
                || !original.company.equals(uuid(text(response,
                        "resultTenantId")))
                || !equal(original.credentialHash, token(text(response,
                        "resultCredentialHash")))
                || authorizationVersion < 2L
                || committedAt < original.issued
                || committedAt >= original.expires
                || resultRevision.equals(original.revision)
                || Long.parseLong(resultSequence)
                != Math.addExact(Long.parseLong(original.sequence), 1L)
                || !(current ? "ORIGINAL_COMMITTED_CURRENT"
                : "ORIGINAL_COMMITTED_BUT_CHANGED")
                .equals(text(response, "outcome"))
                || !"ORIGINAL_OPERATION_METADATA_ONLY".equals(
                        text(response, "authority"))) {
            throw unavailable();
        }
        // The receipt takes its credential hash from the preparation; the reply's value was only
        // compared against it.
        return new OperationReceipt(original, resultRevision, resultSequence,
                original.credentialHash, authorizationVersion, committedAt,
                current);
    }

    /**
     * Performs one POST for a phase and returns the parsed 200 reply. It records each stage on the
     * phase and checks the 30-second budget between stages, so a Preparation built from this phase
     * can later prove every stage finished. The connection is disconnected on success and on
     * failure.
     */
    private static JSONObject postOriginal(String base, String accountToken,
            String hostToken, JSONObject body, Phase phase) throws Exception {
        Throwable firstHttpFailure = null;
        JSONObject result;
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(base + ROOT + phase.path).openConnection();
            // Stored before any further step so the failure path can still disconnect it.
            phase.originalConnection = connection;
            requireBudget(phase);
            // Redirects are not followed, so a redirect status ends up handled as a non-200 reply
            // below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type",
                    "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization",
                    "Bearer " + accountToken);
            connection.setRequestProperty("Cookie", "");
            // Only prepare passes a host token; execute and status calls pass null and so omit
            // this header.
            if (hostToken != null) {
                connection.setRequestProperty(
                        "X-Front-Support-Host-Credential", hostToken);
            }
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the UTF-8 byte count of the body as its length.
            connection.setFixedLengthStreamingMode(encoded.length);
            requireBudget(phase);
            phase.originalOutput = connection.getOutputStream();
            OutputStream output = phase.originalOutput;
            try {
                requireBudget(phase);
                output.write(encoded);
                requireBudget(phase);
            } catch (Throwable writeFailure) {
                if (output != null) {
                    try {
                        output.close();
                    } catch (Throwable closeFailure) {
                        writeFailure.addSuppressed(closeFailure);
                    }
                }
                throw writeFailure;
            }
            if (output != null) {
                output.close();
            }
            // Marks that the body was fully written and its stream closed.
            phase.outputReturned = true;
            requireBudget(phase);
            int status = connection.getResponseCode();
            // Non-200 replies are read from the error stream, which may be null.
            InputStream input = status == 200 ? connection.getInputStream()
                    : connection.getErrorStream();
            phase.originalInput = input;
            // With no body, any status from 100 to 599 other than 200 becomes an HTTP_DENIED
            // failure carrying the status; anything else is a plain IOException.
            if (input == null) {
                if (status >= 100 && status <= 599 && status != 200) {
                    throw new HostSignInFailure60.Failure(
                            HostSignInFailure60.Code.HTTP_DENIED, status);
                }
                throw new IOException("Original Host operation has no response body");
            }
            String raw;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[2048];
                    while (true) {
                        // The budget is checked around every read, so a slow trickle of bytes
                        // still ends at the phase deadline.
                        requireBudget(phase);
                        int length = input.read(buffer);
                        requireBudget(phase);
                        if (length == -1) {
                            break;
                        }
                        // Caps the body at 32768 bytes without risking overflow in a sum: with
                        // 32000 bytes held and a 2048-byte read, 32000 > 30720 so the reply is
                        // refused, while a read landing exactly on 32768 is kept.
                        if (bytes.size() > 32768 - length) {
                            throw unavailable();
                        }
                        bytes.write(buffer, 0, length);
                    }
                    raw = bytes.toString(StandardCharsets.UTF_8.name());
                } catch (Throwable failure) {
                    try {
                        bytes.close();
                    } catch (Throwable close) {
                        failure.addSuppressed(close);
                    }
                    throw failure;
                }
                bytes.close();
            } catch (Throwable failure) {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable close) {
                        failure.addSuppressed(close);
                    }
                }
                throw failure;
            }
            if (input != null) {
                input.close();
            }
            // Set only after the body was read and its stream closed without error.
            phase.inputReturned = true;
            // A body on a non-200 reply is still read in full, up to the cap, before the status is
            // turned into a failure.
            if (status != 200) {
                if (status >= 100 && status <= 599) {
                    throw new HostSignInFailure60.Failure(
                            HostSignInFailure60.Code.HTTP_DENIED, status);
                }
                throw new IOException(
                        "Original Host operation unavailable (HTTP "
                                + status + ")");
            }
            // A malformed body makes JSONObject throw, which is handled by the catch below like
            // any other failure.
            result = new JSONObject(raw);
        } catch (Exception | Error failure) {
            // The failure is recorded on the phase before disconnecting, so the held failure stays
            // the HTTP one even if disconnect also fails.
            firstHttpFailure = failure;
            phase.firstFailure = failure;
            if (phase.originalConnection != null) {
                try {
                    phase.originalConnection.disconnect();
                    phase.disconnectReturned = true;
                } catch (RuntimeException | Error disconnect) {
                    // Severe JVM errors from disconnect take over and carry the HTTP failure as
                    // suppressed; other disconnect failures are suppressed into the HTTP failure,
                    // which is rethrown.
                    if (disconnect instanceof VirtualMachineError
                            || disconnect instanceof ThreadDeath
                            || disconnect instanceof LinkageError) {
                        if (phase.firstFailure == null) {
                            phase.firstFailure = disconnect;
                        }
                        if (firstHttpFailure != null
                                && disconnect != firstHttpFailure) {
                            disconnect.addSuppressed(firstHttpFailure);
                        }
                        throw disconnect;
                    }
                    if (firstHttpFailure == null) {
                        phase.firstFailure = disconnect;
                        throw disconnect;
                    }
                    if (disconnect != firstHttpFailure) {
                        firstHttpFailure.addSuppressed(disconnect);
                    }
                }
            }
            throw failure;
        }
        // Disconnect on success too; disconnectReturned must become true for the phase to back a
        // preparation.
        if (phase.originalConnection != null) {
            try {
                phase.originalConnection.disconnect();
                phase.disconnectReturned = true;
            } catch (RuntimeException | Error disconnectFailure) {
                if (disconnectFailure instanceof VirtualMachineError
                        || disconnectFailure instanceof ThreadDeath
                        || disconnectFailure instanceof LinkageError) {
                    if (phase.firstFailure == null) {
                        phase.firstFailure = disconnectFailure;
                    }
                    if (firstHttpFailure != null
                            && disconnectFailure != firstHttpFailure) {
                        disconnectFailure.addSuppressed(firstHttpFailure);
                    }
                    throw disconnectFailure;
                }
                // No earlier HTTP failure exists on this path, so an ordinary disconnect failure
                // is recorded on the phase and thrown.
                if (firstHttpFailure == null) {
                    phase.firstFailure = disconnectFailure;
                    throw disconnectFailure;
                }
                if (disconnectFailure != firstHttpFailure) {
                    firstHttpFailure.addSuppressed(disconnectFailure);
                }
            }
        }
        // A last budget check after disconnect; a deadline miss here is recorded so the phase
        // never counts as clean.
        try {
            requireBudget(phase);
        } catch (IOException deadline) {
            phase.firstFailure = deadline;
            throw deadline;
        }
        // Set last because requirePreparationLifetime63 requires it, so only a call that passed
        // every stage can back a preparation.
        phase.normalBodyReturned = true;
        return result;
    }

    /**
     * Fails once 30 seconds have passed since the phase was created, or if the elapsed reading is
     * negative; phases tied to a preparation also re-check that preparation's lifetime, so an
     * execute stops as soon as its challenge lapses.
     */
    private static void requireBudget(Phase phase) throws IOException {
        long elapsed = System.nanoTime() - phase.originalStartedNanos;
        if (elapsed < 0 || elapsed >= 30_000_000_000L) {
            throw new IOException("Original Host HTTP phase deadline failed; original remains retained");
        }
        if (phase.originalPreparation != null) {
            phase.originalPreparation.requireCurrentLifetime63();
        }
    }

    /**
     * After the clean-phase test, the time window is judged by HostPreparationLifetime63 from the
     * phase start, the current time, issuedAt, expiresAt and the thread's interrupt flag; its
     * return value is discarded here, so only a thrown failure has effect.
     */
    private static void requirePreparationLifetime63(Phase phase,
            long issued, long expires) throws IOException {
        // Only a phase that finished cleanly in every step may back a preparation.
        if (phase == null || !phase.normalBodyReturned
                || phase.firstFailure != null || !phase.outputReturned
                || !phase.inputReturned || !phase.disconnectReturned) {
            throw unavailable();
        }
        HostPreparationLifetime63.remainingNanos(phase.originalStartedNanos,
                System.nanoTime(), issued, expires,
                Thread.currentThread().isInterrupted());
    }

    /**
     * Returns the first failure recorded by any phase, in creation order, else the fallback.
     */
    private static Throwable firstOwnedFailure(List<Phase> originals,
            Throwable fallback) {
        for (Phase owned : originals) {
            if (owned.firstFailure != null) {
                return owned.firstFailure;
            }
        }
        return fallback;
    }

    /**
     * Builds the digest the server must report: a versioned header line, then each field as its
     * UTF-8 byte length, a colon, the field and a newline, hashed with SHA-256. For example kind
     * REUSE contributes 5:REUSE and a newline; the length prefix keeps field boundaries
     * unambiguous.
     */
    private static String requestDigest(String operation, String kind,
            String device, String actor, String revision, String sequence,
            String keyHash, String intent, String email, String alias,
            String version, String credentialHash) throws Exception {
        StringBuilder canonical = new StringBuilder(
                "FRONT-SUPPORT-HOST-ASSIGNMENT/1\n");
        for (String field : List.of(operation, kind, device, actor, revision,
                sequence, keyHash, intent, email, alias, version,
                credentialHash)) {
            int length = field.getBytes(StandardCharsets.UTF_8).length;
            canonical.append(length).append(':').append(field).append('\n');
        }
        byte[] made = MessageDigest.getInstance("SHA-256")
                .digest(canonical.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder result = new StringBuilder(64);
        // Each byte gives two hex digits, high nibble first; the masks handle negative bytes, so
        // byte -1 gives ff.
        for (byte part : made) {
            result.append(Character.forDigit((part >>> 4) & 0xf, 16))
                    .append(Character.forDigit(part & 0xf, 16));
        }
        // Upper case matches the [A-F0-9]{64} form that hex() demands of the server's digest.
        return result.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * SHA-256 of the raw token, Base64Url-encoded, for comparison with the hashes the server
     * echoes.
     */
    private static String bearerHash(String raw) throws Exception {
        return Base64Url.encode(MessageDigest.getInstance("SHA-256")
                .digest(raw.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Passes only when the object's key set equals names exactly.
     */
    private static void only(JSONObject object, Set<String> names)
            throws Exception {
        Set<String> actual = new HashSet<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            actual.add(keys.next());
        }
        if (!actual.equals(names)) {
            throw unavailable();
        }
    }

    /**
     * Accepts only integral JSON values held as Integer or Long; a decimal, string or other type
     * is refused.
     */
    private static long number(JSONObject object, String field)
            throws Exception {
        Object value = object.get(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw unavailable();
        }
        return ((Number) value).longValue();
    }

    private static String text(JSONObject object, String field) throws Exception {
        Object value = object.get(field);
        if (!(value instanceof String)) {
            throw unavailable();
        }
        return (String) value;
    }

    /**
     * Accepts only canonical lowercase hyphenated UUID text: the round trip through UUID must give
     * back the same string, so uppercase input or a short form like 1-2-3-4-5 fails, and null is
     * refused too.
     */
    private static String uuid(String value) throws IOException {
        try {
            if (!UUID.fromString(value).toString().equals(value)) {
                throw unavailable();
            }
            return value;
        } catch (IllegalArgumentException | NullPointerException failure) {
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
     * A 43-character base64url value decoding to exactly 32 bytes; re-encoding must reproduce the
     * input, so only one spelling of each 32-byte value passes.
     */
    private static String token(String value) throws IOException {
        try {
            if (value == null
                    || !value.matches("[A-Za-z0-9_-]{43}")) { throw unavailable(); }
            byte[] decoded = Base64Url.decode(value);
            if (decoded.length != 32
                    || !Base64Url.encode(decoded).equals(value)) {
                throw unavailable();
            }
            return value;
        } catch (IllegalArgumentException | NullPointerException failure) {
            throw unavailable();
        }
    }

    private static String hex(String value) throws IOException {
        if (value == null || !value.matches("[A-F0-9]{64}")) {
            throw unavailable();
        }
        return value;
    }

    /**
     * One to nineteen digits with no leading zero; a nineteen-digit value above Long.MAX_VALUE,
     * such as 9999999999999999999, makes parseLong throw and is refused.
     */
    private static String positiveDecimal(String value) throws IOException {
        try {
            if (value == null
                    || !value.matches("[1-9][0-9]{0,18}")
                    || Long.parseLong(value) < 1L) {
                throw unavailable();
            }
            return value;
        } catch (NumberFormatException failure) {
            throw unavailable();
        }
    }

    /**
     * Non-blank text of at most bound UTF-16 chars with no control characters; the bound counts
     * chars, not bytes.
     */
    private static String metadata(String value, int bound)
            throws IOException {
        if (value == null || value.isBlank() || value.length() > bound
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw unavailable();
        }
        return value;
    }

    /**
     * Compares with MessageDigest.isEqual, which does not stop at the first differing byte; a null
     * on either side gives false.
     */
    private static boolean equal(String expected, String observed) {
        return expected != null && observed != null
                && MessageDigest.isEqual(
                        expected.getBytes(StandardCharsets.US_ASCII),
                        observed.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Every refusal in this class uses this same message, so callers cannot tell from the
     * exception alone which check failed.
     */
    private static IOException unavailable() {
        return new IOException(
                "Original Host operation requires checked update/recovery; "
                        + "custody remains held");
    }

    /**
     * Record of one HTTP exchange; postOriginal sets its fields, and requirePreparationLifetime63
     * and firstOwnedFailure read them.
     */
    private static final class Phase {
        /**
         * Taken at construction, so the 30-second budget and the preparation lifetime both count
         * from when the phase object is made.
         */
        final long originalStartedNanos = System.nanoTime();
        final String path;
        /**
         * Set for execute and status-prove phases so budget checks also enforce that preparation's
         * lifetime.
         */
        final Preparation originalPreparation;
        HttpURLConnection originalConnection;
        OutputStream originalOutput;
        InputStream originalInput;
        Throwable firstFailure;
        boolean outputReturned;
        boolean inputReturned;
        boolean disconnectReturned;
        boolean normalBodyReturned;

        Phase(String path) {
            this(path, null);
        }

        Phase(String path, Preparation originalPreparation) {
            this.path = path;
            this.originalPreparation = originalPreparation;
        }
    }
}
