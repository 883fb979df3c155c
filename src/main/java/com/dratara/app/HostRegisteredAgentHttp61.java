/*
 * Verifies a registered company host agent with the portal over HTTP and turns a successful check
 * into reusable signing material. Static factories build a Request for one custody path: plain
 * ticket, claimed custody, first bind, move account, external move or recovery. Request.verify
 * posts a cold challenge, signs it and posts the proof (or accepts a metadata-only legacy answer)
 * and yields a Result. After a journal commit, retain wraps that Result in Material, which signs
 * browser and manual inputs and can start a ListenerCold61 re-verification. Every stage re-runs
 * requireOriginal, which pins the creating thread, the current supplier, the first failure and the
 * path's custody checks. Each rejection throws the IOException from held().
 */
package com.dratara.app;

import android.os.Looper;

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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Non-instantiable holder for the factories and the nested Request, Phase, Challenge, Result,
 * Material and ListenerCold61 types that carry one verification from request to retained material.
 */
final class HostRegisteredAgentHttp61 {
    private HostRegisteredAgentHttp61() {
    }

    /**
     * Recovery path: the recovery object supplies both the source check and the current supplier.
     * The request is built with a null auth ticket and null expected scope and origin material.
     * The constructor's pairing test then sees both as null and passes: null == null is true on
     * each side, and true != true is false.
     */
    static Request openExternalRecovery62(HostExternalMoveRecovery62 recovery,
                                          PortalClient portal,
                                          PortalClient.AccountSession session,
                                          GuestHostCredentialStore.OriginalSigningIdentity59 key,
                                          HostAssignmentJournal59 store,
                                          HostAssignmentJournal59.RawRecord raw,
                                          String device,
                                          CapabilityAuthorizationState anchor) throws Exception {
        // The Request pins its worker to the calling thread, and all HTTP I/O happens on that
        // thread. The main thread is therefore refused before any custody check runs.
        if (recovery == null || Looper.myLooper() == Looper.getMainLooper()) {
            throw held();
        }
        // Confirms that the recovery still treats these exact session, key, journal, record,
        // device and floors as its registered source. This happens before any credential is
        // decrypted in the constructor.
        recovery.requireRegisteredSource62(
                portal, session, key, store, raw, device, anchor);
        return new Request(null,
                portal,
                session,
                key,
                store,
                raw,
                device,
                anchor,
                recovery::registeredWorkerCurrent62,
                null,
                null,
                null,
                null,
                recovery);
    }

    /**
     * Plain ticket path, for a cold original record owned by the auth ticket. The caller's
     * supplier becomes the request's liveness check, polled throughout verify and every I/O step.
     */
    static Request open(HostAssignmentProcessOwner.AuthTicket59 auth,
                        PortalClient portal,
                        PortalClient.AccountSession session,
                        GuestHostCredentialStore.OriginalSigningIdentity59 key,
                        HostAssignmentJournal59 store,
                        HostAssignmentJournal59.RawRecord raw,
                        String device,
                        CapabilityAuthorizationState anchor,
                        BooleanSupplier current) throws Exception {
        // A null ticket is refused here with held() rather than reaching the constructor's
        // Objects.requireNonNull, so callers see the same IOException as for every other
        // rejection.
        if (Looper.myLooper() == Looper.getMainLooper() || auth == null) {
            throw held();
        }
        return new Request(auth,
                portal,
                session,
                key,
                store,
                raw,
                device,
                anchor,
                current,
                null,
                null,
                null,
                null);
    }

    /**
     * Move-account path: the account's ownership of this source record is checked first. The
     * account goes into the moveAccount slot while auth stays null, which makes the constructor
     * skip requireNonNull on the ticket.
     */
    static Request openMoveSource62(HostAssignmentProcessOwner.MoveAccount62 auth,
                                    PortalClient portal,
                                    PortalClient.AccountSession session,
                                    GuestHostCredentialStore.OriginalSigningIdentity59 key,
                                    HostAssignmentJournal59 store,
                                    HostAssignmentJournal59.RawRecord raw,
                                    String device,
                                    CapabilityAuthorizationState anchor,
                                    BooleanSupplier current) throws Exception {
        // Throws if the move account does not own this portal, session, journal, record and key
        // combination. After construction the same check repeats inside every requireOriginal
        // call.
        HostAssignmentProcessOwner.requireExternalCompanyMoveAccount62(
                auth, portal, session, store, raw, key);
        return new Request(null,
                portal,
                session,
                key,
                store,
                raw,
                device,
                anchor,
                current,
                null,
                null,
                null,
                null,
                null,
                null,
                auth,
                null);
    }

    /**
     * Claimed-custody path: like open, but the claim must belong to exactly these objects. The
     * claim is stored so that requireOriginal and later Material checks re-run
     * claimed.requireCurrent on each call.
     */
    static Request openClaimed61(HostAssignmentProcessOwner.AuthTicket59 auth,
                                 PortalClient portal,
                                 PortalClient.AccountSession session,
                                 GuestHostCredentialStore.OriginalSigningIdentity59 key,
                                 HostAssignmentJournal59 store,
                                 HostAssignmentJournal59.RawRecord raw,
                                 String device,
                                 CapabilityAuthorizationState anchor,
                                 BooleanSupplier current,
                                 GuestHostCredentialStore.ClaimedGuestCustody61 claimed) throws Exception {
        // A null claim is rejected here because the constructor would accept claimed == null and
        // silently fall back to the unclaimed path.
        if (claimed == null
                || !claimed.belongsTo(auth, portal, session, store, raw, key)) {
            throw held();
        }
        return new Request(auth,
                portal,
                session,
                key,
                store,
                raw,
                device,
                anchor,
                current,
                null,
                claimed,
                null,
                null);
    }

    /**
     * First-bind path: the raw record comes from the pending first bind, not from the caller. The
     * host credential is later taken from pending.token() instead of decrypting the journal.
     */
    static Request openAfterFirstBind61(HostAssignmentProcessOwner.AuthTicket59 auth,
                                        PortalClient portal,
                                        PortalClient.AccountSession restoredAuthority,
                                        GuestHostCredentialStore.OriginalSigningIdentity59 key,
                                        HostAssignmentJournal59 store,
                                        HostAssignmentJournal59.FirstBindPending61 pending,
                                        String device,
                                        CapabilityAuthorizationState anchor,
                                        BooleanSupplier current,
                                        GuestHostCredentialStore.ClaimedGuestCustody61 codeClaim)
            throws Exception {
        // Both the pending first bind and its code claim are required. requireOriginal on this
        // path rejects a request whose claimed custody is null.
        if (pending == null || codeClaim == null) {
            throw held();
        }
        // Pending state and claim freshness are confirmed before construction. The constructor's
        // own requireOriginal then repeats both checks through the firstBind branch.
        pending.requireOriginal();
        codeClaim.requireFirstBindCurrent(pending);
        return new Request(auth,
                portal,
                restoredAuthority,
                key,
                store,
                pending.pendingRaw(),
                device,
                anchor,
                current,
                null,
                codeClaim,
                pending,
                null);
    }

    // Opens a request only for a pending external move owned by the given account.
    static Request openAfterExternalMove62(HostAssignmentProcessOwner.MoveAccount62 auth,
                                           PortalClient portal,
                                           PortalClient.AccountSession restoredAuthority,
                                           GuestHostCredentialStore.OriginalSigningIdentity59 key,
                                           HostAssignmentJournal59 store,
                                           HostAssignmentJournal59.ExternalMovePending62 pending,
                                           String device,
                                           CapabilityAuthorizationState anchor,
                                           BooleanSupplier current) throws Exception {
        // Rejects a missing pending move, a main-thread caller, or a pending move that belongs to
        // a different account, portal, session, journal or key.
        if (pending == null
                || Looper.myLooper() == Looper.getMainLooper()
                || !pending.belongsToAccount62(auth, portal, restoredAuthority, store, key)) {
            throw held();
        }
        // The pending move must still be current. Its pendingRaw62 record becomes the request's
        // raw, which requireOriginal later compares by identity against the same pending object.
        pending.requireOriginal();
        return new Request(null,
                portal,
                restoredAuthority,
                key,
                store,
                pending.pendingRaw62(),
                device,
                anchor,
                current,
                null,
                null,
                null,
                pending,
                null,
                null,
                auth,
                null);
    }

    /**
     * One verification attempt bound to a single worker thread. Its final fields fix the path,
     * credentials and hashes. Its mutable fields record the challenge, the HTTP phases, the first
     * failure and the Result and Material it may produce. Any recorded failure makes every later
     * check throw held(), so a failed request cannot be retried or reused.
     */
    static final class Request {
        private final HostAssignmentProcessOwner.MoveAccount62 moveAccount;
        private final Material originMoveMaterial;
        private final Material originRecoveryMaterial;
        private final HostExternalMoveRecovery62 recovery;
        private final HostAssignmentProcessOwner.AuthTicket59 auth;
        private final PortalClient portal;
        private final PortalClient.AccountSession session;
        private final GuestHostCredentialStore.OriginalSigningIdentity59 key;
        private final HostAssignmentJournal59 store;
        private final HostAssignmentJournal59.RawRecord raw;
        private final CapabilityAuthorizationState floors;
        private final BooleanSupplier current;
        /**
         * Captured at construction. requireOriginal, requireOriginalAfterCommit and several Result
         * checks throw on any other thread, so construction, verify, retain and commit work all
         * happen on one thread.
         */
        private final Thread worker = Thread.currentThread();
        /**
         * A random identifier sent on both posts. The server's answer must echo it in requestId on
         * both the legacy and the challenge branch.
         */
        private final String requestId = UUID.randomUUID().toString();
        private final String device;
        /**
         * The validated original assignment base URL. post appends the fixed agent path and the
         * action name to it.
         */
        private final String base;
        /**
         * The canonicalized host credential: it goes in the credential header and is returned as
         * Material.bearer(). It also feeds hash, so the server's credentialHash must match exactly
         * this value.
         */
        private final String host;
        /**
         * Base64url SHA-256 of the host credential. requireScope and requireExternalMoveSource62
         * compare it with the server's credentialHash.
         */
        private final String hash;
        /**
         * Base64url SHA-256 of the canonicalized session token. A challenge is accepted only if
         * its accountSessionHash equals this value.
         */
        private final String sessionHash;
        /**
         * Non-null only for ListenerCold61 re-verification. requireScope then also demands that
         * every answered scope matches the scope of the original verification.
         */
        private final Map<String, Object> expectedScope;
        private final GuestHostCredentialStore.ClaimedGuestCustody61 claimed;
        private final HostAssignmentJournal59.FirstBindPending61 firstBind;
        private final HostAssignmentJournal59.ExternalMovePending62 externalMove;
        /**
         * One entry per post call, in order. requireNormal walks all of them, so a phase that
         * failed or left its streams or connection open blocks every later result.
         */
        private final List<Phase> phases = new ArrayList<>();
        /**
         * Set only after a successful cold challenge. cold-prove phases, Result.requireLifetime63
         * and Challenge.canonicalForOriginalIdentity61 all read it.
         */
        private Challenge challenge;
        /**
         * The phase of the single cold-challenge post. Its start time anchors
         * requireChallengeLifetime63, and post refuses a second cold-challenge on the same
         * request.
         */
        private Phase originalChallengePhase;
        /**
         * The first throwable seen by verify or post, including disconnect failures. Once set,
         * every check on this request, its Result and its Material rejects.
         */
        private Throwable first;
        /**
         * Set before any I/O, so even a verify that fails cannot be called again on the same
         * request.
         */
        private boolean issued;
        private Result result;
        private Material material;

        /**
         * Convenience constructor for the factories without recovery. It passes a null recovery
         * and, through the next constructor, null origin materials and a null move account.
         */
        private Request(HostAssignmentProcessOwner.AuthTicket59 auth,
                        PortalClient portal,
                        PortalClient.AccountSession session,
                        GuestHostCredentialStore.OriginalSigningIdentity59 key,
                        HostAssignmentJournal59 store,
                        HostAssignmentJournal59.RawRecord raw,
                        String device,
                        CapabilityAuthorizationState floors,
                        BooleanSupplier current,
                        Map<String, Object> expectedScope,
                        GuestHostCredentialStore.ClaimedGuestCustody61 claimed,
                        HostAssignmentJournal59.FirstBindPending61 firstBind,
                        HostAssignmentJournal59.ExternalMovePending62 externalMove) throws Exception {
            this(auth,
                    portal,
                    session,
                    key,
                    store,
                    raw,
                    device,
                    floors,
                    current,
                    expectedScope,
                    claimed,
                    firstBind,
                    externalMove,
                    null);
        }

        /**
         * Adds the recovery slot. The origin recovery material stays null, so
         * openExternalRecovery62 reaches the main constructor with all origin material unset.
         */
        private Request(HostAssignmentProcessOwner.AuthTicket59 auth,
                        PortalClient portal,
                        PortalClient.AccountSession session,
                        GuestHostCredentialStore.OriginalSigningIdentity59 key,
                        HostAssignmentJournal59 store,
                        HostAssignmentJournal59.RawRecord raw,
                        String device,
                        CapabilityAuthorizationState floors,
                        BooleanSupplier current,
                        Map<String, Object> expectedScope,
                        GuestHostCredentialStore.ClaimedGuestCustody61 claimed,
                        HostAssignmentJournal59.FirstBindPending61 firstBind,
                        HostAssignmentJournal59.ExternalMovePending62 externalMove,
                        HostExternalMoveRecovery62 recovery) throws Exception {
            this(auth,
                    portal,
                    session,
                    key,
                    store,
                    raw,
                    device,
                    floors,
                    current,
                    expectedScope,
                    claimed,
                    firstBind,
                    externalMove,
                    recovery,
                    null);
        }

        /**
         * Used by ListenerCold61 on the recovery path to pass the retained Material as
         * originRecoveryMaterial. The move account and origin move material stay null.
         */
        private Request(HostAssignmentProcessOwner.AuthTicket59 auth,
                        PortalClient portal,
                        PortalClient.AccountSession session,
                        GuestHostCredentialStore.OriginalSigningIdentity59 key,
                        HostAssignmentJournal59 store,
                        HostAssignmentJournal59.RawRecord raw,
                        String device,
                        CapabilityAuthorizationState floors,
                        BooleanSupplier current,
                        Map<String, Object> expectedScope,
                        GuestHostCredentialStore.ClaimedGuestCustody61 claimed,
                        HostAssignmentJournal59.FirstBindPending61 firstBind,
                        HostAssignmentJournal59.ExternalMovePending62 externalMove,
                        HostExternalMoveRecovery62 recovery,
                        Material originRecoveryMaterial) throws Exception {
            this(auth,
                    portal,
                    session,
                    key,
                    store,
                    raw,
                    device,
                    floors,
                    current,
                    expectedScope,
                    claimed,
                    firstBind,
                    externalMove,
                    recovery,
                    originRecoveryMaterial,
                    null,
                    null);
        }

        /**
         * The full constructor: it checks that the path arguments form one allowed combination,
         * derives the host credential and hashes, and runs requireOriginal before and after
         * decrypting.
         */
        private Request(HostAssignmentProcessOwner.AuthTicket59 auth,
                        PortalClient portal,
                        PortalClient.AccountSession session,
                        GuestHostCredentialStore.OriginalSigningIdentity59 key,
                        HostAssignmentJournal59 store,
                        HostAssignmentJournal59.RawRecord raw,
                        String device,
                        CapabilityAuthorizationState floors,
                        BooleanSupplier current,
                        Map<String, Object> expectedScope,
                        GuestHostCredentialStore.ClaimedGuestCustody61 claimed,
                        HostAssignmentJournal59.FirstBindPending61 firstBind,
                        HostAssignmentJournal59.ExternalMovePending62 externalMove,
                        HostExternalMoveRecovery62 recovery,
                        Material originRecoveryMaterial,
                        HostAssignmentProcessOwner.MoveAccount62 moveAccount,
                        Material originMoveMaterial) throws Exception {
            this.moveAccount = moveAccount;
            this.originMoveMaterial = originMoveMaterial;
            this.originRecoveryMaterial = originRecoveryMaterial;
            this.recovery = recovery;
            // The ticket is required and kept only on the plain, claimed and first-bind paths.
            // When recovery or a move account is present, the stored auth is null whatever was
            // passed, although the next checks still reject a non-null argument.
            this.auth = recovery == null && moveAccount == null
                    ? Objects.requireNonNull(auth)
                    : null;
            this.portal = Objects.requireNonNull(portal);
            this.session = Objects.requireNonNull(session);
            this.key = Objects.requireNonNull(key);
            this.store = Objects.requireNonNull(store);
            this.raw = Objects.requireNonNull(raw);
            this.floors = Objects.requireNonNull(floors);
            this.current = Objects.requireNonNull(current);
            this.expectedScope = expectedScope;
            this.claimed = claimed;
            this.firstBind = firstBind;
            this.externalMove = externalMove;
            // A recovery request excludes a ticket, claim, first bind and external move. Its
            // origin material and expected scope must be both set or both null. For example,
            // material set with scope null gives false != true, which is true, so the call is
            // held.
            if (recovery != null
                    && (auth != null
                    || claimed != null
                    || firstBind != null
                    || externalMove != null
                    || originRecoveryMaterial == null != (expectedScope == null))) {
                throw held();
            }
            // A recovery request rebuilt from Material must reuse the very same recovery, portal,
            // session, key and journal objects. Its raw must be the committed image, and its
            // expected scope must be the same map instance stored in that Result.
            if (originRecoveryMaterial != null) {
                if (recovery == null
                        || originRecoveryMaterial.request.recovery != recovery
                        || originRecoveryMaterial.request.portal != portal
                        || originRecoveryMaterial.request.session != session
                        || originRecoveryMaterial.request.key != key
                        || originRecoveryMaterial.request.store != store
                        || originRecoveryMaterial.commit.fresh() != raw
                        || expectedScope != originRecoveryMaterial.result.scope) {
                    throw held();
                }
            }
            // A move account may be paired only with an external move, never with a ticket,
            // recovery, claim or first bind.
            if (moveAccount != null
                    && (auth != null
                    || recovery != null
                    || claimed != null
                    || firstBind != null)) {
                throw held();
            }
            // A move request rebuilt from Material must match the original by identity and reuse
            // its committed image and scope. It cannot carry an external move, so a
            // re-verification always runs through the plain move-account branches.
            if (originMoveMaterial != null) {
                if (moveAccount == null
                        || originMoveMaterial.request.moveAccount != moveAccount
                        || originMoveMaterial.request.portal != portal
                        || originMoveMaterial.request.session != session
                        || originMoveMaterial.request.store != store
                        || originMoveMaterial.request.key != key
                        || originMoveMaterial.commit.fresh() != raw
                        || expectedScope != originMoveMaterial.result.scope
                        || externalMove != null) {
                    throw held();
                }
            }
            // An external move cannot combine with a first bind or claim, and it must belong to
            // the given move account and objects. A null moveAccount is simply passed through to
            // belongsToAccount62.
            if (externalMove != null
                    && (firstBind != null
                    || claimed != null
                    || !externalMove.belongsToAccount62(moveAccount, portal, session, store, key))) {
                throw held();
            }
            // device is assigned before the first requireOriginal because the journal custody
            // checks there read this.device.
            this.device = HostRegisteredAgentProtocol61.canonicalDevice(device);
            this.base = PortalClient.validateBaseUrl(portal.originalAssignmentBaseUrl59());
            // Custody is confirmed before the credential is decrypted or copied, so a request
            // whose path is already stale never touches the secret.
            requireOriginal();
            // Picks the credential source in priority order: origin move material, origin recovery
            // material, recovery, external move. On the plain and claimed paths it decrypts the
            // cold original, on the move path it decrypts the move source, and on the first-bind
            // path it uses the pending token. The result is then canonicalized.
            this.host = HostRegisteredAgentProtocol61.canonicalBytes(
                    originMoveMaterial != null
                            ? originMoveMaterial.bearer()
                            : originRecoveryMaterial != null
                            ? originRecoveryMaterial.bearer()
                            : recovery != null
                            ? recovery.originalCredentialForRegistered62()
                            : externalMove != null
                            ? externalMove.originalCredential62()
                            : firstBind == null
                            ? moveAccount == null
                            ? store.decryptColdOriginal(raw)
                            : store.decryptMoveSource62(moveAccount, raw)
                            : firstBind.token(),
                    32);
            this.hash = digest(host);
            this.sessionHash = digest(
                    HostRegisteredAgentProtocol61.canonicalBytes(session.token(), 32));
            // Repeated after decryption so that a custody change during the decrypt or hashing
            // still stops construction.
            requireOriginal();
        }

        /**
         * Runs one exchange and returns a legacy or registered Result. Any throwable is recorded
         * as the first failure before it propagates.
         */
        Result verify() throws Exception {
            requireOriginal();
            if (issued || first != null) {
                throw held();
            }
            issued = true;
            try {
                // Both posts authenticate with the account session and also send the host
                // credential header. The cold challenge names the device, the identity key hash
                // and this request's id.
                Map<String, Object> cold = post(this,
                        Map.of("protocol", 2,
                                "deviceId", device,
                                "identityKeyHash", key.publicKeyHash59(),
                                "requestId", requestId),
                        "cold-challenge",
                        true);
                // The server may answer that a legacy upgrade is needed instead of issuing a
                // challenge. No signature is produced on that branch.
                if ("LEGACY_UPGRADE_REQUIRED".equals(cold.get("purpose"))) {
                    // The legacy answer is accepted only on the plain or claimed ticket path for a
                    // record classified ASSIGNED_LEGACY. A ListenerCold61 re-verification always
                    // has expectedScope set, so it can never end here.
                    if (recovery != null
                            || moveAccount != null
                            || externalMove != null
                            || firstBind != null
                            || expectedScope != null
                            || raw.classification()
                            != HostAssignmentJournal59.Classification.ASSIGNED_LEGACY) {
                        throw held();
                    }
                    // The answer must have exactly these keys, no more and no fewer, before any
                    // value is trusted.
                    HostRegisteredAgentProtocol61.exact(
                            cold,
                            Set.of("protocol", "scope", "purpose", "requestId", "deviceId",
                                    "provenanceOwnerAccountId", "identityKeyHash", "credentialHash",
                                    "authorizationVersion", "observedAt", "authority"));
                    HostRegisteredAgentProtocol61.protocol(cold);
                    if (!"REGISTERED_COMPANY_HOST_AGENT_V2".equals(cold.get("scope"))
                            || !requestId.equals(cold.get("requestId"))
                            || !device.equals(cold.get("deviceId"))
                            || !key.publicKeyHash59().equals(cold.get("identityKeyHash"))
                            || !hash.equals(cold.get("credentialHash"))
                            || !"LEGACY_ABSENCE_METADATA_ONLY"
                            .equals(cold.get("authority"))) {
                        throw held();
                    }
                    HostRegisteredAgentProtocol61.uuid(
                            cold, "provenanceOwnerAccountId");
                    // observedAt must be a server time that is neither negative nor in the future
                    // and is at most 60 seconds old. For example, with now at 1,000,000 and
                    // observed at 930,000 the difference is 70,000, so it is held. The
                    // authorization version must also reach the recorded floor.
                    long observed = HostRegisteredAgentProtocol61.number(cold, "observedAt");
                    if (observed < 0
                            || observed > System.currentTimeMillis()
                            || System.currentTimeMillis() - observed > 60_000L
                            || HostRegisteredAgentProtocol61.number(
                            cold, "authorizationVersion")
                            < floors.greatestRecordedMetadata59()) {
                        throw held();
                    }
                    requireOriginal();
                    requireNormal();
                    // A legacy Result stores the answer only as legacy and leaves scope null, so
                    // registered() is false and retain will refuse it.
                    result = new Result(this, null, cold);
                    return result;
                }
                // The canonical text is computed from the raw answer before the scope checks and
                // kept in the Challenge, because it is what the key signs.
                String canonical =
                        HostRegisteredAgentProtocol61.canonicalCold(cold);
                requireScope(cold);
                // The challenge must echo this request's id and the hash of this session's token,
                // and mfaRevision must not be negative.
                if (!requestId.equals(cold.get("requestId"))
                        || !sessionHash.equals(cold.get("accountSessionHash"))
                        || HostRegisteredAgentProtocol61.number(cold, "mfaRevision") < 0) {
                    throw held();
                }
                // The challenge is checked against its issuedAt and expiresAt window, measured
                // from when the cold-challenge phase started, before it is stored or signed.
                requireChallengeLifetime63(cold);
                // Assigned before signing, because canonicalForOriginalIdentity61 hands out the
                // canonical text only while request.challenge is this object.
                challenge = new Challenge(this, cold, canonical);
                // Sign the challenge, then recheck custody and freshness before
                // submitting the proof.
                String proof = key.signOriginalRegisteredCold61(challenge);
                // A custody change or expiry during signing stops the proof before it is sent.
                requireOriginal();
                challenge.requireFresh();
                LinkedHashMap<String, Object> body = new LinkedHashMap<>();
                body.put("protocol", 2);
                body.put("deviceId", device);
                body.put("identityKeyHash", key.publicKeyHash59());
                body.put("requestId", requestId);
                body.put("challengeId", cold.get("challengeId"));
                body.put("proof", proof);
                // The proof post runs in a phase that carries the challenge, so every budget step
                // during that I/O also rechecks the challenge's freshness.
                Map<String, Object> proved = post(this, body, "cold-prove", true);
                // The proof answer must hold exactly the cold fields plus observedAt, outcome and
                // authority.
                HostRegisteredAgentProtocol61.exact(
                        proved,
                        HostRegisteredAgentProtocol61.union(
                                HostRegisteredAgentProtocol61.COLD_FIELDS,
                                "observedAt",
                                "outcome",
                                "authority"));
                // Every field of the challenge must come back unchanged in the proof answer, so
                // the server cannot swap the scope between the two posts.
                for (Map.Entry<String, Object> e : cold.entrySet()) {
                    if (!e.getValue().equals(proved.get(e.getKey()))) {
                        throw held();
                    }
                }
                // The server's observation must fall in the half-open window from issuedAt up to
                // expiresAt. For example, with issuedAt 1,000 and expiresAt 61,000, an observedAt
                // of 61,000 is rejected. Outcome and authority must name the current registered
                // scope.
                long observed = HostRegisteredAgentProtocol61.number(proved, "observedAt");
                if (observed < HostRegisteredAgentProtocol61.number(cold, "issuedAt")
                        || observed >= HostRegisteredAgentProtocol61.number(cold, "expiresAt")
                        || !"REGISTERED_COMPANY_HOST_CURRENT".equals(proved.get("outcome"))
                        || !"REGISTERED_HOST_SCOPE_METADATA_ONLY"
                        .equals(proved.get("authority"))) {
                    throw held();
                }
                // A full recheck before the registered Result exists: custody, the proof answer's
                // scope, challenge freshness and that every phase closed cleanly.
                requireOriginal();
                requireScope(proved);
                challenge.requireFresh();
                requireNormal();
                // The cold challenge map becomes the scope. Later lifetime checks compare this
                // scope with challenge.fields, which come from the same answer.
                result = new Result(this, cold, null);
                return result;
            } catch (Exception | Error e) {
                if (first == null) {
                    first = e;
                }
                throw e;
            }
        }

        /**
         * Checks an answered scope against this request's device, identity key hash, credential
         * hash and authorization floor, then runs the path's own destination or candidate rule.
         * For a re-verification it finally compares the answer with the original scope.
         */
        private void requireScope(Map<String, Object> values) throws Exception {
            String actualDevice = HostRegisteredAgentProtocol61.device(values);
            if (!device.equals(actualDevice)
                    || !key.publicKeyHash59()
                    .equals(HostRegisteredAgentProtocol61.bytes(values, "identityKeyHash"))
                    || !hash.equals(
                    HostRegisteredAgentProtocol61.bytes(values, "credentialHash"))
                    || HostRegisteredAgentProtocol61.number(values, "authorizationVersion")
                    < floors.greatestRecordedMetadata59()) {
                throw held();
            }
            // Branch order mirrors requireOriginal: recovery, external move, move account, plain
            // or claimed, first bind. Each request takes exactly one branch.
            if (recovery != null) {
                recovery.requireDestination(values);
            } else if (externalMove != null) {
                externalMove.requireDestinationScope62(values);
            } else if (moveAccount != null) {
                store.requireRegisteredMoveCandidate62(
                        moveAccount, raw, device, session.email(), values);
            } else if (firstBind == null) {
                store.requireRegisteredCandidate61(raw, device, session.email(), values);
            } else {
                firstBind.requireScope(values);
            }
            if (expectedScope != null) {
                HostRegisteredAgentProtocol61.sameScope(expectedScope, values);
            }
        }

        /**
         * The custody gate run by construction, verify, post, budget and many Result checks.
         * Beyond thread, interrupt, failure and liveness, it re-runs the live checks for the
         * request's path.
         */
        private void requireOriginal() throws Exception {
            if (Thread.currentThread() != worker
                    || Thread.currentThread().isInterrupted()
                    || first != null
                    || !current.getAsBoolean()) {
                throw held();
            }
            if (recovery != null) {
                // A recovery request rebuilt from Material checks that Material's custody. A first
                // recovery request instead asks the recovery to confirm its registered source
                // again.
                if (originRecoveryMaterial != null) {
                    originRecoveryMaterial.requireCurrentCustody();
                } else {
                    recovery.requireRegisteredSource62(
                            portal, session, key, store, raw, device, floors);
                }
            } else if (externalMove != null) {
                externalMove.requireOriginal();
                // The raw must still be the pending move's own record by identity, and the move
                // must still belong to this account before the process owner confirms it is
                // pending.
                if (raw != externalMove.pendingRaw62()
                        || !externalMove.belongsToAccount62(
                        moveAccount, portal, session, store, key)) {
                    throw held();
                }
                HostAssignmentProcessOwner.requireExternalCompanyMovePending62(
                        moveAccount,
                        portal,
                        session,
                        store,
                        externalMove,
                        key);
            } else if (moveAccount != null) {
                // A move request rebuilt from Material relies on that Material's custody. Either
                // way, the journal must still show the record as the current move source for this
                // device and email.
                if (originMoveMaterial != null) {
                    originMoveMaterial.requireCurrentCustody();
                } else {
                    HostAssignmentProcessOwner.requireExternalCompanyMoveAccount62(
                            moveAccount, portal, session, store, raw, key);
                }
                store.requireCurrentMoveSource62(
                        moveAccount, raw, device, session.email());
            } else if (firstBind == null) {
                // Plain and claimed requests require the journal to still hold this raw as the
                // cold original for this device and email. The claim, when present, must still
                // cover it.
                store.requireColdOriginal(raw, device, session.email());
                if (claimed != null) {
                    claimed.requireCurrent(raw);
                }
            } else {
                firstBind.requireOriginal();
                // On the first-bind path the raw must still be the pending record and a claim is
                // mandatory.
                if (raw != firstBind.pendingRaw() || claimed == null) {
                    throw held();
                }
                claimed.requireFirstBindCurrent(firstBind);
            }
            // Liveness and failure are read again after the custody calls, so a change that
            // happens during those calls is also caught.
            if (!current.getAsBoolean() || first != null) {
                throw held();
            }
        }

        // Checks the challenge lifetime against the completed cold-challenge phase.
        private void requireChallengeLifetime63(Map<String, Object> cold)
                throws IOException {
            // Freshness is measured only from a cold-challenge phase that finished cleanly. A
            // proof cannot be dated from a phase that failed or is still open.
            Phase proof = originalChallengePhase;
            if (proof == null
                    || proof.first != null
                    || !proof.outputClosed
                    || !proof.inputClosed
                    || !proof.disconnected
                    || !proof.returned
                    || first != null) {
                throw held();
            }
            // The elapsed time since the cold-challenge phase began is passed with the server's
            // issue and expiry times. The returned value is discarded here, so only what the call
            // itself enforces counts.
            HostPreparationLifetime63.remainingNanos(
                    proof.started,
                    System.nanoTime(),
                    HostRegisteredAgentProtocol61.number(cold, "issuedAt"),
                    HostRegisteredAgentProtocol61.number(cold, "expiresAt"),
                    Thread.currentThread().isInterrupted());
        }

        /**
         * With no phases recorded this passes. Otherwise every recorded post must have closed
         * output and input, disconnected and returned without a recorded failure.
         */
        private void requireNormal() throws IOException {
            for (Phase phase : phases) {
                if (phase.first != null
                        || !phase.outputClosed
                        || !phase.inputClosed
                        || !phase.disconnected
                        || !phase.returned) {
                    throw held();
                }
            }
        }

        /**
         * Turns a registered Result into Material once the journal has committed it. Only one
         * Material is allowed per request, and the commit must belong to this journal, record and
         * Result.
         */
        Material retain(HostAssignmentJournal59.RegisteredCommitted61 commit) throws Exception {
            requireOriginalAfterCommit(commit);
            if (result == null
                    || !result.registered()
                    || material != null
                    || !commit.belongsTo(store, raw, result)) {
                throw held();
            }
            requireNormal();
            // The challenge must still be within its lifetime at retention time, not just when it
            // was verified.
            result.requireLifetime63();
            material = new Material(this, commit, result);
            return material;
        }

        /**
         * The post-commit counterpart of requireOriginal: it checks custody against the committed
         * image commit.fresh() instead of the pre-commit raw. The interrupt flag is not consulted
         * here.
         */
        private void requireOriginalAfterCommit(
                HostAssignmentJournal59.RegisteredCommitted61 commit) throws Exception {
            if (Thread.currentThread() != worker
                    || first != null
                    || commit == null
                    || !current.getAsBoolean()) {
                throw held();
            }
            // A recovery request delegates the whole post-commit check to the recovery
            // acknowledgement, plus the phase check, and skips the journal checks below.
            if (recovery != null) {
                recovery.requireRegisteredAcknowledgement62(
                        this, result, commit);
                requireNormal();
                return;
            }
            store.requireColdOriginal(commit.fresh(), device, session.email());
            if (claimed != null) {
                claimed.requireCurrent(commit.fresh());
            }
            // For an external move, the committed image must be owned by the pending move, the
            // Result must refer to that same pending object, and the verified scope must satisfy
            // its destination rule.
            if (externalMove != null) {
                externalMove.requireOriginal();
                if (!externalMove.ownsFinalImage62(store, commit.fresh())
                        || result.externalMovePendingForStore62() != externalMove) {
                    throw held();
                }
                externalMove.requireDestinationScope62(result.scope);
            }
            store.requireRegisteredCandidate61(
                    commit.fresh(), device, session.email(), result.scope);
            if (!current.getAsBoolean()) {
                throw held();
            }
        }

        /**
         * Redacted so that logging a request never prints the credential, session or scope.
         */
        @Override
        public String toString() {
            return "RegisteredHostAgentRequest61[original,redacted]";
        }
    }

    /**
     * Performs one JSON POST to the agent endpoint for the given action and returns the parsed
     * answer. It records the attempt as a Phase and wipes body and response bytes as soon as they
     * are used.
     */
    private static Map<String, Object> post(Request request,
                                            Map<String, Object> body,
                                            String action,
                                            boolean sessionAuthenticated) throws Exception {
        request.requireOriginal();
        Phase phase = new Phase(
                "cold-prove".equals(action) ? request.challenge : null);
        request.phases.add(phase);
        // A request may issue one cold challenge. A second one would move the lifetime anchor, so
        // it is refused.
        if ("cold-challenge".equals(action)) {
            if (request.originalChallengePhase != null) {
                throw held();
            }
            request.originalChallengePhase = phase;
        }
        HttpURLConnection connection = null;
        byte[] outgoing = null;
        byte[] incoming = null;
        String payload;
        try {
            URL url = new URL(request.base
                    + "/api/v1/hosts/company-agent61/"
                    + action);
            phase.connection = (HttpURLConnection) url.openConnection();
            connection = phase.connection;
            // Redirects are not followed, so the credentials are not sent to another location. A
            // 3xx answer then fails the non-200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            // Fixed 8-second limits. budget lowers the read timeout as the phase's 15-second
            // budget runs down.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // With session authentication the bearer is the session token and the host credential
            // goes in a separate header. Otherwise the host credential itself is the bearer. Both
            // calls in verify pass true.
            connection.setRequestProperty("Authorization",
                    "Bearer " + (sessionAuthenticated
                            ? request.session.token()
                            : request.host));
            if (sessionAuthenticated) {
                connection.setRequestProperty(
                        "X-Front-Support-Host-Credential",
                        request.host);
            }
            // Bearer-authenticated: send an empty Cookie header instead of inherited cookies.
            connection.setRequestProperty("Cookie", "");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty(
                    "Content-Type", "application/json; charset=utf-8");
            // The body is serialized once to UTF-8 so its exact length can be declared with
            // fixed-length streaming.
            outgoing = new JSONObject(body).toString().getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(outgoing.length);
            budget(request, phase);
            try (OutputStream output = connection.getOutputStream()) {
                budget(request, phase);
                output.write(outgoing);
                budget(request, phase);
            }
            // Set only after try-with-resources has closed the output stream, so an exception
            // while writing or closing leaves the flag false.
            phase.outputClosed = true;
            Arrays.fill(outgoing, (byte) 0);
            outgoing = null;
            budget(request, phase);
            int status = connection.getResponseCode();
            if (status != 200) {
                // A non-200 status raises a sign-in failure carrying the HTTP status instead of
                // held(), and it is still recorded as the first failure by the catch below.
                throw new HostSignInFailure60.Failure(HostSignInFailure60.Code.HTTP_DENIED, status);
            }
            String contentType = connection.getContentType();
            // Lowercases, then accepts only JSON with an optional UTF-8 charset and flexible
            // spaces around the separators. For example, "Application/JSON; Charset=UTF-8" passes
            // and "application/json; charset=iso-8859-1" is held.
            if (contentType == null
                    || !contentType.toLowerCase(Locale.ROOT).matches(
                    "application/json(?:\\s*;\\s*charset\\s*=\\s*utf-8)?")) {
                throw held();
            }
            // An unknown length (-1) passes here. The read loop enforces the same 32,768-byte cap
            // whatever is declared.
            long declared = connection.getContentLengthLong();
            if (declared > 32_768L) {
                throw held();
            }
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] temp = new byte[2048];
                int n;
                while (true) {
                    budget(request, phase);
                    n = input.read(temp);
                    budget(request, phase);
                    if (n == -1) {
                        break;
                    }
                    // Written as size > limit minus n so the sum cannot overflow. For example,
                    // with 31,000 bytes buffered and n of 2,048, 31,000 > 30,720, so it is held. A
                    // full answer can therefore be at most 32,768 bytes.
                    if (n < 0 || buffer.size() > 32_768 - n) {
                        throw held();
                    }
                    buffer.write(temp, 0, n);
                }
                incoming = buffer.toByteArray();
            }
            phase.inputClosed = true;
            try {
                // Strict decoding throws on malformed or unmappable bytes instead of substituting
                // replacement characters.
                payload = StandardCharsets.UTF_8
                        .newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(incoming))
                        .toString();
            } finally {
                Arrays.fill(incoming, (byte) 0);
                incoming = null;
            }
            Map<String, Object> values = HostRegisteredAgentProtocol61.parse(payload);
            budget(request, phase);
            return values;
        } catch (Exception | Error e) {
            phase.first = e;
            if (request.first == null) {
                request.first = e;
            }
            throw e;
        } finally {
            // Wipes whichever buffer an exception left behind, because the normal path clears and
            // nulls them as it goes.
            if (outgoing != null) {
                Arrays.fill(outgoing, (byte) 0);
            }
            if (incoming != null) {
                Arrays.fill(incoming, (byte) 0);
            }
            // Disconnects every opened connection, even on failure. A failure while disconnecting
            // is recorded and rethrown, and it replaces any exception already propagating.
            if (phase.connection != null) {
                try {
                    phase.connection.disconnect();
                    phase.disconnected = true;
                } catch (RuntimeException | Error cleanupFailure) {
                    if (phase.first == null) {
                        phase.first = cleanupFailure;
                    }
                    if (request.first == null) {
                        request.first = cleanupFailure;
                    }
                    throw cleanupFailure;
                }
            }
            // returned is true only when neither the exchange nor the cleanup recorded a failure,
            // and requireNormal demands that.
            if (phase.first == null) {
                phase.returned = true;
            }
        }
    }

    /**
     * Called around every blocking step in post. It re-runs custody, caps the phase at 15 seconds
     * from its start, and shrinks the read timeout to the time left, clamped to 1 to 8000 ms. For
     * example, at 9.5 seconds elapsed, 5,500,000,000 ns remain, giving 5500 ms. At 14.9995 seconds
     * the remainder rounds to 0, so the timeout becomes 1.
     */
    private static void budget(Request request, Phase phase) throws Exception {
        request.requireOriginal();
        long elapsed = System.nanoTime() - phase.started;
        // A negative elapsed value means the monotonic clock moved backwards relative to the
        // start, and it is treated like an exhausted budget.
        if (elapsed < 0
                || elapsed >= 15_000_000_000L) {
            throw held();
        }
        if (phase.originalChallenge != null) {
            phase.originalChallenge.requireFresh();
        }
        long remaining =
                (15_000_000_000L - elapsed) / 1_000_000L;
        phase.connection.setReadTimeout((int) Math.max(1, Math.min(8000, remaining)));
    }

    /**
     * SHA-256 over the UTF-8 bytes, encoded with Base64Url.encode. The hash fields are compared
     * against server fields as strings produced this way.
     */
    private static String digest(String value) throws Exception {
        return Base64Url.encode(
                MessageDigest.getInstance("SHA-256")
                        .digest(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every custody and protocol rejection creates this same fresh IOException, so the exception
     * alone does not say which check failed.
     */
    private static IOException held() {
        return new IOException(
                "Original registered Host protocol2 custody is held");
    }

    /**
     * Bookkeeping for one post call. started is taken when the phase is created, before the
     * connection opens, so the budget includes connecting. The flags record how far cleanup got.
     */
    private static final class Phase {
        final long started = System.nanoTime();
        final Challenge originalChallenge;
        HttpURLConnection connection;
        Throwable first;
        boolean outputClosed;
        boolean inputClosed;
        boolean disconnected;
        boolean returned;

        Phase(Challenge originalChallenge) {
            this.originalChallenge = originalChallenge;
        }
    }

    /**
     * The accepted cold challenge: the answered fields plus their canonical text. It is tied to
     * one request, and only that request's own key may read the text for signing.
     */
    static final class Challenge {
        private final Request request;
        private final Map<String, Object> fields;
        private final String canonical;

        private Challenge(Request request,
                          Map<String, Object> fields,
                          String canonical) {
            this.request = request;
            this.fields = fields;
            this.canonical = canonical;
        }

        /**
         * Returns the text to sign only while custody holds, the challenge is fresh, and the
         * signer is this request's key whose hash matches the challenge's identityKeyHash.
         */
        String canonicalForOriginalIdentity61(
                GuestHostCredentialStore.OriginalSigningIdentity59 signer)
                throws Exception {
            request.requireOriginal();
            requireFresh();
            if (request.key != signer
                    || request.challenge != this
                    || !signer.publicKeyHash59()
                    .equals(fields.get("identityKeyHash"))) {
                throw held();
            }
            return canonical;
        }

        private void requireFresh() throws IOException {
            request.requireChallengeLifetime63(fields);
        }
    }

    /**
     * Outcome of verify. Exactly one of scope and legacy is non-null, as verify builds it, and
     * both are copied with Map.copyOf so later changes to the parsed answer do not reach them.
     */
    static final class Result {
        private final Request request;
        private final Map<String, Object> scope;
        private final Map<String, Object> legacy;

        private Result(Request request,
                       Map<String, Object> scope,
                       Map<String, Object> legacy) {
            this.request = request;
            this.scope = scope == null ? null : Map.copyOf(scope);
            this.legacy = legacy == null ? null : Map.copyOf(legacy);
        }

        boolean registered() {
            return scope != null && legacy == null;
        }

        boolean legacyNeedsExplicitUpgrade() {
            return legacy != null && scope == null;
        }

        /**
         * True only for the request's current registered Result with matching journal and record
         * objects and no recorded failure.
         */
        boolean belongsToStore(HostAssignmentJournal59 candidateStore,
                               HostAssignmentJournal59.RawRecord candidateRaw) {
            return request.result == this
                    && request.store == candidateStore
                    && request.raw == candidateRaw
                    && registered()
                    && request.first == null;
        }

        // Rechecks the authorization version against the recorded floor and the
        // challenge lifetime.
        void requireFloorAfterCommit() throws Exception {
            // Also requires the creating thread, current liveness and no recorded failure. The
            // floor is read again, so a floor raised after verify now rejects this scope.
            if (Thread.currentThread() != request.worker
                    || request.result != this
                    || request.first != null
                    || !request.current.getAsBoolean()
                    || HostRegisteredAgentProtocol61.number(scope, "authorizationVersion")
                    < request.floors.greatestRecordedMetadata59()) {
                throw held();
            }
            requireLifetime63();
        }

        /**
         * The scope must still equal the stored challenge fields, and the challenge must still be
         * inside its lifetime.
         */
        private void requireLifetime63() throws IOException {
            if (!registered()
                    || request.challenge == null
                    || !request.challenge.fields.equals(scope)) {
                throw held();
            }
            request.challenge.requireFresh();
        }

        /**
         * Matches only a plain, claimed or first-bind request, never recovery or move. All objects
         * are compared by identity.
         */
        boolean belongsTo(HostAssignmentProcessOwner.AuthTicket59 authTicket,
                          HostAssignmentJournal59 candidateStore,
                          HostAssignmentJournal59.RawRecord candidateRaw,
                          PortalClient candidatePortal,
                          PortalClient.AccountSession candidateSession,
                          GuestHostCredentialStore.OriginalSigningIdentity59 candidateKey) {
            return request.recovery == null
                    && request.moveAccount == null
                    && request.result == this
                    && request.auth == authTicket
                    && request.store == candidateStore
                    && request.raw == candidateRaw
                    && request.portal == candidatePortal
                    && request.session == candidateSession
                    && request.key == candidateKey
                    && request.first == null;
        }

        /**
         * Matches a move request verified directly from its source. A request rebuilt from move
         * Material is excluded because originMoveMaterial is set.
         */
        boolean belongsToMove62(HostAssignmentProcessOwner.MoveAccount62 authTicket,
                                HostAssignmentJournal59 candidateStore,
                                HostAssignmentJournal59.RawRecord candidateRaw,
                                PortalClient candidatePortal,
                                PortalClient.AccountSession candidateSession,
                                GuestHostCredentialStore.OriginalSigningIdentity59 candidateKey) {
            return request.recovery == null
                    && request.moveAccount == authTicket
                    && request.originMoveMaterial == null
                    && request.result == this
                    && request.store == candidateStore
                    && request.raw == candidateRaw
                    && request.portal == candidatePortal
                    && request.session == candidateSession
                    && request.key == candidateKey
                    && request.first == null;
        }

        /**
         * Order matters: custody first, then registration, clean phases and lifetime, and finally
         * the full scope rules again against the stored scope.
         */
        void requireOriginalForCommit() throws Exception {
            request.requireOriginal();
            if (!registered() || request.result != this) {
                throw held();
            }
            request.requireNormal();
            requireLifetime63();
            request.requireScope(scope);
        }

        /**
         * Returns only the scope values derived by scopeValues, and only after the full commit
         * checks pass.
         */
        Map<String, Object> scopeForStore() throws Exception {
            requireOriginalForCommit();
            return HostRegisteredAgentProtocol61.scopeValues(scope);
        }

        String device() {
            return request.device;
        }

        HostAssignmentJournal59.FirstBindPending61 firstBindPendingForStore61() {
            return request.firstBind;
        }

        HostAssignmentJournal59.ExternalMovePending62 externalMovePendingForStore62() {
            return request.externalMove;
        }

        /**
         * Matches the first recovery verification only. A request rebuilt from recovery Material
         * is excluded.
         */
        boolean belongsToRecovery62(HostExternalMoveRecovery62 recovery,
                                    HostAssignmentJournal59 candidateStore,
                                    HostAssignmentJournal59.RawRecord candidateRaw) {
            return request.originRecoveryMaterial == null
                    && request.recovery == recovery
                    && request.store == candidateStore
                    && request.raw == candidateRaw
                    && request.result == this
                    && request.first == null
                    && registered();
        }

        /**
         * Checks that this is the recovery's current registered Result, with clean phases and a
         * live challenge, and that the scope still meets the recovery's destination rule.
         */
        void requireCurrentRecoveryPublication62(HostExternalMoveRecovery62 recovery)
                throws Exception {
            if (request.recovery != recovery
                    || request.result != this
                    || request.first != null
                    || !registered()) {
                throw held();
            }
            request.requireNormal();
            requireLifetime63();
            recovery.requireDestination(scope);
        }

        /**
         * Lets a pending external move adopt this registered Result as its source. This is allowed
         * only for a request that is neither first bind nor itself an external move. The pending
         * move must be current before and after the floor, lifetime and identity rechecks.
         */
        void requireExternalMoveSource62(
                HostAssignmentJournal59.ExternalMovePending62 source) throws Exception {
            if (source == null
                    || Thread.currentThread() != request.worker
                    || Thread.currentThread().isInterrupted()
                    || request.result != this
                    || request.first != null
                    || !registered()
                    || request.firstBind != null
                    || request.externalMove != null
                    || !request.current.getAsBoolean()
                    || !source.ownsActualSource62(this, request.raw)) {
                throw held();
            }
            source.requireOriginal();
            request.requireNormal();
            requireFloorAfterCommit();
            // Repeats the device, key hash and credential hash comparisons directly on the stored
            // scope, then reads liveness once more.
            if (!request.device.equals(HostRegisteredAgentProtocol61.device(scope))
                    || !request.key.publicKeyHash59().equals(
                    HostRegisteredAgentProtocol61.bytes(scope, "identityKeyHash"))
                    || !request.hash.equals(
                    HostRegisteredAgentProtocol61.bytes(scope, "credentialHash"))
                    || !request.current.getAsBoolean()) {
                throw held();
            }
            source.requireOriginal();
        }

        /**
         * Approves a legacy upgrade only for the ticket path that produced this legacy Result, and
         * only when the answer's provenance owner equals the authenticated account id.
         */
        void requireLegacyFirstBind61(HostAssignmentProcessOwner.AuthTicket59 authTicket,
                                      PortalClient candidatePortal,
                                      PortalClient.AccountSession candidateSession,
                                      HostAssignmentJournal59 candidateStore,
                                      HostAssignmentJournal59.RawRecord candidateRaw,
                                      GuestHostCredentialStore.OriginalSigningIdentity59 candidateKey,
                                      String authenticatedAccountId) throws Exception {
            request.requireOriginal();
            request.requireNormal();
            if (!legacyNeedsExplicitUpgrade()
                    || !belongsTo(authTicket,
                    candidateStore,
                    candidateRaw,
                    candidatePortal,
                    candidateSession,
                    candidateKey)
                    || !authenticatedAccountId.equals(legacy.get("provenanceOwnerAccountId"))) {
                throw held();
            }
        }

        @Override
        public String toString() {
            return "RegisteredHostAgentResult61[metadata-only,redacted]";
        }
    }

    /**
     * Registered credential material kept after a journal commit. It gives access to the bearer
     * and signs browser and manual inputs with the original key, rechecking the committed custody
     * around each signature.
     */
    static final class Material {
        private final Request request;
        private final HostAssignmentJournal59.RegisteredCommitted61 commit;
        private final Result result;

        private Material(Request request,
                         HostAssignmentJournal59.RegisteredCommitted61 commit,
                         Result result) {
            this.request = request;
            this.commit = commit;
            this.result = result;
        }

        /**
         * Identity match against a request, committed image, Result, portal and session.
         */
        boolean belongsTo(Request candidateRequest,
                          HostAssignmentJournal59.RawRecord candidateRaw,
                          Result candidateResult,
                          PortalClient candidatePortal,
                          PortalClient.AccountSession candidateSession) {
            return request == candidateRequest
                    && result == candidateResult
                    && commit.fresh() == candidateRaw
                    && request.portal == candidatePortal
                    && request.session == candidateSession;
        }

        String bearer() {
            return request.host;
        }

        String device() {
            return request.device;
        }

        /**
         * Reads the verified authorizationVersion and casts it to Number, so it depends on the
         * scope holding a numeric value there.
         */
        long version() {
            return ((Number) result.scope.get("authorizationVersion")).longValue();
        }

        PortalClient portal() {
            return request.portal;
        }

        String keyHash() {
            return request.key.publicKeyHash59();
        }

        boolean matchesSigner(GuestHostCredentialStore.OriginalSigningIdentity59 signer) {
            return request.key == signer;
        }

        /**
         * Only an exchange that confirms it matches this Material may start a fresh listener cold
         * exchange.
         */
        ListenerCold61 listenerCold(HostBrowserListener59.Exchange exchange)
                throws Exception {
            if (exchange == null || !exchange.matchesRegisteredMaterial61(this)) {
                throw held();
            }
            return new ListenerCold61(this, exchange);
        }

        // Each signer checks that its input belongs to this Material and
        // rechecks custody before and after signing.
        String signActivation(HostBrowserActivation59.Challenge challenge)
                throws Exception {
            if (challenge == null || !challenge.belongsToRegisteredMaterial61(this)) {
                throw held();
            }
            requireCurrentCustody();
            String proof = request.key.signOriginalBrowserActivationChallenge59(
                    challenge);
            requireCurrentCustody();
            return proof;
        }

        String signListener(HostBrowserListener59.Challenge challenge)
                throws Exception {
            if (challenge == null || !challenge.belongsToRegisteredMaterial61(this)) {
                throw held();
            }
            requireCurrentCustody();
            String proof = request.key.signOriginalBrowserListenerChallenge59(challenge);
            requireCurrentCustody();
            return proof;
        }

        String signEnd(HostBrowserListenerEnd59.SignatureInput signatureInput)
                throws Exception {
            if (signatureInput == null
                    || !signatureInput.belongsToRegisteredMaterial61(this)) {
                throw held();
            }
            requireCurrentCustody();
            String proof = request.key.signOriginalBrowserListenerEnd59(
                    signatureInput);
            requireCurrentCustody();
            return proof;
        }

        // Returns an immutable copy of the verified scope.
        Map<String, Object> manualRegisteredScope63() throws Exception {
            // Custody is checked on both sides of the copy, so the scope is returned only if the
            // commit stayed current throughout.
            requireCurrentCustody();
            Map<String, Object> verifiedScope = Map.copyOf(result.scope);
            requireCurrentCustody();
            return verifiedScope;
        }

        String signManualPreauth63(AndroidManualPreauth63.SignatureInput input)
                throws Exception {
            // Like the other signers, the input must belong to this Material, and custody is
            // checked before and after signing.
            if (input == null || !input.belongsTo(this)) throw held();
            requireCurrentCustody();
            String proof = request.key.signOriginalManualPreauth63(input);
            requireCurrentCustody();
            return proof;
        }

        String signManualNotification63(AndroidManualNotifications63.SignatureInput input)
                throws Exception {
            if (input == null || !input.belongsTo(this)) throw held();
            requireCurrentCustody();
            String proof = request.key.signOriginalManualNotification63(input);
            requireCurrentCustody();
            return proof;
        }
        String signManualApproval63(AndroidManualApproval63.SignatureInput input)
                throws Exception {
            if (input == null || !input.belongsTo(this)) throw held();
            requireCurrentCustody();
            String proof = request.key.signOriginalManualApproval63(input);
            requireCurrentCustody();
            return proof;
        }

        String signManualActiveGuard63(AndroidManualApproval63.GuardSignatureInput63 input)
                throws Exception {
            if (input == null || !input.belongsTo(this)) throw held();
            requireCurrentCustody();
            String proof = request.key.signOriginalManualActiveGuard63(input);
            requireCurrentCustody();
            return proof;
        }

        /**
         * Recovery material delegates custody entirely to the recovery. Move material must also
         * still be the published move material. Non-recovery paths then require the committed
         * image to remain the cold original and, when present, the claim to cover it.
         */
        private void requireCurrentCustody() throws Exception {
            if (request.recovery != null) {
                request.recovery.requireRegisteredMaterialCustody62(
                        request, result, commit);
                return;
            }
            if (request.moveAccount != null) {
                HostAssignmentProcessOwner.requirePublishedMoveMaterial62(
                        request.moveAccount, this, commit.fresh());
            }
            request.store.requireColdOriginal(
                    commit.fresh(), request.device, request.session.email());
            if (request.claimed != null) {
                request.claimed.requireCurrent(commit.fresh());
            }
        }

        /**
         * Redacted so the bearer never appears in logs.
         */
        @Override
        public String toString() {
            return "RegisteredHostMaterial61[credential-only,redacted]";
        }
    }

    // Runs one fresh registered cold exchange for a browser listener bound to
    // the retained Material.
    static final class ListenerCold61 {
        /**
         * The Material whose request and commit seed the fresh verification.
         */
        private final Material material;
        private final HostBrowserListener59.Exchange exchange;
        /**
         * fresh and current are set once by freshBinding. A second call is held.
         */
        private Request fresh;
        private Result current;

        private ListenerCold61(Material material,
                               HostBrowserListener59.Exchange exchange) {
            this.material = material;
            this.exchange = exchange;
        }

        /**
         * The exchange must be this very object, still own this listener, and still match the
         * Material.
         */
        private void require(HostBrowserListener59.Exchange candidate)
                throws IOException {
            if (exchange != candidate
                    || !exchange.ownsRegisteredCold61(this)
                    || !exchange.matchesRegisteredMaterial61(material)) {
                throw held();
            }
        }

        /**
         * Runs a new registered verification from the retained Material and returns the browser
         * binding scope built from its answer. The fresh request must reproduce the original
         * scope, and it stays live only while the exchange matches the Material.
         */
        Map<String, Object> freshBinding(HostBrowserListener59.Exchange candidate,
                                         String instanceId) throws Exception {
            require(candidate);
            if (fresh != null || current != null) {
                throw held();
            }
            Request original = material.request;
            // Rebuilds the request on the original's path. A move path passes the Material as
            // origin move material, a recovery path as origin recovery material, and otherwise the
            // ticket and claim are reused. In every case raw is the committed image, and firstBind
            // and externalMove are dropped, so a first-bind original re-verifies through the plain
            // cold-original branch.
            fresh = original.moveAccount != null
                    ? new Request(null,
                    original.portal,
                    original.session,
                    original.key,
                    original.store,
                    material.commit.fresh(),
                    original.device,
                    original.floors,
                    () -> exchange.matchesRegisteredMaterial61(material),
                    material.result.scope,
                    null,
                    null,
                    null,
                    null,
                    null,
                    original.moveAccount,
                    material)
                    : original.recovery != null
                    ? new Request(null,
                    original.portal,
                    original.session,
                    original.key,
                    original.store,
                    material.commit.fresh(),
                    original.device,
                    original.floors,
                    () -> exchange.matchesRegisteredMaterial61(material),
                    material.result.scope,
                    null,
                    null,
                    null,
                    original.recovery,
                    material)
                    : new Request(original.auth,
                    original.portal,
                    original.session,
                    original.key,
                    original.store,
                    material.commit.fresh(),
                    original.device,
                    original.floors,
                    () -> exchange.matchesRegisteredMaterial61(material),
                    material.result.scope,
                    original.claimed,
                    null,
                    null);
            // Runs on the calling thread, which becomes the fresh request's worker. Because
            // expectedScope is set, a legacy answer is held and a changed scope fails sameScope.
            current = fresh.verify();
            require(candidate);
            if (!current.registered()) {
                throw held();
            }
            // Starts from scopeValues of the fresh scope and adds the fresh challenge id, the
            // listener instance and fixed capability and protocol markers.
            LinkedHashMap<String, Object> browserScope =
                    new LinkedHashMap<>(
                            HostRegisteredAgentProtocol61.scopeValues(current.scope));
            browserScope.put("coldChallengeId", current.scope.get("challengeId"));
            browserScope.put("instanceId", instanceId);
            browserScope.put(
                    "supports",
                    List.of("browser-webrtc-v1"));
            browserScope.put(
                    "eventProtocol",
                    1L);
            browserScope.put(
                    "licenseGuardProtocol",
                    1L);
            require(candidate);
            // Immutable copy. Map.copyOf rejects null values, so a null instanceId throws here.
            return Map.copyOf(browserScope);
        }

        /**
         * Hands out the host credential only while the exchange still owns this listener and
         * matches the Material.
         */
        String bearer(HostBrowserListener59.Exchange candidate) throws IOException {
            require(candidate);
            return material.bearer();
        }
    }
}
