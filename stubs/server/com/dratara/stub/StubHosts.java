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
import java.util.UUID;

import org.json.JSONObject;

final class StubHosts implements StubBackend.Routes {
    private static final String ROOT = "/api/v1/hosts/owned-enrollment/";

    private final StubBackend backend;
    /** challengeId to the preparation as sent, with the Host's key and credential beside it. */
    private final Map<String, JSONObject> prepared = new HashMap<>();
    private final Map<String, PublicKey> keys = new HashMap<>();
    private final Map<String, String> credentials = new HashMap<>();
    /** enrollmentId to the receipt of its commit, for a retried execute. */
    private final Map<String, JSONObject> committed = new HashMap<>();

    StubHosts(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        if (call.is("POST", ROOT + "prepare")) return prepare(call, backend.accounts.require(call));
        if (call.is("POST", ROOT + "execute")) return execute(call, backend.accounts.require(call));
        return null;
    }

    private static String hash(byte[] value) throws Exception {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(value));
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
        StringBuilder source = new StringBuilder("FRONT-SUPPORT-ASSIGNED-HOST-ENROLLMENT-REQUEST/1\n");
        for (String field : new String[] {enrollment, deviceId, me.id, company.id, company.intentRevision,
                keyHash, credentialHash, me.email, alias, version}) {
            source.append(field.getBytes(StandardCharsets.UTF_8).length).append(':').append(field).append('\n');
        }
        long issued = System.currentTimeMillis();
        JSONObject preparation = new JSONObject().put("protocol", 1).put("purpose", "NEW_ASSIGNED_ENROLLMENT")
                .put("challengeId", UUID.randomUUID().toString()).put("nonce", StubBackend.random(32))
                .put("actorAccountId", me.id).put("accountSessionHash", hash(call.bearer.getBytes(StandardCharsets.UTF_8)))
                .put("mfaRevision", me.mfaCode == null ? 0 : 1).put("enrollmentId", enrollment).put("deviceId", deviceId)
                .put("companyId", company.id).put("companyIntentRevision", company.intentRevision)
                .put("identityKeyHash", keyHash).put("credentialHash", credentialHash)
                .put("requestDigest", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(source.toString().getBytes(StandardCharsets.UTF_8))).toUpperCase(Locale.ROOT))
                .put("actorEmail", me.email).put("alias", alias).put("appVersion", version)
                .put("issuedAt", issued).put("expiresAt", issued + 60_000);
        prepared.put(preparation.getString("challengeId"), preparation);
        keys.put(preparation.getString("challengeId"), key);
        credentials.put(preparation.getString("challengeId"), credential);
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
        StubCompanies.Company company = backend.companies.companies.get(p.getString("companyId"));
        if (company.closed || company.active(me) == null || !company.intentRevision.equals(p.getString("companyIntentRevision"))) {
            throw StubBackend.refuse(409, "company_intent_changed");
        }
        String outcome = "ORIGINAL_ENROLLMENT_COMMITTED";
        if (committed.containsKey(p.getString("enrollmentId"))) {
            outcome = "ORIGINAL_ENROLLMENT_METADATA_RECOVERED";
        } else {
            Device device = backend.devices.byId(p.getString("deviceId"));
            if (device != null && device.owner != null && device.owner != me) throw StubBackend.refuse(409, "host_already_assigned");
            if (device == null) backend.devices.devices.put(p.getString("deviceId"), device = new Device(p.getString("deviceId")));
            device.owner = me;
            device.alias = p.getString("alias");
            device.appVersion = p.getString("appVersion");
            device.token = credential;
            device.authorizationVersion = 1;
            device.companyId = company.id;
            company.placements.putIfAbsent(device.id, null);
        }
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
}
