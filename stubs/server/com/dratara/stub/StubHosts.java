/*
 * Stand-in backend, host assignment part: the fresh owned enrolment of a Host
 * (/api/v1/hosts/owned-enrollment/prepare and /execute). Prepare binds the signed-in account, its
 * session, the Host's new identity key and the credential it chose (sent in
 * X-Front-Support-Host-Credential) to a one-minute challenge; execute checks the Host's signature
 * over the app's canonical challenge text and commits the device to the account and its company.
 */
package com.dratara.stub;

import com.dratara.p2p.ControllerInstallationProof;
import com.dratara.stub.StubAccounts.Account;
import com.dratara.stub.StubDevices.Device;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Handles the Host assignment endpoints: owned enrolment, assignment operations, identity upgrade,
 * first company bind, company moves, enrolment recovery, and the cold and listener challenges of
 * registered and assigned Hosts. Most flows run prepare then execute. challenge() stamps an id, a
 * nonce and a 60-second window, and stores the fields in prepared, with the key and credential
 * kept in side maps under the same id. The execute step removes those entries, so each challenge
 * is used once. It rebuilds the canonical text from the stored fields and verifies the Host's
 * SHA256withECDSA signature through StubDevices.verified. In most flows it then rechecks the
 * device state before changing the shared Device and the company placements. Listener challenges
 * are kept apart in listeners. listenerAttached moves a verified one into attached, and
 * listenerEnd requires that entry and marks it with an endId, so a stream is ended only once.
 * Paths it does not match return null.
 */
final class StubHosts implements StubBackend.Routes {
    private static final String ROOT = "/api/v1/hosts/owned-enrollment/";
    private static final String OPERATIONS = "/api/v1/hosts/assignment-operations/";
    private static final String UPGRADE = "/api/v1/hosts/identity-upgrade/";
    private static final String FIRST_BIND = "/api/v1/hosts/first-company-bind61/";

    private final StubBackend backend;
    /** challengeId to the preparation as sent, with the Host's key and credential beside it. */
    private final Map<String, JSONObject> prepared = new HashMap<>();
    private final Map<String, PublicKey> keys = new HashMap<>();
    private final Map<String, String> credentials = new HashMap<>();
    /** enrollmentId to the receipt of its commit, for a retried execute. */
    private final Map<String, JSONObject> committed = new HashMap<>();
    /** enrollmentId to the owned-enrolment preparation first given for it, for recovery. */
    private final Map<String, JSONObject> originals = new HashMap<>();
    /** requestId of a company move to the move as requested (pending the Host's approval). */
    private final Map<String, JSONObject> moves = new HashMap<>();
    /** operationId to its EXECUTE preparation and, once committed, its result. */
    private final Map<String, JSONObject> operationPreparations = new HashMap<>();
    private final Map<String, JSONObject> results = new HashMap<>();
    /** Registered cold challenges the Host proved, and the listener challenges issued on them. */
    private final Map<String, JSONObject> provedColds = new HashMap<>();
    private final Map<String, JSONObject> listeners = new HashMap<>();
    /** Listener challenges an event stream attached on, with its generation and, once ended, its endId. */
    final Map<String, JSONObject> attached = new HashMap<>();

    StubHosts(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        if (call.is("POST", ROOT + "prepare")) return prepare(call, backend.accounts.require(call));
        if (call.is("POST", ROOT + "execute")) return execute(call, backend.accounts.require(call));
        if (call.is("POST", "/api/v1/devices/original-registration61/resolve")) {
            Account me = backend.accounts.require(call);
            String credential = call.headers.getOrDefault("x-front-support-original-host-credential", "");
            Device device = null;
            for (Device held : backend.devices.devices.values()) if (held.owner == me && held.token.equals(credential)) device = held;
            if (device == null) throw StubBackend.refuse(404, "original_registration_not_found");
            String displayed = call.text("displayedDeviceId");
            return new JSONObject().put("protocol", "1").put("requestId", call.text("requestId"))
                    .put("actorAccountId", me.id).put("displayedDeviceId", displayed).put("resolvedDeviceId", device.id)
                    .put("authorizationVersion", String.valueOf(device.authorizationVersion))
                    .put("tenantId", device.companyId == null ? me.id : device.companyId)
                    .put("tenantType", device.companyId == null ? "PERSONAL" : "ORGANIZATION")
                    .put("identityPresent", device.identityKey != null)
                    .put("headPresent", !device.assignmentRevision.equals("ABSENT"))
                    .put("disposition", displayed.equals(device.id) ? "ORIGINAL_DEVICE_ID_UNCHANGED" : "CONFIRM_ORIGINAL_DEVICE_ID")
                    .put("authority", "ORIGINAL_REGISTRATION_LOCATION_METADATA_ONLY");
        }
        String[] recovery = call.under(ROOT + "recovery63/");
        if (recovery != null && recovery.length == 1 && call.method.equals("POST")) {
            return recover(call, backend.accounts.require(call), recovery[0]);
        }
        if (call.is("POST", "/api/v1/hosts/company-agent61/cold-challenge")) return agentCold(call, backend.accounts.require(call));
        if (call.is("POST", "/api/v1/hosts/company-agent61/cold-prove")) return agentProve(call, backend.accounts.require(call));
        if (call.is("POST", "/api/v1/hosts/company-agent61/listener-challenge")) return listenerChallenge(call);
        if (call.is("POST", "/api/v1/hosts/company-agent61/listener-end")) return listenerEnd(call, null);
        String[] move = call.under("/api/v1/companies/host-move61/");
        if (move != null && move.length == 1 && call.method.equals("POST") && !move[0].equals("host-readback62")) {
            return move(call, backend.accounts.require(call), move[0]);
        }
        String[] bind = call.under(FIRST_BIND);
        if (bind != null && bind.length == 1 && call.method.equals("POST")) return firstBind(call, backend.accounts.require(call), bind[0]);
        if (call.is("POST", UPGRADE + "status")) return migrationStatus(call, backend.accounts.require(call));
        if (call.is("POST", UPGRADE + "prepare")) return prepareUpgrade(call, backend.accounts.require(call));
        if (call.is("POST", UPGRADE + "execute")) return executeUpgrade(call, backend.accounts.require(call));
        String[] operation = call.under(OPERATIONS);
        if (operation == null || operation.length != 1 || !call.method.equals("POST")) return null;
        Account me = backend.accounts.require(call);
        switch (operation[0]) {
            case "prepare": return prepareOperation(call, me);
            case "execute": case "status-prove": return proveOperation(call, me, operation[0].equals("execute"));
            case "cold-challenge": return coldChallenge(call, me);
            case "cold-prove": return coldProve(call, me);
            case "listener-challenge": return assignedListenerChallenge(call, me);
            case "listener-end": return listenerEnd(call, me);
            case "status-challenge": {
                JSONObject result = results.get(call.text("operationId"));
                if (result == null || !result.getString("actorAccountId").equals(me.id)) {
                    throw StubBackend.refuse(404, "operation_not_found");
                }
                JSONObject p = new JSONObject(operationPreparations.get(call.text("operationId")).toString());
                return challenge(p.put("purpose", "STATUS")
                        .put("accountSessionHash", hash(call.bearer.getBytes(StandardCharsets.UTF_8)))
                        .put("alias", "status").put("appVersion", "status"));
            }
            default: return null;
        }
    }

    /** Upper-case hex SHA-256 of the header line and each field as "byteLength:value" lines. */
    private static String digest(String header, String... fields) throws Exception {
        StringBuilder source = new StringBuilder(header).append('\n');
        for (String field : fields) {
            source.append(field.getBytes(StandardCharsets.UTF_8).length).append(':').append(field).append('\n');
        }
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(source.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT);
    }

    private static String hash(byte[] value) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /** Gives the fields a one-minute challenge's id, nonce and window, and keeps it for its prove step. */
    private JSONObject challenge(JSONObject fields) throws Exception {
        long issued = System.currentTimeMillis();
        fields.put("challengeId", UUID.randomUUID().toString()).put("nonce", StubBackend.random(32))
                .put("issuedAt", issued).put("expiresAt", issued + 60_000);
        prepared.put(fields.getString("challengeId"), fields);
        return fields;
    }

    private JSONObject prepare(StubBackend.Call call, Account me) throws Exception {
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        String deviceId = call.text("deviceId");
        String enrollment = UUID.fromString(call.text("enrollmentId")).toString();
        StubCompanies.Company company = backend.companies.companies.get(call.text("companyId"));
        if (!credential.matches("[A-Za-z0-9_-]{43}") || !deviceId.matches("[0-9]{9}")) throw StubBackend.refuse(400, "invalid_request");
        if (company == null || company.closed || company.active(me) == null) throw StubBackend.refuse(403, "company_access_denied");
        Device device = backend.devices.byId(deviceId);
        if (device != null && device.owner != null && device.owner != me) throw StubBackend.refuse(409, "host_already_assigned");
        PublicKey key = ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey"));
        String alias = StubAccounts.name(call.text("alias"), 80);
        String version = StubAccounts.name(call.text("appVersion"), 40);
        String keyHash = hash(key.getEncoded());
        String credentialHash = hash(credential.getBytes(StandardCharsets.UTF_8));
        JSONObject preparation = challenge(new JSONObject().put("protocol", 1).put("purpose", "NEW_ASSIGNED_ENROLLMENT")
                .put("actorAccountId", me.id).put("accountSessionHash", hash(call.bearer.getBytes(StandardCharsets.UTF_8)))
                .put("mfaRevision", me.mfaCode == null ? 0 : 1).put("enrollmentId", enrollment).put("deviceId", deviceId)
                .put("companyId", company.id).put("companyIntentRevision", company.intentRevision)
                .put("identityKeyHash", keyHash).put("credentialHash", credentialHash)
                .put("requestDigest", digest("FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT-REQUEST/1", enrollment, deviceId,
                        me.id, company.id, company.intentRevision, keyHash, credentialHash, me.email, alias, version))
                .put("actorEmail", me.email).put("alias", alias).put("appVersion", version));
        keys.put(preparation.getString("challengeId"), key);
        credentials.put(preparation.getString("challengeId"), credential);
        originals.put(enrollment, preparation);
        return preparation;
    }

    private JSONObject execute(StubBackend.Call call, Account me) throws Exception {
        String challenge = call.text("challengeId");
        JSONObject p = prepared.remove(challenge);
        PublicKey key = keys.remove(challenge);
        String credential = credentials.remove(challenge);
        long now = System.currentTimeMillis();
        if (p == null || !p.getString("actorAccountId").equals(me.id) || !p.getString("deviceId").equals(call.text("deviceId"))
                || now >= p.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "host_enrollment_challenge_invalid");
        }
        String canonical = "FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT/1\nNEW\n" + String.join("\n",
                p.getString("challengeId"), p.getString("nonce"), p.getString("actorAccountId"),
                p.getString("accountSessionHash"), String.valueOf(p.getLong("mfaRevision")), p.getString("enrollmentId"),
                p.getString("deviceId"), p.getString("companyId"), p.getString("companyIntentRevision"),
                p.getString("identityKeyHash"), p.getString("credentialHash"), p.getString("requestDigest"),
                String.valueOf(p.getLong("issuedAt")), String.valueOf(p.getLong("expiresAt")));
        if (!StubDevices.verified(key, canonical, call.text("proof"))) throw StubBackend.refuse(403, "host_enrollment_proof_invalid");
        String outcome = committed.containsKey(p.getString("enrollmentId"))
                ? "ORIGINAL_ENROLLMENT_METADATA_RECOVERED" : "ORIGINAL_ENROLLMENT_COMMITTED";
        StubCompanies.Company company = commitEnrollment(p, me, key, credential, p.getString("companyIntentRevision"));
        JSONObject receipt = new JSONObject().put("protocol", 1).put("enrollmentId", p.getString("enrollmentId"))
                .put("challengeId", challenge).put("deviceId", p.getString("deviceId")).put("actorAccountId", me.id)
                .put("identityKeyHash", p.getString("identityKeyHash")).put("credentialHash", p.getString("credentialHash"))
                .put("requestDigest", p.getString("requestDigest")).put("companyId", company.id)
                .put("companyIntentRevision", company.intentRevision).put("committedAt", now)
                .put("originalAuthorizationVersion", 1).put("headCreated", false).put("outcome", outcome)
                .put("authority", "ORIGINAL_ENROLLMENT_METADATA_ONLY");
        committed.put(p.getString("enrollmentId"), receipt);
        return receipt;
    }

    /** The enrolled Host becomes the account's, with its key and credential, in the company. */
    private StubCompanies.Company commitEnrollment(JSONObject p, Account me, PublicKey key, String credential,
            String intent) throws Exception {
        StubCompanies.Company company = backend.companies.companies.get(p.getString("companyId"));
        if (company.closed || company.active(me) == null || !company.intentRevision.equals(intent)) {
            throw StubBackend.refuse(409, "company_intent_changed");
        }
        if (committed.containsKey(p.getString("enrollmentId"))) return company;
        Device device = backend.devices.byId(p.getString("deviceId"));
        if (device != null && device.owner != null && device.owner != me) throw StubBackend.refuse(409, "host_already_assigned");
        if (device == null) backend.devices.devices.put(p.getString("deviceId"), device = new Device(p.getString("deviceId")));
        device.owner = me;
        device.alias = p.getString("alias");
        device.appVersion = p.getString("appVersion");
        device.token = credential;
        device.authorizationVersion = 1;
        device.identityKey = key;
        device.companyId = company.id;
        company.placements.putIfAbsent(device.id, null);
        return company;
    }

    /**
     * An assignment operation on a Host the account holds the credential of: INITIALIZE for a
     * Host without an assignment head, REUSE for one that has one. The Host goes to the company
     * the account's new Hosts go to.
     */
    private JSONObject prepareOperation(StubBackend.Call call, Account me) throws Exception {
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        Device device = backend.devices.byId(call.text("deviceId"));
        if (device == null || device.identityKey == null || !device.token.equals(credential)) {
            throw StubBackend.refuse(403, "host_credential_invalid");
        }
        if (device.owner != null && device.owner != me) throw StubBackend.refuse(409, "host_already_assigned");
        String kind = call.text("kind");
        if (!kind.equals(device.assignmentRevision.equals("ABSENT") ? "INITIALIZE" : "REUSE")) {
            throw StubBackend.refuse(409, "assignment_state_changed");
        }
        String companyId = backend.companies.automaticCompany(me);
        if (companyId.isEmpty()) throw StubBackend.refuse(409, "company_selection_required");
        StubCompanies.Company company = backend.companies.companies.get(companyId);
        String operation = UUID.fromString(call.text("operationId")).toString();
        String keyHash = hash(device.identityKey.getEncoded());
        String credentialHash = hash(credential.getBytes(StandardCharsets.UTF_8));
        String alias = StubAccounts.name(call.text("alias"), 80);
        String version = StubAccounts.name(call.text("appVersion"), 40);
        String sequence = String.valueOf(device.assignmentSequence);
        JSONObject p = challenge(new JSONObject().put("protocol", 1).put("purpose", "EXECUTE")
                .put("actorAccountId", me.id).put("accountSessionHash", hash(call.bearer.getBytes(StandardCharsets.UTF_8)))
                .put("mfaRevision", me.mfaCode == null ? 0 : 1).put("deviceId", device.id).put("operationId", operation)
                .put("kind", kind).put("identityKeyHash", keyHash).put("credentialHash", credentialHash)
                .put("requestDigest", digest("FRONT-SUPPORT-HOST-ASSIGNMENT/1", operation, kind, device.id, me.id,
                        device.assignmentRevision, sequence, keyHash, company.intentRevision, me.email, alias, version,
                        credentialHash))
                .put("expectedRevision", device.assignmentRevision).put("expectedSequence", sequence)
                .put("companyId", company.id).put("companyIntentRevision", company.intentRevision)
                .put("actorEmail", me.email).put("alias", alias).put("appVersion", version));
        operationPreparations.put(operation, p);
        return p;
    }

    /** Checks the Host's signature over the challenge, then commits (execute) or reports (status). */
    private JSONObject proveOperation(StubBackend.Call call, Account me, boolean execute) throws Exception {
        JSONObject p = prepared.remove(call.text("challengeId"));
        Device device = backend.devices.byId(call.text("deviceId"));
        long now = System.currentTimeMillis();
        if (p == null || device == null || !p.has("operationId") || !p.getString("actorAccountId").equals(me.id)
                || !p.getString("purpose").equals(execute ? "EXECUTE" : "STATUS")
                || !p.getString("deviceId").equals(device.id) || now >= p.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "assignment_challenge_invalid");
        }
        String canonical = "FRONT-SUPPORT-HOST-ASSIGNMENT-OPERATION/1\n" + String.join("\n", p.getString("purpose"),
                p.getString("challengeId"), p.getString("nonce"), me.id, p.getString("accountSessionHash"),
                String.valueOf(p.getLong("mfaRevision")), device.id, p.getString("operationId"),
                p.getString("identityKeyHash"), p.getString("credentialHash"), p.getString("requestDigest"),
                String.valueOf(p.getLong("issuedAt")), String.valueOf(p.getLong("expiresAt")));
        if (!StubDevices.verified(device.identityKey, canonical, call.text("proof"))) {
            throw StubBackend.refuse(403, "assignment_proof_invalid");
        }
        String operation = p.getString("operationId");
        if (!execute) {
            JSONObject result = new JSONObject(results.get(operation).toString());
            return result.put("currentRevisionMatches", device.assignmentRevision.equals(result.getString("resultRevision")))
                    .put("outcome", device.assignmentRevision.equals(result.getString("resultRevision"))
                            ? "ORIGINAL_COMMITTED_CURRENT" : "ORIGINAL_COMMITTED_BUT_CHANGED");
        }
        if (!device.assignmentRevision.equals(p.getString("expectedRevision"))
                || !String.valueOf(device.assignmentSequence).equals(p.getString("expectedSequence"))) {
            throw StubBackend.refuse(409, "assignment_state_changed");
        }
        StubCompanies.Company company = backend.companies.companies.get(p.getString("companyId"));
        device.owner = me;
        device.companyId = company.id;
        company.placements.putIfAbsent(device.id, null);
        device.assignmentRevision = UUID.randomUUID().toString();
        device.assignmentSequence++;
        device.authorizationVersion = Math.max(2, device.authorizationVersion + 1);
        JSONObject result = new JSONObject().put("protocol", 1).put("operationId", operation).put("actorAccountId", me.id)
                .put("deviceId", device.id).put("kind", p.getString("kind")).put("identityKeyHash", p.getString("identityKeyHash"))
                .put("requestDigest", p.getString("requestDigest")).put("expectedRevision", p.getString("expectedRevision"))
                .put("expectedSequence", p.getString("expectedSequence"))
                .put("companyIntentRevision", p.getString("companyIntentRevision"))
                .put("resultRevision", device.assignmentRevision).put("resultSequence", String.valueOf(device.assignmentSequence))
                .put("resultState", "ASSIGNED").put("resultOwnerAccountId", me.id).put("resultTenantId", company.id)
                .put("resultCredentialHash", p.getString("credentialHash"))
                .put("resultAuthorizationVersion", device.authorizationVersion).put("committedAt", now)
                .put("currentRevisionMatches", true).put("outcome", "ORIGINAL_COMMITTED_CURRENT")
                .put("authority", "ORIGINAL_OPERATION_METADATA_ONLY");
        results.put(operation, result);
        return result;
    }

    /** The assigned Host re-attests its current head at start: a challenge bound to its state. */
    private JSONObject coldChallenge(StubBackend.Call call, Account me) throws Exception {
        return challenge(assignedBinding(call, me).put("protocol", 1).put("purpose", "ASSIGNED_CURRENT"));
    }

    private JSONObject coldProve(StubBackend.Call call, Account me) throws Exception {
        JSONObject c = prepared.remove(call.text("challengeId"));
        Device device = backend.devices.byId(call.text("deviceId"));
        long now = System.currentTimeMillis();
        if (c == null || device == null || !"ASSIGNED_CURRENT".equals(c.optString("purpose"))
                || !c.getString("actorAccountId").equals(me.id) || !c.getString("deviceId").equals(device.id)
                || now >= c.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "cold_challenge_invalid");
        }
        String canonical = "FRONT-SUPPORT-HOST-COLD/1\nASSIGNED_CURRENT\n" + String.join("\n", c.getString("challengeId"),
                c.getString("nonce"), me.id, c.getString("accountSessionHash"), String.valueOf(c.getLong("mfaRevision")),
                device.id, c.getString("identityKeyHash"), c.getString("credentialHash"), c.getString("revision"),
                c.getString("sequence"), String.valueOf(c.getLong("authorizationVersion")), c.getString("companyId"),
                c.getString("companyIntentRevision"), me.email, String.valueOf(c.getLong("issuedAt")),
                String.valueOf(c.getLong("expiresAt")));
        if (!StubDevices.verified(device.identityKey, canonical, call.text("proof"))) throw StubBackend.refuse(403, "cold_proof_invalid");
        if (!device.assignmentRevision.equals(c.getString("revision")) || device.authorizationVersion != c.getLong("authorizationVersion")) {
            throw StubBackend.refuse(409, "assignment_state_changed");
        }
        return c.put("observedAt", now).put("outcome", "ORIGINAL_ASSIGNED_HEAD_CURRENT")
                .put("authority", "ASSIGNED_HEAD_METADATA_ONLY");
    }

    /** A Host enrolled the old way (no identity key) binds the key it now has, as its owner asks. */
    private JSONObject prepareUpgrade(StubBackend.Call call, Account me) throws Exception {
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        Device device = backend.devices.byId(call.text("deviceId"));
        StubCompanies.Company company = backend.companies.companies.get(call.text("companyId"));
        if (device == null || device.owner != me || !device.token.equals(credential)) throw StubBackend.refuse(403, "host_credential_invalid");
        if (company == null || company.closed || company.active(me) == null) throw StubBackend.refuse(403, "company_access_denied");
        PublicKey key = ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey"));
        if (device.identityKey != null && !device.identityKey.equals(key)) throw StubBackend.refuse(409, "identity_already_bound");
        if (call.body.has("expectedAuthorizationVersion") && call.body.getLong("expectedAuthorizationVersion") != device.authorizationVersion
                || call.body.has("expectedCompanyIntentRevision") && !Set.of("ABSENT", company.intentRevision)
                        .contains(call.text("expectedCompanyIntentRevision"))) {
            throw StubBackend.refuse(409, "migration_status_changed");
        }
        String upgrade = UUID.fromString(call.text("upgradeId")).toString();
        String keyHash = hash(key.getEncoded());
        String credentialHash = hash(credential.getBytes(StandardCharsets.UTF_8));
        JSONObject p = challenge(new JSONObject().put("protocol", 1).put("purpose", "EXPLICIT_EXISTING_OWNED")
                .put("actorAccountId", me.id).put("accountSessionHash", hash(call.bearer.getBytes(StandardCharsets.UTF_8)))
                .put("mfaRevision", me.mfaCode == null ? 0 : 1).put("upgradeId", upgrade).put("deviceId", device.id)
                .put("companyId", company.id).put("companyIntentRevision", company.intentRevision)
                .put("identityKeyHash", keyHash).put("credentialHash", credentialHash)
                .put("authorizationVersion", device.authorizationVersion)
                .put("requestDigest", digest("FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE-REQUEST/1", upgrade, device.id,
                        me.id, company.id, company.intentRevision, keyHash, credentialHash, me.email,
                        String.valueOf(device.authorizationVersion)))
                .put("actorEmail", me.email));
        keys.put(p.getString("challengeId"), key);
        return p;
    }

    private JSONObject executeUpgrade(StubBackend.Call call, Account me) throws Exception {
        JSONObject p = prepared.remove(call.text("challengeId"));
        PublicKey key = keys.remove(call.text("challengeId"));
        Device device = backend.devices.byId(call.text("deviceId"));
        long now = System.currentTimeMillis();
        if (p == null || key == null || device == null || !"EXPLICIT_EXISTING_OWNED".equals(p.optString("purpose"))
                || !p.getString("actorAccountId").equals(me.id) || !p.getString("deviceId").equals(device.id)
                || now >= p.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "upgrade_challenge_invalid");
        }
        String canonical = "FRONT-SUPPORT-LEGACY-HOST-IDENTITY-UPGRADE/1\nEXPLICIT_EXISTING_OWNED\n" + String.join("\n",
                p.getString("challengeId"), p.getString("nonce"), me.id, p.getString("accountSessionHash"),
                String.valueOf(p.getLong("mfaRevision")), p.getString("upgradeId"), device.id, p.getString("companyId"),
                p.getString("companyIntentRevision"), p.getString("identityKeyHash"), p.getString("credentialHash"),
                String.valueOf(p.getLong("authorizationVersion")), p.getString("requestDigest"),
                String.valueOf(p.getLong("issuedAt")), String.valueOf(p.getLong("expiresAt")));
        if (!StubDevices.verified(key, canonical, call.text("proof"))) throw StubBackend.refuse(403, "upgrade_proof_invalid");
        String outcome = device.identityKey == null ? "ORIGINAL_IDENTITY_UPGRADE_COMMITTED" : "ORIGINAL_IDENTITY_UPGRADE_METADATA_RECOVERED";
        device.identityKey = key;
        StubCompanies.Company company = backend.companies.companies.get(p.getString("companyId"));
        if (device.companyId == null) {
            device.companyId = company.id;
            company.placements.putIfAbsent(device.id, null);
        }
        return new JSONObject().put("protocol", 1).put("upgradeId", p.getString("upgradeId"))
                .put("challengeId", p.getString("challengeId")).put("deviceId", device.id).put("actorAccountId", me.id)
                .put("identityKeyHash", p.getString("identityKeyHash")).put("credentialHash", p.getString("credentialHash"))
                .put("authorizationVersion", p.getLong("authorizationVersion")).put("companyId", p.getString("companyId"))
                .put("companyIntentRevision", p.getString("companyIntentRevision"))
                .put("requestDigest", p.getString("requestDigest")).put("committedAt", now).put("headCreated", false)
                .put("historicalKeyContinuityVerified", false).put("outcome", outcome)
                .put("authority", "CURRENT_EXPLICIT_IDENTITY_BINDING_METADATA_ONLY");
    }

    /**
     * Where a saved Host stands: its key already bound in the company (CURRENT_MATCH), no key yet
     * (NEEDS_EXPLICIT_UPGRADE), or another key bound (RECOVERY_REQUIRED).
     */
    private JSONObject migrationStatus(StubBackend.Call call, Account me) throws Exception {
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        Device device = backend.devices.byId(call.text("deviceId"));
        StubCompanies.Company company = backend.companies.companies.get(call.text("companyId"));
        if (device == null || device.owner != me || !device.token.equals(credential)) throw StubBackend.refuse(403, "host_credential_invalid");
        if (company == null || company.closed || company.active(me) == null) throw StubBackend.refuse(403, "company_access_denied");
        boolean inCompany = company.id.equals(device.companyId);
        String status;
        Object intent;
        if (device.identityKey == null) {
            status = "NEEDS_EXPLICIT_UPGRADE";
            intent = inCompany ? company.intentRevision : "ABSENT";
        } else if (hash(device.identityKey.getEncoded()).equals(call.text("identityKeyHash")) && inCompany) {
            status = "CURRENT_MATCH";
            intent = company.intentRevision;
        } else {
            status = "RECOVERY_REQUIRED";
            intent = inCompany ? company.intentRevision : JSONObject.NULL;
        }
        return new JSONObject().put("protocol", 1).put("requestId", call.text("requestId")).put("deviceId", device.id)
                .put("actorAccountId", me.id).put("companyId", company.id).put("companyIntentRevision", intent)
                .put("identityKeyHash", call.text("identityKeyHash"))
                .put("credentialHash", hash(credential.getBytes(StandardCharsets.UTF_8)))
                .put("authorizationVersion", device.authorizationVersion).put("status", status)
                .put("authority", "MIGRATION_STATUS_METADATA_ONLY");
    }

    /**
     * First company binding of a personal Host that has no identity yet (a claimed guest host):
     * preview, prepare (a challenge over the reviewed request) and execute (the Host's existing
     * key signs; the identity and the assignment head are created in the company).
     */
    private JSONObject firstBind(StubBackend.Call call, Account me, String phase) throws Exception {
        if (!phase.equals("execute")) {
            String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
            Device device = backend.devices.byId(call.text("deviceId"));
            StubCompanies.Company company = backend.companies.companies.get(call.text("destinationCompanyId"));
            if (device == null || device.owner != me || !device.token.equals(credential) || device.identityKey != null
                    || device.companyId != null || !device.assignmentRevision.equals("ABSENT")) {
                throw StubBackend.refuse(409, "first_company_bind_unavailable");
            }
            if (company == null || company.closed || company.active(me) == null) throw StubBackend.refuse(403, "company_access_denied");
            String primary = backend.companies.automaticCompany(me);
            JSONObject p = new JSONObject().put("protocol", "2").put("deviceId", device.id).put("actorAccountId", me.id)
                    .put("sourceTenantId", me.id).put("destinationCompanyId", company.id)
                    .put("identityKeyHash", hash(ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey")).getEncoded()))
                    .put("credentialHash", hash(credential.getBytes(StandardCharsets.UTF_8)))
                    .put("previousHostPublicKeyHash", device.guestKey == null ? "ABSENT" : hash(device.guestKey.getEncoded()));
            String version = String.valueOf(device.authorizationVersion);
            if (phase.equals("preview")) {
                return p.put("requestId", call.text("requestId")).put("authorizationVersion", version)
                        .put("selectionIntentCompanyId", primary.isEmpty() ? JSONObject.NULL : primary)
                        .put("selectionIntentRevision", primary.isEmpty() ? "ABSENT" : backend.companies.companies.get(primary).intentRevision)
                        .put("disposition", "CONFIRM_FIRST_COMPANY_BIND").put("authority", "READ_ONLY_FIRST_COMPANY_BIND_PREVIEW");
            }
            if (!phase.equals("prepare")) return null;
            if (!call.body.optBoolean("acknowledgeFirstCompanyBinding") || !version.equals(call.text("expectedAuthorizationVersion"))) {
                throw StubBackend.refuse(409, "first_company_bind_changed");
            }
            String sessionHash = hash(call.bearer.getBytes(StandardCharsets.UTF_8));
            String mfa = me.mfaCode == null ? "0" : "1";
            Object selection = call.body.opt("expectedSelectionIntentCompanyId");
            String request = String.join("\n", "FRONT-SUPPORT-FIRST-COMPANY-BIND-REQUEST/2", me.id, sessionHash, mfa,
                    call.text("bindingId"), device.id, company.id, version,
                    selection instanceof String ? (String) selection : "ABSENT", call.text("expectedSelectionIntentRevision"),
                    p.getString("identityKeyHash"), p.getString("credentialHash"), p.getString("previousHostPublicKeyHash"));
            challenge(p.put("purpose", "EXPLICIT_FIRST_COMPANY_BIND").put("bindingId", UUID.fromString(call.text("bindingId")).toString())
                    .put("accountSessionHash", sessionHash)
                    .put("mfaRevision", mfa).put("companyIntentRevision", company.intentRevision)
                    .put("expectedAuthorizationVersion", version)
                    .put("requestDigest", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                            .digest(request.getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT))
                    .put("historicalContinuityVerified", false));
            keys.put(p.getString("challengeId"), ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey")));
            credentials.put(p.getString("challengeId"), credential);
            return p;
        }
        JSONObject p = prepared.remove(call.text("challengeId"));
        PublicKey key = keys.remove(call.text("challengeId"));
        credentials.remove(call.text("challengeId"));
        Device device = backend.devices.byId(call.text("deviceId"));
        long now = System.currentTimeMillis();
        if (p == null || device == null || !"EXPLICIT_FIRST_COMPANY_BIND".equals(p.optString("purpose"))
                || !p.getString("actorAccountId").equals(me.id) || !p.getString("deviceId").equals(device.id)
                || !p.getString("bindingId").equals(call.text("bindingId")) || now >= p.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "first_company_bind_challenge_invalid");
        }
        StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-FIRST-COMPANY-HOST-BIND/2\nFIRST_BIND");
        for (String field : new String[] {"bindingId", "challengeId", "actorAccountId", "accountSessionHash", "mfaRevision",
                "deviceId", "sourceTenantId", "destinationCompanyId", "companyIntentRevision", "identityKeyHash",
                "credentialHash", "expectedAuthorizationVersion", "previousHostPublicKeyHash", "requestDigest", "nonce",
                "issuedAt", "expiresAt"}) {
            canonical.append('\n').append(p.get(field));
        }
        if (!StubDevices.verified(key, canonical.toString(), call.text("proof"))) throw StubBackend.refuse(403, "first_company_bind_proof_invalid");
        if (!String.valueOf(device.authorizationVersion).equals(p.getString("expectedAuthorizationVersion"))
                || device.identityKey != null || device.companyId != null) {
            throw StubBackend.refuse(409, "first_company_bind_changed");
        }
        StubCompanies.Company company = backend.companies.companies.get(p.getString("destinationCompanyId"));
        device.identityKey = key;
        device.companyId = company.id;
        company.placements.putIfAbsent(device.id, null);
        device.assignmentRevision = UUID.randomUUID().toString();
        device.assignmentSequence = 1;
        device.authorizationVersion++;
        JSONObject receipt = new JSONObject().put("protocol", "2");
        for (String field : new String[] {"bindingId", "challengeId", "deviceId", "actorAccountId", "sourceTenantId",
                "destinationCompanyId", "identityKeyHash", "credentialHash"}) {
            receipt.put(field, p.get(field));
        }
        return receipt.put("provenanceOwnerAccountId", me.id)
                .put("previousAuthorizationVersion", p.getString("expectedAuthorizationVersion"))
                .put("authorizationVersion", String.valueOf(device.authorizationVersion))
                .put("headRevision", device.assignmentRevision).put("headSequence", "1").put("committedAt", now)
                .put("identityCreated", true).put("headCreated", true).put("historicalContinuityVerified", false)
                .put("physicalPeerStopProven", false).put("outcome", "ORIGINAL_FIRST_COMPANY_BIND_COMMITTED")
                .put("authority", "EXPLICIT_FIRST_COMPANY_BIND_METADATA_ONLY");
    }

    /**
     * Same-candidate recovery of an owned enrolment whose outcome the Host lost: support says
     * whether one is recoverable; prepare (signed with the same key and credential) reports the
     * commit if it happened, else issues a recovery challenge that execute answers to commit.
     */
    private JSONObject recover(StubBackend.Call call, Account me, String phase) throws Exception {
        String sessionHash = hash(call.bearer.getBytes(StandardCharsets.UTF_8));
        long now = System.currentTimeMillis();
        if (phase.equals("support")) {
            boolean available = false;
            for (JSONObject original : originals.values()) {
                available |= original.getString("actorAccountId").equals(me.id)
                        && original.getString("deviceId").equals(call.text("deviceId"))
                        && original.getString("companyId").equals(call.text("companyId"));
            }
            if (!available) throw StubBackend.refuse(404, "same_candidate_recovery_unavailable");
            return new JSONObject().put("protocol", 1).put("purpose", "SAME_CANDIDATE_RECOVERY_SUPPORT")
                    .put("phase", "SUPPORTED").put("available", true).put("actorAccountId", me.id)
                    .put("accountSessionHash", sessionHash).put("mfaRevision", me.mfaCode == null ? 0 : 1)
                    .put("companyId", call.text("companyId")).put("deviceId", call.text("deviceId"))
                    .put("issuedAt", now).put("expiresAt", now + 15_000).put("authority", "METADATA_ONLY_NOT_HOST_AUTHORITY");
        }
        JSONObject o = originals.get(call.text("enrollmentId"));
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        if (o == null || !o.getString("actorAccountId").equals(me.id) || !o.getString("deviceId").equals(call.text("deviceId"))
                || !o.getString("credentialHash").equals(hash(credential.getBytes(StandardCharsets.UTF_8)))
                || !call.body.optBoolean("acknowledgeSameCandidateRecovery")) {
            throw StubBackend.refuse(404, "same_candidate_recovery_unavailable");
        }
        JSONObject base = new JSONObject().put("protocol", 1).put("purpose", "SAME_CANDIDATE_RECOVERY")
                .put("requestId", call.text("requestId")).put("actorAccountId", me.id).put("accountSessionHash", sessionHash)
                .put("mfaRevision", me.mfaCode == null ? 0 : 1).put("enrollmentId", o.getString("enrollmentId"))
                .put("deviceId", o.getString("deviceId")).put("companyId", o.getString("companyId"))
                .put("originalChallengeId", o.getString("challengeId"))
                .put("originalCompanyIntentRevision", o.getString("companyIntentRevision"))
                .put("originalRequestDigest", o.getString("requestDigest")).put("identityKeyHash", o.getString("identityKeyHash"))
                .put("credentialHash", o.getString("credentialHash")).put("actorEmail", me.email)
                .put("alias", o.getString("alias")).put("appVersion", o.getString("appVersion"));
        if (phase.equals("prepare")) {
            PublicKey key = ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey"));
            String statement = String.join("\n", "FRONT-SUPPORT-OWNED-ENROLLMENT-RECOVERY/1", "PREPARE",
                    call.text("requestId"), sessionHash, o.getString("enrollmentId"), o.getString("deviceId"),
                    call.text("companyId"), hash(key.getEncoded()), o.getString("credentialHash"), "true");
            if (!hash(key.getEncoded()).equals(o.getString("identityKeyHash")) || !o.getString("companyId").equals(call.text("companyId"))
                    || !StubDevices.verified(key, statement, call.text("proof"))) {
                throw StubBackend.refuse(403, "same_candidate_proof_invalid");
            }
            JSONObject receipt = committed.get(o.getString("enrollmentId"));
            if (receipt != null) {
                return base.put("phase", "COMMITTED").put("committedAt", receipt.getLong("committedAt"))
                        .put("commitBasis", "ORIGINAL_CHALLENGE").put("commitChallengeId", o.getString("challengeId"))
                        .put("commitIssuedAt", o.getLong("issuedAt")).put("commitExpiresAt", o.getLong("expiresAt"))
                        .put("committedCompanyIntentRevision", receipt.getString("companyIntentRevision"))
                        .put("headCreated", false).put("authority", "ORIGINAL_ENROLLMENT_METADATA_ONLY");
            }
            StubCompanies.Company company = backend.companies.companies.get(o.getString("companyId"));
            base.put("phase", "PREPARED").put("recoveryId", UUID.randomUUID().toString())
                    .put("originalIssuedAt", o.getLong("issuedAt")).put("originalExpiresAt", o.getLong("expiresAt"))
                    .put("nonce", StubBackend.random(32)).put("companyIntentRevision", company.intentRevision)
                    .put("issuedAt", now).put("expiresAt", now + 60_000);
            prepared.put(base.getString("recoveryId"), base);
            keys.put(base.getString("recoveryId"), key);
            credentials.put(base.getString("recoveryId"), credential);
            return base;
        }
        if (!phase.equals("execute")) return null;
        JSONObject p = prepared.remove(call.text("recoveryId"));
        PublicKey key = keys.remove(call.text("recoveryId"));
        credentials.remove(call.text("recoveryId"));
        if (p == null || !"PREPARED".equals(p.optString("phase")) || !p.getString("enrollmentId").equals(o.getString("enrollmentId"))
                || now >= p.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "same_candidate_challenge_invalid");
        }
        String statement = String.join("\n", "FRONT-SUPPORT-OWNED-ENROLLMENT-RECOVERY/1", "EXECUTE", p.getString("recoveryId"),
                call.text("requestId"), p.getString("originalChallengeId"), p.getString("nonce"), me.id, sessionHash,
                String.valueOf(p.getLong("mfaRevision")), p.getString("enrollmentId"), p.getString("deviceId"),
                p.getString("companyId"), p.getString("originalCompanyIntentRevision"), p.getString("companyIntentRevision"),
                p.getString("identityKeyHash"), p.getString("credentialHash"), p.getString("originalRequestDigest"),
                String.valueOf(p.getLong("issuedAt")), String.valueOf(p.getLong("expiresAt")), "true");
        if (!StubDevices.verified(key, statement, call.text("proof"))) throw StubBackend.refuse(403, "same_candidate_proof_invalid");
        commitEnrollment(o, me, key, credential, p.getString("companyIntentRevision"));
        committed.put(o.getString("enrollmentId"), new JSONObject().put("committedAt", now)
                .put("companyIntentRevision", p.getString("companyIntentRevision")));
        return base.put("phase", "COMMITTED").put("committedAt", now).put("commitBasis", "RECOVERY_CHALLENGE")
                .put("commitChallengeId", p.getString("recoveryId")).put("commitIssuedAt", p.getLong("issuedAt"))
                .put("commitExpiresAt", p.getLong("expiresAt"))
                .put("committedCompanyIntentRevision", p.getString("companyIntentRevision"))
                .put("headCreated", false).put("authority", "ORIGINAL_ENROLLMENT_METADATA_ONLY");
    }

    private static final String[] AGENT_COLD = {"purpose", "scope", "requestId", "challengeId", "nonce",
        "accountSessionHash", "mfaRevision", "deviceId", "provenanceOwnerAccountId", "companyId", "identityKeyHash",
        "credentialHash", "headRevision", "headSequence", "authorizationVersion", "issuedAt", "expiresAt"};

    /**
     * A registered company Host proves its scope at start: a challenge over its company, head and
     * key, or, for a Host that never bound an identity, the note that it needs the explicit upgrade.
     */
    private JSONObject agentCold(StubBackend.Call call, Account me) throws Exception {
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        Device device = backend.devices.byId(call.text("deviceId"));
        if (device == null || device.owner != me || !device.token.equals(credential) || device.companyId == null) {
            throw StubBackend.refuse(403, "host_credential_invalid");
        }
        JSONObject cold = new JSONObject().put("protocol", 2).put("scope", "REGISTERED_COMPANY_HOST_AGENT_V2")
                .put("requestId", call.text("requestId")).put("deviceId", device.id).put("provenanceOwnerAccountId", me.id)
                .put("identityKeyHash", call.text("identityKeyHash"))
                .put("credentialHash", hash(credential.getBytes(StandardCharsets.UTF_8)))
                .put("authorizationVersion", device.authorizationVersion);
        if (device.identityKey == null) {
            return cold.put("purpose", "LEGACY_UPGRADE_REQUIRED").put("observedAt", System.currentTimeMillis())
                    .put("authority", "LEGACY_ABSENCE_METADATA_ONLY");
        }
        if (!hash(device.identityKey.getEncoded()).equals(call.text("identityKeyHash")) || device.assignmentRevision.equals("ABSENT")) {
            throw StubBackend.refuse(409, "registered_scope_changed");
        }
        return challenge(cold.put("purpose", "REGISTERED_COMPANY_HOST_COLD")
                .put("accountSessionHash", hash(call.bearer.getBytes(StandardCharsets.UTF_8)))
                .put("mfaRevision", me.mfaCode == null ? 0 : 1).put("companyId", device.companyId)
                .put("headRevision", device.assignmentRevision).put("headSequence", String.valueOf(device.assignmentSequence)));
    }

    private JSONObject agentProve(StubBackend.Call call, Account me) throws Exception {
        JSONObject cold = prepared.remove(call.text("challengeId"));
        Device device = backend.devices.byId(call.text("deviceId"));
        long now = System.currentTimeMillis();
        if (cold == null || device == null || !"REGISTERED_COMPANY_HOST_COLD".equals(cold.optString("purpose"))
                || !cold.getString("provenanceOwnerAccountId").equals(me.id) || !cold.getString("deviceId").equals(device.id)
                || !cold.getString("requestId").equals(call.text("requestId")) || now >= cold.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "registered_cold_challenge_invalid");
        }
        StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-REGISTERED-HOST-COLD/2");
        for (String name : AGENT_COLD) canonical.append('\n').append(cold.get(name));
        if (!StubDevices.verified(device.identityKey, canonical.toString(), call.text("proof"))) {
            throw StubBackend.refuse(403, "registered_cold_proof_invalid");
        }
        if (!device.assignmentRevision.equals(cold.getString("headRevision")) || device.authorizationVersion != cold.getLong("authorizationVersion")) {
            throw StubBackend.refuse(409, "registered_scope_changed");
        }
        provedColds.put(cold.getString("challengeId"), cold);
        return cold.put("observedAt", now).put("outcome", "REGISTERED_COMPANY_HOST_CURRENT")
                .put("authority", "REGISTERED_HOST_SCOPE_METADATA_ONLY");
    }

    private static final String[] LISTENER_SIGNED = {"purpose", "scope", "challengeId", "nonce", "coldChallengeId",
        "deviceId", "provenanceOwnerAccountId", "companyId", "identityKeyHash", "credentialHash", "headRevision",
        "headSequence", "authorizationVersion", "instanceId", "supports", "eventProtocol", "licenseGuardProtocol",
        "issuedAt", "expiresAt"};

    /**
     * A registered company Host (protocol 2, bearer its credential) asks to attach its event
     * stream: its scope, from a cold challenge it proved, under a 20-second challenge it signs.
     */
    private JSONObject listenerChallenge(StubBackend.Call call) throws Exception {
        Device device = backend.devices.byId(call.text("deviceId"));
        JSONObject cold = provedColds.get(call.text("coldChallengeId"));
        if (device == null || !device.token.equals(call.bearer) || device.identityKey == null || cold == null
                || !cold.getString("deviceId").equals(device.id) || call.body.optLong("protocol") != 2
                || !call.text("identityKeyHash").equals(hash(device.identityKey.getEncoded()))) {
            throw StubBackend.refuse(403, "registered_listener_invalid");
        }
        long issued = System.currentTimeMillis();
        JSONObject c = new JSONObject(call.body.toString()).put("scope", "REGISTERED_COMPANY_HOST_AGENT_V2")
                .put("provenanceOwnerAccountId", device.owner.id).put("companyId", device.companyId)
                .put("credentialHash", hash(device.token.getBytes(StandardCharsets.UTF_8)))
                .put("headRevision", device.assignmentRevision).put("headSequence", String.valueOf(device.assignmentSequence))
                .put("authorizationVersion", device.authorizationVersion).put("purpose", "REGISTERED_COMPANY_HOST_LISTENER")
                .put("challengeId", UUID.randomUUID().toString()).put("nonce", StubBackend.random(32))
                .put("issuedAt", issued).put("expiresAt", issued + 20_000);
        listeners.put(c.getString("challengeId"), c);
        return c;
    }

    /** Whether an event-stream attach carries the Host's signature over a listener challenge it was given. */
    boolean listenerAttached(Device device, JSONObject attach) throws Exception {
        JSONObject c = listeners.remove(attach.optString("challengeId"));
        if (c == null || !c.getString("deviceId").equals(device.id) || System.currentTimeMillis() >= c.getLong("expiresAt")
                || !c.getString("instanceId").equals(attach.optString("instanceId"))) return false;
        boolean registered = c.getLong("protocol") == 2;
        StringBuilder canonical = new StringBuilder(registered ? "FRONT-SUPPORT-REGISTERED-HOST-LISTENER/2"
                : "FRONT-SUPPORT-BROWSER-LISTENER-ATTACH/1");
        for (String name : registered ? LISTENER_SIGNED : ATTACH_SIGNED) {
            canonical.append('\n').append(name.equals("supports") ? "browser-webrtc-v1" : c.get(name));
        }
        if (!StubDevices.verified(device.identityKey, canonical.toString(), attach.optString("proof"))) return false;
        attached.put(c.getString("challengeId"), c);
        return true;
    }

    private static final String[] END_SIGNED = {"purpose", "scope", "listenerChallengeId", "generation", "endId",
        "deviceId", "provenanceOwnerAccountId", "companyId", "identityKeyHash", "credentialHash", "headRevision",
        "headSequence", "authorizationVersion", "instanceId", "supports", "eventProtocol", "licenseGuardProtocol",
        "issuedAt", "expiresAt"};
    /** The assigned Host's binding (protocol 1), as its cold challenge gave it. */
    private static final String[] ASSIGNED_BINDING = {"actorAccountId", "accountSessionHash", "mfaRevision", "deviceId",
        "identityKeyHash", "credentialHash", "revision", "sequence", "authorizationVersion", "companyId",
        "companyIntentRevision", "actorEmail"};
    private static final String[] ATTACH_SIGNED = {"purpose", "challengeId", "nonce", "actorAccountId",
        "accountSessionHash", "mfaRevision", "deviceId", "identityKeyHash", "credentialHash", "revision", "sequence",
        "authorizationVersion", "companyId", "companyIntentRevision", "actorEmail", "instanceId", "supports",
        "eventProtocol", "licenseGuardProtocol", "issuedAt", "expiresAt"};
    private static final String[] END1_SIGNED = {"purpose", "listenerChallengeId", "generation", "endId",
        "actorAccountId", "accountSessionHash", "mfaRevision", "deviceId", "identityKeyHash", "credentialHash",
        "revision", "sequence", "authorizationVersion", "companyId", "companyIntentRevision", "actorEmail",
        "instanceId", "supports", "eventProtocol", "licenseGuardProtocol", "issuedAt", "expiresAt"};

    /**
     * An assigned Host (protocol 1, its owner's session and its credential) asks to attach its
     * event stream: its binding must be the current one, as a fresh cold challenge would give it.
     */
    private JSONObject assignedListenerChallenge(StubBackend.Call call, Account me) throws Exception {
        if (!current(assignedBinding(call, me), call.body)) throw StubBackend.refuse(409, "assignment_state_changed");
        if (call.body.optLong("protocol") != 1) throw StubBackend.refuse(400, "invalid_request");
        long issued = System.currentTimeMillis();
        JSONObject c = new JSONObject(call.body.toString()).put("purpose", "BROWSER_LISTENER_ATTACH")
                .put("challengeId", UUID.randomUUID().toString()).put("nonce", StubBackend.random(32))
                .put("issuedAt", issued).put("expiresAt", issued + 20_000);
        listeners.put(c.getString("challengeId"), c);
        return c;
    }

    /** The assigned Host's current binding, from the owner's session, its credential and the stored device. */
    private JSONObject assignedBinding(StubBackend.Call call, Account me) throws Exception {
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        Device device = backend.devices.byId(call.text("deviceId"));
        if (device == null || device.identityKey == null || !device.token.equals(credential) || device.owner != me
                || device.assignmentRevision.equals("ABSENT") || device.companyId == null) {
            throw StubBackend.refuse(403, "host_credential_invalid");
        }
        return new JSONObject().put("actorAccountId", me.id).put("accountSessionHash", hash(call.bearer.getBytes(StandardCharsets.UTF_8)))
                .put("mfaRevision", me.mfaCode == null ? 0 : 1).put("deviceId", device.id)
                .put("identityKeyHash", hash(device.identityKey.getEncoded()))
                .put("credentialHash", hash(credential.getBytes(StandardCharsets.UTF_8)))
                .put("revision", device.assignmentRevision).put("sequence", String.valueOf(device.assignmentSequence))
                .put("authorizationVersion", device.authorizationVersion).put("companyId", device.companyId)
                .put("companyIntentRevision", backend.companies.companies.get(device.companyId).intentRevision)
                .put("actorEmail", me.email);
    }

    /**
     * The Host ends the event stream it attached: the registered Host (protocol 2, bearer its
     * credential; me null) or the assigned one (protocol 1, its owner's session and credential).
     * Its signature covers the listener it was given, that stream's generation and a 20-second
     * window; the stream then carries its terminal record and closes.
     */
    private JSONObject listenerEnd(StubBackend.Call call, Account me) throws Exception {
        int protocol = me == null ? 2 : 1;
        Device device = backend.devices.byId(call.text("deviceId"));
        JSONObject c = attached.get(call.text("listenerChallengeId"));
        long now = System.currentTimeMillis();
        long issued = call.body.getLong("issuedAt");
        long expires = call.body.getLong("expiresAt");
        String purpose = protocol == 2 ? "REGISTERED_COMPANY_HOST_LISTENER_END" : "BROWSER_LISTENER_END";
        if (device == null || c == null || c.has("endId") || !c.getString("deviceId").equals(device.id)
                || call.body.optLong("protocol") != protocol || c.getLong("protocol") != protocol
                || (protocol == 2 ? !device.token.equals(call.bearer) : !current(assignedBinding(call, me), c))
                || !purpose.equals(call.body.optString("purpose"))
                || call.body.getLong("generation") != c.optLong("generation") || !c.getString("instanceId").equals(call.text("instanceId"))
                || now < issued || now >= expires || expires - issued > 20_000) {
            throw StubBackend.refuse(403, "listener_end_invalid");
        }
        JSONObject signed = new JSONObject(c.toString()).put("purpose", purpose)
                .put("listenerChallengeId", c.getString("challengeId")).put("generation", c.getLong("generation"))
                .put("endId", UUID.fromString(call.text("endId")).toString()).put("issuedAt", issued).put("expiresAt", expires);
        StringBuilder canonical = new StringBuilder(protocol == 2 ? "FRONT-SUPPORT-REGISTERED-HOST-LISTENER-END/2"
                : "FRONT-SUPPORT-BROWSER-LISTENER-END/1");
        for (String name : protocol == 2 ? END_SIGNED : END1_SIGNED) {
            canonical.append('\n').append(name.equals("supports") ? "browser-webrtc-v1" : signed.get(name));
        }
        if (!StubDevices.verified(device.identityKey, canonical.toString(), call.text("proof"))) {
            throw StubBackend.refuse(403, "listener_end_proof_invalid");
        }
        c.put("endId", signed.getString("endId"));
        return new JSONObject().put("protocol", protocol).put("purpose", purpose).put("endId", signed.getString("endId"))
                .put("listenerChallengeId", c.getString("challengeId")).put("generation", c.getLong("generation"))
                .put("deviceId", device.id).put("instanceId", c.getString("instanceId")).put("observedAt", now)
                .put("outcome", protocol == 2 ? "ORIGINAL_REGISTERED_LISTENER_END_INITIATED" : "ORIGINAL_LISTENER_END_INITIATED");
    }

    /** Whether a binding the Host holds is the current one, field by field as text. */
    private static boolean current(JSONObject binding, JSONObject held) throws Exception {
        for (String name : ASSIGNED_BINDING) {
            if (!String.valueOf(binding.get(name)).equals(String.valueOf(held.opt(name)))) return false;
        }
        return true;
    }

    private static final String[] MOVE_SIGNED = {"kind", "challengeId", "requestId", "operationId", "deviceId",
        "actorAccountId", "requestAccountSessionHash", "requestMfaRevision", "accountSessionHash", "mfaRevision",
        "provenanceOwnerAccountId", "sourceCompanyId", "sourceTenantType", "destinationCompanyId", "expectedHeadRevision",
        "expectedHeadSequence", "expectedAuthorizationVersion", "selectionIntentCompanyId", "selectionIntentRevision",
        "identityKeyHash", "credentialHash", "requestDigest", "nonce", "issuedAt", "expiresAt"};

    /**
     * A personal Host with an identity joins a company its owner belongs to: preview, request
     * (pending the Host's approval), prepare (with the Host's credential) and execute (the Host's
     * key signs the move).
     */
    private JSONObject move(StubBackend.Call call, Account me, String phase) throws Exception {
        String sessionHash = hash(call.bearer.getBytes(StandardCharsets.UTF_8));
        String mfa = me.mfaCode == null ? "0" : "1";
        long now = System.currentTimeMillis();
        if (phase.equals("preview") || phase.equals("request")) {
            Device device = backend.devices.byId(call.text("deviceId"));
            StubCompanies.Company company = backend.companies.companies.get(call.text("destinationCompanyId"));
            if (device == null || device.owner != me || device.identityKey == null || device.companyId != null) {
                throw StubBackend.refuse(409, "host_move_unavailable");
            }
            if (company == null || company.closed || company.active(me) == null) throw StubBackend.refuse(403, "company_access_denied");
            String version = String.valueOf(device.authorizationVersion);
            String keyHash = hash(device.identityKey.getEncoded());
            if (phase.equals("preview")) {
                String primary = backend.companies.automaticCompany(me);
                return new JSONObject().put("protocol", "2").put("requestId", call.text("requestId")).put("deviceId", device.id)
                        .put("actorAccountId", me.id).put("provenanceOwnerAccountId", me.id).put("sourceCompanyId", me.id)
                        .put("sourceTenantType", "PERSONAL").put("destinationCompanyId", company.id).put("authorizationVersion", version)
                        .put("headRevision", device.assignmentRevision).put("headSequence", String.valueOf(device.assignmentSequence))
                        .put("identityKeyHash", keyHash)
                        .put("selectionIntentCompanyId", primary.isEmpty() ? JSONObject.NULL : primary)
                        .put("selectionIntentRevision", primary.isEmpty() ? "ABSENT" : backend.companies.companies.get(primary).intentRevision)
                        .put("placementState", device.assignmentRevision.equals("ABSENT") ? "LEGACY_NO_HEAD" : "COMPANY_TRANSFER")
                        .put("requestedOperation", "BIND").put("eligible", true).put("requiresHostApproval", true)
                        .put("observedAt", now).put("previewExpiresAt", now + 60_000).put("authority", "READ_ONLY_HOST_PLACEMENT");
            }
            if (!call.body.optBoolean("acknowledgeMove") || !version.equals(call.text("expectedAuthorizationVersion"))
                    || !device.assignmentRevision.equals(call.text("expectedHeadRevision")) || !keyHash.equals(call.text("expectedIdentityKeyHash"))) {
                throw StubBackend.refuse(409, "host_move_changed");
            }
            JSONObject pending = new JSONObject().put("protocol", "2").put("requestId", UUID.randomUUID().toString())
                    .put("operationId", UUID.fromString(call.text("operationId")).toString()).put("deviceId", device.id)
                    .put("actorAccountId", me.id).put("provenanceOwnerAccountId", me.id).put("sourceCompanyId", me.id)
                    .put("destinationCompanyId", company.id).put("kind", "BIND").put("authorizationVersion", version)
                    .put("companyIntentRevision", company.intentRevision).put("expiresAt", now + 300_000)
                    .put("outcome", "PENDING_ORIGINAL_HOST_APPROVAL").put("authority", "ORIGINAL_HOST_APPROVAL_PENDING_METADATA_ONLY");
            Object selection = call.body.opt("expectedSelectionIntentCompanyId");
            moves.put(pending.getString("requestId"), new JSONObject(pending.toString())
                    .put("requestAccountSessionHash", sessionHash).put("requestMfaRevision", mfa)
                    .put("expectedHeadRevision", device.assignmentRevision)
                    .put("expectedHeadSequence", String.valueOf(device.assignmentSequence))
                    .put("identityKeyHash", keyHash)
                    .put("previewSelectionCompanyId", selection instanceof String ? selection : "ABSENT")
                    .put("previewSelectionRevision", call.text("expectedSelectionIntentRevision")));
            return pending;
        }
        JSONObject m = moves.get(call.text("requestId"));
        Device device = backend.devices.byId(call.text("deviceId"));
        String credential = call.headers.getOrDefault("x-front-support-host-credential", "");
        if (m == null || device == null || !m.getString("actorAccountId").equals(me.id) || !m.getString("deviceId").equals(device.id)
                || !device.token.equals(credential) || now >= m.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "host_move_request_invalid");
        }
        if (phase.equals("prepare")) {
            String credentialHash = hash(credential.getBytes(StandardCharsets.UTF_8));
            if (!hash(ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey")).getEncoded())
                    .equals(m.getString("identityKeyHash"))) {
                throw StubBackend.refuse(403, "host_move_key_invalid");
            }
            String digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(String.join("\n",
                    "FRONT-SUPPORT-COMPANY-HOST-MOVE-REQUEST/2", me.id, sessionHash, m.getString("requestMfaRevision"),
                    m.getString("operationId"), device.id, m.getString("destinationCompanyId"), m.getString("sourceCompanyId"),
                    m.getString("provenanceOwnerAccountId"), m.getString("expectedHeadRevision"), m.getString("expectedHeadSequence"),
                    m.getString("authorizationVersion"), m.getString("identityKeyHash"), m.getString("previewSelectionCompanyId"),
                    m.getString("previewSelectionRevision")).getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT);
            JSONObject p = new JSONObject().put("protocol", "2").put("purpose", "ORIGINAL_COMPANY_HOST_MOVE");
            for (String field : new String[] {"requestId", "operationId", "deviceId", "actorAccountId", "requestAccountSessionHash",
                    "requestMfaRevision", "provenanceOwnerAccountId", "sourceCompanyId", "destinationCompanyId", "kind",
                    "expectedHeadRevision", "expectedHeadSequence", "identityKeyHash"}) {
                p.put(field, m.get(field));
            }
            return challenge(p.put("accountSessionHash", sessionHash).put("mfaRevision", mfa).put("sourceTenantType", "PERSONAL")
                    .put("expectedAuthorizationVersion", m.getString("authorizationVersion"))
                    .put("selectionIntentCompanyId", m.getString("destinationCompanyId"))
                    .put("selectionIntentRevision", m.getString("companyIntentRevision")).put("credentialHash", credentialHash)
                    .put("requestDigest", digest));
        }
        if (!phase.equals("execute")) return null;
        JSONObject p = prepared.remove(call.text("challengeId"));
        if (p == null || !"ORIGINAL_COMPANY_HOST_MOVE".equals(p.optString("purpose")) || !p.getString("requestId").equals(m.getString("requestId"))
                || now >= p.getLong("expiresAt")) {
            throw StubBackend.refuse(403, "host_move_challenge_invalid");
        }
        StringBuilder canonical = new StringBuilder("FRONT-SUPPORT-COMPANY-HOST-MOVE/2");
        for (String name : MOVE_SIGNED) canonical.append('\n').append(p.get(name));
        if (!StubDevices.verified(device.identityKey, canonical.toString(), call.text("proof"))) throw StubBackend.refuse(403, "host_move_proof_invalid");
        if (!device.assignmentRevision.equals(p.getString("expectedHeadRevision"))
                || !String.valueOf(device.authorizationVersion).equals(p.getString("expectedAuthorizationVersion")) || device.companyId != null) {
            throw StubBackend.refuse(409, "host_move_changed");
        }
        StubCompanies.Company company = backend.companies.companies.get(p.getString("destinationCompanyId"));
        String previous = device.assignmentRevision;
        device.companyId = company.id;
        company.placements.putIfAbsent(device.id, null);
        device.assignmentRevision = UUID.randomUUID().toString();
        device.assignmentSequence++;
        device.authorizationVersion++;
        moves.remove(m.getString("requestId"));
        JSONObject receipt = new JSONObject().put("protocol", "2");
        for (String field : new String[] {"requestId", "operationId", "challengeId", "deviceId", "actorAccountId",
                "provenanceOwnerAccountId", "sourceCompanyId", "destinationCompanyId", "kind", "identityKeyHash", "credentialHash"}) {
            receipt.put(field, p.get(field));
        }
        return receipt.put("previousRevision", previous).put("previousSequence", p.getString("expectedHeadSequence"))
                .put("resultRevision", device.assignmentRevision).put("resultSequence", String.valueOf(device.assignmentSequence))
                .put("authorizationVersion", String.valueOf(device.authorizationVersion)).put("committedAt", now)
                .put("headCreated", previous.equals("ABSENT")).put("historicalHeadContinuityVerified", !previous.equals("ABSENT"))
                .put("physicalPeerStopProven", false).put("outcome", "ORIGINAL_MOVE_COMMITTED")
                .put("authority", "COMPANY_ASSOCIATION_MOVE_METADATA_ONLY");
    }
}
