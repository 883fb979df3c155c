/*
 * Stand-in backend, accounts part: client status, register, login (with a second factor for
 * accounts that have one), refresh, profile, logout, recovery codes and device-sharing
 * invitations, all kept in memory. Codes a real service would e-mail go to an outbox that the
 * stand-in's own /stub/ routes read, as do the settings a real operator would change (maintenance,
 * builds, an account's second factor, a device shared from the web console).
 */
package com.dratara.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class StubAccounts implements StubBackend.Routes {
    /** One account as the backend keeps it. */
    static final class Account {
        final String id = UUID.randomUUID().toString();
        final String email;
        String displayName;
        String salt = StubBackend.random(16);
        String passwordHash;
        boolean verified;
        /** The second factor's current code, or null for an account without one. */
        String mfaCode;
        final Map<String, String> codes = new HashMap<>();

        Account(String email, String displayName) {
            this.email = email;
            this.displayName = displayName;
        }
    }

    /** A device shared with an e-mail address, waiting for that account's answer. */
    static final class Invitation {
        final String id = UUID.randomUUID().toString();
        Account inviter;
        String email;
        String deviceId;
        List<String> permissions;
        String status = "PENDING";
    }

    private final StubBackend backend;
    final Map<String, Account> byEmail = new LinkedHashMap<>();
    private final Map<String, Account> byToken = new HashMap<>();
    final List<Invitation> invitations = new ArrayList<>();
    /** Last code "sent" to each e-mail address. */
    private final Map<String, String> outbox = new HashMap<>();
    private int minimumBuild;
    private int latestBuild;
    private String maintenanceRevision = "";

    StubAccounts(StubBackend backend) {
        this.backend = backend;
    }

    @Override
    public Object handle(StubBackend.Call call) throws Exception {
        if (call.is("GET", "/api/v1/client-status")) return clientStatus(call);
        if (call.is("POST", "/api/v1/accounts/register")) return register(call);
        if (call.is("POST", "/api/v1/accounts/login")) return login(call);
        if (call.is("POST", "/api/v1/accounts/refresh")) {
            Account account = require(call);
            byToken.remove(call.bearer);
            return session(account, false);
        }
        if (call.is("POST", "/api/v1/accounts/profile")) {
            Account account = require(call);
            account.displayName = name(call.text("displayName"), 80);
            return new JSONObject().put("account", summary(account));
        }
        if (call.is("POST", "/api/v1/accounts/logout")) {
            require(call);
            byToken.remove(call.bearer);
            return new JSONObject().put("loggedOut", true);
        }
        if (call.is("POST", "/api/v1/accounts/recovery")) return recovery(call);
        if (call.is("GET", "/api/v1/invitations")) return received(require(call));
        if (call.is("POST", "/api/v1/invitations/respond")) return respond(call);
        if (call.path.startsWith("/stub/")) return control(call);
        return null;
    }

    /** The account the bearer token belongs to, or 401. */
    Account require(StubBackend.Call call) throws StubBackend.Refusal {
        Account account = byToken.get(call.bearer);
        if (account == null) throw StubBackend.refuse(401, "unauthorized");
        return account;
    }

    boolean passwordMatches(Account account, String password) throws Exception {
        return account.passwordHash.equals(hash(account, password));
    }

    Account byToken(String token) {
        return byToken.get(token);
    }

    Account byId(String id) {
        for (Account account : byEmail.values()) if (account.id.equals(id)) return account;
        return null;
    }

    static JSONObject summary(Account account) throws Exception {
        return new JSONObject().put("email", account.email).put("displayName", account.displayName);
    }

    private JSONObject clientStatus(StubBackend.Call call) throws Exception {
        int build = Integer.parseInt(call.text("build"));
        boolean maintenance = !maintenanceRevision.isEmpty();
        return new JSONObject().put("schemaVersion", 1).put("platform", call.text("platform"))
                .put("clientBuild", build).put("minimumBuild", minimumBuild)
                .put("latestBuild", latestBuild).put("retryAfterSeconds", 60)
                .put("maintenance", maintenance).put("maintenanceRevision", maintenanceRevision)
                .put("updateRequired", build < minimumBuild).put("updateAvailable", build < latestBuild)
                .put("updateUrl", latestBuild > 0
                        ? "https://vendor.example/downloads/android/" + latestBuild + ".apk"
                        : JSONObject.NULL);
    }

    private JSONObject register(StubBackend.Call call) throws Exception {
        String email = email(call.text("email"));
        String name = name(call.text("displayName"), 80);
        password(call.text("password"));
        if (byEmail.containsKey(email)) throw StubBackend.refuse(409, "account_exists");
        Account account = new Account(email, name);
        account.passwordHash = hash(account, call.text("password"));
        byEmail.put(email, account);
        send(account, "verify");
        return session(account, true);
    }

    private JSONObject login(StubBackend.Call call) throws Exception {
        Account account = byEmail.get(call.text("email").trim().toLowerCase(Locale.ROOT));
        if (account == null || !account.passwordHash.equals(hash(account, call.text("password")))) {
            throw StubBackend.refuse(401, "invalid_credentials");
        }
        if (account.mfaCode != null) {
            String code = call.text("mfaCode");
            if (code.isEmpty()) throw StubBackend.refuse(403, "mfa_required");
            if (!code.equals(account.mfaCode)) throw StubBackend.refuse(403, "mfa_invalid");
        }
        return session(account, false);
    }

    private JSONObject session(Account account, boolean confirmationQueued) throws Exception {
        String token = StubBackend.random(32);
        byToken.put(token, account);
        return new JSONObject().put("token", token).put("account", summary(account))
                .put("confirmationQueued", confirmationQueued);
    }

    private JSONObject recovery(StubBackend.Call call) throws Exception {
        String action = call.text("action");
        Account account = byEmail.get(call.text("email").trim().toLowerCase(Locale.ROOT));
        switch (action) {
            case "request-reset": case "request-verification":
                // Unknown addresses get the same answer, so the form reveals no accounts.
                if (account != null) send(account, action.equals("request-reset") ? "reset" : "verify");
                return new JSONObject();
            case "reset": case "verify":
                String purpose = action;
                if (account == null || account.codes.get(purpose) == null
                        || !account.codes.get(purpose).equals(call.text("code").trim())) {
                    throw StubBackend.refuse(400, "invalid_account_code");
                }
                if (purpose.equals("reset")) {
                    password(call.text("password"));
                    account.passwordHash = hash(account, call.text("password"));
                    byToken.values().removeIf(held -> held == account);
                } else {
                    account.verified = true;
                }
                account.codes.remove(purpose);
                return new JSONObject();
            default:
                throw StubBackend.refuse(400, "invalid_request");
        }
    }

    private JSONObject received(Account account) throws Exception {
        JSONArray rows = new JSONArray();
        for (Invitation invitation : invitations) {
            if (!invitation.email.equals(account.email)) continue;
            rows.put(new JSONObject().put("invitationId", invitation.id)
                    .put("inviterEmail", invitation.inviter.email)
                    .put("deviceAlias", backend.devices.alias(invitation.deviceId))
                    .put("deviceId", invitation.deviceId).put("status", invitation.status)
                    .put("scope", "DEVICE").put("permissions", new JSONArray(invitation.permissions)));
        }
        return new JSONObject().put("received", rows);
    }

    private JSONObject respond(StubBackend.Call call) throws Exception {
        Account account = require(call);
        for (Invitation invitation : invitations) {
            if (!invitation.id.equals(call.text("invitationId")) || !invitation.email.equals(account.email)) continue;
            if (!invitation.status.equals("PENDING")) throw StubBackend.refuse(409, "invitation_unavailable");
            boolean accept = call.text("action").equals("accept");
            invitation.status = accept ? "ACCEPTED" : "DECLINED";
            if (accept) backend.devices.share(invitation.deviceId, account, invitation.permissions);
            return new JSONObject().put("invitationId", invitation.id).put("status", invitation.status);
        }
        throw StubBackend.refuse(404, "invitation_unavailable");
    }

    /** The operator's side: what a real service sets from its console or sends by e-mail. */
    private JSONObject control(StubBackend.Call call) throws Exception {
        if (call.is("POST", "/stub/client-status")) {
            minimumBuild = call.body.optInt("minimumBuild", minimumBuild);
            latestBuild = Math.max(minimumBuild, call.body.optInt("latestBuild", latestBuild));
            maintenanceRevision = call.body.optString("maintenanceRevision", maintenanceRevision);
            return new JSONObject().put("updated", true);
        }
        Account account = byEmail.get(call.text("email").trim().toLowerCase(Locale.ROOT));
        if (account == null) return null;
        if (call.is("POST", "/stub/accounts/mfa")) {
            account.mfaCode = call.body.optString("code", null);
            return new JSONObject().put("updated", true);
        }
        if (call.is("GET", "/stub/outbox")) {
            return new JSONObject().put("code", outbox.getOrDefault(account.email, ""));
        }
        if (call.is("POST", "/stub/invitations")) {
            Invitation invitation = new Invitation();
            invitation.inviter = account;
            invitation.email = email(call.text("recipient"));
            invitation.deviceId = backend.devices.owned(account, call.text("deviceId"));
            invitation.permissions = List.of("VIEW", "REMOTE_CONTROL");
            invitations.add(invitation);
            return new JSONObject().put("invitationId", invitation.id);
        }
        return null;
    }

    private void send(Account account, String purpose) throws Exception {
        String code = StubBackend.digits(6);
        account.codes.put(purpose, code);
        outbox.put(account.email, code);
    }

    private static String hash(Account account, String password) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        return java.util.Base64.getEncoder().encodeToString(
                digest.digest((account.salt + password).getBytes(StandardCharsets.UTF_8)));
    }

    static String email(String raw) throws StubBackend.Refusal {
        String email = raw.trim().toLowerCase(Locale.ROOT);
        int at = email.indexOf('@');
        if (at <= 0 || at != email.lastIndexOf('@') || at == email.length() - 1
                || email.length() > 254 || email.contains(" ")) {
            throw StubBackend.refuse(400, "invalid_email");
        }
        return email;
    }

    static String name(String raw, int maximum) throws StubBackend.Refusal {
        String name = raw.trim();
        if (name.isEmpty() || name.length() > maximum || name.chars().anyMatch(Character::isISOControl)) {
            throw StubBackend.refuse(400, "invalid_name");
        }
        return name;
    }

    private static void password(String password) throws StubBackend.Refusal {
        if (password.length() < 10 || password.length() > 256) throw StubBackend.refuse(400, "invalid_password");
    }
}
