/*
 * Stand-in backend, devices part: Host devices enrolled by an account (9-digit id, alias, device
 * token, company), the controller's saved-device list with search and pages, its personal device
 * groups, devices shared through accepted invitations, and controller installations with their
 * signed REGISTER and CAPABILITY challenges (checked with the app's own canonical strings).
 */
package com.dratara.stub;

import com.dratara.p2p.ControllerInstallationProof;
import com.dratara.stub.StubAccounts.Account;

import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Routes device, device-group and controller-installation requests by method and path, and returns
 * null for any other path so another route set can take it. Devices sit in an insertion-ordered
 * map keyed by their 9-digit id, and per-account group and placement maps hang off account ids.
 * permissions() decides what an account sees: owners get the fixed owner list, sharers get what
 * was shared, and everyone else gets null; paging, group moves and CAPABILITY challenges all
 * depend on it. release() ends an assignment by clearing owner, company, shares and company
 * placements and grants, then bumping authorizationVersion and issuing a new token. Controller
 * registration takes two calls: a REGISTER challenge keeps the parsed key under its challenge id,
 * and register() consumes both once, checks the account and expiry, and verifies an ECDSA
 * signature over the canonical registration text before it creates an Installation.
 */
final class StubDevices implements StubBackend.Routes {
    private static final List<String> OWNER_PERMISSIONS =
            List.of("VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS");

    static final class Device {
        final String id;
        String alias;
        Account owner;
        String token = StubBackend.random(32);
        String appVersion = "";
        /** Company the device is registered to, or null. */
        String companyId;
        /** Presence and policy the host reports and the backend keeps. */
        boolean hostActive;
        long lastSeen;
        String instanceId = "";
        org.json.JSONObject asset;
        /** Set by the operator; the stand-in issues no licence lease, so sessions are refused. */
        boolean licenseRequired;
        long authorizationVersion = 1;
        /** The Host's identity key, and its assignment head ("ABSENT" and 0 until assigned). */
        PublicKey identityKey;
        /** The key a guest host enrolled with, before any identity was bound. */
        PublicKey guestKey;
        String assignmentRevision = "ABSENT";
        long assignmentSequence;
        /** Accounts the device is shared with, and what each may do. */
        final Map<String, List<String>> shared = new LinkedHashMap<>();

        Device(String id) {
            this.id = id;
        }
    }

    /** A controller installation: the account's registered public key. */
    static final class Installation {
        final String id = UUID.randomUUID().toString();
        Account account;
        PublicKey key;
        String keyHash;
    }

    private final StubBackend backend;
    final Map<String, Device> devices = new LinkedHashMap<>();
    /** accountId to groupId to name. */
    private final Map<String, Map<String, String>> groups = new HashMap<>();
    /** accountId to deviceId to groupId. */
    private final Map<String, Map<String, String>> placements = new HashMap<>();
    final Map<String, Installation> installations = new HashMap<>();
    /** challengeId to the challenge as sent, with the public key (REGISTER) kept beside it. */
    final Map<String, JSONObject> challenges = new HashMap<>();
    private final Map<String, PublicKey> pendingKeys = new HashMap<>();

    StubDevices(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        switch (call.method + " " + call.path) {
            case "POST /api/v1/devices/enroll": return enroll(call, backend.accounts.require(call));
            case "GET /api/v1/devices": return page(call, backend.accounts.require(call));
            case "GET /api/v1/device-groups": return groups(backend.accounts.require(call));
            case "POST /api/v1/device-groups": return group(backend.accounts.require(call), null, call.text("name"));
            case "POST /api/v1/device-groups/rename":
                return group(backend.accounts.require(call), call.text("groupId"), call.text("name"));
            case "POST /api/v1/device-groups/delete": return deleteGroup(call, backend.accounts.require(call));
            case "POST /api/v1/device-groups/move-device": {
                Account me = backend.accounts.require(call);
                Object groupId = call.body.opt("groupId");
                move(me, call.text("deviceId"), groupId);
                return new JSONObject().put("moved", true).put("deviceId", call.text("deviceId")).put("groupId", groupId);
            }
            case "POST /api/v1/device-groups/move-devices": {
                Account me = backend.accounts.require(call);
                JSONArray ids = call.body.getJSONArray("deviceIds");
                for (int i = 0; i < ids.length(); i++) visible(me, ids.getString(i));
                for (int i = 0; i < ids.length(); i++) move(me, ids.getString(i), call.body.opt("groupId"));
                return new JSONObject().put("movedCount", ids.length());
            }
            case "POST /api/v1/devices/claim-guest-host": return claim(call, backend.accounts.require(call));
            case "POST /api/v1/devices/unassign-self": {
                Device device = devices.get(call.text("deviceId"));
                if (device == null || !device.token.equals(call.bearer)) throw StubBackend.refuse(401, "unauthorized");
                if (device.owner != null && !backend.accounts.passwordMatches(device.owner, call.text("password"))) {
                    throw StubBackend.refuse(403, "invalid_password");
                }
                release(device);
                return new JSONObject().put("unassigned", true);
            }
            case "GET /api/v1/devices/unassign": {
                Account me = backend.accounts.require(call);
                Device device = devices.get(owned(me, call.text("deviceId")));
                return new JSONObject().put("protocol", "1").put("deviceId", device.id).put("actorAccountId", me.id)
                        .put("authorizationVersion", String.valueOf(device.authorizationVersion))
                        .put("disposition", device.companyId == null ? "LEGACY_REGISTRATION_DELETE_ALLOWED" : "COMPANY_RETIREMENT_REQUIRED")
                        .put("authority", "READ_ONLY_REMOVAL_PREVIEW");
            }
            case "POST /api/v1/devices/unassign": {
                Account me = backend.accounts.require(call);
                Device device = devices.get(owned(me, call.text("deviceId")));
                boolean checked = call.body.has("protocol");
                if (!backend.accounts.passwordMatches(me, checked ? call.text("ownerPassword") : call.text("password"))) {
                    throw StubBackend.refuse(403, "invalid_password");
                }
                if (device.companyId != null) throw StubBackend.refuse(409, "company_retirement_required");
                if (checked && !call.text("expectedAuthorizationVersion").equals(String.valueOf(device.authorizationVersion))) {
                    throw StubBackend.refuse(409, "authorization_version_changed");
                }
                release(device);
                devices.remove(device.id);
                return new JSONObject().put("removed", true).put("deviceId", device.id)
                        .put("removedAuthorizationVersion", String.valueOf(device.authorizationVersion - 1))
                        .put("authority", "LEGACY_PERSONAL_REGISTRATION_REMOVAL_ONLY");
            }
            case "POST /api/v1/controller-installations/challenges": return challenge(call, backend.accounts.require(call));
            case "POST /api/v1/controller-installations/register": return register(call, backend.accounts.require(call));
            default: return null;
        }
    }

    Device byId(String id) {
        return devices.get(id);
    }

    String alias(String id) {
        Device device = devices.get(id);
        return device == null ? id : device.alias;
    }

    /** The id of a device the account owns, else 404. */
    String owned(Account account, String id) throws StubBackend.Refusal {
        Device device = devices.get(id);
        if (device == null || device.owner != account) throw StubBackend.refuse(404, "invalid_device_id");
        return id;
    }

    void share(String deviceId, Account account, List<String> permissions) {
        Device device = devices.get(deviceId);
        if (device != null) device.shared.put(account.id, permissions);
    }

    /** What the account may do on the device: everything when it owns it, else what was shared. */
    List<String> permissions(Account account, Device device) {
        return device.owner == account ? OWNER_PERMISSIONS : device.shared.get(account.id);
    }

    private Device visible(Account account, String deviceId) throws StubBackend.Refusal {
        Device device = devices.get(deviceId);
        if (device == null || permissions(account, device) == null) throw StubBackend.refuse(404, "invalid_device_id");
        return device;
    }

    private JSONObject enroll(StubBackend.Call call, Account me) throws Exception {
        String id = call.text("deviceId");
        if (!id.matches("[0-9]{9}")) throw StubBackend.refuse(400, "invalid_device_id");
        Device device = devices.get(id);
        if (device != null && device.owner != me) throw StubBackend.refuse(409, "device_already_enrolled");
        if (device == null) devices.put(id, device = new Device(id));
        device.owner = me;
        device.alias = StubAccounts.name(call.text("alias"), 80);
        device.appVersion = call.text("appVersion");
        device.token = StubBackend.random(32);
        return new JSONObject().put("deviceToken", device.token);
    }

    /** Ends the device's assignment: no owner, no company, no shares, a new authorization epoch. */
    private void release(Device device) {
        device.owner = null;
        device.companyId = null;
        device.shared.clear();
        device.licenseRequired = false;
        device.authorizationVersion++;
        device.token = StubBackend.random(32);
        for (StubCompanies.Company company : backend.companies.companies.values()) {
            company.placements.remove(device.id);
            company.grants.remove(device.id);
        }
    }

    /** A guest host (enrolled with its own token, no owner) becomes the account's device. */
    private JSONObject claim(StubBackend.Call call, Account me) throws Exception {
        Device device = devices.get(call.text("deviceId"));
        if (device == null || device.owner != null || !device.token.equals(call.text("guestDeviceToken"))) {
            throw StubBackend.refuse(409, "guest_host_unavailable");
        }
        device.owner = me;
        device.alias = StubAccounts.name(call.text("alias"), 80);
        device.appVersion = call.text("appVersion");
        device.token = StubBackend.random(32);
        return new JSONObject().put("deviceToken", device.token)
                .put("device", new JSONObject().put("deviceId", device.id).put("alias", device.alias));
    }

    /**
     * A guest host enrolls itself: its proof, signed with its identity key over the app's
     * canonical enrollment text, binds its own random token, which becomes its device token.
     */
    JSONObject enrollGuestHost(StubBackend.Call call) throws Exception {
        String deviceId = call.text("deviceId");
        PublicKey key = ControllerInstallationProof.parsePublicKey(call.text("hostIdentityPublicKey"));
        java.security.MessageDigest sha = java.security.MessageDigest.getInstance("SHA-256");
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String keyHash = b64.encodeToString(sha.digest(key.getEncoded()));
        String token = call.text("bootstrapToken");
        String canonical = "FRONT-SUPPORT-GUEST-HOST/2\nENROLL\n" + deviceId + "\n" + call.text("instanceId") + "\n"
                + call.text("appVersion") + "\n" + call.body.getLong("timestamp") + "\n" + call.text("nonce") + "\n"
                + keyHash + "\n" + b64.encodeToString(sha.digest(Base64.getUrlDecoder().decode(token)));
        if (!deviceId.matches("[0-9]{9}") || Math.abs(System.currentTimeMillis() - call.body.getLong("timestamp")) > 120_000
                || !verified(key, canonical, call.text("proof"))) {
            throw StubBackend.refuse(403, "guest_host_proof_invalid");
        }
        Device device = devices.get(deviceId);
        if (device != null && (device.owner != null || !device.token.equals(token))) throw StubBackend.refuse(409, "device_already_enrolled");
        if (device == null) {
            devices.put(deviceId, device = new Device(deviceId));
            device.alias = deviceId;
            device.token = token;
        }
        device.appVersion = call.text("appVersion");
        device.guestKey = key;
        return new JSONObject().put("deviceId", deviceId).put("deviceToken", token)
                .put("identityKeyHash", keyHash).put("tokenType", "GUEST_HOST");
    }

    private JSONObject page(StubBackend.Call call, Account me) throws Exception {
        String q = call.text("q").toLowerCase(Locale.ROOT);
        List<Device> matching = new ArrayList<>();
        for (Device device : devices.values()) {
            if (permissions(me, device) != null && (device.id.contains(q) || device.alias.toLowerCase(Locale.ROOT).contains(q))) {
                matching.add(device);
            }
        }
        int limit = Math.min(100, Integer.parseInt(call.query.getOrDefault("limit", "100")));
        int start = call.text("cursor").isEmpty() ? 0 : Integer.parseInt(call.text("cursor"));
        JSONArray rows = new JSONArray();
        Map<String, String> mine = placements.getOrDefault(me.id, Map.of());
        Map<String, String> names = groups.getOrDefault(me.id, Map.of());
        for (Device device : matching.subList(Math.min(start, matching.size()), Math.min(start + limit, matching.size()))) {
            String groupId = mine.get(device.id);
            rows.put(new JSONObject().put("deviceId", device.id).put("alias", device.alias)
                    .put("owned", device.owner == me).put("permissions", new JSONArray(permissions(me, device)))
                    .put("endpointCandidates", new JSONArray())
                    .put("groupId", groupId == null ? "" : groupId)
                    .put("groupName", groupId == null ? "" : names.get(groupId)));
        }
        return new JSONObject().put("devices", rows)
                .put("nextCursor", start + limit < matching.size() ? String.valueOf(start + limit) : "");
    }

    private JSONObject groups(Account me) throws Exception {
        JSONArray rows = new JSONArray();
        for (Map.Entry<String, String> group : groups.getOrDefault(me.id, Map.of()).entrySet()) {
            rows.put(new JSONObject().put("groupId", group.getKey()).put("name", group.getValue()));
        }
        return new JSONObject().put("groups", rows);
    }

    private JSONObject group(Account me, String groupId, String rawName) throws Exception {
        Map<String, String> mine = groups.computeIfAbsent(me.id, id -> new LinkedHashMap<>());
        if (groupId == null) groupId = UUID.randomUUID().toString();
        else if (!mine.containsKey(groupId)) throw StubBackend.refuse(404, "group_not_found");
        String name = StubAccounts.name(rawName, 80);
        mine.put(groupId, name);
        return new JSONObject().put("group", new JSONObject().put("groupId", groupId).put("name", name));
    }

    private JSONObject deleteGroup(StubBackend.Call call, Account me) throws Exception {
        String groupId = call.text("groupId");
        if (groups.getOrDefault(me.id, new HashMap<>()).remove(groupId) == null) throw StubBackend.refuse(404, "group_not_found");
        placements.getOrDefault(me.id, new HashMap<>()).values().removeIf(groupId::equals);
        return new JSONObject().put("deleted", true).put("groupId", groupId);
    }

    private void move(Account me, String deviceId, Object groupId) throws StubBackend.Refusal {
        visible(me, deviceId);
        Map<String, String> mine = placements.computeIfAbsent(me.id, id -> new HashMap<>());
        if (groupId instanceof String) {
            if (!groups.getOrDefault(me.id, Map.of()).containsKey(groupId)) throw StubBackend.refuse(404, "group_not_found");
            mine.put(deviceId, (String) groupId);
        } else {
            mine.remove(deviceId);
        }
    }

    private JSONObject challenge(StubBackend.Call call, Account me) throws Exception {
        JSONObject challenge = new JSONObject().put("protocol", 1).put("purpose", call.text("purpose"))
                .put("challengeId", UUID.randomUUID().toString()).put("nonce", StubBackend.random(32))
                .put("accountId", me.id).put("expiresAt", System.currentTimeMillis() + 55_000);
        if (call.text("purpose").equals("REGISTER")) {
            PublicKey key = ControllerInstallationProof.parsePublicKey(call.text("publicKey"));
            challenge.put("installationKeyHash", ControllerInstallationProof.fingerprint(key));
            pendingKeys.put(challenge.getString("challengeId"), key);
        } else if (call.text("purpose").equals("CAPABILITY")) {
            Installation installation = installations.get(call.text("installationId"));
            if (installation == null || installation.account != me) throw StubBackend.refuse(403, "installation_unknown");
            Device device = visible(me, call.text("deviceId"));
            challenge.put("installationKeyHash", installation.keyHash)
                    .put("workspaceId", device.companyId != null ? device.companyId : me.id);
            for (String key : new String[] {"installationId", "deviceId", "controllerKeyHash", "hostNonce",
                    "requestedPermissions", "sessionTransport", "reuseAuthorizationId", "reuseMode"}) {
                if (call.body.has(key)) challenge.put(key, call.body.get(key));
            }
        } else {
            throw StubBackend.refuse(400, "invalid_purpose");
        }
        challenges.put(challenge.getString("challengeId"), challenge);
        return challenge;
    }

    private JSONObject register(StubBackend.Call call, Account me) throws Exception {
        JSONObject challenge = challenges.remove(call.text("challengeId"));
        PublicKey key = pendingKeys.remove(call.text("challengeId"));
        if (challenge == null || key == null || !challenge.getString("accountId").equals(me.id)
                || challenge.getLong("expiresAt") < System.currentTimeMillis()) {
            throw StubBackend.refuse(403, "installation_challenge_invalid");
        }
        String canonical = ControllerInstallationProof.registration(challenge.getString("challengeId"),
                challenge.getString("nonce"), me.id, challenge.getString("installationKeyHash"),
                challenge.getLong("expiresAt"));
        if (!verified(key, canonical, call.text("signature"))) throw StubBackend.refuse(403, "installation_signature_invalid");
        Installation installation = new Installation();
        installation.account = me;
        installation.key = key;
        installation.keyHash = challenge.getString("installationKeyHash");
        installations.put(installation.id, installation);
        return new JSONObject().put("id", installation.id).put("accountId", me.id).put("keyHash", installation.keyHash);
    }

    /** SHA256withECDSA over the canonical string, signature as unpadded base64url DER. */
    static boolean verified(PublicKey key, String canonical, String signature) {
        try {
            Signature check = Signature.getInstance("SHA256withECDSA");
            check.initVerify(key);
            check.update(canonical.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.getUrlDecoder().decode(signature));
        } catch (Exception invalid) {
            return false;
        }
    }
}
