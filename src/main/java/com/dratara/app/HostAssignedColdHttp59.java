/*
 * Runs a two-step HTTP exchange that proves a locally stored, encrypted host credential is still
 * the current assigned head on the portal, then hands out a narrowly scoped credential object for
 * later signing. A Request is opened on a non-main worker thread and decrypts the credential from
 * the journal. It posts a "cold-challenge", checks the reply field by field against local state,
 * signs it with the original identity key and posts a "cold-prove", and the checked reply becomes
 * a ColdReceipt. After the journal commit, or on the fresh-admission path a current-head
 * observation, the Request yields one CommittedCredential59, from which a ListenerCold59 can be
 * bound to a single listener exchange. Most steps re-check the thread, the journal record, the
 * authorization floor and the challenge lifetime, and most rejections surface as the same generic
 * IOException from held().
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

final class HostAssignedColdHttp59 {
    /**
     * Exact top-level key set a challenge reply must carry, 18 names; only() rejects a reply with
     * any key missing or any extra key, so a new server field needs a change here.
     */
    private static final Set<String> CHALLENGE = Set.of("protocol","purpose","challengeId","nonce","actorAccountId","accountSessionHash","mfaRevision","deviceId","identityKeyHash","credentialHash","revision","sequence","authorizationVersion","companyId","companyIntentRevision","actorEmail","issuedAt","expiresAt");
    /**
     * The proof reply carries every challenge key plus observedAt, outcome and authority, 21
     * names; the anonymous HashSet subclass adds them in its initializer before Set.copyOf freezes
     * the result.
     */
    private static final Set<String> RESULT = Set.copyOf(new HashSet<>(CHALLENGE) {{ addAll(Set.of("observedAt","outcome","authority")); }});

    private HostAssignedColdHttp59() {}

    /**
     * Entry point for the ordinary path: refuses the Android main thread because the Request it
     * builds performs blocking HTTP and binds itself to the calling thread; device(device) runs
     * before the constructor, so anything other than nine digits fails before any decryption.
     */
    static Request openOnOriginalWorker(PortalClient portal, PortalClient.AccountSession session, GuestHostCredentialStore.OriginalSigningIdentity59 key,
                                        HostAssignmentJournal59 store, HostAssignmentJournal59.RawRecord raw, String device,
                                        CapabilityAuthorizationState floors) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) throw held();
        return new Request(portal, session, key, store, raw, device(device), floors, null);
    }

    /**
     * Fresh-admission variant: the admission must be present and must accept this store and record
     * for the current worker before the Request exists; the constructor repeats that check, and
     * the admission stays attached so later calls re-validate it through requireWorker().
     */
    static Request openOnOriginalFreshColdWorker59(PortalClient portal, PortalClient.AccountSession session,
            GuestHostCredentialStore.OriginalSigningIdentity59 key, HostAssignmentJournal59 store,
            HostAssignmentJournal59.RawRecord raw, String device, CapabilityAuthorizationState floors,
            HostAssignmentProcessOwner.FreshColdAdmission59 admission) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper() || admission == null) throw held();
        admission.requireOriginalWorker59(store, raw);
        return new Request(portal, session, key, store, raw, device(device), floors, admission);
    }

    /**
     * Proof that one Request finished both HTTP phases and was retained; built only by Request's
     * retain methods, it holds either the journal commit (ordinary path) or a fresh-current
     * observation (admission path), never both, and exposes bearer, device and signing key only
     * through narrow accessors.
     */
    static final class CommittedCredential59 {
        private final Request originalRequest;
        private final HostAssignmentJournal59.ColdCommitted59 originalCommit;
        private final ColdReceipt originalReceipt;
        private final FreshCurrentObservation59 originalObservation;

        private CommittedCredential59(Request original,
                HostAssignmentJournal59.ColdCommitted59 committed, ColdReceipt receipt) {
            originalRequest = original; originalCommit = committed; originalReceipt = receipt; originalObservation = null;
        }

        private CommittedCredential59(Request original, FreshCurrentObservation59 observation,
                ColdReceipt receipt) {
            originalRequest = original; originalCommit = null; originalReceipt = receipt; originalObservation = observation;
        }

        /**
         * Matches only by object identity: the same Request and receipt, plus either a commit
         * whose fresh record is this raw record or an observation that vouches for the same
         * triple, plus the very portal and session instances the Request was opened with; an equal
         * but distinct object fails.
         */
        boolean belongsToOriginal59(Request request, HostAssignmentJournal59.RawRecord raw,
                ColdReceipt receipt, PortalClient portal, PortalClient.AccountSession session) {
            return originalRequest == request && originalReceipt == receipt && (
                    (originalCommit != null && originalObservation == null && originalCommit.fresh() == raw)
                            || (originalCommit == null && originalObservation != null && originalObservation.belongsToOriginal59(
                            request, raw, receipt))) && originalRequest.portal == portal && originalRequest.session == session;
        }
        String originalDevice59() { return originalRequest.device; }
        String originalBearer59() { return originalRequest.hostToken; }
        /**
         * Comes from the verified receipt, the same version that was checked against the floor
         * when the credential was retained.
         */
        long originalAuthorizationVersion59() { return originalReceipt.version(); }
        PortalClient originalPortal59() { return originalRequest.portal; }
        String originalIdentityKeyHash59() { return originalRequest.key.publicKeyHash59(); }
        boolean matchesOriginalSigner59(GuestHostCredentialStore.OriginalSigningIdentity59 original) {
            return originalRequest.key == original;
        }
        /**
         * Each signing method first asks the challenge whether it was issued for this credential,
         * so a null challenge or one built for another credential is refused before the original
         * key is used.
         */
        String signOriginalBrowserActivation59(HostBrowserActivation59.Challenge original) throws Exception {
            if (original == null || !original.belongsToOriginalMaterial59(this)) throw held();
            return originalRequest.key.signOriginalBrowserActivationChallenge59(original);
        }
        /**
         * Creates a listener-only view tied to one exchange; the exchange must already recognize
         * this credential.
         */
        ListenerCold59 originalListenerCold59(HostBrowserListener59.Exchange original) throws IOException {
            if (original == null || !original.matchesOriginalMaterial59(this)) throw held();
            return new ListenerCold59(this, original);
        }
        String signOriginalListener59(HostBrowserListener59.Challenge original) throws Exception {
            if (original == null || !original.belongsToOriginalMaterial59(this)) throw held();
            return originalRequest.key.signOriginalBrowserListenerChallenge59(original);
        }
        String signOriginalListenerEnd59(HostBrowserListenerEnd59.SignatureInput original)
                throws Exception {
            if (original == null || !original.belongsToOriginalMaterial59(this)) throw held();
            return originalRequest.key.signOriginalBrowserListenerEnd59(original);
        }
        @Override public String toString() { return "OriginalCommittedHostCredential[redacted]"; }
    }

    /** Listener-only view of committed credential material, bound to a single exchange. */
    static final class ListenerCold59 {
        private final CommittedCredential59 material;
        private final HostBrowserListener59.Exchange exchange;
        private ListenerCold59(CommittedCredential59 material, HostBrowserListener59.Exchange exchange) {
            this.material = material; this.exchange = exchange;
        }
        /**
         * Three-way binding: the caller must pass the very exchange this view was created for, and
         * that exchange must still claim both this view and the underlying credential.
         */
        private void requireOriginal59(HostBrowserListener59.Exchange candidate) throws IOException {
            if (candidate != exchange || !exchange.ownsOriginalCold59(this)
                    || !exchange.matchesOriginalMaterial59(material)) throw held();
        }
        /**
         * Builds the values a listener is expected to echo: identity and head fields come from the
         * verified challenge, the device id from the Request, plus the caller's instance id and
         * fixed capability markers.
         */
        Map<String, Object> expectedBinding59(HostBrowserListener59.Exchange candidate,
                String instance) throws IOException {
            requireOriginal59(candidate);
            // Instance ids are 8 to 96 characters of letters, digits, dot, underscore or hyphen;
            // "abc-1234" passes, while "abc 1234" with a space or any 7-character id is refused.
            if (instance == null || !instance.matches("[A-Za-z0-9._-]{8,96}")) throw held();
            ColdChallenge o = material.originalReceipt.challenge;
            LinkedHashMap<String, Object> values = new LinkedHashMap<>();
            values.put("actorAccountId", o.actor); values.put("accountSessionHash", o.sessionHash);
            values.put("mfaRevision", o.factor); values.put("deviceId", material.originalRequest.device);
            values.put("identityKeyHash", o.keyHash); values.put("credentialHash", o.hash);
            values.put("revision", o.revision); values.put("sequence", o.sequence);
            values.put("authorizationVersion", o.version); values.put("companyId", o.company);
            values.put("companyIntentRevision", o.intent); values.put("actorEmail", o.email);
            values.put("instanceId", instance); values.put("supports", List.of("browser-webrtc-v1"));
            values.put("eventProtocol", 1L); values.put("licenseGuardProtocol", 1L);
            // Ownership is checked again after the map is built, so an exchange that changed state
            // meanwhile gets nothing; Map.copyOf returns an unmodifiable map.
            requireOriginal59(candidate); return Map.copyOf(values);
        }
        String originalAccount59(HostBrowserListener59.Exchange candidate) throws IOException {
            // Returns the raw account session token, not its hash, and only to the bound exchange.
            requireOriginal59(candidate); return material.originalRequest.session.token();
        }
        String originalBearer59(HostBrowserListener59.Exchange candidate) throws IOException {
            requireOriginal59(candidate); return material.originalRequest.hostToken;
        }
        @Override public String toString() { return "OriginalAndroidListenerCold[metadata-only,redacted]"; }
    }

    /**
     * Result of a successful proof reply, pairing the validated challenge with the Request that
     * posted it; its accessors feed the head and tuple checks against the journal.
     */
    static final class ColdReceipt {
        private final Request request; private final ColdChallenge challenge;
        private ColdReceipt(Request request, ColdChallenge challenge) { this.request = request; this.challenge = challenge; }
        /**
         * Identity comparison against the Request's own store and record instances.
         */
        boolean belongsTo(HostAssignmentJournal59 store, HostAssignmentJournal59.RawRecord raw) {
            return request.store == store && request.raw == raw;
        }
        String device() { return request.device; } String revision() { return challenge.revision; }
        String sequence() { return challenge.sequence; } String company() { return challenge.company; }
        String intent() { return challenge.intent; } String owner() { return challenge.actor; }
        String email() { return challenge.email; } String identityKeyHash() { return challenge.keyHash; }
        long version() { return challenge.version; }
        /**
         * Checks the challenge is still within its lifetime before the store check;
         * requireCurrentOriginalForStore refuses Requests opened with a fresh admission, so this
         * gate serves only the ordinary path.
         */
        void requireOriginalStoreAdmission() throws Exception {
            requireOriginalReplyTime59();
            request.requireCurrentOriginalForStore();
        }
        /**
         * Used after the journal commit: lifetime first, then the worker thread and the
         * authorization floor against this receipt's version.
         */
        void requireFloorAfterCommit() throws IOException {
            requireOriginalReplyTime59();
            request.requireFloorAfterOriginalCommit(challenge.version);
        }
        /**
         * Delegates to the shared lifetime check anchored on the challenge phase's start time.
         */
        private void requireOriginalReplyTime59() throws IOException {
            HostAssignedColdHttp59.requireChallengeLifetime63(challenge.originalChallengePhase,
                    challenge.issued, challenge.expires);
        }
        @Override public String toString() { return "OriginalAssignedColdMetadataReceipt[redacted]"; }
    }

    /**
     * Single-use, thread-bound state for one verification: the constructor decrypts and hashes
     * credentials, verifyOriginalCurrentHead runs both HTTP phases once, and at most one retain
     * call turns the verified receipt into a credential; a recorded failure blocks verification,
     * retention and the store gate.
     */
    static final class Request {
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final HostAssignmentJournal59 store;
        private final HostAssignmentJournal59.RawRecord raw;
        private final CapabilityAuthorizationState floors;
        private final String device;
        private final String base;
        private final String hostToken;
        private final String sessionHash;
        private final String credentialHash;
        private final HostAssignmentProcessOwner.FreshColdAdmission59 freshAdmission;
        private final Thread worker;
        /**
         * One Phase per POST, appended in order, so index 0 is the challenge and index 1 the
         * proof.
         */
        private final List<Phase> phases = new ArrayList<>();
        /**
         * Set at the start of verification and never cleared, making verification one-shot even
         * when it fails.
         */
        private boolean issued;
        /**
         * Earliest known failure; once set, verification, retention and the store gate all refuse.
         */
        private Throwable firstFailure;
        private ColdReceipt verifiedReceipt;
        private CommittedCredential59 retainedCredential;
        private Request(PortalClient portal, PortalClient.AccountSession session,
                GuestHostCredentialStore.OriginalSigningIdentity59 key,
                HostAssignmentJournal59 store, HostAssignmentJournal59.RawRecord raw, String device,
                CapabilityAuthorizationState floors,
                HostAssignmentProcessOwner.FreshColdAdmission59 freshAdmission) throws Exception {
            // The admission is checked before any field is assigned, so a refused admission fails
            // before the record is decrypted.
            this.freshAdmission = freshAdmission; if (freshAdmission != null) {
                freshAdmission.requireOriginalWorker59(store, raw);
            }
            // Captured once; requireWorker and canonicalForOriginalIdentity compare against this
            // thread.
            worker = Thread.currentThread();
            this.portal = Objects.requireNonNull(portal); this.session = Objects.requireNonNull(session);
            this.key = Objects.requireNonNull(key); this.store = Objects.requireNonNull(store);
            this.raw = Objects.requireNonNull(raw); this.floors = Objects.requireNonNull(floors);
            this.device = device; base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
            // The record must match the device and session email before decryption; token() then
            // requires the decrypted credential and the session token to be 43-character base64url
            // encodings of 32 bytes, and their SHA-256 hashes are what get compared with the
            // server's reply.
            store.requireColdOriginal(raw, device, session.email());
            hostToken = token(store.decryptColdOriginal(raw)); sessionHash = hash(token(session.token()));
            credentialHash = hash(hostToken);
        }

        /**
         * Runs both phases strictly in order: challenge POST, challenge validation, floor and
         * journal re-check, signature, lifetime re-check, proof POST, result validation, then
         * final journal and floor re-checks; the receipt is stored only if all of them pass.
         */
        ColdReceipt verifyOriginalCurrentHead() throws Exception {
            // issued is set before the try block, so even a failure in the first store check
            // consumes this Request.
            requireWorker(); if (issued || firstFailure != null) throw held(); issued = true;
            try { store.requireColdOriginal(raw, device, session.email());
            Phase challengePhase = new Phase("cold-challenge"); phases.add(challengePhase);
            JSONObject begin = post(this, new JSONObject().put("deviceId", device), challengePhase);
            // The challenge version must not fall below the highest authorization version already
            // recorded locally.
            ColdChallenge challenge = parseChallenge(this, begin, challengePhase); requireFloor(challenge.version);
            store.requireColdOriginal(raw, device, session.email());
            // Signing happens only after the challenge matched local state; the lifetime is
            // checked again afterwards because signing and the re-checks take time.
            String proof = key.signOriginalColdChallenge59(challenge);
            challenge.requireCurrentLifetime63();
            // The proof phase carries the challenge, so budget() also checks the challenge
            // lifetime at every I/O checkpoint of the second POST.
            Phase proofPhase = new Phase("cold-prove", challenge); phases.add(proofPhase);
            JSONObject result = post(this, new JSONObject().put("deviceId", device)
                    .put("challengeId", challenge.id).put("proof", proof), proofPhase);
            ColdReceipt receipt = parseResult(this, challenge, result);
            // Journal and floor are re-checked after the reply because either can advance while
            // the request is in flight.
            store.requireColdOriginal(raw, device, session.email()); requireFloor(receipt.version());
            verifiedReceipt = receipt; return receipt;
            } catch (Exception | Error throwable) {
                // If any phase recorded a failure, the earliest such phase's failure replaces the
                // thrown one; otherwise the thrown one is kept, for example a parse rejection in
                // parseChallenge after a clean POST.
                firstFailure = throwable;
                for (Phase phase : phases) if (phase.first != null) { firstFailure = phase.first; break; }
                throw throwable;
            }
        }
        /**
         * Ordinary path: turns the verified receipt into a credential once the journal commit
         * exists; the commit must belong to this store, record and receipt, and the committed
         * record must not be succeeded by a newer head or tuple.
         */
        CommittedCredential59 retainOriginalCommittedCredential59(HostAssignmentJournal59.ColdCommitted59 original) throws Exception {
            requireWorker(); if (firstFailure != null || !issued || verifiedReceipt == null || retainedCredential != null
                    || original == null || !original.belongsToOriginal59(store, raw, verifiedReceipt)) throw held();
            // Every phase must have finished output, input, disconnect and the final budget check
            // without a recorded failure, so a Request that failed in any phase is never retained.
            for (Phase phase : phases) if (phase.first != null || !phase.outputReturned
                    || !phase.inputReturned || !phase.disconnectReturned || !phase.bodyReturned) throw held();
            // Exactly two phases means both POSTs ran; only verifyOriginalCurrentHead adds phases.
            if (phases.size() != 2) throw held();
            // From here the checks use the freshly committed record rather than the record the
            // Request was opened with.
            HostAssignmentJournal59.RawRecord committed = original.fresh();
            store.requireColdOriginal(committed, device, session.email());
            store.requireColdHeadNotSuccessor(committed, verifiedReceipt.revision(), verifiedReceipt.sequence(), verifiedReceipt.version());
            store.requireColdTupleNotSuccessor(committed, verifiedReceipt.owner(), verifiedReceipt.company(),
                    verifiedReceipt.intent(), verifiedReceipt.identityKeyHash());
            requireFloor(verifiedReceipt.version());
            // Last check before handing out material: the challenge must still be within its
            // lifetime.
            verifiedReceipt.requireOriginalReplyTime59();
            CommittedCredential59 result = new CommittedCredential59(this, original, verifiedReceipt);
            retainedCredential = result; return result;
        }
        /**
         * Fresh-admission path: accepts only the admission this Request was opened with, re-checks
         * the original record as the current head under it, and records an observation instead of
         * a commit.
         */
        CommittedCredential59 retainOriginalFreshCurrentCredential59(
                HostAssignmentProcessOwner.FreshColdAdmission59 admission) throws Exception {
            requireWorker(); if (admission == null || admission != freshAdmission || firstFailure != null
                    || !issued || verifiedReceipt == null || retainedCredential != null
                    || phases.size() != 2) throw held();
            for (Phase phase : phases) if (phase.first != null || !phase.outputReturned
                    || !phase.inputReturned || !phase.disconnectReturned || !phase.bodyReturned)
                throw held();
            store.requireColdOriginal(raw, device, session.email());
            store.requireFreshColdCurrentHead59(admission, raw, verifiedReceipt.revision(),
                    verifiedReceipt.sequence(), verifiedReceipt.version());
            store.requireColdTupleNotSuccessor(raw, verifiedReceipt.owner(),
                    verifiedReceipt.company(), verifiedReceipt.intent(),
                    verifiedReceipt.identityKeyHash());
            requireFloor(verifiedReceipt.version());
            verifiedReceipt.requireOriginalReplyTime59();
            FreshCurrentObservation59 observation = new FreshCurrentObservation59(
                    this, admission, raw, verifiedReceipt);
            CommittedCredential59 result = new CommittedCredential59(this, observation, verifiedReceipt);
            retainedCredential = result; return result;
        }
        /**
         * Thread equality plus, on the fresh path, a renewed admission check; most entry points
         * call this first.
         */
        private void requireWorker() throws IOException {
            if (Thread.currentThread() != worker) throw held();
            if (freshAdmission != null) freshAdmission.requireOriginalWorker59(store, raw);
        }
        /**
         * A version equal to the greatest recorded one passes: with a floor of 7, version 7 passes
         * and 6 is refused.
         */
        private void requireFloor(long version) throws IOException {
            if (version < floors.greatestRecordedMetadata59()) throw held();
        }
        /**
         * Store gate for the ordinary path only; a Request with a fresh admission or a recorded
         * failure is refused.
         */
        void requireCurrentOriginalForStore() throws Exception {
            requireWorker(); if (firstFailure != null || freshAdmission != null) throw held();
            store.requireColdOriginal(raw, device, session.email());
        }
        void requireFloorAfterOriginalCommit(long version) throws IOException {
            requireWorker(); requireFloor(version);
        }
        @Override public String toString() { return "OriginalColdHeadHttpRequest[redacted]"; }
    }

    /**
     * Evidence for the fresh path that the verified receipt was observed as current under one
     * specific admission; matched by identity only.
     */
    private static final class FreshCurrentObservation59 {
        private final Request request;
        private final HostAssignmentProcessOwner.FreshColdAdmission59 admission;
        private final HostAssignmentJournal59.RawRecord raw;
        private final ColdReceipt receipt;
        private FreshCurrentObservation59(Request request,
                HostAssignmentProcessOwner.FreshColdAdmission59 admission,
                HostAssignmentJournal59.RawRecord raw, ColdReceipt receipt) {
            this.request = request; this.admission = admission; this.raw = raw; this.receipt = receipt;
        }
        /**
         * Also requires the Request to still hold the same admission and verified receipt, so the
         * observation cannot be paired with different ones.
         */
        private boolean belongsToOriginal59(Request request, HostAssignmentJournal59.RawRecord raw,
                ColdReceipt receipt) {
            return this.request == request && this.raw == raw && this.receipt == receipt
                    && request.freshAdmission == admission && request.verifiedReceipt == receipt;
        }
    }

    /**
     * Mutable progress record for one POST; post() sets the four Returned flags stage by stage,
     * and together with a null first they mark a fully completed phase; started anchors both the
     * 30-second budget and the challenge lifetime check.
     */
    private static final class Phase {
        final String path; final long started=System.nanoTime(); HttpURLConnection connection;
        OutputStream output; InputStream input; boolean disconnectReturned; final ColdChallenge originalChallenge;
        boolean outputReturned; boolean inputReturned; boolean bodyReturned; Throwable first;
        Phase(String path, ColdChallenge originalChallenge) { this.path = path; this.originalChallenge = originalChallenge; }
        Phase(String path) { this(path, null); }
    }
    /**
     * Validated challenge fields; the originating phase anchors lifetime checks, and the Request
     * link ties signing to one worker thread and key.
     */
    static final class ColdChallenge {
        private final Phase originalChallengePhase;
        private final Request request; private final String id, nonce, actor, keyHash, hash, revision, sequence, company, intent, email, sessionHash; private final long factor, version, issued, expires;
        private ColdChallenge(Request request, String id, String nonce, String actor, String keyHash, String hash,
                              String revision, String sequence, String company, String intent, String email,
                              String sessionHash, long factor, long version, long issued, long expires,
                              Phase originalChallengePhase) {
            this.originalChallengePhase = originalChallengePhase; this.request = request; this.id = id; this.nonce = nonce; this.actor = actor; this.keyHash = keyHash;
            this.hash = hash; this.revision = revision; this.sequence = sequence; this.company = company; this.intent = intent;
            this.email = email; this.sessionHash = sessionHash; this.factor = factor; this.version = version; this.issued = issued; this.expires = expires;
        }
        /**
         * Each call evaluates against the current time, so a challenge can become unusable between
         * steps.
         */
        private void requireCurrentLifetime63() throws IOException {
            HostAssignedColdHttp59.requireChallengeLifetime63(originalChallengePhase, issued, expires);
        }
        /**
         * Produces the exact text the identity key signs, but only for the Request's own key
         * instance, on its worker thread, while the challenge is live.
         */
        String canonicalForOriginalIdentity(
                GuestHostCredentialStore.OriginalSigningIdentity59 key) throws IOException {
            requireCurrentLifetime63();
            if (request.key != key || Thread.currentThread() != request.worker) throw held();
            if (request.freshAdmission != null) request.requireWorker();
            // Two fixed header lines followed by 16 fields, one per line, in fixed order with no
            // trailing newline; the device comes from the Request rather than the reply.
            return "FRONT-SUPPORT-HOST-COLD/1\nASSIGNED_CURRENT\n"+id+"\n"+nonce+"\n"+actor+"\n"+sessionHash+"\n"+factor+"\n"+request.device+"\n"+keyHash+"\n"+hash+"\n"+revision+"\n"+sequence+"\n"+version+"\n"+company+"\n"+intent+"\n"+email+"\n"+issued+"\n"+expires;
        }
    }

    /**
     * Validates the challenge reply: exact keys, protocol 1 and purpose ASSIGNED_CURRENT, strict
     * per-field formats, a live lifetime, equality with local identity material, and no journal
     * successor.
     */
    private static ColdChallenge parseChallenge(Request request, JSONObject value, Phase originalPhase) throws Exception {
        only(value, CHALLENGE); if (number(value,"protocol") != 1L || !"ASSIGNED_CURRENT".equals(text(value,"purpose"))) throw held();
        // UUIDs must be canonical lowercase, tokens 43-character base64url, sequence a positive
        // decimal; actorEmail is only checked further below.
        String id=uuid(text(value,"challengeId")), nonce=token(text(value,"nonce")), actor=uuid(text(value,"actorAccountId")), key=token(text(value,"identityKeyHash")), hash=token(text(value,"credentialHash")), revision=uuid(text(value,"revision")), sequence=decimal(text(value,"sequence")), company=uuid(text(value,"companyId")), intent=uuid(text(value,"companyIntentRevision")), email=text(value,"actorEmail"), sessionHash=token(text(value,"accountSessionHash"));
        long factor=number(value,"mfaRevision"), version=number(value,"authorizationVersion"), issued=number(value,"issuedAt"), expires=number(value,"expiresAt");
        // The challenge phase has just completed inside post(), so its start time anchors this
        // lifetime check.
        requireChallengeLifetime63(originalPhase, issued, expires);
        // Key, credential and session hashes go through same(); the email must equal both the
        // session's and the record's, be non-blank, at most 254 characters and free of control
        // characters; mfaRevision may be 0 but authorizationVersion must be at least 1.
        if (!request.device.equals(device(text(value,"deviceId"))) || !same(key,request.key.publicKeyHash59())
                || !same(hash,request.credentialHash) || !same(sessionHash,request.sessionHash)
                || !request.session.email().equals(email) || !request.raw.email().equals(email)
                || email.isBlank() || email.length() > 254
                || email.codePoints().anyMatch(Character::isISOControl) || factor < 0 || version < 1) throw held();
        // The ordinary path only requires the head not to succeed the record; the fresh path
        // requires it to be the current head under the admission.
        if (request.freshAdmission == null) {
            request.store.requireColdHeadNotSuccessor(request.raw, revision, sequence, version);
        } else {
            request.store.requireFreshColdCurrentHead59(request.freshAdmission, request.raw,
                    revision, sequence, version);
        }
        request.store.requireColdTupleNotSuccessor(request.raw,actor,company,intent,key);
        return new ColdChallenge(request,id,nonce,actor,key,hash,revision,sequence,company,intent,email,sessionHash,factor,version,issued,expires,originalPhase);
    }

    /**
     * Validates the proof reply: every echoed challenge field must equal the parsed challenge,
     * observedAt must lie inside the challenge window, and outcome and authority must be fixed
     * strings.
     */
    private static ColdReceipt parseResult(Request request, ColdChallenge c, JSONObject value) throws Exception {
        // observedAt is a half-open window: with issuedAt 100 and expiresAt 160, 100 and 159 pass
        // while 160 fails; deviceId here is compared directly with the Request's device.
        only(value, RESULT); if (number(value,"protocol") != 1L || !"ASSIGNED_CURRENT".equals(text(value,"purpose"))
                || !c.id.equals(text(value,"challengeId")) || !c.nonce.equals(text(value,"nonce"))
                || !c.actor.equals(text(value,"actorAccountId")) || !c.sessionHash.equals(text(value,"accountSessionHash"))
                || c.factor != number(value,"mfaRevision") || !request.device.equals(text(value,"deviceId"))
                || !c.keyHash.equals(text(value,"identityKeyHash")) || !c.hash.equals(text(value,"credentialHash"))
                || !c.revision.equals(text(value,"revision")) || !c.sequence.equals(text(value,"sequence"))
                || c.version != number(value,"authorizationVersion") || !c.company.equals(text(value,"companyId"))
                || !c.intent.equals(text(value,"companyIntentRevision")) || !c.email.equals(text(value,"actorEmail"))
                || c.issued != number(value,"issuedAt") || c.expires != number(value,"expiresAt")
                || number(value,"observedAt") < c.issued || number(value,"observedAt") >= c.expires
                || !"ORIGINAL_ASSIGNED_HEAD_CURRENT".equals(text(value,"outcome"))
                || !"ASSIGNED_HEAD_METADATA_ONLY".equals(text(value,"authority"))) throw held();
        ColdReceipt receipt = new ColdReceipt(request, c);
        // On the fresh path the current-head, tuple, floor and lifetime checks are repeated here;
        // on the ordinary path verifyOriginalCurrentHead does its own re-checks after this
        // returns.
        if (request.freshAdmission != null) {
            request.requireWorker(); request.store.requireColdOriginal(
                    request.raw, request.device, request.session.email());
            request.store.requireFreshColdCurrentHead59(request.freshAdmission, request.raw,
                    c.revision, c.sequence, c.version);
            request.store.requireColdTupleNotSuccessor(request.raw, c.actor, c.company,
                    c.intent, c.keyHash);
            request.requireFloor(c.version); receipt.requireOriginalReplyTime59();
        }
        return receipt;
    }

    /**
     * POSTs a JSON body to one assignment-operations path and returns the parsed JSON on HTTP 200;
     * each stage sets its Phase flag, and budget() runs between stages so a slow exchange fails at
     * the next checkpoint.
     */
    private static JSONObject post(Request r,JSONObject body,Phase phase) throws Exception {
        // first holds the main block's failure; in finally, a disconnect failure is rethrown at
        // once if it is a VirtualMachineError, ThreadDeath or LinkageError (the earlier failure
        // suppressed onto it), rethrown if nothing failed before, and otherwise attached as
        // suppressed to the earlier failure.
        Throwable first=null; try {
            if (r.freshAdmission != null) r.requireWorker();
            // On the fresh path the worker and admission are re-checked before each connection
            // opens.
            phase.connection=(HttpURLConnection)new URL(r.base+"/api/v1/hosts/assignment-operations/"+phase.path).openConnection(); HttpURLConnection c=phase.connection; budget(phase);
            // Redirects are not followed, connect and read time out after 8 and 10 seconds, the
            // session token goes in Authorization, the decrypted host credential in its own
            // header, and Cookie is set empty.
            c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(10000); c.setRequestMethod("POST"); c.setDoOutput(true); c.setRequestProperty("Accept","application/json"); c.setRequestProperty("Content-Type","application/json; charset=utf-8"); c.setRequestProperty("Authorization","Bearer "+r.session.token()); c.setRequestProperty("Cookie",""); c.setRequestProperty("X-Front-Support-Host-Credential",r.hostToken);
            // Fixed-length streaming sends the exact byte count; outputReturned is set only after
            // the stream has closed.
            byte[] bytes=body.toString().getBytes(StandardCharsets.UTF_8); c.setFixedLengthStreamingMode(bytes.length); budget(phase); phase.output=c.getOutputStream(); try (OutputStream o=phase.output){budget(phase);o.write(bytes);budget(phase);} phase.outputReturned=true; budget(phase);
            // Error bodies are read in full before the status error is thrown; reads use 2048-byte
            // chunks capped at 32768 bytes in total: with 31000 bytes buffered, a 2048-byte read
            // fails because 31000 exceeds 32768 minus 2048, which is 30720.
            int status=c.getResponseCode(); phase.input=status==200?c.getInputStream():c.getErrorStream(); if(phase.input==null) throw held(); String raw; try (InputStream in=phase.input; ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] b=new byte[2048]; while(true){budget(phase);int n=in.read(b);budget(phase);if(n==-1)break;if(out.size()>32768-n) throw held();out.write(b,0,n);} raw=out.toString(StandardCharsets.UTF_8.name());} phase.inputReturned=true; if(status!=200) throw new IOException("Original cold head requires checked recovery (HTTP "+status+")");
            // A malformed body makes JSONObject throw, and that is recorded as this phase's
            // failure like any other.
            return new JSONObject(raw);
        } catch (Exception | Error throwable) { first=throwable; phase.first=throwable; throw throwable; }
        finally { if(phase.connection!=null){try{phase.connection.disconnect(); phase.disconnectReturned=true;}catch(RuntimeException|Error t){if(t instanceof VirtualMachineError||t instanceof ThreadDeath||t instanceof LinkageError){if(phase.first==null)phase.first=t;if(first!=null&&t!=first)t.addSuppressed(first);throw t;} if(first==null){phase.first=t;throw t;} if(t!=first)first.addSuppressed(t);} }
          // Only a successful exchange is re-checked against the deadline and marked complete.
          if(first==null){ try{ budget(phase); }catch(IOException t){ phase.first=t; throw t; } phase.bodyReturned=true; } }
    }

    /**
     * Per-phase budget of 30 seconds from Phase.started, with a negative elapsed time also
     * refused; a phase linked to a challenge also requires that challenge to be live.
     */
    private static void budget(Phase phase) throws IOException { long t=System.nanoTime()-phase.started; if(t<0||t>=30_000_000_000L) throw held(); if(phase.originalChallenge!=null) phase.originalChallenge.requireCurrentLifetime63(); }
    /**
     * Requires the challenge phase to have completed fully with no failure, then passes its start
     * time, the current time, the issued and expiry values and the interrupt flag to
     * HostPreparationLifetime63; the return value is discarded, so only an exception from it
     * rejects.
     */
    private static void requireChallengeLifetime63(Phase original, long issued,
            long expires) throws IOException {
        if (original == null || !original.bodyReturned || original.first != null
                || !original.outputReturned || !original.inputReturned || !original.disconnectReturned) {
            throw held();
        }
        HostPreparationLifetime63.remainingNanos(original.started, System.nanoTime(),
                issued, expires, Thread.currentThread().isInterrupted());
    }
    /**
     * Key sets are compared for equality, so both missing and unexpected keys are refused.
     */
    private static void only(JSONObject value,Set<String> names)throws Exception{Set<String> seen=new HashSet<>(); value.keys().forEachRemaining(seen::add); if(!seen.equals(names))throw held();}
    /**
     * Only Integer or Long values pass, so 1.0 or a numeric string is refused; a missing key makes
     * JSONObject.get throw.
     */
    private static long number(JSONObject value,String name)throws Exception{Object object=value.get(name); if(!(object instanceof Integer)&&!(object instanceof Long))throw held(); return ((Number)object).longValue();}
    /**
     * Only JSON strings pass; a number or JSON null is refused.
     */
    private static String text(JSONObject value,String name)throws Exception{Object object=value.get(name); if(!(object instanceof String string))throw held(); return string;}
    /**
     * Accepts only the canonical unpadded base64url form of exactly 32 bytes: 43 characters that
     * decode to 32 bytes and re-encode to the same text; decoder errors become held().
     */
    private static String token(String value)throws IOException{try{if(value==null||!value.matches("[A-Za-z0-9_-]{43}")||Base64Url.decode(value).length!=32||!Base64Url.encode(Base64Url.decode(value)).equals(value))throw held(); return value;}catch(IllegalArgumentException e){throw held();}}
    /**
     * Round-trips through UUID, so only the canonical lowercase hyphenated form passes and an
     * uppercase UUID is refused.
     */
    private static String uuid(String value)throws IOException{try{if(value==null||!UUID.fromString(value).toString().equals(value))throw held(); return value;}catch(IllegalArgumentException e){throw held();}}
    /**
     * One to nineteen digits with no leading zero; a value above Long.MAX_VALUE such as
     * 9999999999999999999 fails in parseLong and is refused.
     */
    private static String decimal(String value)throws IOException{try{if(value==null||!value.matches("[1-9][0-9]{0,18}")||Long.parseLong(value)<1)throw held(); return value;}catch(NumberFormatException e){throw held();}}
    /**
     * Device ids are exactly nine ASCII digits.
     */
    private static String device(String value)throws IOException{if(value==null||!value.matches("[0-9]{9}"))throw held(); return value;}
    /**
     * SHA-256 over the UTF-8 bytes, encoded with Base64Url.
     */
    private static String hash(String value)throws Exception{return Base64Url.encode(MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8)));}
    /**
     * Time-constant comparison via MessageDigest.isEqual; values of different lengths compare
     * unequal.
     */
    private static boolean same(String a,String b){return MessageDigest.isEqual(a.getBytes(StandardCharsets.US_ASCII),b.getBytes(StandardCharsets.US_ASCII));}
    /**
     * One message for every rejection, so the exception alone does not reveal which check failed.
     */
    private static IOException held(){return new IOException("Original assigned cold recovery requires checked update; no grant or pending release");}
}
