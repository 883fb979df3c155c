/*
 * Turns company device and access-grant JSON responses into immutable Device and Grant lists, and
 * rejects the whole response if any row breaks a rule. It builds unassign, revoke and grant
 * request bodies only after a Snapshot of that inventory confirms the actor may act on the target.
 * It also checks the update receipt and runs multi-device grants. Owner, Scope and Custody control
 * a single in-flight operation: a caller takes a Scope, submits it to get a busy Scope with the
 * next revision, and then settles it. Every validation failure becomes the same IOException.
 */
package com.dratara.app;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A private constructor leaves only static helpers and nested types.
 */
final class CompanyDevicesModel {
    private CompanyDevicesModel() {}

    /**
     * Each row must have exactly the keys deviceId, alias and permissions. The id must be nine
     * digits and unique within the response, and the alias must be 1 to 120 characters with no
     * control characters. One bad row fails the whole response.
     */
    static List<Device> devices(JSONObject response) throws IOException {
        JSONArray values = rows(response, "devices");
        List<Device> result = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            // The keys check comes first because optJSONObject yields null for a non-object entry,
            // and keys returns false for null before any row.opt call.
            if (!keys(row, "deviceId", "alias", "permissions") || !(row.opt("deviceId") instanceof String deviceId)
                    || !deviceId(deviceId) || !ids.add(deviceId)
                    || !(row.opt("alias") instanceof String alias) || !text(alias, 120)) {
                throw invalid();
            }
            result.add(new Device(deviceId, alias, permissions(row)));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Rows are unique by device id and normalized email together, so one email may appear on many
     * devices but only once per device.
     */
    static List<Grant> grants(JSONObject response) throws IOException {
        JSONArray values = rows(response, "grants");
        List<Grant> result = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (int index = 0; index < values.length(); index++) {
            JSONObject row = values.optJSONObject(index);
            if (!keys(row, "deviceId", "email", "permissions") || !(row.opt("deviceId") instanceof String deviceId)
                    || !deviceId(deviceId) || !(row.opt("email") instanceof String emailValue)
                    || !CompanyTeamMembersModel.email(emailValue)) {
                throw invalid();
            }
            String email = CompanyTeamMembersModel.normalizeEmail(emailValue);
            if (!keys.add(deviceId + ":" + email)) throw invalid();
            result.add(new Grant(deviceId, email, permissions(row)));
        }
        return Collections.unmodifiableList(result);
    }

    static JSONObject body(
        Snapshot snapshot,
        Device target,
        Grant revocation,
        String action,
        String emailInput,
        List<String> allowedPermissions
    ) throws IOException {
        // contains uses record equality, so a Device with a matching id but a different alias or
        // permission list is rejected.
        if (snapshot == null || target == null || !snapshot.devices().contains(target)) throw invalid();
        String email = emailInput;
        List<String> permissions = allowedPermissions;
        if (action.equals("unassign")) {
            if (!snapshot.canUnassign(target)) throw invalid();
        } else if (action.equals("revoke")) {
            // For revoke, emailInput is ignored and the email comes from the grant, which must
            // belong to the target device. canRevoke returns false on null before
            // revocation.deviceId() is reached.
            if (!snapshot.canRevoke(revocation) || !revocation.deviceId().equals(target.deviceId())) throw invalid();
            email = revocation.email();
        } else if (action.equals("grant")) {
            // A grant's permissions must be a subset of the device's own. For example, a device
            // with [VIEW, MANAGE_ACCESS] can grant [VIEW] but not [VIEW, REMOTE_CONTROL].
            if (!snapshot.canGrant(target) || !CompanyTeamMembersModel.email(email)) throw invalid();
            email = CompanyTeamMembersModel.normalizeEmail(email);
            try {
                permissions = immutablePermissions(permissions);
            } catch (IllegalArgumentException error) {
                throw invalid();
            }
            if (!target.permissions().containsAll(permissions)) throw invalid();
        } else throw invalid();
        try {
            JSONObject body = new JSONObject()
                .put("companyId", snapshot.companyId())
                .put("deviceId", target.deviceId())
                .put("action", action);
            // An unassign body carries only companyId, deviceId and action. Revoke adds email, and
            // grant adds email and permissions.
            if (!"unassign".equals(action)) body.put("email", email);
            if ("grant".equals(action)) body.put("permissions", new JSONArray(permissions));
            return body;
        } catch (JSONException error) {
            throw invalid();
        }
    }

    static void receipt(JSONObject response) throws IOException {
        // The receipt must have exactly one key, holding the Boolean true. A string "true" or any
        // extra key fails.
        if (!keys(response, "updated") || !Boolean.TRUE.equals(response.opt("updated"))) throw invalid();
    }

    /**
     * Called once per device by grantBatch. Anything it throws passes straight out of grantBatch.
     */
    interface GrantWriter {
        void write(Device device) throws Exception;
    }

    static void grantBatch(
        Snapshot snapshot,
        List<Device> selected,
        String emailInput,
        List<String> permissionsInput,
        BooleanSupplier owned,
        GrantWriter writer
    ) throws Exception {
        // A batch holds 1 to 100 devices.
        if (selected == null || selected.isEmpty() || selected.size() > 100 || owned == null || writer == null) {
            throw invalid();
        }
        // The copy keeps later changes to the caller's list from affecting either loop.
        List<Device> targets = Collections.unmodifiableList(new ArrayList<>(selected));
        Set<String> identities = new HashSet<>();

        // Every target is validated before the first write, so a malformed or duplicate
        // selection fails before any device is changed.
        for (Device target : targets) {
            // The built body is discarded; the call only validates. Every device gets the same
            // email and permissions, so each device must allow all of them.
            body(snapshot, target, null, "grant", emailInput, permissionsInput);
            if (!identities.add(target.deviceId())) throw invalid();
        }

        // Each write re-checks interruption and that the caller still owns the operation.
        for (Device target : targets) {
            // If this fails partway through, devices already written stay written and the
            // remaining ones are skipped.
            if (Thread.currentThread().isInterrupted() || !owned.getAsBoolean()) throw invalid();
            writer.write(target);
        }
    }

    private static JSONArray rows(JSONObject response, String field) throws IOException {
        // The response must have exactly one key, holding an array of at most 10,000 rows.
        if (!keys(response, field) || !(response.opt(field) instanceof JSONArray values) || values.length() > 10_000) {
            throw invalid();
        }
        return values;
    }

    private static List<String> permissions(JSONObject row) throws IOException {
        // At most four entries, all strings. Order and uniqueness are checked by
        // immutablePermissions.
        if (!(row.opt("permissions") instanceof JSONArray values) || values.length() > 4) throw invalid();
        List<String> permissions = new ArrayList<>();
        for (int index = 0; index < values.length(); index++) {
            if (!(values.opt(index) instanceof String value)) throw invalid();
            permissions.add(value);
        }
        try {
            return immutablePermissions(permissions);
        } catch (IllegalArgumentException error) {
            throw invalid();
        }
    }

    /**
     * A validated, immutable view of one company's devices and grants, plus the actor's role and
     * manager state, from which every can* check is derived.
     */
    record Snapshot(
        String companyId,
        String actorRole,
        boolean managerVerified,
        boolean managed,
        List<Device> devices,
        List<Grant> grants
    ) {
        Snapshot {
            // managerVerified requires a manager role, and managed requires managerVerified.
            if (!CompanyManagerModel.uuid(companyId) || !oneOf(actorRole, "OWNER", "ADMIN", "TECHNICIAN", "VIEWER", "MEMBER", "BILLING")
                || managerVerified && !CompanyManagerModel.manager(actorRole)
                || managed && !managerVerified
                || devices == null || grants == null
                || devices.size() > 10_000 || grants.size() > 10_000) {
                throw new IllegalArgumentException("Exact company inventory required");
            }
            // The lists are copied before their contents are checked, so the checked lists are the
            // ones stored.
            devices = Collections.unmodifiableList(new ArrayList<>(devices));
            grants = Collections.unmodifiableList(new ArrayList<>(grants));
            Set<String> ids = new HashSet<>();
            Set<String> keys = new HashSet<>();
            for (Device device : devices) {
                if (device == null || !ids.add(device.deviceId())) throw new IllegalArgumentException("Duplicate device");
            }
            for (Grant grant : grants) {
                // Every grant must name a device in this snapshot and be unique per device and
                // email.
                if (grant == null || !ids.contains(grant.deviceId()) || !keys.add(grant.deviceId() + ":" + grant.email())) {
                    throw new IllegalArgumentException("Foreign or duplicate grant");
                }
            }
            // Grants may be present only in the legacy state: manager verified, not managed,
            // OWNER. In any other state the grant list must be empty.
            if ((!managerVerified || managed || !"OWNER".equals(actorRole)) && !grants.isEmpty()) {
                throw new IllegalArgumentException("Legacy grants cannot supply managed authority");
            }
        }

        boolean legacyAccess() {
            return managerVerified && !managed && "OWNER".equals(actorRole);
        }

        boolean canAssign() {
            // Unlike legacyAccess, this ignores managed.
            return managerVerified && "OWNER".equals(actorRole);
        }

        /**
         * OWNER may unassign whenever manager verified. ADMIN may do so only when the company is
         * also managed.
         */
        boolean canUnassign(Device device) {
            return device != null && devices.contains(device)
                && managerVerified
                && ("OWNER".equals(actorRole) || managed && "ADMIN".equals(actorRole));
        }

        /**
         * The device itself must carry MANAGE_ACCESS, on top of legacy access.
         */
        boolean canGrant(Device device) {
            return legacyAccess() && device != null && devices.contains(device)
                && device.permissions().contains("MANAGE_ACCESS");
        }

        boolean canRevoke(Grant grant) {
            return legacyAccess() && grant != null && grants.contains(grant) && canGrant(device(grant.deviceId()));
        }

        /**
         * Linear scan that returns null when no device matches. canRevoke relies on canGrant
         * returning false for null.
         */
        Device device(String deviceId) {
            for (Device device : devices) if (device.deviceId().equals(deviceId)) return device;
            return null;
        }

        Grant grant(String deviceId, String email) {
            for (Grant grant : grants) if (grant.deviceId().equals(deviceId) && grant.email().equals(email)) return grant;
            return null;
        }
    }

    /**
     * Ties an owner to one Custody revision. A Scope stops being current once that revision moves
     * on.
     */
    record Scope(Owner owner, long revision) {
        Scope {
            if (owner == null || revision < 0) throw new IllegalArgumentException("Original operation required");
        }
    }

    record Owner(
        String token,
        String email,
        String companyId,
        String section,
        String role,
        long generation
    ) {
        Owner {
            // The token must be exactly 43 characters of letters, digits, underscore or hyphen.
            // Email is stored normalized.
            if (token == null || !token.matches("[A-Za-z0-9_-]{43}") || !CompanyTeamMembersModel.email(email)
                || !CompanyManagerModel.uuid(companyId) || !oneOf(section, "devices", "grants")
                || !oneOf(role, "OWNER", "ADMIN", "TECHNICIAN", "VIEWER", "MEMBER", "BILLING")
                || generation < 0) throw new IllegalArgumentException("Original company device view required");
            email = CompanyTeamMembersModel.normalizeEmail(email);
        }

        boolean current(String candidateToken, String candidateEmail, String candidateCompanyId, String candidateSection,
            String candidateRole, long candidateGeneration, boolean foreground) {
            // candidateEmail is normalized before comparing. Every other field must match exactly,
            // and foreground must be true.
            return foreground && token.equals(candidateToken)
                && email.equals(CompanyTeamMembersModel.normalizeEmail(candidateEmail))
                && companyId.equals(candidateCompanyId) && section.equals(candidateSection)
                && role.equals(candidateRole) && generation == candidateGeneration;
        }
    }

    /**
     * Mutable operation state guarded by the instance lock, since every method is synchronized.
     */
    static final class Custody {
        private final Owner owner;
        /**
         * Raised by submit and retire, so any Scope issued earlier stops matching.
         */
        private long revision;
        private boolean busy;
        /**
         * Once set, ready stays false for this Custody. Only settled clears it, and settled needs
         * a busy Scope that submit won't issue while uncertain.
         */
        private boolean uncertain;
        private boolean retired;

        Custody(Owner owner) {
            if (owner == null) throw new IllegalArgumentException("Original owner required");
            this.owner = owner;
        }

        synchronized Scope scope() {
            return new Scope(owner, revision);
        }

        synchronized boolean ready() {
            return !retired && !busy && !uncertain;
        }

        synchronized boolean current(Scope scope) {
            return scope != null && !retired && owner.equals(scope.owner()) && revision == scope.revision();
        }

        /**
         * Example: at revision 0, submit(Scope(owner, 0)) marks busy and returns Scope(owner, 1).
         * The old Scope 0 is no longer current.
         */
        synchronized Scope submit(Scope scope) {
            if (!ready() || !current(scope)) return null;
            busy = true;
            return new Scope(owner, ++revision);
        }

        synchronized boolean dispatched(Scope scope) {
            return busy && current(scope);
        }

        /**
         * Stale or foreign scopes are ignored. A non-definite outcome leaves the custody uncertain
         * rather than ready.
         */
        synchronized void settled(Scope scope, boolean definite) {
            if (!dispatched(scope)) return;
            busy = false;
            uncertain = !definite;
        }

        /**
         * The revision bump invalidates any outstanding Scope. Clearing busy does not reopen
         * anything, because retired alone keeps ready and current false.
         */
        synchronized void retire() {
            retired = true;
            busy = false;
            revision++;
        }
    }

    record Device(String deviceId, String alias, List<String> permissions) {
        Device {
            // Permissions are validated and copied into an unmodifiable list.
            if (!CompanyDevicesModel.deviceId(deviceId) || !text(alias, 120)) throw new IllegalArgumentException("Exact device required");
            permissions = immutablePermissions(permissions);
        }
    }

    record Grant(String deviceId, String email, List<String> permissions) {
        Grant {
            // The email must already be in normalized form; this constructor does not normalize
            // it.
            if (!CompanyDevicesModel.deviceId(deviceId) || !CompanyTeamMembersModel.email(email)
                || !email.equals(CompanyTeamMembersModel.normalizeEmail(email))) {
                throw new IllegalArgumentException("Exact grant required");
            }
            permissions = immutablePermissions(permissions);
        }
    }

    private static List<String> immutablePermissions(List<String> values) {
        // Requires one to four entries, including VIEW.
        if (values == null || values.isEmpty() || values.size() > 4 || !values.contains("VIEW")) {
            throw new IllegalArgumentException("Exact permissions required");
        }
        Set<String> seen = new HashSet<>();
        for (String value : values) {
            // Each entry must be one of four names and appear once, so [VIEW, VIEW] fails. Order
            // is kept in the copy.
            if (!oneOf(value, "VIEW", "REMOTE_CONTROL", "FILE_TRANSFER", "MANAGE_ACCESS") || !seen.add(value)) {
                throw new IllegalArgumentException("Invalid permissions");
            }
        }
        return Collections.unmodifiableList(new ArrayList<>(values));
    }

    private static boolean deviceId(String value) {
        // Exactly nine ASCII digits. For example, 012345678 passes and 12345678 fails.
        return value != null && value.matches("[0-9]{9}");
    }

    private static boolean text(String value, int maximum) {
        // Length counts UTF-16 units. A whitespace-only value fails, as does any ISO control
        // character such as a newline or tab.
        if (value == null || value.trim().isEmpty() || value.length() > maximum) return false;
        for (int index = 0; index < value.length(); index++) {
            if (Character.isISOControl(value.charAt(index))) return false;
        }
        return true;
    }

    private static boolean oneOf(String value, String... allowed) {
        for (String candidate : allowed) if (candidate.equals(value)) return true;
        return false;
    }

    private static boolean keys(JSONObject value, String... expected) {
        // The key set must match exactly: the count must be equal and every expected key present,
        // so any extra key fails.
        if (value == null || value.length() != expected.length) return false;
        for (String key : expected) if (!value.has(key)) return false;
        return true;
    }

    private static IOException invalid() {
        // Every failure shares this message, so callers cannot tell which rule was broken.
        return new IOException("Current company device scope could not be verified");
    }
}
