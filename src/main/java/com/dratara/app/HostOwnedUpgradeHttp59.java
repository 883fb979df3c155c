/*
 * Runs a two-step host identity upgrade over HTTP (a prepare post, then an execute post) for one
 * pending upgrade record and signing key. Each step must run on the worker thread that opened the
 * Request. `Request` keeps the shared state: the one-shot flags, the accepted `Preparation`, the
 * receipt and the first held failure. `prepare` posts ids and the public key, then checks every
 * field of the answer against local state before keeping it as a `Preparation`. `execute` signs
 * that exact `Preparation` and posts the proof, giving a `NoHeadReceipt`. Each post is tracked by
 * a `Phase`, whose completion flags the receipt checks later require.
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

final class HostOwnedUpgradeHttp59 {
    /**
     * The full endpoint is the validated base URL, then this root, then the phase path, for
     * example base + "/api/v1/hosts/identity-upgrade/" + "prepare".
     */
    private static final String ROOT = "/api/v1/hosts/identity-upgrade/";
    /**
     * Exact key set of a prepare response: only() rejects a response that has any extra key or
     * lacks any key.
     */
    private static final Set<String> PREPARATION = Set.of(
            "protocol", "purpose", "challengeId", "nonce", "actorAccountId", "accountSessionHash",
            "mfaRevision", "upgradeId", "deviceId", "companyId", "companyIntentRevision",
            "identityKeyHash", "credentialHash", "authorizationVersion", "requestDigest",
            "actorEmail", "issuedAt", "expiresAt");
    /**
     * Exact key set of an execute response, enforced the same way by only().
     */
    private static final Set<String> RESULT = Set.of(
            "protocol", "upgradeId", "challengeId", "deviceId", "actorAccountId", "identityKeyHash",
            "credentialHash", "authorizationVersion", "companyId", "companyIntentRevision",
            "requestDigest", "committedAt", "headCreated",
            "historicalKeyContinuityVerified", "outcome", "authority");

    private HostOwnedUpgradeHttp59() {
    }

    /**
     * Refuses to run on the main looper thread. The calling thread becomes the only thread the
     * Request accepts, because the worker field captures it during construction. The company must
     * be a canonical UUID and appVersion nonblank text of at most 40 characters.
     */
    static Request openOnOriginalWorker(PortalClient portal, PortalClient.AccountSession session,
            HostAssignmentJournal59.UpgradePending59 pending,
            GuestHostCredentialStore.OriginalSigningIdentity59 key, String company,
            String appVersion) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw unavailable();
        }
        return new Request(portal, session, pending, key, uuid(company),
                metadata(appVersion, 40));
    }

    static final class Request {
        /**
         * Field initializers run inside the constructor, so this is the thread that called
         * openOnOriginalWorker; requireCurrent compares every later call against it.
         */
        private final Thread worker = Thread.currentThread();
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final HostAssignmentJournal59.UpgradePending59 pending;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final String base;
        private final String company;
        private final String appVersion;
        private final String sessionHash;
        private final String hash;
        /**
         * One Phase per post, in call order; requireReturned59 needs exactly two, prepare then
         * execute.
         */
        private final List<Phase> phases = new ArrayList<>();
        /**
         * Each flag is set before its post starts, so prepare and execute can each be attempted at
         * most once, even when the attempt fails.
         */
        private boolean prepareIssued;
        private boolean executeIssued;
        private Preparation prepared;
        private NoHeadReceipt result;
        /**
         * Once set by hold, requireCurrent rejects every further call on this Request and on its
         * Preparation and receipt.
         */
        private Throwable firstFailure;

        private Request(PortalClient portal, PortalClient.AccountSession session,
                HostAssignmentJournal59.UpgradePending59 pending,
                GuestHostCredentialStore.OriginalSigningIdentity59 key, String company,
                String appVersion) throws Exception {
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            this.pending = Objects.requireNonNull(pending);
            this.key = Objects.requireNonNull(key);
            // The pending record must still be the original and the key must still exist before
            // any network work starts.
            pending.requireOriginal59();
            key.requireExistingUpgradeIdentity59();
            // The pending record must match this exact key, and its email must equal the session
            // email; otherwise no Request is built.
            if (!pending.exactKey59(key) || !pending.email59().equals(session.email())) {
                throw unavailable();
            }
            this.base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
            this.company = company;
            this.appVersion = appVersion;
            // token() first requires the bearer token to be 43 base64url characters encoding 32
            // bytes; its SHA-256 in base64url is later compared with the accountSessionHash in the
            // prepare response.
            this.sessionHash = bearerHash(token(session.token()));
            // Kept so parsePreparation can require the server's credentialHash to equal the
            // pending record's.
            this.hash = pending.credentialHash59();
        }

        Preparation prepare() throws Exception {
            return prepare(null);
        }

        /**
         * The optional status result can add preconditions to the request body, and afterwards
         * must accept the parsed Preparation, or prepare fails.
         */
        Preparation prepare(HostMigrationStatusHttp60.Result originalStatus) throws Exception {
            requireCurrent();
            if (prepareIssued || firstFailure != null) {
                throw unavailable();
            }
            // Set before the try, so a failed prepare still uses up the single prepare slot.
            prepareIssued = true;
            try {
                Phase phase = new Phase("prepare");
                phases.add(phase);
                JSONObject body = new JSONObject()
                        .put("upgradeId", pending.upgrade59())
                        .put("deviceId", pending.device59())
                        .put("companyId", company)
                        .put("hostIdentityPublicKey", key.existingUpgradePublicKey59(pending));
                if (originalStatus != null) {
                    originalStatus.addPreparationPreconditions(body, portal, session, key);
                }
                // Only prepare sends the pending host credential token as a header; execute passes
                // null, so that header is left out.
                JSONObject response = postOriginal(base, session.token(), pending.token59(), body, phase);
                // Checked again after the blocking post, so the response is only parsed while the
                // thread, pending record and key still match.
                requireCurrent();
                Preparation original = parsePreparation(this, response);
                if (originalStatus != null && !originalStatus.matchesPreparation(original)) {
                    throw unavailable();
                }
                // Stored only after every check passes; execute accepts only this same instance.
                prepared = original;
                return original;
            } catch (Exception | Error failure) {
                hold(failure);
                throw failure;
            }
        }

        /**
         * Accepts only the Preparation this Request returned, compared by identity, and only once,
         * with no held failure.
         */
        NoHeadReceipt execute(Preparation original) throws Exception {
            requireCurrent();
            if (original == null || prepared != original || original.request != this
                    || executeIssued || firstFailure != null) {
                throw unavailable();
            }
            // Runs before executeIssued is set and outside the try, so a rejection here neither
            // uses up the execute slot nor is held.
            pending.requireExecute59(original);
            executeIssued = true;
            try {
                // Signing happens before the execute Phase exists; a signing failure is held while
                // phases keeps one entry, so requireReturned59 can never pass afterwards.
                String proof = key.signOriginalUpgradeChallenge59(original);
                Phase phase = new Phase("execute");
                phases.add(phase);
                JSONObject response = postOriginal(base, session.token(), null, new JSONObject()
                        .put("deviceId", pending.device59())
                        .put("challengeId", original.challenge)
                        .put("proof", proof), phase);
                requireCurrent();
                NoHeadReceipt receipt = parseResult(original, response);
                result = receipt;
                return receipt;
            } catch (Exception | Error failure) {
                hold(failure);
                throw failure;
            }
        }

        /**
         * A call is current only on the original worker thread with no held failure, while the
         * pending record is still the original, still matches this exact key, and the key still
         * exists.
         */
        private void requireCurrent() throws Exception {
            if (Thread.currentThread() != worker || firstFailure != null) {
                throw unavailable();
            }
            pending.requireOriginal59();
            if (!pending.exactKey59(key)) {
                throw unavailable();
            }
            key.requireExistingUpgradeIdentity59();
        }

        /**
         * Only the first failure is kept; later ones never replace it.
         */
        private void hold(Throwable failure) {
            if (firstFailure == null) {
                firstFailure = firstOwnedFailure(phases, failure);
            }
        }

        /**
         * Both steps must have been issued and both posts finished normally: output closed, body
         * fully read, disconnect returned, final deadline check passed, and no failure recorded.
         */
        private void requireReturned59() throws Exception {
            requireCurrent();
            if (!prepareIssued || !executeIssued || phases.size() != 2) {
                throw unavailable();
            }
            for (Phase phase : phases) {
                if (phase.firstFailure != null || !phase.outputReturned || !phase.inputReturned
                        || !phase.disconnectReturned || !phase.normalBodyReturned) {
                    throw unavailable();
                }
            }
        }

        @Override
        public String toString() {
            return "OriginalExplicitOwnedUpgradeHttp[redacted]";
        }
    }

    /**
     * Immutable copy of a validated prepare response, tied to the Request that produced it; its
     * checks call back into that Request.
     */
    static final class Preparation {
        private final Request request;
        private final String challenge;
        private final String nonce;
        private final String actor;
        private final String sessionHash;
        private final String upgrade;
        private final String device;
        private final String company;
        private final String intent;
        private final String keyHash;
        private final String hash;
        private final String digest;
        private final String email;
        /**
         * factor holds mfaRevision and version holds authorizationVersion; issued and expires are
         * compared with System.currentTimeMillis, so they share its millisecond scale.
         */
        private final long factor;
        private final long version;
        private final long issued;
        private final long expires;

        private Preparation(Request request, String challenge, String nonce, String actor,
                String sessionHash, String upgrade, String device, String company, String intent,
                String keyHash, String hash, String digest, String email, long factor,
                long version, long issued, long expires) {
            this.request = request;
            this.challenge = challenge;
            this.nonce = nonce;
            this.actor = actor;
            this.sessionHash = sessionHash;
            this.upgrade = upgrade;
            this.device = device;
            this.company = company;
            this.intent = intent;
            this.keyHash = keyHash;
            this.hash = hash;
            this.digest = digest;
            this.email = email;
            this.factor = factor;
            this.version = version;
            this.issued = issued;
            this.expires = expires;
        }

        String actor59() { return actor; }
        String challenge59() { return challenge; }
        String company59() { return company; }
        String digest59() { return digest; }
        String intent59() { return intent; }
        String keyHash59() { return keyHash; }
        long version59() { return version; }

        /**
         * Throws if the Request is no longer current; otherwise true only for the same pending
         * object while this is still the Request's accepted preparation.
         */
        boolean belongsToOriginal59(HostAssignmentJournal59.UpgradePending59 original)
                throws Exception {
            request.requireCurrent();
            return request.pending == original && request.prepared == this;
        }

        /**
         * Returns the newline-joined text of the protocol tag, the purpose and every field in a
         * fixed order, but only for the same key object the Request was built with. Reordering
         * fields changes the text.
         */
        String canonicalForOriginalIdentity59(
                GuestHostCredentialStore.OriginalSigningIdentity59 original) throws Exception {
            request.requireCurrent();
            if (request.key != original || request.prepared != this) {
                throw unavailable();
            }
            return "FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE/1\nEXPLICIT_EXISTING_OWNED\n"
                    + challenge + "\n" + nonce + "\n" + actor + "\n" + sessionHash + "\n"
                    + factor + "\n" + upgrade + "\n" + device + "\n" + company + "\n" + intent
                    + "\n" + keyHash + "\n" + hash + "\n" + version + "\n" + digest + "\n"
                    + issued + "\n" + expires;
        }

        @Override
        public String toString() {
            return "OriginalExplicitUpgradePreparation[redacted]";
        }
    }

    /**
     * Result of a successful execute, tied to its Preparation and through it to the Request.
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

        boolean belongsToOriginal59(HostAssignmentJournal59.UpgradePending59 original,
                Preparation prepared) throws Exception {
            // Throws unless both posts completed fully, so a receipt alone cannot be accepted
            // before its exchanges have returned.
            preparation.request.requireReturned59();
            return preparation == prepared && preparation.request.pending == original
                    && preparation.request.result == this;
        }

        long committedAt59() { return at; }
        String outcome59() { return outcome; }

        /**
         * Requires the actual initialize preparation to be a fresh initialize for this portal,
         * session, key, device and credential hash. Actor, company, intent, email, app version and
         * key hash must each equal the upgrade's. The alias must match both the pending record and
         * the actual preparation. Any mismatch throws.
         */
        void requireActualInitialize59(HostAssignmentOriginalHttp59.Preparation actual,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                String alias) throws Exception {
            Request request = preparation.request;
            request.requireReturned59();
            if (request.result != this || key != request.key
                    || !actual.exactFreshInitialize59(request.portal, request.session, key,
                    preparation.device, preparation.hash)
                    || !preparation.actor.equals(actual.actor())
                    || !preparation.company.equals(actual.company())
                    || !preparation.intent.equals(actual.companyIntent())
                    || !preparation.email.equals(actual.email())
                    || !alias.equals(request.pending.alias59())
                    || !alias.equals(actual.alias())
                    || !request.appVersion.equals(actual.appVersion())
                    || !preparation.keyHash.equals(actual.keyHash())) {
                throw unavailable();
            }
        }

        @Override
        public String toString() {
            return "OriginalCurrentBindingNoHeadMetadata[redacted]";
        }
    }

    /**
     * Checks each field's format first, then cross-checks the values against the Request's own
     * state.
     */
    private static Preparation parsePreparation(Request request, JSONObject json) throws Exception {
        only(json, PREPARATION);
        String challenge = uuid(text(json, "challengeId"));
        String nonce = token(text(json, "nonce"));
        String actor = uuid(text(json, "actorAccountId"));
        String sessionHash = token(text(json, "accountSessionHash"));
        String upgrade = uuid(text(json, "upgradeId"));
        String device = device(text(json, "deviceId"));
        String company = uuid(text(json, "companyId"));
        String intent = uuid(text(json, "companyIntentRevision"));
        String keyHash = token(text(json, "identityKeyHash"));
        String hash = token(text(json, "credentialHash"));
        String digest = hex(text(json, "requestDigest"));
        // The email may be at most 254 characters, must not be blank and must contain no control
        // characters.
        String email = metadata(text(json, "actorEmail"), 254);
        long factor = number(json, "mfaRevision");
        long version = number(json, "authorizationVersion");
        long issued = number(json, "issuedAt");
        long expires = number(json, "expiresAt");
        // Read once, so the whole window check uses one instant.
        long now = System.currentTimeMillis();
        // The validity window must run at most 60 000 ms, and now must lie in [issued, expires).
        // For example, issued 1000 with expires 61000 passes at now 60999, fails at now 61000, and
        // expires 61001 fails outright. The request digest is recomputed locally and must match.
        if (number(json, "protocol") != 1L
                || !"EXPLICIT_EXISTING_OWNED".equals(text(json, "purpose"))
                || factor < 0L || version < 1L || issued < 0L || expires <= issued
                || expires - issued > 60_000L || now < issued || now >= expires
                || !upgrade.equals(request.pending.upgrade59())
                || !device.equals(request.pending.device59())
                || !company.equals(request.company)
                || !equal(sessionHash, request.sessionHash)
                || !equal(keyHash, request.key.publicKeyHash59())
                || !equal(hash, request.hash)
                || !email.equals(request.session.email())
                || !email.equals(request.pending.email59())
                || !equal(digest, upgradeDigest(upgrade, device, actor, company, intent,
                keyHash, hash, email, version))) {
            throw unavailable();
        }
        return new Preparation(request, challenge, nonce, actor, sessionHash, upgrade, device,
                company, intent, keyHash, hash, digest, email, factor, version, issued, expires);
    }

    /**
     * Every echoed field must equal the preparation's value. headCreated and
     * historicalKeyContinuityVerified must be JSON false, not absent or a string. committedAt must
     * fall inside the preparation's [issued, expires) window.
     */
    private static NoHeadReceipt parseResult(Preparation request, JSONObject json) throws Exception {
        only(json, RESULT);
        long at = number(json, "committedAt");
        String outcome = text(json, "outcome");
        if (number(json, "protocol") != 1L
                || !request.upgrade.equals(uuid(text(json, "upgradeId")))
                || !request.challenge.equals(uuid(text(json, "challengeId")))
                || !request.device.equals(device(text(json, "deviceId")))
                || !request.actor.equals(uuid(text(json, "actorAccountId")))
                || !equal(request.keyHash, token(text(json, "identityKeyHash")))
                || !equal(request.hash, token(text(json, "credentialHash")))
                || !equal(request.digest, hex(text(json, "requestDigest")))
                || number(json, "authorizationVersion") != request.version
                || !request.company.equals(uuid(text(json, "companyId")))
                || !request.intent.equals(uuid(text(json, "companyIntentRevision")))
                || !Boolean.FALSE.equals(json.get("headCreated"))
                || !Boolean.FALSE.equals(json.get("historicalKeyContinuityVerified"))
                || at < request.issued || at >= request.expires
                || !Set.of("ORIGINAL_IDENTITY_UPGRADE_COMMITTED",
                "ORIGINAL_IDENTITY_UPGRADE_METADATA_RECOVERED").contains(outcome)
                || !"CURRENT_EXPLICIT_IDENTITY_BINDING_METADATA_ONLY".equals(text(json, "authority"))) {
            throw unavailable();
        }
        return new NoHeadReceipt(request, at, outcome);
    }

    /**
     * Progress record for one post; the completion flags are set only as each stage actually
     * returns.
     */
    private static final class Phase {
        private final String path;
        /**
         * The clock starts when the Phase is built, so requireBudget's 30-second limit covers the
         * whole phase, including time spent opening the connection.
         */
        private final long originalStartedNanos = System.nanoTime();
        private HttpURLConnection originalConnection;
        private OutputStream originalOutput;
        private InputStream originalInput;
        private boolean outputReturned;
        private boolean inputReturned;
        private boolean disconnectReturned;
        private boolean normalBodyReturned;
        private Throwable firstFailure;

        Phase(String path) { this.path = path; }
    }

    private static JSONObject postOriginal(String base, String bearerToken, String hostToken,
            JSONObject body, Phase phase) throws Exception {
        HttpURLConnection connection = null;
        Throwable primary = null;
        try {
            connection = (HttpURLConnection) new URL(base + ROOT + phase.path).openConnection();
            // Recorded before configuration, so a Phase points at its connection even if a later
            // step fails.
            phase.originalConnection = connection;
            requireBudget(phase);
            // Redirects are not followed.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(10_000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Authorization", "Bearer " + bearerToken);
            // An empty Cookie header is set explicitly.
            connection.setRequestProperty("Cookie", "");
            if (hostToken != null) {
                connection.setRequestProperty("X-Front-Support-Host-Credential", hostToken);
            }
            byte[] encoded = body.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming sends exactly the encoded byte count, computed after the body
            // text is final.
            connection.setFixedLengthStreamingMode(encoded.length);
            requireBudget(phase);
            try (OutputStream output = connection.getOutputStream()) {
                phase.originalOutput = output;
                requireBudget(phase);
                output.write(encoded);
                requireBudget(phase);
            }
            // Set only after try-with-resources has closed the output stream without error.
            phase.outputReturned = true;
            requireBudget(phase);
            int status = connection.getResponseCode();
            // Status 200 reads the normal stream and any other status reads the error stream;
            // either body is read fully before a non-200 status throws.
            InputStream raw = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            phase.originalInput = raw;
            if (raw == null) {
                throw new IOException("Original Host operation has no response body");
            }
            String value;
            try (InputStream source = raw; ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] data = new byte[2_048];
                int read;
                while (true) {
                    requireBudget(phase);
                    read = source.read(data);
                    requireBudget(phase);
                    if (read == -1) {
                        break;
                    }
                    // Caps the body at 32 768 bytes. Subtracting read from the limit keeps the sum
                    // from overflowing; for example, a buffer of 31 000 bytes plus a read of 2 048
                    // gives 31 000 > 30 720, which is rejected.
                    if (buffer.size() > 32_768 - read) {
                        throw unavailable();
                    }
                    buffer.write(data, 0, read);
                }
                // Decoded only after all bytes arrive, so a multi-byte UTF-8 character split
                // across two reads still decodes correctly.
                value = buffer.toString(StandardCharsets.UTF_8.name());
            }
            phase.inputReturned = true;
            if (status != 200) {
                throw new IOException("Original Host operation unavailable (HTTP " + status + ")");
            }
            // A malformed JSON body throws inside the try, so it is recorded as this phase's
            // failure.
            return new JSONObject(value);
        } catch (Exception | Error failure) {
            // primary lets the finally block decide how a disconnect failure combines with the
            // exchange failure.
            primary = failure;
            phase.firstFailure = failure;
            throw failure;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                    // Set only when disconnect returns normally.
                    phase.disconnectReturned = true;
                } catch (RuntimeException | Error closeFailure) {
                    // Serious JVM errors from disconnect replace any exchange failure, which is
                    // attached to them as suppressed.
                    if (closeFailure instanceof VirtualMachineError
                            || closeFailure instanceof ThreadDeath
                            || closeFailure instanceof LinkageError) {
                        if (phase.firstFailure == null) {
                            phase.firstFailure = closeFailure;
                        }
                        if (primary != null && closeFailure != primary) {
                            closeFailure.addSuppressed(primary);
                        }
                        throw closeFailure;
                    }
                    // With no earlier failure, a disconnect failure becomes this phase's failure
                    // and is thrown.
                    if (primary == null) {
                        phase.firstFailure = closeFailure;
                        throw closeFailure;
                    }
                    // Otherwise a disconnect failure is attached to the exchange failure, and the
                    // exchange failure keeps propagating.
                    if (closeFailure != primary) {
                        primary.addSuppressed(closeFailure);
                    }
                }
            }
            // Only a clean exchange is checked against the deadline and marked complete.
            if (primary == null) {
                try {
                    requireBudget(phase);
                } catch (IOException deadline) {
                    phase.firstFailure = deadline;
                    throw deadline;
                }
                // Reached only after the body was parsed, disconnect succeeded and the deadline
                // still held.
                phase.normalBodyReturned = true;
            }
        }
    }

    /**
     * The limit is 30 000 000 000 ns (30 s) measured from the Phase's creation; a negative elapsed
     * time also fails.
     */
    private static void requireBudget(Phase phase) throws IOException {
        long elapsed = System.nanoTime() - phase.originalStartedNanos;
        if (elapsed < 0L || elapsed >= 30_000_000_000L) {
            throw new IOException("Original Host HTTP phase deadline failed; original remains retained");
        }
    }

    /**
     * Scans phases in order, so the earliest recorded phase failure wins; the failure passed in is
     * returned only when no phase recorded one.
     */
    private static Throwable firstOwnedFailure(List<Phase> phases, Throwable current) {
        for (Phase phase : phases) {
            if (phase.firstFailure != null) {
                return phase.firstFailure;
            }
        }
        return current;
    }

    /**
     * Each field is written as its UTF-8 byte length, a colon, the field and a newline, so "abc"
     * becomes "3:abc\n". Length prefixes keep different field splits from producing the same text.
     */
    private static String upgradeDigest(String upgrade, String device, String actor, String company,
            String intent, String keyHash, String hash, String email, long version)
            throws Exception {
        StringBuilder value = new StringBuilder("FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE-REQUEST/1\n");
        String[] fields = {upgrade, device, actor, company, intent, keyHash, hash, email, Long.toString(version)};
        for (String field : fields) {
            value.append(field.getBytes(StandardCharsets.UTF_8).length)
                    .append(':').append(field).append('\n');
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder hexValue = new StringBuilder(digest.length * 2);
        for (byte item : digest) {
            // Character.forDigit yields lowercase hex; the result is uppercased so it matches
            // hex()'s [A-F0-9] pattern.
            hexValue.append(Character.forDigit((item >>> 4) & 0x0f, 16))
                    .append(Character.forDigit(item & 0x0f, 16));
        }
        return hexValue.toString().toUpperCase(Locale.ROOT);
    }

    /**
     * SHA-256 of the token's UTF-8 bytes, base64url encoded, for comparison with
     * accountSessionHash.
     */
    private static String bearerHash(String bearerToken) throws Exception {
        return Base64Url.encode(MessageDigest.getInstance("SHA-256")
                .digest(bearerToken.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Compares full key sets, so a missing key and an extra key are rejected alike.
     */
    private static void only(JSONObject json, Set<String> expected) throws Exception {
        Set<String> actual = new HashSet<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            actual.add(keys.next());
        }
        if (!actual.equals(expected)) {
            throw unavailable();
        }
    }

    /**
     * Accepts only Integer or Long values; decimals and numeric strings are rejected. A missing
     * key makes org.json's get throw.
     */
    private static long number(JSONObject json, String field) throws Exception {
        Object value = json.get(field);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw unavailable();
        }
        return ((Number) value).longValue();
    }

    private static String text(JSONObject json, String field) throws Exception {
        Object value = json.get(field);
        if (!(value instanceof String)) {
            throw unavailable();
        }
        return (String) value;
    }

    /**
     * UUID.toString prints lowercase with full-width groups, so the round trip rejects uppercase
     * and shortened forms such as "1-1-1-1-1".
     */
    private static String uuid(String value) throws IOException {
        try {
            if (!UUID.fromString(value).toString().equals(value)) {
                throw unavailable();
            }
            return value;
        } catch (IllegalArgumentException | NullPointerException ignored) {
            throw unavailable();
        }
    }

    /**
     * Exactly nine ASCII digits.
     */
    private static String device(String value) throws IOException {
        if (value == null || !value.matches("[0-9]{9}")) {
            throw unavailable();
        }
        return value;
    }

    /**
     * Besides 43 base64url characters, decoding must give 32 bytes and re-encoding must reproduce
     * the same text, which rejects other spellings of the same bytes.
     */
    private static String token(String value) throws IOException {
        try {
            if (value == null || !value.matches("[A-Za-z0-9_-]{43}")) {
                throw unavailable();
            }
            byte[] bytes = Base64Url.decode(value);
            if (bytes.length != 32 || !Base64Url.encode(bytes).equals(value)) {
                throw unavailable();
            }
            return value;
        } catch (IllegalArgumentException | NullPointerException ignored) {
            throw unavailable();
        }
    }

    /**
     * Exactly 64 uppercase hex characters.
     */
    private static String hex(String value) throws IOException {
        if (value == null || !value.matches("[A-F0-9]{64}")) {
            throw unavailable();
        }
        return value;
    }

    /**
     * Allows 1 to 19 digits with no leading zero. A 19-digit value above Long.MAX_VALUE, such as
     * "9999999999999999999", matches the pattern but fails parseLong and is rejected.
     */
    private static String positiveDecimal(String value) throws IOException {
        try {
            if (value == null || !value.matches("[1-9][0-9]{0,18}")
                    || Long.parseLong(value) < 1L) {
                throw unavailable();
            }
            return value;
        } catch (NumberFormatException ignored) {
            throw unavailable();
        }
    }

    private static String metadata(String value, int maximum) throws IOException {
        if (value == null || value.isBlank() || value.length() > maximum
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw unavailable();
        }
        return value;
    }

    /**
     * Compares ASCII bytes with MessageDigest.isEqual; null on either side is never equal.
     */
    private static boolean equal(String left, String right) {
        return left != null && right != null
                && MessageDigest.isEqual(left.getBytes(StandardCharsets.US_ASCII),
                right.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Builds a new IOException on each call, always with the same message, so callers cannot tell
     * the failure causes apart from the message.
     */
    private static IOException unavailable() {
        return new IOException("Original Host operation requires checked update/recovery; custody remains held");
    }
}
