/*
 * Stand-in backend, host presence and signalling part: device metadata and heartbeats (presence),
 * the signalling config (STUN on loopback, relay fallback on), host heartbeats, offers by long
 * poll and by the event stream (text/event-stream ready/wake records), controller and guest
 * sessions with their polls, answers and closes, relay tickets, capability tokens signed with the
 * stand-in's own key (stubs/capability.p12, named by the "dratara.capabilityKeys" setting) and the
 * session security leases they carry. The licence routes always refuse: this is a licence server
 * that issues no lease, so a device marked licence-required admits no saved-account session.
 */
package com.dratara.stub;

import com.dratara.p2p.ControllerInstallationProof;
import com.dratara.stub.StubAccounts.Account;
import com.dratara.stub.StubDevices.Device;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubSignaling implements StubBackend.Routes {
    private static final long SESSION_MILLIS = 120_000;
    private static final String KEY_ID = "stub-capability-1";

    /** One controller's request to reach a host, and the host's answer once given. */
    static final class Session {
        final String id = StubBackend.random(16);
        final String punchToken = StubBackend.random(32);
        String deviceId;
        /** Account id of a saved-account controller, or null for a guest. */
        String accountId;
        String guestToken;
        JSONObject offer;
        JSONObject answer;
        String status = "WAITING_FOR_HOST";
        long expiresAt = System.currentTimeMillis() + SESSION_MILLIS;
        boolean delivered;

        JSONObject state() throws Exception {
            if (status.equals("WAITING_FOR_HOST") && expiresAt <= System.currentTimeMillis()) status = "EXPIRED";
            JSONObject state = new JSONObject().put("sessionId", id).put("deviceId", deviceId)
                    .put("status", status).put("expiresAt", expiresAt);
            if (answer != null && status.equals("ANSWERED")) {
                for (String key : new String[] {"hostCandidates", "hostPublicKey", "hostNonce"}) state.put(key, answer.get(key));
            }
            return state;
        }
    }

    /** A session security lease: who may use which device with which controller key, until when. */
    static final class Lease {
        final String id = UUID.randomUUID().toString();
        String accountId;
        String deviceId;
        String controllerKeyHash;
        String hostNonce;
        long authorizationVersion;
        long expiresAt;
        boolean closed;

        JSONObject json() throws Exception {
            return new JSONObject().put("protocol", 1).put("id", id).put("accountId", accountId)
                    .put("deviceId", deviceId).put("controllerKeyHash", controllerKeyHash).put("hostNonce", hostNonce)
                    .put("authorizationVersion", authorizationVersion).put("expiresAt", expiresAt);
        }
    }

    private final StubBackend backend;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Lease> leases = new HashMap<>();
    private final Map<String, Long> listenerGenerations = new HashMap<>();
    private PrivateKey signingKey;

    StubSignaling(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        String[] host = call.under("/api/v1/signaling/hosts/");
        String[] controller = call.under("/api/v1/signaling/sessions/");
        String[] guest = call.under("/api/v1/signaling/guest-sessions/");
        String[] capability = call.under("/api/v1/devices/");
        String[] lease = call.under("/api/v1/session-authorizations/");
        switch (call.method + " " + call.path) {
            case "GET /api/v1/signaling/config": return config();
            case "POST /api/v1/devices/metadata": case "POST /api/v1/devices/heartbeat": {
                Device device = device(call, call.text("deviceId"));
                device.hostActive = call.body.optBoolean("hostActive");
                device.lastSeen = System.currentTimeMillis();
                device.alias = call.body.optString("alias", device.alias);
                return new JSONObject().put("licenseRequired", device.licenseRequired)
                        .put("inventoryIdentifiersRequested", false);
            }
            case "POST /api/v1/devices/asset":
                device(call, call.text("deviceId")).asset = call.body.optJSONObject("asset");
                return new JSONObject();
            case "POST /api/v1/signaling/hosts/heartbeat": return heartbeat(call);
            case "POST /api/v1/signaling/guest-hosts/enroll": return new StubBackend.Created(backend.devices.enrollGuestHost(call));
            case "POST /api/v1/signaling/sessions": return create(call, backend.accounts.require(call), null);
            case "POST /api/v1/signaling/guest-sessions": return create(call, null, StubBackend.random(32));
            case "POST /api/v1/relay/ticket": return ticket(call);
            case "POST /api/v1/licenses/sessions/renew": case "POST /api/v1/licenses/sessions/close":
                throw StubBackend.refuse(403, "license_lease_unavailable");
            default: break;
        }
        // A browser session's activation always carries a licence lease, and this stand-in
        // issues none.
        if (controller != null && controller.length == 3 && controller[1].equals("browser-activation")) {
            throw StubBackend.refuse(403, "license_required");
        }
        switch (call.method + " " + call.path) {
            case "POST /stub/devices/license-required": {
                Device device = backend.devices.byId(call.text("deviceId"));
                if (device == null) throw StubBackend.refuse(404, "invalid_device_id");
                device.licenseRequired = call.body.getBoolean("licenseRequired");
                return new JSONObject().put("updated", true);
            }
            case "POST /stub/browser-sessions": {
                Device device = backend.devices.byId(call.text("deviceId"));
                if (device == null) throw StubBackend.refuse(404, "invalid_device_id");
                Session session = StubBrowser.request(backend, device);
                sessions.put(session.id, session);
                return new JSONObject().put("sessionId", session.id).put("status", session.status);
            }
            default: break;
        }
        if (host != null && host.length == 2 && call.method.equals("GET") && host[1].equals("offers")) {
            return offers(call, device(call, host[0]));
        }
        if (host != null && host.length == 3 && host[1].equals("offers") && call.method.equals("POST")) {
            Device device = device(call, host[0]);
            Session session = sessions.get(host[2]);
            boolean waiting = session != null && session.deviceId.equals(device.id) && session.state().getString("status").equals("WAITING_FOR_HOST");
            if (waiting) session.delivered = true;
            return new JSONObject().put("offer", waiting ? session.offer : JSONObject.NULL)
                    .put("authorizationVersion", device.authorizationVersion).put("licenseRequired", device.licenseRequired);
        }
        if (host != null && host.length == 2 && host[1].equals("events") && call.method.equals("POST")) {
            Device device = device(call, host[0]);
            if (call.body.has("challengeId") && !backend.hosts.listenerAttached(device, call.body)) {
                throw StubBackend.refuse(403, "listener_proof_invalid");
            }
            long generation = listenerGenerations.merge(device.id, 1L, Long::sum);
            JSONObject listener = backend.hosts.attached.get(call.body.optString("challengeId"));
            if (listener != null) listener.put("generation", generation);
            return events(device, generation, listener);
        }
        if (controller != null && controller.length >= 1) return session(call, controller, false);
        if (guest != null && guest.length >= 1) return session(call, guest, true);
        if (capability != null && capability.length == 2 && capability[1].equals("capabilities") && call.method.equals("POST")) {
            return capability(call, backend.accounts.require(call), capability[0]);
        }
        if (lease != null && lease.length == 2 && call.method.equals("POST")) return renew(call, lease[0], lease[1]);
        return null;
    }

    private JSONObject config() throws Exception {
        return new JSONObject().put("protocolVersion", 1).put("relayEnabled", false).put("relayFallbackVersion", 1)
                .put("stunServers", new JSONArray().put(new JSONObject().put("host", backend.stun.host())
                        .put("port", backend.stun.port())))
                .put("heartbeatIntervalSeconds", 30).put("onlineTtlSeconds", 90).put("sessionTtlSeconds", 120)
                .put("directTimeoutMillis", 8000).put("maxDatagramBytes", 1200);
    }

    /** The device whose token is the bearer, which must be the one named. */
    private Device device(StubBackend.Call call, String deviceId) throws StubBackend.Refusal {
        Device device = backend.devices.byId(deviceId);
        if (device == null || !device.token.equals(call.bearer)) throw StubBackend.refuse(401, "unauthorized");
        return device;
    }

    /** The oldest offer this device's host has not been given yet, or null. */
    private JSONObject pending(Device device) throws Exception {
        for (Session session : sessions.values()) {
            if (session.deviceId.equals(device.id) && !session.delivered
                    && session.state().getString("status").equals("WAITING_FOR_HOST")) {
                session.delivered = true;
                return session.offer;
            }
        }
        return null;
    }

    private JSONObject heartbeat(StubBackend.Call call) throws Exception {
        Device device = device(call, call.text("deviceId"));
        device.lastSeen = System.currentTimeMillis();
        device.instanceId = call.text("instanceId");
        JSONObject offer = pending(device);
        return new JSONObject().put("accepted", true).put("serverTime", device.lastSeen)
                .put("onlineUntil", device.lastSeen + 90_000).put("authorizationVersion", device.authorizationVersion)
                .put("licenseRequired", device.licenseRequired).put("inventoryIdentifiersRequested", false)
                .put("offer", offer == null ? JSONObject.NULL : offer);
    }

    private JSONObject offers(StubBackend.Call call, Device device) throws Exception {
        long deadline = System.currentTimeMillis() + 1000L * Math.min(25, Integer.parseInt(call.query.getOrDefault("waitSeconds", "0")));
        JSONObject offer;
        while ((offer = pending(device)) == null && System.currentTimeMillis() < deadline) {
            backend.wait(Math.max(1, deadline - System.currentTimeMillis()));
        }
        return new JSONObject().put("offer", offer == null ? JSONObject.NULL : offer);
    }

    /**
     * The event stream: one ready record, then a wake for each new session of the device; once the
     * Host ended the listener it attached with, its terminal record, and the stream closes.
     */
    private StubBackend.EventStream events(Device device, long generation, JSONObject listener) {
        List<String> woken = new ArrayList<>();
        return () -> {
            if (woken.isEmpty()) {
                woken.add("");
                return "event: ready\ndata: " + generation + "\n\n";
            }
            if (listener != null && listener.has("endId")) {
                if (woken.contains("terminal")) return null;
                woken.add("terminal");
                return "event: terminal\ndata: " + generation + " " + listener.getString("challengeId") + "\n\n";
            }
            if (listenerGenerations.get(device.id) != generation) return null;
            StringBuilder records = new StringBuilder();
            for (Session session : sessions.values()) {
                if (session.deviceId.equals(device.id) && !woken.contains(session.id)
                        && session.state().getString("status").equals("WAITING_FOR_HOST")) {
                    woken.add(session.id);
                    records.append("event: wake\ndata: ").append(session.id).append("\n\n");
                }
            }
            return records.toString();
        };
    }

    private JSONObject create(StubBackend.Call call, Account account, String guestToken) throws Exception {
        Device device = backend.devices.byId(call.text("deviceId"));
        if (device == null) throw StubBackend.refuse(404, "device_not_found");
        JSONArray requested = call.body.getJSONArray("requestedPermissions");
        if (account != null) {
            List<String> allowed = backend.devices.permissions(account, device);
            for (int i = 0; i < requested.length(); i++) {
                if (allowed == null || !allowed.contains(requested.getString(i))) throw StubBackend.refuse(403, "device_access_denied");
            }
        }
        Session session = new Session();
        session.deviceId = device.id;
        session.accountId = account == null ? null : account.id;
        session.guestToken = guestToken;
        session.offer = new JSONObject().put("sessionId", session.id).put("punchToken", session.punchToken)
                .put("controllerInstanceId", call.text("controllerInstanceId"))
                .put("controllerCandidates", call.body.getJSONArray("controllerCandidates"))
                .put("controllerPublicKey", call.text("controllerPublicKey")).put("requestedPermissions", requested)
                .put("expiresAt", session.expiresAt).put("accessMode", account == null ? "GUEST_ATTENDED" : "SAVED_ACCOUNT")
                .put("requiresHostApproval", account == null);
        sessions.put(session.id, session);
        JSONObject reply = new JSONObject().put("sessionId", session.id).put("punchToken", session.punchToken)
                .put("status", session.status).put("expiresAt", session.expiresAt).put("pollAfterMs", 1000)
                .put("accessMode", session.offer.getString("accessMode")).put("requiresHostApproval", account == null);
        if (guestToken != null) reply.put("guestToken", guestToken);
        return reply;
    }

    /** Polls, answers and closes of /signaling/sessions/{id} and /signaling/guest-sessions/{id}. */
    private JSONObject session(StubBackend.Call call, String[] path, boolean guest) throws Exception {
        Session session = sessions.get(path[0]);
        if (session == null) throw StubBackend.refuse(404, "session_not_found");
        Account account = backend.accounts.byToken(call.bearer);
        boolean controller = guest ? call.bearer.equals(session.guestToken)
                : account != null && account.id.equals(session.accountId);
        Device device = backend.devices.byId(session.deviceId);
        boolean host = !guest && device.token.equals(call.bearer);
        if (path.length == 1 && call.method.equals("GET") && controller) {
            long deadline = System.currentTimeMillis() + 1000L * Math.min(25, Integer.parseInt(call.query.getOrDefault("waitSeconds", "0")));
            while (session.state().getString("status").equals("WAITING_FOR_HOST") && System.currentTimeMillis() < deadline) {
                backend.wait(Math.max(1, deadline - System.currentTimeMillis()));
            }
            return session.state();
        }
        if (path.length == 2 && path[1].equals("answer") && host) {
            if (!session.state().getString("status").equals("WAITING_FOR_HOST")) throw StubBackend.refuse(409, "session_not_waiting");
            session.answer = call.body;
            session.status = "ANSWERED";
            return new JSONObject().put("accepted", true).put("status", session.status)
                    .put("sessionId", session.id).put("expiresAt", session.expiresAt);
        }
        if (path.length == 2 && path[1].equals("close") && (controller || host)) {
            session.status = "CLOSED";
            return new JSONObject().put("closed", true);
        }
        throw StubBackend.refuse(403, "session_access_denied");
    }

    private JSONObject ticket(StubBackend.Call call) throws Exception {
        Session session = sessions.get(call.text("sessionId"));
        String role = call.text("role");
        if (session == null || !session.status.equals("ANSWERED")) throw StubBackend.refuse(404, "session_not_found");
        boolean allowed = role.equals("HOST") ? backend.devices.byId(session.deviceId).token.equals(call.bearer)
                : call.body.optBoolean("guest") ? call.bearer.equals(session.guestToken)
                : backend.accounts.byToken(call.bearer) != null && backend.accounts.byToken(call.bearer).id.equals(session.accountId);
        if (!allowed) throw StubBackend.refuse(403, "session_access_denied");
        return new JSONObject().put("ticket", backend.relay.issueTicket(session.id, role));
    }

    /**
     * A saved-account capability: the installation's signed challenge is checked, then the
     * account's right on the device; a device that requires a licence is refused, because no
     * licence lease is ever issued here.
     */
    private JSONObject capability(StubBackend.Call call, Account me, String deviceId) throws Exception {
        JSONObject challenge = backend.devices.challenges.remove(call.text("installationChallengeId"));
        StubDevices.Installation installation = backend.devices.installations.get(call.text("installationId"));
        Device device = backend.devices.byId(deviceId);
        if (device == null) throw StubBackend.refuse(404, "device_not_found");
        if (challenge == null || installation == null || installation.account != me
                || !challenge.getString("purpose").equals("CAPABILITY") || !deviceId.equals(challenge.optString("deviceId"))
                || challenge.getLong("expiresAt") < System.currentTimeMillis()) {
            throw StubBackend.refuse(403, "installation_proof_invalid");
        }
        List<String> permissions = new ArrayList<>();
        JSONArray requested = challenge.getJSONArray("requestedPermissions");
        for (int i = 0; i < requested.length(); i++) permissions.add(requested.getString(i));
        String canonical = ControllerInstallationProof.capability(challenge.getString("challengeId"),
                challenge.getString("nonce"), me.id, installation.id, installation.keyHash,
                challenge.getString("workspaceId"), deviceId, challenge.getString("sessionTransport"), permissions,
                challenge.getString("controllerKeyHash"), challenge.getString("hostNonce"), challenge.getLong("expiresAt"),
                challenge.has("reuseAuthorizationId") ? challenge.getString("reuseAuthorizationId") : null,
                challenge.has("reuseMode") ? challenge.getString("reuseMode") : null);
        if (!StubDevices.verified(installation.key, canonical, call.text("installationSignature"))) {
            throw StubBackend.refuse(403, "installation_proof_invalid");
        }
        List<String> allowed = backend.devices.permissions(me, device);
        if (allowed == null || !allowed.containsAll(permissions)) throw StubBackend.refuse(403, "device_access_denied");
        if (device.licenseRequired) throw StubBackend.refuse(403, "license_required");
        long now = System.currentTimeMillis();
        Lease lease = new Lease();
        lease.accountId = me.id;
        lease.deviceId = deviceId;
        lease.controllerKeyHash = challenge.getString("controllerKeyHash");
        lease.hostNonce = challenge.getString("hostNonce");
        lease.authorizationVersion = device.authorizationVersion;
        lease.expiresAt = now + 55_000;
        leases.put(lease.id, lease);
        JSONObject claims = new JSONObject().put("aud", "front-support-host").put("iss", "front-support-control-plane")
                .put("sub", me.id).put("deviceId", deviceId).put("iat", now / 1000).put("exp", now / 1000 + 55)
                .put("permissions", requested).put("hostNonce", lease.hostNonce)
                .put("controllerKeyHash", lease.controllerKeyHash).put("jti", UUID.randomUUID().toString())
                .put("authorizationVersion", device.authorizationVersion)
                .put("workspaceId", challenge.getString("workspaceId")).put("controllerInstallationId", installation.id)
                .put("securityLease", lease.json());
        return new JSONObject().put("capability", sign(claims)).put("expiresAt", now + 55_000)
                .put("endpointCandidates", new JSONArray()).put("securityAuthorizationId", lease.id);
    }

    /** header.payload.signature with ES256 (raw r||s), as CapabilityVerifier reads it. */
    private String sign(JSONObject claims) throws Exception {
        if (signingKey == null) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("dratara.stub.capabilityStore", "stubs/capability.p12"))) {
                store.load(in, "dratara-stub".toCharArray());
            }
            signingKey = (PrivateKey) store.getKey("capability", "dratara-stub".toCharArray());
        }
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String input = b64.encodeToString(new JSONObject().put("alg", "ES256").put("typ", "FSCAP").put("kid", KEY_ID)
                .toString().getBytes(StandardCharsets.UTF_8)) + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(signingKey);
        signature.update(input.getBytes(StandardCharsets.US_ASCII));
        return input + "." + b64.encodeToString(signature.sign());
    }

    private JSONObject renew(StubBackend.Call call, String leaseId, String action) throws Exception {
        Lease lease = leases.get(leaseId);
        Device device = lease == null ? null : device(call, lease.deviceId);
        if (lease == null || lease.closed || !lease.deviceId.equals(call.text("deviceId"))
                || !lease.controllerKeyHash.equals(call.text("controllerKeyHash")) || !lease.hostNonce.equals(call.text("hostNonce"))) {
            throw StubBackend.refuse(404, "session_authorization_not_found");
        }
        if (action.equals("close")) {
            lease.closed = true;
            return new JSONObject().put("closed", true);
        }
        if (!action.equals("renew") || lease.expiresAt < System.currentTimeMillis()
                || device.authorizationVersion != lease.authorizationVersion) {
            throw StubBackend.refuse(403, "session_authorization_revoked");
        }
        lease.expiresAt = System.currentTimeMillis() + 120_000;
        return new JSONObject().put("securityLease", lease.json());
    }
}
